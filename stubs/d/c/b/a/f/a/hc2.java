// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// Makes the native ad loader's builder.
package d.c.b.a.f.a;

import android.content.Context;

public class hc2 {
    public hc2(ac2 client, Context context, String adUnitId, t9 adapterCreator) {
    }

    public Object a(Context context, boolean unused) {
        return new sc2();
    }
}
