package meter.reader.remote;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import smart.meter.app.RemoteReaderActivity;

/**
 * One read of the selected meter's server. The request runs off the main thread; its result comes
 * back through auxHandler, and the next read is queued on handler while the same meter is selected.
 */
public class RemoteReadTask implements Runnable {
    private static final int READ_INTERVAL_MS = 1000;
    private static final int TIMEOUT_MS = 3000;

    private final RemoteReaderActivity activity;

    public RemoteReadTask(RemoteReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Read once, so that the result is checked against the device this request went to, not
        // whichever one is selected later.
        final RemoteDevice device = activity.selectedDevice;
        // The network request runs on the pool, never on the thread that ran this task.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String data;
            try {
                data = read(device);
            } catch (IOException e) {
                data = null;
            }
            final String result = data;
            activity.auxHandler.post(() -> onResult(device, result));
        });
    }

    private void onResult(RemoteDevice device, String data) {
        // A result for a meter that is no longer selected ends this read loop.
        if (activity.selectedDevice != device) {
            return;
        }
        // No read is posted again on failure, so the loop ends here and a new one starts only when
        // a device is picked.
        if (data == null) {
            RemoteReaderActivity.resetConnection(activity);
            RemoteReaderActivity.openDeviceDialog(activity);
            return;
        }
        RemoteReaderActivity.updatePowerText(activity, RemoteReaderActivity.parsePower(activity, data));
        // The next read starts 1 s after this result, so reads never overlap and are spaced by
        // their own duration plus 1 s.
        activity.handler.postDelayed(this, READ_INTERVAL_MS);
    }

    private static String read(RemoteDevice device) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", device.host, device.port, "/")
                .openConnection();
        // A silent meter is given up after at most 3 s to connect, then 3 s for each stalled read.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
