// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The video controller of a native ad; the stand-in's ads have no video.
package d.c.b.a.a;

public class o {
    public abstract static class a {
        public void onVideoEnd() {
        }
    }

    /** Whether the ad has video content. */
    public boolean a() {
        return false;
    }

    public void a(a callbacks) {
    }
}
