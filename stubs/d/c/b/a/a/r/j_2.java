// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// A loaded native ad; the stand-in loads none.
package d.c.b.a.a.r;

import d.c.b.a.a.o;

public abstract class j_2 {
    public interface a {
        void a(j_2 nativeAd);
    }

    /** The body text. */
    public abstract String a();

    /** The call to action. */
    public abstract String b();

    public abstract o c();
}
