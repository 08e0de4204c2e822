/*
 * A drop-down list of session names that merges names saved locally for each user with sessions
 * fetched from the server. syncSessionsFromServer posts a request; storeServerList stores the
 * response and useServerSessions parses it into serverSessions. showList positions the container
 * and calls getList, which rebuilds sessionEntries (local names newest first, then server
 * sessions) and the adapter from them. Tapping a row passes its entry to setSessionName, which
 * hands it to MainActivity. saveSessionName keeps the local names as one separator-joined string
 * capped at five names.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import util.Preconditions;

import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container (child view) for session name list
 */
public class SessionNameListView extends LinearLayout {
    /**
     * Rows in display order; list positions index into it directly, so it must be rebuilt together
     * with the adapter.
     */
    private ArrayList sessionEntries = new ArrayList(100);
    private Context context;
    /**
     * Null until useServerSessions parses a successful response; getList adds no server rows while
     * it is null.
     */
    private JSONArray serverSessions = null;
    private LinearLayout listContainer = null;
    private ListView listView  = null;
    private MainActivity mainActivity = null;
    private SharedPreferences prefs = null;
    private String[] savedNames = null; // saved in this.getList() and on each save, [oldest ... newest]
    private final int maxSessions = 5;
    private final String separator = "####";
    /**
     * The raw response last parsed by useServerSessions, used to skip parsing identical data
     * again.
     */
    private String serverListData = "";
    /**
     * Local names joined with the separator, each name followed by one, e.g. "a####b####"; null
     * after a flush save.
     */
    private String savedNamesRaw = null;

