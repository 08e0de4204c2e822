/*
 * Declares the fragment lifecycle for a remote street view panorama, mirroring MapFragmentDelegate
 * but without onCreate or onEnterAmbient. initialize takes the activity wrapper,
 * StreetViewPanoramaOptions and a Bundle. The panorama arrives through getStreetViewPanoramaAsync
 * as a StreetViewPanoramaDelegate handed to a StreetViewReadyCallback, and StreetViewFragmentProxy
 * is the binder implementation.
 */
package maps.delegate;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.StreetViewPanoramaOptions;

import dynamic.ActivityCallbacks;

public interface StreetViewFragmentDelegate extends IInterface
{
    ActivityCallbacks onCreateView(final ActivityCallbacks wrappedInflater, final ActivityCallbacks wrappedContainer, final Bundle bundle) throws RemoteException;
    
    void onDestroy() throws RemoteException;
    
    void onDestroyView() throws RemoteException;
    
    void onInflate(final Bundle p0) throws RemoteException;
    
    void onLowMemory() throws RemoteException;
    
    void onResume() throws RemoteException;
    
    void onSaveInstanceState(final Bundle p0) throws RemoteException;
    
    void getStreetViewPanoramaAsync(final StreetViewReadyCallback p0) throws RemoteException;
    
    void onStart() throws RemoteException;
    
    void onStop() throws RemoteException;
    
    void initialize(final ActivityCallbacks wrappedActivity, final StreetViewPanoramaOptions streetViewPanoramaOptions, final Bundle bundle) throws RemoteException;
    
    void onPause() throws RemoteException;
}
