// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The loaded-ad listener's wrapper.
package d.c.b.a.f.a;

public class w3 {
    public w3(d.c.b.a.a.r.j_2.a listener) {
    }
}
