// Stand-in for CameraX's androidx.camera.core.ImageProxy (camera-core, not served here): one
// captured JPEG image, its bytes in a single plane, readable until closed.
package androidx.camera.core;

import java.nio.ByteBuffer;

public class ImageProxy {
    private ByteBuffer jpeg;

    ImageProxy(ByteBuffer jpeg) {
        this.jpeg = jpeg;
    }

    public PlaneProxy[] getPlanes() {
        return new PlaneProxy[] { () -> {
            if (jpeg == null)
                throw new IllegalStateException("Image is already closed");
            return jpeg;
        } };
    }

    public void close() {
        jpeg = null;
    }

    public interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
