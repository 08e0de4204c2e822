/*
 * A camera overlay layout that binds a CameraX preview, image analysis and still capture to the
 * back lens. Over the preview it draws a sample-type icon, a compass, a level and stump-vision
 * overlays, and it saves each shot through a background task. start sets the options and requests
 * the camera provider; once the provider is ready, bindCamera binds the use cases and
 * completeStart rebuilds the child views in a fixed stacking order. Orientation callbacks keep the
 * icon, compass, level and torch in step with the device pose. A capture snapshots pose and label
 * in prepareCapture, copies the JPEG, queues SaveImageTask and then calls stop, which releases the
 * sensors, the lifecycle owner and the torch state.
 */
package com.lanmelia.androidapp;

import compass.CompassView;
import compass.LightSensor;
import compass.OrientationListener;
import compass.OrientationSensor;
import compass.TargetListener;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Size;
import android.util.SizeF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanmelia.androidapp.networking.LogSender;
import util.Preconditions;

/**
 * This view is itself the click, orientation and target listener: it passes itself to
 * OrientationSensor and to CompassView, and their updates arrive in the overrides near the end of
 * the class.
 */
public class CameraViewX extends RelativeLayout implements View.OnClickListener, OrientationListener, TargetListener {

    /**
     * Looked up by id in start if it is still null. completeStart removes every child and re-adds
     * this view first, so it always stays at the bottom of the stack.
     */
    PreviewView previewView;
    Activity activity = null;
    /**
     * Lifecycle owner that the use cases are bound to. start creates and resumes a new one for
     * each session, and stop destroys it; stop returns early while it is null.
     */
    AppLifecycleOwner cameraController = null;
    ImageCapture imageCapture = null;
    /**
     * Set by bindCamera. setTorch does nothing while it is null, and initializeStumpVision reads
     * its flash info.
     */
    Camera camera = null;
    /**
     * Single thread for capture callbacks, so onCaptureSuccess and saveCapturedImage run off the
     * UI thread, one at a time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    public boolean started = false;
    private ImageButton captureButton = null;
    private ImageView yawGuideIcon = null;
    private ImageButton torchButton = null;

    private boolean torchOn = false;
    /**
     * Torch state copied in prepareCapture and reported as the torch extra of the saved sample.
     */
    private boolean mTorchWasOn = false;
    /**
     * Set by the torch button; while it is true, setTorch forces the torch off. It is cleared when
     * the pose leaves the stump type and on stop.
     */
    private boolean mTorchDisabled = false;
    private OrientationSensor orientationSensor = null;
    private LightSensor lightSensor = null;
    /**
     * Pose values captured at shutter time by prepareCapture; saveCapturedImage clones them into
     * the save task.
     */
    private int[] orientation = null;

    /**
     * Blocks repeat captures and all key-down handling from takePicture until stop clears it.
     */
    private boolean capturing = false;

    ResultCallback captureListener = null;

    SoundPool soundPool = null;
    int startSoundId = -1;
    int captureSoundId = -1;
    private boolean iconsVisible = true;
    private Context context = null;
    private AttributeSet attrs = null;
    private ImageView typeIcon = null;
    private ImageView statusColorBar = null;
    private ImageView dimOverlay = null;
    private RelativeLayout stumpOverlay = null;

    private boolean volumeKeyEnabled = false;

    private String sampleLabel = "";

    /**
     * Camera characteristics from getCameraInfo, refreshed on each completeStart and written as
     * JSON into every saved sample.
     */
    HashMap cameraInfo = new HashMap<>(8);
    /**
     * Only values above 80 passed to start replace this, so the effective quality is never below
     * 81 unless left at the default.
     */
    private int jpegQuality = 90;
    /**
     * Target resolution for preview and analysis, and the exact size the saved JPEG is scaled to.
     * start replaces it only when given a non-null point.
     */
    private Point imageSize = new Point(1280, 720);
    /**
     * Holds the drawable id of the current marker icon, not a type code; prepareCapture maps it
     * back to a label.
     */
    private int currentType = 0;
    /**
     * Degrees by which saveImage rotates the cropped capture.
     */
    private int rotation = 0;
    private CompassView yawGuide = null;
    private LevelIndicatorView pitchIndicator = null;

    // enables the compass and any related UI in the camera
    private boolean yawGuideEnabled = false;

