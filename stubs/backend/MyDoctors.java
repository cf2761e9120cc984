// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;

/**
 * My doctors: the doctors a patient has, applications to add one, finding a doctor by the code
 * on the doctor's card, the doctor search of the add screen, evaluations, complaints and the
 * questions a patient sends with a bought service. Doctors are those of the "doctors" section
 * (seed/doctors.json); evaluations become the doctor's comments (doctorComments there).
 * <p>
 * Seed sections (seed/mydoctors.json):
 * <ul>
 * <li>myDoctors [{patientId, doctorId, canComment, msgCount, time}]: the patient's doctors
 * (canComment and msgCount as the doctor's page reads them);</li>
 * <li>doctorApplies [{id, patientId, doctorId, patientName, reason, status ("0" waiting, "1"
 * accepted, "2" refused), time}]: applications to add a doctor, answered by the doctor;</li>
 * <li>doctorQrcodes [{doctorId, weixin}]: the address in a doctor's WeChat code (the app's own
 * code holds "did=" and the doctor's id);</li>
 * <li>complaints [{id, patientId, complaintType ("1" a doctor, "2" one of a group),
 * complaintId, defendantId, sysContentId, content, time}];</li>
 * <li>doctorQuestions [{id, patientId, doctorId, mealTypeId, type ("telereference" or
 * "appointment_diagnosis"), sex, age, addition, mobile, file, attachInfo, msgIdText, msgIdImg,
 * answered ("1" the doctor has answered), time}]; the pictures sent with them are kept in
 * questionFiles {name: base64}.</li>
 * </ul>
 * The reports over the patient's signs are in {@link SignReports}.
 */
public class MyDoctors {

    /** Salt of the doctor search key, as in the app. */
    static final String KEY_SALT = "API_SALT_PLACEHOLDER";

    static void register(Router r) {
        r.add("/healthtree-patient/doctor/patient/get/doctors/{page}/{size}.json", MyDoctors::myDoctors);
        r.add("/healthtree-patient/doctor/patient/relieve/{doctorId}.json", MyDoctors::relieve);
        r.add("/healthtree-patient/patient/apply/get/all/{page}/{size}.json", MyDoctors::applies);
        r.add("/healthtree-patient/patient/apply/v3/insert.json", MyDoctors::apply);
        r.add("/healthtree-patient/doctor/search/list/V2/{page}/{size}.json", MyDoctors::search);
        r.add("/healthtree-patient/doctor/getDoctorQrcode.json", MyDoctors::qrcode);
        r.add("/healthtree-patient/evaluate/add/one.json", MyDoctors::evaluateOrder);
        r.add("/healthtree-patient/doctorcomment/v3/add.json", MyDoctors::evaluateDoctor);
        r.add("/healthtree-patient/complaint/sendComplaint.json", MyDoctors::complain);
        r.add("/healthtree-patient/meal/commitTFMeal.json", req -> question(req, "telereference"));
        r.add("/healthtree-patient/meal/commitADMeal.json", req -> question(req, "appointment_diagnosis"));
        r.add("/healthtree-patient/meal/getRecentTF.json", MyDoctors::recentAnswers);
        SignReports.register(r);
    }

    /** True when the doctor is one of the patient's doctors. */
    static boolean isMyDoctor(String patientId, String doctorId) {
        return relation(patientId, doctorId) != null;
    }

    /** The myDoctors entry of a patient and a doctor, or null. */
    static JSONObject relation(String patientId, String doctorId) {
        return relation(Rows.list("myDoctors"), patientId, doctorId);
    }

    // ---- the patient's doctors

