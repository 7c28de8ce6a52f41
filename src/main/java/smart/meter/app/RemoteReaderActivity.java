/*
 * Reads power values from meter devices found on the local network through DNS-SD service
 * discovery. A dialog lists the discovered devices by name. Picking one posts a RemoteReadTask on
 * the main handler, and readings reach the screen through the static helpers that forward to the
 * text setters. Discovery state lives in DeviceDiscovery's discoveryStarted and discoveryPaused
 * flags, which showDeviceDialog, onPause and onResume read and set together. A native ad is loaded
 * into a placeholder frame independently of the device flow.
 */
package smart.meter.app;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import meter.reader.remote.AdVideoCallbacks;
import meter.reader.remote.DeviceDiscovery;
import meter.reader.remote.RemoteDevice;
import meter.reader.remote.RemoteReadTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Convert2Lambda")
public class RemoteReaderActivity extends AppCompatActivity {
    /**
     * Created in onCreate; in the shown code it is only cleared in onDestroy, and nothing is
     * posted to it.
     */
    public Handler auxHandler;
    /**
     * Set when a dialog row is picked and reset to null by showDisconnected.
     */
    public RemoteDevice selectedDevice;
    public DeviceDiscovery discoveryHelper;
    public Handler handler;
    /**
     * Holds names only. A clicked row's position is used as an index into discoveryHelper.devices,
     * so the rows must stay in the same order as that list.
     */
    public ArrayAdapter<String> deviceAdapter;
    public TextView kwTextView;
    public TextView deviceView;
    public TextView statusView;
    public Button connectButton;
    public UnifiedNativeAd nativeAd;

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable and message, so no posted read
     * task runs after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (auxHandler != null) {
            auxHandler.removeCallbacksAndMessages(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        discoveryHelper.stopDiscovery();
    }

    /**
     * Stops discovery only while it is running and not already paused. The paused flag tells
     * onResume to restart it with the same listener.
     */
    @Override
    public void onPause() {
        if (discoveryHelper.discoveryStarted && !discoveryHelper.discoveryPaused) {
            discoveryHelper.nsdManager.stopServiceDiscovery(discoveryHelper.discoveryListener);
            discoveryHelper.discoveryPaused = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (discoveryHelper.discoveryStarted && discoveryHelper.discoveryPaused) {
            // The service type must match the one used in showDeviceDialog, or a resumed search
            // would look for different services.
            discoveryHelper.nsdManager.discoverServices("_nsdEM._tcp.", NsdManager.PROTOCOL_DNS_SD,
                    discoveryHelper.discoveryListener);
            discoveryHelper.discoveryPaused = false;
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_reader);

        setTitle(getString(R.string.remote_title));

        // The completion callback is empty; ad loading does not wait for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        FirebaseAnalytics.getInstance(this);

        // Keeps the screen on while live readings are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        kwTextView = findViewById(R.id.kWRemoteTextView);
        deviceView = findViewById(R.id.textViewDevice);
        statusView = findViewById(R.id.textViewStatus);
        connectButton = findViewById(R.id.buttonConnect);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceDialog();
            }
        });
        // Starts empty and is refilled from discovery results each time the dialog is shown.
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        discoveryHelper = new DeviceDiscovery(this);

        // Both handlers are bound to the main thread's looper, so posted tasks run on the UI
        // thread.
        handler = new Handler();
        auxHandler = new Handler();

        loadNativeAd();
        // Runs after the views and handlers are assigned. showDisconnected touches connectButton
        // and the text views, and it returns early if handler is still null.
        showDisconnected();

