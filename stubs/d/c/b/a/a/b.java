// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The ad listener.
package d.c.b.a.a;

public abstract class b {
    /** The ad failed to load; 3 is no fill. */
    public void a(int errorCode) {
    }
}
