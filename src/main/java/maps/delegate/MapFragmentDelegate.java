/*
 * Declares the fragment lifecycle of a remote map: onInflate, onCreate, onCreateView, onStart,
 * onResume and their reverse calls down to onDestroy, plus onLowMemory, onSaveInstanceState,
 * onEnterAmbient and initialize, which takes the activity wrapper, GoogleMapOptions and a Bundle.
 * onCreateView exchanges ActivityCallbacks wrappers for the inflater and container and returns
 * another wrapper. The map itself is delivered separately through getMapAsync.
 */
package maps.delegate;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import dynamic.ActivityCallbacks;

public interface MapFragmentDelegate extends IInterface {
    void onCreate(final Bundle p0) throws RemoteException;
    
    ActivityCallbacks onCreateView(final ActivityCallbacks wrappedInflater, final ActivityCallbacks wrappedContainer, final Bundle bundle) throws RemoteException;
    
    void onDestroy() throws RemoteException;
    
    void onDestroyView() throws RemoteException;
    
    void onInflate(final Bundle p0) throws RemoteException;
    
    void onLowMemory() throws RemoteException;
    
    void onPause() throws RemoteException;
    
    void onResume() throws RemoteException;
    
    void onSaveInstanceState(final Bundle p0) throws RemoteException;
    
    void getMapAsync(final OnMapAsyncCallback p0) throws RemoteException;
    
    void onStart() throws RemoteException;
    
    void onStop() throws RemoteException;
    
    void initialize(final ActivityCallbacks wrappedActivity, final GoogleMapOptions googleMapOptions, final Bundle bundle) throws RemoteException;
    
    void onEnterAmbient() throws RemoteException;
}
