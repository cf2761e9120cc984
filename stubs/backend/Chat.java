// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chat with doctors and the patients' questions, health counselling and the drug catalogue.
 * <p>
 * Seed sections (seed/chat.json):
 * <ul>
 * <li>problems [{tId, type ("0" a paid chat with one doctor, "1" a question to several), patientId,
 * doctorIds [ids of the doctors section], content, time "yyyy-MM-dd HH:mm:ss", msgCount (messages
 * the patient may still send, a string), orderId, departmentDetailId}]: the patients' own
 * conversations;</li>
 * <li>chatMessages [{tId, messageId, classname (RC:TxtMsg, RC:ImgMsg, RC:VcMsg, RC:ImgTextMsg),
 * content, fromUserId, targetId, dateTime (millis), extraStr, keyWord (medicine names in the
 * content, comma separated), imageThum / voice (base64), imageBigUrl, voiceLenth}]: the messages of
 * the patients' conversations and of the selected questions (tId = pId of qualityProblems);</li>
 * <li>consultationMeal {id, price}: the consultation service sold for a question;</li>
 * <li>medicines [{medi_ids, generic, trade_nm, medicine_type ("0" OTC), pack, medicine_maker,
 * oldPrice, reference_price, pic, usage}]: the drug catalogue (drug hosts, port 8081);</li>
 * <li>healthCounsel [{id, title, content, img, time}].</li>
 * </ul>
 * The selected questions everyone may read are the qualityProblems of seed/doctors.json; a
 * question is similar to another of the same departmentDetailId.
 */
public class Chat {

    static void register(Router r) {
        r.add("/healthtree-patient/chat/getMsgCount.json", Chat::msgCount);
        r.add("/healthtree-patient/chat/getMessageHistory/{tId}.json", Chat::history);
        r.add("/healthtree-patient/chat/saveChat.json", Chat::save);
        r.add("/healthtree-patient/chat/get/keyword.json", Chat::keyword);
        r.add("/healthtree-patient/meal/get/consultation.json", Chat::consultationMeal);
        r.add("/healthtree-patient/problem/get/list/{page}/{size}.json", Chat::myProblems);
        r.add("/healthtree-patient/del/problem.json", Chat::deleteProblem);
        r.add("/healthtree-patient/problem/get/info/quality/{page}/{size}.json", Chat::qualityInfo);
        r.add("/healthtree-patient/problem/similar/list/{tId}/{page}/{size}.json", Chat::similar);
        r.add("/healthtree-patient/problem/quality/similar/list/{tId}/{page}/{size}.json", Chat::similar);
        r.add("/healthtree-patient/sysmsg/adver/list.json", Chat::counselList);
        r.add("/healthtree-patient/sysmsg/adver/show/{id}.html", Chat::counselPage);
        r.add("/ykh_api/medicine/listForDoctorTree", Chat::medicines);
        r.add("/ykhhtml/druginfo/index.html", Chat::medicinePage);
    }

    static final String TEXT = "RC:TxtMsg";

