/*
 * Tests the proxies and stubs in maps.delegate over in-process binders. Each proxy is built around
 * a local Binder that plays its remote delegate. Each stub is driven by transacting on it
 * directly, as a remote caller would. The shared codes list records the transaction codes each
 * fake remote receives. Each test can then check both the results and the order of calls.
 */
package maps.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dynamic.ActivityCallbacks;
import mapsbase.ParcelHelper;
import v0.d_2;

@RunWith(RobolectricTestRunner.class)
public class MapsInternalsTest {
    /**
     * Transaction codes seen by every binder from remote, in arrival order; JUnit builds a fresh
     * test instance per test method, so each test starts with an empty list.
     */
    private final List<Integer> codes = new ArrayList<>();

    /**
     * Writes the fake remote's result into reply after the no-exception header is already there,
     * so an answer only appends its own values; codes that return nothing need no branch.
     */
    interface Answer {
        void answer(int code, Parcel data, Parcel reply);
    }

    /** The remote side of a proxy: checks the interface token, notes the code, and answers. */
    private Binder remote(String descriptor, Answer answer) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws when the caller's token differs, so a proxy that sends
                // the wrong descriptor fails the test instead of getting an answer.
                data.enforceInterface(descriptor);
                codes.add(code);
                // The header goes first because the calling side reads the exception status before
                // any result.
                if (reply != null) {
                    reply.writeNoException();
                }
                answer.answer(code, data, reply);
                // Returning true reports the code as handled.
                return true;
            }
        };
    }

    /** Makes a call of the given code on a stub, as its remote caller does. */
    private static void call(IBinder stub, String descriptor, int code, Consumer<Parcel> arguments) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must precede the arguments, since the stub checks it before reading anything
        // else.
        data.writeInterfaceToken(descriptor);
        arguments.accept(data);
        stub.transact(code, data, reply, 0);
        // Rethrows any exception the stub wrote into the reply, so a failing callback fails the
        // test.
        reply.readException();
        data.recycle();
        reply.recycle();
    }

    @Test
    public void projectionProxyConvertsThroughTheRemoteProjection() throws Exception {
        // This remote projection turns a point x, y into latitude y, longitude x, and back.
        ProjectionProxy projection = new ProjectionProxy(remote("com.google.android.gms.maps.internal.IProjectionDelegate", (code, data, reply) -> {
            // Code 1 is the screen-to-map call and carries a point as a binder; any other code
            // here is the reverse call and carries a LatLng.
            if (code == 1) {
                Point point = (Point) d_2.d0(ActivityCallbacks.Stub.asInterface(data.readStrongBinder()));
                ParcelHelper.writeParcelable(reply, new LatLng(point.y, point.x));
            } else {
                LatLng latLng = ParcelHelper.readParcelable(data, LatLng.CREATOR);
                reply.writeStrongBinder(d_2.m0(new Point((int) latLng.longitude, (int) latLng.latitude)).asBinder());
            }
        }));
        // Point (10, 20) comes back as LatLng(20, 10), and LatLng(40, 30) as Point(30, 40); the
        // two calls must arrive as codes 1 then 2.
        assertEquals(new LatLng(20, 10), projection.fromScreenLocation(d_2.m0(new Point(10, 20))));
        assertEquals(new Point(30, 40), d_2.d0(projection.toScreenLocation(new LatLng(40, 30))));
        assertEquals(List.of(1, 2), codes);
    }

    @Test
    public void streetViewFragmentProxySendsTheLifecycleAndGetsTheSavedState() throws Exception {
        StreetViewFragmentProxy fragment = new StreetViewFragmentProxy(remote("com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate", (code, data, reply) -> {
            // Only the save call, code 10, returns data: the remote adds a key to the bundle it
            // got and sends it back.
            if (code == 10) {
                Bundle state = ParcelHelper.readParcelable(data, Bundle.CREATOR);
                state.putString("panorama", "pano-7");
                ParcelHelper.writeParcelable(reply, state);
            }
        }));
        fragment.onInflate(new Bundle());
        fragment.onResume();
        fragment.onPause();
        Bundle outState = new Bundle();
        outState.putInt("page", 2);
        fragment.onSaveInstanceState(outState);
        fragment.onDestroyView();
        fragment.onDestroy();
        // Create, resume, pause, save, destroy view, destroy: the codes follow the lifecycle.
        assertEquals(List.of(3, 5, 6, 10, 7, 8), codes);
        // Both the remote's added key and the caller's own page entry must be in outState after
        // the save.
        assertEquals("pano-7", outState.getString("panorama"));
        assertEquals(2, outState.getInt("page"));
    }

    @Test
    public void streetViewPanoramaProxySendsSettingsAndReadsAnswers() throws Exception {
        List<LatLng> positions = new ArrayList<>();
        StreetViewPanoramaProxy panorama = new StreetViewPanoramaProxy(remote("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate", (code, data, reply) -> {
            // Code 12 carries the position to record, 7 answers the panning flag and 10 answers
            // the camera; the other codes get no result.
            if (code == 12) {
                positions.add(ParcelHelper.readParcelable(data, LatLng.CREATOR));
            } else if (code == 7) {
                ParcelHelper.writeBoolean(reply, true);
            } else if (code == 10) {
                ParcelHelper.writeParcelable(reply, new StreetViewPanoramaCamera(2, 10, 90));
            }
        }));
        panorama.setPosition(new LatLng(60.2, 24.9));
        assertTrue(panorama.isPanningGesturesEnabled());
        // The constructor takes zoom, tilt and bearing in that order, so 90 is the bearing written
        // by the code 10 answer.
        assertEquals(90, panorama.getPanoramaCamera().bearing, 0);
        assertEquals(List.of(new LatLng(60.2, 24.9)), positions);
        assertEquals(List.of(12, 7, 10), codes);
    }

    @Test
    public void streetViewViewProxyGetsTheRemoteView() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        StreetViewViewProxy streetView = new StreetViewViewProxy(remote("com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate", (code, data, reply) -> {
            // onResume arrives as code 3 with no result; code 8 returns the view as a binder, and
            // assertSame shows the same object survives the in-process round trip.
            if (code == 8) {
                reply.writeStrongBinder(d_2.m0(view).asBinder());
            }
        }));
        streetView.onResume();
        assertSame(view, d_2.d0(streetView.getView()));
        assertEquals(List.of(3, 8), codes);
    }

    @Test
    public void snapshotStubHandsTheSnapshotToTheCallback() throws Exception {
        List<Object> snapshots = new ArrayList<>();
        SnapshotReadyCallbackStub callback = new SnapshotReadyCallbackStub() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                snapshots.add(bitmap);
            }

            @Override
            public void onSnapshotReadyWrapper(ActivityCallbacks wrapper) {
                snapshots.add(d_2.d0(wrapper));
            }
        };
        String descriptor = "com.google.android.gms.maps.internal.ISnapshotReadyCallback";
        // The 4 by 3 bitmap's height of 3 tells this call apart from the code 2 call below, which
        // sends a string as a binder.
        call(callback, descriptor, 1, data -> ParcelHelper.writeParcelable(data, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        call(callback, descriptor, 2, data -> data.writeStrongBinder(d_2.m0("wrapped snapshot").asBinder()));
        assertEquals(3, ((Bitmap) snapshots.get(0)).getHeight());
        assertEquals("wrapped snapshot", snapshots.get(1));
    }

    @Test
    public void streetViewReadyStubHandsOverTheRemotePanorama() throws Exception {
        List<StreetViewPanoramaDelegate> panoramas = new ArrayList<>();
        StreetViewReadyCallbackStub callback = new StreetViewReadyCallbackStub() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanoramaDelegate panorama) {
                panoramas.add(panorama);
            }
        };
        String descriptor = "com.google.android.gms.maps.internal.IOnStreetViewPanoramaReadyCallback";
        Binder remotePanorama = new Binder();
        call(callback, descriptor, 1, data -> data.writeStrongBinder(remotePanorama));
        // A null binder must reach the callback as null rather than as a proxy around nothing.
        call(callback, descriptor, 1, data -> data.writeStrongBinder(null));
        assertTrue(panoramas.get(0) instanceof StreetViewPanoramaProxy);
        // The proxy handed to the callback must wrap the very binder that was sent.
        assertSame(remotePanorama, panoramas.get(0).asBinder());
        assertNull(panoramas.get(1));
    }

    @Test
    public void drawableHelperTintsAndMirrors() {
        List<ColorStateList> tints = new ArrayList<>();
        // The anonymous subclass records each tint list it receives before passing it on, so the
        // test can see whether the tint reached the wrapped drawable.
        Drawable drawable = L.a_2.wrap(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)) {
            @Override
            public void setTintList(ColorStateList tint) {
                tints.add(tint);
                super.setTintList(tint);
            }
        });
        L.a_2.setTint(drawable, Color.RED);
        L.a_2.setAutoMirrored(drawable, true);
        assertEquals(Color.RED, tints.get(0).getDefaultColor());
        assertTrue(L.a_2.isAutoMirrored(drawable));
    }
}
