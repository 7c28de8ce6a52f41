// Stand-in for CameraX (androidx.camera.core), which no registry here serves: preview settings.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {
    public static final class Builder {
        /**
         * Size ignored; CameraX keeps it.
         */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setTargetAspectRatio(Rational ratio) {
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig();
        }
    }
}
