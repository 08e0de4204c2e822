// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle, not
// served here): binds use cases to a framework camera (CameraManager) for as long as the
// lifecycle owner is not destroyed.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class ProcessCameraProvider {
    private final CameraManager manager;
    private final List<Camera> cameras = new ArrayList<>();

    private ProcessCameraProvider(Context context) {
        manager = context.getSystemService(CameraManager.class);
    }

    /**
     * Each call builds a new provider and returns a future that is already done, unlike CameraX,
     * where the future may complete later and always yields the one provider for the process.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> provider = ResolvableFuture.create();
        provider.set(new ProcessCameraProvider(context));
        return provider;
    }

    public void unbindAll() {
        for (Camera camera : cameras)
            camera.unbind();
        cameras.clear();
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        Camera camera;
        try {
            camera = Camera.bind(manager, selector, useCases);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        cameras.add(camera);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY)
                camera.unbind();
        });
        return camera;
    }
}