        showDeviceDialog();
    }

    /**
     * Each loaded ad replaces the previous one. The old ad is destroyed, a fresh ad view is
     * inflated and filled, and the placeholder's content is swapped. Video ads start with sound
     * on.
     */
    public final void loadNativeAd() {
        final String adUnitID = "ca-app-pub-0000000000000000/0000000000";
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(this, adUnitID);

        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener = new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd loadedAd) {
                // Old ads must be destroyed before they are replaced, otherwise they leak.
                if (RemoteReaderActivity.this.nativeAd != null) {
                    RemoteReaderActivity.this.nativeAd.destroy();
                }
                RemoteReaderActivity.this.nativeAd = loadedAd;
                FrameLayout frameLayout =
                        findViewById(R.id.fl_adplaceholder);
                // The placeholder becomes visible only once an ad has arrived.
                frameLayout.setVisibility(View.VISIBLE);

                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified, null);
                populateUnifiedNativeAdView(loadedAd, adView);
                // Clears the frame first, so it only ever holds the newest ad view.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        };
        adLoaderBuilder.forUnifiedNativeAd(listener);

        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
        videoOptionsBuilder.setStartMuted(false);
        VideoOptions videoOptions = videoOptionsBuilder.build();

        NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
        adOptionsBuilder.setVideoOptions(videoOptions);
        NativeAdOptions adOptions = adOptionsBuilder.build();

        adLoaderBuilder.withNativeAdOptions(adOptions);

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Load failures are ignored.
            }
        };
        adLoaderBuilder.withAdListener(adListener);

        // build gives no loader when the ads library cannot make one.
        AdLoader adLoader = adLoaderBuilder.build();
        if (adLoader != null)
            adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The asset views must be registered with the ad view before setNativeAd is called. Missing
     * body or call-to-action views become INVISIBLE and keep their space, while a missing icon is
     * GONE and collapses.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // The media content is null when the ad supplies none.
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // These assets aren't guaranteed to be in every ad, so they are
        // checked before trying to display them.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this ad.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // Only ads with a video asset get lifecycle callbacks.
        if (vc.hasVideoContent()) {
            // Video ads get callbacks that are tied to this activity.
            vc.setVideoLifecycleCallbacks(new AdVideoCallbacks(this));
        }
    }


    /**
     * Builds and shows the device picker, then starts discovery if it is not already running.
     * Dismissing the dialog stops discovery. Picking a row also stops it, shows the device as
     * connected, hides the connect button and posts the read task.
     */
    public final void showDeviceDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.select_device));
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!mWifi.isConnected()) {
            // The dialog still opens without Wi-Fi; it only adds a warning message.
            dialogBuilder.setMessage(getString(R.string.notwifi));
        }
        dialogBuilder.setOnDismissListener(dialog -> {
            discoveryHelper.stopDiscovery();
        });

        // Clears names left over from an earlier dialog before new results arrive.
        deviceAdapter.clear();

        dialogBuilder.setAdapter(deviceAdapter, (dialog, which) -> {
            discoveryHelper.stopDiscovery();
            // which is the clicked row position. For example, row 2 selects devices.get(2).
            selectedDevice = discoveryHelper.devices.get(which);

            setDeviceText(selectedDevice.name);
            setStatusText(getString(R.string.status_connected));
            connectButton.setVisibility(View.GONE);
            if (handler != null) {
                handler.post(new RemoteReadTask(this));
            }
        });

        final Dialog dialog = dialogBuilder.create();
        // Touching outside the dialog does not close it. Any other dismissal still runs the
        // listener that stops discovery.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // The listener is replaced on every call. It posts through runOnUiThread so the adapter is
        // only changed on the main thread, whichever thread delivers the list, and it rebuilds all
        // rows from the full list each time.
        discoveryHelper.devicesListener = (nsdServices -> {
                    runOnUiThread(() -> {
                        deviceAdapter.clear();
                        for (RemoteDevice item : nsdServices) {
                            deviceAdapter.add(item.name);
                        }
                        deviceAdapter.notifyDataSetChanged();
                    });
                }
        );
        // Starts discovery only when no search is active, clearing old devices first. Setting
        // paused to false keeps onPause and onResume consistent with a running search.
        if (!discoveryHelper.discoveryStarted) {
            discoveryHelper.discoveryStarted = true;
            discoveryHelper.discoveryPaused = false;
            discoveryHelper.devices.clear();
            discoveryHelper.nsdManager.discoverServices("_nsdEM._tcp.", NsdManager.PROTOCOL_DNS_SD,
                    discoveryHelper.discoveryListener);
        }
    }

    /**
     * The static wrappers forward to the instance methods of the given activity.
     */
    public static void openDeviceDialog(RemoteReaderActivity activity) {
        activity.showDeviceDialog();
    }

    public static void resetConnection(RemoteReaderActivity activity) {
        activity.showDisconnected();
    }

    public static void updatePowerText(RemoteReaderActivity activity, String txt) {
        activity.setPowerText(txt);
    }

    public static void requestNativeAd(RemoteReaderActivity activity) {
        activity.loadNativeAd();
    }

    public final void setDeviceText(String txt) {
        // The label is bold and the value small. The HTML is parsed in compact mode on Android N
        // and later, and with the older single-argument call before that.
        String formatted = "<b>" + getString(R.string.remoteDevice) + "</b> <small>" + txt + "</small>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceView.setText(Html.fromHtml(formatted, Html.FROM_HTML_MODE_COMPACT));
        } else {
            deviceView.setText(Html.fromHtml(formatted));
        }
    }

    public final void setPowerText(String txt) {
        // Six nested small tags shrink the unit. For example, "1234" renders as a large 1234
        // followed by a tiny " W".
        String formatted = txt + "<small><small><small><small><small><small> W</small></small></small></small></small></small>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            kwTextView.setText(Html.fromHtml(formatted, Html.FROM_HTML_MODE_COMPACT));
        } else {
            kwTextView.setText(Html.fromHtml(formatted));
        }
    }

    /**
     * Expects a JSON object with a "kw" key. getString also turns a number into text, so
     * {"kw":0.42} gives "0.42". Invalid JSON or a missing key gives "-". The activity is only
     * checked for null and is not otherwise used.
     */
    public static String parsePower(RemoteReaderActivity activity, String data) {
        if (activity == null) {
            throw new NullPointerException();
        }
        String kw;
        try {
            JSONObject jsonData = new JSONObject(data);
            kw = jsonData.getString("kw");
        } catch (JSONException e) {
            e.printStackTrace();
            kw = "-";
        }
        return kw;
    }

    public final void setStatusText(String txt) {
        String formatted = "<b>" + getString(R.string.status) + "</b> <small>" + txt + "</small>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statusView.setText(Html.fromHtml(formatted, Html.FROM_HTML_MODE_COMPACT));
        } else {
            statusView.setText(Html.fromHtml(formatted));
        }
    }


    /**
     * Restores the idle screen and cancels any pending read tasks on handler before clearing the
     * selected device.
     */
    public final void showDisconnected() {
        connectButton.setVisibility(View.VISIBLE);
        setDeviceText(getString(R.string.remoteDevice_none));
        setStatusText(getString(R.string.status_disconnected));
        // This placeholder differs from the "-" that parsePower returns when the data cannot be
        // parsed.
        setPowerText("---");
        // handler is null only before onCreate assigns it. In that case the selected device is
        // left as it is.
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        selectedDevice = null;
    }

}
