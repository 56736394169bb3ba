/*
 * Stand-in replacement for the app's backend server, which cannot be had. It speaks the protocol
 * the app uses (shared/server.md): one JSON POST endpoint, the "fun" key picks the operation, and
 * every answer is HTTP 200 with a compact one-line body; failures are encoded per operation, some
 * as a bare "fail" body, others as {"result":"fail"}. State is kept in memory: users, their tags,
 * places and settings, shares, queued messages and pedometer days. Every answer is computed from
 * what was posted before. E-mails are not sent: generated passwords go to an outbox that tests read.
 * Repeated posts (the app retries a request up to 3 times) leave the same state as one post.
 */
package io.renlatra.tag.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BackendServer {

    /** Operations whose callers test for a body of exactly "fail"; all others get {"result":"fail"}. */
    private static final Set<String> BARE_FAIL = Set.of("loginWithOther", "getUserInfo", "updateGcmId",
            "saveYokyData", "disownSharedTag", "declineSharingTag");
    private static final String FAIL = "{\"result\":\"fail\"}";
    private static final String SUCCESS = "{\"result\":\"success\"}";
    private static final long RESET_REPEAT_MS = 10_000, DAY_MS = 86_400_000L;
    private static final int MAX_RESETS_PER_DAY = 5;

    private static class User {
        long id;
        String token, email, name = "", signInType = "email", signInUserId = "", password, createdBy;
        boolean everLoggedIn;
        int enableCGPS = -1, forceSound = 1;
        JSONArray locations = new JSONArray(), yokyList = new JSONArray();
        JSONObject pedo;                                            // autoTarget, height, weight, note1?, note2?
        final TreeMap<Integer, JSONObject> pedoDays = new TreeMap<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>(); // androidId -> {deviceNum, gcmId}
        final List<Long> pwResets = new ArrayList<>();
        String lastResetDevice;
        final List<JSONObject> queue = new ArrayList<>();           // message data, oldest first
    }

    private static class Share {
        User owner;
        int tagId;
        String tagName, email, state = "pending";                   // pending, accepted, stopping
    }

    private final int requestedPort;
    private HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1001;
    private final Map<Long, User> byId = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>(), byToken = new HashMap<>(), byOther = new HashMap<>();
    private final List<Share> shares = new ArrayList<>();
    private final Map<String, List<String>> outbox = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private boolean printMail;                                      // set when run alone by main()

    /** @param port the port to listen on at 127.0.0.1; 0 picks any free port (see {@link #port()}). */
    public BackendServer(int port) {
        this.requestedPort = port;
    }

    public synchronized BackendServer start() throws IOException {
        if (http != null) return this;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", exchange -> {
            String reply;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                reply = "POST".equals(exchange.getRequestMethod()) ? handle(buf.toString(StandardCharsets.UTF_8)) : FAIL;
            } catch (Exception e) {
                reply = FAIL;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        return this;
    }

    public void stop() {
        HttpServer h;
        synchronized (this) { // not held while a request in flight waits for this lock
            h = http;
            http = null;
        }
        if (h != null) h.stop(0);
    }

    /** The port actually listened on (after start()). */
    public synchronized int port() {
        return http.getAddress().getPort();
    }

    /** The value to put in AppUtils.serverUrl; any path is served. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/tag/";
    }

    /** Passwords "e-mailed" to this address by newUser / sendPassword, oldest first. */
    public synchronized List<String> outbox(String email) {
        return new ArrayList<>(outbox.getOrDefault(lower(email), List.of()));
    }

    /** Texts posted with saveFeedback, oldest first. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The stored account as a login reply would give it (a copy), or null when no such e-mail. */
    public synchronized JSONObject account(String email) {
        User u = byEmail.get(lower(email));
        try {
            return u == null ? null : accountJson(u, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Answers one posted body; the result is the response body. */
    synchronized String handle(String body) {
        JSONObject req;
        try {
            req = new JSONObject(body);
        } catch (Exception e) {
            return "fail";
        }
        String fun = req.optString("fun");
        try {
            String reply = dispatch(fun, req);
            if (reply != null) return reply;
        } catch (Exception e) {
            // a missing or malformed field: the operation's own failure answer
        }
        return BARE_FAIL.contains(fun) ? "fail" : FAIL;
    }

    /** Returns the answer, or null for the operation's failure answer. */
    private String dispatch(String fun, JSONObject req) throws Exception {
        switch (fun) {
            case "checkUser": return checkUser(req);
            case "newUser": return newUser(req);
            case "sendPassword": return sendPassword(req);
            case "loginWithOther": return loginWithOther(req);
            case "logout": return logout(req);
            case "saveFeedback": return saveFeedback(req);
            case "foundOtherDevice": return foundOtherDevice(req);
        }
        User u = auth(req);
        if (u == null) return null;
        switch (fun) {
            case "getUserInfo": return login(u, req);
            case "updateGcmId": return SUCCESS;
            case "saveYokyData": return saveYokyData(u, req);
            case "savePedoData": return savePedoData(u, req);
            case "startShareTag": return startShareTag(u, req);
            case "rejectShareTag": return rejectShareTag(u, req);
            case "stopSharingTag": return stopSharingTag(u, req);
            case "disownSharedTag": return disownSharedTag(u, req);
            case "declineSharingTag": return declineSharingTag(u, req);
            case "stopSharingTagConfirmation": return stopSharingTagConfirmation(u, req);
            case "updateTagDetailsToParent": return updateTagDetailsToParent(u, req);
            case "updateTagDetailsToChild": return updateTagDetailsToChild(u, req);
            case "getMessages": return getMessages(u);
            default: return null;
        }
    }

    // ---- account and session ----

    private String checkUser(JSONObject req) throws Exception {
        User u = byEmail.get(lower(req.optString("email")));
        if (u == null) return null;
        if (u.password == null) return "{\"result\":\"forgetPassword\"}"; // a Facebook/Google account without a password yet
        if (!u.password.equals(req.optString("pw"))) return null;
        return login(u, req);
    }

    private String newUser(JSONObject req) throws Exception {
        String email = lower(req.optString("email"));
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return null;
        User u = byEmail.get(email);
        if (u != null) {
            // The same phone repeating its request before anyone signed in gets the same answer.
            boolean repeat = !u.everLoggedIn && u.createdBy != null && u.createdBy.equals(deviceKey(req));
            return repeat ? newUserReply(u) : "{\"result\":\"duplicate\"}";
        }
        u = createUser(email, emailName(email));
        u.createdBy = deviceKey(req);
        setPassword(u);
        noteDevice(u, req);
        return newUserReply(u);
    }

    private String newUserReply(User u) throws Exception {
        return new JSONObject().put("gidaUserId", String.valueOf(u.id)).put("userToken", u.token)
                .put("email", u.email).put("name", u.name).put("signInType", u.signInType).toString();
    }

    private String sendPassword(JSONObject req) throws Exception {
        User u = byEmail.get(lower(req.optString("email")));
        if (u == null) return "{\"result\":\"noexist\"}";
        long now = System.currentTimeMillis();
        u.pwResets.removeIf(t -> now - t >= DAY_MS);
        if (!u.pwResets.isEmpty() && now - u.pwResets.get(u.pwResets.size() - 1) < RESET_REPEAT_MS
                && deviceKey(req) != null && deviceKey(req).equals(u.lastResetDevice)) {
            return SUCCESS;                                          // a repeat of the same request
        }
        if (u.pwResets.size() >= MAX_RESETS_PER_DAY) return "{\"result\":\"toomanypwreset\"}";
        u.pwResets.add(now);
        u.lastResetDevice = deviceKey(req);
        setPassword(u);
        return SUCCESS;
    }

    private String loginWithOther(JSONObject req) throws Exception {
        String type = req.optString("signInType"), otherId = req.optString("signInUserId");
        String email = lower(req.optString("email")), name = req.optString("name");
        if (type.isEmpty() || otherId.isEmpty()) return null;
        User u = byOther.get(type + ":" + otherId);
        if (u == null) {
            u = email.isEmpty() ? null : byEmail.get(email);
            if (u == null) {
                if (email.isEmpty()) return null;
                u = createUser(email, name.isEmpty() ? emailName(email) : name);
            }
            byOther.put(type + ":" + otherId, u);
        }
        u.signInType = type;
        u.signInUserId = otherId;
        if (u.name.isEmpty() && !name.isEmpty()) u.name = name;
        return login(u, req);
    }

    private String logout(JSONObject req) throws Exception {
        User u = byId.get(parseLong(req.optString("gidaUserId")));
        if (u == null || (req.has("userToken") && !u.token.equals(req.optString("userToken")))) return null;
        String device = req.optString("androidId");
        if (!req.has("userToken") && !u.devices.containsKey(device)) return null;
        u.devices.remove(device);
        return SUCCESS;
    }

    /** The full-account answer of checkUser, loginWithOther and getUserInfo. */
    private String login(User u, JSONObject req) throws Exception {
        u.everLoggedIn = true;
        noteDevice(u, req);
        // Pending shares come with the account as shareRequests, so their queued messages go.
        u.queue.removeIf(m -> "startShareTag".equals(m.optString("appAction")));
        return accountJson(u, req).toString();
    }

    private JSONObject accountJson(User u, JSONObject req) throws Exception {
        JSONObject a = new JSONObject().put("name", u.name).put("email", u.email).put("signInType", u.signInType)
                .put("signInUserId", u.signInUserId).put("gidaUserId", String.valueOf(u.id)).put("userToken", u.token);
        if (req != null && req.has("deviceNum")) a.put("deviceNum", req.optInt("deviceNum"));
        a.put("enableCGPS", u.enableCGPS);
        if (u.locations.length() > 0) a.put("locations", copy(u.locations));
        a.put("yokyList", copy(u.yokyList));
        JSONArray requests = new JSONArray();
        for (Share s : shares) {
            if (s.email.equals(u.email) && s.state.equals("pending")) requests.put(shareRequest(s, true));
        }
        if (requests.length() > 0) a.put("shareRequests", requests);
        if (u.pedo != null) {
            JSONObject p = new JSONObject(u.pedo.toString());
            JSONArray days = new JSONArray();
            for (JSONObject d : u.pedoDays.descendingMap().values()) days.put(new JSONObject(d.toString()));
            a.put("pedometer", p.put("pedoEntries", days));       // newest first: the app reads from the end
        }
        return a.put("forceSound", u.forceSound);
    }

    // ---- user data ----

    private String saveYokyData(User u, JSONObject req) throws Exception {
        if (req.has("name")) u.name = req.getString("name");
        if (req.has("enableCGPS")) u.enableCGPS = req.getInt("enableCGPS");
        if (req.has("forceSound")) u.forceSound = req.getInt("forceSound");
        u.locations = req.has("locations") ? copy(req.getJSONArray("locations")) : new JSONArray();
        if (req.has("yokyList")) {
            JSONArray tags = new JSONArray();
            JSONArray posted = req.getJSONArray("yokyList");
            for (int i = 0; i < posted.length(); i++) {
                JSONObject tag = new JSONObject(posted.getJSONObject(i).toString());
                JSONObject by = tag.optJSONObject("sharedBy");
                if (by != null) {
                    // A shared copy is kept only while its share lasts; holding it accepts the request.
                    Share s = findShare(byToken.get(by.optString("sharedByUserToken")), tag.optInt("tagId", -1), u.email);
                    if (s == null) continue;
                    if (s.state.equals("pending")) {
                        s.state = "accepted";
                        dropShareRequestMessage(u, s);
                    }
                }
                tags.put(tag);
            }
            u.yokyList = tags;
        }
        return SUCCESS;
    }

    private String savePedoData(User u, JSONObject req) throws Exception {
        JSONObject p = new JSONObject().put("autoTarget", req.getInt("autoTarget"))
                .put("height", req.getInt("height")).put("weight", req.getInt("weight"));
        for (String k : new String[] {"note1", "note2"}) if (req.has(k)) p.put(k, req.getString(k));
        JSONArray days = req.optJSONArray("pedoEntries");
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            u.pedoDays.put(d.getInt("dayId"), new JSONObject(d.toString()));
        }
        u.pedo = p;
        return SUCCESS;
    }

    private String saveFeedback(JSONObject req) {
        String text = req.optString("feedback");
        if (text.isEmpty()) return null;
        // A repeat of the last text is the same post arriving again.
        if (feedback.isEmpty() || !feedback.get(feedback.size() - 1).equals(text)) feedback.add(text);
        return SUCCESS;
    }

    // ---- sharing ----

    private String startShareTag(User owner, JSONObject req) throws Exception {
        String email = lower(req.getString("email"));
        int tagId = req.getInt("tagId");
        if (email.isEmpty() || email.equals(owner.email)) return null;
        Share s = findShare(owner, tagId, email);
        if (s == null) {
            s = new Share();
            s.owner = owner;
            s.tagId = tagId;
            s.email = email;
            shares.add(s);
        }
        s.tagName = req.optString("tagName");
        User to = byEmail.get(email);
        if (to == null) return "{\"result\":\"sentRequest\"}";   // kept as pending until that e-mail has an account
        if (s.state.equals("pending")) enqueue(to, shareRequest(s, false));
        JSONObject entry = new JSONObject().put("email", email).put("name", to.name);
        JSONObject tag = ownTag(owner, tagId);
        if (tag != null && indexOfEmail(tag.optJSONArray("sharedWith"), email) < 0) {
            if (!tag.has("sharedWith")) tag.put("sharedWith", new JSONArray());
            tag.getJSONArray("sharedWith").put(new JSONObject(entry.toString()));
        }
        return new JSONObject().put("result", "success").put("email", email).put("name", to.name).toString();
    }

    private String rejectShareTag(User u, JSONObject req) throws Exception {
        Share s = shareToMe(u, req);
        if (s == null) return null;
        removeShare(s);
        enqueue(s.owner, new JSONObject().put("appAction", "rejectShareTag").put("tagId", String.valueOf(s.tagId))
                .put("email", u.email));
        return SUCCESS;
    }

    private String stopSharingTag(User owner, JSONObject req) throws Exception {
        int tagId = req.getInt("tagId");
        String email = lower(req.getString("email"));
        Share s = findShare(owner, tagId, email);
        User to = byEmail.get(email);
        if (s == null || to == null || s.state.equals("pending")) {
            // Never accepted: ended at once, and a bare "fail" tells the app to drop the row itself.
            if (s != null) removeShare(s);
            else removeSharedWith(owner, tagId, email);
            return "fail";
        }
        s.state = "stopping";                                       // ends with stopSharingTagConfirmation
        enqueue(to, ownerNotice("stopSharingTag", s, email));
        return SUCCESS;
    }

    private String disownSharedTag(User owner, JSONObject req) throws Exception {
        int tagId = req.getInt("tagId");
        for (Share s : new ArrayList<>(shares)) {
            if (s.owner != owner || s.tagId != tagId) continue;
            User to = byEmail.get(s.email);
            if (to != null && !s.state.equals("pending")) enqueue(to, ownerNotice("disownSharedTag", s, s.email));
            removeShare(s);
        }
        JSONArray emails = req.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) removeSharedWith(owner, tagId, lower(emails.getString(i)));
        return SUCCESS;
    }

    private String declineSharingTag(User u, JSONObject req) throws Exception {
        User owner = sharer(req);
        if (owner == null) return null;
        Share s = findShare(owner, req.getInt("tagId"), u.email);
        if (s == null) {
            removeSharedCopy(u, owner, req.getInt("tagId"));
            return SUCCESS;
        }
        removeShare(s);
        enqueue(owner, recipientNotice("declineSharingTag", s, u));
        return SUCCESS;
    }

    private String stopSharingTagConfirmation(User u, JSONObject req) throws Exception {
        Share s = shareToMe(u, req);
        if (s == null) return null;
        removeShare(s);
        enqueue(s.owner, recipientNotice("stopSharingTagConfirmation", s, u));
        return SUCCESS;
    }

    // ---- locations and messages ----

    private String updateTagDetailsToParent(User u, JSONObject req) throws Exception {
        Share s = shareToMe(u, req);
        if (s == null || s.state.equals("pending")) return null;
        JSONObject msg = location(new JSONObject().put("appAction", "updateTagDetailsToParent")
                .put("tagId", String.valueOf(s.tagId)), req);
        enqueue(s.owner, msg);
        storeLocation(s.owner.token, s.tagId, req);
        return SUCCESS;
    }

    private String updateTagDetailsToChild(User owner, JSONObject req) throws Exception {
        int tagId = req.getInt("tagId");
        JSONArray emails = req.getJSONArray("emails");
        for (int i = 0; i < emails.length(); i++) {
            Share s = findShare(owner, tagId, lower(emails.getString(i)));
            User to = s == null ? null : byEmail.get(s.email);
            if (to == null || !s.state.equals("accepted")) continue;
            enqueue(to, location(new JSONObject().put("appAction", "updateTagDetailsToChild")
                    .put("sharedByGidaUserId", String.valueOf(owner.id)).put("sharedByUserToken", owner.token)
                    .put("tagId", String.valueOf(tagId)), req));
        }
        storeLocation(owner.token, tagId, req);
        return SUCCESS;
    }

    private String foundOtherDevice(JSONObject req) throws Exception {
        String token = req.getString("token");
        int tagId = Integer.parseInt(req.getString("tagId"));
        User owner = byToken.get(token);
        if (owner == null) return null;
        JSONObject msg = location(new JSONObject().put("appAction", "deviceFound")
                .put("tagId", String.valueOf(tagId)).put("token", token), req);
        enqueue(owner, msg);
        for (Share s : shares) {                                    // people the tag is shared with see it too
            User to = byEmail.get(s.email);
            if (s.owner == owner && s.tagId == tagId && to != null && s.state.equals("accepted")) {
                enqueue(to, new JSONObject(msg.toString()));
            }
        }
        storeLocation(token, tagId, req);
        return SUCCESS;
    }

    private String getMessages(User u) throws Exception {
        JSONArray msgs = new JSONArray();
        for (int i = u.queue.size() - 1; i >= 0; i--) {            // newest first: the app reads from the end
            msgs.put(new JSONObject().put("gidauserid", String.valueOf(u.id)).put("data", u.queue.get(i)));
        }
        u.queue.clear();
        return new JSONObject().put("msgs", msgs).toString();
    }

    // ---- helpers ----

    private User auth(JSONObject req) throws Exception {
        User u = byId.get(parseLong(req.optString("gidaUserId")));
        if (u == null || !u.token.equals(req.optString("userToken"))) return null;
        noteDevice(u, req);
        return u;
    }

    private User createUser(String email, String name) throws Exception {
        User u = new User();
        u.id = nextId++;
        do {
            u.token = String.valueOf(random.nextLong() & Long.MAX_VALUE);
        } while (u.token.equals("0") || byToken.containsKey(u.token));
        u.email = email;
        u.name = name;
        byId.put(u.id, u);
        byEmail.put(email, u);
        byToken.put(u.token, u);
        for (Share s : shares) {                                    // invitations sent before the account existed
            if (s.email.equals(email) && s.state.equals("pending")) enqueue(u, shareRequest(s, false));
        }
        return u;
    }

    private void setPassword(User u) {
        String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 10; i++) pw.append(chars.charAt(random.nextInt(chars.length())));
        u.password = pw.toString();
        outbox.computeIfAbsent(u.email, k -> new ArrayList<>()).add(u.password);
        if (printMail) System.out.println("mail to " + u.email + ": password " + u.password);
    }

    private void noteDevice(User u, JSONObject req) throws Exception {
        String androidId = req.optString("androidId");
        if (androidId.isEmpty()) return;
        JSONObject d = u.devices.computeIfAbsent(androidId, k -> new JSONObject());
        if (req.has("deviceNum")) d.put("deviceNum", req.optInt("deviceNum"));
        if (req.has("gcmId")) d.put("gcmId", req.optString("gcmId"));
    }

    private static String deviceKey(JSONObject req) {
        return req.has("androidId") ? req.optString("androidId") + "/" + req.optString("deviceNum") : null;
    }

    private Share findShare(User owner, int tagId, String email) {
        for (Share s : shares) if (s.owner == owner && s.tagId == tagId && s.email.equals(email)) return s;
        return null;
    }

    /** The share named by sharedByGidaUserId, sharedByUserToken and tagId, addressed to u. */
    private Share shareToMe(User u, JSONObject req) throws Exception {
        User owner = sharer(req);
        return owner == null ? null : findShare(owner, req.getInt("tagId"), u.email);
    }

    private User sharer(JSONObject req) throws Exception {
        User owner = byId.get(parseLong(req.optString("sharedByGidaUserId")));
        return owner != null && owner.token.equals(req.optString("sharedByUserToken")) ? owner : null;
    }

    /** SharedTag JSON: a shareRequests entry, or (as message) a startShareTag message with a string tagId. */
    private static JSONObject shareRequest(Share s, boolean forAccount) throws Exception {
        JSONObject j = forAccount ? new JSONObject() : new JSONObject().put("appAction", "startShareTag");
        return j.put("sharedByGidaUserId", String.valueOf(s.owner.id)).put("sharedByEmail", s.owner.email)
                .put("sharedByUserToken", s.owner.token).put("sharedTagName", s.tagName == null ? "" : s.tagName)
                .put("sharedByName", s.owner.name).put("tagId", forAccount ? (Object) s.tagId : String.valueOf(s.tagId));
    }

    private static JSONObject ownerNotice(String action, Share s, String recipientEmail) throws Exception {
        return new JSONObject().put("appAction", action).put("sharedByGidaUserId", String.valueOf(s.owner.id))
                .put("sharedByUserToken", s.owner.token).put("tagId", String.valueOf(s.tagId))
                .put("email", recipientEmail).put("name", s.owner.name);
    }

    private static JSONObject recipientNotice(String action, Share s, User recipient) throws Exception {
        return new JSONObject().put("appAction", action).put("tagId", String.valueOf(s.tagId))
                .put("email", recipient.email).put("name", recipient.name);
    }

    /** Ends a share: its row, the owner's sharedWith entry, the recipient's copy and queued request go. */
    private void removeShare(Share s) throws Exception {
        shares.remove(s);
        removeSharedWith(s.owner, s.tagId, s.email);
        User to = byEmail.get(s.email);
        if (to != null) {
            removeSharedCopy(to, s.owner, s.tagId);
            dropShareRequestMessage(to, s);
        }
    }

    private void dropShareRequestMessage(User to, Share s) {
        to.queue.removeIf(m -> "startShareTag".equals(m.optString("appAction"))
                && s.owner.token.equals(m.optString("sharedByUserToken")) && String.valueOf(s.tagId).equals(m.optString("tagId")));
    }

    private void removeSharedWith(User owner, int tagId, String email) throws Exception {
        JSONObject tag = ownTag(owner, tagId);
        JSONArray list = tag == null ? null : tag.optJSONArray("sharedWith");
        for (int i; list != null && (i = indexOfEmail(list, email)) >= 0; ) list.remove(i);
        if (list != null && list.length() == 0) tag.remove("sharedWith");
    }

    private void removeSharedCopy(User u, User owner, int tagId) {
        for (int i = u.yokyList.length() - 1; i >= 0; i--) {
            JSONObject tag = u.yokyList.optJSONObject(i);
            JSONObject by = tag == null ? null : tag.optJSONObject("sharedBy");
            if (by != null && tag.optInt("tagId", -1) == tagId && owner.token.equals(by.optString("sharedByUserToken"))) {
                u.yokyList.remove(i);
            }
        }
    }

    private static JSONObject ownTag(User owner, int tagId) {
        for (int i = 0; i < owner.yokyList.length(); i++) {
            JSONObject tag = owner.yokyList.optJSONObject(i);
            if (tag != null && !tag.has("sharedBy") && tag.optInt("tagId", -1) == tagId) return tag;
        }
        return null;
    }

    private static int indexOfEmail(JSONArray list, String email) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && lower(o.optString("email")).equals(email)) return i;
        }
        return -1;
    }

    /** Copies the location fields a message carries: llLat, llLng and llDate always, llAcc and llAddress if sent. */
    private static JSONObject location(JSONObject msg, JSONObject req) throws Exception {
        msg.put("llLat", req.getDouble("llLat")).put("llLng", req.getDouble("llLng"));
        if (req.has("llAcc")) msg.put("llAcc", req.getDouble("llAcc"));
        if (req.has("llAddress")) msg.put("llAddress", req.getString("llAddress"));
        return msg.put("llDate", req.getString("llDate"));
    }

    /** Updates the last location of the owner's tag and of every shared copy of it. */
    private void storeLocation(String ownerToken, int tagId, JSONObject req) throws Exception {
        for (User u : byId.values()) {
            for (int i = 0; i < u.yokyList.length(); i++) {
                JSONObject tag = u.yokyList.optJSONObject(i);
                if (tag == null || tag.optInt("tagId", -1) != tagId) continue;
                JSONObject by = tag.optJSONObject("sharedBy");
                boolean mine = by == null ? u.token.equals(ownerToken) : ownerToken.equals(by.optString("sharedByUserToken"));
                if (!mine) continue;
                for (String k : Arrays.asList("llLat", "llLng", "llAcc", "llAddress", "llDate")) {
                    if (req.has(k)) tag.put(k, req.get(k));
                }
            }
        }
    }

    /** Queues a message unless the same one is already waiting (a repeated post). */
    private static void enqueue(User to, JSONObject data) {
        String text = data.toString();
        for (JSONObject m : to.queue) if (m.toString().equals(text)) return;
        to.queue.add(data);
    }

    private static JSONArray copy(JSONArray a) throws Exception {
        return new JSONArray(a.toString());
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String emailName(String email) {
        return email.substring(0, email.indexOf('@'));
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Starts the server alone: args[0] is the port (default 8765; 0 = any free port). */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.printMail = true;
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in listening at " + server.url());
    }
}
