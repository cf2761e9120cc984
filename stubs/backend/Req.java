// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: method, path, headers and all parameters (query string, form body, JSON body,
 * multipart text parts) in one map. Uploaded files are kept apart in {@link #files}.
 */
public class Req {

    /** One uploaded file of a multipart body. */
    public static class Upload {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        /** The file name's extension from its last dot, letters and digits only ("" without a dot). */
        public String extension() {
            int dot = fileName.lastIndexOf('.');
            return dot >= 0 ? fileName.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        }
    }

    public final String method;
    public final String path;
    public final Headers headers;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, Upload> files = new LinkedHashMap<>();
    /** Values of {name} parts of the matched route path. */
    final Map<String, String> vars = new HashMap<>();

    private Req(String method, String path, Headers headers) {
        this.method = method;
        this.path = path;
        this.headers = headers;
    }

    /** Reads the request line, headers and body. The path comes from the URI, so absolute-form works. */
    static Req read(HttpExchange ex) throws IOException {
        Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders());
        parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, req.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            String type = req.header("Content-Type");
            String lower = type.toLowerCase();
            Charset charset = charsetOf(type);
            if (lower.startsWith("multipart/form-data")) {
                req.parseMultipart(body, attribute(type, "boundary"), charset);
            } else if (lower.startsWith("application/json")) {
                JSONObject json = JSON.parseObject(new String(body, charset));
                for (Map.Entry<String, Object> e : json.entrySet()) {
                    Object v = e.getValue();
                    req.params.put(e.getKey(), v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v));
                }
            } else {
                parseForm(new String(body, charset), charset, req.params);
            }
        }
        return req;
    }

    public String header(String name) {
        String v = headers.getFirst(name);
        return v == null ? "" : v;
    }

    /** A parameter, or "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** A {name} part of the route path. */
    public String var(String name) {
        String v = vars.get(name);
        return v == null ? "" : v;
    }

    /** The login token of the "shstoken" header, or "". */
    public String token() {
        return header("shstoken");
    }

    /**
     * The logged-in patient (the stored object, not a copy). Without a valid token the request
     * ends here: a token replaced by a newer login answers "2", a missing or unknown token answers
     * ret false.
     */
    public JSONObject user() {
        String token = token();
        Store store = Store.get();
        switch (store.tokenState(token)) {
            case ACTIVE:
                return store.patientById(store.userOfToken(token));
            case REPLACED:
                throw new Answer.Halt(Answer.relogin());
            default:
                throw new Answer.Halt(Answer.fail(Answer.ERR_NOT_LOGGED_IN, "请先登录"));
        }
    }

    /** The id of the logged-in patient; without a valid token the request ends as in {@link #user()}. */
    public String userId() {
        return user().getString("id");
    }

    /** True when the "key" parameter is the lower-case hex MD5 of the text (salt and values the app signs). */
    public boolean keyMatches(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString().equals(param("key"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user:password pair of a "Authorization: Basic ..." header, or null. */
    public String[] basicAuth() {
        String auth = header("Authorization").trim();
        if (!auth.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String pair;
        try {
            pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0)
            return null;
        return new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static void parseForm(String text, Charset charset, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
    }

    /** Text parts go into params; file parts into files (and their file name into params). */
    private void parseMultipart(byte[] body, String boundary, Charset charset) {
        if (boundary == null)
            return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            else if (end >= 1 && body[end - 1] == '\n')
                end -= 1;
            readPart(body, start, end, charset);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end, Charset charset) {
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int headEnd = indexOf(body, crlf2, start);
        int dataStart;
        if (headEnd >= 0 && headEnd < end) {
            dataStart = headEnd + 4;
        } else {
            headEnd = indexOf(body, new byte[] {'\n', '\n'}, start);
            if (headEnd < 0 || headEnd >= end)
                return;
            dataStart = headEnd + 2;
        }
        String disposition = "";
        String type = "";
        for (String line : new String(body, start, headEnd - start, charset).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            String name = line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Disposition"))
                disposition = line.substring(colon + 1).trim();
            else if (name.equalsIgnoreCase("Content-Type"))
                type = line.substring(colon + 1).trim();
        }
        String name = attribute(disposition, "name");
        if (name == null)
            return;
        String fileName = attribute(disposition, "filename");
        byte[] data = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
        if (fileName != null) {
            files.put(name, new Upload(fileName, type, data));
            params.put(name, fileName);
        } else {
            params.put(name, new String(data, type.isEmpty() ? charset : charsetOf(type)));
        }
    }

    /** The value of attr=value (quoted or not) in a header value such as a content type. */
    private static String attribute(String header, String attr) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(attr)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
                    v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static Charset charsetOf(String contentType) {
        String name = attribute(contentType, "charset");
        try {
            return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r')
            i++;
        if (i < b.length && b[i] == '\n')
            i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        return method + " " + path;
    }
}
