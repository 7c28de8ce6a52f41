// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The ad client.
package d.c.b.a.f.a;

public class ac2 {
}
