// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;

/** The logged-in patient: profile, password and chat token. */
public class Patient {

    static void register(Router r) {
        r.add("/healthtree-patient/patient/get.json", Patient::get);
        r.add("/healthtree-patient/chat/token.json", Patient::chatToken);
        r.add("/patient/chat/token.json", Patient::chatToken);
        r.add("/healthtree-patient/patient/update.json", Patient::changePassword);
        r.add("/healthtree-patient/patient/complete.json", Patient::edit);
        r.add("/healthtree-patient/patient/v2/complete.json", Patient::complete);
    }

    /** The logged-in patient as a map (id, user, mobile, name, sex, birthday, ...), no password. */
    static Answer get(Req req) {
        return Answer.ok(Store.view(req.user()));
    }

    /** Sets passwd as the password when oldpwd is the current one. */
    static Answer changePassword(Req req) {
        JSONObject user = req.user();
        String password = req.param("passwd");
        if (password.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请输入新密码");
        synchronized (Store.get()) {
            if (!req.param("oldpwd").equals(user.getString("password")))
                return Answer.fail(Answer.ERR_PASSWORD, "原始密码错误");
            user.put("password", password);
        }
        return Answer.ok(null);
    }

    /**
     * Edits the profile: the fields sent of name, sex, birthday, user (the nickname, also the login
     * name, so no other account may hold it) and history. Answers the patient.
     */
    static Answer edit(Req req) {
        JSONObject user = req.user();
        Store store = Store.get();
        synchronized (store) {
            if (req.params.containsKey("user")) {
                JSONObject other = store.patientByLogin(req.param("user"));
                if (req.param("user").isEmpty())
                    return Answer.fail(Answer.ERR_PARAM, "请输入昵称");
                if (other != null && other != user)
                    return Answer.fail(Passport.ERR_TAKEN, "该昵称已被使用");
            }
            for (String key : new String[] {"name", "sex", "user", "history"}) {
                if (req.params.containsKey(key))
                    user.put(key, req.param(key));
            }
            if (req.params.containsKey("birthday"))
                setBirthday(user, req.param("birthday"));
            return Answer.ok(Store.view(user));
        }
    }

    /**
     * Completes the profile after registering: name, gender, birthday, and height and weight when
     * sent. Answers the patient.
     */
    static Answer complete(Req req) {
        JSONObject user = req.user();
        if (req.param("name").isEmpty() || req.param("birthday").isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请填写姓名、性别和出生日期");
        synchronized (Store.get()) {
            user.put("name", req.param("name"));
            user.put("sex", req.param("gender"));
            setBirthday(user, req.param("birthday"));
            for (String key : new String[] {"height", "weight"}) {
                if (!req.param(key).isEmpty())
                    user.put(key, req.param(key));
            }
            return Answer.ok(Store.view(user));
        }
    }

    /** Sets birthday (yyyy-MM-dd) and the age it gives today (no age for another form). */
    static void setBirthday(JSONObject user, String birthday) {
        user.put("birthday", birthday);
        try {
            user.put("age", String.valueOf(Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears()));
        } catch (DateTimeParseException e) {
            user.put("age", "");
        }
    }

    /** {token} for the chat (IM) server; "id" must be the logged-in patient's id when sent. */
    static Answer chatToken(Req req) {
        JSONObject user = req.user();
        String id = req.param("id");
        if (!id.isEmpty() && !id.equals(user.getString("id")))
            return Answer.fail(Answer.ERR_PARAM, "id与登录用户不符");
        JSONObject data = new JSONObject(true);
        data.put("token", Store.get().imToken(user.getString("id")));
        return Answer.ok(data);
    }
}
