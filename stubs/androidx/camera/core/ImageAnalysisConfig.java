// Stand-in for CameraX (androidx.camera.core), which no registry here serves: analysis settings,
// which the stand-in's frames do not depend on.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class ImageAnalysisConfig {
    public static final class Builder {
        /**
         * Ignored here, unlike CameraX, which picks the frame size from it.
         */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setTargetAspectRatio(Rational ratio) {
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig();
        }
    }
}
