// Stand-in for Google Mobile Ads, which no registry here serves: no network, no ad.
// The video controller of a native ad; the stand-in's ads have no video.
package com.google.android.gms.ads;

public class VideoController {
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }

    public boolean hasVideoContent() {
        return false;
    }

    /**
     * Callbacks dropped, never invoked.
     */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }
}