    /**
     * {tId, msgCount, orderId} of the patient's conversation: type "0" the paid chat with doctor
     * oppId, type "1" the question whose tId is oppId. Without one all three are empty / "0".
     */
    static Answer msgCount(Req req) {
        String userId = req.userId();
        String oppId = req.param("oppId");
        JSONObject found = null;
        for (JSONObject p : problems()) {
            if (!userId.equals(p.getString("patientId")))
                continue;
            if ("0".equals(req.param("type")) ? "0".equals(p.getString("type")) && p.getJSONArray("doctorIds").contains(oppId)
                    : "1".equals(p.getString("type")) && oppId.equals(p.getString("tId"))) {
                found = p;
                break;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("tId", found == null ? "" : found.getString("tId"));
        data.put("msgCount", found == null ? "0" : found.getString("msgCount"));
        data.put("orderId", found == null ? "" : found.getString("orderId"));
        return Answer.ok(data);
    }

    /** {count, list}: a page of the patient's conversation, page 1 the latest messages. */
    static Answer history(Req req) {
        JSONObject p = ownProblem(req, req.var("tId"));
        List<JSONObject> all = messages(p.getString("tId"));
        List<JSONObject> latestFirst = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--)
            latestFirst.add(all.get(i));
        return Answer.ok(Rows.page(latestFirst, req.param("pageNum"), req.param("pageSize")));
    }

    /**
     * Keeps a message the patient sent in a conversation: one of msgCount is used up, and the
     * medicine names in a text become its keyWord. Answers {msgCount, keyWord}.
     */
    static Answer save(Req req) {
        JSONObject user = req.user();
        Store store = Store.get();
        synchronized (store) {
            JSONObject p = ownProblem(req, req.param("tId"));
            int left = Rows.number(p.getString("msgCount"));
            if (left <= 0)
                return Answer.fail(Answer.ERR_PARAM, "您的咨询次数已用完");
            String classname = req.param("classname");
            JSONObject m = new JSONObject(true);
            m.put("tId", p.getString("tId"));
            m.put("messageId", req.param("messageId"));
            m.put("classname", classname);
            m.put("content", req.param("content"));
            m.put("fromUserId", user.getString("id"));
            m.put("targetId", req.param("targetId"));
            m.put("dateTime", req.param("dateTime").isEmpty() ? String.valueOf(System.currentTimeMillis()) : req.param("dateTime"));
            m.put("extraStr", req.param("extraStr"));
            m.put("keyWord", TEXT.equals(classname) ? medicineNames(req.param("content")) : "");
            if (!req.param("imageThum").isEmpty())
                m.put("imageThum", req.param("imageThum"));
            if (!req.param("imageBigUrl").isEmpty())
                m.put("imageBigUrl", new String(Base64.getMimeDecoder().decode(req.param("imageBigUrl")), StandardCharsets.UTF_8));
            if (!req.param("voice").isEmpty()) {
                m.put("voice", req.param("voice"));
                m.put("voiceLenth", req.param("voiceLenth"));
            }
            JSONArray list = (JSONArray) store.section("chatMessages");
            list.add(m);
            store.putSection("chatMessages", list);
            p.put("msgCount", String.valueOf(left - 1));
            putProblem(p);
            JSONObject data = new JSONObject(true);
            data.put("msgCount", p.getString("msgCount"));
            data.put("keyWord", m.getString("keyWord"));
            return Answer.ok(data);
        }
    }

    /** {keyWord}: the medicine names of every message of a conversation, comma separated. */
    static Answer keyword(Req req) {
        Set<String> words = new LinkedHashSet<>();
        for (JSONObject m : messages(req.param("tId")))
            for (String w : m.getString("keyWord").split(","))
                if (!w.isEmpty())
                    words.add(w);
        JSONObject data = new JSONObject(true);
        data.put("keyWord", String.join(",", words));
        return Answer.ok(data);
    }

    /** {id, price, doctorId}: the consultation service to buy for the patient's question pId. */
    static Answer consultationMeal(Req req) {
        JSONObject p = ownProblem(req, req.param("pId"));
        JSONObject meal = (JSONObject) Store.get().section("consultationMeal");
        JSONArray doctors = p.getJSONArray("doctorIds");
        JSONObject data = new JSONObject(true);
        data.put("id", meal.getString("id"));
        data.put("price", meal.getString("price"));
        data.put("doctorId", doctors.isEmpty() ? "" : doctors.getString(0));
        return Answer.ok(data);
    }

    /**
     * A page of the patient's questions, the latest first: {tId, content, lastTime, doctorId (ids,
     * comma separated), doctorName, doctorInfos [{dId, dName, dIcon}]}; doctorName is left out
     * while no doctor answers.
     */
    static Answer myProblems(Req req) {
        String userId = req.userId();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : problems()) {
            if (userId.equals(p.getString("patientId")) && "1".equals(p.getString("type"))) {
                JSONObject row = new JSONObject(true);
                row.put("tId", p.getString("tId"));
                row.put("content", p.getString("content"));
                row.put("lastTime", lastTime(p));
                JSONArray infos = Doctors.doctorInfos(p);
                List<String> ids = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (Object o : infos) {
                    ids.add(((JSONObject) o).getString("dId"));
                    names.add(((JSONObject) o).getString("dName"));
                }
                row.put("doctorId", String.join(",", ids));
                if (!names.isEmpty())
                    row.put("doctorName", String.join("、", names));
                row.put("doctorInfos", infos);
                mine.add(row);
            }
        }
        mine.sort((a, b) -> b.getString("lastTime").compareTo(a.getString("lastTime")));
        return Answer.ok(Rows.slice(mine, req.var("page"), req.var("size")));
    }

