// Stand-in for CameraX's androidx.camera.core.CameraInfo (camera-core, not served here): answers
// from the framework CameraCharacteristics of the bound camera.
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

public class CameraInfo {
    private final CameraCharacteristics characteristics;

    CameraInfo(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public boolean hasFlashUnit() {
        return Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }
}
