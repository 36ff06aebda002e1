/*
 * Stand-in for the app's backend server (Constants.BASE_URL), the server through which a director
 * commands the phones. It is not part of the app: tests and the start command run it on 127.0.0.1,
 * and its answers are computed from what it is sent and from the state set through its Java calls.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.ServerBootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST and Socket.IO on one port, as the app uses one base URL for both. A session's room is named
 * by its id. A command for a session goes to the sockets in its room and to the sockets that joined
 * no room; the session-list notices go to every socket (see emit).
 */
public class RemoteServer {

    /** The one director account whose sessions this stand-in serves. */
    static final int ACCOUNT_ID = 1;
    private static final Set<String> LIST_NOTICES = Set.of("director_live_status", "update_video_count");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** An event the app emitted, with its payload. */
    public static class Emitted {
        public final String event;
        public final JSONObject payload;

        Emitted(String event, JSONObject payload) {
            this.event = event;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return event + " " + payload;
        }
    }

    /** A file received: kind is "recorded", "preview" or "tus"; identity is null for previews. */
    public static class Upload {
        public final String kind;
        public final String sessionId;
        public final String videoId;
        public final String identity;
        public final String fileName;
        public final byte[] bytes;
        public final Map<String, String> metadata;

        Upload(String kind, String sessionId, String videoId, String identity, String fileName,
               byte[] bytes, Map<String, String> metadata) {
            this.kind = kind;
            this.sessionId = sessionId;
            this.videoId = videoId;
            this.identity = identity;
            this.fileName = fileName;
            this.bytes = bytes;
            this.metadata = metadata;
        }

        @Override
        public String toString() {
            return kind + " " + fileName + " (" + bytes.length + " bytes)";
        }
    }

