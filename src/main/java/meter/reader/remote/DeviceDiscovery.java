package meter.reader.remote;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import smart.meter.app.RemoteReaderActivity;

/**
 * Keeps the list of meters that network service discovery reports: found services are resolved
 * and added, lost ones removed, and every change is handed to devicesListener.
 */
public class DeviceDiscovery {
    private static final String TAG = "DeviceDiscovery";

    public interface DevicesListener {
        /** May be called off the main thread. */
        void onDevicesChanged(List<RemoteDevice> devices);
    }

    public final NsdManager nsdManager;
    public boolean discoveryStarted = false;
    /**
     * When set, stopDiscovery does not call stopServiceDiscovery and only clears both flags.
     */
    public boolean discoveryPaused = false;
    // Written by the discovery threads, read by the main thread.
    public final List<RemoteDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Must be set before the first device is resolved or lost: addDevice and removeDevice call it
     * without a null check.
     */
    public DevicesListener devicesListener;

    /**
     * One listener for every start and stop. NsdManager refuses to start with a listener that is
     * still registered, so discovery must be stopped before it is started again with this object.
     */
    public final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "Discovery failed: " + errorCode);
            // The listener is not registered any more, so there is nothing to stop.
            discoveryStarted = false;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "Stopping discovery failed: " + errorCode);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // Each found service gets its own resolve listener. A failed resolve only logs, so
            // that meter never appears in the list.
            nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    Log.w(TAG, "Resolving " + info.getServiceName() + " failed: " + errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    addDevice(new RemoteDevice(info.getServiceName(), info.getHost().getHostAddress(),
                            info.getPort()));
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            removeDevice(service.getServiceName());
        }
    };

    public DeviceDiscovery(RemoteReaderActivity activity) {
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Synchronized so that two resolves of the same name cannot both pass the check. A name
     * already listed keeps its first host and port, and the listener is not told.
     */
    private synchronized void addDevice(RemoteDevice device) {
        for (RemoteDevice known : devices) {
            if (known.name.equals(device.name)) {
                return;
            }
        }
        devices.add(device);
        // The listener gets the live list, not a copy.
        devicesListener.onDevicesChanged(devices);
    }

    /**
     * Removing inside the loop is allowed because a CopyOnWriteArrayList iterates a snapshot. The
     * listener is told once per removed entry; a name that is not listed changes nothing.
     */
    private synchronized void removeDevice(String name) {
        for (RemoteDevice known : devices) {
            if (known.name.equals(name)) {
                devices.remove(known);
                devicesListener.onDevicesChanged(devices);
            }
        }
    }

    /** Stops a running discovery; safe when none runs. The next device dialog starts it again. */
    public void stopDiscovery() {
        if (discoveryStarted && !discoveryPaused) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        // Both flags are cleared even when nothing was stopped.
        discoveryStarted = false;
        discoveryPaused = false;
    }
}
