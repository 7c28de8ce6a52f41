// Stand-in for CameraX (androidx.camera.core), which no registry here serves: one frame, with a single
// plane of one brightness byte per pixel, rows rowStride bytes apart.
package androidx.camera.core;

import java.nio.ByteBuffer;

public final class ImageProxy {
    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        PlaneProxy(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }
    }

    private final int width;
    private final int height;
    private final PlaneProxy[] planes;

    ImageProxy(int width, int height, int rowStride, byte[] brightness) {
        this.width = width;
        this.height = height;
        this.planes = new PlaneProxy[] {new PlaneProxy(ByteBuffer.wrap(brightness.clone()), rowStride)};
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Only one plane here; a CameraX YUV frame has three, the Y plane first.
     */
    public PlaneProxy[] getPlanes() {
        return planes;
    }
}
