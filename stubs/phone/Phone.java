// Stand-in for a phone (a screen with fingers, keys, GPS and sensors), which cannot be had here.
// Robolectric hosts the app with its own manifest and resources: the Application (its onCreate),
// then the manifest's launcher activity; the phone follows each activity the app starts (handing
// back results when one finishes) and runs each service it starts, as the system would. It reads
// commands, one a line, from standard input (README, "Start the app") and after each prints the
// current activity, its visible texts, any dialog, toast or permission request, and the map's state.
// It only does what a user or the platform does; start it with stubs/phone/start.sh.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.*;
import android.text.method.PasswordTransformationMethod;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Hosts the app on a simulated device that does less than a real phone. It runs only the app's own
 * activities, and each start builds a new instance on top of the stack whatever the intent's flags
 * or launch mode. It follows only services started or stopped by intent, and bound services are
 * not created. The main looper's clock moves only while a command, a gesture step or a wait runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("phone stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** An activity on the back stack, with the activity that started it and its request. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity caller;
        Intent intent;
        int requestCode;
    }

    private static final Map<String, Integer> KEYS = Map.of("back", KeyEvent.KEYCODE_BACK, "menu", KeyEvent.KEYCODE_MENU,
            "camera", KeyEvent.KEYCODE_CAMERA, "volumedown", KeyEvent.KEYCODE_VOLUME_DOWN, "enter", KeyEvent.KEYCODE_ENTER);
    private final LinkedList<Screen> stack = new LinkedList<>(); // top first
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Sensor> sensors = new HashMap<>();
    private Application app;
    private ShadowActivity.PermissionsRequest answered;
    private int toastsSeen;
    private int startId;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication(); // the manifest's Application, its onCreate run
        // The phone's hardware: cameras at the back (with flash) and front, GPS, a battery, sensors.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_ACCELEROMETER,
                PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_SENSOR_LIGHT}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(facing), camera);
        }
        // The battery stays at 80 of 100 and discharging for the whole run, since no command
        // changes this sticky broadcast; on a real phone the level and charging state move.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT};
        String[] names = {"accelerometer", "magnetometer", "light"};
        for (int i = 0; i < types.length; i++) {
            sensors.put(names[i], ShadowSensor.newInstance(types[i]));
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensors.get(names[i]));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = "(launcher)"; line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (line.equals("(launcher)")) {
                    open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
                } else {
                    command(line);
                }
                settle();
            } catch (Throwable t) {
                for (String cause = "error: "; t != null; t = t.getCause(), cause = "  caused by: ") {
                    System.out.println(cause + t);
                    for (int i = 0; i < Math.min(10, t.getStackTrace().length) && !t.getStackTrace()[i].getClassName().matches("(phone|org\\.(robolectric|junit))\\..*"); i++) {
                        System.out.println("      at " + t.getStackTrace()[i]);
                    }
                }
            }
            show();
        }
    }

    private void command(String line) throws Exception {
        List<String> a = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        for (Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line); m.find(); ends.add(m.end())) {
            a.add(m.group());
        }
        switch (a.get(0)) {
            case "type": { // type TARGET TEXT: the field gets the focus and the text
                TextView field = (TextView) find(a.get(1));
                field.requestFocus();
                field.setText(unquote(line.substring(ends.get(1)).trim()));
                if (field instanceof EditText) {
                    ((EditText) field).setSelection(field.length());
                }
                break;
            }
            case "done": { // the keyboard's action key, in the focused field
                Dialog dialog = topDialog();
                TextView field = (TextView) (dialog != null ? dialog.getWindow() : top().activity.getWindow()).getDecorView().findFocus();
                int action = field.getImeActionLabel() != null ? field.getImeActionId() : field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "tap": { // tap TARGET [ROW]: scrolled into view, a tap in its middle
                View view = find(a.get(1));
                if (a.size() > 2) {
                    AdapterView<?> list = (AdapterView<?>) view;
                    int row = Integer.parseInt(a.get(2)) - 1;
                    list.setSelection(row);
                    step(100);
                    view = list.getChildAt(row - list.getFirstVisiblePosition());
                } else {
                    view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                    step(100);
                }
                Rect r = new Rect();
                if (view == null || !view.getGlobalVisibleRect(r)) {
                    throw new IllegalStateException(a.get(1) + " is not on the screen");
                }
                int[] offset = offset(view.getRootView());
                finger(new float[][] {{offset[0] + r.exactCenterX(), offset[1] + r.exactCenterY()}});
                break;
            }
            case "touch": // touch X Y [X Y ...]: a tap, or a drag along the points
                finger(points(a, 1));
                break;
            case "hold": { // hold SECONDS X Y [X Y]: one or two fingers held still
                float[][] at = points(a, 2);
                long down = SystemClock.uptimeMillis();
                int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                touch(motion(down, MotionEvent.ACTION_DOWN, at[0]));
                if (at.length > 1) {
                    touch(motion(down, MotionEvent.ACTION_POINTER_DOWN | second, at));
                }
                pass(Double.parseDouble(a.get(1)), () -> touch(motion(down, MotionEvent.ACTION_MOVE, at)));
                if (at.length > 1) {
                    touch(motion(down, MotionEvent.ACTION_POINTER_UP | second, at));
                }
                touch(motion(down, MotionEvent.ACTION_UP, at[0]));
                break;
            }
            case "key": { // key back|menu|camera|volumedown|enter, to the topmost window
                long down = SystemClock.uptimeMillis();
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, KEYS.get(a.get(1)), 0, 0,
                            KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
                    Dialog dialog = topDialog();
                    if (dialog != null) {
                        dialog.dispatchKeyEvent(event);
                    } else {
                        top().activity.dispatchKeyEvent(event);
                    }
                    idle();
                }
                break;
            }
            case "allow": // the answer to the system's permission dialog
            case "deny":
                if (pending() == null) {
                    throw new IllegalStateException("no permission request");
                }
                answer(pending(), a.get(0).equals("allow"));
                break;
            case "location": { // location LAT LNG ACCURACY: a GPS fix
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(a.get(1)));
                fix.setLongitude(Double.parseDouble(a.get(2)));
                fix.setAccuracy(Float.parseFloat(a.get(3)));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            }
            case "sensor": { // sensor accelerometer|magnetometer|light VALUES...
                Sensor sensor = sensors.get(a.get(1));
                float[] values = new float[a.size() - 2];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Float.parseFloat(a.get(i + 2));
                }
                shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
                break;
            }
            case "mapclick": // mapclick LAT LNG
                map(true).clickMap(new LatLng(Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2))));
                break;
            case "marker": { // marker N | marker "TITLE"
                GoogleMap map = map(true);
                Marker marker = a.get(1).startsWith("\"") ? null : map.getMarkers().get(Integer.parseInt(a.get(1)) - 1);
                for (Marker m : map.getMarkers()) {
                    marker = unquote(a.get(1)).equals(m.getTitle()) ? m : marker;
                }
                map.clickMarker(marker);
                break;
            }
            case "wait":
                pass(Double.parseDouble(a.get(1)), null);
                break;
            case "shot":
                shot(a.get(1));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + a.get(0));
        }
    }

    /** Runs what is due on the main looper and follows activity and service starts and stops, until calm. */
    private void settle() throws Exception {
        for (boolean changed = true; changed; ) {
            idle();
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                started.add(0, r);
            }
            for (ShadowActivity.IntentForResult r : started) {
                open(r.intent, stack.isEmpty() ? null : top().activity, r.requestCode);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.activity.isFinishing()) {
                    close(screen);
                    changed = true;
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
                String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
                if (!services.containsKey(name)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    services.put(name, Robolectric.buildService(type, intent).create());
                    System.out.println("service started: " + type.getSimpleName());
                }
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; changed = true) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                    System.out.println("service stopped: " + intent.getComponent().getShortClassName());
                }
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    System.out.println("service stopped itself: " + name);
                    changed = true;
                }
            }
            if (pending() != null && granted(pending())) { // the system answers at once what is granted already
                answer(pending(), true);
                changed = true;
            }
        }
    }

    private void open(Intent intent, Activity caller, int requestCode) throws ClassNotFoundException {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // No permission dialog is drawn here, unlike on a phone, where the system's dialog
            // activity covers the app. The top activity is only paused, and show prints the
            // request until an allow or deny command answers it.
            top().controller.pause(); // under the system's permission dialog until it is answered
            return;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // A phone would open another app's activity or a chooser for such an intent. Here an
        // intent that resolves to no activity of this package only prints a line, and the app
        // stays on its current screen with nothing pushed.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("opened outside the app (not followed): " + intent);
            return;
        }
        Screen below = stack.peekFirst();
        if (below != null) {
            below.controller.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Screen screen = new Screen();
        screen.controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
        screen.activity = screen.controller.get();
        screen.caller = caller;
        screen.intent = intent;
        screen.requestCode = requestCode;
        stack.push(screen);
        if (below != null) {
            below.controller.saveInstanceState(new Bundle()).stop();
        }
    }

    private void close(Screen screen) {
        boolean wasTop = screen == stack.peekFirst();
        stack.remove(screen);
        if (wasTop) {
            screen.controller.pause();
        }
        if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isDestroyed()) {
            shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(screen.activity).getResultCode(),
                    shadowOf(screen.activity).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            top().controller.restart().resume();
        }
        screen.controller.stop().destroy();
    }

    private ShadowActivity.PermissionsRequest pending() {
        ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(top().activity).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    private boolean granted(ShadowActivity.PermissionsRequest request) {
        for (String permission : request.requestedPermissions) {
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void answer(ShadowActivity.PermissionsRequest request, boolean allow) {
        answered = request;
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        // Through the activity's own result path, as the system answers, so that its open request ends.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, top().activity, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, android.app.Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer),
                ReflectionHelpers.ClassParameter.from(String.class, "permissions"));
        top().controller.resume();
    }

    private Screen top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("the app has no activity open");
        }
        return stack.peekFirst();
    }

    private List<Dialog> dialogs() { // topmost first
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    private static List<Dialog> bottomFirst(List<Dialog> dialogs) {
        Collections.reverse(dialogs);
        return dialogs;
    }

    private Dialog topDialog() {
        return dialogs().isEmpty() ? null : dialogs().get(0);
    }

    /** Where a window's top left corner is on the screen: a dialog sits in the middle. */
    private int[] offset(View root) {
        View screen = top().activity.getWindow().getDecorView();
        // A dialog is placed in the middle of the screen whatever its window's gravity or
        // position, so taps and screenshots fall right only for a centered dialog; on a phone the
        // window's layout parameters decide where it sits.
        return root == screen ? new int[2] : new int[] {(screen.getWidth() - root.getWidth()) / 2, (screen.getHeight() - root.getHeight()) / 2};
    }

    /** A shown view by id name (android:NAME for the platform's) or by "its text", topmost window first. */
    private View find(String target) {
        // Only the activity's window and its shown dialogs are searched. Popup windows, such as a
        // spinner's drop-down or a popup menu, are separate windows that a phone would show and
        // let a finger reach, but no command here can find or tap them.
        List<View> views = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            collect(dialog.getWindow().getDecorView(), views);
        }
        collect(top().activity.getWindow().getDecorView(), views);
        String text = target.startsWith("\"") ? unquote(target) : null;
        int id = text != null ? 0 : app.getResources().getIdentifier(target.replace("android:", ""), "id",
                target.startsWith("android:") ? "android" : app.getPackageName());
        for (boolean exact : new boolean[] {true, false}) {
            for (View view : views) {
                String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
                if (text == null ? id != 0 && view.getId() == id : shown != null && (exact ? shown.equals(text) : shown.contains(text))) {
                    return view;
                }
            }
        }
        throw new IllegalStateException(target + " is not on the screen");
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static String unquote(String text) {
        return text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    private static float[][] points(List<String> a, int from) {
        float[][] points = new float[(a.size() - from) / 2][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new float[] {Float.parseFloat(a.get(from + 2 * i)), Float.parseFloat(a.get(from + 2 * i + 1))};
        }
        return points;
    }

    /** One finger down at the first point, moved along the others, and lifted. */
    private void finger(float[][] path) {
        long down = SystemClock.uptimeMillis();
        touch(motion(down, MotionEvent.ACTION_DOWN, path[0]));
        for (int i = 1; i < path.length; i++) {
            for (float f = 0.1f; f < 1.05f; f += 0.1f) {
                step(10);
                touch(motion(down, MotionEvent.ACTION_MOVE, new float[] {path[i - 1][0] + f * (path[i][0] - path[i - 1][0]),
                        path[i - 1][1] + f * (path[i][1] - path[i - 1][1])}));
            }
        }
        step(50);
        touch(motion(down, MotionEvent.ACTION_UP, path[path.length - 1]));
        step(300); // a list row's click comes only when its pressed state ends
    }

    private static MotionEvent motion(long down, int action, float[]... at) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A touch at screen points goes to the topmost window, in that window's coordinates. */
    private void touch(MotionEvent event) {
        Dialog dialog = topDialog();
        int[] offset = offset(dialog != null ? dialog.getWindow().getDecorView() : top().activity.getWindow().getDecorView());
        event.offsetLocation(-offset[0], -offset[1]);
        if (dialog != null) {
            dialog.dispatchTouchEvent(event);
        } else {
            top().activity.dispatchTouchEvent(event);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets milliseconds pass on the phone's clock at once (within a gesture). */
    private static void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets seconds pass in real time, so that network calls and other threads' posts are run. */
    private void pass(double seconds, Runnable each) throws Exception {
        long last = System.currentTimeMillis();
        for (long end = last + (long) (seconds * 1000); last < end; ) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            step(now - last);
            last = now;
            if (each != null) {
                each.run();
            }
            settle();
        }
    }

    /** The map of the current activity, if it shows one. */
    private GoogleMap map(boolean needed) {
        for (android.app.Fragment fragment : top().activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment && fragment.getView() != null) {
                GoogleMap[] map = new GoogleMap[1];
                ((MapFragment) fragment).getExtendedMapAsync(ready -> map[0] = ready);
                idle();
                return map[0];
            }
        }
        if (needed) {
            throw new IllegalStateException("no map on the screen");
        }
        return null;
    }

    private void shot(String file) throws IOException {
        // The picture holds only the activity's window and its dialogs, each over a dimmed layer.
        // A phone's screenshot would also show the status bar, toasts and any popup windows, none
        // of which are drawn here.
        View screen = top().activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : bottomFirst(dialogs())) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate(offset(window)[0], offset(window)[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private void show() {
        if (stack.isEmpty()) {
            System.out.println("(home screen: no activity of the app)");
            return;
        }
        System.out.println("activity: " + top().activity.getClass().getSimpleName());
        texts(top().activity.getWindow().getDecorView());
        GoogleMap map = map(false);
        if (map != null) {
            List<String> markers = new ArrayList<>();
            for (Marker marker : map.getMarkers()) {
                markers.add((marker.getTitle() != null ? marker.getTitle() + " " : "")
                        + String.format(Locale.ROOT, "(%.5f %.5f)", marker.getPosition().latitude, marker.getPosition().longitude));
            }
            System.out.println("  map: camera " + map.getCameraPosition().target.latitude + "," + map.getCameraPosition().target.longitude
                    + " zoom " + map.getCameraPosition().zoom + "; markers " + markers + "; polylines " + map.getPolylines().size()
                    + "; polygons " + map.getPolygons().size() + "; circles " + map.getCircles().size());
        }
        for (Dialog dialog : bottomFirst(dialogs())) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView());
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        if (pending() != null) {
            System.out.println("permission request (allow/deny): " + String.join(", ", pending().requestedPermissions));
        }
    }

    /** Each shown text, with its view's id name: [id] text; a field's hint in (), a check box's state in []. */
    private void texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            String id = null;
            try {
                String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
                id = name == null ? null : "[" + (view.getResources().getResourcePackageName(view.getId()).equals("android") ? "android:" : "") + name + "] ";
            } catch (android.content.res.Resources.NotFoundException e) {
                id = null;
            }
            String shown = id == null || !view.isClickable() ? null : "";
            if (view instanceof TextView) {
                TextView field = (TextView) view;
                shown = field.getTransformationMethod() instanceof PasswordTransformationMethod ? "•".repeat(field.length()) : field.getText().toString();
                shown = shown.isEmpty() && field.getHint() != null ? "(" + field.getHint() + ")" : shown;
                shown = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown : shown;
            }
            if (shown != null && (!shown.isEmpty() || id != null)) {
                System.out.println("  " + (id != null ? id : "") + shown);
            }
        }
    }
}
