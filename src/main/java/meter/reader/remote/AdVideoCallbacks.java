package meter.reader.remote;

import d.c.b.a.a.o;

import smart.meter.app.RemoteReaderActivity;

/** Video callbacks of the native ad: a fresh ad is requested when the video has ended. */
public class AdVideoCallbacks extends o.a {
    private final RemoteReaderActivity activity;

    public AdVideoCallbacks(RemoteReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoEnd() {
        RemoteReaderActivity.requestNativeAd(activity);
    }
}
