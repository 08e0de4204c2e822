/*
 * Stand-in for the Lanmelia measurement server (<server address>/trest/estima/), which cannot be had.
 * A small HTTP server on 127.0.0.1 that answers every call the app makes from its data file (users,
 * parcels, note menu, tile layers) and from what the app uploads, all kept in one data folder:
 *   data.json (copied from stubs/server/data.json when missing), uploads/<user>/<session>/ (one JSON
 *   file per sample or note, plus its image), client.log (the app's log).
 * Args: port, data folder. The app reaches it through the maintenance screen's server address
 * (devTools/serverPrefix), e.g. http://127.0.0.1:8080. Start command: README, "Measurement server stand-in".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeasurementServer {
    static final String BASE = "/trest/estima/";
    static JSONObject defaultVisual;
    static File dir;
    static JSONObject data;
    static final Map<String, JSONObject> tasks = new HashMap<>();

    record FilePart(String name, byte[] bytes) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args[1]);
        File file = new File(dir, "data.json");
        if (!file.exists()) {
            dir.mkdirs();
            Files.copy(Paths.get("stubs/server/data.json"), file.toPath());
        }
        data = new JSONObject(Files.readString(file.toPath()));
        defaultVisual = new JSONObject("{\"line_color\":[255,255,230,0],\"line_width\":4,\"fill_color\":[50,255,230,0]}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", MeasurementServer::handle);
        server.start();
        System.out.println("Measurement server stand-in on http://127.0.0.1:" + args[0] + BASE + ", data in " + dir.getAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> f = new HashMap<>();
            Map<String, FilePart> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), f, files);
            else if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), f);
            String user = f.getOrDefault("username", "").trim().toLowerCase();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + BASE;
            p = p.startsWith(BASE) ? p.substring(BASE.length()) : "-";
            if (p.equals("mobileLogin/")) json(ex, login(user, f, base));
            else if (p.equals("mobileClientLog/")) json(ex, clientLog(f));
            else if (p.equals("upload/")) json(ex, upload(user, f, files));
            else if (p.equals("mobilepoll/")) json(ex, poll(user, f));
            else if (p.equals("getui/")) json(ex, ok(menu(f.get("lang"))));
            else if (p.equals("mobile/getSessionList/")) json(ex, sessions(user));
            else if (p.equals("mobile/getParcelList/")) json(ex, parcelList(user));
            else if (p.equals("getFigureData/")) json(ex, figureData(user, f.get("parcel_id"), ex.getRequestHeaders().getFirst("Accept-Language")));
            else if (p.equals("mobile/importparcelbyquerymobile/")) json(ex, importParcel(new String(body, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("Lanmelia-Username")));
            else if (p.matches("mobile/celerystatus/[^/]+/status/")) json(ex, taskStatus(p.split("/")[2]));
            else if (p.equals("mobile/geometrySync/")) json(ex, geometrySync(user, f));
            else if (p.startsWith("tiles/")) tile(ex, p.split("/"));
            else if (p.matches("register/|deleteaccount/|buysamples/")) page(ex, p, user, f.getOrDefault("password", ""));
            else send(ex, 404, "text/plain", "Not found".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, error(e.toString()));
        }
        System.out.println(ex.getRequestMethod() + " " + p + " -> " + ex.getResponseCode());
    }

    // ---- mobileLogin/: loginV2 (password checked, token issued) and loginV2_noauth (basics, or the user's data)

    static JSONObject login(String user, Map<String, String> f, String base) throws Exception {
        JSONObject d = new JSONObject().put("mobilestrings", data.get("mobilestrings"));
        JSONObject links = new JSONObject();
        for (Iterator<String> it = data.getJSONObject("links").keys(); it.hasNext(); ) {
            String k = it.next(), url = base + data.getJSONObject("links").getString(k);
            links.put(k, new JSONObject().put("fi", url).put("default", url));
        }
        d.put("links", links);
        String action = f.getOrDefault("action", "");
        boolean auth = action.equals("loginV2");
        if (!auth && !action.equals("loginV2_noauth")) return error("Unknown action " + action);
        if (!auth && user.isEmpty()) return ok(d);
        JSONObject u = users().optJSONObject(user);
        if (u == null || auth && !u.getString("password").equals(f.get("password")))
            return error(auth ? "Wrong username or password" : "Unknown user " + user);
        if (auth) {
            u.put("token", UUID.randomUUID().toString());
            save();
            d.put("mobileAuthToken", u.getString("token"));
        }
        JSONArray maps = new JSONArray();
        for (int i = 0; i < data.getJSONArray("maps").length(); i++) {
            JSONObject m = new JSONObject(data.getJSONArray("maps").getJSONObject(i).toString());
            maps.put(m.put("url", base + m.getString("url")));
        }
        d.put("customer_type", u.optString("customer_type")).put("features", u.optJSONArray("features") == null ? new JSONArray() : u.getJSONArray("features"))
                .put("maps", maps).put("sample_quality", data.get("sample_quality"));
        if (u.has("gps_settings")) d.put("gps_settings", u.get("gps_settings"));
        if (u.has("quota_samples")) d.put("quota", quota(user, u, uploads(user)));
        return ok(d);
    }

    static JSONObject quota(String user, JSONObject u, List<JSONObject> uploads) throws Exception {
        int limit = u.getInt("quota_samples"), used = 0;
        for (JSONObject r : uploads) if (r.getString("kind").equals("sample")) used++;
        JSONObject q = new JSONObject().put("samples_total", limit).put("samples_used", used).put("samples_left", Math.max(0, limit - used));
        if (used >= limit) q.put("quota_message", "The sample quota of " + user + " (" + limit + " samples) is used up.");
        return q;
    }

    static JSONObject clientLog(Map<String, String> f) throws Exception {
        String entry = "--- " + Instant.now() + " user=" + f.get("user") + " appVersion=" + f.get("appVersion") + "\n" + f.getOrDefault("message", "") + "\n";
        Files.writeString(new File(dir, "client.log").toPath(), entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new JSONObject().put("status", "success");
    }

    // ---- upload/: a sample (sampleIdentifier + imageFile) or a note / deletion (note_id + note), stored per user and session

    static JSONObject upload(String user, Map<String, String> f, Map<String, FilePart> files) throws Exception {
        JSONObject u = users().optJSONObject(user);
        String sampleId = f.get("sampleIdentifier"), noteId = f.get("note_id"), sid = f.getOrDefault("session_id", "");
        if (u == null) return error("Unknown user " + user);
        if (sampleId == null && noteId == null) return error("Neither sampleIdentifier nor note_id given");
        List<JSONObject> all = uploads(user);
        File userDir = new File(dir, "uploads/" + safe(user));
        File sessionDir = new File(userDir, sid.isEmpty() ? "name_" + safe(f.getOrDefault("session", "")) : "id_" + safe(sid));
        String id = sampleId != null ? "sample-" + safe(sampleId) : "note-" + safe(noteId);
        JSONObject rec = new JSONObject(f).put("received", Instant.now().toString());
        JSONObject answer = new JSONObject().put("status", "success").put("dateTime", f.get("dateTime"));
        if (sampleId != null) {
            boolean known = false;
            for (JSONObject r : all) known |= sampleId.equals(r.optString("sampleIdentifier", null));
            JSONObject q = u.has("quota_samples") ? quota(user, u, all) : new JSONObject();
            if (!known && q.has("quota_message"))
                return error("no quota").put("quota_message", q.getString("quota_message")).put("quota_sleep_time", "60000");
            rec.put("kind", "sample").put("category", f.containsKey("sample_type") ? f.get("sample_type") : category(f));
            answer.put("sampleIdentifier", sampleId);
        } else {
            rec.put("kind", "note");
            answer.put("note_id", noteId);
            File[] old = userDir.listFiles();  // an edit or deletion replaces the note wherever it was
            for (int i = 0; old != null && i < old.length; i++) new File(old[i], id + ".json").delete();
        }
        sessionDir.mkdirs();
        for (Map.Entry<String, FilePart> e : files.entrySet()) {
            String name = id + "-" + safe(e.getValue().name());
            Files.write(new File(sessionDir, name).toPath(), e.getValue().bytes());
            rec.put(e.getKey(), name);
        }
        Files.writeString(new File(sessionDir, id + ".json").toPath(), rec.toString(2));
        return answer;
    }

    /* the sample type from the camera angles, by the same ranges the app uses */
    static String category(Map<String, String> f) {
        try {
            double pitch = Double.parseDouble(f.get("pitch")), roll = Double.parseDouble(f.get("roll"));
            if ((pitch >= 170 || pitch <= -170) && roll >= -10 && roll <= 10) return "canopy";
            if (roll <= -70) return "basal";
            if (pitch < 15 && pitch >= -15 && roll <= 15 && roll >= -15) return "areamarker";
            if (pitch >= 75 && pitch <= 118 && roll <= 10 && roll >= -10) return pitch > 95 ? "height" : "width";
        } catch (RuntimeException e) {
            // no angles: invalid
        }
        return "invalid";
    }

    static List<JSONObject> uploads(String user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        File[] sessionDirs = new File(dir, "uploads/" + safe(user)).listFiles(File::isDirectory);
        for (int i = 0; sessionDirs != null && i < sessionDirs.length; i++)
            for (File j : sessionDirs[i].listFiles((d, n) -> n.endsWith(".json"))) out.add(new JSONObject(Files.readString(j.toPath())));
        return out;
    }

    static JSONArray note(JSONObject r) throws Exception {
        return new JSONArray(r.optString("note", "[]"));
    }

    static boolean deleted(JSONArray note) {
        for (int i = 0; i < note.length(); i++) if (note.optJSONObject(i) != null && note.optJSONObject(i).optBoolean("delete")) return true;
        return false;
    }

    // ---- mobilepoll/: the report of a session, computed from its uploads

    static JSONObject poll(String user, Map<String, String> f) throws Exception {
        String sid = f.getOrDefault("session_id", ""), name = f.getOrDefault("session", "");
        List<JSONObject> in = new ArrayList<>();
        for (JSONObject r : uploads(user))
            if (sid.isEmpty() ? r.optString("session_id").isEmpty() && r.optString("session").equals(name) : r.optString("session_id").equals(sid)) in.add(r);
        JSONObject fig = sid.isEmpty() ? null : figure(sid);
        if (!sid.isEmpty() && fig == null && in.isEmpty()) return error("No session with session_id " + sid);
        if (fig != null) name = fig.getString("name");
        Map<String, Integer> counts = new TreeMap<>();
        JSONArray notes = new JSONArray(), samples = new JSONArray();
        StringBuilder noteList = new StringBuilder();
        int trails = 0, drawings = 0, sampleCount = 0;
        double trailKm = 0, logstackLength = 0;
        for (JSONObject r : in) {
            JSONObject item = new JSONObject().put("session_id", sid).put("sessionName", r.optString("session")).put("dateTime", r.optString("dateTime"))
                    .put("latitude", r.optString("latitude")).put("longitude", r.optString("longitude"));
            if (r.getString("kind").equals("sample")) {
                sampleCount++;
                counts.merge(r.getString("category"), 1, Integer::sum);
                if (r.has("logstack_data")) logstackLength += new JSONObject(r.getString("logstack_data").startsWith("{") ? r.getString("logstack_data") : "{}").optDouble("logstack_length", 0);
                samples.put(item.put("id", r.getString("sampleIdentifier")).put("category", r.getString("category")));
                continue;
            }
            JSONArray note = note(r);
            JSONObject first = note.optJSONObject(0) == null ? new JSONObject() : note.getJSONObject(0);
            if (deleted(note)) continue;
            if (first.has("waypoints")) {
                trails++;
                JSONArray w = first.getJSONArray("waypoints");
                for (int i = 1; i < w.length(); i++)
                    trailKm += km(w.getJSONObject(i - 1).getDouble("lat"), w.getJSONObject(i - 1).getDouble("long"), w.getJSONObject(i).getDouble("lat"), w.getJSONObject(i).getDouble("long"));
            } else if (first.has("drawing")) drawings++;
            else {
                String visual = visual(note);
                noteList.append("<li>").append(visual).append("</li>");
                notes.put(item.put("uuid", r.getString("note_id")).put("visual", visual).put("generated", 0).put("noteLogical", note.toString()));
            }
        }
        StringBuilder html = new StringBuilder("<h3>" + esc(name) + "</h3><table><tr><th>Sample type</th><th>Count</th></tr>");
        counts.forEach((k, v) -> html.append("<tr><td>").append(esc(k)).append("</td><td>").append(v).append("</td></tr>"));
        html.append("</table><p>Notes: ").append(notes.length()).append("</p><ul>").append(noteList).append("</ul>");
        html.append(String.format(Locale.US, "<p>Trails: %d (%.2f km), drawings: %d", trails, trailKm, drawings));
        if (counts.containsKey("logstack")) html.append(String.format(Locale.US, ", log stacks: %d (%.1f m)", counts.get("logstack"), logstackLength));
        html.append("</p>");
        String line = in.isEmpty() ? "" : "samples: " + sampleCount + ", notes: " + notes.length();
        JSONObject report = new JSONObject().put("session_id", sid).put("session_name", name).put("onelineReport", line).put("htmlreport", html.toString());
        String required = f.getOrDefault("required", "");
        if (required.contains("notesList")) report.put("notes", notes);
        if (required.contains("samplesList")) report.put("samples", samples);
        return new JSONObject().put("status", "success").put("data", report.toString());
    }

    /* a note's text: menu names and the visual values of its selections, from the note menu */
    static String visual(JSONArray note) throws Exception {
        List<String> lines = new ArrayList<>();
        JSONArray menu = data.getJSONObject("menu").getJSONArray("menustructure");
        for (int i = 0; i < note.length(); i++) {
            JSONObject o = note.optJSONObject(i);
            List<String> parts = new ArrayList<>();
            String head = "";
            for (Iterator<String> it = o == null ? new JSONObject().keys() : o.keys(); it.hasNext(); ) {
                String k = it.next(), v = o.optString(k);
                JSONObject sel = find(menu, k);
                if (k.equals("path")) {
                    List<String> names = new ArrayList<>();
                    for (String id : v.split("/")) names.add(find(menu, id) == null ? id : find(menu, id).optString("visual_name", id));
                    head = "<b>" + esc(String.join("/", names)) + "</b> ";
                } else if (k.equals("image")) parts.add("(image)");
                else if (sel == null || sel.optJSONArray("logical_values") == null) parts.add(esc(v));
                else {
                    int idx = -1;
                    for (int j = 0; j < sel.getJSONArray("logical_values").length(); j++) if (sel.getJSONArray("logical_values").getString(j).equals(v)) idx = j;
                    parts.add(esc(sel.optString("visual_title", k)) + ": " + esc(idx < 0 ? v : sel.getJSONArray("visual_values").optString(idx, v)));
                }
            }
            lines.add(head + String.join(", ", parts));
        }
        return String.join("<br>", lines);
    }

    static JSONObject find(Object node, String id) {
        if (node instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) if (find(a.opt(i), id) != null) return find(a.opt(i), id);
        } else if (node instanceof JSONObject o) {
            return id.equals(o.optString("id")) ? o : find(o.opt("selections"), id);
        }
        return null;
    }

    static JSONObject menu(String lang) throws Exception {
        JSONObject menu = new JSONObject(data.getJSONObject("menu").toString());
        JSONArray entries = menu.getJSONArray("menustructure");
        for (int i = 0; i < entries.length(); i++) entries.getJSONObject(i).put("lang", lang == null ? "en" : lang);
        return menu;
    }

    // ---- mobile/getSessionList/: the user's sessions from the uploads, newest first

    static JSONObject sessions(String user) throws Exception {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject r : uploads(user)) {
            String name = r.optString("session");
            if (!name.isEmpty() && (!latest.containsKey(name) || r.optString("dateTime").compareTo(latest.get(name).optString("dateTime")) > 0)) latest.put(name, r);
        }
        List<JSONObject> list = new ArrayList<>(latest.values());
        list.sort(Comparator.comparing((JSONObject r) -> r.optString("dateTime")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject r : list)
            out.put(new JSONObject().put("name", r.getString("session")).put("time_iso8601", r.optString("dateTime"))
                    .put("location", new JSONObject().put("latitude", r.optDouble("latitude", 0)).put("longitude", r.optDouble("longitude", 0))));
        return ok(new JSONObject().put("sessions", out));
    }

    // ---- parcels: getParcelList, getFigureData, importparcelbyquerymobile + celerystatus

    static List<JSONObject> parcels(String user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = data.getJSONArray("parcels");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optString("owner", user).equals(user)) out.add(all.getJSONObject(i));
        return out;
    }

    static JSONObject figure(String sessionId) throws Exception {
        JSONArray all = data.getJSONArray("parcels");
        for (int i = 0; i < all.length(); i++) {
            JSONArray figs = all.getJSONObject(i).getJSONArray("figures");
            for (int j = 0; j < figs.length(); j++) if (figs.getJSONObject(j).getString("session_id").equals(sessionId)) return figs.getJSONObject(j);
        }
        return null;
    }

    static JSONObject parcelList(String user) throws Exception {
        if (!users().has(user)) return error("Unknown user " + user);
        JSONArray out = new JSONArray();
        for (JSONObject pa : parcels(user)) out.put(new JSONObject().put("parcel_id", pa.getString("parcel_id")).put("parcel_name", pa.getString("parcel_name")));
        return ok(out);
    }

    static JSONObject figureData(String user, String parcelId, String lang) throws Exception {
        JSONArray all = data.getJSONArray("parcels");
        for (int i = 0; i < all.length(); i++) {
            JSONObject pa = all.getJSONObject(i);
            if (!pa.getString("parcel_id").equals(parcelId)) continue;
            if (!users().has(user) || !pa.optString("owner", user).equals(user)) return new JSONObject().put("status", "noaccess");
            JSONArray figures = new JSONArray();
            for (int j = 0; j < pa.getJSONArray("figures").length(); j++) {
                JSONObject fig = pa.getJSONArray("figures").getJSONObject(j);
                JSONArray ring = fig.getJSONArray("polygons").getJSONArray(0);
                double lat = 0, lng = 0, area = 0;
                for (int k = 0; k < ring.length(); k++) {
                    lat += ring.getJSONArray(k).getDouble(0) / ring.length();
                    lng += ring.getJSONArray(k).getDouble(1) / ring.length();
                }
                for (int r = 0; r < fig.getJSONArray("polygons").length(); r++)  // later rings are holes
                    area += (r == 0 ? 1 : -1) * ringArea(fig.getJSONArray("polygons").getJSONArray(r), lat);
                area = Math.round(area / 100) / 100.0;  // hectares
                figures.put(new JSONObject().put("name", fig.getString("name")).put("session_id", fig.getString("session_id"))
                        .put("center", new JSONArray().put(lat).put(lng)).put("area", area).put("polygons", fig.getJSONArray("polygons"))
                        .put("visual", fig.optJSONObject("visual") == null ? defaultVisual : fig.getJSONObject("visual"))
                        .put("basedata_html", "<b>" + esc(fig.getString("name")) + "</b> " + area + " ha"));
            }
            return new JSONObject().put("status", "ok").put("figure_group_id", parcelId).put("figure_group_name", pa.getString("parcel_name"))
                    .put("figures", figures).put("menus", menu(lang == null ? null : lang.split("[-,;]")[0]));
        }
        return error("No parcel with parcel_id " + parcelId);
    }

    /* square metres of a ring of [lat,lng] points, on a local flat projection */
    static double ringArea(JSONArray ring, double lat0) throws Exception {
        double sum = 0, mx = 111320 * Math.cos(Math.toRadians(lat0)), my = 110540;
        for (int i = 0; i < ring.length(); i++) {
            JSONArray a = ring.getJSONArray(i), b = ring.getJSONArray((i + 1) % ring.length());
            sum += a.getDouble(1) * mx * b.getDouble(0) * my - b.getDouble(1) * mx * a.getDouble(0) * my;
        }
        return Math.abs(sum) / 2;
    }

    static JSONObject importParcel(String body, String user) throws Exception {
        JSONObject req = new JSONObject(body);
        JSONArray pos = req.getJSONObject("query").getJSONArray("position");
        String taskId = UUID.randomUUID().toString();
        tasks.put(taskId, new JSONObject().put("user", user == null ? "" : user).put("lat", pos.getDouble(0)).put("lng", pos.getDouble(1))
                .put("name", req.optString("parcel_name")).put("due", System.currentTimeMillis() + 3000));
        return ok(new JSONObject().put("task_id", taskId));
    }

    static JSONObject taskStatus(String taskId) throws Exception {
        JSONObject t = tasks.get(taskId), task = new JSONObject().put("status", "SUCCESS");
        if (t == null) task.put("result", new JSONObject().put("status", "error").put("msg", "No task with task_id " + taskId));
        else if (System.currentTimeMillis() < t.getLong("due")) task.put("status", "PENDING");
        else {
            if (!t.has("result")) t.put("result", createParcel(t));
            task.put("result", t.get("result"));
        }
        return new JSONObject().put("task", task);
    }

    /* the user's parcel at the position, or a new one: a square of 100 m around it */
    static JSONObject createParcel(JSONObject t) throws Exception {
        String user = t.getString("user");
        double lat = t.getDouble("lat"), lng = t.getDouble("lng");
        if (!users().has(user)) return new JSONObject().put("status", "error").put("msg", "Unknown user " + user);
        if (Math.abs(lat) > 85 || Math.abs(lng) > 180) return new JSONObject().put("status", "error").put("msg", "No parcel at this position");
        for (JSONObject pa : parcels(user))
            for (int j = 0; j < pa.getJSONArray("figures").length(); j++)
                if (inside(pa.getJSONArray("figures").getJSONObject(j).getJSONArray("polygons").getJSONArray(0), lat, lng))
                    return new JSONObject().put("status", "ok").put("parcel_id", pa.getString("parcel_id")).put("parcel_name", pa.getString("parcel_name"));
        double dLat = 50 / 110540.0, dLng = 50 / (111320 * Math.cos(Math.toRadians(lat)));
        String id = "p-" + UUID.randomUUID().toString().substring(0, 8);
        String name = t.getString("name").isEmpty() ? String.format(Locale.US, "Parcel %.5f, %.5f", lat, lng) : t.getString("name");
        JSONArray ring = new JSONArray();
        for (double[] c : new double[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) ring.put(new JSONArray().put(lat + c[0] * dLat).put(lng + c[1] * dLng));
        JSONObject fig = new JSONObject().put("name", name).put("session_id", id + "-1").put("polygons", new JSONArray().put(ring));
        data.getJSONArray("parcels").put(new JSONObject().put("parcel_id", id).put("parcel_name", name).put("owner", user).put("figures", new JSONArray().put(fig)));
        save();
        return new JSONObject().put("status", "ok").put("parcel_id", id).put("parcel_name", name);
    }

    static boolean inside(JSONArray ring, double lat, double lng) throws Exception {
        boolean in = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double yi = ring.getJSONArray(i).getDouble(0), xi = ring.getJSONArray(i).getDouble(1);
            double yj = ring.getJSONArray(j).getDouble(0), xj = ring.getJSONArray(j).getDouble(1);
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    // ---- mobile/geometrySync/: the user's drawings (uploaded as notes) with a point in the box

    static JSONObject geometrySync(String user, Map<String, String> f) throws Exception {
        JSONArray box = new JSONArray(f.getOrDefault("bbox", "[0,0,0,0]")), out = new JSONArray();
        double lat1 = Math.min(box.getDouble(0), box.getDouble(2)), lat2 = Math.max(box.getDouble(0), box.getDouble(2));
        double lng1 = Math.min(box.getDouble(1), box.getDouble(3)), lng2 = Math.max(box.getDouble(1), box.getDouble(3));
        for (JSONObject r : "drawing".equals(f.get("type")) ? uploads(user) : new ArrayList<JSONObject>()) {
            JSONArray note = r.getString("kind").equals("note") ? note(r) : new JSONArray();
            JSONArray points = note.optJSONObject(0) == null ? null : note.getJSONObject(0).optJSONArray("drawing");
            if (points == null || points.length() == 0 || deleted(note)) continue;
            JSONArray latLngs = new JSONArray();
            boolean inBox = false;
            for (int i = 0; i < points.length(); i++) {
                double lat = points.getJSONObject(i).getDouble("lat"), lng = points.getJSONObject(i).getDouble("long");
                inBox |= lat >= lat1 && lat <= lat2 && lng >= lng1 && lng <= lng2;
                latLngs.put(new JSONObject().put("lat", lat).put("lng", lng));
            }
            if (inBox) out.put(new JSONObject().put("uuid", r.getString("note_id")).put("type", "drawing")
                    .put("color", points.getJSONObject(0).opt("color")).put("latLngs", latLngs));
        }
        return ok(new JSONObject().put("geometries", out));
    }

    // ---- tiles/<layer>/<z>/<x>/<y>.png: a plain tile, shaded as a checkerboard so tiles can be told apart

    static void tile(HttpExchange ex, String[] p) throws Exception {
        JSONObject layer = null;
        for (int i = 0; i < data.getJSONArray("maps").length(); i++)
            if (p.length == 5 && data.getJSONArray("maps").getJSONObject(i).getString("id").equals(p[1])) layer = data.getJSONArray("maps").getJSONObject(i);
        if (layer == null || !p[4].endsWith(".png")) {
            send(ex, 404, "text/plain", "No such tile".getBytes());
            return;
        }
        int x = Integer.parseInt(p[3]), y = Integer.parseInt(p[4].replace(".png", ""));
        BufferedImage img = new BufferedImage(layer.getInt("tileX"), layer.getInt("tileY"), BufferedImage.TYPE_INT_RGB);
        Color c = Color.decode(layer.optString("color", "#5a8f4b"));
        Graphics2D g = img.createGraphics();
        g.setColor(((x + y) & 1) == 0 ? c : c.brighter());
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(c.darker());
        g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    // ---- web pages behind links: register (creates a user), deleteaccount, buysamples (quota, HTTP auth)

    static void page(HttpExchange ex, String p, String user, String password) throws Exception {
        String form = "<form method=\"post\"><p>Username <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                + "<p><button>" + (p.equals("register/") ? "Register" : "Delete account") + "</button></p></form>";
        JSONObject u = users().optJSONObject(user);
        String msg;
        if (p.equals("buysamples/")) {  // the app answers the HTTP auth of this page with the user's name and password
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String[] cred = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[] {"", ""};
            u = users().optJSONObject(cred[0].toLowerCase());
            if (u == null || cred.length < 2 || !u.getString("password").equals(cred[1])) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"samples\"");
                send(ex, 401, "text/html; charset=utf-8", "<p>Sign in needed.</p>".getBytes());
                return;
            }
            JSONObject q = u.has("quota_samples") ? quota(cred[0].toLowerCase(), u, uploads(cred[0].toLowerCase())) : null;
            msg = (q == null ? "No sample quota applies to " + esc(cred[0]) + "." : "Samples used: " + q.getInt("samples_used") + " of " + q.getInt("samples_total") + ".")
                    + " This stand-in server sells no samples.";
        } else if (!ex.getRequestMethod().equals("POST")) msg = form;
        else if (p.equals("register/")) {
            if (!user.matches("[a-z0-9._-]+") || password.isEmpty()) msg = "Give a username (a-z, 0-9, . _ -) and a password." + form;
            else if (u != null) msg = "The username " + esc(user) + " is taken." + form;
            else {
                users().put(user, new JSONObject(data.getJSONObject("new_user").toString()).put("password", password));
                save();
                msg = "Account " + esc(user) + " created.<script>if (window.Android) Android.informUsername('" + user + "');</script>";
            }
        } else if (u == null || !u.getString("password").equals(password)) msg = "Wrong username or password." + form;
        else {
            users().remove(user);
            save();
            Path uploads = new File(dir, "uploads/" + safe(user)).toPath();
            if (Files.exists(uploads)) Files.walk(uploads).sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
            msg = "Account " + esc(user) + " and its uploads deleted.";
        }
        send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>Measurement server stand-in</h3>" + msg + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers

    static JSONObject users() throws Exception {
        return data.getJSONObject("users");
    }

    static void save() throws Exception {
        Files.writeString(new File(dir, "data.json").toPath(), data.toString(2));
    }

    static JSONObject ok(Object d) throws Exception {
        return new JSONObject().put("status", "success").put("data", d);
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void parseForm(String s, Map<String, String> f) {
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static void multipart(byte[] body, String boundary, Map<String, String> f, Map<String, FilePart> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 1 < body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (filename == null) f.put(name, new String(content, StandardCharsets.UTF_8));
            else files.put(name, new FilePart(filename, content));
            pos = next;
        }
    }

    static String attribute(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("; " + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void json(HttpExchange ex, JSONObject o) throws IOException {
        json(ex, 200, o);
    }

    static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
