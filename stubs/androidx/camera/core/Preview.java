// Stand-in for CameraX (androidx.camera.core), which no registry here serves: the preview use case.
// There is no camera picture, so no preview output is ever produced.
package androidx.camera.core;

public class Preview extends UseCase {
    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
    }

    public Preview(PreviewConfig config) {
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
    }
}
