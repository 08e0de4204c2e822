// Stand-in for CameraX's androidx.camera.core.ImageCaptureException (camera-core, not served
// here): why a capture failed.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    ImageCaptureException(Throwable cause) {
        super(cause);
    }
}
