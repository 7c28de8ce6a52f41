// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// Its logging.
package d.c.b.a.c.q;

import android.util.Log;

public final class e_2 {
    private e_2() {
    }

    public static void c(String message, Throwable error) {
        Log.e("Ads", message, error);
    }

    public static void d(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
