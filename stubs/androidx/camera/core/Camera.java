// Stand-in for CameraX's androidx.camera.core.Camera (camera-core, not served here): a framework
// camera (CameraManager) chosen by its characteristics, with the use cases bound to it. It
// streams plain frames at the target resolution its use cases ask for.
package androidx.camera.core;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

/**
 * CameraX's Camera is an interface with no bind; here all use cases share the last target
 * resolution given.
 */
public class Camera {
    final Size resolution;
    private final UseCase[] useCases;
    private final CameraControl control;
    private final CameraInfo info;

    private Camera(CameraManager manager, String id, UseCase[] useCases) throws CameraAccessException {
        info = new CameraInfo(manager.getCameraCharacteristics(id));
        control = new CameraControl(manager, id, info);
        Size resolution = null;
        for (UseCase useCase : useCases) {
            if (useCase.targetResolution != null)
                resolution = useCase.targetResolution;
            useCase.camera = this;
        }
        this.resolution = resolution;
        this.useCases = useCases;
    }

    /** Binds the use cases to the first camera with the selector's lens facing (for ProcessCameraProvider). */
    public static Camera bind(CameraManager manager, CameraSelector selector, UseCase... useCases)
            throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == selector.lensFacing)
                return new Camera(manager, id, useCases);
        }
        throw new IllegalArgumentException("No camera with lens facing " + selector.lensFacing);
    }

    /** Unbinds the use cases; the camera closes, and its torch goes off. */
    public void unbind() {
        for (UseCase useCase : useCases)
            if (useCase.camera == this)
                useCase.camera = null;
        control.enableTorch(false);
    }

    public CameraControl getCameraControl() {
        return control;
    }

    public CameraInfo getCameraInfo() {
        return info;
    }
}
