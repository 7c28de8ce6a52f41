// Stand-in for Google Mobile Ads under the shrunk name the app was built against: no network, no ad.
// The native ad as loaded; the stand-in loads none.
package d.c.b.a.f.a;

import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import d.c.b.a.a.r.j_2;

public abstract class p3 extends j_2 {
    /** The ad itself. */
    public interface Ad {
        void destroy() throws RemoteException;

        /** The headline. */
        String e() throws RemoteException;

        /** The media content, or null. */
        Object W() throws RemoteException;
    }

    public static final class Icon {
        public Drawable b_3;
    }

    public Ad a;
    public Icon c;
}
