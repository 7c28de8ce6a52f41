// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The native ad loader: it never has an ad, so each load reports no fill (3) to the ad listener.
package d.c.b.a.a;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import d.c.b.a.f.a.sc2;

public class c_2 {
    private final sc2 builder;

    public c_2(Context context, sc2 builder) {
        this.builder = builder;
    }

    public void a(AdRequest request) {
        if (builder.adListener != null) {
            builder.adListener.listener.a(3);
        }
    }
}
