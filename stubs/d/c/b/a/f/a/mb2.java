// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The ad listener's wrapper.
package d.c.b.a.f.a;

import d.c.b.a.a.b;

public class mb2 {
    public final b listener;

    public mb2(b listener) {
        this.listener = listener;
    }
}
