// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The video options.
package d.c.b.a.a;

public final class p {
    public static final class a {
        /** Start muted. */
        public boolean a = true;
    }

    public p(a builder, Object unused) {
    }
}
