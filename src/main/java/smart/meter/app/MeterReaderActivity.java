package smart.meter.app;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisConfig;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.AutoSizeableTextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import smart.meter.server.PortManager;
import smart.meter.server.PowerServer;

import java.util.concurrent.Executor;

public class MeterReaderActivity extends AppCompatActivity
{
    //------------------------------------------------------------------------------------------------------------
    //Werden vom Preview Usecase benötigt
    public TextView readingText;
    public TextureView previewView;
    public FrameLayout ledView;
    //------------------------------------------------------------------------------------------------------------


    public int permissionRequestCode = 101;
    public final String[] requiredPermissions = new String[]{"android.permission.CAMERA"};
    public ToggleButton startToggle;
    public Button editButton;
    public TextView impKwhText;
    public PowerServer connection;
    public PortManager portFinder;
    public int impKwh = 0;
    public FrameLayout adContainer;
    public AdView adView;
    public SharedPreferences prefs;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_reader);
        setTitle(getString(R.string.local_title));

        //Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {});

        //Firebase Analytics
        FirebaseAnalytics.getInstance(this);

        //Anzeigen des Ad-Banners
        adContainer = findViewById(R.id.ad_view_container_reader);
        // Posted so it runs after the container is attached. The ad width is taken from the whole
        // display, not from the container.
        adContainer.post(() -> loadAd());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //SharedPref laden
        prefs =  PreferenceManager.getDefaultSharedPreferences(this);


        readingText = findViewById(R.id.textView4);

        //Objekte initialisieren (benötigt für Preview)
        previewView = findViewById(R.id.textureView);
        ledView = findViewById(R.id.ledBlinkDetector);


        startToggle = findViewById(R.id.toggleButtonStart);
        editButton = findViewById(R.id.buttonEditIMP);
        impKwhText = findViewById(R.id.textViewIMPkwh);

        impKwh = prefs.getInt("impkwh", 0);  //Wert aus Shared Preferences laden
        setImpKwhText(impKwh);

        setPowerText("---");

        portFinder = new PortManager(this);

        //Automatische Textgrößenanpassung der Leistungsanzeige deaktivieren
        readingText.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    // Turns auto-size off once after the first layout. The listener removes itself
                    // so it does not run on every draw.
                    @Override
                    public boolean onPreDraw() {
                        // Remove after the first run so it doesn't fire forever
                        readingText.getViewTreeObserver().removeOnPreDrawListener(this);

                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) {
                            readingText.setAutoSizeTextTypeWithDefaults(readingText.AUTO_SIZE_TEXT_TYPE_NONE);
                        } else if (readingText instanceof AutoSizeableTextView) {
                            ((AutoSizeableTextView) readingText).setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                        }

                        return true;
                    }
                });

        ImageView frame=findViewById(R.id.imageView3);
        // Runs once after layout, so the measured frame size is available. It sizes the texture
        // view to match the frame.
        frame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            //Setzt die Größe des Preview Objekts auf die Größe des Rahmens
            @Override
            public boolean onPreDraw() {
                frame.getViewTreeObserver().removeOnPreDrawListener(this);
                int frameHeight=frame.getMeasuredHeight();
                int frameWidth = frame.getMeasuredWidth();

                ViewGroup.LayoutParams params = previewView.getLayoutParams();
                params.height = frameHeight;
                params.width = frameWidth;
                previewView.setLayoutParams(params);

                return true;
            }
        });

        startToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean checked) {

                // Without an Imp/kWh value there is no factor for the power formula, so the toggle
                // is forced off and the value is requested first.
                if (impKwh==0) {
                    //Wenn noch kein IMP/kWh Wert eingetragen wurde, Toggle zurücksetzen und Dialog anzeigen
                    startToggle.setChecked(false);
                    showImpKwhDialog();
                } else {
                    measuring = checked;
                    if (measuring == true) {
                        // Clearing power keeps a value from an earlier run from being sent before
                        // the first new measurement.
                        power = 0; //Power wird auf Null gesetzt, damit ein alter Messwert nicht übernommen wird
                        startConnection();
                    } else { //Messen wird gestopped
                        stopConnection();
                    }
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onEditClick();
            }
        });

        if (hasCameraPermission()) {
            bindCameraUseCases();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }

        if (impKwh == 0)
        {
            //Wenn noch kein IMP/kWh Wert eingetragen wurde, Dialog anzeigen
            showImpKwhDialog();
        }
    }

    @Override
    public void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        stopConnection();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (adView != null) {
            adView.pause();
        }
        // measuring itself stays true, so onResume can tell that the connection has to be
        // restarted.
        if (measuring)
        {
            //Beim Pausieren der App messen stoppen.
            stopConnection();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (adView != null) {
            adView.resume();
        }
        if (measuring)
        {
            //Beim Fortsetzen der App messen wieder starten.
            startConnection();
        }
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        // Without camera permission there is nothing to measure, so the activity closes.
        if (requestCode == permissionRequestCode) {
            if (hasCameraPermission()) {
                bindCameraUseCases();

            } else {
                Toast.makeText(
                        this,
                        "Permissions not granted by the user.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    public final boolean hasCameraPermission() {
        for (String p : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }



    public final void bindCameraUseCases() {

        Rational targetAspectRatio = new Rational(previewView.getWidth(), previewView.getHeight());

        // Clears earlier bindings so calling this again, for example after the permission result,
        // does not bind the use cases twice.
        CameraX.unbindAll();
        // Small frames are enough because only the centre pixel is read, and they keep per-frame
        // work low.
        Size targetSize = new Size(160,160);

        PreviewConfig.Builder configBuilder = new PreviewConfig.Builder();
        configBuilder.setTargetResolution(targetSize);
        configBuilder.setTargetAspectRatio(new Rational(targetSize.getWidth(), targetSize.getHeight()));
        PreviewConfig previewConfig = configBuilder.build();
        Preview preview = new Preview(previewConfig);

        preview.setOnPreviewOutputUpdateListener(
                new Preview.OnPreviewOutputUpdateListener(){
                    @Override
                    public void onUpdated(Preview.PreviewOutput output)
                    {
                        //Preview wird nicht verwendet
                    }
                }
        );

        ImageAnalysisConfig.Builder analysisBuilder = new ImageAnalysisConfig.Builder();
        analysisBuilder.setTargetResolution(targetSize);
        analysisBuilder.setTargetAspectRatio(new Rational(targetSize.getWidth(), targetSize.getHeight()));
        // Older frames are dropped when analysis falls behind, so timing is based on the latest
        // frame instead of a backlog.
        analysisBuilder.setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE);

        ImageAnalysisConfig analysisConfig = analysisBuilder.build();
        ImageAnalysis analyzer = new ImageAnalysis(analysisConfig);

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

        // Runs on a pool thread for every frame, so nothing here may touch views directly; UI
        // changes go through the post() calls below. Plane 0 is read as one brightness byte per
        // pixel.
        analyzer.setAnalyzer(executor, (image, rotationDegrees) -> {
            int w = image.getWidth();
            int h = image.getHeight();
            //Pixel in der Bildmitte
            int focusPointOffset = (h / 2) * image.getPlanes()[0].getRowStride() + (w / 2);

            //Image zur CameraX Auswertung muss zunächst in ein Byte-Array umgewandelt werden.
            byte[] data = new byte[image.getPlanes()[0].getBuffer().capacity()];
            image.getPlanes()[0].getBuffer().get(data);

            //Den Pixel für unsere Lichtsensor auslesen und in eine verständliche Zahl umwandeln
            int brightness = toUnsigned(data[focusPointOffset]);

            //Lichtsensor Werte für die Erkennung ausrechnen.
            //Die letzten 5 Werte werden gespeichert. Liegt der mittlere dieser 5 Werte um mehr als 40 über dem Durchschnitt
            //der beiden vorherigen und um mehr als 40 über dem Durchschnitt der beiden folgenden Werte,
            //gehen wir von einem Impuls aus.
            boolean lightSensorTriggered = false;
            // Slides a five-frame window, so a flash is only recognised two frames after it
            // happened, once two later frames exist to compare with.
            brightnessHistory[0] = brightnessHistory[1];
            brightnessHistory[1] = brightnessHistory[2];
            brightnessHistory[2] = brightnessHistory[3];
            brightnessHistory[3] = brightnessHistory[4];
            brightnessHistory[4] = brightness;

            int currMidValue = brightnessHistory[2];
            int prevAvg= ((brightnessHistory[0] + brightnessHistory[1]) / 2);
            int nextAvg= ((brightnessHistory[3] + brightnessHistory[4]) / 2);

            // A pulse is a single peak: the middle value must exceed both neighbour averages by
            // more than 40. Example: 10,10,100,12,12 gives prevAvg 10 and nextAvg 12, so 90 and 88
            // both exceed 40 and it triggers. A steady bright level never triggers.
            if  (((currMidValue-prevAvg)>40) && ((currMidValue-nextAvg)>40) )
            {
                lightSensorTriggered = true;

                //Alle 5 Werte auf den Durchschnitt der beiden letzten Werte setzen
                // Flattening the window to the post-peak level keeps the same peak from being
                // counted again as it moves through the window.
                for (int i = 0; i < 5; i++)
                    brightnessHistory[i] = nextAvg;
            }
            long now = System.currentTimeMillis();
            if (lightSensorTriggered)
            {
                // The first pulse after start only sets the reference time. The early return also
                // skips the text and LED updates for this frame.
                if (lastPulseTime == 0) {
                    //Wenn dies der erste Impuls nach Start der Messung ist: Wir setzen die Startzeit ohne Impulsauswertung
                    lastPulseTime = now;
                    return;
                }
                pulseCount++;

                long delta = now - lastPulseTime;

                // Pulses keep accumulating until more than 5 s have passed since the reference
                // time, so the figure is averaged over at least that span.
                if (delta > 5000) //Fünf Sekunden vergehen lassen bis ein Leistungswert publiziert wird
                {
                    // impKwh is never 0 here, because measuring can only be switched on when
                    // impKwh is non-zero, and the dialog does not set 0 while measuring.
                    double impFactor = impKwh / 1.0;

                    // With 1000 imp/kWh each pulse is 3.6 kWs, times 1000 gives 3600 Ws. Three
                    // pulses over 6 s give 3 * 3600 / 6 = 1800 W.
                    double energyPerPulseKws = 3600/impFactor; //Energie pro Impuls in kWs (3600 / Imp/kWh)
                    double energyWs = pulseCount * energyPerPulseKws*1000; //Energie in Ws
                    double deltaSeconds = delta / 1000.0;
                    power = (int) (energyWs / deltaSeconds); //Leistung in W ermitteln

                    // Resetting the count and time together makes each published value cover only
                    // the pulses since the previous one.
                    pulseCount = 0;
                    lastPulseTime = now;
                }
            }
            else
            {
                if (lastPulseTime == 0) {
                    //Wenn noch keine Startzeit gesetzt ist: Wir setzen die Startzeit ohne Auswertung
                    lastPulseTime = now;
                    return;
                }
                long delta = now - lastPulseTime;
                // With no pulse for more than 10 minutes the reading is dropped to 0.
                // lastPulseTime is not moved, so this check repeats on later frames.
                if (delta > 600000) //Nach 10 Min _komplett_ aus?
                {
                    // Only frames landing in the first 100 ms of each 5 s slot reset the value,
                    // which makes the update roughly every 5 s, depending on frame timing.
                    if (delta % 5000 < 100) //Alle 5 Sekunden aktualisieren
                    {
                        power = 0;
                    }

                }
            }
            // The server only receives a value while measuring and while a connection exists.
            // After stopConnection, connection is null. It is read once, because the main thread
            // may clear it meanwhile.
            PowerServer server = connection;
            if (server != null && measuring)
                server.powerText = String.valueOf(power);

            // Copied into a final local so the UI runnable shows the value from this frame.
            final int currentPower = power;
            readingText.post(new Runnable(){
                public void run() {
                    setPowerText(measuring ? String.valueOf(currentPower) : "---");
                }
            });

            final boolean ledOn = lightSensorTriggered;
            ledView.post(new Runnable(){
                //Setzt die Farbe des LED Elements
                @Override
                public void run() {
                    setLedViewColor(ledOn ? Color.RED : Color.BLACK);
                }
            });
        });

        // The use cases are tied to this activity's lifecycle, so frame delivery follows its start
        // and stop.
        CameraX.bindToLifecycle(this, analyzer, preview);
    }


    public int power = 0;
    public long lastPulseTime = 0;
    public int pulseCount = 0;
    public int[] brightnessHistory = new int[5];
    public boolean measuring = false;

    /**
     * Java bytes are signed; masking maps them to 0..255, so bright pixels are not negative.
     */
    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    public final void loadAd()
    {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        adContainer.removeAllViews();
        adContainer.addView(adView);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;
        float adWidthPixels  = outMetrics.widthPixels;
        // The adaptive banner expects its width in dp. For example, 1080 px at density 2.625 gives
        // 411 dp.
        int adWidth = (int) (adWidthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    public final void showImpKwhDialog()
    {
        final EditText input = new EditText(MeterReaderActivity.this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_impkwh));
        builder.setMessage(getString(R.string.enter_impkwh_desc));
        builder.setView(input);
        builder.setPositiveButton("Ok", (dialog, which) -> {
            try
            {
                // If the input is empty or not a number, or 0 while measuring (no factor for the
                // power formula), the previous impKwh is kept, and that value is still saved and shown.
                int entered = Integer.parseInt(input.getText().toString()); //Wert einlesen
                if (entered != 0 || !measuring) impKwh = entered;
            } catch (Exception e) {}

            SharedPreferences.Editor editor = prefs.edit();    // Wert in Shared Preferences speichern
            editor.putInt("impkwh", impKwh);
            editor.commit();

            setImpKwhText(impKwh);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> { });

        Dialog dialog = builder.create();
        // The dialog is only closed through its buttons. Cancel leaves impKwh unchanged.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final void setImpKwhText(int imp)
    {

        // 0 means not yet set and is shown as dashes.
        String impText = "<b>Imp/kWh:</b> "+(imp==0?"----":String.valueOf(imp));
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            impKwhText.setText(Html.fromHtml(impText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            impKwhText.setText(Html.fromHtml(impText));
        }
    }

    public final void onEditClick() {
        showImpKwhDialog();
    }

    public final void startConnection() {
        // Start and resume both begin from a new reference time, so the span while stopped or
        // paused is not averaged into the first value.
        lastPulseTime = 0;
        pulseCount = 0;

        // If the port or server fails to start, the error is only logged. measuring stays as set,
        // and the server receives no values.
        try {
            int port = portFinder.reservePort(this);

            connection = new PowerServer(this,port);
            connection.start(); //Starte Verbindung
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when nothing is running. The port is released and connection cleared in either
     * case, so a later startConnection begins fresh.
     */
    public final void stopConnection() {
        if (connection != null)
        {
            connection.stop();
        }
        connection = null;
        //Port wieder freigeben
        portFinder.releasePort();
    }

    public final void setPowerText(String power) //Zahl-Aktuelle Leistung in Watt
    {
        //Hilfsfunktion um Watt Text zu setzen, wegen API-Vergleich
        String wattText = "<small><small><small><small><small><small> W</small></small></small></small></small></small>";

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            readingText.setText(Html.fromHtml(power+wattText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            readingText.setText(Html.fromHtml(power+wattText));
        }
    }

    private void setLedViewColor(int color) //Color.BLACK/Color.RED
    {
        ledView.setBackgroundColor(color);
    }
}
