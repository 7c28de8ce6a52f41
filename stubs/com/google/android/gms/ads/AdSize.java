// Stand-in for Google Mobile Ads, which no registry here serves: no network, no ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /**
     * Width ignored here.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
