/*
 * Keeps a lasting upload queue: each packet is a string map stored as JSON in private shared
 * preferences, keyed by its sampleIdentifier or else its note_id, and sent to the packet's
 * serverUrl plus "upload/". enqueue stores a packet and calls startPosting, which takes one packet
 * from getNextPacket (note packets first) and hands it to postPacket; the static inFlight marks
 * the upload that is running. The upload callback either removes the packet and moves on to the
 * next, or clears inFlight and schedules a retry on the Handler. A listener hears the queue size
 * and whether an upload is running after each change.
 */
package com.lanmelia.androidapp.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.AppUtils;
import util.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lanmelia.androidapp.networking.LogSender.logMessage;

public class SendQueue {
    /**
     * Static, so it is shared by every SendQueue instance; non-null means an upload is running and
     * blocks startPosting.
     */
    private static HashMap inFlight = null;             // packet currently being uploaded

    /**
     * Wipes every stored packet and deletes queue files, but leaves inFlight and any scheduled
     * retry as they are.
     */
    public static void clear(Context c) {
        SharedPreferences queue = c.getSharedPreferences("SendQueueStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = queue.edit();
        editor.clear();
        editor.commit();

		AppUtils.deleteQueueFiles();

        logMessage("queue SendQueue clear()");
    }

    private SharedPreferences queueStorage = null;
    private SendQueueListener listener = null;
    private Context context = null;

    private Handler handler = null;
    /**
     * Delay in ms for the next retry after a network failure: it starts at 20000, grows by 20000
     * with each failure up to maxRetryDelay, and goes back to 20000 after any server response.
     */
    public int retryDelay = 20000;
    private final int maxRetryDelay = 180000;

    public interface SendQueueListener {
        /**
         * count is size(); retryWait is passed inFlight != null, so it is true while an upload
         * runs.
         */
        void onQueueStateChanged(int count, boolean retryWait, boolean forceUpdate);
        void onNotice(String noticeTitle, String message);
    }

    /**
     * Set only by a network failure and cleared when retryRunnable runs; while it is set,
     * startPosting returns without posting.
     */
    public boolean retryScheduled = false;

    public SendQueue(Context c) {
        context = c;
        queueStorage = c.getSharedPreferences("SendQueueStorage", Context.MODE_PRIVATE);
        // The Handler is tied to the looper of the thread that builds the queue, so retries run on
        // that thread.
        handler = new Handler();
    }

    private void notifyListener(boolean forceUpdate) {
        if (listener != null) {
            listener.onQueueStateChanged(size(), inFlight != null, forceUpdate);
        }
    }

    /**
     * Returns false only when a referenced image or file is missing from disk; true means the
     * request was started and its result arrives in the callback.
     */
    private boolean postPacket(HashMap packet) {
        // Set before any file check; when a check below fails, the caller removes the packet and
        // resets inFlight.
        inFlight = packet;
        notifyListener(false);
        // determine upload url from serverUrl + "upload/"
        String url = (String)packet.get("serverUrl") + "upload/";

        ArrayList<Pair<String, File>> files = new ArrayList(1);

        try {
            if (packet.containsKey("imagePath")) {
                File imageFile = new File((String) packet.get("imagePath"));
                if (!imageFile.exists()) {
                    logMessage("error: image not found from disk on doPost (imagePath)");
                    throw new FileNotFoundException((String) packet.get("imagePath"));
                }
                files.add(new Pair("imageFile", imageFile));
            }
        } catch (Exception e) {
            logMessage("queue imageFile doPost exception:" + e.getMessage());
            return false;
        }

        try {
            if (packet.containsKey("filePath")) {
                // A new list replaces the image list, so a packet with both imagePath and filePath
                // sends only the "file" part.
                files = new ArrayList(1);
                File file = new File((String) packet.get("filePath"));
                if (!file.exists()) {
                    logMessage("error: file not found from disk on doPost (filePath)");
                    throw new FileNotFoundException((String) packet.get("filePath"));
                }
                files.add(new Pair("file", file));
            }
        } catch (Exception e) {
            logMessage("queue file doPost exception:" + e.getMessage());
            return false;
        }

        ArrayList<Pair<String, String>> reqParams = new ArrayList();
        reqParams.add(new Pair("username", (String)packet.get("username")));
        reqParams.add(new Pair("session", (String)packet.get("sessionName")));

        if (packet.containsKey("sample_type")) {
            reqParams.add(new Pair("sample_type", (String) packet.get("sample_type")));
        }
        if (packet.containsKey("logstack_data")) {
            reqParams.add(new Pair("logstack_data", (String) packet.get("logstack_data")));
        }
        // An empty session_id is left out of the request.
        if (((String)packet.get("session_id")).length() > 0) {
            reqParams.add(new Pair("session_id", (String)packet.get("session_id")));
        }
        reqParams.add(new Pair("appVersion", (String)packet.get("appVersion")));
        reqParams.add(new Pair("devicename", (String)packet.get("devicename")));
        reqParams.add(new Pair("latitude", (String)packet.get("latitude")));
        reqParams.add(new Pair("longitude", (String)packet.get("longitude")));
        reqParams.add(new Pair("positionAccuracy", (String)packet.get("positionAccuracy")));
        // Orientation values are sent only when all three are present, and note fields only as a
        // pair.
        if (packet.containsKey("yaw") && packet.containsKey("pitch") && packet.containsKey("roll")) {
            reqParams.add(new Pair("yaw", (String) packet.get("yaw")));
            reqParams.add(new Pair("pitch", (String) packet.get("pitch")));
            reqParams.add(new Pair("roll", (String) packet.get("roll")));
        }
        reqParams.add(new Pair("dateTime", (String)packet.get("dateTime")));
        if (packet.containsKey("sampleIdentifier")) {
            reqParams.add(new Pair("sampleIdentifier", (String) packet.get("sampleIdentifier")));
        }
        if (packet.containsKey("note_id") && packet.containsKey("note")) {
            reqParams.add(new Pair("note_id", (String) packet.get("note_id")));
            reqParams.add(new Pair("note", (String) packet.get("note")));
        }
        if (packet.containsKey("data")) {
            reqParams.add(new Pair("data", (String)packet.get("data")));
        }

        WebUtils.postUploadRequest(url, reqParams, files, new RequestCallback() { // UPLOAD
            @Override
            public void onSuccess(String response) {
                handleUploadResponse(response);
                // This runs after handleUploadResponse for every reply, including quota and
                // unknown replies.
                retryDelay = 20000; // reset retry time
            }

            @Override
            public void onFailure(String error) {
                logMessage("SendQueue error: upload packet failed:" + error + " retryTime now at:" + retryDelay);
                retryScheduled = true;
                // Backoff trace: the first failure waits 20000 and sets 40000, the next waits
                // 40000, and so on; at 160000 the wait is 160000 and the delay is capped at
                // 180000, then every later failure waits 180000 and logs the cap again.
                scheduleRetry(retryDelay);
                retryDelay += 20000;
                if (retryDelay >= maxRetryDelay) {
                    retryDelay = maxRetryDelay;
                    logMessage("SendQueue reached max retry time: 180000");
                }
                // Cleared after the retry is scheduled; the retry, not this line, restarts posting
                // because retryScheduled now blocks startPosting.
                inFlight = null;
                notifyListener(true);
            }
        });

        return true;
    }

    /**
     * Clears the flag first, because startPosting returns at once while it is set.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before posting, otherwise startPosting would return at once.
            retryScheduled = false;
            startPosting();
        }
    };

    private void scheduleRetry(long msTime) {
        // Drops every pending callback and message on this handler, so only the latest retry stays
        // scheduled.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(retryRunnable, msTime);
    }

    /**
     * Success is judged by finding the packet's identifier in the reply text: sampleIdentifier, or
     * for note packets the dateTime value; the fallback string only ensures no match when neither
     * key exists.
     */
    private void handleUploadResponse(String response) {
        if (inFlight == null) {
            logMessage("queue uploadReadyHandler Queue already stopped!, response:"+response);
            notifyListener(false);
            return;
        }
        // inFlight may be null here when stop() ran before the reply came.
        String sentid = "_this_should_never_be_in_return_message_";
        if (inFlight.containsKey("sampleIdentifier"))
            sentid = (String)inFlight.get("sampleIdentifier");
        else if (inFlight.containsKey("note_id"))
            sentid = (String)inFlight.get("dateTime");
        // For example, a sampleIdentifier "abc" counts as sent if "abc" appears anywhere in the
        // reply.
        if (response.contains(sentid) ) {
            // Sending success
            removePacket(inFlight);
            logMessage("queue posting successful count:"+size());
            inFlight = null;
            // The next packet is started before the listener gets its empty notice.
            startPosting(); // startPosting - start uploading next pic
            if (listener != null) {
                listener.onNotice("","");
            }
        }
        else if (response.contains("no quota")) {
            notifyListener(true);
            // Default wait is 30000 ms; quota_sleep_time in the reply, read as a string of ms,
            // replaces it, and a JSON parse failure keeps the default.
            long quotaSleepTime = 30000;
            try {
                JSONObject sleepObj = new JSONObject(response);
                if (!sleepObj.isNull("quota_message") && listener != null) {
                    // The quota message goes to the listener with the username of the packet that
                    // was refused.
                    listener.onNotice(sleepObj.getString("quota_message"), (String)inFlight.get("username"));
                }
                if (!sleepObj.isNull("quota_sleep_time")) {
                    quotaSleepTime = Long.parseLong(sleepObj.getString("quota_sleep_time"));
                }
            } catch (JSONException e) {
                logMessage("queue error: no quota handling failed e:" + e.toString());
            }

            inFlight = null; // remove in flight, packet will be sent again!
            logMessage("queue quota fail: no quota, retrying in:"+quotaSleepTime);
            // This retry and the 5000 ms one below do not set retryScheduled, so an enqueue during
            // the wait can start posting sooner.
            scheduleRetry(quotaSleepTime);
            notifyListener(true);
            return;
        } else {
            // Other response: keep the packet in the queue and retry later
            logMessage("queue error: upload packet failed with HTTP=200 (OK) response:"+inFlight.toString()+" response:"+response);
            // retry
            inFlight = null;
            scheduleRetry(5000);
        }
        notifyListener(false);
    }

    // Adds data to queue
    public void enqueue(Map packet) {
        // The storage key is sampleIdentifier, or else note_id, the same choice removePacket
        // makes; enqueuing a packet with a key that is already stored overwrites the old packet.
        SharedPreferences.Editor editor;
        synchronized (queueStorage) {
            editor = queueStorage.edit();
        }

        JSONObject jq = new JSONObject(packet);

        // either uploading a photo-packet or a note upload packet from sampler (text only)
        Preconditions.check(packet.containsKey("sampleIdentifier") || packet.containsKey("note_id"));

        // add to storage
        if (packet.containsKey("sampleIdentifier")) {
            editor.putString((String)packet.get("sampleIdentifier"), jq.toString());
        } else if (packet.containsKey("note_id")) {
            editor.putString((String)packet.get("note_id"), jq.toString());
        }
        editor.commit();

        notifyListener(false);

        startPosting();
    }

    /**
     * Removes whatever getNextPacket would pick now and leaves inFlight alone; nothing happens if
     * that is null, such as when the queue is empty or the next packet is the pending one.
     */
    public void clearNext() {
        logMessage("Queue clearNext() called!");
        HashMap packet = getNextPacket();
        if (packet != null) {
            logMessage("clearnext packet:"+packet.toString());
            removePacket(packet);
        }
    }

    public int size() {
        synchronized (queueStorage) {
            // Counts every key in the storage, so every stored entry counts as one packet.
            return queueStorage.getAll().keySet().size();
        }
    }

    public SendQueueListener getListener() {
        return listener;
    }

    public void setListener(SendQueueListener listener) {
        this.listener = listener;
    }

    // Gets next packet from queue
    private HashMap getNextPacket() {
        // Picks the first stored packet whose JSON has a non-null note_id, or else the first key;
        // the order of getAll's keys is not specified, so "first" is not the order of enqueue.
        Set keyset;
        HashMap data = new HashMap();
        JSONObject jq;
        String packetKey = "";
        String savedData;

        synchronized (queueStorage) {
            keyset = queueStorage.getAll().keySet();
        }

        // return null if keyset empty
        if (!keyset.iterator().hasNext()) {
            return null;
        }

        // give priority to packets with note_id
        // step 1: find out if there are packets with note_id
        for (Object key : keyset) {
            // Keys are read again outside the lock, so a packet removed in between reads as "" and
            // fails to parse.
            savedData = queueStorage.getString((String)key, "");
            try {
                jq = new JSONObject(savedData);
                if (jq.isNull("note_id")) {
                    continue;
                }
                packetKey = (String) key;
                break;
            } catch (JSONException e) {
                logMessage("error: send queue; finding note packet failed" + e.getMessage());
                continue;
            }
        }

        // step 2: Check rest if none have note_id (pick first which has no note_id)
        if (packetKey.isEmpty()) {
            // Only reached when no stored packet has a note_id.
            packetKey = (String) keyset.iterator().next();
        }

        // parse data from json string
        try {
            savedData = queueStorage.getString(packetKey, "");
            jq = new JSONObject(savedData);

            Iterator<String> it = jq.keys();
            while (it.hasNext()) {
                String key = it.next();
                // getString turns every value into a string, so the map holds only strings, as
                // postPacket's casts expect.
                data.put(key, jq.getString(key));
            }

        } catch (JSONException e) {
            // After a parse failure, data keeps only the keys read so far, possibly none.
            logMessage("queue Exception in getNextPacket: " + e.getMessage());
        }

        // skip the packet MainActivity still holds as pending
        if (data.equals(MainActivity.pendingImageData)) {
            return null;
        }

        return data;
    }

    /**
     * Removes the entry under sampleIdentifier, or else note_id, and then deletes the packet's
     * image and file from disk, so the map passed in must carry the same keys that were stored.
     */
    public void removePacket(Map rmobj) {
        SharedPreferences.Editor editor;
        synchronized (queueStorage) {
            editor = queueStorage.edit();
        }

        editor = queueStorage.edit();

        if (rmobj.containsKey("sampleIdentifier")) {
            editor.remove((String) rmobj.get("sampleIdentifier"));
        } else if (rmobj.containsKey("note_id")) {
            editor.remove((String)rmobj.get("note_id"));
        }

        editor.commit();

        // deleting image!
        if (rmobj.containsKey("imagePath")) {
            AppUtils.deleteFile((String) rmobj.get("imagePath"));
        }
        if (rmobj.containsKey("filePath")) {
            AppUtils.deleteFile((String) rmobj.get("filePath"));
        }

        notifyListener(false);

        DebugLog.log("queue", "queue count:"+size());
    }

    /**
     * Posts at most one packet per call; the next one is started from handleUploadResponse after a
     * matching reply.
     */
    public void startPosting() {
        if (retryScheduled) // prevent interruptions when retrying!
            return;
        if (inFlight != null) { // do not reattempt queue post if data is uploading currently
            notifyListener(false);
            logMessage("queue startPosting() - already sending...");
            return;
        }

        notifyListener(false); // in case notifications wrong during last startup...

        // An empty queue returns after telling the listener, so a zero count still reaches the UI.
        if (size() == 0) { // nothing to send...
            return;
        }

        HashMap dataobj = getNextPacket();

        // A packet whose image or file is gone is dropped for good rather than retried; a null
        // from getNextPacket posts nothing.
        if (dataobj != null && !postPacket(dataobj)) { // removes item from queue if posting fails
            logMessage("doPost() failed! removing packet from queue");
            inFlight = null;
            removePacket(dataobj);
        }
        DebugLog.log("queue", "queue startPosting count:"+size());
    }

    /**
     * Asks WebUtils to stop and forgets the running upload; a retry already on the handler still
     * runs later.
     */
    public void stop() {
        WebUtils.stopSendQueue();
        inFlight = null;
    }
}
