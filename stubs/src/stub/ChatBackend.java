package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat backend, which cannot be had here (contract: ../shared/server-contract.md).
 * JDK HttpServer on loopback, all state in memory, agents read from stub/agents.json. It stores and
 * reads back users, agent sessions, direct and group messages and images for real; only the model's
 * answer is a stand-in ("收到：" + the question). Run alone: see README.md.
 */
public final class ChatBackend {

    private static final class User {
        int uid; String phone, token, nickname, avatarUrl = "";
    }
    private static final class Session {
        String id, slug, token; final List<JSONObject> messages = new ArrayList<>();
    }
    private static final class Dm {
        long id; int from, to; String content, imageUrl, createdAt; boolean read;
    }
    private static final class Group {
        int id, owner; String name; final List<Integer> members = new ArrayList<>();
        final Map<Integer, Long> readUpTo = new HashMap<>();
    }
    private static final class GroupMsg {
        long id; int gid, uid, imgId; String content, imageUrl, createdAt;
    }

    /** Thrown by a handler to answer {"code":code,"msg":msg}. */
    private static final class Refusal extends Exception {
        final int code;
        Refusal(int code, String msg) { super(msg); this.code = code; }
    }

    private final HttpServer http;
    private final String base;
    private final JSONArray agents;
    private final String hostKey = hex(8);
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<JSONObject> knowledge = new ArrayList<>();
    private final List<Dm> dms = new ArrayList<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final List<GroupMsg> groupMsgs = new ArrayList<>();
    private final Map<Integer, byte[]> groupImages = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextUid = 1, nextGroup = 1, nextImg = 1;
    private long nextMid = 1, nextDm = 1, nextGroupMsg = 1;

    private ChatBackend(int port) throws IOException {
        try (InputStream in = ChatBackend.class.getResourceAsStream("/stub/agents.json")) {
            agents = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("stub/agents.json: " + e.getMessage());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the given port (0: a free one). */
    public static ChatBackend start(int port) throws IOException {
        return new ChatBackend(port);
    }

    /** The address to give the app as chat.base. */
    public String base() { return base; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        ChatBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("chat backend stand-in on " + b.base());
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/img/")) {
                byte[] img;
                synchronized (this) { img = images.get(path.substring(5)); }
                if (img == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, "image/jpeg", img);
                return;
            }
            if (path.equals("/upload")) { upload(ex, body); return; }
            if (path.equals("/api/agents.php")) { ok(ex, new JSONObject().put("agents", agents), "ok"); return; }
            if (path.equals("/api/img_host.php")) {
                ok(ex, new JSONObject().put("base", base + "/upload").put("key", hostKey), "ok");
                return;
            }
            JSONObject req = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            switch (path) {
                case "/api/chat.php": chat(ex, req); return;
                case "/api/group_img.php": groupImage(ex, req); return;
                default:
            }
            JSONObject[] data = {null};
            String msg;
            synchronized (this) {
                switch (path) {
                    case "/api/phone_auth.php": msg = "登录成功"; data[0] = login(req); break;
                    case "/api/history.php": msg = "ok"; data[0] = history(req); break;
                    case "/api/chat_ops.php": msg = chatOps(req); break;
                    case "/api/knowledge.php": msg = knowledge(req); break;
                    case "/api/directory.php": msg = "ok"; data[0] = directory(auth(req)); break;
                    case "/api/dm.php": msg = "ok"; data[0] = dm(auth(req), req); break;
                    case "/api/group.php": msg = "ok"; data[0] = group(auth(req), req); break;
                    case "/api/unread.php": msg = "ok"; data[0] = unread(auth(req), req); break;
                    default:
                        reply(ex, 404, "application/json", error(404, "接口不存在"));
                        return;
                }
            }
            ok(ex, data[0] == null ? new JSONObject() : data[0], msg);
        } catch (Refusal r) {
            reply(ex, 200, "application/json", error(r.code, r.getMessage()));
        } catch (JSONException e) {
            reply(ex, 400, "application/json", error(400, "请求格式错误"));
        }
    }

