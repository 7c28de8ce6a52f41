/*
 * PortManager first binds a ServerSocket to port 0 and closes it, which yields a port number that
 * the PowerServer can bind afterwards. It then registers a DNS-SD service under the device model
 * name with that port. The registration listener is kept so that releasePort can withdraw the same
 * registration, which means each reservePort is meant to be paired with one releasePort.
 */
package smart.meter.server;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Finds a free TCP port for the PowerServer and announces it on the local network as an
 * "_nsdEM._tcp" service, so that remote readers can find this meter.
 */
public class PortManager {
    private static final String TAG = "PortManager";

    private final NsdManager nsdManager;
    private NsdManager.RegistrationListener registration;

    public PortManager(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public int reservePort(Context context) throws IOException {
        int port;
        // Port 0 asks the system for any free port. The try-with-resources closes the socket at
        // once, so only the number is kept and the port is left unbound for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // Build.MODEL is also the key, together with the type, under which the tests look this
        // registration up.
        serviceInfo.setServiceName(Build.MODEL);
        serviceInfo.setServiceType("_nsdEM._tcp");
        serviceInfo.setPort(port);

        registration = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                Log.i(TAG, "Registered " + info.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.w(TAG, "Registration failed: " + errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.w(TAG, "Unregistration failed: " + errorCode);
            }
        };
        // Registration finishes asynchronously, so the port is returned before either callback
        // runs. A failure only reaches the log and does not reach the caller.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registration);
        return port;
    }

    /** Withdraws the announcement; nothing happens when none was made. */
    public void releasePort() {
        if (registration != null) {
            nsdManager.unregisterService(registration);
            // Clearing the field keeps a repeated releasePort from unregistering the same listener
            // twice.
            registration = null;
        }
    }
}
