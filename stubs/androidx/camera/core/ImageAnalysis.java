// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (camera-core, not served here): a use
// case that only asks the camera for its frame size; no analyzer is ever set.
package androidx.camera.core;

import android.util.Size;

public class ImageAnalysis extends UseCase {
    public static class Builder {
        private final ImageAnalysis analysis = new ImageAnalysis();

        public Builder setTargetResolution(Size resolution) {
            analysis.targetResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return analysis;
        }
    }
}
