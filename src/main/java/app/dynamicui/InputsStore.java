/*
 * Persists per-session user inputs (notes, samples and geometries) as JSON strings in Android
 * SharedPreferences files. Each file name joins a common prefix, the category and a session key,
 * and holds one entry per input id. Writers (addInput, updateSessionInputs, editNote, deleteNote)
 * change those files and send a local CONTENT_CHANGED broadcast when a main activity exists, so
 * the dynamic UI can refresh. Readers (getNotes, getInputsForSession, the baseinfo queries) parse
 * the entries back, and the notes readers skip empty strings, which mark deleted notes. getNotes,
 * getNote, editNote and deleteNote all find the current session's notes file through
 * AppUtils.getSessionName, so they act on the same file.
 */
package app.dynamicui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.networking.LogSender;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InputsStore {

  // session inputs are stored as JSON strings, per session key and per category

  // storage types
  public static String CATEGORY_SAMPLES = "samples";
  /**
   * Notes are the only category read back on its own (getNotes, getNote), and the one editNote and
   * deleteNote write to.
   */
  public static String CATEGORY_NOTES = "notes";
  public static String CATEGORY_GEOMETRIES = "geometries";

  /**
   * Stores one new input for the session named in selectionMap; session_id and sessionName default
   * to "" when absent. An id that already holds a value is left untouched, so adding a note with
   * an existing note_id keeps the old entry, though the content-changed broadcast is still sent.
   * Samples and geometries get a fresh uuid on each call, so every call adds a new entry for them.
   */
  public static void addInput(Map selectionMap, String visual, String category) {
    String sessionKey = "";
    String sessionName = "";
    if (selectionMap.containsKey("session_id"))
      sessionKey = (String)selectionMap.get("session_id");
    if (selectionMap.containsKey("sessionName"))
      sessionName = (String)selectionMap.get("sessionName");
    final String storageKey = AppUtils.buildSessionKey(sessionName, sessionKey);
    
    Context ctx = LanmeliaApp.getAppContext();
    SharedPreferences settings = ctx.getSharedPreferences(storagePrefix(category) + storageKey, Context.MODE_PRIVATE);
    JSONObject results = getInputJSONObject(selectionMap, visual, category, sessionKey, sessionName);
    String storeId = getStoreId(selectionMap, category);
    // getStoreId returns "" for an unknown category; then nothing is stored and no broadcast is
    // sent.
    if (storeId.isEmpty()) {
      LogSender.logMessage("error: addInput empty storeId!! not adding to:" + category);
      return;
    }
    SharedPreferences.Editor editor = settings.edit();
    String existing = settings.getString(storeId, "");
    if (existing.isEmpty()) {
      editor.putString(storeId, results.toString());
      // commit writes to disk before returning, unlike apply.
      editor.commit();
    }
    notifyContentChanged();
  }

  /**
   * Without a main activity the broadcast is simply not sent; nothing keeps it for later.
   */
  private static void notifyContentChanged() {
    // update dynUI
    Intent broadcast = new Intent("com.lanmelia.androidapp.action.CONTENT_CHANGED");
    if (LanmeliaApp.appState.mainActivity != null)
      LocalBroadcastManager.getInstance(LanmeliaApp.appState.mainActivity).sendBroadcast(broadcast);
  }

  /**
   * Same action as notifyContentChanged, with extras telling receivers that one note changed and
   * which uuid it has.
   */
  private static void notifyNoteEdited(String noteId) {
    // update dynUI
    Intent broadcast = new Intent("com.lanmelia.androidapp.action.CONTENT_CHANGED");
    broadcast.putExtra("detail", "note_edited");
    broadcast.putExtra("note_uuid", noteId);
    if (LanmeliaApp.appState.mainActivity != null)
      LocalBroadcastManager.getInstance(LanmeliaApp.appState.mainActivity).sendBroadcast(broadcast);
  }

  /**
   * Deletes each file in the session key directory whose name contains the shared storage prefix,
   * which covers notes, samples and geometries alike since all three names start with
   * storagePrefix.
   */
  public static void deleteNoteFiles() {
    String path = AppUtils.getSessionKeyPath();
    File dir = new File(path);
    String[] arr = dir.list(new FilenameFilter() { 
        public boolean accept(File dir, String filename)
             { return filename.contains(storagePrefix(""));  }
    } );
    // dir.list returns null when the notes directory is missing or unreadable: nothing to delete.
    if (arr == null)
      return;
    for (String f : arr) {
      new File(path + "/" + f).delete();
      LogSender.logMessage("del note:" + f);
    }
  }

  /**
   * Replaces the stored inputs of one category for a session with the given array.
   **/
  public static boolean updateSessionInputs(JSONArray inputsArray, String sessionKey, String sessionName, String category) {
    // The category file is cleared first, then each element is stored under its id field, or under
    // a new uuid when that field is null or absent. A null array leaves the file empty and returns
    // true; a failing element stops the loop, the entries added so far are still committed, and
    // false is returned.
    String storageKey = AppUtils.buildSessionKey(sessionName, sessionKey);

    // samples are keyed by "id", other categories by "uuid"
    String idkey = "uuid";
    if (category == InputsStore.CATEGORY_SAMPLES) {
      idkey = "id";
    }
    else {
      idkey = "uuid";
      if (category == InputsStore.CATEGORY_GEOMETRIES)
        idkey = "uuid";
    }
    Context ctx = LanmeliaApp.getAppContext();
    SharedPreferences settings = ctx.getSharedPreferences(storagePrefix(category) + storageKey, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    // delete all stored entries first
    editor.clear();
    // apply puts the clear into the in-memory map at once, so the getString checks below read an
    // emptied file.
    editor.apply();

    if (inputsArray == null) {
      editor.commit();
      return true;
    }
    
    try {
      for (int i = 0; i < inputsArray.length(); ++i) {
        JSONObject inputObject = inputsArray.getJSONObject(i);
        String entryId;
        if (!inputObject.isNull(idkey)) {
          entryId = inputObject.getString(idkey);
        }
        else {
          entryId = AppUtils.newUuid();
        }

        String existing = settings.getString(entryId, "");
        if (existing.isEmpty()) {
          editor.putString(entryId, inputObject.toString());
          DebugLog.log("", "session: " + sessionKey + "category:" + category + " updateSessionInputs added:" + entryId + "," + inputObject.toString());
        }
      }
    }
    catch (Exception e) {
      LogSender.logMessage("updateSessionInputs() failed with:" + e.getMessage());
      editor.commit();
      return false;
    }

    editor.commit();
    return true;
  }

  /**
   * Linear search through the current session's notes, newest first; returns the first note whose
   * uuid equals noteId, or null when none matches. Notes without a uuid are skipped, and a read
   * error is logged while the scan goes on.
   */
  public static JSONObject getNote(String noteId) {
    ArrayList notes = getNotes();
    for(int i = 0; i < notes.size(); ++i) {
      JSONObject n = (JSONObject)notes.get(i);
      if (n.has("uuid")) {
        try {
          if (n.getString("uuid").equals(noteId))
            return n;
        }
        catch (JSONException e) { LogSender.logMessage("getNote(), error, exception:" + e.toString()); }
      }
    }
    return null;
  }

  /**
   * Rewrites one stored note with a new logical array and visual text, keeping its other fields,
   * then broadcasts note_edited for that id. When the note is not in the current session's file,
   * nothing is written and only a warning is logged.
   */
  public static void editNote(String noteId, JSONArray jsonLogical, String newVisual) {
    try {
      String sessionName = AppUtils.getSessionName();
      JSONObject results = getNote(noteId);
      if (results != null) {
        results.put("noteLogical", jsonLogical);
        results.put("visual", newVisual);

        Context ctx = LanmeliaApp.getAppContext();
        // The edit goes back to the file keyed by the session name, the one getNote read it from.
        SharedPreferences settings = ctx.getSharedPreferences(storagePrefix(CATEGORY_NOTES) + sessionName, Context.MODE_PRIVATE);      
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(noteId, results.toString());
        editor.commit();
        notifyNoteEdited(noteId);
      }
      else {
        LogSender.logMessage("WARNING: no note found (getNote() null) on editNote(), newVisual:" + newVisual);
      }
    }
    catch (JSONException e) {
      LogSender.logMessage("InputsStore editNote exception, e:" + e.toString());
    }
  }

  /**
   * Deletion overwrites the entry with an empty string instead of removing the key. getNotes,
   * containsUserNote and the notes part of getInputsForSession skip empty values, so the note
   * drops out of them. The delete request is then queued on the api client and the UI is told to
   * refresh.
   */
  public static void deleteNote(String uuid) {
    String sessionName = AppUtils.getSessionName();
    Context ctx = LanmeliaApp.getAppContext();
    SharedPreferences settings = ctx.getSharedPreferences(storagePrefix(CATEGORY_NOTES) + sessionName, Context.MODE_PRIVATE);      
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(uuid, "");
    editor.commit();
    // also send the deletion on
    Map nparams = AppUtils.buildDeleteNoteParams(uuid);
    LanmeliaApp.appState.apiClient.enqueue(nparams);
    notifyContentChanged();
  }

  /**
   * Seeds local storage from a report only when the app has no current session id, sessionKey is
   * non-empty and nothing is stored yet for that session. Each non-empty notes, samples or
   * extra_geometries array replaces its category file, and the UI is notified once if any was
   * written.
   */
  public static void handleReportChange(String sessionKey, JSONObject report) {
    try {
      // Passes sessionKey as the session name with an empty id, the same pairing the
      // updateSessionInputs calls below use.
      ArrayList inputs = getInputsForSession("", sessionKey);
      if (LanmeliaApp.appState.getSessionId() == null || LanmeliaApp.appState.getSessionId().isEmpty())
      if (!sessionKey.isEmpty())
        if (inputs.size() == 0) {
          boolean updated = false;
          if (!report.isNull("notes")) {
            JSONArray notes = report.getJSONArray("notes");
            if (notes.length() > 0) {
              updateSessionInputs(notes, "", sessionKey, CATEGORY_NOTES);
              updated = true;
            }
          }
          if (!report.isNull("samples")) {
            JSONArray samples = report.getJSONArray("samples");
            if (samples.length() > 0) {
              updateSessionInputs(samples, "", sessionKey, CATEGORY_SAMPLES);
              updated = true;
            }
          }
          if (!report.isNull("extra_geometries")) {
            JSONArray extraGeom = report.getJSONArray("extra_geometries");
            if (extraGeom.length() > 0) {
              updateSessionInputs(extraGeom, "", sessionKey, CATEGORY_GEOMETRIES);
              updated = true;
            }
          }
          if (updated)
            notifyContentChanged();
        }
    }
    catch (Exception e) { LogSender.logMessage("InputsStore handleReportChange exception e:" + e.toString()); }
  }

  /**
   * Counts the files in the session key directory that match the same prefix filter as
   * deleteNoteFiles.
   */
  public static int countNoteFiles() {
    String path = AppUtils.getSessionKeyPath();
    File dir = new File(path);
    String[] arr = dir.list(new FilenameFilter() { 
        public boolean accept(File dir, String filename)
             { return filename.contains(storagePrefix(""));  }
    } );
    // list returns null when the directory is missing, which counts as no files.
    return arr == null ? 0 : arr.length;
  }

  /**
   * Returns true as soon as one stored note has a generated field other than 1; notes without that
   * field do not count. A parse error ends the scan, and the method then returns false.
   */
  public static boolean containsUserNote(String sessionKey) {
    Context ctx = LanmeliaApp.getAppContext();
    SharedPreferences settings = ctx.getSharedPreferences(storagePrefix(CATEGORY_NOTES) + sessionKey + "i", Context.MODE_PRIVATE);
    Map inputs = settings.getAll();
    try {
	    for(Iterator iterator = inputs.keySet().iterator(); iterator.hasNext();) {
        String key = (String) iterator.next();
	      String value = inputs.get(key).toString();
	      if (value.equals("")) // skip deleted inputs
          continue;

        JSONObject note = new JSONObject(value);
        if (!note.isNull("generated"))
          if (note.getInt("generated") != 1)
            return true; // a note made by the user
      }
    }
    catch (Exception e) { LogSender.logMessage("containsUserNote exception:" + e.toString()); }
    return false;
  }

  /**
   * Merges the notes, samples and geometries of one session into one list, in that category order;
   * entries that fail to parse are logged and left out.
   */
  public static ArrayList getInputsForSession(String sessionId, String sessionName) {
    String storageKey = AppUtils.buildSessionKey(sessionName, sessionId);
    // The key is sanitized here, but addInput and updateSessionInputs use the key unsanitized.
    // The two match only when sanitizing leaves the key unchanged.
    storageKey = AppUtils.sanitizeFileName(storageKey);
    Context ctx = LanmeliaApp.getAppContext();
    // storageKey is sanitized as it becomes part of a file name
    SharedPreferences settings = ctx.getSharedPreferences(storagePrefix(CATEGORY_NOTES) + storageKey, Context.MODE_PRIVATE);
    SharedPreferences settings2 = ctx.getSharedPreferences(storagePrefix(CATEGORY_SAMPLES) + storageKey, Context.MODE_PRIVATE);
    SharedPreferences settings3 = ctx.getSharedPreferences(storagePrefix(CATEGORY_GEOMETRIES) + storageKey, Context.MODE_PRIVATE);
    Map inputs = settings.getAll();
    Map inputs2 = settings2.getAll();
    Map inputs3 = settings3.getAll();
    ArrayList list = new ArrayList();
    for(Iterator iterator = inputs.keySet().iterator(); iterator.hasNext();) {
      String key = (String) iterator.next();
      String value = inputs.get(key).toString();
      JSONObject entry;
      try {
        if (value.equals("")) // skip deleted inputs
          continue;
        entry = new JSONObject(value);
        list.add(entry);
      }
      catch (Exception e) {
        LogSender.logMessage("getInputsForSession exception(notes) with session:" + storageKey + " e:" + e.getLocalizedMessage() + "entry:" + value);
      }
    }
    // Unlike the notes loop, sample and geometry values are parsed without an empty check, so an
    // empty value fails to parse and is logged and skipped.
    for(Iterator iterator = inputs2.keySet().iterator(); iterator.hasNext();) {
      String key = (String) iterator.next();
      JSONObject entry;
      try {
        entry = new JSONObject(inputs2.get(key).toString());
        list.add(entry);
      }
      catch (Exception e) {
        LogSender.logMessage("getInputsForSession exception(samples) with session:" + storageKey + " e:" + e.getLocalizedMessage());
      }
    }
    for(Iterator iterator = inputs3.keySet().iterator(); iterator.hasNext();) {
      String key = (String) iterator.next();
      JSONObject entry;
      try {
        entry = new JSONObject(inputs3.get(key).toString());
        list.add(entry);
      }
      catch (Exception e) {
        LogSender.logMessage("getInputsForSession exception(geometries) with session:" + storageKey + " e:" + e.getLocalizedMessage());
      }
    }
    return list;
  }

  /**
   * Reads every note of the current session, drops empty (deleted) entries and returns the rest
   * newest first.
   */
  public static ArrayList getNotes() {
    String sess = AppUtils.getSessionName();
    Context ctx = LanmeliaApp.getAppContext();
    SharedPreferences settings = ctx.getSharedPreferences(storagePrefix(CATEGORY_NOTES) + sess, Context.MODE_PRIVATE);
    Map inputs = settings.getAll();
    ArrayList list = new ArrayList();
    for(Iterator iterator = inputs.keySet().iterator(); iterator.hasNext();) {
      String key = (String) iterator.next();
      String value = inputs.get(key).toString();
      JSONObject entry;
      try {
        if (value.isEmpty())
          continue;
        entry = new JSONObject(value);
        list.add(entry);
      }
      catch (Exception e) {
        LogSender.logMessage("getNotes exception with session:" + sess + " e:" + e.getLocalizedMessage() + " entry:" + value);
      }
    }
    ArrayList sortedList = sortNotes(list);
    return sortedList;
  }

  /**
   * Collections.sort reorders the given list in place, so the returned list is the same object.
   */
  private static ArrayList sortNotes(ArrayList notes) {
    Collections.sort(notes, new Comparator() {
        public int compare(Object arg0, Object arg1) {
          return compareNotes((JSONObject)arg0, (JSONObject)arg1);
        }			
      });
    return notes;
  }

  /**
   * Orders notes newest first: dateB.compareTo(dateA) is negative when a is later. A missing
   * dateTime stays at Date(1), one millisecond after the epoch, so such notes follow notes with
   * later dates. For example, a note at noon today sorts before one at noon yesterday, and both
   * sort before an undated note. Any exception makes the pair compare equal.
   */
  private static int compareNotes(JSONObject a, JSONObject b) {
    try {
      Date dateA = new Date(1);
      Date dateB = new Date(1);

      if (!a.isNull("dateTime"))
        dateA = AppUtils.parseDateOrEpoch(a.getString("dateTime"));
      if (!b.isNull("dateTime"))
        dateB = AppUtils.parseDateOrEpoch(b.getString("dateTime"));

      return dateB.compareTo(dateA); // reverse date order for listing
    }
    catch (Exception e) {
      LogSender.logMessage("sortNotes exception:" + e.toString());
    }
    return 0;
  }
  
  /**
   * Every storage file name starts with this prefix; with an empty suffix it is the pattern that
   * the file count and delete methods match.
   */
  private static String storagePrefix(String sfx) {
    return "NotesStorage_" + sfx;
  }

  /**
   * Chooses the entry key for addInput. Notes reuse the caller's note_id, the same value stored as
   * their uuid, which getNote matches and editNote and deleteNote use as the key. Samples and
   * geometries get a fresh uuid, and any other category yields "", which addInput rejects.
   */
  static String getStoreId(Map selectionMap, String category) {
    if (category.equals(CATEGORY_NOTES)) {
      return (String)selectionMap.get("note_id");
    }
    else {
      if (category.equals(CATEGORY_SAMPLES)) {
        return AppUtils.newUuid();
      }
      else {
        if (category.equals(CATEGORY_GEOMETRIES)) {
          return AppUtils.newUuid();
        }
        else
          return "";
      }
    }
  }

  /**
   * Builds the stored JSON for one input. Notes are marked generated 0, which containsUserNote
   * counts as a user note, and their note map entry is stored as noteLogical. Geometries keep only
   * the waypoint array. An unknown category returns null, and a failing put returns the object
   * filled up to that point.
   */
  static JSONObject getInputJSONObject(Map selectionMap, String visual, String category, String sessionKey, String sessionName) {
    JSONObject results = null;
    try {
      if (category.equals(CATEGORY_NOTES)) {
        results = new JSONObject();
        results.put("visual", visual);
        results.put("session_id", sessionKey);
        results.put("sessionName", sessionName);
        results.put("generated", 0);
        results.put("uuid", selectionMap.get("note_id"));
        results.put("dateTime", selectionMap.get("dateTime"));
        results.put("latitude", selectionMap.get("latitude"));
        results.put("longitude", selectionMap.get("longitude"));
        if (selectionMap.containsKey("note")) {
          results.put("noteLogical", selectionMap.get("note"));
        }
      }
      else {
        if (category.equals(CATEGORY_SAMPLES)) {
          // get a proper sample category
          String sampleCategory = AppUtils.getSampleTypeName(selectionMap);
          results = new JSONObject();
          results.put("id", sessionKey);
          results.put("session_id", sessionKey);
          results.put("sessionName", sessionName);
          results.put("category", sampleCategory);
          results.put("latitude", selectionMap.get("latitude"));
          results.put("longitude", selectionMap.get("longitude"));
        }
        else {
          if (category.equals(CATEGORY_GEOMETRIES)) {
            results = new JSONObject();
            results.put("waypointArray", selectionMap.get("note"));
          }
        }
      }
    }
    catch (Exception e) { LogSender.logMessage("getInputJSONObject failed:" + e.toString()); }
    return results;
  }

  /**
   * Collects the baseinfoKey value of each generated note (generated equal to 1) whose logical
   * field holds a JSON object string. With an empty thresholdKey, every such value is taken;
   * otherwise only notes whose threshold is above zero count. For keys k and t, logical
   * {"k":"a","t":"0.5"} adds "a", while t of "x" counts as 0 and is skipped. An exception stops
   * the scan and returns what was collected so far.
   */
  public static ArrayList getBaseinfoKeyValues(String baseinfoKey, String thresholdKey) {
    ArrayList itemValues = new ArrayList();
    try {
      ArrayList notes = getNotes();
      for (Iterator iterNotes = notes.iterator(); iterNotes.hasNext();) {
        JSONObject note = (JSONObject)iterNotes.next();
        if (!note.isNull("generated") && Integer.parseInt(note.getString("generated")) == 1) {
          if (!note.isNull("logical")) {
            JSONObject logical = new JSONObject(note.getString("logical"));
            if (!logical.isNull(baseinfoKey)) {
              if (!thresholdKey.isEmpty()) {
                if (!logical.isNull(thresholdKey)) {
                  double thresholdValue = 0.0;
                  try {
                    thresholdValue = logical.getDouble(thresholdKey);
                  }
                  catch (Exception e) {
                    // not a number, counts as 0
                  }
                  if (thresholdValue > 0.0) {
                    String value = logical.getString(baseinfoKey);
                    itemValues.add(value);
                  }
                }
              }
              else {
                String value = logical.getString(baseinfoKey);
                itemValues.add(value);
              }
            }
          }
        }
        else
          DebugLog.log("", " baseinfo no key value for:" + baseinfoKey);
      }
    }
    catch (Exception e) { LogSender.logMessage("getBaseinfoKeyValues() failed with:" + e.getMessage()); }
    return itemValues;
  }

  /**
   * Returns the keyValue field of each generated note whose baseinfoKey value equals noteValue, in
   * getNotes order (newest first). Duplicates are kept, and an exception stops the scan but keeps
   * the values found so far.
   */
  public static ArrayList getBaseinfoNoteValues(String baseinfoKey, String noteValue, String keyValue) {
    ArrayList itemValues = new ArrayList();
    try {
      ArrayList notes = getNotes();
      for (Iterator iterNotes = notes.iterator(); iterNotes.hasNext();) {
        JSONObject note = (JSONObject)iterNotes.next();
        if (!note.isNull("generated") && Integer.parseInt(note.getString("generated")) == 1) {
          if (!note.isNull("logical")) {
            JSONObject logical = new JSONObject(note.getString("logical"));
            if (!logical.isNull(baseinfoKey)) {
              String keyString = logical.getString(baseinfoKey);
              if (keyString.equals(noteValue)) {
                if (!logical.isNull(keyValue)) {
                  String value = logical.getString(keyValue);
                  itemValues.add(value);
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e) { LogSender.logMessage("getBaseinfoNoteValues() failed with:" + e.getMessage()); }
    return itemValues;
  }

}
