/*
 * Runs a batch of tile-download tasks (ConfigTileProvider.MapEvent) on the AsyncTask thread pool
 * while a progress dialog shows. Call init, then show: show starts the first 16 tasks. Each
 * finished task reports back through onEvent, which updates the progress and starts more when
 * fewer than 4 are running. When nothing is left pending or running, onEvent dismisses the dialog
 * and calls the listener. cancel stops running tasks and makes later events be ignored.
 */
package com.lanmelia.androidapp.map;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;

import java.util.ArrayList;

public class TileDownloadManager implements MapEventListener {


    public interface TileDownloadListener {
        public void onFinished();
    }

    private MapTileDownloadActivity activity = null;
    private TileDownloadListener listener = null;
    /**
     * Same list object the caller passed to init, so it is drained in place.
     */
    private ArrayList pendingTiles = null;
    private ArrayList runningTasks = null;
    /**
     * A float, so the progress ratio is not rounded by integer division.
     */
    private float totalTiles = 0;
    private ProgressDialog progressDialog = null;


    /**
     * Starts tasks from the head of the queue and moves each into runningTasks. When fewer than
     * maxNumberOfTasks are pending, it starts just one. For example, 20 pending gives 16 now, and
     * a later call with 4 pending starts 1.
     */
    private void startTasks(int maxNumberOfTasks) {

        if(pendingTiles.size() == 0) {
            return;
        }

        if(pendingTiles.size() >= maxNumberOfTasks) {

            for (int i = 0; i < maxNumberOfTasks; i++) {
                ConfigTileProvider.MapEvent t = (ConfigTileProvider.MapEvent)pendingTiles.get(0);
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                pendingTiles.remove(0);
                runningTasks.add(t);
            }
        } else {

            startTasks(1);
        }
    }


    @Override
    public void onEvent(ConfigTileProvider.MapEvent e) {

        synchronized (this) {

            // Null after cancel or after completion, so events that arrive late are dropped.
            if(pendingTiles == null) {
                return;
            }

            runningTasks.remove(e);

            DebugLog.log("", "tileDownloadComplete:"+e.x+","+e.y+" count left:"+ pendingTiles.size());

            // Measures tasks started, not tasks finished. With a total of 100 and 30 pending, the
            // bar reads 70.
            float startedShare = (totalTiles - pendingTiles.size())/totalTiles;
            int progress = (int)(startedShare*100f);
            progressDialog.setProgress(progress);

            if(pendingTiles.size() > 0) {

                // start more tasks once fewer than 4 are running
                if (runningTasks.size() < 4) {
                    startTasks(16);
                }

            } else if(runningTasks.size() == 0) {

                pendingTiles = null;
                runningTasks = null;
                progressDialog.dismiss();
                progressDialog = null;

                if(listener != null) {
                    listener.onFinished();
                }
            }
        }
    }

    void init(ArrayList pendingTiles, MapTileDownloadActivity activity, TileDownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.pendingTiles = pendingTiles;
        // Captured once. The progress math divides by this total.
        this.totalTiles = pendingTiles.size();

        this.progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage(AppUtils.getLocalizedString(R.string.common_map_dialog_promt_fetching_tiles)+"...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);

        runningTasks = new ArrayList(4);
    }

    void show() {
        progressDialog.setProgress(0);
        progressDialog.show();

        startTasks(16);
    }

    /**
     * Clearing pendingTiles first makes onEvent ignore any callbacks from the cancelled tasks. The
     * listener is not notified, and the dialog is dismissed only when runningTasks exists.
     */
    void cancel() {
        pendingTiles = null;
        if(runningTasks != null) {
            for (Object t : runningTasks) {
                ConfigTileProvider.MapEvent task = (ConfigTileProvider.MapEvent) t;
                task.cancel(true);
            }
            runningTasks.clear();

            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