    public SessionNameListView(Context context, MainActivity mainActivity) {
        super(context);
        this.context = context;
        this.mainActivity = mainActivity;
        this.listContainer = new LinearLayout(context);
        this.listView = new ListView(context);
        this.listView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.listView.setBackgroundColor(0xffffffff);
        this.listView.setPadding(this.listView.getPaddingLeft(), this.listView.getPaddingTop(), this.listView.getPaddingRight(), dpToPx(7));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // position matches the sessionEntries index because getList builds the adapter
                // strings in the same order.
                SessionEntry item = (SessionEntry)sessionEntries.get(position);
                if (!item.sessionName.isEmpty())
                    setSessionName(item);
            }
        });

        this.listContainer.addView(this.listView);
        this.addView(this.listContainer);
        this.listContainer.setVisibility(View.GONE);
        // The username must not be empty, since it keys the preferences.
        Preconditions.check(LanmeliaApp.getLoginManager().getUsername().isEmpty(), false);
        // Local names live in a preference file named per user, so different logins keep separate
        // lists.
        this.prefs = this.context.getSharedPreferences("sessionNames" + LanmeliaApp.getLoginManager().getUsername(), Context.MODE_PRIVATE);
    }

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    private void storeServerList(String data) {
        SharedPreferences prefs = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername()+"serverSessionList", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sessionListData", data);
        editor.commit();
        // Parses only when the response is non-empty and differs from the one parsed last.
        if (!data.isEmpty() && !data.equals(this.serverListData))
            useServerSessions();
    }

    private void getList() {
        savedNames = null;
        savedNamesRaw = "";
        this.sessionEntries.clear();
        synchronized (prefs) { // Use local prefs and convert to array.
            savedNamesRaw = prefs.getString("sessionNames", "");
            // split drops trailing empty strings, and an empty store yields a single empty name
            // that the loop below skips.
            savedNames = savedNamesRaw.split(separator);
        }
        for (int i = savedNames.length-1; i>=0; i--) { // reversed to display current session on top, previous on bottom
            String name = savedNames[i];
            if (name != null && !name.isEmpty()) {
                SessionEntry e = new SessionEntry();
                e.sessionName = name;
                e.location = null;

                // HTML can be used in the display text
                e.displayText = Html.fromHtml("&#9997; ") + e.sessionName;
                this.sessionEntries.add(e);
            }
        }

        // Server sessions follow the local names. An item missing name or time_iso8601, or with an
        // unparseable timestamp, is logged and left out; a bad location only leaves location null.
        if (this.serverSessions != null) {
            for (int i=0; i<this.serverSessions.length(); i++) {
                try {
                    SessionEntry e = new SessionEntry();
                    JSONObject post = this.serverSessions.getJSONObject(i);
                    String name = post.getString("name");
                    String isoTimeStr = post.getString("time_iso8601");
                    e.sessionName = name;
                    try {
                        if (post.has("location"))
                            e.location = post.getJSONObject("location");
                    } catch (Exception ee) {}

                    Date stamp = AppUtils.parseIsoTimestamp(isoTimeStr);
                    e.displayText = name + " / " + DateFormat.getDateFormat(this.context).format(stamp);
                    this.sessionEntries.add(e);
                } catch (Exception ee) {
                    DebugLog.log("sessionnamelist", "failed to parse item:"+ee.toString());
                }
            }
        }

        // An empty list hides the container through setListWidth.
        if (this.sessionEntries.size() == 0)
            this.setListWidth(0);

        ArrayList strings = new ArrayList();
        for (SessionEntry e: (ArrayList<SessionEntry>)this.sessionEntries)
            strings.add(e.displayText);

        // Update the field list
        ArrayAdapter listAdapter = new ArrayAdapter(this.context, R.layout.session_list_text_view, strings);
        this.listView.setAdapter(listAdapter);
    }

    /** Put session name from the list to main edittext */
    private void setSessionName(SessionEntry entry) {
        this.clearFocus();
        boolean isServerSession = false;
        try {
            // An entry counts as a server session when any server item has the same name, even if
            // the tap was on the local copy.
            if (this.serverSessions != null) {
                for (int i = 0; i < this.serverSessions.length(); i++) {
                    JSONObject post = this.serverSessions.getJSONObject(i);
                    String name = post.getString("name");
                    if (name.equals(entry.sessionName)) {
                        isServerSession = true;
                    }
                }
            }
        } catch (Exception ee) {
            LogSender.logMessage("sessionname list setSessionName exception:"+ee.toString());
        }

        // Allow reusing old stand name location in names from lists.
        LatLng location = null;
        try {
            if (entry.location != null)
                location = new LatLng(entry.location.getDouble("latitude"), entry.location.getDouble("longitude"));
        } catch (Exception ee) {
            LogSender.logMessage("ERROR when trying to get location for setSessionName, session:"+entry.sessionName+" e:"+ee.toString());
        }

        // The second argument is true only for names not found among the server sessions.
        this.mainActivity.submitSession(entry.sessionName, !isServerSession, location);
    }

    /**
     * Always hides the container; the width is applied only when it is positive.
     */
    public void setListWidth(int width) {
        this.listContainer.setVisibility(GONE);
        if (width > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.listContainer.getLayoutParams();
            params.width = width;
            this.listContainer.setLayoutParams(params);
        }
    }

    public void showList(int width) {
        try {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, dpToPx(160));
            p.topMargin = dpToPx(3.65f);
            // The left margin is the list width plus 6 dp.
            p.leftMargin = width + dpToPx(6);
            this.listContainer.setLayoutParams(p);

            this.listContainer.setVisibility(GONE);
            this.listContainer.setAlpha(0.9f);
            this.listContainer.setVisibility(VISIBLE);
            // Rebuilt on every show so that local saves and newer server data appear; it may hide
            // the container again when there are no entries.
            this.getList();

            if (width > 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.listContainer.getLayoutParams();
                params.width = width;
                this.listContainer.setLayoutParams(params);
            }
        } catch (Exception ee) {
            LogSender.logMessage("getList() error in SessionNameListView: " + ee.toString());
        }
    }

    public void saveSessionName(String name) {
        try {
            if( name != null && !name.isEmpty() && this.context != null) {
                // Removing an existing copy first moves a reused name to the newest position
                // instead of duplicating it. Names are matched whole, with the separator on both
                // sides, so saving "b" leaves "ab" in place.
                String entries = this.separator + this.savedNamesRaw;
                // E.g. with raw "a####b####", saving "a" turns entries "####a####b####" into
                // "####b####". After the leading separator is stripped and the name appended, the
                // result is "b####a####".
                entries = entries.replace(this.separator+name+this.separator, this.separator);
                // The count comes from the split taken when the list was last read, or at the last
                // save.
                if (this.savedNames.length >= maxSessions)
                    entries = entries.replace(this.separator+this.savedNames[0]+this.separator, this.separator);
                savedNamesRaw = entries.substring(this.separator.length());
                if (this.savedNamesRaw.isEmpty())
                    this.savedNamesRaw = name+this.separator;
                else
                    this.savedNamesRaw += name+this.separator;
                // Re-split so that the next save evicts against the updated count and the correct
                // oldest entry.
                this.savedNames = this.savedNamesRaw.split(this.separator);
                // Saving the name "flush" keeps it in savedNames but writes null, which
                // SharedPreferences treats as removing the key, so the next getList reads an empty
                // list.
                if (name.equals("flush"))
                    this.savedNamesRaw = null;

                SharedPreferences.Editor editor = null;
                synchronized (this.prefs) {
                    editor = this.prefs.edit();
                }
                editor.putString("sessionNames", this.savedNamesRaw);
                // apply writes to disk asynchronously, but SharedPreferences updates its in-memory
                // copy at once, so a getList right after sees the new name.
                editor.apply();
            }
            this.clearFocus();
        }
        catch (Exception ee) {
            LogSender.logMessage("Error in saveSessionName(): "+ee.toString());
        }
    }

    public void syncSessionsFromServer() {
        Handler timer = new Handler();
        // Runs after 100 ms on the thread whose Looper this Handler is bound to; the callbacks
        // only log a failure or store the response.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList pairs = new ArrayList();
                    pairs.add(new Pair("username", LanmeliaApp.getLoginManager().getUsername()));
                    WebUtils.postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl()+"mobile/getSessionList/", pairs, new RequestCallback() {
                        @Override
                        public void onFailure(String error) {
                            DebugLog.log("SessionNameList", "Session name list fetch error:"+error);
                        }

                        @Override
                        public void onSuccess(String data) {
                            storeServerList(data);
                        }
                    });
                }
                catch (Exception ee) {
                    LogSender.logMessage("Session name list server sync failed:"+ee.toString());
                }
            }
        }, 100);
    }

    public void useServerSessions() {
        // Reads back what storeServerList wrote, so sessions cached by an earlier run are used
        // before a new fetch returns.
        SharedPreferences prefs = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "serverSessionList", 0);
        String serverListDataStr = prefs.getString("sessionListData", "");
        this.serverListData = serverListDataStr;

        if(!serverListDataStr.isEmpty()) {
            try {
                JSONObject response = new JSONObject(serverListDataStr);
                String status = response.getString("status");
                // Only a response with status success replaces serverSessions; any other status
                // leaves the previous array in place.
                if (status.equals("success")) {
                    JSONObject data = response.getJSONObject("data");
                    this.serverSessions = data.getJSONArray("sessions");
                }
            } catch (JSONException e) {
                LogSender.logMessage("useSessionsFromServer() Session name list response parsing error:" + e.getMessage());
            }
        }
    }

    /**
     * One list row: the name submitted on tap, the text shown, and an optional server location
     * object holding latitude and longitude.
     */
    private class SessionEntry {
        public String sessionName;
        public String displayText;
        public JSONObject location;
    }
}
