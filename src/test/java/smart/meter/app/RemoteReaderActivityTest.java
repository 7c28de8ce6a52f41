/*
 * Robolectric tests of RemoteReaderActivity against real PowerServer instances on 127.0.0.1. The
 * test plays the network by calling the NSD shadow's discovery and resolve listeners directly. It
 * then checks the device dialog's list, the repeated reads that follow the picked meter, the
 * status texts after a lost connection, and that discovery runs only while the activity is resumed
 * and the device dialog is open. Every server a test starts is collected and stopped after it.
 */
package smart.meter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import smart.meter.server.PowerServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteReaderActivityTest {
    /**
     * Discovery listeners are looked up in the shadow under exactly this type string.
     */
    private static final String TYPE = "_nsdEM._tcp.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
    private final List<PowerServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        // Stopping each server frees its port and ends its threads before the next test starts.
        for (PowerServer server : servers) {
            server.stop();
        }
    }

    private ActivityController<RemoteReaderActivity> launchOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, unlike the launcher test, which gets the notwifi
        // message.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        return MeterReaderActivityTest.launch(RemoteReaderActivity.class);
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int discoveries() {
        // The shadow gives null when no discovery was ever started for the type, which counts as
        // 0.
        List<NsdManager.DiscoveryListener> running = shadowOf(nsd).getDiscoveryListeners(TYPE);
        return running == null ? 0 : running.size();
    }

    /** Plays the network: a meter with a real server on 127.0.0.1 is found and resolved. */
    private PowerServer meterFound(String name, String powerText) throws Exception {
        int port;
        // The socket only picks a free port and is closed before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PowerServer server = new PowerServer(app, port);
        server.powerText = powerText;
        server.start();
        servers.add(server);

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(TYPE);
        // get(0) fails unless a discovery is running, so meters can only be found while it runs.
        shadowOf(nsd).getDiscoveryListeners(TYPE).get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(TYPE);
        // The resolved host and port point the activity's reads at the local server started above.
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        // onServiceFound registered a resolve listener for this exact info, and answering it is
        // what adds the device.
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();
        return server;
    }

    /** Lets the read loop run for about a second, its reads going to the real servers. */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        // Advancing the clock by one second lets the 1000 ms read delay elapse. Since the request
        // runs on a pool thread and its result is posted back, the loop then polls for up to 100 ×
        // 50 ms = 5 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !view.getText().toString().equals(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }

    private RemoteReaderActivity connectToSecondOf(PowerServer[] meters) throws Exception {
        RemoteReaderActivity activity = launchOnWifi().get();
        meters[0] = meterFound("Kitchen", "100");
        meters[1] = meterFound("Cellar", "250");
        ListView list = dialog().getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Devices are listed in the order they were resolved, so position 1 is the second meter,
        // Cellar.
        assertEquals("Cellar", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        waitForText(activity.kwTextView, "250 W");
        return activity;
    }

    @Test
    public void launcherEntryOpensDeviceDialogAndDiscovery() {
        RemoteReaderActivity activity = MeterReaderActivityTest.launch(RemoteReaderActivity.class).get();

        assertEquals(app.getString(R.string.remote_title), activity.getTitle().toString());
        assertTrue(dialog().isShowing());
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.notwifi), message.getText().toString());
        // Discovery starts with the dialog even though no Wi-Fi is reported.
        assertEquals(1, discoveries());
        assertEquals("--- W", activity.kwTextView.getText().toString());
    }

    @Test
    public void pickedMeterIsReadAndFollowed() throws Exception {
        PowerServer[] meters = new PowerServer[2];
        RemoteReaderActivity activity = connectToSecondOf(meters);

        assertEquals("Meter: Cellar", activity.deviceView.getText().toString());
        assertEquals("Status: connected", activity.statusView.getText().toString());
        assertEquals(View.GONE, activity.connectButton.getVisibility());
        // Picking a meter closes the dialog, and discovery stops with it.
        assertEquals(0, discoveries());

        // Each read fetches the server's current text, so a changed value shows on a later read.
        meters[1].powerText = "1800";
        waitForText(activity.kwTextView, "1800 W");
    }

    @Test
    public void lostConnectionShowsDisconnectedAndDialog() throws Exception {
        PowerServer[] meters = new PowerServer[2];
        RemoteReaderActivity activity = connectToSecondOf(meters);
        AlertDialog first = dialog();

        // With the server gone the read fails. The loop then resets the connection and opens a new
        // device dialog, which restarts discovery.
        meters[1].stop();
        waitForText(activity.kwTextView, "--- W");

        assertEquals("Status: disconnected", activity.statusView.getText().toString());
        assertEquals("Meter: none", activity.deviceView.getText().toString());
        assertEquals(View.VISIBLE, activity.connectButton.getVisibility());
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        assertEquals(1, discoveries());
    }

    @Test
    public void deviceListKeepsEachMeterOnceAndDropsLostOnes() throws Exception {
        launchOnWifi();
        meterFound("Kitchen", "100");
        // The second report carries a name already listed, so it is dropped and only two entries
        // remain.
        meterFound("Kitchen", "100");
        meterFound("Cellar", "250");
        assertEquals(2, dialog().getListView().getAdapter().getCount());

        NsdServiceInfo lost = new NsdServiceInfo();
        lost.setServiceName("Kitchen");
        lost.setServiceType(TYPE);
        // A lost service is removed by name alone.
        shadowOf(nsd).getDiscoveryListeners(TYPE).get(0).onServiceLost(lost);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dialog().getListView().getAdapter().getCount());
        assertEquals("Cellar", dialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void discoveryFollowsPauseResumeAndDialog() {
        ActivityController<RemoteReaderActivity> controller = launchOnWifi();
        assertEquals(1, discoveries());

        controller.pause();
        // Pausing stops discovery and resuming starts it again while the dialog stays open.
        assertEquals(0, discoveries());
        controller.resume();
        assertEquals(1, discoveries());

        // Dismissing the dialog stops discovery and clears the started flag.
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, discoveries());
        assertFalse(controller.get().discoveryHelper.discoveryStarted);

        // The connect button reopens the dialog, and discovery starts again with it.
        controller.get().connectButton.performClick();
        assertTrue(dialog().isShowing());
        assertEquals(1, discoveries());
    }
}