    // actual state of the yaw guide, depends on the isDirectionAidRequired flag
    private boolean yawGuideAvailable = false;

    /**
     * Builds the fixed overlay widgets and sizes them from the screen height. For example, at 1080
     * px the capture button is 180 px with a 90 px right margin, the yaw arrow is 135 px with a
     * 112 px margin, the type icon is 126 px inset by 18 px, and the status square is 45 px.
     * Nothing is added to the layout here; completeStart does that.
     */
    public CameraViewX(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);

        context = _context;
        attrs = _attrs;

        started = false;

        // Checks that the device reports the camera feature before any sensor or sound setup.
        Preconditions.checkState("Camera feature not available.", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA), true);

        orientationSensor = new OrientationSensor(context, this);

        // With one stream, at most one of the two sounds plays at a time.
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        startSoundId = soundPool.load(LanmeliaApp.getAppContext(), R.raw.shutter_mute, 100);
        captureSoundId = soundPool.load(LanmeliaApp.getAppContext(), R.raw.gotnotes, 101);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                DebugLog.log("SOUNDPOOL", "onLoadComplete, sampleId:" + sampleId + " status:" + status);
            }
        });

        captureButton = new ImageButton(context);
        captureButton.setImageResource(android.R.drawable.ic_menu_camera);
        yawGuideIcon = new ImageView(context);
        yawGuideIcon.setBackgroundResource(R.drawable.ic_arrows);

        int size = AppUtils.getScreenSize().y / 6;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = size/2;
        captureButton.setLayoutParams(layoutParams);

        captureButton.setAlpha(0.6f);
        captureButton.setOnClickListener(this);

        // this is for ignored background taps
        setOnClickListener(this);

        // yaw guide arrow icon
        size = AppUtils.getScreenSize().y / 8;
        layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = (int) (size/1.2f);

        yawGuideIcon.setAlpha(0.8f);
        yawGuideIcon.setVisibility(GONE);
        yawGuideIcon.setLayoutParams(layoutParams);


        // sample type icon in the upper LEFT corner, initial drawable
        typeIcon = new ImageView(context);
        // currentType starts at 0, so the first orientation sample always sets the icon resource,
        // even when it matches this initial one.
        typeIcon.setBackgroundResource(R.drawable.icon_marker_basal_target);

        size = AppUtils.getScreenSize().y / 6;
        layoutParams = new RelativeLayout.LayoutParams((int) (size * 0.7f), (int) (size * 0.7f));
        layoutParams.topMargin = layoutParams.leftMargin = (int) (size * 0.1f);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP);
        typeIcon.setLayoutParams(layoutParams);

        // alpha controls darkening
        dimOverlay = new ImageView(context);
        dimOverlay.setBackgroundResource(R.drawable.ic_dim_overlay);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dimOverlay.setLayoutParams(layoutParams);
        dimOverlay.setAlpha(0.6f);

        statusColorBar = new ImageView(context);
        statusColorBar.setBackgroundColor(Color.BLACK);
        size = AppUtils.getScreenSize().y / 6;
        layoutParams = new RelativeLayout.LayoutParams(size/4, size/4);
        statusColorBar.setLayoutParams(layoutParams);
        statusColorBar.setAlpha(0.5f);
    }


    /**
     * Does nothing unless yawGuideEnabled is set. The compass view is created once and reused
     * across starts, and it is attached as listener only when FeatureUtils requires the direction
     * aid. It starts invisible and has its target reset on every start. Any failure sets it to
     * null, so later orientation updates skip it.
     */
    private void setupYawGuide() {

        if ( !yawGuideEnabled )
            return;

        try {
            yawGuideAvailable = FeatureUtils.isDirectionAidRequired();

            if ( !yawGuideAvailable ) {
                yawGuideIcon.setVisibility(GONE);
            }

            if (yawGuideEnabled) {

                if (yawGuide == null) {
                    yawGuide = new CompassView(context, attrs);
                    if ( yawGuideAvailable )
                        yawGuide.setListener(this);

                    yawGuide.setVisibility(INVISIBLE);
                }

                yawGuide.resetTarget();
                // Must follow removeAllViews in completeStart, otherwise adding an
                // already-parented view would throw.
                addView(yawGuide);
            }
        } catch (Exception e) {
            yawGuide = null;
            LogSender.logMessage("setupYawGuide failed, exc:" + e.toString());
        }
    }

    /**
     * Maps status 0 to 3 onto black, red, yellow and green; any other value leaves the colour
     * unchanged.
     */
    private void setStatusColor(int status) {
        if (status == 0) {
            statusColorBar.setBackgroundColor(Color.BLACK);
        } else if (status == 1) {
            statusColorBar.setBackgroundColor(Color.RED);
        } else if (status == 2) {
            statusColorBar.setBackgroundColor(Color.YELLOW);
        } else if (status == 3) {
            statusColorBar.setBackgroundColor(Color.GREEN);
        }
    }

    /**
     * Runs after binding, on the main thread. Removing every child first lets each overlay be
     * re-added on a restart without a parent conflict. The add order sets the stacking: preview
     * lowest, then compass, level, stump overlay, dim layer, capture button, yaw arrow, status
     * square, type icon, and the torch button on top.
     */
    private void completeStart() {
        try {
            cameraInfo = getCameraInfo();
            this.removeAllViews();
            this.addView(previewView);
            previewView.setVisibility(View.VISIBLE);

            // Needs camera, which bindCamera assigns just before calling completeStart.
            initializeStumpVision();
            setupYawGuide();
            setupPitchIndicator();

            if (stumpOverlay != null)
                addView(stumpOverlay);

            addView(dimOverlay);
            addView(captureButton);
            addView(yawGuideIcon);
            addView(statusColorBar);
            addView(typeIcon);

            if ( torchButton != null )
                addView(torchButton);

            setVisibility(View.VISIBLE);

            // makes sure back button works
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        } catch (Exception e) {
            LogSender.logMessage("CameraView completeStart() exception:" + e.toString());
        }
    }

    /**
     * The capturing flag makes a second tap or key press during a shot do nothing. prepareCapture
     * snapshots pose, label, light and torch before the request is sent.
     */
    private void takePicture() {
        if (capturing)
            return;

        prepareCapture();
        capturing = true;

        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                // The bytes are copied out before super.onCaptureSuccess, because that call closes
                // the image and its buffer.
                ByteBuffer jpeg = image.getPlanes()[0].getBuffer();
                byte[] capturedImage = new byte[jpeg.remaining()];
                jpeg.get(capturedImage);
                super.onCaptureSuccess(image);

                saveCapturedImage(capturedImage);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);
                // A failed capture still ends the session, through onCaptureDone on the UI thread;
                // activity must have been set with setActivity.
                activity.runOnUiThread(() -> onCaptureDone());
            }
        });
    }

    /**
     * Expects at least six values. The first three pick the sample type and marker icon, and
     * values 3 to 5 go to the compass and level as acceleration. Each helper failure is logged and
     * skipped, so one bad update does not stop the others.
     */
    private void setImageTypeIcon(int[] values) {
        int sampleType = AppUtils.classifySampleType(values[0], values[1], values[2]);
        int icon = AppUtils.getMarkerIcon(sampleType);

        // The drawable is changed only when the icon differs, since this runs on every orientation
        // sample.
        if (icon != currentType) {
            typeIcon.setBackgroundResource(icon);
        }
        currentType = icon;

        if (yawGuide != null) {
            try {
                int[] accelValues = {values[3], values[4], values[5]};
                yawGuide.onSensorData(values, accelValues);

            } catch (Exception e) {
                LogSender.logMessage("yawguide updateCurrentYPR() failed:" + e.toString());
            }
        }

        if (pitchIndicator != null) {
            try {
                int[] accelValues = {values[3], values[4], values[5]};
                // The level receives the second acceleration component, values[4], plus the full
                // array.
                pitchIndicator.addSample(accelValues[1], values);

            } catch (Exception e) {
                LogSender.logMessage("mPitchIndicator updateCurrentPitch() failed:" + e.toString());
            }
        }

        // Stump mode needs the overlay built by initializeStumpVision and visible icons. In that
        // mode the stump overlay replaces the dim layer, and the torch is requested on, unless the
        // user has switched it off.
        if (stumpOverlay != null && currentType == R.drawable.icon_marker_stump_target && iconsVisible) {
            dimOverlay.setVisibility(INVISIBLE);
            stumpOverlay.setVisibility(VISIBLE);

            if ( torchButton != null ) {
                torchButton.setVisibility(VISIBLE);
                setTorch(true);
            }
        } else {
            dimOverlay.setVisibility(VISIBLE);

            if (stumpOverlay != null) {
                stumpOverlay.setVisibility(INVISIBLE);

                // only really used for stumps
                if ( torchButton != null ) {
                    torchButton.setVisibility(INVISIBLE);
                    setTorch(false);
                    // This runs after setTorch(false), so the next time the pose enters stump mode
                    // the torch comes on again.
                    mTorchDisabled = false; // back to defaults
                }
            }
        }
    }

    // this is for the stump vision torch, NOT actual flash
    private void setTorch(boolean torchOn) {

        if (camera == null) {
            DebugLog.log("TORCH", "setTorch(), but mCamXCamera is null");
            return;
        }

        // torch switched off by the user
        if (mTorchDisabled) {
            DebugLog.log("TORCH", "mTorchDisabled:" + mTorchDisabled);
            torchOn = false;
        }

        if (torchOn == this.torchOn)
            return;

        DebugLog.log("TORCH", "setTorch, calling enableTorch:" + torchOn);
        camera.getCameraControl().enableTorch(torchOn);

        this.torchOn = torchOn;

        if ( torchButton != null )
             torchButton.setImageResource(torchOn ? R.drawable.ic_torch_on : R.drawable.ic_torch_off);
    }

    /**
     * Runs on the capture executor thread. It builds a SaveImageTask from the prepareCapture
     * snapshots, adding sizes, torch, light, camera info and compass markers as string extras,
     * then starts the task. A failure in one optional extra loses only that extra; an outer
     * failure shows a toast. In either case stop follows on the UI thread without waiting for the
     * save task.
     */
    private void saveCapturedImage(byte[] bytes) {

        try {

            int ret = soundPool.play(captureSoundId, 1, 1, 0, 0, 1);
            DebugLog.log("SOUNDPOOL", "Image captured sound played ret val:" + ret);

            String fileName = AppUtils.wrapWithUuid("image.", ".jpg");
            SaveImageTask task = new SaveImageTask();

            // Cloned so the task keeps its own copy of the pose.
            task.orientationValues = orientation.clone();
            task.sampleType = sampleLabel;
            task.fileName = fileName;
            task.imageBytes = bytes;
            task.extraData.put("imageWidth", Integer.toString(imageSize.x));
            task.extraData.put("imageHeight", Integer.toString(imageSize.y));

            if ( torchButton != null ) {
                task.extraData.put("torch", Boolean.toString(mTorchWasOn));
            }

            if ( lightSensor != null )
                task.extraData.put("light", String.format(Locale.US, "%.2f", lightSensor.getPreviousAverage()));

            try {
                JSONObject obj = new JSONObject();

                // The camx entry is always present, so the JSON has at least one key even when
                // getCameraInfo found nothing.
                obj.put("camx", "1");

                Set<String> keys = cameraInfo.keySet();
                for (String key : keys) {
                    obj.put(key, cameraInfo.get(key));
                }

                task.extraData.put("cameraInfo", obj.toString());
            } catch (Exception e) {
                 LogSender.logMessage("Adding camera info failed:" + e.toString());
            }

            if ( yawGuideEnabled && yawGuide != null ) {
                try {
                    JSONArray yawGuideRequest = new JSONArray(yawGuide.getMarkers());
                    task.extraData.put("yaw_request", yawGuideRequest.toString());
                } catch (Exception e) {
                    LogSender.logMessage("adding yaw_request to camview/extradata failed!, e:" + e.toString());
                }
            }

            // THREAD_POOL_EXECUTOR lets saves run in parallel instead of queueing behind other
            // AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            LogSender.logMessage("onPictureTaken error/exception:" + e.toString());
            AppUtils.showToast("ERROR:onPictureTaken(), image possibly not saved", Toast.LENGTH_LONG);
        }

        activity.runOnUiThread(() -> onCaptureDone());
    }

    /**
     * Runs only with the stump_vision feature. The light sensor is registered on every start, but
     * the overlay and torch button are built only once and then kept, so a later start only
     * re-registers the sensor. The overlay is a full-screen layer with white bars on either side
     * of a centred marker.
     */
    private void initializeStumpVision() {
        try {
            if ( FeatureUtils.isFeatureEnabled("stump_vision") == false )
                return;

            if (lightSensor == null)
                lightSensor = new LightSensor(context);

            // registered on every start, since stop unregisters it
            if (lightSensor != null)
                lightSensor.register();

            // prevent overwriting
            if ( stumpOverlay != null )
                return;

            // Needs the bound camera; without a flash unit, no torch button is created.
            boolean torchSupported = camera.getCameraInfo().hasFlashUnit();

            if ( torchSupported == false) {
                AppUtils.showToast("No torch support for camera flash", Toast.LENGTH_SHORT);
                LogSender.logMessage("initializeStumpVision() no torch support for camera flash");
            }

            stumpOverlay = new RelativeLayout(context, attrs);

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            stumpOverlay.setLayoutParams(lp);

            Point screenSize = AppUtils.getScreenSize();
            Rect centerRect = AppUtils.getCenteredRect(screenSize.x, screenSize.y);

            // Width of each side bar. Example: a 1920 px wide screen with a 1080 px centre rect
            // gives 420 px bars, and the right bar starts at 1500.
            int unitMargin = (screenSize.x - centerRect.width()) / 2;

            // solid color views for left and right sides
            View leftBar = new View(context);

            LayoutParams leftParams = new LayoutParams(unitMargin, screenSize.y);
            leftParams.width = unitMargin;
            leftBar.setLayoutParams(leftParams);
            leftBar.setBackgroundColor(Color.WHITE);
            leftBar.setAlpha(1f);

            View rightBar = new View(context);
            LayoutParams rightParams = new LayoutParams(unitMargin, screenSize.y);
            rightParams.leftMargin = unitMargin + centerRect.width();
            rightBar.setLayoutParams(rightParams);
            rightBar.setBackgroundColor(Color.WHITE);
            rightBar.setAlpha(1f);



            // actual marker icon
            View markerView = new ImageView(context);

            LayoutParams markerParams = new LayoutParams(centerRect.width(), centerRect.height());
            markerParams.setMargins(unitMargin, 0, unitMargin, 0);
            markerView.setLayoutParams(markerParams);
            markerView.setBackgroundResource(R.drawable.ic_stump_marker);
            markerView.setAlpha(1f);


            stumpOverlay.addView(leftBar);
            stumpOverlay.addView(rightBar);
            stumpOverlay.addView(markerView);

            if ( torchSupported == true ) {
                int size = AppUtils.getScreenSize().x / 12;
                torchButton = new ImageButton(context);
                torchButton.setImageResource(R.drawable.ic_torch_off);
                torchButton.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                layoutParams.rightMargin = size / 4;
                layoutParams.bottomMargin = size / 4;
                torchButton.setLayoutParams(layoutParams);
                torchButton.setAlpha(0.6f);
                torchButton.setVisibility(INVISIBLE);
                // Toggles the user's off switch; when it becomes true, setTorch(torchOn) is forced
                // to false and the torch turns off.
                torchButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTorchDisabled = !mTorchDisabled; // true, so set to off

                        setTorch(torchOn);
                    }
                });
            }

            // turn the torch on
            setTorch(true);

        } catch (Exception e) {
            LogSender.logMessage("ERROR:initializeStumpVision failed:" + e.toString());
        }
    }

    /**
     * Every capture, whether it succeeds or fails, ends the camera session.
     */
    private void onCaptureDone() {
        stop();
    }

    /**
     * Resets only the tracked flags and does not call the camera, so the next setTorch(true) after
     * a restart is not skipped as a no-op.
     */
    private void resetTorchState() {

        // we regain control when the camera starts again
        mTorchDisabled = false;
        torchOn = false;
    }

    /**
     * Freezes what the saved sample reports about the moment of capture, before the asynchronous
     * shot completes: the pose, a label derived from the current marker drawable, the light
     * average and the torch state. The label is empty when no drawable matches, for example the
     * initial 0.
     */
    private void prepareCapture() {

        orientation = orientationSensor.getOrientationValues();

        if (currentType == R.drawable.icon_marker_basal_target)
            sampleLabel = "basal";
        else if (currentType == R.drawable.icon_marker_logstack_target)
            sampleLabel = "logstack";
        else if (currentType == R.drawable.icon_marker_width_target)
            sampleLabel = "width";
        else if (currentType == R.drawable.icon_marker_height_target)
            sampleLabel = "height";
        else if (currentType == R.drawable.icon_marker_area_target)
            sampleLabel = "areamarker";
        else if (currentType == R.drawable.icon_marker_stump_target)
            sampleLabel = "stump";
        else
            sampleLabel = "";

        if (lightSensor != null)
            lightSensor.snapshotAverage();

        mTorchWasOn = torchOn;
    }

    /**
     * Does nothing unless yawGuideEnabled is set. The level is created once and reused; it starts
     * invisible and is re-added after completeStart clears the children. A failure leaves it null,
     * and setImageTypeIcon then skips it.
     */
    private void setupPitchIndicator() {

        if (!yawGuideEnabled)
            return;

        try {
            if (pitchIndicator == null) {
                pitchIndicator = new LevelIndicatorView(context, attrs);
                pitchIndicator.setVisibility(View.INVISIBLE);
            }

            addView(pitchIndicator);

        } catch (Exception e) {
            pitchIndicator = null;
            LogSender.logMessage("setupPitchIndicator failed, exc:" + e.toString());
        }
    }

    /**
     * Reentry while started returns early, but quality, size and yaw flag above are still updated.
     * Camera binding happens asynchronously once the provider is ready, and completeStart runs
     * only after that.
     */
    public void start(ResultCallback _captureListener,
                       boolean hideCaptureButton,
                       boolean _iconsVisible,
                       boolean volumeKey,
                       Point _imageSize,
                       int _jpegQuality,
                       int _rotation,
                       boolean yawGuideEnabled)
    {
        if (previewView == null)
            previewView = findViewById(R.id.previewView);

        this.yawGuideEnabled = yawGuideEnabled;

        if (_jpegQuality > 80)
            jpegQuality = _jpegQuality;

        if (_imageSize != null)
            imageSize = _imageSize;

        try {
            if (started)
                return;

            iconsVisible = _iconsVisible;

            if (!iconsVisible) {
                typeIcon.setVisibility(GONE);
                statusColorBar.setVisibility(GONE);
            } else {
                typeIcon.setVisibility(VISIBLE);
                statusColorBar.setVisibility(GONE);
            }

            orientationSensor.start(-1, 0.8f);

            // A new lifecycle owner is resumed before binding. started is set here, before the
            // camera is ready, so a second start in that window returns early.
            cameraController = new AppLifecycleOwner();
            cameraController.resume();
            started = true;

            ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(context);

            // Runs on the main executor, so bindCamera and completeStart touch views on the UI
            // thread; a provider failure ends the session through stop.
            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
                        bindCamera(cameraProvider);
                    } catch (ExecutionException | InterruptedException e) {
                        LogSender.logMessage("Camera provider exception:" + e.toString());
                        stop();
                    }
                }
            }, ContextCompat.getMainExecutor(context));

            captureListener = _captureListener;
            volumeKeyEnabled = volumeKey;

            // With the button hidden, volume-down is the only capture trigger inside this view,
            // and only when volumeKey was set.
            if (hideCaptureButton) {
                captureButton.setVisibility(GONE);
            } else {
                captureButton.setVisibility(VISIBLE);

            }

        } catch (Exception e) {
            LogSender.logMessage("Camera start() exception:" + e.toString());
        }
    }

    /**
     * Safe to call more than once; returns early until start has created a controller. Always
     * reports onCancel to the listener, also after a successful capture.
     */
    public void stop() {

        if (cameraController == null)
            return;

        started = false;
        DebugLog.log("CAMERA", "camera stop() CALLED");

        // This is the owner passed to bindToLifecycle; destroying it ends the bound camera
        // session.
        cameraController.destroy();
        previewView.setVisibility(GONE);
        setVisibility(GONE);

        orientationSensor.stop();

        if (lightSensor != null)
            lightSensor.unregister();

        // Cleared here so the next session can capture again.
        capturing = false;

        if (captureListener != null)
            captureListener.onCancel();

        // needed to stop back button from working
        clearFocus();

        resetTorchState();
    }

    @Override
    public void onOrientation(int[] values) {
        setImageTypeIcon(values);
    }

    @Override
    public void onAngles(int yaw, int pitch, int roll) {
        // UNUSED
    }

    @Override
    public void onMagAccuracy(int status) {
        setStatusColor(status);
    }

    /**
     * Status 2 disables capture until status 1 arrives or the yaw guide is turned off. Status 0
     * only shows the arrow and leaves the button's enabled state as it was.
     */
    @Override
    public void onTargetStatus(int status) {

        // yaw guide not enabled
        if ( yawGuideEnabled == false ) {
            yawGuideIcon.setVisibility(GONE);
            captureButton.setEnabled(true);
            return;
        }

        DebugLog.log("YAWGUIDE", "camera got yawguide status:" + status);

        if (status == 0 /* ok */) {

            if ( yawGuideAvailable && yawGuideEnabled ) {
                yawGuideIcon.setVisibility(VISIBLE);
            }

        } else if (status == 1 /* off */) {
            captureButton.setEnabled(true);
            yawGuideIcon.setVisibility(GONE);
        } else if (status == 2 /* turn */) {

            if ( yawGuideAvailable ) {
                captureButton.setEnabled(false);
                yawGuideIcon.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Reads camera id "0" through Camera2, not through the CameraX selector, and adds only the
     * values the device reports. For example, an active array with corners 0, 0, 4032 and 3024
     * becomes sensor_active_size "0,0,4032,3024", and only the first focal length is kept. All
     * reads happen before any put, so an exception returns an empty map.
     */
    HashMap<String, String> getCameraInfo() {
        HashMap<String, String> ret = new HashMap<>(8);

        try {
            float[] maxFocus = context.getSystemService(CameraManager.class).getCameraCharacteristics("0")
                    .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF size = context.getSystemService(CameraManager.class).getCameraCharacteristics("0")
                    .get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            Rect activePixels = context.getSystemService(CameraManager.class).getCameraCharacteristics("0")
                    .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Size pixelSize = context.getSystemService(CameraManager.class).getCameraCharacteristics("0")
                    .get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

            if (maxFocus != null && maxFocus.length > 0)
                ret.put("focal_length", Float.toString(maxFocus[0]));

            if (size != null)
                ret.put("sensor_size", size.toString());

            if (activePixels != null) {
                String activeSizeStr = String.format("%d,%d,%d,%d", activePixels.left, activePixels.top,
                        activePixels.right, activePixels.bottom);
                ret.put("sensor_active_size", activeSizeStr);
            }

            if (pixelSize != null)
                ret.put("sensor_pixel_size", pixelSize.toString());

        } catch (Exception e) {
            LogSender.logMessage("getCameraInfo() exception:" + e.toString());
        }

        return ret;
    }

    /**
     * Taps on the background are consumed here. Any other view that uses this listener, which is
     * only the capture button since the torch button has its own, starts a capture.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(this)) {
            DebugLog.log("", "clicked camera background - eating event");
            return;
        }

        takePicture();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {

        // While a capture is in flight, every key-down is consumed, including repeated volume-down
        // presses.
        if ( capturing )
            return true;

        // Volume-down triggers capture only when start enabled it.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeKeyEnabled) {
            takePicture();
            DebugLog.log("", "camera KeyEvent.KEYCODE_VOLUME_DOWN");
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event) {

        // Back closes the camera; focus is requested in completeStart so this view receives the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stop();
            return true;

        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Binds preview and analysis at imageSize, plus a flash-off still capture in maximum-quality
     * mode using jpegQuality as it is now. unbindAll first clears the use cases of any earlier
     * session. camera is assigned before completeStart, which stump vision needs; on failure the
     * error is logged and completeStart does not run.
     */
    void bindCamera(ProcessCameraProvider cameraProvider) {
        try {
            Preview preview = new Preview.Builder()
                    .setTargetResolution(new Size(imageSize.x, imageSize.y))
                    .build();

            // back facing lens
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();

            // maximize quality capture mode, flash off
            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                    .setJpegQuality(jpegQuality)
                    .build();

            ImageAnalysis analyser = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(imageSize.x, imageSize.y))
                    .build();

            cameraProvider.unbindAll();
            // The preview surface is attached before binding so frames go to previewView as soon
            // as the camera opens.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            camera = cameraProvider.bindToLifecycle(cameraController, cameraSelector, analyser, preview, imageCapture);

            completeStart();

        } catch (Exception e) {
            LogSender.logMessage("camera bindPreview() exception:" + e.toString());
        }
    }

    /**
     * Must be called before a capture completes, since capture callbacks post back through
     * activity.runOnUiThread.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decodes the capture, crops it to 16:9, rotates it, scales it to imageSize and writes it as a
     * JPEG to app-private storage. saveCapturedImage fills the fields before execute; an empty
     * fileName after doInBackground marks failure for onPostExecute.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Void> {

        public String fileName = "";
        public int[] orientationValues = null;
        public byte[] imageBytes = null;
        public String sampleType = "";
        public HashMap extraData = new HashMap<>();

        @Override
        protected Void doInBackground(Void... params) {

            try {
                saveImage(fileName, imageBytes);
            } catch (Exception e) {
                LogSender.logMessage("Camera SaveImageTask callback error:" + e.getMessage());
                // Clearing the name is how failure reaches onPostExecute.
                fileName = "";
            }

            return null;
        }

        private void saveImage(String filename, byte[] bytes) throws Exception {

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            DebugLog.log("CAMERA", "camX picture taken bitmap w:" + width + ", h:" + height);

            if ( (height <= 0) || width <= 0 ) {
                LogSender.logMessage("ERROR: Camera cropAndResizeBitmap width/height:" + width + ", " + height);
            }

            // Crops equal bands off the top and bottom to reach 16:9. Example: 4000x3000 gives
            // 1.778 / 1.333 = 1.333, and 3000 / 1.333 = 2250, so 750 rows go, 375 from each side.
            // Images that are already 16:9 or wider give zero or negative bands, which are clamped
            // to zero.
            float aspectRatio = (float) 16 / 9;
            float bitmapAspectRatio = (float) width / height;
            float newTopAndBottomMarginPortionsHeight = height - height / (aspectRatio / bitmapAspectRatio);
            float topAndBottomH = newTopAndBottomMarginPortionsHeight / 2;

            if (topAndBottomH < 0) {
                LogSender.logMessage("WARNING: Camera cropAndResizeBitmap topAndBottomH < 0:" + topAndBottomH);
                topAndBottomH = 0;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            Bitmap cropped = null;

            try {

                // Crop and rotation happen in one call; the filter flag smooths the rotated
                // output.
                cropped = Bitmap.createBitmap(bitmap, 0, (int) topAndBottomH, bitmap.getWidth(), bitmap.getHeight() - (2 * (int) topAndBottomH), matrix, true);

            } catch (Exception e) {
                LogSender.logMessage("ERROR: Camera cropAndResizeBitmap createBitmap() exception:" + e.toString());
                throw new Exception(e);
            }

            Bitmap resized = null;

            try {
                // Scaled to exactly imageSize without keeping the aspect ratio, so a target that
                // is not 16:9 stretches the crop.
                resized = Bitmap.createScaledBitmap(cropped, imageSize.x, imageSize.y, false);

            } catch (Exception e) {
                LogSender.logMessage("ERROR: Camera cropAndResizeBitmap createScaledBitmap() exception:" + e.toString());
                throw new Exception(e);
            }

            try {
                FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // Re-encoded with jpegQuality into a private file in the app's files directory.
                resized.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os);
                os.flush();
                os.close();

                final Bitmap finalResized = resized;

                // onImage is posted to the UI thread before doInBackground returns, so it reaches
                // the listener ahead of onResult from onPostExecute.
                activity.runOnUiThread(() -> notifyListener(finalResized, filename));

            } catch (Exception e) {
                LogSender.logMessage("ERROR: Camera openFileOutput/compress exception:" + e.toString());
                throw new Exception(e);
            }
        }

        private void notifyListener(Bitmap finalResized, String fileName) {
            captureListener.onImage(finalResized, iconsVisible, fileName);
        }

        @Override
        protected void onPostExecute(Void result) {

            if (fileName != "") {
                // notify listener
                captureListener.onResult(fileName, orientationValues, sampleType, extraData);
            } else {
                AppUtils.showToast("IMAGE CAPTURE ERROR! (probably low disk space), sample not saved!", Toast.LENGTH_LONG);
                LogSender.logMessage("ERROR:image capture error onPostExecute");
            }
        }

    }
}
