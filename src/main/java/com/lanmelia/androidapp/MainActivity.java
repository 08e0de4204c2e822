/*
 * The activity is the main field screen: it shows the map, the session name editor with its side
 * list, the camera view and post-shot preview, the report button and the unsent-queue counter.
 * Views are bound in onCreate, but everything that needs the map (mapManager, draw tools, map
 * settings, reminders, the waypoint handler) exists only after the async map callback runs
 * initMapComponents, so many methods first check those fields for null. One local receiver turns
 * app broadcasts about session, parcel, layer, feature, location and content changes into UI
 * updates. The activity also listens to the shared send queue and report fetcher, reattaching them
 * in onStart and onResume and detaching them in onDestroy. A camera result flows from onResult
 * into the static pendingImageData, which is then either enqueued at once or routed through the
 * logstack editor and onActivityResult before sending.
 */
package com.lanmelia.androidapp;

import app.mapsettings.CustomTileCache;
import app.mapsettings.LayerItem;
import app.mapsettings.MapSettingsDialog;
import app.mapsettings.WaypointHandler;

import app.report.ReportFetcher;
import app.report.ReportView;

import app.dynamicui.DynamicUIManager;
import app.dynamicui.InputsStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.login.LoginActivity;
import com.lanmelia.androidapp.logstack.LogstackActivity;
import com.lanmelia.androidapp.map.LocProvider;
import com.lanmelia.androidapp.map.LocProviderBackground;
import com.lanmelia.androidapp.map.LocProviderTrails;
import com.lanmelia.androidapp.map.MapHandler;
import com.lanmelia.androidapp.map.MapTileDownloadActivity;
import com.lanmelia.androidapp.map.LanmeliaMapFragment;
import com.lanmelia.androidapp.mapdrawtools.MapDrawingManager;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestListener;
import com.lanmelia.androidapp.networking.SendQueue;
import com.lanmelia.androidapp.networking.WebUtils;
import com.lanmelia.androidapp.parcelfetch.ParcelCreateController;
import com.lanmelia.androidapp.parcelfetch.ParcelFetchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  MainActivity contains the maps and UI for starting and stopping data collection
 *  Note: component initialization / starting completes in onMapReady()
 */
public class MainActivity extends Activity implements SendQueue.SendQueueListener, ReportFetcher.ReportListener, ResultCallback {

    /**
     * Request codes for startActivityForResult; onActivityResult matches logstackRequestCode,
     * while the parcel fetch flow uses the literal 100 and the web flows use 1001 and 1002.
     */
    public final int mapTileRequestCode = 101;
    public final int logstackRequestCode = 200;

    private GoogleMap googleMap = null;
    private LanmeliaMapFragment mapFragment = null;
    private CameraViewX cameraView = null;
    private ImageView postShotView = null;
    /**
     * Used only to schedule and cancel removePostShotRunnable; cancelling works only through this
     * same Handler instance.
     */
    private Handler handler = new Handler();
    /**
     * Static sample parameters from the last camera result, kept until they are sent, cancelled or
     * stored. The non-logstack path enqueues this very Map instance, so cancelPostShot can remove
     * it from the queue by reference.
     */
    public static Map pendingImageData;
    private SessionTextEditor sessionEditor = null;
    private SessionNameListView sidePanel;
    private Button loadParcelButton = null;
    private Button mapTileButton = null;
    private TextView mapLayerLabel = null;
    public MapHandler mapManager = null;
    public WaypointHandler waypointHandler = null;
    private Button reportButton = null;
    private ReportView reportView = null;
    private RelativeLayout overlayLayout = null;
    private RelativeLayout reportLayout = null;
    private ImageButton cameraButton = null;
    private ImageButton cancelButton = null;
    private StandNameReminder reminders = null;
    private MapDrawingManager drawTools = null;
    /**
     * Set when the camera button is hidden by app state; passed into every cameraView.start call.
     */
    public boolean cameraUnavailable = false;
    /**
     * When true, volume-down opens the camera in onKeyDown and is also passed to cameraView.start.
     */
    private boolean volumeKeyCamera = false;
    /**
     * Static gate for onNotice: one notice dialog is shown until an empty message resets it.
     * onCreate and onDestroy also reset it.
     */
    private static boolean errorShown = false;
    /**
     * A single worker thread, so tile cache cleanups never run in parallel. It is shut down in
     * onDestroy, and later submits are rejected.
     */
    ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();

    private BroadcastReceiver localeReceiver = null;
    MapSettingsDialog mapSettingsDialog = null;
    /**
     * Created only when the parcel fetch activity returns "createParcel".
     */
    ParcelCreateController parcelFetcher = null;

    public SessionTextEditor getSessionEditor() {
        return sessionEditor;
    }

    /**
     * Creates the handler lazily and caches it in the field. It returns null without location
     * permission even if a handler was already built, and also while trails are off or before the
     * map is ready. Callers check for null and then use the field directly.
     */
    public WaypointHandler getWaypointHandler() {

        if (!AppUtils.hasLocationPermissions(this))
            return null;

        try {
            if (waypointHandler != null)
                return waypointHandler;

            // googleMap is null until onMapReady, so every call before the map exists returns null
            // and creates nothing.
            if (FeatureUtils.isTrailsEnabled() && (googleMap != null))
                waypointHandler = new WaypointHandler(this, googleMap);
            else
                return null;

        } catch (Exception e) {
            LogSender.logMessage("getWaypointHandler() crashed:" + e.toString());
            return null;
        }

        return waypointHandler;
    }

    /**
     * Idempotent: a visible logo marks the mode as already active. It releases mapManager, so it
     * only has an effect after initMapComponents. Any exception is logged and stops the switch
     * part-way.
     */
    private void activateLogstackUI() {
        try {
            ImageView logstackLogo = (ImageView) findViewById(R.id.logStackLogoIcon);

            if (logstackLogo.getVisibility() == View.VISIBLE)
                return; // already active

            loadParcelButton.setVisibility(View.GONE);
            mapManager.release();
            logstackLogo.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            LogSender.logMessage("activateStackModeUI failed:" + e.toString());
        }
    }

    /**
     * Shows an error dialog only when a LocationManager exists and its GPS provider is off. Runs
     * from both onCreate and onStart.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String errorStr =  AppUtils.getLocalizedString(R.string.error);
            String msgStr = AppUtils.getLocalizedString(R.string.gps_location_disabled);
            AppUtils.showAppDialog(msgStr, errorStr, this, this, false, false);
        }
    }

    /**
     * The editor's result comes back in onActivityResult under logstackRequestCode, where the
     * pending sample is completed and sent.
     */
    public void openLogstackEditor(String imageFullPath) {
        Intent intent = new Intent(this, LogstackActivity.class);
        intent.putExtra("logStackImageFullpath", imageFullPath);
        startActivityForResult(intent, logstackRequestCode);
    }

