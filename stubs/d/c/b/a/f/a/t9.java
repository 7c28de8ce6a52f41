// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The mediation adapter creator.
package d.c.b.a.f.a;

public class t9 {
}
