// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// Holds the ad client.
package d.c.b.a.f.a;

public final class lc2 {
    public static final lc2 j = new lc2();

    public final ac2 b = new ac2();
}
