// Stand-in for CameraX's androidx.camera.core.ImageCapture (camera-core, not served here): takes
// a picture of the bound camera's plain frame, at its resolution, as a JPEG of the set quality.
// The frame is the same in every capture mode, and no flash fires.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int FLASH_MODE_OFF = 2;

    private int jpegQuality;

    /** Delivers the image, or the error (also when unbound), on the executor. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        Camera camera = this.camera;
        executor.execute(() -> {
            ImageProxy image;
            try {
                Bitmap frame = Bitmap.createBitmap(camera.resolution.getWidth(), camera.resolution.getHeight(),
                        Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpeg);
                image = new ImageProxy(ByteBuffer.wrap(jpeg.toByteArray()));
            } catch (RuntimeException e) {
                callback.onError(new ImageCaptureException(e));
                return;
            }
            callback.onCaptureSuccess(image);
        });
    }

    public abstract static class OnImageCapturedCallback {
        /** The image is the receiver's to close; this closes it. */
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static class Builder {
        private final ImageCapture capture = new ImageCapture();

        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            return this;
        }

        public Builder setJpegQuality(int jpegQuality) {
            capture.jpegQuality = jpegQuality;
            return this;
        }

        public ImageCapture build() {
            return capture;
        }
    }
}