    /** A REST request received: its method, its path after the base URL and its form fields. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> fields;

        Request(String method, String path, Map<String, String> fields) {
            this.method = method;
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + fields;
        }
    }

    static class SessionState {
        int id;
        String name, otp, token, invitedBy, createdAt;
        boolean autoJoin, open, recording;
        Set<String> recorded = new HashSet<>();
    }

    static class Login {
        int id;
        int sessionId;
        String identity, name;
        boolean active = true;
    }

    static class TusFile {
        long length;
        Map<String, String> metadata;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<Integer, SessionState> sessions = new LinkedHashMap<>();
    private final List<Login> logins = new ArrayList<>();
    private final List<Emitted> emitted = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, TusFile> tusFiles = new LinkedHashMap<>();
    private final Map<UUID, String> clientIdentity = new ConcurrentHashMap<>();
    private final Set<String> listened = ConcurrentHashMap.newKeySet();
    private boolean versionSet;
    private String newestVersion;
    private boolean mandatory;
    private String versionDate = now(0);
    private long lastCreated;
    private int loginCounter, tusCounter;
    private SocketIOServer io;
    private ScheduledExecutorService upgradeCheck;
    private int port;

    /** On the given port of 127.0.0.1; 0 takes a free one. */
    public void start(int port) {
        this.port = port;
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
                this.port = probe.getLocalPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(this.port);
        config.setAllowCustomRequests(true);
        config.setHttpCompression(false);
        config.setMaxHttpContentLength(256 * 1024 * 1024);
        config.getSocketConfig().setReuseAddress(true);
        config.setJsonSupport(new CatchAllJsonSupport(this));
        RestHandler.Initializer initializer = new RestHandler.Initializer(new RestHandler(this));
        io = new SocketIOServer(config) {
            private ServerBootstrap bootstrap;

            @Override
            protected void applyConnectionOptions(ServerBootstrap b) {
                super.applyConnectionOptions(b);
                bootstrap = b;
            }

            /** As the library's stop, without its two-second quiet periods. */
            @Override
            public void stop() {
                bootstrap.config().group().shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
                bootstrap.config().childGroup().shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
                initializer.stop();
            }
        };
        io.setPipelineFactory(initializer);
        // The listeners belong to this io: after a restart each event name is listened to again.
        listened.clear();
        io.addDisconnectListener(client -> clientIdentity.remove(client.getSessionId()));
        io.start();
        // A client probing websocket still polls. netty-socketio frees the pending poll with one
        // noop when the probe comes; a client that polls again before the probe's pong then waits
        // in that poll, its emits held back, until the 25 s ping. So clients still on polling get
        // a noop every 100 ms, which frees such a poll.
        SocketIOServer started = io;
        upgradeCheck = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-upgrade-check");
            t.setDaemon(true);
            return t;
        });
        upgradeCheck.scheduleWithFixedDelay(() -> {
            for (SocketIOClient client : started.getAllClients()) {
                try {
                    if (client.getTransport() == Transport.POLLING) {
                        ((NamespaceClient) client).getBaseClient().send(new Packet(PacketType.NOOP), Transport.POLLING);
                    }
                } catch (RuntimeException e) {
                    // The client left meanwhile.
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (io != null) {
            upgradeCheck.shutdownNow();
            io.stop();
            io = null;
        }
    }

    /** For example "http://127.0.0.1:40123/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The newest app release; null means no Android release is on record. Until this is called the
     * newest is the version the app sends, so no update is offered.
     */
    public synchronized void setVersion(String newest, boolean mandatory) {
        this.versionSet = true;
        this.newestVersion = newest;
        this.mandatory = mandatory;
        this.versionDate = now(0);
    }

    /** Back to the start: the newest is again the version the app sends. */
    public synchronized void resetVersion() {
        this.versionSet = false;
        this.newestVersion = null;
        this.mandatory = false;
    }

    /** invitedBy may be null. created_at is the time of this call, one second after the last one at least. */
    public synchronized void addSession(int sessionId, String name, String otp, String token,
                                        String invitedBy, boolean autoJoin, boolean open) {
        SessionState s = new SessionState();
        s.id = sessionId;
        s.name = name;
        s.otp = otp;
        s.token = token;
        s.invitedBy = invitedBy;
        s.autoJoin = autoJoin;
        s.open = open;
        lastCreated = Math.max(System.currentTimeMillis() / 1000 * 1000, lastCreated + 1000);
        s.createdAt = now(lastCreated);
        sessions.put(sessionId, s);
    }

    public synchronized void setOpen(int sessionId, boolean open) {
        sessions.get(sessionId).open = open;
    }

    /**
     * Sends a command to the session's room (and to the sockets in no room). The session-list
     * notices (director_live_status, update_video_count) go to every socket of the account: the list
     * shows them for each stored session, while its socket sits in the current session's room
     * (joined again on each connect by the session screen).
     */
    public void emit(int sessionId, String event, JSONObject payload) {
        send(LIST_NOTICES.contains(event) ? null : String.valueOf(sessionId), event, payload);
    }

    /** What the app emitted so far, oldest first. */
    public synchronized List<Emitted> emitted() {
        return new ArrayList<>(emitted);
    }

    public synchronized void clearEmitted() {
        emitted.clear();
    }

    /** The first event of that name the app emitted, waiting up to timeoutMillis for it; null if none came. */
    public synchronized Emitted waitFor(String event, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Emitted e : emitted) {
                if (e.event.equals(event)) {
                    return e;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The files held, oldest first: a new upload under the same stored name replaces the old one. */
    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The REST requests received, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    // ------------------------------------------------------------------ REST answers

    synchronized void received(String method, String path, Map<String, String> fields) {
        requests.add(new Request(method, path, fields));
    }

    synchronized JSONObject versionControl(Map<String, String> f) throws JSONException {
        String sent = f.getOrDefault("version", "");
        String newest = versionSet ? newestVersion : sent;
        String available = newest != null && isNewer(newest, sent) ? "1" : "0";
        JSONObject data = new JSONObject();
        data.put("app_name", f.getOrDefault("app_name", ""));
        if (newest != null) {
            JSONObject android = new JSONObject();
            android.put("version", newest);
            android.put("update_avilable", available);
            android.put("update_mandatory", mandatory ? "1" : "0");
            data.put("android", android);
        } else {
            data.put("android", JSONObject.NULL);
        }
        data.put("created_at", versionDate);
        data.put("updated_at", versionDate);
        JSONObject answer = new JSONObject();
        answer.put("status", 1);
        answer.put("data", data);
        answer.put("update_available", available);
        answer.put("changelogavailable", "0");
        return answer;
    }

    synchronized JSONObject login(Map<String, String> f) throws JSONException {
        String otp = f.get("otp");
        String token = f.get("token");
        SessionState session = null;
        for (SessionState s : sessions.values()) {
            if ((otp != null && otp.equals(s.otp)) || (token != null && token.equals(s.token))) {
                session = s;
            }
        }
        JSONObject answer = new JSONObject();
        if (session == null) {
            answer.put("status", 0);
            answer.put("message", otp != null ? "Invalid OTP" : "Invalid Link");
            return answer;
        }
        Login login = new Login();
        login.id = ++loginCounter;
        login.sessionId = session.id;
        login.identity = f.getOrDefault("identity", "");
        login.name = f.get("name");
        if (login.name == null) {
            Login earlier = lastLogin(-1, login.identity);
            login.name = earlier != null ? earlier.name : "";
        }
        logins.add(login);
        answer.put("status", 1);
        answer.put("result", details(session, login));
        return answer;
    }

    synchronized JSONObject checkSession(Map<String, String> f) throws JSONException {
        SessionState s = session(f.get("session_id"));
        return status(s != null && s.open ? 1 : 0);
    }

    synchronized JSONObject logout(Map<String, String> f) throws JSONException {
        SessionState s = session(f.get("session_id"));
        if (s == null) {
            return status(0);
        }
        for (Login l : logins) {
            if (l.sessionId == s.id && l.identity.equals(f.get("identity"))) {
                l.active = false;
            }
        }
        return status(1);
    }

    synchronized JSONObject multipleSessionData(Map<String, String> f) throws JSONException {
        JSONArray result = new JSONArray();
        for (String id : f.getOrDefault("sessionids", "").split(",")) {
            SessionState s = session(id.trim());
            if (s != null) {
                JSONObject d = details(s, lastLogin(s.id, null));
                d.put("total_online_user", String.valueOf(io.getRoomOperations(String.valueOf(s.id)).getClients().size()));
                result.put(d);
            }
        }
        JSONObject answer = status(1);
        answer.put("result", result);
        return answer;
    }

    synchronized JSONObject gdprEmail(Map<String, String> f) throws JSONException {
        String email = f.getOrDefault("email", "").trim();
        if (!EMAIL.matcher(email).matches()) {
            return status(0).put("message", "Provide a valid email address.");
        }
        if (!knows(f.getOrDefault("identity", ""))) {
            return status(0).put("message", "No data is held for this device.");
        }
        return status(1).put("message", "A copy of your data will be sent to " + email + ".");
    }

    synchronized JSONObject deleteDeviceLog(Map<String, String> f) throws JSONException {
        String identity = f.getOrDefault("identity", "");
        if (identity.isEmpty()) {
            return status(0);
        }
        logins.removeIf(l -> l.identity.equals(identity));
        uploads.removeIf(u -> identity.equals(u.identity));
        tusFiles.values().removeIf(t -> identity.equals(t.metadata.get("device_id")));
        return status(1).put("message", "The data of this device has been deleted.");
    }

    /** Stores a multipart upload and answers the stored file's name and size. */
    synchronized JSONObject storeUpload(String kind, String sessionId, String videoId, String identity,
                                        String originalName, byte[] bytes) throws JSONException {
        String fileName = hold(kind, sessionId, videoId, identity, originalName, bytes,
                Collections.<String, String>emptyMap());
        JSONObject answer = status(1);
        answer.put("video_filename", fileName);
        answer.put("file_size", bytes.length);
        return answer;
    }

    /** Returns the id of the new tus upload. */
    synchronized String tusCreate(long length, Map<String, String> metadata) {
        TusFile t = new TusFile();
        t.length = length;
        t.metadata = metadata;
        String id = String.valueOf(++tusCounter);
        tusFiles.put(id, t);
        if (length == 0) {
            tusComplete(t);
        }
        return id;
    }

    /** The tus upload's offset and length, or null for an unknown one. */
    synchronized long[] tusOffset(String id) {
        TusFile t = tusFiles.get(id);
        return t == null ? null : new long[]{t.data.size(), t.length};
    }

    /** Appends at offset; returns the new offset, -1 when offset is not the upload's, null when unknown. */
    synchronized Long tusAppend(String id, long offset, byte[] chunk) {
        TusFile t = tusFiles.get(id);
        if (t == null) {
            return null;
        }
        if (offset != t.data.size()) {
            return -1L;
        }
        t.data.write(chunk, 0, chunk.length);
        if (chunk.length > 0 && t.data.size() >= t.length) {
            tusComplete(t);
        }
        return (long) t.data.size();
    }

    private void tusComplete(TusFile t) {
        Map<String, String> m = t.metadata;
        hold("tus", m.getOrDefault("session_id", ""), m.getOrDefault("v_id", ""), m.get("device_id"),
                m.getOrDefault("filename", "upload"), t.data.toByteArray(), m);
    }

    private String hold(String kind, String sessionId, String videoId, String identity, String originalName,
                        byte[] bytes, Map<String, String> metadata) {
        String fileName = ("preview".equals(kind) ? "preview_" : "") + sessionId + "_" + videoId + "_" + originalName;
        uploads.removeIf(u -> u.fileName.equals(fileName));
        uploads.add(new Upload(kind, sessionId, videoId, identity, fileName, bytes, metadata));
        return fileName;
    }

    private JSONObject details(SessionState s, Login login) throws JSONException {
        Set<String> uploaded = uploadedVideos(s.id);
        Set<String> recorded = new HashSet<>(s.recorded);
        recorded.addAll(uploaded);
        Set<String> users = new HashSet<>();
        for (Login l : logins) {
            if (l.sessionId == s.id && l.active) {
                users.add(l.identity);
            }
        }
        JSONObject d = new JSONObject();
        d.put("login_id", login != null ? login.id : 0);
        d.put("account_id", ACCOUNT_ID);
        d.put("session_id", s.id);
        d.put("status", roomStatus(s));
        d.put("created_at", s.createdAt);
        d.put("session_name", s.name);
        d.put("videorecordcount", recorded.size());
        // The app reads this count as the videos still to upload.
        d.put("videouploadcount", recorded.size() - uploaded.size());
        d.put("invited_by", s.invitedBy != null ? s.invitedBy : JSONObject.NULL);
        d.put("total_web_users", users.size());
        d.put("app_user_name", login != null ? login.name : "");
        d.put("app_user_phone", "");
        d.put("app_auto_join", s.autoJoin ? 1 : 0);
        d.put("identity", login != null ? login.identity : "");
        return d;
    }

    /** 0 closed, 1 new (nobody in the room), 2 active, 3 recording. */
    private int roomStatus(SessionState s) {
        if (!s.open) {
            return 0;
        }
        if (s.recording) {
            return 3;
        }
        return io.getRoomOperations(String.valueOf(s.id)).getClients().isEmpty() ? 1 : 2;
    }

    private Set<String> uploadedVideos(int sessionId) {
        Set<String> ids = new HashSet<>();
        for (Upload u : uploads) {
            if (!"preview".equals(u.kind) && u.sessionId.equals(String.valueOf(sessionId))) {
                ids.add(u.videoId);
            }
        }
        return ids;
    }

    /** The last login to the session (any session when -1), by that identity (anyone when null). */
    private Login lastLogin(int sessionId, String identity) {
        Login last = null;
        for (Login l : logins) {
            if ((sessionId == -1 || l.sessionId == sessionId) && (identity == null || l.identity.equals(identity))) {
                last = l;
            }
        }
        return last;
    }

    private boolean knows(String identity) {
        if (identity.isEmpty()) {
            return false;
        }
        for (Upload u : uploads) {
            if (identity.equals(u.identity)) {
                return true;
            }
        }
        return lastLogin(-1, identity) != null;
    }

    private SessionState session(String id) {
        try {
            return id == null ? null : sessions.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    /** Numeric parts compare as numbers, missing parts count as 0; other parts compare as text. */
    static boolean isNewer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c > 0;
            }
        }
        return false;
    }

    private static String now(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis == 0 ? System.currentTimeMillis() : millis));
    }

    // ------------------------------------------------------------------ Socket.IO

    /** Called by CatchAllJsonSupport for every event name the app sends, before it is dispatched. */
    void listenTo(String event) {
        if (listened.add(event)) {
            io.addEventListener(event, Object.class, (client, data, ack) -> onAppEvent(client, event, data));
        }
    }

    private void onAppEvent(SocketIOClient client, String event, Object data) throws Exception {
        JSONObject payload = data instanceof Map ? new JSONObject(mapper.writeValueAsString(data)) : new JSONObject();
        String identity = payload.optString("identity", "");
        if (!identity.isEmpty()) {
            clientIdentity.put(client.getSessionId(), identity);
        } else {
            identity = clientIdentity.getOrDefault(client.getSessionId(), "");
        }
        String room = payload.optString("SessionID", "");
        if (room.isEmpty()) {
            for (String r : client.getAllRooms()) {
                if (!r.isEmpty()) {
                    room = r;
                }
            }
        }
        String videoId = payload.optString("videoid", "");
        synchronized (this) {
            emitted.add(new Emitted(event, payload));
            notifyAll();
        }
        switch (event) {
            case "join_to_room":
                if ("0".equals(payload.optString("status"))) {
                    client.leaveRoom(room);
                } else {
                    client.joinRoom(room);
                }
                break;
            case "ackforrecordstart":
            case "ackforrecordstop":
                synchronized (this) {
                    SessionState s = session(room);
                    if (s != null) {
                        s.recording = event.equals("ackforrecordstart");
                    }
                }
                break;
            case "recording_complete":
                markRecorded(room, videoId, true);
                send(room, "ack_recording_complete", answer(room, videoId, identity, "1"));
                break;
            case "upload_video_end_app":
                if ("1".equals(payload.optString("isdeleted"))) {
                    markRecorded(room, videoId, false);
                } else {
                    markRecorded(room, videoId, true);
                    Upload held = held(videoId);
                    if (held != null) {
                        send(room, "ack_upload_video_end_app",
                                answer(room, videoId, identity, "1").put("file_path", held.fileName));
                    }
                }
                break;
            case "restore_record":
                boolean open;
                synchronized (this) {
                    SessionState s = session(room);
                    open = s != null && s.open;
                }
                if (open) {
                    markRecorded(room, videoId, true);
                }
                send(room, "ack_restore_record", answer(room, videoId, identity, open ? "1" : "0"));
                break;
            default:
                break;
        }
    }

    private synchronized void markRecorded(String room, String videoId, boolean recorded) {
        SessionState s = session(room);
        if (s == null || videoId.isEmpty()) {
            return;
        }
        if (recorded) {
            s.recorded.add(videoId);
        } else {
            s.recorded.remove(videoId);
        }
    }

    /** A held recording (not a preview) with that video id. */
    private synchronized Upload held(String videoId) {
        for (Upload u : uploads) {
            if (!"preview".equals(u.kind) && u.videoId.equals(videoId)) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject answer(String room, String videoId, String identity, String stat) throws JSONException {
        JSONObject a = new JSONObject();
        a.put("SessionID", room);
        a.put("videoid", videoId);
        a.put("identityArr", new JSONArray().put(identity));
        a.put("stat", stat);
        return a;
    }

    private void send(String room, String event, JSONObject payload) {
        Object data;
        try {
            data = mapper.readValue(payload.toString(), Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (SocketIOClient c : io.getAllClients()) {
            boolean inSessionRoom = false;
            for (String r : c.getAllRooms()) {
                inSessionRoom |= !r.isEmpty();
            }
            if (room == null || !inSessionRoom || c.getAllRooms().contains(room)) {
                c.sendEvent(event, data);
            }
        }
    }
}
