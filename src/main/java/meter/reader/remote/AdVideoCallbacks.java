package meter.reader.remote;

import com.google.android.gms.ads.VideoController;

import smart.meter.app.RemoteReaderActivity;

/** Video callbacks of the native ad: a fresh ad is requested when the video has ended. */
public class AdVideoCallbacks extends VideoController.VideoLifecycleCallbacks {
    /**
     * Kept so that onVideoEnd can hand this activity to the static requestNativeAd.
     */
    private final RemoteReaderActivity activity;

    public AdVideoCallbacks(RemoteReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoEnd() {
        RemoteReaderActivity.requestNativeAd(activity);
    }
}
