// Stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core, not served here):
// names the lens facing of the camera to bind, as the framework's LENS_FACING characteristic.
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

public class CameraSelector {
    public static final int LENS_FACING_BACK = CameraCharacteristics.LENS_FACING_BACK;

    int lensFacing;

    public static class Builder {
        private final CameraSelector selector = new CameraSelector();

        public Builder requireLensFacing(int lensFacing) {
            selector.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return selector;
        }
    }
}
