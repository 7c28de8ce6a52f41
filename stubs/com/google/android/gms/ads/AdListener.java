// Stand-in for Google Mobile Ads, which no registry here serves: no network, no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad failed to load; 3 is no fill. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
