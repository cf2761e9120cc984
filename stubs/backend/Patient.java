package backend;

import com.alibaba.fastjson.JSONObject;

/** The logged-in patient: profile and chat token. */
public class Patient {

    static void register(Router r) {
        r.add("/healthtree-patient/patient/get.json", Patient::get);
        r.add("/healthtree-patient/chat/token.json", Patient::chatToken);
        r.add("/patient/chat/token.json", Patient::chatToken);
    }

    /** The logged-in patient as a map (id, user, mobile, name, sex, birthday, ...), no password. */
    static Answer get(Req req) {
        return Answer.ok(Store.view(req.user()));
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
