// Stand-in for CameraX's androidx.camera.core.CameraControl (camera-core, not served here): the
// torch is the framework CameraManager's torch mode of the bound camera.
package androidx.camera.core;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class CameraControl {
    private final CameraManager manager;
    private final String cameraId;
    private final CameraInfo info;

    CameraControl(CameraManager manager, String cameraId, CameraInfo info) {
        this.manager = manager;
        this.cameraId = cameraId;
        this.info = info;
    }

    /** Fails when the camera has no flash unit. */
    public ListenableFuture<Void> enableTorch(boolean torch) {
        ResolvableFuture<Void> done = ResolvableFuture.create();
        try {
            // No active-camera check, unlike CameraX, so this still works after unbind.
            if (!info.hasFlashUnit())
                throw new IllegalStateException("No flash unit");
            manager.setTorchMode(cameraId, torch);
            done.set(null);
        } catch (CameraAccessException | RuntimeException e) {
            done.setException(e);
        }
        return done;
    }
}
