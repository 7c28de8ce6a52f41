// Stand-in for Google Mobile Ads, which no registry here serves: no network, no ad.
package com.google.android.gms.ads;

public interface MediaContent {
}
