// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The native ad options.
package d.c.b.a.a.r;

import d.c.b.a.a.p;

public final class c_2 {
    public static final class a {
        public p e;

        public c_2 a() {
            return new c_2();
        }
    }
}
