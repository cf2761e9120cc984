// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Home, messages and settings: the system messages and the logged-in patient's settings.
 * <p>
 * Seed sections: systemMessages [{id, to, time, content}] (to: a patient id, or "" for every
 * patient; time "yyyy-MM-dd HH:mm"); patientSettings {patientId: {privacy, bdStatus}}: privacy
 * "1" lets only the patient's own doctors see the health record; bdStatus "0" = message reminders
 * on, "1" = do not disturb. A patient without an entry has {@link #DEFAULTS}.
 */
public class Home {

    static final String DEFAULTS = "{\"privacy\":\"0\",\"bdStatus\":\"0\"}";

    static void register(Router r) {
        r.add("/healthtree-patient/sysmsg/get/list.json", Home::systemMessages);
        r.add("/healthtree-patient/patientSet/get.json", Home::getSettings);
        r.add("/healthtree-patient/patientSet/set.json", Home::setPrivacy);
        r.add("/healthtree-patient/patientSet/bdStatus/get.json", Home::getBdStatus);
        r.add("/healthtree-patient/patientSet/bdStatus/set.json", Home::setBdStatus);
    }

    /**
     * {count, list}: the patient's system messages, newest first, one page (params pageNum from 1,
     * pageSize); count (a string) is the total over all pages. Items are {id, time, content}.
     */
    static Answer systemMessages(Req req) {
        String me = req.userId();
        JSONArray mine = new JSONArray();
        for (Object o : Rows.list("systemMessages")) {
            JSONObject m = (JSONObject) o;
            String to = m.getString("to");
            if (to == null || to.isEmpty() || to.equals(me)) {
                JSONObject item = new JSONObject(true);
                item.put("id", m.getString("id"));
                item.put("time", m.getString("time"));
                item.put("content", m.getString("content"));
                mine.add(item);
            }
        }
        mine.sort((a, b) -> ((JSONObject) b).getString("time").compareTo(((JSONObject) a).getString("time")));
        return Answer.ok(Rows.page(mine, req.param("pageNum"), req.param("pageSize")));
    }

    /** The patient's settings {privacy, bdStatus}. */
    static Answer getSettings(Req req) {
        return Answer.ok(settings(req.userId()));
    }

    /** Param privacy "1" or "0". */
    static Answer setPrivacy(Req req) {
        return put(req, "privacy", req.param("privacy"));
    }

    /** The bdStatus alone, as a string. */
    static Answer getBdStatus(Req req) {
        return Answer.ok(settings(req.userId()).getString("bdStatus"));
    }

    /** Param status "0" (reminders on) or "1" (do not disturb). */
    static Answer setBdStatus(Req req) {
        return put(req, "bdStatus", req.param("status"));
    }

    private static Answer put(Req req, String key, String value) {
        String id = req.userId();
        if (!value.equals("0") && !value.equals("1"))
            return Answer.fail(Answer.ERR_PARAM, "设置值不正确");
        Store store = Store.get();
        synchronized (store) {
            JSONObject all = Rows.map("patientSettings");
            JSONObject mine = settings(id);
            mine.put(key, value);
            all.put(id, mine);
            store.putSection("patientSettings", all);
        }
        return Answer.ok(null);
    }

    private static JSONObject settings(String patientId) {
        JSONObject settings = JSONObject.parseObject(DEFAULTS);
        JSONObject all = Rows.map("patientSettings");
        if (all.getJSONObject(patientId) != null)
            settings.putAll(all.getJSONObject(patientId));
        return settings;
    }
}