    /**
     * {count, list}: one page of the patient's doctors, latest added first; with "condition" only
     * those whose name, hospital or department holds it. Items as {@link #row}, status the
     * doctor's registration ("1" registered).
     */
    static Answer myDoctors(Req req) {
        String me = req.userId();
        String condition = req.param("condition").trim();
        JSONArray rows = new JSONArray();
        JSONArray mine = Rows.list("myDoctors");
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject rel = mine.getJSONObject(i);
            JSONObject d = Doctors.doctor(rel.getString("doctorId"));
            if (!me.equals(rel.getString("patientId")) || d == null)
                continue;
            if (!condition.isEmpty() && !(d.getString("name").contains(condition)
                    || d.getString("hospital").contains(condition)
                    || d.getString("smallDepartment").contains(condition)))
                continue;
            JSONObject row = row(d);
            row.put("status", String.valueOf(d.getIntValue("regDoc")));
            rows.add(row);
        }
        return page(req, rows);
    }

    /** Ends the patient's tie with a doctor; data true when the doctor was one of the patient's. */
    static Answer relieve(Req req) {
        String me = req.userId();
        Store store = Store.get();
        synchronized (store) {
            JSONArray mine = Rows.list("myDoctors");
            JSONObject rel = relation(mine, me, req.var("doctorId"));
            if (rel == null)
                return Answer.ok(false);
            mine.remove(rel);
            store.putSection("myDoctors", mine);
            return Answer.ok(true);
        }
    }

    // ---- applications

    /**
     * {count, list}: one page of the patient's applications, latest first; items as
     * {@link #row} with the doctor's age (empty when unknown) and the application's status.
     */
    static Answer applies(Req req) {
        String me = req.userId();
        JSONArray rows = new JSONArray();
        JSONArray all = Rows.list("doctorApplies");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject a = all.getJSONObject(i);
            JSONObject d = Doctors.doctor(a.getString("doctorId"));
            if (!me.equals(a.getString("patientId")) || d == null)
                continue;
            JSONObject row = row(d);
            row.put("doctorAge", d.getString("age") == null ? "" : d.getString("age"));
            row.put("status", a.getString("status"));
            rows.add(row);
        }
        return page(req, rows);
    }

    /**
     * Applies to add a doctor (doctorId, patientName, optional reason). data: "1" sent, "2" the
     * doctor is already the patient's, "3" an application is already waiting.
     */
    static Answer apply(Req req) {
        String me = req.userId();
        String doctorId = req.param("doctorId");
        String name = req.param("patientName").trim();
        if (Doctors.doctor(doctorId) == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有这位医生");
        if (name.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请填写真实姓名");
        Store store = Store.get();
        synchronized (store) {
            if (isMyDoctor(me, doctorId))
                return Answer.ok("2");
            JSONArray all = Rows.list("doctorApplies");
            for (Object o : all) {
                JSONObject a = (JSONObject) o;
                if (me.equals(a.getString("patientId")) && doctorId.equals(a.getString("doctorId"))
                        && "0".equals(a.getString("status")))
                    return Answer.ok("3");
            }
            JSONObject a = new JSONObject(true);
            a.put("id", Rows.nextId(all, "id", 1));
            a.put("patientId", me);
            a.put("doctorId", doctorId);
            a.put("patientName", name);
            a.put("reason", req.param("reason"));
            a.put("status", "0");
            a.put("time", Rows.now());
            all.add(a);
            store.putSection("doctorApplies", all);
            return Answer.ok("1");
        }
    }

    // ---- finding a doctor

    /**
     * {count, list}: one page of doctors for the add screen, by provinceId, cityId, departmentId
     * (a root department), departId (one of its departments, or the root itself) and searchStr
     * (name, hospital or department); "-1" or empty leaves a condition out. "key" signs the page:
     * md5(salt + page + size).
     */
    static Answer search(Req req) {
        String page = req.var("page"), size = req.var("size");
        if (!req.keyMatches(KEY_SALT + page + size))
            return Answer.fail(Answer.ERR_KEY, "签名错误");
        String province = req.param("provinceId"), city = req.param("cityId");
        String root = req.param("departmentId"), depart = req.param("departId");
        String text = req.param("searchStr").trim();
        JSONArray rows = new JSONArray();
        for (Object o : Rows.list("doctors")) {
            JSONObject d = (JSONObject) o;
            if (!Doctors.same(province, d.getString("provinceId"))
                    || !Doctors.same(city, d.getString("cityId")) && !city.equals(d.getString("provinceId"))
                    || !Doctors.same(root, d.getString("departmentId"))
                    || !Doctors.same(depart, d.getString("departmentDetailId")) && !depart.equals(d.getString("departmentId")))
                continue;
            if (!text.isEmpty() && !(d.getString("name").contains(text) || d.getString("hospital").contains(text)
                    || d.getString("smallDepartment").contains(text)))
                continue;
            rows.add(row(d));
        }
        return page(req, rows);
    }

    /**
     * {doctorId} of a scanned code: type "0" the app's code (id is the doctor's id), "1" a WeChat
     * code (id is the whole address, as doctorQrcodes holds it).
     */
    static Answer qrcode(Req req) {
        req.user();
        String id = req.param("id");
        String doctorId = null;
        if ("0".equals(req.param("type"))) {
            if (Doctors.doctor(id) != null)
                doctorId = id;
        } else if ("1".equals(req.param("type"))) {
            for (Object o : Rows.list("doctorQrcodes")) {
                JSONObject q = (JSONObject) o;
                if (id.equals(q.getString("weixin")) && Doctors.doctor(q.getString("doctorId")) != null)
                    doctorId = q.getString("doctorId");
            }
        }
        if (doctorId == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "二维码无效，未找到医生");
        JSONObject data = new JSONObject(true);
        data.put("doctorId", doctorId);
        return Answer.ok(data);
    }

    // ---- evaluations and complaints

    /**
     * Evaluates the doctor of an order: reviewedid (the doctor), discussid (the patient), star
     * (1 to 5), comment, orderid, anonymous ("true": the comment shows no mobile).
     */
    static Answer evaluateOrder(Req req) {
        JSONObject user = req.user();
        if (!user.getString("id").equals(req.param("discussid")))
            return Answer.fail(Answer.ERR_PARAM, "评论人与登录用户不符");
        JSONObject c = comment(req, user, req.param("reviewedid"));
        c.put("orderId", req.param("orderid"));
        if (Boolean.parseBoolean(req.param("anonymous")))
            c.put("mobile", "");
        Doctors.keepComment(c);
        return Answer.ok(null);
    }

    /**
     * Evaluates a doctor: doctorId, star (1 to 5), comment and contentIds (the chosen reasons,
     * comma separated). data is the text the app shows.
     */
    static Answer evaluateDoctor(Req req) {
        JSONObject c = comment(req, req.user(), req.param("doctorId"));
        c.put("contentIds", req.param("contentIds"));
        Doctors.keepComment(c);
        return Answer.ok("评价成功，感谢您的反馈");
    }

    /** A comment on the doctor as the doctor's page lists them (doctorComments of seed/doctors.json). */
    private static JSONObject comment(Req req, JSONObject user, String doctorId) {
        if (Doctors.doctor(doctorId) == null)
            throw new Answer.Halt(Answer.fail(Answer.ERR_NOT_FOUND, "没有这位医生"));
        float star;
        try {
            star = Float.parseFloat(req.param("star"));
        } catch (NumberFormatException e) {
            star = 0;
        }
        if (!(star >= 1 && star <= 5))
            throw new Answer.Halt(Answer.fail(Answer.ERR_PARAM, "评分应为1到5星"));
        return Doctors.newComment(user, doctorId, star, req.param("comment"));
    }

    /**
     * A complaint: complaintType ("1" a doctor, "2" a doctor of a group), complaintId (the
     * consultation), defendantId (the doctor), sysContentId (the chosen reasons), content.
     */
    static Answer complain(Req req) {
        String me = req.userId();
        String type = req.param("complaintType");
        if (!"1".equals(type) && !"2".equals(type))
            return Answer.fail(Answer.ERR_PARAM, "投诉类型不正确");
        if (Doctors.doctor(req.param("defendantId")) == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有这位医生");
        if (req.param("sysContentId").trim().isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请选择投诉的理由");
        Store store = Store.get();
        synchronized (store) {
            JSONArray all = Rows.list("complaints");
            JSONObject c = new JSONObject(true);
            c.put("id", Rows.nextId(all, "id", 1));
            c.put("patientId", me);
            c.put("complaintType", type);
            c.put("complaintId", req.param("complaintId"));
            c.put("defendantId", req.param("defendantId"));
            c.put("sysContentId", req.param("sysContentId"));
            c.put("content", req.param("content"));
            c.put("time", Rows.now());
            all.add(c);
            store.putSection("complaints", all);
        }
        return Answer.ok(null);
    }

    // ---- questions with a bought service

    /**
     * The question sent with a bought service: mealTypeId is the consultId of the patient's paid
     * order of that type (orders of seed/pay.json); sex, age, addition; a remote consultation
     * (telereference) names the order's doctorId and may bring a picture "file" with attachInfo
     * (width|height), an outpatient one (appointment_diagnosis) a mobile. data {msgIdText,
     * msgIdImg}: the ids of the text and picture sent to the doctor ("" for none).
     */
    static Answer question(Req req, String type) {
        String me = req.userId();
        String mealTypeId = req.param("mealTypeId");
        JSONObject order = null;
        for (Object o : Rows.list("orders")) {
            JSONObject x = (JSONObject) o;
            if (!mealTypeId.isEmpty() && mealTypeId.equals(x.getString("consultId")) && me.equals(x.getString("patientId"))
                    && type.equals(x.getString("type")) && "1".equals(x.getString("status")))
                order = x;
        }
        if (order == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有找到已购买的服务");
        String doctorId = order.getString("doctorId");
        if ("telereference".equals(type) && !doctorId.equals(req.param("doctorId")))
            return Answer.fail(Answer.ERR_PARAM, "医生与服务不符");
        Req.Upload file = req.files.get("file");
        Store store = Store.get();
        synchronized (store) {
            JSONArray all = Rows.list("doctorQuestions");
            String id = Rows.nextId(all, "id", 1);
            JSONObject q = new JSONObject(true);
            q.put("id", id);
            q.put("patientId", me);
            q.put("doctorId", doctorId);
            q.put("mealTypeId", mealTypeId);
            q.put("type", type);
            for (String key : new String[] {"sex", "age", "addition", "mobile", "attachInfo"})
                q.put(key, req.param(key));
            q.put("file", "");
            q.put("msgIdText", q.getString("addition").isEmpty() ? "" : id + "1");
            q.put("msgIdImg", "");
            if (file != null && file.bytes.length > 0) {
                q.put("file", "question" + id + file.extension());
                q.put("msgIdImg", id + "2");
                JSONObject files = Rows.map("questionFiles");
                files.put(q.getString("file"), Base64.getEncoder().encodeToString(file.bytes));
                store.putSection("questionFiles", files);
            }
            q.put("answered", "0");
            q.put("time", Rows.now());
            all.add(q);
            store.putSection("doctorQuestions", all);
            JSONObject data = new JSONObject(true);
            data.put("msgIdText", q.getString("msgIdText"));
            data.put("msgIdImg", q.getString("msgIdImg"));
            return Answer.ok(data);
        }
    }

    /**
     * {count, list}: the remote-consultation questions that the doctor (doctorId) answered
     * lately, newest first, at most 5: telereferenceId, senderId, age, sex, obligateMsg.
     */
    static Answer recentAnswers(Req req) {
        String doctorId = req.param("doctorId");
        JSONArray rows = new JSONArray();
        JSONArray all = Rows.list("doctorQuestions");
        for (int i = all.size() - 1; i >= 0 && rows.size() < 5; i--) {
            JSONObject q = all.getJSONObject(i);
            if (!doctorId.equals(q.getString("doctorId")) || !"telereference".equals(q.getString("type"))
                    || !"1".equals(q.getString("answered")))
                continue;
            JSONObject row = new JSONObject(true);
            row.put("telereferenceId", q.getString("mealTypeId"));
            row.put("senderId", q.getString("patientId"));
            row.put("age", q.getString("age"));
            row.put("sex", q.getString("sex"));
            row.put("obligateMsg", q.getString("addition"));
            rows.add(row);
        }
        return Answer.ok(Rows.counted(rows));
    }

    // ---- helpers

    /** A doctor as the lists show it: doctorId, doctorName, doctorProfessionalTitle, ... */
    static JSONObject row(JSONObject d) {
        JSONObject row = new JSONObject(true);
        row.put("doctorId", d.getString("id"));
        row.put("doctorName", d.getString("name"));
        row.put("doctorProfessionalTitle", d.getString("professionalTitle"));
        row.put("doctorGender", d.getString("sex"));
        row.put("doctorPortrait", d.getString("photo"));
        row.put("doctorHospital", d.getString("hospital"));
        row.put("doctorDepartmentDetail", d.getString("smallDepartment"));
        return row;
    }

    /** {count, list}: the page of the path ({page} from 1, {size}; 0/0, as RongYDataService asks, the whole list). */
    private static Answer page(Req req, JSONArray rows) {
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    private static JSONObject relation(JSONArray mine, String patientId, String doctorId) {
        for (Object o : mine) {
            JSONObject rel = (JSONObject) o;
            if (patientId.equals(rel.getString("patientId")) && doctorId.equals(rel.getString("doctorId")))
                return rel;
        }
        return null;
    }

}
