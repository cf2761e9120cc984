// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's state: a working copy of the seed file plus the sessions, codes and ids made while
 * running. Areas read seed sections with {@link #section} and keep their changes in the same copy.
 * All methods lock the store.
 */
public class Store {

    /** How long a sent SMS / voice code stays valid. */
    static final long CODE_MILLIS = 10 * 60 * 1000;

    public enum TokenState { ACTIVE, REPLACED, UNKNOWN }

    private static Store current;
    private static final SecureRandom random = new SecureRandom();

    private final Path seedFile;
    private final JSONObject data;
    /** token -> patient id, for every token still known. */
    private final Map<String, String> tokenUser = new HashMap<>();
    /** patient id -> the one valid token of that patient. */
    private final Map<String, String> userToken = new HashMap<>();
    /** mobile -> last code sent and when. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeTimes = new HashMap<>();
    /** client id -> patient id of the guest account allotted to it. */
    private final Map<String, String> guests = new HashMap<>();
    /** patient id -> chat (IM) token. */
    private final Map<String, String> imTokens = new HashMap<>();
    private long lastId;

    private Store(Path seedFile) throws IOException {
        this.seedFile = seedFile;
        this.data = read(seedFile);
        // each area keeps its sections in seed/<area>.json beside the seed
        Path dir = seedFile.toAbsolutePath().getParent().resolve("seed");
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    data.putAll(read(file));
                }
            }
        }
        for (Object o : patients()) {
            lastId = Math.max(lastId, Long.parseLong(((JSONObject) o).getString("id")));
        }
    }

    private static JSONObject read(Path file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** Loads (or reloads) the seed file; all sessions and codes are dropped. */
    static synchronized void load(Path seedFile) {
        try {
            current = new Store(seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read seed " + seedFile.toAbsolutePath(), e);
        }
    }

    public static synchronized Store get() {
        return current;
    }

    /** The folder of files served by the server (files/ beside the seed). */
    public Path filesDir() {
        return seedFile.toAbsolutePath().getParent().resolve("files");
    }

    /** A copy of one top-level section of the seed (object, list or value), or null. */
    public synchronized Object section(String name) {
        Object value = data.get(name);
        return value == null ? null : JSON.parse(JSON.toJSONString(value), Feature.OrderedField);
    }

    /** Replaces one top-level section of the working copy (what an operator publishes). */
    public synchronized void putSection(String name, Object value) {
        data.put(name, JSON.parse(JSON.toJSONString(value), Feature.OrderedField));
    }

    /** The value of the "upgrade-info" header, or null when the seed names no version. */
    public synchronized String upgradeInfo() {
        JSONObject up = data.getJSONObject("upgrade");
        if (up == null || up.getString("version") == null)
            return null;
        JSONObject info = new JSONObject(true);
        info.put("version", up.getString("version"));
        info.put("updatelevel", up.getIntValue("updatelevel"));
        JSONArray lines = up.getJSONArray("detail");
        String text = lines == null ? "" : String.join("#", lines.toJavaList(String.class));
        info.put("detail", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        return info.toJSONString();
    }

    // ---- patients

    private JSONArray patients() {
        JSONArray list = data.getJSONArray("patients");
        if (list == null) {
            list = new JSONArray();
            data.put("patients", list);
        }
        return list;
    }

    public synchronized JSONObject patientById(String id) {
        return find("id", id);
    }

    public synchronized JSONObject patientByMobile(String mobile) {
        return find("mobile", mobile);
    }

    /** The patient whose user name or mobile is the given login name. */
    public synchronized JSONObject patientByLogin(String name) {
        JSONObject p = find("user", name);
        return p != null ? p : find("mobile", name);
    }

    private JSONObject find(String key, String value) {
        if (value == null || value.isEmpty())
            return null;
        for (Object o : patients()) {
            JSONObject p = (JSONObject) o;
            if (value.equals(p.getString(key)))
                return p;
        }
        return null;
    }

    /** Adds a patient, giving it the next free id. */
    public synchronized JSONObject addPatient(JSONObject patient) {
        patient.put("id", String.valueOf(++lastId));
        patients().add(patient);
        return patient;
    }

    /** Adds an account with the given login name and mobile and an empty profile. */
    public synchronized JSONObject newPatient(String user, String mobile) {
        JSONObject p = new JSONObject(true);
        addPatient(p);
        p.put("user", user);
        p.put("mobile", mobile);
        p.put("name", "");
        p.put("sex", "");
        return p;
    }

    /** A copy of a patient as the app sees it (no password). */
    public static JSONObject view(JSONObject patient) {
        JSONObject copy = new JSONObject(true);
        copy.putAll(patient);
        copy.remove("password");
        return copy;
    }

    /** The guest account allotted to a device, made on first use. */
    public synchronized JSONObject guestFor(String client) {
        String id = guests.get(client);
        if (id != null)
            return patientById(id);
        JSONObject p = newPatient("", "");
        p.put("user", "游客" + p.getString("id"));
        guests.put(client, p.getString("id"));
        return p;
    }

    // ---- sessions

    /** Logs a patient in: a new token replaces the previous one of that patient. */
    public synchronized String login(String userId) {
        String token = hex(16);
        userToken.put(userId, token);
        tokenUser.put(token, userId);
        return token;
    }

    public synchronized void logout(String token) {
        String userId = tokenUser.remove(token);
        if (userId != null && token.equals(userToken.get(userId)))
            userToken.remove(userId);
    }

    public synchronized TokenState tokenState(String token) {
        String userId = tokenUser.get(token);
        if (userId == null)
            return TokenState.UNKNOWN;
        return token.equals(userToken.get(userId)) ? TokenState.ACTIVE : TokenState.REPLACED;
    }

    public synchronized String userOfToken(String token) {
        return tokenUser.get(token);
    }

    /** The patient whose active token this is, or null (no token, an unknown or a replaced one). */
    public synchronized JSONObject loggedIn(String token) {
        return tokenState(token) == TokenState.ACTIVE ? patientById(userOfToken(token)) : null;
    }

    /** The chat (IM) token of a patient, made once per patient. */
    public synchronized String imToken(String userId) {
        return imTokens.computeIfAbsent(userId, id -> "im-" + id + "-" + hex(8));
    }

    // ---- SMS / voice codes

    /** Makes a new 6-digit code for a mobile, replacing any earlier one. */
    public synchronized String newCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        codeTimes.put(mobile, System.currentTimeMillis());
        return code;
    }

    /** The code last sent to a mobile (still unused), or null. */
    public synchronized String sentCode(String mobile) {
        return codes.get(mobile);
    }

    /** True when the code is the one sent to the mobile and not expired; a matching code is used up. */
    public synchronized boolean takeCode(String mobile, String code) {
        String sent = codes.get(mobile);
        if (sent == null || !sent.equals(code))
            return false;
        codes.remove(mobile);
        return System.currentTimeMillis() - codeTimes.remove(mobile) <= CODE_MILLIS;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