    /**
     * Sizes the cancel button as a square one seventh of the screen width, with half a button of
     * right margin. For a screen 1080 px wide: 1080/7 = 154 px button and 154/2 = 77 px margin,
     * both by integer division.
     */
    private void setupCancelButton() {
        cancelButton = (ImageButton) findViewById(R.id.cancel_button_id);

        int screenW = AppUtils.getScreenSize().x;
        int buttonW = screenW / 7;

        RelativeLayout.LayoutParams cancelButtonParams =
                new RelativeLayout.LayoutParams(buttonW, buttonW);

        cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        cancelButtonParams.rightMargin = buttonW / 2;
        cancelButton.setLayoutParams(cancelButtonParams);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPostShot();
            }
        });
    }

    /**
     * When a sample is pending, it is removed from the send queue, forgotten and a toast is shown.
     * Posting restarts in every case, including when nothing was pending.
     */
    public final void cancelPostShot() {

        if (pendingImageData != null) {
            LanmeliaApp.appState.apiClient.removePacket(pendingImageData);
            pendingImageData = null;
            AppUtils.showToast(LanmeliaApp.appState.getLocalizedString("cancelPressed", true), Toast.LENGTH_SHORT);
        }

        LanmeliaApp.appState.apiClient.startPosting();
    }

    /**
     * The Runnable runs on the calling thread's looper after msDelay. Reminders exist only after
     * initMapComponents, and an activity that is finishing or destroyed skips the reminder and
     * logs instead.
     */
    private void scheduleReminder(long msDelay) {
        try {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (reminders != null) {
                        if (!isDestroyed() && !isFinishing()) {
                            reminders.remind(LanmeliaApp.getLoginManager().getUsername(), LanmeliaApp.appState.getManualSession());
                        } else
                            LogSender.logMessage("not showing reminders since exited before reminder launched");
                    }
                }
            }, msDelay);
        } catch (Exception ex) {
            LogSender.logMessage("delayedRemind() exception:" + ex.toString());
        }
    }

    /**
     * Kept in a field so showPostImage can cancel an earlier scheduled removal before posting a
     * new one.
     */
    private Runnable removePostShotRunnable = new Runnable() {
            @Override
            public void run() {
            removePostShotView();
        }
    };

    /**
     * Ends the post-shot preview. If a sample is still pending and logstack is off, it is kept as
     * a samples input, because no cancel happened during the preview. Pending data is then cleared
     * and posting restarts. openCamera also calls this, which commits any preview still on screen.
     */
    private void removePostShotView() {
        try {
            postShotView.setImageBitmap(null);
            postShotView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            if ((pendingImageData != null) && !FeatureUtils.isLogStackEnabled()) {
                InputsStore.addInput(pendingImageData, "", InputsStore.CATEGORY_SAMPLES);
            }

            pendingImageData = null;
            LanmeliaApp.appState.apiClient.startPosting();
        } catch (Exception ex) {
            LogSender.logMessage("doRemovePostShotView exception:" + ex.toString());
        }

        // This trailing reset runs even when the try block threw part-way, for example when views
        // are not bound yet, so pending data never outlives the call.
        pendingImageData = null;
        LanmeliaApp.appState.apiClient.startPosting();
    }

    /**
     * Idempotent while drawTools is set. On failure the field goes back to null, so a later
     * FEATURE_ENABLED broadcast can retry. It needs googleMap and mapManager, so it only works
     * after onMapReady.
     */
    private void initDrawTools() {
        try {
            if (drawTools != null) {
                return; // already initialized
            }

            drawTools = new MapDrawingManager(this, googleMap);
            View openToolsButton = findViewById(R.id.drawing_panel_button);
            openToolsButton.setVisibility(View.VISIBLE);
            mapManager.setDrawTools(drawTools);
        } catch (Exception ex) {
            drawTools = null;
            LogSender.logMessage("ERROR: creating map draw manager failed, e:" + ex.toString());
        }
    }

    /**
     * Runs once from onMapReady and builds everything that needs the map. Order matters:
     * mapManager must exist before the fragment and dialog receive it, and draw tools are created
     * before the dialog so the dialog gets them (or null when sketching is off). It ends by
     * resetting the session to empty, starting location tracking, setting up the dynamic UI and
     * creating reminders, which stay null until this point.
     */
    private void initMapComponents() {
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        mapManager = new MapHandler(this, googleMap);
        mapFragment.setMapHandler(mapManager);

        if (FeatureUtils.isFeatureEnabled("sketching_tool"))
            initDrawTools();

        mapSettingsDialog = new MapSettingsDialog();
        mapSettingsDialog.init(mapManager,
                LanmeliaApp.appState.mapTileConfigs,
                drawTools,
                this);

        // The dialog is handed to the map handler only after init has given it the map handler and
        // tile configs.
        mapManager.setLayer(mapSettingsDialog);

        if (FeatureUtils.isLogStackEnabled()) {
            activateLogstackUI();
        } else {

            loadParcelButton.setText(LanmeliaApp.appState.getLocalizedString("load_parcel", true));
            loadParcelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, ParcelFetchActivity.class);
                    // 100 is the request code that onActivityResult treats as the parcel fetch
                    // result.
                    startActivityForResult(intent, 100);
                }
            });
        }

        reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the HTML cached by onReport. It may be empty when no report has
                    // arrived for the session.
                    reportView.showReport(lastHtmlReport, mapManager.getParcelName());
                }
            }
        );

        googleMap.setOnMapClickListener(mapClickListener);

        ImageButton openMapSettingsButton = (ImageButton) findViewById(R.id.map_settings_button);

        openMapSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapSettings();
                }
            }
        );

        // An empty name and null location start with no session selected.
        mapManager.switchSession("", null);
        mapManager.startLocationTracking();
        LanmeliaApp.appState.dynamicUIManager.init(this);
        reminders = new StandNameReminder(this, mapManager);
        reminders.registerView("manualStandName", sessionEditor);
    }

    /**
     * Tapping the map while the session editor has focus commits the typed text as a manual
     * session name with no location.
     */
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    if (sessionEditor.isFocused())
                        submitSession(sessionEditor.getText().toString(), true, null);
                }
            };


    /**
     * Moves tile cache cleanup onto the single background thread. Failures inside the task and
     * failures to submit it are both logged and not rethrown.
     */
    private void cleanUpTileCache() {

        try {
           cleanupExecutor.submit(new Runnable() {
               public void run() {
                   try {
                       CustomTileCache.cleanUp();
                   } catch (Exception ex) {
                       LogSender.logMessage("Running CustomTileCache.cleanUp() in mCleanupExecutor crashed, e:" +  ex);
                   }
               }
           });
        } catch (Exception ex)
            {
                LogSender.logMessage("ERROR: Calling CustomTileCache.cleanUp() crashed, e:" + ex);
            }
    }

    /**
     * Reads a two-character device-check code saved at first launch. "10" shows the GPS dialog,
     * "01" the camera dialog and "11" both in turn. "00" only logs, and null, empty or any other
     * value shows nothing.
     */
    private void checkDeviceStatus() {

        String firstLaunch = LanmeliaApp.appState.getFirstLaunch();

        if ((firstLaunch == null) || firstLaunch.isEmpty())
            return;

        String errorStr =  AppUtils.getLocalizedString(R.string.error);

        String gpsError = AppUtils.getLocalizedString(R.string.gps_check_error);
        String cameraError = AppUtils.getLocalizedString(R.string.camera_disabled);

        if (firstLaunch.equals("00")) {
            DebugLog.log("MainActivity", "Device check contains no errors");
            return;
        } else if (firstLaunch.equals("10"))
            AppUtils.showAppDialog(gpsError,
                    errorStr, this, this, false, false);
        else if (firstLaunch.equals("01"))
            AppUtils.showAppDialog(cameraError,
                    errorStr, this, this, false, false);
        else if (firstLaunch.equals("11")) {
            AppUtils.showAppDialog(gpsError,
                    errorStr, this, this, false, false);
            AppUtils.showAppDialog(cameraError,
                    errorStr, this, this, false, false);
        }
    }

    /**
     * Loads the manual session and cleans waypoint storage, given the queue size, before
     * super.onCreate. The locale receiver is registered before the login check, so it is also in
     * place on the early-finish path, where onDestroy unregisters it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LanmeliaApp.appState.loadManualSession();

        WaypointHandler.cleanupStorage(LanmeliaApp.appState.apiClient.size());

        // A locale change finishes the activity rather than updating its strings in place.
        localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogSender.logMessage("Locale changed to langCode:" + AppUtils.getLanguageCode());
                finish();
            }
        };

        IntentFilter filterLanguage = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, filterLanguage);

        overridePendingTransition(0, 0); // no transition animation
        super.onCreate(savedInstanceState);

        // An empty username means no login in this process. The activity finishes before inflating
        // its layout, so every view field stays null.
        if (LanmeliaApp.getLoginManager().getUsername().isEmpty()) {
            LogSender.logMessage("Application was killed by Android OS, returning back to Login screen!");
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        overlayLayout = (RelativeLayout) findViewById(R.id.sidebarlayout);
        overlayLayout.setFocusable(true);
        overlayLayout.setFocusableInTouchMode(true);

        overlayLayout.requestFocus();

        sidePanel = new SessionNameListView(this, this);
        overlayLayout.addView(sidePanel);

        mapLayerLabel = (TextView) findViewById(R.id.mapLayerLabel);

        FragmentManager fm = getFragmentManager();
        mapFragment = (LanmeliaMapFragment) fm.findFragmentById(R.id.map);

        // The map arrives asynchronously. Until this callback runs, googleMap and every
        // map-dependent field are null. It limits zoom to 15 and above, allows tilt but not
        // rotation, then builds the map components.
        mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.setMinZoomPreference(15f);   // Set min zoom level.

                googleMap = map;

                googleMap.getUiSettings().setTiltGesturesEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);

                initMapComponents();
            }
        });

        sessionEditor = (SessionTextEditor) findViewById(R.id.session_name_editor);
        sessionEditor.setMainActivity(this);

        loadParcelButton = (Button) findViewById(R.id.load_parcel_button);
        mapTileButton = (Button) findViewById(R.id.mapTileLoadingButton);

        // Set again in initMapComponents unless logstack mode replaces the button.
        loadParcelButton.setText(LanmeliaApp.appState.getLocalizedString("load_parcel", true));

        cameraButton = (ImageButton) findViewById(R.id.cameraButton);
        // A hidden camera button also marks the camera as unavailable. This flag is passed to
        // cameraView.start on every later open.
        if (!LanmeliaApp.appState.isCamButtonVisible()) {
            cameraButton.setVisibility(View.GONE);
            cameraUnavailable = true;
        }

        if (LanmeliaApp.appState.isVolumeDownCamEnabled()) {
            volumeKeyCamera = true;
        }

        // Opens with cooldown checks active, with this activity receiving the result.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    openCamera(false, MainActivity.this, volumeKeyCamera);
            }
        });

        // The result of this request code is not handled in onActivityResult.
        mapTileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MapTileDownloadActivity.class);
                startActivityForResult(intent, mapTileRequestCode);
            }
        });

        reportButton = (Button) findViewById(R.id.reportButton);

        // One receiver serves all six actions below and dispatches on the action string. It is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(appEventReceiver,
                        new IntentFilter("com.lanmelia.androidapp.action.SESSION_CHANGED"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(appEventReceiver,
                        new IntentFilter("com.lanmelia.androidapp.action.PARCEL_CHANGED"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(appEventReceiver,
                        new IntentFilter("com.lanmelia.androidapp.action.MAP_LAYER_CHANGED"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(appEventReceiver,
                        new IntentFilter("com.lanmelia.androidapp.action.FEATURE_ENABLED"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(appEventReceiver,
                        new IntentFilter("com.lanmelia.androidapp.action.LOCATION_CHANGED"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(appEventReceiver,
                        new IntentFilter("com.lanmelia.androidapp.action.CONTENT_CHANGED"));

        reportLayout = (RelativeLayout) findViewById(R.id.report_layout);
        reportView = new ReportView(this);
        // Fills the report layout; the view's visibility later decides whether back, menu and
        // camera opens are routed to it.
        reportView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        reportLayout.addView(reportView);

        // Gaining focus clears a sticky reminder, widens the editor to half the screen width (1080
        // px gives 540 px) and opens the session list at that width. Losing focus restores the
        // normal width and clears focus on a later loop pass.
        sessionEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                RelativeLayout.LayoutParams editorParams = (RelativeLayout.LayoutParams) sessionEditor.getLayoutParams();

                if (hasFocus) {

                    if (reminders != null)
                        reminders.setStickyReminder(false);

                    editorParams.width = (int) (AppUtils.getScreenSize().x * 0.5f);
                    sessionEditor.setLayoutParams(editorParams);
                    sidePanel.showList(editorParams.width);
                } else {
                    resizeSessionEditor();
                    sidePanel.setListWidth(editorParams.width);
                    loseEditorFocus();
                }
            }


        });

        // The IME Done action commits the text as a manual session name. Returning false leaves
        // the default IME handling in place.
        sessionEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitSession(sessionEditor.getText().toString(), true, null);
                }

                return false;
            }
        });

        TextView screenNameLabel = (TextView) findViewById(R.id.text_screen_name);

        screenNameLabel.setText("\uD83D\uDC64 " + AppUtils.getUserPathPrefix());

        // Configures the shared queue's retry state, makes this activity its listener and starts
        // sending.
        LanmeliaApp.appState.apiClient.retryDelay = 20000;
        LanmeliaApp.appState.apiClient.retryScheduled = false;
        LanmeliaApp.appState.apiClient.setListener(this);
        LanmeliaApp.appState.apiClient.startPosting();

        cameraView = (CameraViewX) findViewById(R.id.camera_view);
        cameraView.setVisibility(View.INVISIBLE);
        cameraView.setActivity(this);
        // Starts hidden and with a high Z so that, once shown by start, it draws above the map and
        // overlays.
        cameraView.setZ(2000);

        postShotView = (ImageView) findViewById(R.id.postShotView);

        setupCancelButton();

        // Queues any pending dialog to show after a 3000 ms delay, titled with the username.
        AppUtils.showPendingDialogDelayed(this, LanmeliaApp.getLoginManager().getUsername(), 3000);
        errorShown = false; // allow errors for this new session

        try {
            // The diagonal is only logged, so a failure to compute it is ignored.
            LogSender.logMessage("Screen size (inches):" + AppUtils.getScreenDiagonal());
        } catch (Exception ex) { }

        checkDeviceStatus();

        cleanUpTileCache();

        checkGpsEnabled();
    }

    /**
     * Ends any running trail recording by toggling it, then stops all location services, the
     * camera, the queue and the report fetcher. Detaching the listeners keeps the shared queue and
     * fetcher from calling back into this instance. Both receivers are unregistered, and map
     * tracking is paused if the map was ever ready.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // May create the waypoint handler here if trails are on and the map is ready.
        if (getWaypointHandler() != null) {

            try {
                // toggleTrailRecording flips the state, so it is called only while recording to
                // make sure it turns recording off.
                if (waypointHandler.isRecording())
                    waypointHandler.toggleTrailRecording();
            } catch (Exception ex) {
                LogSender.logMessage("Waypoint handler crashed in MainActivity onDestroy():" + ex.toString());
            }
        }

        stopBasicLocation(true);

        if (cameraView != null)
            cameraView.stop();

        if (LanmeliaApp.appState.apiClient != null) {
            LanmeliaApp.appState.apiClient.stop();
            LanmeliaApp.appState.apiClient.setListener(null);
        }

        if (LanmeliaApp.appState.reportFetcher != null) {
            LanmeliaApp.appState.reportFetcher.stop();
            LanmeliaApp.appState.reportFetcher.setListener(null);
        }

        WebUtils.stopSendLog();
        WebUtils.stopGetUI();
        cleanupExecutor.shutdown();
        errorShown = false;

        DebugLog.log("", "mainactivity onDestroy()");

        drawTools = null;
        if (mapSettingsDialog != null) {
            mapSettingsDialog.clearOverlays();
        }

        if (appEventReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(appEventReceiver);

        if (localeReceiver != null)
            unregisterReceiver(localeReceiver);

        if (mapManager != null) {
            mapManager.pauseLocationTracking();
            mapManager.unregisterReceiver();
        }
    }

    /**
     * Runs each time the activity becomes visible. It reattaches the queue listener, publishes
     * this instance in app state, reloads the user's map configs, resizes the editor and schedules
     * a reminder after 2000 ms.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LanmeliaApp.appState.apiClient.setListener(this);
        checkGpsEnabled();
        DebugLog.log("", "mainactivity onStart()");
        LanmeliaApp.appState.mainActivity = this;
        LanmeliaApp.appState.loadMapConfigs(LanmeliaApp.getLoginManager().getUsername());
        resizeSessionEditor();
        scheduleReminder(2000);
    }

    /**
     * ignoreCooldown bypasses the busy checks, hides the camera's sample-type icon and turns off the
     * direction aid. A normal open is refused while a dynamic UI view, the report, the camera or
     * the 2 s post-shot window is active.
     */
    public void openCamera(boolean ignoreCooldown, ResultCallback handleResult, boolean volumeKey) {

        // Busy means a dynamic UI main view, the report, a recent shot or the camera itself is
        // active. A busy state returns early only without ignoreCooldown; with it the open goes
        // ahead.
        if (
                DynamicUIManager.hasMainViews()
                        || (reportView.getVisibility() == View.VISIBLE)
                        || postShotPending
                        || cameraView.getVisibility() == View.VISIBLE
                        || cameraView.started
            )
            if (!ignoreCooldown)
                return;

        // Runs even when ignoreCooldown is set. A reminder shown for the current session blocks
        // this open.
        boolean remindRecentlyShown = (reminders != null) && reminders.remindOnCameraStart(LanmeliaApp.appState.getManualSession());

        if (remindRecentlyShown) {
            LogSender.logMessage("mReminders.remindOnCameraStart reminder shown and prevented camera open, session:" + LanmeliaApp.appState.getManualSession());
            return;
        }

        // Commits or clears any sample still in preview before a new shot can start.
        removePostShotView();

        // The first two entries of the server resolution list are used as width and height.
        ArrayList<Integer> resData = ServerSettings.getSampleResolution();
        int quality = ServerSettings.getJpegQuality();
        Point imageRes = new Point(resData.get(0), resData.get(1));
        // Stays -1 unless logstack mode is on, which passes 0 instead.
        int flash = -1;

        if (FeatureUtils.isLogStackEnabled())
            flash = 0;

        boolean directionAid = FeatureUtils.isDirectionAidOn();

        if (ignoreCooldown) {
            directionAid = false;
        }

        // The third argument is the inverse of ignoreCooldown, so a forced open starts the camera
        // with that flag off.
        cameraView.start(handleResult, cameraUnavailable, !ignoreCooldown, volumeKey, imageRes, quality, flash, directionAid);
    }

    /**
     * Rebuilds a Location from the broadcast values. Latitude, longitude, accuracy and bearing
     * carry over and the time is the time of arrival; altitude and speed are unset.
     */
    private void handleLocationChanged(double lat, double lng, float accuracy, float bearing) {

        Location loc = new Location("location_provider");
        loc.setTime(System.currentTimeMillis());
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(accuracy);
        loc.setBearing(bearing);
        DebugLog.log("LOCATION", "loc changed:" + loc.getLatitude() + "," + loc.getLongitude());

        // The waypoint handler sees the location before map and app state update; a crash in it is
        // logged and does not stop updateLocation.
        if (getWaypointHandler() != null) {
            try {
                waypointHandler.handleLocationChanged(loc);
            } catch (Exception ex) {
                LogSender.logMessage("Waypointhandler crash in handleLocationChanged");
            }
        }

        updateLocation(loc);
    }

    /**
     * Refreshes the report view's parcel section and resets the button label. The label gets a
     * drawing-tool suffix only while a parcel is loaded. It does nothing until both the report
     * view and the map handler exist.
     */
    private void handleReportSessionChange() {

        if ((reportView == null) || (mapManager == null))
            return;

        try {
            reportView.setSecondaryHtml(mapManager.getParcelName());

            String reportText = AppUtils.getLocalizedString(R.string.server_report) + "...";

            if (!mapManager.getParcelName().isEmpty())
                reportText += " / " + AppUtils.getLocalizedString(R.string.drawing_tool);

            reportButton.setText(reportText);
        } catch (Exception ex) {
            LogSender.logMessage("handleReportViewSessionChange() failed exception:" + ex.toString());
        }
    }

    /**
     * Clears focus on a later loop pass instead of immediately, so it is safe to call from inside
     * the editor's own focus listener and from key handling.
     */
    private void loseEditorFocus() {

        try {
            final Handler handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        sessionEditor.clearFocus();
                    } catch (Exception ex) {
                        LogSender.logMessage("mSessionTextEditor.clearFocus() exception:" + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            LogSender.logMessage("loseEditorFocusAsync exception:" + ex.toString());
        }
    }

    /**
     * Handles local app events. Any action outside the six registered ones falls through without
     * effect.
     */
    private BroadcastReceiver appEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            if (intent.getAction().equals("com.lanmelia.androidapp.action.SESSION_CHANGED")) {

                // Clearing the cached HTML and hash makes sure the first report for the new
                // session is never skipped as unchanged.
                lastHtmlReport = "";
                lastReportHash = -1;
                sessionEditor.setText(LanmeliaApp.appState.getManualSession());
                DebugLog.log("", "report session changed");
                handleReportSessionChange();

                // Restarts report fetching with a 500 ms value for the new session.
                if (LanmeliaApp.appState.reportFetcher != null)
                    LanmeliaApp.appState.reportFetcher.start(500);

                if (reminders != null)
                    reminders.setStickyReminder(false);

                updateSessionEditorColor();
            }
            else if (intent.getAction().equals("com.lanmelia.androidapp.action.PARCEL_CHANGED")) {
                // update UI
                if ((mapManager != null) && (mapManager.getFigures() != null)) {
                    loadParcelButton.setText(mapManager.getFigures().getGroupName());
                    mapManager.autoCenter = false;
                    mapManager.switchSession("", null);

                    if (googleMap != null)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapManager.getFigures().getCenter(), MapHandler.overviewZoom));

                    updateMapTileButton();

                    if (drawTools != null)
                        drawTools.scheduleLoad(true, true, 1000);
                }
            }
            else if (intent.getAction().equals("com.lanmelia.androidapp.action.MAP_LAYER_CHANGED")) {
                if (mapSettingsDialog != null) {
                    // Shows the title of the layer currently selected in the settings dialog;
                    // nothing happens before the dialog exists.
                    LayerItem layer = mapSettingsDialog.getSelectedItem();
                    mapLayerLabel.setText(layer.title);
                }
            }
            else if (intent.getAction().equals("com.lanmelia.androidapp.action.FEATURE_ENABLED")) {
                String feature = intent.getStringExtra("feature");

                // Enables a feature without restarting. "trails" calls getWaypointHandler only for
                // its side effect of creating the handler.
                if (feature.equals("logstack"))
                    activateLogstackUI();
                else if (feature.equals("trails"))
                    getWaypointHandler();
                else if (feature.equals("sketching_tool"))
                    initDrawTools();
            }
            else if (intent.getAction().equals("com.lanmelia.androidapp.action.LOCATION_CHANGED")) {
                // Missing extras read as 0; a broadcast without any extras bundle is ignored.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    double lat = extras.getDouble("latitude");
                    double lng = extras.getDouble("longitude");
                    float accuracy = extras.getFloat("accuracy");
                    float bearing = extras.getFloat("bearing");
                    handleLocationChanged(lat, lng, accuracy, bearing);
                }
            }
            else if (intent.getAction().equals("com.lanmelia.androidapp.action.CONTENT_CHANGED")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String detailType = extras.getString("detail");

                    // Only the note_edited detail is handled; the report view reloads the note
                    // with the given UUID.
                    if (detailType.equals("note_edited")) {
                        String noteUUID = extras.getString("note_uuid");
                        reportView.refreshNotes(noteUUID);
                    }
                }
            }
        }
    };

    /**
     * True for 2000 ms after each captured image, during which openCamera refuses normal opens.
     */
    boolean postShotPending = false;
    private Handler resetHandler = new Handler();

    private Runnable resetPostShotRunnable = new Runnable() {
        @Override
        public void run() {
            postShotPending = false;
        }
    };

    /**
     * Marks the post-shot window first. In logstack mode no preview is shown, because the image
     * goes to the logstack editor instead. Otherwise the preview appears after 350 ms.
     */
    @Override
    public void onImage(Bitmap bm, boolean showCancelButton, String resultFullPath) {
        resetHandler.postDelayed(resetPostShotRunnable, 2000);
        postShotPending = true;

        if (FeatureUtils.isLogStackEnabled())
            return;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                showPostImage(bm, showCancelButton);
            }
        }, 350);
    }

    /**
     * The preview lasts 500 ms per preview-time unit, so a value of 4 gives 2000 ms. With 0 the
     * view stays hidden and removal is posted with no delay, so the sample is stored at once. A
     * preview already on screen is not replaced or extended.
     */
    public void showPostImage(Bitmap bm, boolean showCancelButton) {

        DebugLog.log("main", "showpostimage");

        int delaySec = LanmeliaApp.appState.getPreviewTime();
        int ms = 500 * delaySec;
        DebugLog.log("main", "showpostimage mPostShowView:" + postShotView);

        if ((postShotView == null) || (postShotView.getVisibility() == View.VISIBLE))
            return; // already showing, or no postShotView, return

        postShotView.setImageBitmap(bm);
        if (ms != 0) {
            postShotView.setVisibility(View.VISIBLE);
            if (showCancelButton)
                cancelButton.setVisibility(View.VISIBLE);
        }
        // Drops any older scheduled removal so exactly one removal follows this preview.
        handler.removeCallbacks(removePostShotRunnable);
        handler.postDelayed(removePostShotRunnable, ms);
    }

    /**
     * Only the first non-empty message is shown, and later ones are dropped until an empty message
     * arrives, which re-arms the dialog.
     */
    @Override
    public void onNotice(String message, String title) {

        if (!errorShown && !message.isEmpty()) {
            AppUtils.setPendingMessage(message);
            AppUtils.showPendingDialogDelayed(this, title, 0);
            errorShown = true;
        } else if (message.isEmpty()) {
            errorShown = false; // reset, allow error display
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Handles each fetched report in order: an out-of-sync parcel clears the parcel and is treated
     * as no report; a fetch error keeps the current UI; a real report updates the button and view
     * unless its hash matches the last one. Anything else falls through to the default "not known"
     * label with empty HTML.
     */
    @Override
    public void onReport(String reportData) {

        String sessionName = "";

        if (reportData.contains("error:parcel_out_of_sync")) {
            mapManager.removeOutOfSyncParcel(true);
            loadParcelButton.setText(LanmeliaApp.appState.getLocalizedString("load_parcel", true));
            mapManager.switchSession("", null);
            reportData = "";
        }

        if (reportData.contains("error:fetch"))
            return;

        if (!reportData.contains("error:no_report") && !reportData.isEmpty()) {
            // Compares String hash codes, so a report identical to the last one causes no UI work.
            if (reportData.hashCode() == lastReportHash) {
                DebugLog.log("", "reportChanged detected same hash as before - not updating report");
                return;
            }

            DebugLog.log("", "reportChanged REPORT CHANGED, updating.");
            // The hash is stored before the session check, so a report rejected for belonging to
            // another session is also not reprocessed.
            lastReportHash = reportData.hashCode();
            try {
                JSONObject reportObj = new JSONObject(reportData);
                String sessionID = "";

                if (!reportObj.isNull("session_id"))
                    sessionID = reportObj.getString("session_id");

                if (!reportObj.isNull("session_name"))
                    sessionName = reportObj.getString("session_name");

                // A session mismatch is checked only when both IDs are non-empty; a report without
                // an ID is always accepted.
                if (!sessionID.isEmpty() && !LanmeliaApp.appState.getSessionId().isEmpty()) {
                    if (!sessionID.equals(LanmeliaApp.appState.getSessionId())) {
                        // report is for the previous session - ignore it
                        LogSender.logMessage("report complete for previous stand... not updating.");
                        return;
                    }
                }

                InputsStore.handleReportChange(sessionName, reportObj);

                String contentStr = reportObj.getString("onelineReport");
                // An empty one-line summary shows the default label and leaves lastHtmlReport as
                // it was.
                if (contentStr.length() > 0) {
                    lastHtmlReport = reportObj.getString("htmlreport");
                    DebugLog.log("main", contentStr);
                    reportButton.setText(contentStr);
                } else {
                    contentStr = LanmeliaApp.appState.getLocalizedString("ba_not_known_mainview_text", true);

                    if (mapManager != null && !mapManager.getParcelName().isEmpty())
                        contentStr += " / " + AppUtils.getLocalizedString(R.string.drawing_tool);

                    reportButton.setText(contentStr);
                }
            } catch (JSONException ex) {
                LogSender.logMessage("MainActivity reportChanged() exception:" + ex.toString());
            }

            // Also runs after a JSON error, passing whatever HTML is cached.
            reportView.reportChanged(lastHtmlReport);
            return;
        }

        lastHtmlReport = "";
        String contentStr = LanmeliaApp.appState.getLocalizedString("ba_not_known_mainview_text", true);

        if (mapManager != null && !mapManager.getParcelName().isEmpty())
            contentStr += " / " + AppUtils.getLocalizedString(R.string.drawing_tool);

        reportButton.setText(contentStr);
    }

    /**
     * Logstack mode only: stops the basic and background providers before starting the trails
     * provider, so they do not run together.
     */
    public void startForegroundLocation() {
        if (!AppUtils.isLogStackEnabled())
            return;

        stopBasicLocation(true);
        startService(new Intent(this, LocProviderTrails.class));
        DebugLog.log("LOCATION", "started fg loc provider");
    }

    /**
     * Logstack mode only: stops the trails provider and hands location back to startBasicLocation.
     */
    public void stopForegroundLocation() {
        if (!AppUtils.isLogStackEnabled())
            return;

        stopService(new Intent(this, LocProviderTrails.class));
        DebugLog.log("LOCATION", "stopped fg loc provider");
        startBasicLocation();
    }

    /**
     * Needs location permission and does nothing while a trail recording is running. The
     * background provider is used only when background GPS and logstack mode are both on;
     * otherwise the basic one starts.
     */
    private void startBasicLocation() {

        if (!AppUtils.hasLocationPermissions(this)) {
            LogSender.logMessage("Location start failed due to location not granted by user!");
            return;
        }

        if ((getWaypointHandler() != null) && getWaypointHandler().isRecording()) {
            DebugLog.log("LOCATION", "not starting basic loc provider since trails active");
            return;
        }

        if (LanmeliaApp.appState.isBackgroundGps() && AppUtils.isLogStackEnabled()) {
            startService(new Intent(this, LocProviderBackground.class));
            DebugLog.log("LOCATION", "started LocProviderBackground");
        } else {
            startService(new Intent(this, LocProvider.class));
            DebugLog.log("LOCATION", "started basic loc provider");
        }
    }

    /**
     * Every call in this class passes true, stopping both providers.
     */
    private void stopBasicLocation(boolean stopBackgeoundToo) {
        stopService(new Intent(this, LocProvider.class));
        DebugLog.log("LOCATION", "stopped basic loc provider");

        if (stopBackgeoundToo) {
            stopService(new Intent(this, LocProviderBackground.class));
            DebugLog.log("LOCATION", "stopped LocProviderBackground");
        }

    }

    /**
     * Focus and camera keys always open the camera and are consumed. Menu turns report pages only
     * while the report is visible. Volume-down opens the camera only when the setting allows it.
     * All other keys fall through to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_FOCUS) || (keyCode == KeyEvent.KEYCODE_CAMERA)) {

            openCamera(false, MainActivity.this, volumeKeyCamera);

            DebugLog.log("", " camera mainactivity keydown " + keyCode);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (reportView.getVisibility() == View.VISIBLE) {
                reportView.nextPage();
                return true;
            }
        }
        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && volumeKeyCamera) {
            openCamera(false, MainActivity.this, volumeKeyCamera);
            DebugLog.log("", " camera mainactivity keydown " + keyCode);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The tile download button is shown only when the map handler exists, at least one tile config
     * is loaded and a map state is set.
     */
    public void updateMapTileButton() {

        try {
            DebugLog.log("", "LanmeliaApp.data.mMapTileConfigs:" + LanmeliaApp.appState.mapTileConfigs);

            if ((mapManager != null) && (LanmeliaApp.appState.mapTileConfigs != null) && (LanmeliaApp.appState.mapTileConfigs.size() > 0) && (LanmeliaApp.appState.getMapState() != null)) {
                mapTileButton.setVisibility(View.VISIBLE);
            } else
                mapTileButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            LogSender.logMessage("updateParcelMapTileButton exception e:" + ex.toString());
        }
    }

    /**
     * Parcel fetch results arrive under 100 and logstack editor results under logstackRequestCode.
     * 1002 follows the sample purchase web flow and 1001 the registration web flow; only 1002 does
     * further work.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 100) { // from ParcelFetchActivity
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String parcelResponse = extras.getString("figureFetchResponse");
                boolean parcelFromCache = extras.getBoolean("parcelFromCache");

                // "ok" loads the fetched figures; "noparcel" clears the parcel and resets the
                // label and session; "createParcel" opens the create panel; any other response
                // shows a connection error.
                if (parcelResponse.equals("ok")) {
                    mapManager.handleFigureData(parcelFromCache);
                } else if (parcelResponse.equals("noparcel")) {
                    mapManager.removeOutOfSyncParcel(false);
                    loadParcelButton.setText(LanmeliaApp.appState.getLocalizedString("load_parcel", true));
                    mapManager.switchSession("", null);
                } else if (parcelResponse.equals("createParcel")) {
                    // Posted with zero delay so the panel is built after this result callback has
                    // returned.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            parcelFetcher = new ParcelCreateController(MainActivity.this, googleMap);
                            parcelFetcher.showCreatePanel();
                        }
                    }, 0);
                } else {
                    AppUtils.showToast("Connection error", Toast.LENGTH_LONG);
                }
            }
        } else if (requestCode == logstackRequestCode) {
            DebugLog.log("", "LOGSTACK_EDITOR_REQUEST complete");
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                try {
                    String logstackDataAndStatus = extras.getString("logstackStatus");
                    if (logstackDataAndStatus.equals("ok")) {
                        // Adds the editor's output to the pending sample. If no sample is pending,
                        // the exception is logged and nothing is sent.
                        pendingImageData.put("logstack_data", extras.getString("logstackData"));
                        DebugLog.log("", "logstackactivity sending packet:" + pendingImageData.toString());

                        // The queue gets a copy while the original map goes to InputsStore, so the
                        // two hold separate maps from here on.
                        HashMap newCopy = new HashMap(pendingImageData);
                        InputsStore.addInput(pendingImageData, "", InputsStore.CATEGORY_SAMPLES);
                        LanmeliaApp.appState.apiClient.enqueue(newCopy);
                        updateReminderSample();
                        pendingImageData = null;
                    }
                }   catch (Exception e) {
                    LogSender.logMessage("error in processing LogstackEditor results (skipping send):" + e.getMessage());
                    return;
                }
            }
        } else if (requestCode == 1002) {
            DebugLog.log("buysamples", "buy samples web activity closed");
            // Logs in again without a password to refresh login data after the purchase page
            // closes. Failures are ignored, and the pending dialog is queued after 1000 ms on
            // success.
            WebUtils.doNoAuthLogin(LanmeliaApp.getLoginManager().getUsername(), "", new RequestListener() {

                @Override
                public void onSuccess(String responseData) {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseData);

                        if (jsonResponse.getString("status").equals("success")) {
                            JSONObject dataObj = new JSONObject(jsonResponse.getString("data"));
                            LoginActivity.handleLoginData(dataObj);
                        }

                        AppUtils.showPendingDialogDelayed(MainActivity.this, LanmeliaApp.getLoginManager().getUsername(), 1000);

                    } catch (Exception ex) {
                        DebugLog.log("buysamples", "buy samples error:" + ex.toString());
                    }
                }

                @Override
                public void onFailure(String responseData) {

                }


            });
        } else if (requestCode == 1001) {
            DebugLog.log("registeruser", "register user web activity closed");
        }
    }


    /**
     * Saves the last location for trails and stops the camera each time the activity leaves the
     * screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (getWaypointHandler() != null) {
            try {
                waypointHandler.saveLastLocation();
            } catch (Exception ex) {
                LogSender.logMessage("WaypointHandler crashed in MainActivity onStop():" + ex.toString());
            }
        }

        if (cameraView != null)
            cameraView.stop();

        DebugLog.log("", "mainactivity onStop()");
    }

    /**
     * Opens settings only after initMapComponents and only when the dialog is not already showing.
     */
    private void showMapSettings() {
        if (mapSettingsDialog == null)
            return;

        if (mapSettingsDialog.getDialog() != null)
            return;

        FragmentManager fm = getFragmentManager();
        mapSettingsDialog.show(fm, "mapSettingsDialog");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LanmeliaApp.setMainActivityVisible(false);

        if (mapManager != null)
            mapManager.pauseLocationTracking();
    }

    /**
     * Cached report HTML and the hash of the last processed report; -1 means no report yet.
     */
    private String lastHtmlReport = "";
    private int lastReportHash = -1;

    /**
     * Sets the editor width from the longest screen side on a later loop pass: one quarter on
     * screens with a diagonal of 8 or more, otherwise longest/3.8. For example, a 1920×1080 phone
     * gets 1920/3.8 ≈ 505 px and a 2560 px tablet gets 640 px.
     */
    private void resizeSessionEditor() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sessionEditor != null) {

                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) sessionEditor.getLayoutParams();

                    Point screenDim = AppUtils.getScreenSize();
                    int widthPixels = screenDim.x;
                    int heightPixels = screenDim.y;
                    int longest = (heightPixels > widthPixels) ? heightPixels : widthPixels;

                    if (AppUtils.getScreenDiagonal() >= 8) {
                        params.width = longest / 4;
                        sessionEditor.setLayoutParams(params);
                    } else {
                        params.width = (int) (((float) longest) / 3.8f);
                        sessionEditor.setLayoutParams(params);
                    }
                }
            }
        }, 0);
    }

    /**
     * Sanitizes the name, shows it and switches the map session. Only manual names are saved to
     * the side list, after which the keyboard hides and focus clears. It needs mapManager, so it
     * only works after the map is ready.
     */
    public void submitSession(String sessionName, boolean isManualName, LatLng loc) {

        sessionName = AppUtils.sanitizeFileName(sessionName);

        sessionEditor.setText(sessionName);
        mapManager.switchSession(sessionName, loc);

        if (isManualName)
            sidePanel.saveSessionName(sessionName);

        AppUtils.hideKeyboard(sessionEditor);
        loseEditorFocus();
    }

    /**
     * Uses the error string as the dialog title, with the localized exit prompt as the message.
     */
    private void confirmExit() {

        String errorStr =  AppUtils.getLocalizedString(R.string.error);
        String exitStr = LanmeliaApp.appState.getLocalizedString("exit", true) + "?";
        AppUtils.showAppDialog(exitStr, errorStr, this,  this, true, false);
    }

    /**
     * An overlay gets the first chance to consume back. Then an open report closes, main dynamic
     * views handle it, and only with nothing open does the exit confirmation appear.
     */
    @Override
    public void onBackPressed() {

        if (DynamicUIManager.hasOverlay() && LanmeliaApp.appState.dynamicUIManager.handleBackPressed()) {
            return;
        }

        if (reportView.getVisibility() == View.VISIBLE) {
            reportView.close();
        } else if (DynamicUIManager.hasMainViews()) {
            LanmeliaApp.appState.dynamicUIManager.handleBackPressed();
        } else {
            confirmExit();
        }
    }

    /**
     * Publishes the position and uses the location accuracy as the search radius, then forwards
     * the fix to the map handler if it exists.
     */
    public void updateLocation(final Location loc) {

        LanmeliaApp.appState.currentLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
        LanmeliaApp.appState.searchRadius = loc.getAccuracy();

        if (mapManager != null)
            mapManager.onLocationUpdate(loc);
    }

    /**
     * Reattaches the queue and report fetcher, logs device state and refreshes trail markers. A
     * check after 4000 ms reattaches either listener that has become null in the meantime, unless
     * the activity is finishing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LanmeliaApp.setMainActivityVisible(true);

        LanmeliaApp.appState.apiClient.setListener(this);
        LanmeliaApp.appState.apiClient.startPosting();

        overridePendingTransition(0, 0); // no transition animation
        LanmeliaApp.appState.reportFetcher.setListener(this);
        LanmeliaApp.appState.reportFetcher.start(500); // start fetching report

        DebugLog.log("", "mainactivity onResume()");

        String logPostfix = AppUtils.getCurrentTimestamp() + "  user:" + LanmeliaApp.getLoginManager().getUsername() + " battery level:" + AppUtils.getBatteryLevel();
        LogSender.logMessage(logPostfix + ", memInfo:" + AppUtils.getMemoryInfo());
        LogSender.flushLogs();

        if (getWaypointHandler() != null) {
            try {
                waypointHandler.refreshMarkers();
            } catch (Exception ex) {
                LogSender.logMessage("mWaypointHandler.refreshMarkers() crashed:" + ex.toString());
            }
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    DebugLog.log("main", "onResume restarting listeners...");

                    if (LanmeliaApp.appState.apiClient.getListener() == null) {
                        DebugLog.log("main", "onResume - sendQueue listener restarted");
                        LanmeliaApp.appState.apiClient.setListener(MainActivity.this);
                        LanmeliaApp.appState.apiClient.startPosting();
                    }

                    if (LanmeliaApp.appState.reportFetcher.getListener() == null) {
                        DebugLog.log("main", "onResume - reportFetcher listener restarted");
                        LanmeliaApp.appState.reportFetcher.setListener(MainActivity.this);
                        LanmeliaApp.appState.reportFetcher.start(500);
                    }
                } else
                    DebugLog.log("main", "onResume NOT restarting listeners since activity is finishing!");
            }
        }, 4000);

        if (reminders != null)
            reminders.setStickyReminder(false);

        if (sidePanel != null) {
            sidePanel.syncSessionsFromServer();
            sidePanel.useServerSessions();
        }

        // Basic location starts on a later loop pass, after the rest of onResume.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startBasicLocation();
            }
        }, 0);

        if (mapManager != null)
            mapManager.startLocationTracking();
    }

    /**
     * Records the sample time and place for the current user and session so reminders can track
     * them; errors, such as a missing map handler, are only logged.
     */
    private void updateReminderSample() {

        try {
            if (reminders != null)
                reminders.recordSample(LanmeliaApp.getLoginManager().getUsername(),
                        LanmeliaApp.appState.getManualSession(),
                        mapManager.getCurrentLocation(),
                        System.currentTimeMillis());
        } catch (Exception ex) {
            LogSender.logMessage("updateReminderSampleData exception:" + ex.toString());
        }
    }

    /**
     * Created on the first busy state and reused after that.
     */
    Animation blinkAnimation = null;

    /**
     * Shows the unsent count. While busy the text blinks orange between alpha 0.5 and 1 every 400
     * ms, reversing endlessly. When idle it stops blinking and turns white, or red after an error.
     */
    @Override
    public void onQueueStateChanged(int numItems, boolean stateIsBusy, boolean hasError) {

        TextView statusView = (TextView) findViewById(R.id.queue_size_text);

        statusView.setText(getResources().getString(R.string.unsent) + ":" + Integer.toString(numItems));
        statusView.setTextColor(getResources().getColor(R.color.unsent_text_color));

        if (stateIsBusy) {
            if (blinkAnimation == null) {
                blinkAnimation = new AlphaAnimation(0.5f, 1.0f);
                blinkAnimation.setDuration(400);

                blinkAnimation.setRepeatMode(Animation.REVERSE);
                blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation indefinitely
            }

            statusView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            statusView.startAnimation(blinkAnimation);
        } else {
            statusView.clearAnimation();

            if (!hasError) {
                statusView.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                statusView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
        }
    }

    /**
     * Green marks a loaded parcel with figures, white marks none; both use 0.7 alpha.
     */
    private void updateSessionEditorColor() {
        if ((mapManager != null) && mapManager.hasFigures()) {
            sessionEditor.setBackgroundColor(android.graphics.Color.GREEN);
            sessionEditor.setAlpha(0.7f);
        } else {
            sessionEditor.setBackgroundColor(android.graphics.Color.WHITE);
            sessionEditor.setAlpha(0.7f);
        }
    }

    /**
     * Opens the drawing overlay; nothing happens until initDrawTools has succeeded.
     */
    public void openDrawTools(View v) {
        if (drawTools != null)
            drawTools.openOverlay();
    }

    /**
     * Builds the send parameters for a captured image. gameData 0–2 always go to the base params,
     * and 3–6 are added as orientation fields only for a non-empty category. The params become the
     * pending sample: in logstack mode they wait for the editor, otherwise they are enqueued and
     * recorded for reminders at once.
     */
    @Override
    public void onResult(String imageFullPath,
                                int[] gameData,
                                String category,
                                HashMap extraData) {

        DebugLog.log("mainview", "imageReady:"
                + imageFullPath + " " + gameData.toString() + " category:" + category + " extraData:" + extraData);

        // The camera reports a path relative to the app's files directory.
        String resultFullPath = this.getApplicationContext().getFilesDir() + "/" + imageFullPath;

        JSONObject newGameData = new JSONObject();
        try {

            // A user height is sent only within 150 to 210 inclusive; values outside that range
            // are left out.
            if ((LanmeliaApp.appState.getUserHeight() >= 150) && (LanmeliaApp.appState.getUserHeight() <= 210))
                newGameData.put("user_height", LanmeliaApp.appState.getUserHeight());

            if (!category.equals("")) {
                newGameData.put("yaw", Integer.toString(gameData[3]));
                newGameData.put("pitch", Integer.toString(gameData[4]));
                newGameData.put("roll", Integer.toString(gameData[5]));
                newGameData.put("yaw_accuracy", Integer.toString(gameData[6]));

                newGameData.put("category", category);

                if (extraData.containsKey("torch"))
                    newGameData.put("torch", extraData.get("torch"));

                if (extraData.containsKey("light"))
                    newGameData.put("light", extraData.get("light"));

                if (extraData.containsKey("yaw_request"))
                    newGameData.put("yaw_request", extraData.get("yaw_request"));

                DebugLog.log("", "imageReady sampleData:" + newGameData.toString());
            }

            if (extraData.containsKey("cameraInfo"))
                newGameData.put("cameraInfo_x", extraData.get("cameraInfo"));

            // For stump samples, a circle is derived from the rectangle centred in the reported
            // image size: its radius is half the rectangle width, and its centre is sent as an [x,
            // y] array.
            if (category.equals("stump")) {
                Point imgSize = new Point(Integer.parseInt(((String) extraData.get("imageWidth"))), Integer.parseInt(((String) extraData.get("imageHeight"))));
                Rect sampleCircle = AppUtils.getCenteredRect(imgSize.x, imgSize.y);
                JSONObject circle = new JSONObject();
                circle.put("radius", sampleCircle.width() / 2);

                ArrayList center = new ArrayList<Integer>();
                center.add(sampleCircle.centerX());
                center.add(sampleCircle.centerY());
                circle.put("center", new JSONArray(center));
                newGameData.put("stump", circle);
            }
        } catch (org.json.JSONException ex) {
            LogSender.logMessage("MainActivity imageReady() JSONException:" + ex.toString());
        }

        Map params = AppUtils.buildSampleParams(resultFullPath,
                Integer.toString(gameData[0]),
                Integer.toString(gameData[1]),
                Integer.toString(gameData[2]),
                newGameData);

        // The same Map instance that is enqueued below, so cancelPostShot can remove it from the
        // queue.
        pendingImageData = params;

        if (FeatureUtils.isLogStackEnabled()) {
            openLogstackEditor(resultFullPath);
        } else {
            LanmeliaApp.appState.apiClient.enqueue(params);
            updateReminderSample();
        }
    }
}
