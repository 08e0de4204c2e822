/*
 * Declares the lifecycle calls for a remote map, like MapFragmentDelegate but without initialize,
 * onCreateView or onEnterAmbient. Its view is instead fetched from getView as an ActivityCallbacks
 * wrapper, and the map is delivered through getMapAsync.
 */
package maps.delegate;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import dynamic.ActivityCallbacks;

public interface MapLifecycleDelegate extends IInterface
{
    void onCreate(final Bundle p0) throws RemoteException;
    
    void onInflate(final Bundle p0) throws RemoteException;
    
    void onDestroy() throws RemoteException;
    
    void onSaveInstanceState(final Bundle p0) throws RemoteException;
    
    void onLowMemory() throws RemoteException;
    
    void onResume() throws RemoteException;
    
    void onPause() throws RemoteException;
    
    void getMapAsync(final OnMapAsyncCallback p0) throws RemoteException;
    
    ActivityCallbacks getView() throws RemoteException;
    
    void onDestroyView() throws RemoteException;
    
    void onStart() throws RemoteException;
    
    void onStop() throws RemoteException;
}
