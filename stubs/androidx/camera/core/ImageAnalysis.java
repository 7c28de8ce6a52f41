// Stand-in for CameraX (androidx.camera.core), which no registry here serves: frame analysis.
package androidx.camera.core;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public class ImageAnalysis extends UseCase {
    public enum ImageReaderMode { ACQUIRE_LATEST_IMAGE }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    private Executor executor;
    private Analyzer analyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Runs the analyzer on its executor and returns when it is done. */
    void analyze(ImageProxy image) {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            executor = this.executor;
            analyzer = this.analyzer;
        }
        if (analyzer == null) {
            return;
        }
        // This stub always passes 0 as the rotation, whereas CameraX passes each frame's real
        // rotation.
        FutureTask<Void> task = new FutureTask<>(() -> analyzer.analyze(image, 0), null);
        executor.execute(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
