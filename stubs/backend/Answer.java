// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One HTTP answer: status, content type and body. Most answers are the app's JSON envelope
 * {"ret","errcode","errmsg","data"}.
 */
public class Answer {

    /** No token, or a token the server does not know (logged out, never issued). */
    public static final int ERR_NOT_LOGGED_IN = 10001;
    /** A parameter is missing or malformed. */
    public static final int ERR_PARAM = 10002;
    /** User name / mobile and password do not match an account. */
    public static final int ERR_PASSWORD = 10003;
    /** The SMS / voice code is wrong, used or expired. */
    public static final int ERR_CODE = 10004;
    /** A signed key does not match. */
    public static final int ERR_KEY = 10005;
    /** The requested thing does not exist. */
    public static final int ERR_NOT_FOUND = 10006;

    final int status;
    final String contentType;
    final byte[] body;

    Answer(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** ret true, errcode 0, with the given data (may be null). */
    public static Answer ok(Object data) {
        return envelope(200, true, 0, "", data);
    }

    /** ret false with an error code and message. */
    public static Answer fail(int errcode, String errmsg) {
        return envelope(200, false, errcode, errmsg, null);
    }

    /** HTTP 404 with a ret false envelope. */
    public static Answer notFound(String errmsg) {
        return envelope(404, false, ERR_NOT_FOUND, errmsg, null);
    }

    /** The bare body "2": the token was replaced by a newer login of the same user. */
    public static Answer relogin() {
        return new Answer(200, "text/plain;charset=UTF-8", "2".getBytes(StandardCharsets.UTF_8));
    }

    /** An HTML page. */
    public static Answer html(String page) {
        return new Answer(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Text made safe for an HTML page or attribute ("" for null). */
    public static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The bytes of a file. */
    public static Answer file(Path file, String contentType) throws IOException {
        return new Answer(200, contentType, Files.readAllBytes(file));
    }

    private static Answer envelope(int status, boolean ret, int errcode, String errmsg, Object data) {
        JSONObject json = new JSONObject(true);
        json.put("ret", ret);
        json.put("errcode", errcode);
        json.put("errmsg", errmsg);
        json.put("data", data);
        String text = JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);
        return new Answer(status, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Thrown by a handler (or a helper such as Req.user()) to answer at once. */
    public static class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Answer answer;

        public Halt(Answer answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }
}
