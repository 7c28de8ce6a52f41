// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The native ad options' wrapper.
package d.c.b.a.f.a;

public class d1 {
    public d1(d.c.b.a.a.r.c_2 options) {
    }
}
