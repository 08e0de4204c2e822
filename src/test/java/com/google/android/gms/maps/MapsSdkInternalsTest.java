/*
 * Robolectric tests of Maps classes. Two tests rebuild option objects from parcels, one of them
 * hand-built field by field. Two drive street view fragment helpers against a dynamic proxy that
 * records every method it receives in calls. The last checks that marker callbacks reach their
 * listeners with the marker passed in. calls, created and the two remote objects are per-test
 * state, and removeCreator clears the static creator after each test so that a hook set by one
 * test cannot reach the next.
 */
package com.google.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import D0.o0_2;
import maps.delegate.StreetViewFragmentDelegate;
import v0.d_2;

@RunWith(RobolectricTestRunner.class)
public class MapsSdkInternalsTest {
    /**
     * Method names the proxy received, in order. The lifecycle tests compare the whole list, so an
     * extra or missing call fails them.
     */
    private final List<String> calls = new ArrayList<>();
    private final View remoteView = new View(RuntimeEnvironment.getApplication());
    private final Binder remotePanorama = new Binder();
    /**
     * The bundle the proxy got in onInflate, read back to check what reached the remote side.
     */
    private Bundle created;

    @After
    public void removeCreator() {
        o0_2.creator = null;
    }

    /**
     * The Maps module's street view fragment delegate: notes each call, keeps the create state,
     * makes remoteView, saves a "panorama" entry, and answers a panorama request over the binder
     * with remotePanorama.
     */
    private StreetViewFragmentDelegate remoteFragment() {
        return (StreetViewFragmentDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StreetViewFragmentDelegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "onInflate":
                            created = (Bundle) args[0];
                            return null;
                        case "onCreateView":
                            return d_2.m0(remoteView);
                        case "onSaveInstanceState":
                            ((Bundle) args[0]).putString("panorama", "pano-7");
                            return null;
                        case "getStreetViewPanoramaAsync":
                            // Answers the way the remote side would: a parcel with the callback's
                            // interface token and the panorama binder, sent as transaction 1 to
                            // the callback the caller passed in.
                            Parcel data = Parcel.obtain();
                            data.writeInterfaceToken("com.google.android.gms.maps.internal.IOnStreetViewPanoramaReadyCallback");
                            data.writeStrongBinder(remotePanorama);
                            ((IInterface) args[0]).asBinder().transact(1, data, Parcel.obtain(), 0);
                            return null;
                        default:
                            return null;
                    }
                });
    }

    /** Writes a SafeParcel field: its header with the size of what body writes, then that. */
    private static void field(Parcel parcel, int id, Consumer<Parcel> body) {
        parcel.writeInt(0xFFFF0000 | id);
        // Placeholder for the body size, which is not known until body has run.
        parcel.writeInt(0);
        int start = parcel.dataPosition();
        body.accept(parcel);
        int end = parcel.dataPosition();
        // Goes back to the placeholder just before start, writes the byte count end - start, then
        // returns to end so the next field follows. Nested calls patch their own sizes the same
        // way inside the outer body.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    @Test
    public void googleMapOptionsAreRebuiltFromTheirFields() {
        Parcel parcel = Parcel.obtain();
        field(parcel, 20293, object -> {
            field(object, 2, p -> p.writeInt(1));
            field(object, 4, p -> p.writeInt(3));
            // Carries an unknown field that the reader can only pass over by its size. Fields 3
            // and 17 are not written at all.
            field(object, 13, p -> p.writeString("a field this version does not know"));
            field(object, 16, p -> p.writeFloat(2.5f));
            field(object, 18, p -> {
                new LatLng(60, 24).writeToParcel(p, 0);
                new LatLng(61, 25).writeToParcel(p, 0);
            });
            field(object, 21, p -> p.writeString("map-id"));
        });
        parcel.setDataPosition(0);
        GoogleMapOptions options = (GoogleMapOptions) GoogleMapOptions.CREATOR.createFromParcel(parcel);
        assertEquals(1, options.compassEnabled);
        // rotateGesturesEnabled was never written and reads back as -1, and float17 below likewise
        // stays null.
        assertEquals(-1, options.rotateGesturesEnabled);
        assertEquals(3, options.zOrderOnTop);
        assertEquals(2.5f, options.float16, 0);
        assertNull(options.float17);
        // Of the two LatLngs in field 18, the second is the northeast corner.
        assertEquals(new LatLng(61, 25), options.bounds.northeast);
        assertEquals("map-id", options.str);
    }

    @Test
    public void streetViewOptionsComeBackFromTheirParcel() {
        // A round trip through its own writeToParcel and CREATOR, so the test passes only if both
        // agree on the layout. The null panorama id and the byte flags 1 and 0 must come back
        // unchanged.
        StreetViewPanoramaOptions sent = new StreetViewPanoramaOptions(new StreetViewPanoramaCamera(1, 5, 180), null,
                new LatLng(60.2, 24.9), 50, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1, new StreetViewSource(1));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StreetViewPanoramaOptions options = (StreetViewPanoramaOptions) StreetViewPanoramaOptions.CREATOR.createFromParcel(parcel);
        assertEquals(180, options.camera.bearing, 0);
        assertNull(options.panoramaId);
        assertEquals(new LatLng(60.2, 24.9), options.position);
        assertEquals(Integer.valueOf(50), options.radius);
        assertEquals(1, options.zoomGesturesEnabled);
        assertEquals(0, options.panningGesturesEnabled);
        assertEquals(1, options.userNavigationEnabled);
        assertEquals(1, options.source.type);
    }

    @Test
    public void fragmentDelegateForwardsTheLifecycle() {
        Fragment fragment = new Fragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("StreetViewPanoramaOptions", new StreetViewPanoramaOptions(null, "pano-1", null, null,
                (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 1, null));
        fragment.setArguments(arguments);
        // A plain fragment whose arguments carry StreetViewPanoramaOptions, paired with the
        // recording proxy.
        w_2 delegate = new w_2(fragment, remoteFragment());
        Bundle saved = new Bundle();
        saved.putInt("page", 2);
        delegate.t(saved);
        View view = delegate.a(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, saved);
        delegate.p();
        delegate.o();
        Bundle outState = new Bundle();
        delegate.r(outState);
        List<StreetViewPanorama> panoramas = new ArrayList<>();
        delegate.c(panoramas::add);
        delegate.l();
        delegate.e();
        // The remote side must see exactly these calls in this order: onInflate first, and the
        // panorama request after the state is saved and before the view is destroyed.
        assertEquals(List.of("onInflate", "onCreateView", "onResume", "onPause", "onSaveInstanceState",
                "getStreetViewPanoramaAsync", "onDestroyView", "onDestroy"), calls);
        // Both the page saved by the test and the fragment's options reach the remote onInflate
        // bundle.
        assertEquals(2, created.getInt("page"));
        assertEquals("pano-1", ((StreetViewPanoramaOptions) created.getParcelable("StreetViewPanoramaOptions")).panoramaId);
        assertSame(remoteView, view);
        assertEquals("pano-7", outState.getString("panorama"));
        // The panorama given to the listener wraps the binder the proxy sent back.
        assertSame(remotePanorama, panoramas.get(0).delegate.asBinder());
    }

    @Test
    public void fragmentHelperMakesTheDelegateOnceActivityAndListenerAreThere() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<Object> activities = new ArrayList<>();
        // Records each activity it receives and returns the recording proxy. removeCreator clears
        // it after the test.
        o0_2.creator = wrapped -> {
            activities.add(d_2.d0(wrapped));
            return remoteFragment();
        };
        x_2 helper = new x_2(new Fragment());
        List<StreetViewPanorama> panoramas = new ArrayList<>();
        helper.w(panoramas::add);
        helper.onCreate(null);
        // The listener and onCreate come before any activity is known, and b() is still expected
        // to return null.
        assertNull(helper.b());
        // Given the same activity twice, yet activities must end up with a single entry.
        x_2.access$300(helper, activity);
        x_2.access$300(helper, activity);
        assertTrue(helper.b() instanceof w_2);
        assertEquals(List.of(activity), activities);
        // Created, then the callback asked for before the delegate existed is handed over.
        assertEquals(List.of("onInflate", "getStreetViewPanoramaAsync"), calls);
        assertSame(remotePanorama, panoramas.get(0).delegate.asBinder());
    }

    @Test
    public void markerListenersGetTheMarkerOfEachCall() {
        List<String> events = new ArrayList<>();
        List<mapsbase.Marker> markers = new ArrayList<>();
        // A minimal remote marker; only its identity is checked.
        mapsbase.Marker remoteMarker = () -> null;
        y_2 drag = new y_2(null, new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                events.add("start");
                markers.add(marker.delegate);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                events.add("drag");
                markers.add(marker.delegate);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                events.add("end");
                markers.add(marker.delegate);
            }
        });
        z_2 infoWindow = new z_2(null, marker -> {
            events.add("info window");
            markers.add(marker.delegate);
        });
        // Start, drag and end on the drag listener, then the info window listener, all with the
        // same remote marker. Events must come in this order, and each listener must get a Marker
        // whose delegate is that object.
        drag.n1(remoteMarker);
        drag.g(remoteMarker);
        drag.X(remoteMarker);
        infoWindow.g(remoteMarker);
        assertEquals(List.of("start", "drag", "end", "info window"), events);
        assertEquals(Collections.nCopies(4, remoteMarker), markers);
    }
}
