// Stand-in for CameraX's androidx.camera.core.Preview (camera-core, not served here). The
// stand-in camera streams no frames to the surface provider, so a preview shows nothing.
package androidx.camera.core;

import android.util.Size;

public class Preview extends UseCase {
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    /** Where the preview would be drawn (the PreviewView). */
    public interface SurfaceProvider {
    }

    public static class Builder {
        private final Preview preview = new Preview();

        public Builder setTargetResolution(Size resolution) {
            preview.targetResolution = resolution;
            return this;
        }

        public Preview build() {
            return preview;
        }
    }
}
