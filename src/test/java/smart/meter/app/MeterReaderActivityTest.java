/*
 * Robolectric tests of MeterReaderActivity. They cover its launcher entry, the imp/kWh dialog,
 * pulse timing from synthetic camera frames, and publishing the reading through the NSD-announced
 * HTTP server. They also check how the server follows pause, resume and Start/Stop, and what
 * happens when the camera permission is refused. Every helper that acts on the UI or hands a frame
 * idles the main looper, so that work the activity posts there has run before the next assertion.
 * RemoteReaderActivityTest reuses launch.
 */
package smart.meter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MeterReaderActivityTest {
    private static final int SIZE = 4;
    private static final int ROW_STRIDE = SIZE + 2; // rows padded, as many cameras deliver them
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the launcher entry with this label opens. */
    static <T extends android.app.Activity> ActivityController<T> launch(Class<T> screen) {
        // The intent matches only launcher entries of this package, so a screen missing from the
        // manifest's launcher fails here rather than being built anyway.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("smart.meter.app");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ResolveInfo entry : pm.queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                // setup() drives create, start, resume and visible, so any dialog the activity
                // shows on start is already queued.
                return Robolectric.buildActivity(screen, main).setup();
            }
        }
        throw new AssertionError(screen + " has no launcher entry");
    }

    private MeterReaderActivity launchWithCamera(int impKwh) {
        // commit writes synchronously, so the stored value is in place before the activity is
        // created and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("impkwh", impKwh).commit();
        // The permission is granted before launch, so the activity finds it already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return launch(MeterReaderActivity.class).get();
    }

    private static AlertDialog latestDialog() {
        // Dialogs are shown from posted work, so the looper is idled before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void enter(AlertDialog dialog, String text) {
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search: it returns the first view of the type, checking the view
     * itself before its children, or null when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** One frame whose centre pixel, the one that is read, has this brightness. */
    private static void frame(int brightness) {
        // With SIZE 4 and ROW_STRIDE 6 the buffer holds 24 bytes. The centre pixel (2, 2) sits at
        // index 2*6+2 = 14, and every other byte stays 0.
        byte[] pixels = new byte[SIZE * ROW_STRIDE];
        pixels[(SIZE / 2) * ROW_STRIDE + SIZE / 2] = (byte) brightness;
        // handFrame returns only after each started analysis has run, and the idle then runs
        // whatever the analyzer posted to the main thread.
        CameraX.handFrame(SIZE, SIZE, ROW_STRIDE, pixels);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A single bright frame; it is recognised two frames later. */
    private static void pulse() {
        // Recognition lags by two frames, so the two dark frames are needed before the pulse shows
        // in the activity.
        frame(200);
        frame(10);
        frame(10);
    }

    private NsdServiceInfo registered() {
        NsdManager nsd = (NsdManager) app.getSystemService(android.content.Context.NSD_SERVICE);
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(Build.MODEL);
        key.setServiceType("_nsdEM._tcp");
        // The shadow keys registrations by name and type, so the lookup uses the same Build.MODEL
        // and type that PortManager registers. Null means nothing is announced.
        NsdManager.RegistrationListener listener = shadowOf(nsd).getRegistrationListener(key);
        return listener == null ? null : shadowOf(nsd).getRegisteredServiceInfo(listener);
    }

    private static String get(int port) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static int ledColor(MeterReaderActivity activity) {
        // The cast assumes the LED's background is a ColorDrawable.
        return ((ColorDrawable) activity.ledView.getBackground()).getColor();
    }

    @Test
    public void launcherEntryOpensScreenAskingForImpKwh() {
        MeterReaderActivity activity = launch(MeterReaderActivity.class).get();

        assertEquals(app.getString(R.string.local_title), activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.toggleButtonStart));
        // No imp/kWh is stored yet, so the dialog asking for it opens on launch.
        assertTrue(latestDialog().isShowing());
        assertEquals("Imp/kWh: ----", activity.impKwhText.getText().toString());
    }

    @Test
    public void impKwhIsSavedShownAndKeptOnBadInput() {
        MeterReaderActivity activity = launch(MeterReaderActivity.class).get();

        activity.startToggle.setChecked(true);
        // Start is refused while imp/kWh is unset: the toggle falls back to unchecked and the
        // value dialog is shown.
        assertFalse(activity.startToggle.isChecked());
        enter(latestDialog(), "1000");
        assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(app).getInt("impkwh", 0));
        assertEquals("Imp/kWh: 1000", activity.impKwhText.getText().toString());

        activity.editButton.performClick();
        // Non-numeric input is rejected, so both the label and the field keep 1000.
        enter(latestDialog(), "abc");
        assertEquals("Imp/kWh: 1000", activity.impKwhText.getText().toString());
        assertEquals(1000, activity.impKwh);
    }

    @Test
    public void measuresPulsesAndPublishesTheReading() throws Exception {
        MeterReaderActivity activity = launchWithCamera(1000);
        frame(10); // the camera runs a while before Start; that time is not measured
        // The one-second wait makes time counted from before Start lower the power enough to fail
        // the bound below.
        Thread.sleep(1000);
        activity.startToggle.setChecked(true);
        // The server is announced only once Start is on, so its port is read from the
        // registration.
        int port = registered().getPort();

        // before and after bracket the reference frame, bounding its timestamp from both sides.
        long before = System.currentTimeMillis();
        frame(10); // the reference time
        long after = System.currentTimeMillis();
        frame(10);
        frame(10);
        pulse();
        // The LED turns red on the frame where the pulse is recognised, and goes back to black on
        // the next frame.
        assertEquals(Color.RED, ledColor(activity));
        frame(10);
        assertEquals(Color.BLACK, ledColor(activity));
        // The 2.6 s gaps give 3 pulses in roughly 5.2 s. At 1000 imp/kWh each pulse is 3600 Ws,
        // which gives about 10800 / 5.2 ≈ 2077 W. Counting the extra second before Start would
        // give about 1742 W, below the 1800 bound.
        Thread.sleep(2600);
        pulse();
        Thread.sleep(2600);
        pulse();

        // 3 pulses of 3600 Ws each over the time since the reference frame.
        long last = activity.lastPulseTime;
        // Integer division by the two bracketing intervals gives upper and lower limits. The -1
        // allows for rounding in the activity's own division.
        assertTrue(activity.power <= 3 * 3600 * 1000 / (last - after));
        assertTrue(activity.power >= 3 * 3600 * 1000 / (last - before) - 1);
        assertTrue(activity.power > 1800);
        String watts = String.valueOf(activity.power);
        assertEquals(watts + " W", activity.readingText.getText().toString());
        // The server wraps the same text the screen shows, without the unit, in PowerServer's
        // JSON.
        assertEquals("{\"kw\":\"" + watts + "\"}", get(port));

        // Stopping resets the reading, withdraws the announcement and stops the server, so a
        // request to the old port must fail.
        activity.startToggle.setChecked(false);
        frame(10);
        assertEquals("--- W", activity.readingText.getText().toString());
        assertNull(registered());
        try {
            get(port);
            throw new AssertionError("the server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void pauseStopsTheServerAndResumeStartsIt() throws Exception {
        ActivityController<MeterReaderActivity> controller = launch(MeterReaderActivity.class);
        enter(latestDialog(), "500");
        controller.get().startToggle.setChecked(true);

        controller.pause();
        // Pausing drops the connection and the registration.
        assertNull(controller.get().connection);
        assertNull(registered());

        controller.resume();
        // Resuming may announce a different port, so it is looked up again instead of being
        // reused.
        assertTrue(get(registered().getPort()).startsWith("{\"kw\":"));
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedCameraPermissionClosesTheScreen() {
        MeterReaderActivity activity = launch(MeterReaderActivity.class).get();

        // The denial is simulated with the activity's own request code and permission list.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, activity.requiredPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
