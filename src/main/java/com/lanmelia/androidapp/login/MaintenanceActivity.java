/*
 * Dev and maintenance screen for tracking settings and stored data. Sliders and checkboxes edit
 * tracking settings in the shared app state. A rebuilt list of rows shows counts for the send
 * queue, figure cache, input files, map tiles and drawings, each with a button that clears that
 * data after a confirmation dialog. Sliders update their labels while dragged but store a value
 * only when the drag ends. Tapping row text more than five times reveals a hidden field for the
 * server prefix kept in the devTools preferences; saving it wipes stored logins, and other classes
 * read the prefix through the static getServerPrefix.
 */
package com.lanmelia.androidapp.login;

import app.dynamicui.InputsStore;
import app.mapsettings.CustomTileCache;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.map.MapHandler;
import com.lanmelia.androidapp.mapdrawtools.DrawingStorage;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.SendQueue;

public class MaintenanceActivity extends Activity implements View.OnClickListener {

    /**
     * Offset in cm between the distance slider's progress and the stored minimum distance:
     * progress 0 means 150 cm and progress 50 means 200 cm.
     */
    private static int baseDistance = 150;
    private LinearLayout scrollLayout = null;
    /**
     * Holds the rows built by populateDevTools; the log button toggles its visibility.
     */
    private LinearLayout logLayout = null;
    double savedValue = 0.0;
    private SeekBar timeSeekBar;
    private TextView timeLabel;
    private SeekBar distanceSeekBar;
    private TextView distanceLabel;
    private SeekBar speedSeekBar;
    private TextView speedLabel;
    /**
     * Hidden prefix editor; replaced by a new hidden field each time the rows are rebuilt.
     */
    EditText serverPrefixField = null;
    /**
     * Counts taps on any row's text across all rows for the life of this activity instance and is
     * never reset, so from the sixth tap on, every tap reopens the editor.
     */
    private int clickCount = 0;


    /**
     * Adds one horizontal row to logLayout with multi-line text and an optional action button; the
     * text's tap listener drives the unlock count.
     */
    private void addLogRow(String info, Button buttonOrNull) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBaselineAligned(false);