    /** Deletes the patient's question problemId with its messages: data "1", or "0" when there is none. */
    static Answer deleteProblem(Req req) {
        String userId = req.userId();
        String tId = req.param("problemId");
        Store store = Store.get();
        synchronized (store) {
            JSONArray problems = (JSONArray) store.section("problems");
            boolean removed = problems.removeIf(o -> tId.equals(((JSONObject) o).getString("tId"))
                    && userId.equals(((JSONObject) o).getString("patientId")));
            if (!removed)
                return Answer.ok("0");
            store.putSection("problems", problems);
            JSONArray messages = (JSONArray) store.section("chatMessages");
            messages.removeIf(o -> tId.equals(((JSONObject) o).getString("tId")));
            store.putSection("chatMessages", messages);
            return Answer.ok("1");
        }
    }

    /**
     * A page of a selected question's conversation, oldest first, as the question page shows it:
     * [{classname, content, dateTime, keyWord, doctorId, doctorName, doctorPortrait, hospital}],
     * the doctor fields empty for the patient's messages.
     */
    static Answer qualityInfo(Req req) {
        JSONObject q = qualityProblem(req.param("pid"));
        if (q == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "问题不存在");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : messages(q.getString("pId"))) {
            JSONObject row = new JSONObject(true);
            row.put("classname", m.getString("classname"));
            row.put("content", m.getString("content"));
            row.put("dateTime", m.getString("dateTime"));
            row.put("keyWord", m.getString("keyWord"));
            JSONObject doctor = q.getJSONArray("doctorIds").contains(m.getString("fromUserId")) ? Doctors.doctor(m.getString("fromUserId")) : null;
            row.put("doctorId", doctor == null ? "" : doctor.getString("id"));
            row.put("doctorName", doctor == null ? "" : doctor.getString("name"));
            row.put("doctorPortrait", doctor == null ? "" : doctor.getString("photo"));
            row.put("hospital", doctor == null ? "" : doctor.getString("hospital"));
            rows.add(row);
        }
        return Answer.ok(Rows.slice(rows, req.var("page"), req.var("size")));
    }

    /**
     * {count, list}: the selected questions of the same departmentDetailId as question tId (a
     * selected one or a patient's own), the latest first, as [{pId, type, pContent, pDate
     * "yyyy-MM-dd HH:mm:ss", doctors [{dId, dName, dIcon}]}].
     */
    static Answer similar(Req req) {
        String tId = req.var("tId");
        JSONObject of = qualityProblem(tId);
        if (of == null)
            of = problem(tId);
        List<JSONObject> rows = new ArrayList<>();
        if (of != null) {
            for (Object o : Rows.list("qualityProblems")) {
                JSONObject q = (JSONObject) o;
                if (q.getString("pId").equals(tId) || !q.getString("departmentDetailId").equals(of.getString("departmentDetailId")))
                    continue;
                JSONObject row = new JSONObject(true);
                row.put("pId", q.getString("pId"));
                row.put("type", q.getString("type"));
                row.put("pContent", q.getString("content"));
                String time = q.getString("time");
                row.put("pDate", time.length() == "yyyy-MM-dd HH:mm".length() ? time + ":00" : time);
                row.put("doctors", Doctors.doctorInfos(q));
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b.getString("pDate").compareTo(a.getString("pDate")));
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    /** {count, list}: a page of health counselling, the latest first; extra is the article's page. */
    static Answer counselList(Req req) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : Rows.list("healthCounsel")) {
            JSONObject row = (JSONObject) o;
            row.put("extra", "http://api.healthapp.example/healthtree-patient/sysmsg/adver/show/" + row.getString("id") + ".html");
            rows.add(row);
        }
        rows.sort((a, b) -> b.getString("time").compareTo(a.getString("time")));
        return Answer.ok(Rows.page(rows, req.param("pageNum"), req.param("pageSize")));
    }

    static Answer counselPage(Req req) {
        JSONObject c = Rows.find(Rows.list("healthCounsel"), "id", req.var("id"));
        if (c == null)
            return Answer.notFound("没有资讯 " + req.var("id"));
        return html(c.getString("title"), "<p>" + c.getString("time") + "</p><p>" + c.getString("content") + "</p>");
    }

    /**
     * The drug catalogue's search: the medicines whose name holds one of the comma-separated
     * keywords. The list sits inside data as {ret, total, list}, as the drug service sends it.
     */
    static Answer medicines(Req req) {
        String[] words = req.param("keyword").split(",");
        List<JSONObject> found = new ArrayList<>();
        for (Object o : Rows.list("medicines")) {
            JSONObject m = (JSONObject) o;
            for (String w : words) {
                if (!w.isEmpty() && (m.getString("trade_nm").contains(w) || m.getString("generic").contains(w))) {
                    found.add(m);
                    break;
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("ret", true);
        data.put("total", String.valueOf(found.size()));
        data.put("list", Rows.slice(found, req.param("page"), req.param("count")));
        return Answer.ok(data);
    }

    /** The details page of the medicines named by ids (comma separated). */
    static Answer medicinePage(Req req) {
        List<String> ids = List.of(req.param("ids").split(","));
        StringBuilder body = new StringBuilder();
        for (Object o : Rows.list("medicines")) {
            JSONObject m = (JSONObject) o;
            if (ids.contains(m.getString("medi_ids")))
                body.append("<h3>").append(m.getString("trade_nm")).append("</h3><p>规格：").append(m.getString("pack"))
                        .append("</p><p>生产厂家：").append(m.getString("medicine_maker")).append("</p><p>参考价格：¥")
                        .append(m.getString("reference_price")).append("</p><p>用法用量：").append(m.getString("usage")).append("</p>");
        }
        if (body.length() == 0)
            return Answer.notFound("没有药品 " + req.param("ids"));
        return html("药品详情", body.toString());
    }

    // ---- helpers

    private static Answer html(String title, String body) {
        return Answer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>" + title
                + "</h2>" + body + "</body></html>");
    }

    private static List<JSONObject> problems() {
        List<JSONObject> result = new ArrayList<>();
        for (Object o : Rows.list("problems"))
            result.add((JSONObject) o);
        return result;
    }

    private static JSONObject problem(String tId) {
        return Rows.find(Rows.list("problems"), "tId", tId);
    }

    private static JSONObject qualityProblem(String pId) {
        return Rows.find(Rows.list("qualityProblems"), "pId", pId);
    }

    /** The logged-in patient's conversation tId; any other ends the request. */
    private static JSONObject ownProblem(Req req, String tId) {
        String userId = req.userId();
        JSONObject p = problem(tId);
        if (p == null || !userId.equals(p.getString("patientId")))
            throw new Answer.Halt(Answer.fail(Answer.ERR_NOT_FOUND, "咨询不存在"));
        return p;
    }

    private static void putProblem(JSONObject changed) {
        JSONArray all = Rows.list("problems");
        for (int i = 0; i < all.size(); i++)
            if (all.getJSONObject(i).getString("tId").equals(changed.getString("tId")))
                all.set(i, changed);
        Store.get().putSection("problems", all);
    }

    /** The messages of a conversation, oldest first. */
    private static List<JSONObject> messages(String tId) {
        List<JSONObject> result = new ArrayList<>();
        for (Object o : Rows.list("chatMessages"))
            if (((JSONObject) o).getString("tId").equals(tId))
                result.add((JSONObject) o);
        result.sort((a, b) -> Long.compare(Long.parseLong(a.getString("dateTime")), Long.parseLong(b.getString("dateTime"))));
        return result;
    }

    /** When the conversation last changed, "yyyy-MM-dd HH:mm:ss". */
    private static String lastTime(JSONObject p) {
        List<JSONObject> all = messages(p.getString("tId"));
        if (all.isEmpty())
            return p.getString("time");
        long last = Long.parseLong(all.get(all.size() - 1).getString("dateTime"));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(last));
    }

    /** The medicine names (generic) found in a text, comma separated. */
    private static String medicineNames(String text) {
        List<String> found = new ArrayList<>();
        for (Object o : Rows.list("medicines")) {
            String name = ((JSONObject) o).getString("generic");
            if (text.contains(name))
                found.add(name);
        }
        return String.join(",", found);
    }
}
