// Stand-in for CameraX's androidx.camera.core.UseCase (camera-core, not served here): what a
// camera provider binds to a camera.
package androidx.camera.core;

import android.util.Size;

public abstract class UseCase {
    /** The frame size this use case asks of the camera, or null. */
    Size targetResolution;
    /** The camera this use case is bound to, or null while unbound. */
    Camera camera;
}