        TextView textView = new TextView(this);
        textView.setSingleLine(false);
        textView.setMaxLines(100);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(info);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                Log.v("DEVTOOLS", "maintenance devtools counter:" + clickCount);
                if (clickCount > 5) {
                    showServerPrefixEditor();
                }
            }
        });

        layout.addView(textView);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        if (buttonOrNull != null) {
            layout.addView(buttonOrNull);
        }

        logLayout.addView(layout);
    }

    private void addServerPrefixField() {
        serverPrefixField = new EditText(this);
        // Starts hidden until showServerPrefixEditor shows it; the Done IME action set next is the
        // one the editor listener waits for.
        serverPrefixField.setVisibility(View.GONE);
        serverPrefixField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        serverPrefixField.setSingleLine();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBaselineAligned(false);
        layout.addView(serverPrefixField);

        layout.setGravity(Gravity.CENTER_VERTICAL);
        logLayout.addView(layout);
    }

    /**
     * Returns progress plus baseDistance; for example, progress 30 gives 180. With resetOnErrors,
     * a negative stored minimum distance reports 0 instead; only the first label update passes
     * true, and the value saved at drag end never does.
     */
    private int getSliderValue(boolean resetOnErrors) {
        if (LanmeliaApp.appState.getMinDistance() < 0 && resetOnErrors)
            return 0;
        return distanceSeekBar.getProgress() + baseDistance;
    }


    private void initViews() {
        timeSeekBar = findViewById(R.id.TimeSeekBar);
        timeLabel = findViewById(R.id.TimeLabel);
        distanceSeekBar = findViewById(R.id.DistanceSeekBar);
        distanceLabel = findViewById(R.id.DistanceLabel);
        speedSeekBar = findViewById(R.id.SpeedSeekBar);
        speedLabel = findViewById(R.id.SpeedLabel);

        // All three listeners work the same way: onProgressChanged only refreshes a label, and the
        // setting is written only in onStopTrackingTouch, so the setProgress calls below store
        // nothing.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTimeLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The raw progress is stored; the label shows it in half-seconds.
                LanmeliaApp.appState.setTimeInterval(timeSeekBar.getProgress());
            }
        });

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDistanceLabel(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LanmeliaApp.appState.setMinDistance(getSliderValue(false));
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSpeedLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The raw progress is stored; the label shows five times that value.
                LanmeliaApp.appState.setSpeedSetting(speedSeekBar.getProgress());
            }
        });

        // Listeners are already attached, so these calls also refresh the labels.
        speedSeekBar.setProgress(LanmeliaApp.appState.getSpeedSetting());
        timeSeekBar.setProgress(LanmeliaApp.appState.getTimeInterval());
        // A stored 0 maps to progress 0, and any other value is shifted by baseDistance, so 200
        // gives 50. A stored value below 150 gives negative progress, which SeekBar clamps to 0.
        if (LanmeliaApp.appState.getMinDistance() != 0)
            distanceSeekBar.setProgress(LanmeliaApp.appState.getMinDistance() - baseDistance);
        else
            distanceSeekBar.setProgress(0);

        updateTimeLabel();
        // true makes a negative stored minimum show as 0 cm instead of the 150 cm the clamped
        // slider would give.
        updateDistanceLabel(true);
        updateSpeedLabel();

        setupCheckBoxes();

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button logButton = findViewById(R.id.logButton);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View logContainer = findViewById(R.id.logLayout);
                // Toggles the log area, scrolling 240 px toward it when opened and back to the top
                // when closed.
                logContainer.setVisibility(logContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                if (logContainer.getVisibility() == View.VISIBLE) {
                    scrollLayout.scrollBy(0, 240);
                } else {
                    scrollLayout.scrollTo(0, 0);
                }
            }
        });

        // Fills logLayout once here; later rebuilds happen in onClick after a confirmed deletion.
        populateDevTools();
    }


    private void populateDevTools() {
        // Each row below follows one pattern: an info text, a log line, and a button whose tag
        // names the action onClick runs.
        String figureQueueInfo = AppUtils.getLocalizedString(R.string.queue_label) + " " + LanmeliaApp.appState.apiClient.size();
        LogSender.logMessage("maintenance: queue:" + figureQueueInfo);
        Button emptyQueueButton = new Button(this);
        emptyQueueButton.setText(AppUtils.getLocalizedString(R.string.empty_button_label));
        emptyQueueButton.setTag("emptyQueue");
        emptyQueueButton.setOnClickListener(this);

        // The queue row's button removes only the next queued item.
        Button nextRemoveButton = new Button(this);
        nextRemoveButton.setText(AppUtils.getLocalizedString(R.string.empty_button_label) + " -1");
        nextRemoveButton.setTag("removeNextFromQueue");
        nextRemoveButton.setOnClickListener(this);
        addLogRow(figureQueueInfo, nextRemoveButton);
        String cacheInfo = AppUtils.getLocalizedString(R.string.solution_cache_header) + ":" + MapHandler.listCachedFigureNames().length;
        LogSender.logMessage("maintenance: figureCache:" + cacheInfo);

        Button emptyCacheButton = new Button(this);
        emptyCacheButton.setText(AppUtils.getLocalizedString(R.string.empty_button_label));
        emptyCacheButton.setTag("emptyFigureCache");
        emptyCacheButton.setOnClickListener(this);
        addLogRow(cacheInfo, emptyCacheButton);

        String notesInfo = "input files " + InputsStore.countNoteFiles();
        LogSender.logMessage("maintenance: notes:" + notesInfo);

        Button emptyNotesButton = null;
        // The clear-notes button is offered only while the figure cache is empty; otherwise the
        // row has text only.
        if (MapHandler.listCachedFigureNames().length == 0) {
            emptyNotesButton = new Button(this);
            emptyNotesButton.setText(AppUtils.getLocalizedString(R.string.empty_button_label));
            emptyNotesButton.setTag("emptyNotes");
            emptyNotesButton.setOnClickListener(this);
        }

        addLogRow(notesInfo, emptyNotesButton);

        String tileCacheInfo = "map tiles:" + CustomTileCache.getCacheStats().toString();
        LogSender.logMessage("maintenance: tiles:" + tileCacheInfo);

        Button emptyTilesButton = new Button(this);
        emptyTilesButton.setText(AppUtils.getLocalizedString(R.string.empty_button_label));
        emptyTilesButton.setTag("emptyTiles");
        emptyTilesButton.setOnClickListener(this);

        addLogRow(tileCacheInfo, emptyTilesButton);

        String drawingsInfo = "drawings:" + DrawingStorage.getStorageSummary();
        LogSender.logMessage("maintenance:" + drawingsInfo);

        Button emptyDrawingsButton = new Button(this);
        emptyDrawingsButton.setText(AppUtils.getLocalizedString(R.string.empty_button_label));
        emptyDrawingsButton.setTag("emptyDrawings");
        emptyDrawingsButton.setOnClickListener(this);

        // The row shows the fixed label, and the storage summary goes only to the log.
        addLogRow("drawings", emptyDrawingsButton);

        // Added last, so after each rebuild the prefix field sits at the bottom, hidden again.
        addServerPrefixField();
    }


    private void setupCheckBoxes() {
        final CheckBox locationVisibleCheckBox = findViewById(R.id.locationVisibleCheckBox);
        locationVisibleCheckBox.setText(AppUtils.getLocalizedString(R.string.location_visible_label));
        locationVisibleCheckBox.setChecked(LanmeliaApp.appState.isLocationVisible());
        locationVisibleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanmeliaApp.appState.setLocationVisible(locationVisibleCheckBox.isChecked());
            }
        });
        final CheckBox directionVisibleCheckBox = findViewById(R.id.directionVisibleCheckBox);
        directionVisibleCheckBox.setText(AppUtils.getLocalizedString(R.string.direction_visible_label));
        directionVisibleCheckBox.setChecked(LanmeliaApp.appState.isDirectionVisible());
        directionVisibleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanmeliaApp.appState.setDirectionVisible(directionVisibleCheckBox.isChecked());
            }
        });

        final CheckBox useDirectionAidCheckbox = findViewById(R.id.useDirectionAidCheckbox);
        useDirectionAidCheckbox.setText(LanmeliaApp.appState.getLocalizedString("directionAidTitle", true));
        useDirectionAidCheckbox.setChecked(LanmeliaApp.appState.isDirectionAid());
        useDirectionAidCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanmeliaApp.appState.setDirectionAid(useDirectionAidCheckbox.isChecked());
            }
        });

        if (AppUtils.isLogStackEnabled()) {
            // Set up only when the log stack is enabled; otherwise this checkbox keeps its layout
            // state and writes nothing.
            final CheckBox enableBackgroudGPSCheckbox = findViewById(R.id.enableBackgroundGPSCheckbox);
            enableBackgroudGPSCheckbox.setText(LanmeliaApp.appState.getLocalizedString("backgroundGPSTitle", true));
            enableBackgroudGPSCheckbox.setChecked(LanmeliaApp.appState.isBackgroundGps());
            enableBackgroudGPSCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LanmeliaApp.appState.setBackgroundGps(enableBackgroudGPSCheckbox.isChecked());
                }
            });
        }
    }


    private void showServerPrefixEditor() {
        // Both the dialog and the field are shown again on each qualifying tap.
        AppUtils.showAppDialog("DevTools activated", "DEV", this, this, false, false);

        final SharedPreferences prefs = getSharedPreferences("devTools", MODE_PRIVATE);

        // With no prefix stored, the field shows "production_server", so pressing Done without
        // editing stores that text, while getServerPrefix defaults to an empty string.
        String value = prefs.getString("serverPrefix", "production_server");
        serverPrefixField.setText(value);
        serverPrefixField.setWidth(500);
        serverPrefixField.setVisibility(View.VISIBLE);
        serverPrefixField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // All whitespace is stripped, so " dev 2 " becomes "dev2"; an empty result
                    // removes the key, and getServerPrefix then returns "".
                    String value = serverPrefixField.getText().toString().replaceAll("\\s", "");
                    if (!value.isEmpty()) {
                        editor.putString("serverPrefix", value);
                        editor.commit();
                        editor.apply();
                    } else {
                        editor.remove("serverPrefix");
                        editor.commit();
                        editor.apply();
                    }
                    AppUtils.showAppDialog("Server prefix saved:" + value, "DEV", MaintenanceActivity.this, MaintenanceActivity.this, false, false);
                    serverPrefixField.clearFocus();
                    LanmeliaApp.refreshServices();
                    // Runs after the commit, so the blank record that resetAuth creates reads the
                    // new prefix.
                    LanmeliaApp.getLoginManager().resetAuth();
                }
                // Returning false leaves the default Done handling in place.
                return false;
            }
        });
    }


    /**
     * Static so other classes can read the prefix without an instance; returns "" when none has
     * been saved.
     */
    public static String getServerPrefix(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("devTools", Context.MODE_PRIVATE);
        return prefs.getString("serverPrefix", "");
    }

    private void updateSpeedLabel() {
        // For example, progress 4 shows 20.
        int speed = 5 * speedSeekBar.getProgress();
        speedLabel.setText("" + speed);
    }

    private void updateTimeLabel() {
        // For example, progress 3 shows "1.5 s".
        double time = 0.5 * (double) timeSeekBar.getProgress();
        timeLabel.setText("" + time + " s");
    }


    private void updateDistanceLabel(boolean resetOnNegative) {
        int distance = getSliderValue(resetOnNegative);
        distanceLabel.setText("" + distance + " cm");
    }

    @Override
    public void onClick(final View v) {
        // Shared handler for every row button: nothing is deleted until the dialog's positive
        // button is pressed, and the tag set in populateDevTools picks the action.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Oletko varma ?");
        builder.setMessage("Tietoja poistetaan");

        builder.setPositiveButton(AppUtils.getLocalizedString(android.R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Tags are compared as strings; a tag matching none of them only rebuilds the
                // rows.
                if (v.getTag().equals("emptyQueue")) {

                    SendQueue.clear(MaintenanceActivity.this);
                    LogSender.logMessage("Queue cleared");
                } else if (v.getTag().equals("emptyFigureCache")) {
                    MapHandler.clearFigureCache();
                    LogSender.logMessage("Figure cache cleared");
                } else if (v.getTag().equals("emptyNotes")) {
                    InputsStore.deleteNoteFiles();
                    LogSender.logMessage("Notes cleared");
                } else if (v.getTag().equals("removeNextFromQueue")) {
                    LanmeliaApp.appState.apiClient.clearNext();
                    LogSender.logMessage("Next from queue removed");
                } else if (v.getTag().equals("emptyTiles")) {
                    CustomTileCache.evictOldest(-1L);
                    LogSender.logMessage("Map tiles removed");
                } else if (v.getTag().equals("emptyDrawings")) {
                    DrawingStorage.deleteAll();
                    LogSender.logMessage("Drawings storage cleared");
                }
                // Removes every row, including the prefix field, and rebuilds them so the counts
                // reflect the deletion.
                logLayout.removeAllViews();
                populateDevTools();
            }
        });

        builder.setNegativeButton(AppUtils.getLocalizedString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        this.scrollLayout = findViewById(R.id.scrollview);
        this.logLayout = findViewById(R.id.logLayout);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the progress view each time the screen returns to the foreground.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    public void openAccountDeletionPage(View v) {
        String linkUrl = AppUtils.getWebLink("deleteaccount");
        // Opens the account deletion link in a browser; nothing happens when the link is empty.
        if (!linkUrl.isEmpty()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(linkUrl));
            startActivity(intent);
        }
    }
}
