// Stand-in for CameraX (androidx.camera.core), which no registry here serves. There is no camera device:
// a frame handed to handFrame goes to every bound analysis whose owner is started.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class CameraX {
    private static final List<LifecycleOwner> owners = new ArrayList<>();
    private static final List<UseCase> useCases = new ArrayList<>();

    private CameraX() {
    }

    public static synchronized void bindToLifecycle(LifecycleOwner owner, UseCase... cases) {
        for (UseCase useCase : cases) {
            owners.add(owner);
            useCases.add(useCase);
        }
    }

    public static synchronized void unbindAll() {
        owners.clear();
        useCases.clear();
    }

    /** Points the camera at a scene: width x height pixels, one brightness byte each, rows rowStride bytes apart. */
    public static void handFrame(int width, int height, int rowStride, byte[] brightness) {
        List<ImageAnalysis> started = new ArrayList<>();
        synchronized (CameraX.class) {
            for (int i = 0; i < useCases.size(); i++) {
                if (useCases.get(i) instanceof ImageAnalysis
                        && owners.get(i).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    started.add((ImageAnalysis) useCases.get(i));
                }
            }
        }
        for (ImageAnalysis analysis : started) {
            analysis.analyze(new ImageProxy(width, height, rowStride, brightness));
        }
    }
}
