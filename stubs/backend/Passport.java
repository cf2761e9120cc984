// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Accounts: registering, logging in and out, codes and passwords. Every login answers the new
 * shstoken as data (a string) and replaces the patient's previous token, whose later requests then
 * answer "2". Seed sections: patients, ykhAccounts (partner accounts); bindings (third-party ids
 * bound to patients) is made while running.
 */
public class Passport {

    /** The mobile or user name is already taken by an account. */
    static final int ERR_TAKEN = 10007;

    /** Salt of the allot key, as in the app. */
    static final String KEY_SALT = "KEY_SALT_PLACEHOLDER";

    static void register(Router r) {
        r.add("/healthtree-patient/passport/login.json", Passport::login);
        r.add("/healthtree-patient/passport/dynamic/login.json", Passport::codeLogin);
        r.add("/healthtree-patient/passport/dynamic/{mobile}.json", Passport::sendCode);
        r.add("/healthtree-patient/passport/voice/{mobile}.json", Passport::sendCode);
        r.add("/healthtree-patient/passport/logout.json", Passport::logout);
        r.add("/patient/passport/allot/user.json", Passport::allotUser);
        r.add("/healthtree-patient/passport/register/{mobile}.json", Passport::sendRegisterCode);
        r.add("/healthtree-patient/passport/register/voice/{mobile}.json", Passport::sendRegisterCode);
        r.add("/healthtree-patient/passport/register/v2/auth.json", Passport::registerByMobile);
        r.add("/healthtree-patient/traffic/achieveValidateCode.json", Passport::pictureCode);
        r.add("/healthtree-patient/traffic/registerWithUsername.json", Passport::registerByUserName);
        r.add("/healthtree-patient/passport/loginByYKH.json", Passport::partnerLogin);
        r.add("/healthtree-patient/passport/reset/{mobile}.json", Passport::sendResetCode);
        r.add("/healthtree-patient/passport/reset/voice/{mobile}.json", Passport::sendResetCode);
        r.add("/healthtree-patient/passport/checkCode.json", Passport::checkCode);
        r.add("/healthtree-patient/passport/reset.json", Passport::resetPassword);
        r.add("/healthtree-patient/passport/wechat/login.json", req -> boundLogin(req, Platform.WECHAT));
        r.add("/healthtree-patient/passport/tencent/login.json", req -> boundLogin(req, Platform.TENCENT));
        r.add("/healthtree-patient/passport/wechat/mobile.json", Passport::sendBindCode);
        r.add("/healthtree-patient/passport/tencent/mobile.json", Passport::sendBindCode);
        r.add("/healthtree-patient/passport/wechat/verify.json", req -> bindMobile(req, Platform.WECHAT));
        r.add("/healthtree-patient/passport/tencent/verify.json", req -> bindMobile(req, Platform.TENCENT));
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
        return sendCode(req.var("mobile"));
    }

    /** Sends a new code to a mobile (the log shows it). */
    private static Answer sendCode(String mobile) {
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
            if (p == null)
                p = store.newPatient(mobile, mobile);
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
        if (!req.keyMatches(KEY_SALT + client + pathway))
            return Answer.fail(Answer.ERR_KEY, "key校验失败");
        Store store = Store.get();
        return Answer.ok(store.login(store.guestFor(client).getString("id")));
    }

    /** Sends a registration code (SMS, or voice call for /voice/) to a mobile that has no account yet. */
    static Answer sendRegisterCode(Req req) {
        String mobile = req.var("mobile");
        if (!isMobile(mobile))
            return Answer.fail(Answer.ERR_PARAM, "手机号码格式不正确");
        if (Store.get().patientByMobile(mobile) != null)
            return Answer.fail(ERR_TAKEN, "该手机号已注册");
        return sendCode(req);
    }

