// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// Its argument check.
package c.b.k;

public final class r {
    private r() {
    }

    public static void b(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