    private void ok(HttpExchange ex, JSONObject data, String msg) throws IOException {
        try {
            byte[] b = new JSONObject().put("code", 0).put("msg", msg).put("data", data).toString()
                    .getBytes(StandardCharsets.UTF_8);
            reply(ex, 200, "application/json", b);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static byte[] error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---- login ----

    private JSONObject login(JSONObject req) throws Refusal, JSONException {
        String phone = req.optString("phone");
        if (!phone.matches("1\\d{10}")) throw new Refusal(1, "手机号格式不正确");
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = new User();
            u.uid = nextUid++;
            u.phone = phone;
            u.nickname = "用户" + phone.substring(7);
            usersByPhone.put(phone, u);
            users.put(u.uid, u);
        }
        u.token = hex(16);
        return new JSONObject().put("uid", u.uid).put("user_token", u.token).put("phone", phone)
                .put("status", "active").put("expires_at", time(System.currentTimeMillis() + 30L * 86400000));
    }

    private User auth(JSONObject req) throws Refusal {
        User u = usersByPhone.get(req.optString("phone"));
        if (u == null || !u.token.equals(req.optString("user_token"))) throw new Refusal(401, "请先登录");
        return u;
    }

    // ---- agent chat ----

    private JSONObject agent(String slug) {
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a.optString("slug").equals(slug)) return a;
        }
        return null;
    }

    private void chat(HttpExchange ex, JSONObject req) throws IOException, JSONException {
        String message = req.optString("message");
        boolean image = !req.optString("image").isEmpty();
        Session s;
        String answer;
        synchronized (this) {
            JSONObject a = agent(req.optString("slug"));
            if (a == null) { reply(ex, 404, "application/json", error(404, "智能体不存在")); return; }
            if (a.optBoolean("auth_enabled") && !usersByPhone.containsKey(req.optString("phone"))) {
                reply(ex, 403, "application/json", error(403, "请先登录"));
                return;
            }
            s = sessions.get(req.optString("session_id"));
            if (s != null && !s.slug.equals(a.optString("slug"))) {
                reply(ex, 409, "application/json", error(409, "会话不属于该智能体"));
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            if (message.isEmpty() && !image) {
                frame(ex, new JSONObject().put("t", "err").put("msg", "内容为空"));
                ex.getResponseBody().close();
                return;
            }
            if (s == null) {
                s = new Session();
                s.id = hex(8);
                s.slug = a.optString("slug");
                s.token = hex(16);
                sessions.put(s.id, s);
            }
            answer = "收到：" + message + (image ? "[图片]" : "") + "\n—— " + a.optString("name");
            s.messages.add(chatMessage("user", (message + (image ? "\n[图片]" : "")).trim()));
            s.messages.add(chatMessage("assistant", answer));
        }
        String body = answer.substring(0, answer.indexOf("\n—— "));
        for (int i = 0; i < body.length(); i += 3) {
            frame(ex, new JSONObject().put("t", "c").put("c", body.substring(i, Math.min(body.length(), i + 3))));
        }
        frame(ex, new JSONObject().put("t", "tail").put("c", answer.substring(body.length())));
        frame(ex, new JSONObject().put("t", "done").put("sid", s.id).put("question", message)
                .put("model", "stand-in").put("access_token", s.token));
        ex.getResponseBody().close();
    }

    private static void frame(HttpExchange ex, JSONObject o) throws IOException {
        OutputStream out = ex.getResponseBody();
        out.write(("data: " + o + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private JSONObject chatMessage(String role, String content) throws JSONException {
        return new JSONObject().put("role", role).put("content", content)
                .put("created_at", time(System.currentTimeMillis())).put("mid", nextMid++);
    }

    /** The session named in req, after its access token is checked; null when unknown. */
    private Session session(JSONObject req) throws Refusal {
        Session s = sessions.get(req.optString("session_id"));
        if (s != null && (!s.slug.equals(req.optString("slug")) || !s.token.equals(req.optString("access_token")))) {
            throw new Refusal(403, "无权访问");
        }
        return s;
    }

    private JSONObject history(JSONObject req) throws Refusal, JSONException {
        Session s = session(req);
        return new JSONObject().put("messages", s == null ? new JSONArray() : new JSONArray(s.messages));
    }

    private String chatOps(JSONObject req) throws Refusal {
        Session s = session(req);
        if ("clear".equals(req.optString("op"))) {
            if (s != null) s.messages.clear();
            return "已清空";
        }
        if ("delete".equals(req.optString("op"))) {
            long mid = req.optLong("mid");
            if (s == null || !s.messages.removeIf(m -> m.optLong("mid") == mid)) throw new Refusal(1, "消息不存在");
            return "已删除";
        }
        throw new Refusal(1, "未知操作");
    }

    private String knowledge(JSONObject req) throws Refusal {
        if (req.optString("answer").trim().isEmpty()) throw new Refusal(1, "内容为空");
        knowledge.add(req);
        return "已收录";
    }

    // ---- people and direct messages ----

    private JSONObject person(User u) throws JSONException {
        return new JSONObject().put("uid", u.uid).put("nickname", u.nickname).put("avatar_url", u.avatarUrl);
    }

    private JSONObject directory(User me) throws JSONException {
        JSONArray arr = new JSONArray();
        for (User u : users.values()) if (u != me) arr.put(person(u));
        return new JSONObject().put("users", arr);
    }

    private User peer(int uid) throws Refusal {
        User u = users.get(uid);
        if (u == null) throw new Refusal(1, "用户不存在");
        return u;
    }

    private JSONObject dm(User me, JSONObject req) throws Refusal, JSONException {
        switch (req.optString("action")) {
            case "set_avatar": {
                byte[] jpeg = decodeJpeg(req.optString("avatar"));
                if (jpeg == null) throw new Refusal(1, "图片无效");
                me.avatarUrl = "/img/" + saveImage(jpeg);
                return new JSONObject().put("avatar_url", me.avatarUrl);
            }
            case "peer":
                return person(peer(req.optInt("uid")));
            case "profile": {
                String nick = req.optString("nickname").trim();
                if (nick.isEmpty()) throw new Refusal(1, "昵称不能为空");
                me.nickname = nick;
                return new JSONObject().put("nickname", nick);
            }
            case "send":
            case "send_image": {
                boolean text = req.optString("action").equals("send");
                String content = req.optString(text ? "content" : "image_url");
                if (content.trim().isEmpty()) throw new Refusal(1, "内容为空");
                User to = peer(req.optInt("to_uid"));
                Dm m = new Dm();
                m.id = nextDm++;
                m.from = me.uid;
                m.to = to.uid;
                m.content = text ? content : "";
                m.imageUrl = text ? "" : content;
                m.createdAt = time(System.currentTimeMillis());
                dms.add(m);
                return new JSONObject().put("id", m.id).put("created_at", m.createdAt);
            }
            case "fetch": {
                int peer = req.optInt("peer_uid");
                long after = req.optLong("after_id");
                JSONArray arr = new JSONArray();
                for (Dm m : dms) {
                    if (m.id <= after || !between(m, me.uid, peer)) continue;
                    if (m.to == me.uid) m.read = true;
                    arr.put(dmJson(m));
                }
                return new JSONObject().put("messages", arr);
            }
            case "poll": {
                long after = req.optLong("after_id"), last = after;
                JSONArray arr = new JSONArray();
                for (Dm m : dms) {
                    if (m.to != me.uid || m.id <= after) continue;
                    arr.put(dmJson(m).put("from_name", users.get(m.from).nickname));
                    last = Math.max(last, m.id);
                }
                return new JSONObject().put("messages", arr).put("last_id", last).put("unread", unreadDm(me) + unreadGroup(me));
            }
            case "conversations": {
                Map<Integer, Dm> lastByPeer = new LinkedHashMap<>();
                for (Dm m : dms) {
                    if (m.from != me.uid && m.to != me.uid) continue;
                    int peer = m.from == me.uid ? m.to : m.from;
                    lastByPeer.remove(peer);
                    lastByPeer.put(peer, m);
                }
                JSONArray arr = new JSONArray();
                List<Integer> peers = new ArrayList<>(lastByPeer.keySet());
                for (int i = peers.size() - 1; i >= 0; i--) {
                    Dm m = lastByPeer.get(peers.get(i));
                    int unread = 0;
                    for (Dm d : dms) if (d.to == me.uid && d.from == peers.get(i) && !d.read) unread++;
                    arr.put(person(users.get(peers.get(i))).put("peer_uid", peers.get(i))
                            .put("last_content", m.content.isEmpty() ? "[图片]" : m.content)
                            .put("last_at", m.createdAt).put("unread", unread));
                }
                return new JSONObject().put("conversations", arr);
            }
            case "delete": {
                long id = req.optLong("id");
                if (!dms.removeIf(m -> m.id == id && m.from == me.uid)) throw new Refusal(1, "消息不存在");
                return new JSONObject();
            }
            case "clear": {
                int peer = req.optInt("peer_uid");
                dms.removeIf(m -> between(m, me.uid, peer));
                return new JSONObject();
            }
            default:
                throw new Refusal(1, "未知操作");
        }
    }

    private static boolean between(Dm m, int a, int b) {
        return (m.from == a && m.to == b) || (m.from == b && m.to == a);
    }

    private static JSONObject dmJson(Dm m) throws JSONException {
        return new JSONObject().put("id", m.id).put("from_uid", m.from).put("to_uid", m.to)
                .put("content", m.content).put("image_url", m.imageUrl).put("created_at", m.createdAt);
    }

    // ---- groups ----

    private JSONArray members(Group g) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int uid : g.members) {
            User u = users.get(uid);
            arr.put(new JSONObject().put("uid", uid).put("display", u.nickname).put("avatar_url", u.avatarUrl));
        }
        return arr;
    }

    private JSONObject group(User me, JSONObject req) throws Refusal, JSONException {
        String action = req.optString("action");
        if (action.equals("list")) {
            JSONArray arr = new JSONArray();
            for (Group g : groups.values()) {
                if (!g.members.contains(me.uid)) continue;
                String last = "";
                int unread = 0;
                for (GroupMsg m : groupMsgs) {
                    if (m.gid != g.id) continue;
                    last = m.content.isEmpty() ? "[图片]" : m.content;
                    if (m.uid != me.uid && m.id > g.readUpTo.getOrDefault(me.uid, 0L)) unread++;
                }
                arr.put(new JSONObject().put("id", g.id).put("name", g.name).put("members", members(g))
                        .put("last_content", last).put("unread", unread));
            }
            return new JSONObject().put("groups", arr);
        }
        if (action.equals("create")) {
            String name = req.optString("name").trim();
            if (name.isEmpty()) throw new Refusal(1, "群名不能为空");
            Group g = new Group();
            g.id = nextGroup++;
            g.name = name;
            g.owner = me.uid;
            g.members.add(me.uid);
            addMembers(g, req.optJSONArray("member_uids"));
            groups.put(g.id, g);
            return new JSONObject().put("group_id", g.id);
        }
        Group g = groups.get(req.optInt("group_id"));
        if (action.equals("delete")) {
            GroupMsg m = null;
            for (GroupMsg x : groupMsgs) if (x.id == req.optLong("id")) m = x;
            if (m == null || !groups.get(m.gid).members.contains(me.uid)) throw new Refusal(403, "不在该群");
            if (m.uid != me.uid) throw new Refusal(1, "消息不存在");
            groupMsgs.remove(m);
            groupImages.remove(m.imgId);
            return new JSONObject();
        }
        if (g == null || !g.members.contains(me.uid)) throw new Refusal(403, "不在该群");
        switch (action) {
            case "info":
                return new JSONObject().put("id", g.id).put("name", g.name).put("owner_uid", g.owner).put("members", members(g));
            case "rename": {
                String name = req.optString("name").trim();
                if (name.isEmpty()) throw new Refusal(1, "群名不能为空");
                g.name = name;
                return new JSONObject().put("name", name);
            }
            case "leave":
                g.members.remove(Integer.valueOf(me.uid));
                return new JSONObject();
            case "invite":
                addMembers(g, req.optJSONArray("uids"));
                return new JSONObject().put("members", members(g));
            case "send":
            case "send_image": {
                GroupMsg m = new GroupMsg();
                m.content = action.equals("send") ? req.optString("content") : "";
                m.imageUrl = action.equals("send") ? "" : req.optString("image_url");
                if (action.equals("send_image") && m.imageUrl.isEmpty()) {
                    byte[] jpeg = decodeJpeg(req.optString("image"));
                    if (jpeg == null) throw new Refusal(1, "图片无效");
                    m.imgId = nextImg++;
                    groupImages.put(m.imgId, jpeg);
                } else if (m.content.trim().isEmpty() && m.imageUrl.isEmpty()) {
                    throw new Refusal(1, "内容为空");
                }
                m.id = nextGroupMsg++;
                m.gid = g.id;
                m.uid = me.uid;
                m.createdAt = time(System.currentTimeMillis());
                groupMsgs.add(m);
                JSONObject d = new JSONObject().put("id", m.id);
                return m.imgId > 0 ? d.put("img_id", m.imgId) : d;
            }
            case "fetch": {
                JSONArray arr = new JSONArray();
                long after = req.optLong("after_id"), read = g.readUpTo.getOrDefault(me.uid, 0L);
                for (GroupMsg m : groupMsgs) {
                    if (m.gid != g.id) continue;
                    read = Math.max(read, m.id);
                    if (m.id <= after) continue;
                    User u = users.get(m.uid);
                    arr.put(new JSONObject().put("id", m.id).put("uid", m.uid).put("display", u.nickname)
                            .put("content", m.content).put("img_id", m.imgId).put("image_url", m.imageUrl)
                            .put("created_at", m.createdAt));
                }
                g.readUpTo.put(me.uid, read);
                return new JSONObject().put("messages", arr);
            }
            default:
                throw new Refusal(1, "未知操作");
        }
    }

    private void addMembers(Group g, JSONArray uids) {
        for (int i = 0; uids != null && i < uids.length(); i++) {
            int uid = uids.optInt(i);
            if (users.containsKey(uid) && !g.members.contains(uid)) g.members.add(uid);
        }
    }

    private void groupImage(HttpExchange ex, JSONObject req) throws IOException, Refusal {
        byte[] img;
        synchronized (this) {
            auth(req);
            img = groupImages.get(req.optInt("img_id"));
        }
        if (img == null) throw new Refusal(1, "图片不存在");
        reply(ex, 200, "image/jpeg", img);
    }

    // ---- unread ----

    private int unreadDm(User me) {
        int n = 0;
        for (Dm m : dms) if (m.to == me.uid && !m.read) n++;
        return n;
    }

    private int unreadGroup(User me) {
        int n = 0;
        for (GroupMsg m : groupMsgs) {
            Group g = groups.get(m.gid);
            if (m.uid != me.uid && g.members.contains(me.uid) && m.id > g.readUpTo.getOrDefault(me.uid, 0L)) n++;
        }
        return n;
    }

    private JSONObject unread(User me, JSONObject req) throws Refusal, JSONException {
        if ("mark_notice".equals(req.optString("action"))) {
            for (Dm m : dms) if (m.to == me.uid) m.read = true;
            for (GroupMsg m : groupMsgs) groups.get(m.gid).readUpTo.merge(me.uid, m.id, Math::max);
        } else if (!"summary".equals(req.optString("action"))) {
            throw new Refusal(1, "未知操作");
        }
        int dm = unreadDm(me), group = unreadGroup(me);
        return new JSONObject().put("dm", dm).put("group", group).put("total", dm + group);
    }

    // ---- images ----

    /** Base64 of a JPEG, or null when it is empty or no JPEG. */
    private static byte[] decodeJpeg(String b64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(b64);
            return isJpeg(b) ? b : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isJpeg(byte[] b) {
        return b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
    }

    private String saveImage(byte[] jpeg) {
        String name = hex(8) + ".jpg";
        images.put(name, jpeg);
        return name;
    }

    /** POST /upload, multipart form: key, file. */
    private void upload(HttpExchange ex, byte[] body) throws IOException, JSONException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Map<String, byte[]> parts = at < 0 ? new HashMap<>() : multipart(body, type.substring(at + 9).replace("\"", ""));
        byte[] key = parts.get("key"), file = parts.get("file");
        String url;
        synchronized (this) {
            if (key == null || !hostKey.equals(new String(key, StandardCharsets.UTF_8))) {
                reply(ex, 200, "application/json", error(403, "key 无效"));
                return;
            }
            if (file == null || file.length == 0) {
                reply(ex, 200, "application/json", error(1, "图片无效"));
                return;
            }
            url = base + "/img/" + saveImage(file);
        }
        reply(ex, 200, "application/json", new JSONObject().put("code", 0).put("msg", "ok").put("url", url)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Splits a multipart/form-data body into its parts by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 keeps one char per byte, so string offsets are byte offsets.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            int headersEnd = s.indexOf("\r\n\r\n", start);
            int next = s.indexOf("\r\n" + delim, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = s.substring(start, headersEnd);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(body, headersEnd + 4, next - headersEnd - 4);
                parts.put(name, out.toByteArray());
            }
            pos = next + 2;
        }
        return parts;
    }

    // ---- helpers ----

    private static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static final SecureRandom random = new SecureRandom();

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
