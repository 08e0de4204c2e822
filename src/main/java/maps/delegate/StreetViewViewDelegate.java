/*
 * Declares lifecycle calls for a remote street view panorama without initialize or onCreateView.
 * The view comes back from getView as an ActivityCallbacks wrapper, and the panorama arrives
 * through getStreetViewPanoramaAsync.
 */
package maps.delegate;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import dynamic.ActivityCallbacks;

public interface StreetViewViewDelegate extends IInterface
{
    ActivityCallbacks getView() throws RemoteException;
    
    void onDestroy() throws RemoteException;
    
    void onDestroyView() throws RemoteException;
    
    void onInflate(final Bundle p0) throws RemoteException;
    
    void onLowMemory() throws RemoteException;
    
    void onResume() throws RemoteException;
    
    void onSaveInstanceState(final Bundle p0) throws RemoteException;
    
    void getStreetViewPanoramaAsync(final StreetViewReadyCallback p0) throws RemoteException;
    
    void onStart() throws RemoteException;
    
    void onStop() throws RemoteException;
}
