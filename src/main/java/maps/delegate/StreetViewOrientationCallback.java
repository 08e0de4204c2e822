/*
 * Callback interface that receives a StreetViewPanoramaOrientation; it is registered through
 * setOnStreetViewPanoramaOrientationChangeListener.
 */
package maps.delegate;

import android.os.IInterface;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public interface StreetViewOrientationCallback extends IInterface
{
    void onStreetViewPanoramaOrientationChanged(final StreetViewPanoramaOrientation p0);
}
