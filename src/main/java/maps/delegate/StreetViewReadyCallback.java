/*
 * Callback that is handed the panorama's StreetViewPanoramaDelegate, which can be null.
 */
package maps.delegate;

import android.os.IInterface;

public interface StreetViewReadyCallback extends IInterface
{
    void onStreetViewPanoramaReady(final StreetViewPanoramaDelegate p0);
}
