// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * My consultations: telephone consultations, outpatient appointments (bought ones and free ones a
 * doctor offers), remote (online) consultations, and free questions to the doctors.
 * <p>
 * A bought consultation is a paid order of pay.json (type telecounsel, appointment_diagnosis or
 * telereference; its consultId is the consultation's id); this area keeps what has happened to it
 * since. Doctors are those of the "doctors" section, services and outpatient times those of
 * pay.json (meals, outpatientSchedule).
 * <p>
 * Seed sections (seed/consult.json):
 * <ul>
 * <li>telecounsels [{id, status ("0" waiting for the doctor, "1" call arranged, "2" cancelled by the
 * doctor, "3" cancelled by the patient, "4" done, "5" call failed), date "yyyy-MM-dd", startTime
 * "HH:mm", endTime}]: the call the doctor arranged;</li>
 * <li>appointments [{id, status ("0" booked, "1" cancelled, "2" not accepted, "3" done, "4" waiting
 * for review), refuseReason}];</li>
 * <li>telereferences [{id, status ("0" waiting, "1" cancelled, "2" confirmed, "3" cancelled by the
 * patient, "4" done, "5" solved)}];</li>
 * <li>freePlus [{id, patientId, doctorId, date, period ("1" morning, "2" afternoon), startTime,
 * visitHospital, type, status ("0" offered, "1" accepted, "2" refused, "3" expired), patientName,
 * mobile, diseaseDesc, time}]: free appointments offered by doctors; an accepted one is an
 * appointment (isFree "1") with the same status codes as the bought ones, kept in appStatus.</li>
 * </ul>
 * A bought consultation without an entry has status "0". Free questions become conversations of
 * the chat (problems and chatMessages, see {@link Chat}); pictures uploaded for them are kept in
 * uploads {name: base64}.
 */
public class Consult {

    /** Messages a patient may send in the conversation of a free question, its own included. */
    static final int QUESTION_MESSAGES = 10;
    /** A patient may not cancel an arranged call less than this many hours before it. */
    static final int CALL_CANCEL_HOURS = 2;

    static void register(Router r) {
        r.add("/healthtree-patient/telecounsel/get/list/{page}/{size}.json", Consult::telList);
        r.add("/healthtree-patient/telecounsel/get/detail/{id}.json", Consult::telDetail);
        r.add("/healthtree-patient/telecounsel/status/change/{id}/{status}.json", Consult::telChange);
        r.add("/healthtree-patient/appointment/diagnosis/get/list/{page}/{size}.json", Consult::orderList);
        r.add("/healthtree-patient/appointment/diagnosis/v2/get/puchase/list/{page}/{size}.json", Consult::purchaseList);
        r.add("/healthtree-patient/appointment/diagnosis/get/detail/{id}.json", Consult::appointmentDetail);
        r.add("/patient-api/appointment/diagnosis/get/detail/{id}.json", Consult::appointmentDetail);
        r.add("/healthtree-patient/appointment/diagnosis/status/change/{id}/{status}.json", Consult::orderChange);
        r.add("/healthtree-patient/appointment/diagnosis/v2/cancel/{id}.json", Consult::cancelAppointment);
        r.add("/patient-api/appointment/diagnosis/v2/cancel/{id}.json", Consult::cancelAppointment);
        r.add("/patient-api/meal/get/list/{doctorId}.json", Pay::doctorMeals);
        r.add("/healthtree-patient/appointdiagnosisV3/appointFree/info/{id}.json", Consult::freePlusInfo);
        r.add("/healthtree-patient/appointdiagnosisV3/appointFree/refuse/{id}.json", Consult::freePlusRefuse);
        r.add("/healthtree-patient/appointdiagnosisV3/appointFree/confirm/{id}.json", Consult::freePlusConfirm);
        r.add("/healthtree-patient/telereference/get/list/{page}/{size}.json", Consult::onlineList);
        r.add("/healthtree-patient/problem/addQuestion.json", Consult::addQuestion);
        r.add("/healthtree-patient/resource/uploadimg.json", Consult::uploadImage);
    }

    // ---- telephone consultations

    /**
     * {count, list}: the patient's telephone consultations of a status ("-1" or none: all), newest
     * first: tcId, tcDoctorName, tcDoctorPortrait, tcDoctorProfessional, tcDoctorDepartmentDetail,
     * hospital, tcStatus, tcDate "yyyy-MM-dd", tcStartTime "HH:mm" (both "" until the doctor arranges
     * the call), fee, did (the doctor), mid (the meal bought), markClosed (of the meal, "2" on sale)
     * and dstatus (the doctor's regDoc), all strings.
     */
    static Answer telList(Req req) {
        return listed(req, bought(req.user(), "telecounsel"),
                order -> telRow(order, state("telecounsels", order.getString("consultId"))), "tcStatus");
    }

    /**
     * One telephone consultation: the list row, where tcDate ("yyyy-MM-dd HH:mm:ss") and tcStartTime
     * ("yyyy-MM-dd HH:mm") hold the whole start of the call, with the order and the patient's data.
     */
    static Answer telDetail(Req req) {
        JSONObject user = req.user();
        JSONObject order = own(user, "telecounsel", req.var("id"));
        JSONObject state = state("telecounsels", order.getString("consultId"));
        JSONObject doctor = doctor(order.getString("doctorId"));
        JSONObject data = telRow(order, state);
        String date = state.getString("date");
        boolean arranged = !date.isEmpty();
        data.put("tcDate", arranged ? date + " " + state.getString("startTime") + ":00" : "");
        data.put("tcStartTime", arranged ? date + " " + state.getString("startTime") : "");
        data.put("tcEndTime", arranged ? date + " " + state.getString("endTime") : "");
        data.put("tcName", doctor.getString("name"));
        data.put("tcDoctorProfessionalTitle", doctor.getString("professionalTitle"));
        data.put("tcDHospitalPT", doctor.getString("hospital"));
        data.put("tcPateintPhone", order.getString("mobile"));
        data.put("price", order.getString("fee"));
        data.put("status", state.getString("status"));
        data.put("pName", patientName(order, user));
        data.put("pSex", user.getString("sex"));
        data.put("addition", order.getString("diseaseDesc"));
        data.put("tcTradeNo", order.getString("orderNo"));
        data.put("tcOrderTime", order.getString("createTime"));
        data.put("imageBigUrls", order.getString("imageBigUrls"));
        data.put("imageThumUrls", order.getString("imageThumUrls"));
        data.put("doctorId", order.getString("doctorId"));
        return Answer.ok(data);
    }

    /**
     * The patient cancels (status "3") a consultation that is not over (status 0 to 2); an arranged
     * call only until CALL_CANCEL_HOURS before it. No other status can be set by the patient.
     */
    static Answer telChange(Req req) {
        JSONObject user = req.user();
        Store store = Store.get();
        synchronized (store) {
            JSONObject order = own(user, "telecounsel", req.var("id"));
            if (!req.var("status").equals("3"))
                return Answer.fail(Answer.ERR_PARAM, "不能修改为该状态");
            JSONArray states = Rows.list("telecounsels");
            JSONObject state = stateIn(states, order.getString("consultId"));
            String status = state.getString("status");
            if (!status.equals("0") && !status.equals("1") && !status.equals("2"))
                return Answer.fail(Answer.ERR_PARAM, "该咨询已结束，不能取消");
            if (status.equals("1") && !state.getString("date").isEmpty()) {
                LocalDateTime call = LocalDateTime.parse(state.getString("date") + "T" + state.getString("startTime"));
                if (!LocalDateTime.now().plusHours(CALL_CANCEL_HOURS).isBefore(call))
                    return Answer.fail(Answer.ERR_PARAM, "通话前" + CALL_CANCEL_HOURS + "小时内不能取消");
            }
            state.put("status", "3");
            store.putSection("telecounsels", states);
            return Answer.ok(null);
        }
    }

    private static JSONObject telRow(JSONObject order, JSONObject state) {
        JSONObject doctor = doctor(order.getString("doctorId"));
        JSONObject meal = Rows.find(Rows.list("meals"), "id", order.getString("mealId"));
        JSONObject row = new JSONObject(true);
        row.put("tcId", order.getString("consultId"));
        row.put("tcDoctorName", doctor.getString("name"));
        row.put("tcDoctorPortrait", doctor.getString("photo"));
        row.put("tcDoctorProfessional", doctor.getString("professionalTitle"));
        row.put("tcDoctorDepartmentDetail", doctor.getString("smallDepartment"));
        row.put("hospital", doctor.getString("hospital"));
        row.put("tcStatus", state.getString("status"));
        row.put("tcDate", state.getString("date"));
        row.put("tcStartTime", state.getString("startTime"));
        row.put("fee", order.getString("fee"));
        row.put("did", order.getString("doctorId"));
        row.put("mid", order.getString("mealId"));
        row.put("markClosed", meal == null ? "" : meal.getString("markClosed"));
        row.put("dstatus", doctor.getString("regDoc"));
        return row;
    }

    // ---- outpatient appointments

    /**
     * {count, list}: the appointments as the older list reads them, newest first: opcId, opcName,
     * opcPortrait, opcDepartment, opcDepartmentDetail, opcDate, opcStartTime, opcEndTime and
     * opcStatus ("0" waiting, "1" not accepted, "2" booked, "3" cancelled by the patient, "4" done).
     */
    static Answer orderList(Req req) {
        return listed(req, appointments(req.user()), Consult::orderRow, "opcStatus");
    }

    /**
     * {count, list}: the appointments bought (and the free ones accepted), newest first: adpid,
     * dname, dportrait, dprofessional, department, hospital, appointTime, period, status, fee, did,
     * vip (the doctor's famous), markClosed, dstatus and isFree.
     */
    static Answer purchaseList(Req req) {
        return listed(req, appointments(req.user()), Consult::purchaseRow, "status");
    }

    /**
     * One appointment with the fields of both lists; "status" is what the patient can do (0 cancel,
     * 1 book again or ask for a refund, 2 buy another service, 3 nothing, 4 cancel) and adpStatus
     * the appointment's status. isFree "1" looks among the free appointments only.
     */
    static Answer appointmentDetail(Req req) {
        JSONObject user = req.user();
        JSONObject a = null;
        for (JSONObject x : appointments(user)) {
            if (x.getString("id").equals(req.var("id")) && (!req.param("isFree").equals("1") || x.getString("isFree").equals("1"))) {
                a = x;
                break;
            }
        }
        if (a == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "预约不存在");
        JSONObject doctor = doctor(a.getString("doctorId"));
        JSONObject data = purchaseRow(a);
        data.putAll(orderRow(a));
        data.put("doctorId", a.getString("doctorId"));
        data.put("opcHospital", doctor.getString("hospital"));
        data.put("opcDoctorProfessionalTitle", doctor.getString("professionalTitle"));
        data.put("opcMobile", a.getString("mobile"));
        data.put("opcLeaveMsg", a.getString("diseaseDesc"));
        data.put("opcTradeNo", a.getString("orderNo"));
        data.put("opcOrderTime", a.getString("createTime"));
        data.put("sex", user.getString("sex"));
        data.put("age", user.getString("age"));
        data.put("buyTime", a.getString("date"));
        data.put("week", String.valueOf(LocalDate.parse(a.getString("date")).getDayOfWeek().getValue()));
        data.put("visitHospital", a.getString("visitHospital"));
        data.put("type", a.getString("type"));
        data.put("price", a.getString("price"));
        data.put("remark", a.getString("remark"));
        data.put("refuseReason", a.getString("refuseReason"));
        data.put("status", ACTION_OF_STATUS.get(a.getString("status")));
        data.put("adpStatus", a.getString("status"));
        data.put("pName", a.getString("name"));
        data.put("pMobile", a.getString("mobile"));
        data.put("diseaseDesc", a.getString("diseaseDesc"));
        return Answer.ok(data);
    }

    /** The older list's change of status: only "3", the patient's cancelling. */
    static Answer orderChange(Req req) {
        if (!req.var("status").equals("3")) {
            req.user();
            return Answer.fail(Answer.ERR_PARAM, "不能修改为该状态");
        }
        return cancelAppointment(req);
    }

    /** The patient cancels an appointment that is booked or waiting for review. */
    static Answer cancelAppointment(Req req) {
        JSONObject user = req.user();
        Store store = Store.get();
        synchronized (store) {
            JSONObject a = null;
            for (JSONObject x : appointments(user)) {
                if (x.getString("id").equals(req.var("id")))
                    a = x;
            }
            if (a == null)
                return Answer.fail(Answer.ERR_NOT_FOUND, "预约不存在");
            if (!a.getString("status").equals("0") && !a.getString("status").equals("4"))
                return Answer.fail(Answer.ERR_PARAM, "该预约不能取消");
            if (a.getString("isFree").equals("1")) {
                JSONArray plus = Rows.list("freePlus");
                Rows.find(plus, "id", a.getString("id")).put("appStatus", "1");
                store.putSection("freePlus", plus);
            } else {
                JSONArray states = Rows.list("appointments");
                stateIn(states, a.getString("id")).put("status", "1");
                store.putSection("appointments", states);
            }
            return Answer.ok(null);
        }
    }

    /** v2 status of an appointment to the status code of the older list. */
    private static final Map<String, String> OLD_STATUS = Map.of("4", "0", "0", "2", "2", "1", "1", "3", "3", "4");
    /** v2 status of an appointment to what the patient can do with it (see appointmentDetail). */
    private static final Map<String, String> ACTION_OF_STATUS = Map.of("0", "0", "4", "4", "2", "1", "1", "2", "3", "3");

    /**
     * The patient's appointments, newest first, each as {id, isFree, doctorId, date, period,
     * startTime, endTime, visitHospital, type, price, status, refuseReason, mobile, diseaseDesc,
     * name, orderNo, createTime, remark (the doctor's note on the service), markClosed}: the paid
     * appointment orders and the accepted free ones. visitHospital is null when the time is no
     * longer in the schedule (the app then shows the doctor's hospital).
     */
    private static List<JSONObject> appointments(JSONObject user) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray meals = Rows.list("meals");
        for (JSONObject order : bought(user, "appointment_diagnosis")) {
            String itemid = order.getString("itemid");
            JSONObject entry = Rows.find(Rows.list("outpatientSchedule"), "id", itemid.substring(0, Math.max(0, itemid.indexOf('-'))));
            JSONObject meal = Rows.find(meals, "id", order.getString("mealId"));
            JSONObject state = state("appointments", order.getString("consultId"));
            JSONObject a = new JSONObject(true);
            a.put("id", order.getString("consultId"));
            a.put("isFree", "0");
            a.put("doctorId", order.getString("doctorId"));
            a.put("date", order.getString("buyTime"));
            a.put("period", entry == null ? "" : entry.getString("half").equals("am") ? "1" : "2");
            a.put("startTime", entry == null ? "" : entry.getString("startTime"));
            a.put("endTime", entry == null ? "" : entry.getString("endTime"));
            a.put("visitHospital", entry == null ? null : entry.getString("visitHospital"));
            a.put("type", entry == null ? "" : entry.getString("type"));
            a.put("price", order.getString("fee"));
            a.put("status", state.getString("status"));
            a.put("refuseReason", state.getString("refuseReason") == null ? "" : state.getString("refuseReason"));
            a.put("mobile", order.getString("mobile"));
            a.put("diseaseDesc", order.getString("diseaseDesc"));
            a.put("name", patientName(order, user));
            a.put("orderNo", order.getString("orderNo"));
            a.put("createTime", order.getString("createTime"));
            a.put("remark", meal == null ? "" : meal.getString("remark"));
            a.put("markClosed", meal == null ? "" : meal.getString("markClosed"));
            result.add(a);
        }
        for (Object o : Rows.list("freePlus")) {
            JSONObject plus = (JSONObject) o;
            if (!plus.getString("patientId").equals(user.getString("id")) || !plus.getString("status").equals("1"))
                continue;
            JSONObject meal = null;
            for (Object m : meals) {
                if (((JSONObject) m).getString("doctorId").equals(plus.getString("doctorId")) && ((JSONObject) m).getString("type").equals("1"))
                    meal = (JSONObject) m;
            }
            JSONObject a = new JSONObject(true);
            a.put("id", plus.getString("id"));
            a.put("isFree", "1");
            a.put("doctorId", plus.getString("doctorId"));
            a.put("date", plus.getString("date"));
            a.put("period", plus.getString("period"));
            a.put("startTime", plus.getString("startTime"));
            a.put("endTime", "");
            a.put("visitHospital", plus.getString("visitHospital"));
            a.put("type", plus.getString("type"));
            a.put("price", "0");
            a.put("status", plus.getString("appStatus") == null ? "0" : plus.getString("appStatus"));
            a.put("refuseReason", "");
            a.put("mobile", plus.getString("mobile"));
            a.put("diseaseDesc", plus.getString("diseaseDesc"));
            a.put("name", plus.getString("patientName"));
            a.put("orderNo", "");
            a.put("createTime", plus.getString("time"));
            a.put("remark", meal == null ? "" : meal.getString("remark"));
            a.put("markClosed", meal == null ? "" : meal.getString("markClosed"));
            result.add(a);
        }
        result.sort((x, y) -> y.getString("createTime").compareTo(x.getString("createTime")));
        return result;
    }

    private static JSONObject orderRow(JSONObject a) {
        JSONObject doctor = doctor(a.getString("doctorId"));
        JSONObject row = new JSONObject(true);
        row.put("opcId", a.getString("id"));
        row.put("opcName", doctor.getString("name"));
        row.put("opcPortrait", doctor.getString("photo"));
        row.put("opcDepartment", doctor.getString("bigDepartment"));
        row.put("opcDepartmentDetail", doctor.getString("smallDepartment"));
        row.put("opcDate", a.getString("date"));
        row.put("opcStartTime", a.getString("startTime"));
        row.put("opcEndTime", a.getString("endTime"));
        row.put("opcStatus", OLD_STATUS.get(a.getString("status")));
        return row;
    }

    private static JSONObject purchaseRow(JSONObject a) {
        JSONObject doctor = doctor(a.getString("doctorId"));
        JSONObject row = new JSONObject(true);
        row.put("adpid", a.getString("id"));
        row.put("dname", doctor.getString("name"));
        row.put("dportrait", doctor.getString("photo"));
        row.put("dprofessional", doctor.getString("professionalTitle"));
        row.put("department", doctor.getString("smallDepartment"));
        row.put("hospital", doctor.getString("hospital"));
        row.put("appointTime", a.getString("date"));
        row.put("period", a.getString("period"));
        row.put("status", a.getString("status"));
        row.put("fee", a.getString("price"));
        row.put("did", a.getString("doctorId"));
        row.put("vip", doctor.getString("famous"));
        row.put("markClosed", a.getString("markClosed"));
        row.put("dstatus", doctor.getString("regDoc"));
        row.put("isFree", a.getString("isFree"));
        return row;
    }

    // ---- free appointments offered by a doctor

    /** {info, status}: the offer as the patient reads it; an offer not answered by its day has expired ("3"). */
    static Answer freePlusInfo(Req req) {
        JSONObject plus = ownPlus(req.user(), Rows.list("freePlus"), req.var("id"));
        JSONObject doctor = doctor(plus.getString("doctorId"));
        LocalDate date = LocalDate.parse(plus.getString("date"));
        String info = doctor.getString("name") + "医生（" + doctor.getString("hospital") + " " + doctor.getString("smallDepartment")
                + "）为您提供一个免费加号：" + plus.getString("date") + " " + WEEKDAYS[date.getDayOfWeek().getValue() - 1] + " "
                + (plus.getString("period").equals("1") ? "上午" : "下午") + " " + plus.getString("startTime") + "，就诊地点："
                + plus.getString("visitHospital") + "。";
        JSONObject data = new JSONObject(true);
        data.put("info", info);
        data.put("status", plusStatus(plus));
        return Answer.ok(data);
    }

    /** The patient refuses an offer that is still open. */
    static Answer freePlusRefuse(Req req) {
        return answerPlus(req, "2");
    }

    /** The patient accepts an open offer, giving patientName (required), mobile and diseaseDesc. */
    static Answer freePlusConfirm(Req req) {
        return answerPlus(req, "1");
    }

    private static Answer answerPlus(Req req, String status) {
        JSONObject user = req.user();
        Store store = Store.get();
        synchronized (store) {
            JSONArray all = Rows.list("freePlus");
            JSONObject plus = ownPlus(user, all, req.var("id"));
            if (!plusStatus(plus).equals("0"))
                return Answer.fail(Answer.ERR_PARAM, "该加号已处理或已过期");
            if (status.equals("1")) {
                if (req.param("patientName").trim().isEmpty())
                    return Answer.fail(Answer.ERR_PARAM, "患者姓名不能为空");
                plus.put("patientName", req.param("patientName").trim());
                plus.put("mobile", req.param("mobile").trim());
                plus.put("diseaseDesc", req.param("diseaseDesc").trim());
                plus.put("appStatus", "0");
            }
            plus.put("status", status);
            store.putSection("freePlus", all);
            return Answer.ok(null);
        }
    }

    private static final String[] WEEKDAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private static String plusStatus(JSONObject plus) {
        String status = plus.getString("status");
        if (status.equals("0") && LocalDate.parse(plus.getString("date")).isBefore(LocalDate.now()))
            return "3";
        return status;
    }

    private static JSONObject ownPlus(JSONObject user, JSONArray all, String id) {
        JSONObject plus = Rows.find(all, "id", id);
        if (plus == null || !plus.getString("patientId").equals(user.getString("id")))
            throw new Answer.Halt(Answer.fail(Answer.ERR_NOT_FOUND, "加号不存在"));
        return plus;
    }

    // ---- remote (online) consultations

    /**
     * {count, list}: the patient's remote consultations of a status, newest first: id, oppositeName,
     * oppositePortrait, departmentName, time (millis), status and telereferenceMessageMap {type ("0"
     * text, "1" picture), content}, the last question the patient sent with it (if any).
     */
    static Answer onlineList(Req req) {
        JSONObject user = req.user();
        JSONArray questions = Rows.list("doctorQuestions");
        return listed(req, bought(user, "telereference"), order -> onlineRow(order, user, questions), "status");
    }

    private static JSONObject onlineRow(JSONObject order, JSONObject user, JSONArray questions) {
        JSONObject doctor = doctor(order.getString("doctorId"));
        String id = order.getString("consultId");
        JSONObject row = new JSONObject(true);
        row.put("id", id);
        row.put("oppositeName", doctor.getString("name"));
        row.put("oppositePortrait", doctor.getString("photo"));
        row.put("departmentName", doctor.getString("smallDepartment"));
        row.put("time", String.valueOf(LocalDateTime.parse(order.getString("payTime"), Rows.TIME)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        row.put("status", state("telereferences", id).getString("status"));
        JSONObject last = null;
        for (Object o : questions) {
            JSONObject q = (JSONObject) o;
            if (id.equals(q.getString("mealTypeId")) && "telereference".equals(q.getString("type"))
                    && user.getString("id").equals(q.getString("patientId")))
                last = q;
        }
        if (last != null) {
            JSONObject message = new JSONObject(true);
            boolean text = !last.getString("addition").isEmpty();
            message.put("type", text ? "0" : "1");
            message.put("content", text ? last.getString("addition") : "");
            row.put("telereferenceMessageMap", message);
        }
        return row;
    }

    // ---- free questions

    /**
     * A free question to the doctors: content (required), sex, age or birthday, departmentId,
     * departmentDetailId, province, city; pictures as the file imageBigUrl or as imageUrls (names
     * given by uploadimg, comma separated); a voice note as the file voice with voiceLenth
     * (seconds). It becomes a conversation of the chat (a problem of type "1") whose first
     * messages are the text, the pictures and the voice note. Answers {targetId}: the
     * conversation's tId.
     */
    static Answer addQuestion(Req req) {
        JSONObject user = req.user();
        String content = req.param("content").trim();
        if (content.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "请描述您的问题");
        Store store = Store.get();
        synchronized (store) {
            JSONArray problems = Rows.list("problems");
            String tId = Rows.nextId(problems, "tId", 6001);
            JSONObject uploads = Rows.map("uploads");
            List<JSONObject> messages = new ArrayList<>();
            JSONObject text = message(user, tId, messages.size(), Chat.TEXT);
            text.put("content", content);
            messages.add(text);
            List<String> pictures = new ArrayList<>();
            for (String name : req.param("imageUrls").split(",")) {
                if (!name.trim().isEmpty())
                    pictures.add(name.trim());
            }
            Req.Upload picture = req.files.get("imageBigUrl");
            if (picture != null && picture.bytes.length > 0)
                pictures.add(keep(uploads, picture));
            for (String name : pictures) {
                JSONObject m = message(user, tId, messages.size(), "RC:ImgMsg");
                m.put("content", "");
                m.put("imageBigUrl", name);
                if (uploads.getString(name) != null)
                    m.put("imageThum", uploads.getString(name));
                messages.add(m);
            }
            Req.Upload voice = req.files.get("voice");
            if (voice != null && voice.bytes.length > 0) {
                JSONObject m = message(user, tId, messages.size(), "RC:VcMsg");
                m.put("content", "");
                m.put("voice", Base64.getEncoder().encodeToString(voice.bytes));
                m.put("voiceLenth", req.param("voiceLenth"));
                messages.add(m);
            }
            JSONObject p = new JSONObject(true);
            p.put("tId", tId);
            p.put("type", "1");
            p.put("patientId", user.getString("id"));
            p.put("doctorIds", new JSONArray());
            p.put("content", content);
            p.put("time", Rows.now());
            p.put("msgCount", String.valueOf(Math.max(0, QUESTION_MESSAGES - messages.size())));
            p.put("orderId", "");
            p.put("departmentDetailId", req.param("departmentDetailId"));
            for (String key : new String[] {"departmentId", "sex", "age", "birthday", "province", "city"})
                p.put(key, req.param(key));
            problems.add(p);
            JSONArray all = Rows.list("chatMessages");
            all.addAll(messages);
            store.putSection("problems", problems);
            store.putSection("chatMessages", all);
            store.putSection("uploads", uploads);
            JSONObject data = new JSONObject(true);
            data.put("targetId", tId);
            return Answer.ok(data);
        }
    }

    /** Keeps the picture of the multipart field "file"; data is its name, for imageUrls. */
    static Answer uploadImage(Req req) {
        req.user();
        Req.Upload file = req.files.get("file");
        if (file == null || file.bytes.length == 0)
            return Answer.fail(Answer.ERR_PARAM, "没有图片");
        Store store = Store.get();
        synchronized (store) {
            JSONObject uploads = Rows.map("uploads");
            String name = keep(uploads, file);
            store.putSection("uploads", uploads);
            return Answer.ok(name);
        }
    }

    /** Adds an uploaded file to uploads under a new name "upload{n}{extension}" and gives the name. */
    private static String keep(JSONObject uploads, Req.Upload file) {
        String name = "upload" + (uploads.size() + 1) + file.extension();
        uploads.put(name, Base64.getEncoder().encodeToString(file.bytes));
        return name;
    }

    /** A message the patient sends in conversation tId, the n-th of those made at once. */
    private static JSONObject message(JSONObject user, String tId, int n, String classname) {
        JSONObject m = new JSONObject(true);
        m.put("tId", tId);
        m.put("messageId", "q" + tId + "-" + (n + 1));
        m.put("classname", classname);
        m.put("fromUserId", user.getString("id"));
        m.put("targetId", tId);
        m.put("dateTime", String.valueOf(System.currentTimeMillis() + n));
        JSONObject extra = new JSONObject(true);
        extra.put("UUID", UUID.randomUUID().toString());
        extra.put("tId", tId);
        m.put("extraStr", extra.toJSONString());
        m.put("keyWord", "");
        return m;
    }

    // ---- helpers

    /** The patient's paid orders of a type (each with its consultId), newest first. */
    private static List<JSONObject> bought(JSONObject user, String type) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject order : Rows.ofPatient(Rows.list("orders"), user.getString("id"))) {
            if (type.equals(order.getString("type")) && "1".equals(order.getString("status")) && order.getString("consultId") != null)
                result.add(order);
        }
        result.sort((x, y) -> y.getString("createTime").compareTo(x.getString("createTime")));
        return result;
    }

    /** The patient's paid order of a type whose consultation is id; any other ends the request. */
    private static JSONObject own(JSONObject user, String type, String id) {
        for (JSONObject order : bought(user, type)) {
            if (order.getString("consultId").equals(id))
                return order;
        }
        throw new Answer.Halt(Answer.fail(Answer.ERR_NOT_FOUND, "咨询不存在"));
    }

    /** A copy of the state of consultation id in a section (a new one with status "0" when there is none). */
    private static JSONObject state(String section, String id) {
        return stateIn(Rows.list(section), id);
    }

    /** The state of consultation id in a list, added to it with status "0" when it has none. */
    private static JSONObject stateIn(JSONArray states, String id) {
        JSONObject state = Rows.find(states, "id", id);
        if (state == null) {
            state = new JSONObject(true);
            state.put("id", id);
            state.put("status", "0");
            state.put("date", "");
            state.put("startTime", "");
            state.put("endTime", "");
            states.add(state);
        }
        return state;
    }

    /**
     * {count, list}: the rows of the items whose statusKey fits the "status" parameter (absent or
     * "-1": all), one page as {@link Rows#page} gives it.
     */
    private static Answer listed(Req req, List<JSONObject> items, Function<JSONObject, JSONObject> toRow, String statusKey) {
        List<Object> rows = new ArrayList<>();
        for (JSONObject item : items) {
            JSONObject row = toRow.apply(item);
            if (Doctors.same(req.param("status"), row.getString(statusKey)))
                rows.add(row);
        }
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    /** The doctor, or an empty one. */
    private static JSONObject doctor(String id) {
        JSONObject doctor = Doctors.doctor(id);
        return doctor != null ? doctor : new JSONObject();
    }

    /** The patient's name as the order gives it, else the profile's. */
    private static String patientName(JSONObject order, JSONObject user) {
        String name = order.getString("name");
        return name == null || name.isEmpty() ? user.getString("name") : name;
    }
}
