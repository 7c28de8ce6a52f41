// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The native ad loader's builder: it keeps the ad listener.
package d.c.b.a.f.a;

import android.os.RemoteException;

public class sc2 {
    public mb2 adListener;

    public void a(w3 listener) throws RemoteException {
    }

    public void a(d1 options) throws RemoteException {
    }

    public void b(mb2 listener) throws RemoteException {
        adListener = listener;
    }

    public sc2 C1() throws RemoteException {
        return this;
    }
}
