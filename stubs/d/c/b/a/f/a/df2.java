// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// A native ad's media content.
package d.c.b.a.f.a;

public class df2 {
    public df2(Object content) {
    }
}
