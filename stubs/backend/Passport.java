package backend;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Logging in and out. Every login answers the new shstoken as data (a string) and replaces the
 * patient's previous token, whose later requests then answer "2".
 */
public class Passport {

    /** Salt of the allot key, as in the app. */
    static final String KEY_SALT = "KEY_SALT_PLACEHOLDER";

    static void register(Router r) {
        r.add("/healthtree-patient/passport/login.json", Passport::login);
        r.add("/healthtree-patient/passport/dynamic/login.json", Passport::codeLogin);
        r.add("/healthtree-patient/passport/dynamic/{mobile}.json", Passport::sendCode);
        r.add("/healthtree-patient/passport/voice/{mobile}.json", Passport::sendCode);
        r.add("/healthtree-patient/passport/logout.json", Passport::logout);
        r.add("/patient/passport/allot/user.json", Passport::allotUser);
    }

    /** Password login: header "Authorization: Basic base64(name:password)", name = user name or mobile. */
    static Answer login(Req req) {
        String[] pair = req.basicAuth();
        if (pair == null || pair[0].isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请输入用户名和密码");
        JSONObject p = Store.get().patientByLogin(pair[0]);
        String password = p == null ? null : p.getString("password");
        if (password == null || password.isEmpty() || !password.equals(pair[1]))
            return Answer.fail(Answer.ERR_PASSWORD, "用户名或密码错误");
        return Answer.ok(Store.get().login(p.getString("id")));
    }

    /** Sends a login code (SMS, or voice call for /voice/) to the mobile of the path. */
    static Answer sendCode(Req req) {
        String mobile = req.var("mobile");
        if (!isMobile(mobile))
            return Answer.fail(Answer.ERR_PARAM, "手机号码格式不正确");
        String code = Store.get().newCode(mobile);
        Backend.log("code for " + mobile + ": " + code);
        return Answer.ok(null);
    }

    /** Login (or sign-up) by mobile + authcode; an unknown mobile gets a new account. */
    static Answer codeLogin(Req req) {
        String mobile = req.param("mobile");
        if (!isMobile(mobile))
            return Answer.fail(Answer.ERR_PARAM, "手机号码格式不正确");
        if (!Store.get().takeCode(mobile, req.param("authcode")))
            return Answer.fail(Answer.ERR_CODE, "验证码错误或已过期");
        Store store = Store.get();
        synchronized (store) {
            JSONObject p = store.patientByMobile(mobile);
            if (p == null) {
                p = new JSONObject(true);
                store.addPatient(p);
                p.put("user", mobile);
                p.put("mobile", mobile);
                p.put("name", "");
                p.put("sex", "");
            }
            return Answer.ok(store.login(p.getString("id")));
        }
    }

    static Answer logout(Req req) {
        req.user();
        Store.get().logout(req.token());
        return Answer.ok(null);
    }

    /**
     * A guest account for a device: params client, pathway and key = lower-case hex
     * MD5(salt + client + pathway). The same client always gets the same guest.
     */
    static Answer allotUser(Req req) throws Exception {
        String client = req.param("client");
        String pathway = req.param("pathway");
        if (client.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "缺少client");
        if (!md5(KEY_SALT + client + pathway).equals(req.param("key")))
            return Answer.fail(Answer.ERR_KEY, "key校验失败");
        Store store = Store.get();
        return Answer.ok(store.login(store.guestFor(client).getString("id")));
    }

    static boolean isMobile(String s) {
        return s.matches("1\\d{10}");
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