    /** Registers mobile + passwd with the code sent to the mobile; answers the new account's token. */
    static Answer registerByMobile(Req req) {
        String mobile = req.param("mobile");
        String password = req.param("passwd");
        if (!isMobile(mobile))
            return Answer.fail(Answer.ERR_PARAM, "手机号码格式不正确");
        if (password.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请输入密码");
        Store store = Store.get();
        synchronized (store) {
            if (store.patientByMobile(mobile) != null)
                return Answer.fail(ERR_TAKEN, "该手机号已注册");
            if (!store.takeCode(mobile, req.param("authcode")))
                return Answer.fail(Answer.ERR_CODE, "验证码错误或已过期");
            JSONObject p = store.newPatient(mobile, mobile);
            p.put("password", password);
            return Answer.ok(store.login(p.getString("id")));
        }
    }

    /**
     * A new picture code for the device "uuid", as a PNG of its digits. It is kept like an SMS code
     * under the uuid, so Backend.smsCode(uuid) tells a test what the picture shows.
     */
    static Answer pictureCode(Req req) throws Exception {
        String uuid = req.param("uuid");
        if (uuid.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "缺少uuid");
        return new Answer(200, "image/png", digitsPng(Store.get().newCode(uuid)));
    }

    /** Registers userName + password with the picture code of the device "uuid"; answers the token. */
    static Answer registerByUserName(Req req) {
        String name = req.param("userName");
        String password = req.param("password");
        if (name.isEmpty() || password.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请输入用户名和密码");
        Store store = Store.get();
        synchronized (store) {
            if (store.patientByLogin(name) != null)
                return Answer.fail(ERR_TAKEN, "该用户名已被注册");
            if (!store.takeCode(req.param("uuid"), req.param("validateCode")))
                return Answer.fail(Answer.ERR_CODE, "验证码错误");
            JSONObject p = store.newPatient(name, "");
            p.put("password", password);
            return Answer.ok(store.login(p.getString("id")));
        }
    }

    /**
     * Login with an account of the partner app (Basic auth as for login.json). Seed section
     * ykhAccounts [{account, password, patient}] maps each partner account to a patient id.
     */
    static Answer partnerLogin(Req req) {
        String[] pair = req.basicAuth();
        if (pair == null || pair[0].isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请输入用户名和密码");
        for (Object o : Rows.list("ykhAccounts")) {
            JSONObject a = (JSONObject) o;
            if (pair[0].equals(a.getString("account")) && pair[1].equals(a.getString("password"))
                    && Store.get().patientById(a.getString("patient")) != null)
                return Answer.ok(Store.get().login(a.getString("patient")));
        }
        return Answer.fail(Answer.ERR_PASSWORD, "药快好账号或密码错误");
    }

    /** Sends a code for resetting the password to a registered mobile. */
    static Answer sendResetCode(Req req) {
        String mobile = req.var("mobile");
        if (isMobile(mobile) && Store.get().patientByMobile(mobile) == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "该手机号未注册");
        return sendCode(req);
    }

    /** Tells whether "code" is the code sent to "mobile", leaving it valid for reset.json. */
    static Answer checkCode(Req req) {
        String sent = Store.get().sentCode(req.param("mobile"));
        if (sent == null || !sent.equals(req.param("code")))
            return Answer.fail(Answer.ERR_CODE, "验证码错误或已过期");
        return Answer.ok(null);
    }

    /** Sets passwd as the password of the account of "mobile", using up the code sent to it. */
    static Answer resetPassword(Req req) {
        String password = req.param("passwd");
        if (password.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请输入新密码");
        Store store = Store.get();
        synchronized (store) {
            JSONObject p = store.patientByMobile(req.param("mobile"));
            if (p == null)
                return Answer.fail(Answer.ERR_NOT_FOUND, "该手机号未注册");
            if (!store.takeCode(req.param("mobile"), req.param("authcode")))
                return Answer.fail(Answer.ERR_CODE, "验证码错误或已过期");
            p.put("password", password);
            return Answer.ok(null);
        }
    }

    /** A third-party sign-in: the id parameter it sends and the error code of an id bound to nobody. */
    enum Platform {
        WECHAT("openid", 20019), TENCENT("tencentId", 20119);

        final String idParam;
        final int unbound;

        Platform(String idParam, int unbound) {
            this.idParam = idParam;
            this.unbound = unbound;
        }
    }

    /** Login by a third-party id; an id not yet bound to a mobile answers the platform's error code. */
    static Answer boundLogin(Req req, Platform platform) {
        String id = req.param(platform.idParam);
        if (id.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "缺少" + platform.idParam);
        String patient = boundPatient(platform, id);
        if (patient == null)
            return Answer.fail(platform.unbound, "请先绑定手机号");
        return Answer.ok(Store.get().login(patient));
    }

    /** Sends the code that binds a third-party id to a mobile. */
    static Answer sendBindCode(Req req) {
        return sendCode(req.param("mobile"));
    }

    /**
     * Binds a third-party id to "mobile" checked by "code": the account of that mobile, or a new
     * one named after the nickname, sex and head image sent. Answers the token.
     */
    static Answer bindMobile(Req req, Platform platform) {
        String id = req.param(platform.idParam);
        String mobile = req.param("mobile");
        if (id.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "缺少" + platform.idParam);
        if (!isMobile(mobile))
            return Answer.fail(Answer.ERR_PARAM, "手机号码格式不正确");
        Store store = Store.get();
        synchronized (store) {
            if (!store.takeCode(mobile, req.param("code")))
                return Answer.fail(Answer.ERR_CODE, "验证码错误或已过期");
            JSONObject p = store.patientByMobile(mobile);
            if (p == null) {
                p = store.newPatient(mobile, mobile);
                p.put("name", req.param("nickname"));
                p.put("sex", req.param("sex"));
                p.put("portrait", req.param("headimgurl"));
            }
            JSONArray bindings = Rows.list("bindings");
            bindings.removeIf(o -> platform.name().equals(((JSONObject) o).getString("platform"))
                    && id.equals(((JSONObject) o).getString("id")));
            JSONObject b = new JSONObject(true);
            b.put("platform", platform.name());
            b.put("id", id);
            b.put("patient", p.getString("id"));
            bindings.add(b);
            store.putSection("bindings", bindings);
            return Answer.ok(store.login(p.getString("id")));
        }
    }

    /** The patient id bound to a third-party id (section bindings [{platform, id, patient}]), or null. */
    static String boundPatient(Platform platform, String id) {
        for (Object o : Rows.list("bindings")) {
            JSONObject b = (JSONObject) o;
            if (platform.name().equals(b.getString("platform")) && id.equals(b.getString("id")))
                return b.getString("patient");
        }
        return null;
    }

    /** The digits as black seven-segment figures on a light PNG, 30x48 pixels each. */
    static byte[] digitsPng(String digits) throws Exception {
        // segments a..g of 0..9, bit 0 = a (top), then b, c clockwise, d (bottom), e, f, g (middle)
        int[] masks = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] segments = { // x, y, width, height inside a 30x48 cell
            {7, 4, 16, 4}, {23, 8, 4, 16}, {23, 28, 4, 16}, {7, 44, 16, 4}, {3, 28, 4, 16}, {3, 8, 4, 16}, {7, 24, 16, 4}};
        BufferedImage image = new BufferedImage(30 * digits.length() + 8, 56, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE3F2FD));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x263238));
        for (int i = 0; i < digits.length(); i++) {
            int mask = masks[digits.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((mask & (1 << s)) != 0)
                    g.fillRect(4 + 30 * i + segments[s][0], 4 + segments[s][1], segments[s][2], segments[s][3]);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static boolean isMobile(String s) {
        return s.matches("1\\d{10}");
    }
}
