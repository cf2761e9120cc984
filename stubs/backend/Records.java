// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Health records: vital signs, the patient's medical records (cases) with their picture and voice
 * appendices, and which doctors may see the records.
 * <p>
 * Seed sections: signs [{id, patientId, kind, measureTime, values..., result, comments}] (kind bp,
 * wt, bg, bt, po or pdr; result the level code that the sign reports count: bp 1 normal, 2 mild,
 * 3 moderate, 4 severe high, 5 low, with heartResult 1 slow, 2 normal, 3 fast; wt 1 under, 2
 * normal, 3 over, 4 obese; bg 1 normal, 4 high, 5 low; bt 1 normal, 2 low, 3 high; po 1 normal,
 * 2 low, 3 very low; pdr 1 normal, 2 little, 3 very little, 4 none);
 * cases [{caseId, patientId, caseType ("1" uploaded by the doctor doctorId, "2" by the patient),
 * doctorId, content, caseDate, ctime, appendices [{appendixId, type ("1" picture, "2" voice),
 * filePath, second}]}]; recordVisibility [{patientId, did, visit ("1" the doctor sees the
 * records)}] for the patient's doctors (myDoctors of the my-doctors area), who see them unless
 * set otherwise. Uploaded appendix files are kept in caseFiles {name: base64}; an appendix file
 * name not found there is looked up in files/.
 */
public class Records {

    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    static final String ATTACHMENT = "/healthtree-patient/resource/getAttachment/";
    static final String CANNOT_CHANGE = "医生上传病历不能修改";

    static void register(Router r) {
        r.add("/healthtree-patient/signs/addSigns/{kind}.json", Records::addSign);
        r.add("/healthtree-patient/patient/member/v2/case/getList.json", Records::caseList);
        r.add("/healthtree-patient/patient/member/v2/case/info/{caseId}.json", Records::caseInfo);
        r.add("/healthtree-patient/patient/member/v2/case/case/save.json", Records::saveCase);
        r.add("/healthtree-patient/patient/member/v2/case/del/{caseId}.json", Records::deleteCase);
        r.add("/healthtree-patient/patient/member/v2/case/appendix/save.json", Records::saveAppendix);
        r.add("/healthtree-patient/patient/member/v2/case/delappendix/{appendixId}.json", Records::deleteAppendix);
        r.add(ATTACHMENT + "{type}.json", Records::attachment);
        r.add("/healthtree-patient/resource/html/timeline.htm", Records::timeline);
        r.add("/healthtree-patient/doctor/patient/visit/caseprocess.json", Records::visibility);
        r.add("/healthtree-patient/patient/case/process/v2/visible/{did}.json", Records::toggleVisible);
    }

    // ---- signs

    /**
     * Saves one sign of the kind of the path from "body" (a JSON object as text) and answers the
     * saved row, every value a string, with its level (result) and a comment. A weight also
     * stores the height as the patient's.
     */
    static Answer addSign(Req req) {
        JSONObject user = req.user();
        String kind = req.var("kind");
        JSONObject body;
        try {
            body = JSON.parseObject(req.param("body"));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null)
            return Answer.fail(Answer.ERR_PARAM, "缺少体征数据");
        String time = body.getString("measureTime");
        if (parse(time) == null)
            return Answer.fail(Answer.ERR_PARAM, "测量时间格式不正确");
        JSONObject row = new JSONObject(true);
        row.put("patientId", user.getString("id"));
        row.put("kind", kind);
        row.put("measureTime", time);
        switch (kind) {
            case "bp": {
                Double sys = number(body, "systolic"), dia = number(body, "diastolic"), hr = number(body, "heartRate");
                if (sys == null || dia == null || hr == null)
                    return Answer.fail(Answer.ERR_PARAM, "请输入有效的血压和心率");
                int bp = sys < 90 || dia < 60 ? 5 : sys >= 180 || dia >= 110 ? 4 : sys >= 160 || dia >= 100 ? 3
                        : sys >= 140 || dia >= 90 ? 2 : 1;
                int heart = hr < 60 ? 1 : hr > 100 ? 3 : 2;
                put(row, body, "systolic", "diastolic", "heartRate");
                row.put("result", String.valueOf(bp));
                row.put("heartResult", String.valueOf(heart));
                row.put("comments", new String[] {"", "血压正常", "轻度高血压", "中度高血压", "重度高血压", "低血压"}[bp]
                        + "，" + new String[] {"", "心率过慢", "心率正常", "心率过快"}[heart]);
                break;
            }
            case "wt": {
                Double height = number(body, "height"), weight = number(body, "weight");
                if (height == null || weight == null || height == 0)
                    return Answer.fail(Answer.ERR_PARAM, "请输入有效的身高和体重");
                String sex = body.getString("sex");
                if (!"1".equals(sex) && !"0".equals(sex))
                    return Answer.fail(Answer.ERR_PARAM, "请选择性别");
                double bmi = weight / (height / 100) / (height / 100);
                int level = bmi < 18.5 ? 1 : bmi < 25 ? 2 : bmi < 30 ? 3 : 4;
                put(row, body, "height", "weight", "waist", "sex");
                row.put("bmi", String.format(Locale.US, "%.1f", bmi));
                // body fat rate (Deurenberg): needs the patient's age
                Integer age = age(user);
                row.put("bfr", age == null ? "" : String.format(Locale.US, "%.1f",
                        1.2 * bmi + 0.23 * age - 10.8 * Integer.parseInt(sex) - 5.4));
                row.put("result", String.valueOf(level));
                row.put("comments", new String[] {"", "体重过轻", "体重正常", "体重超重", "身体肥胖"}[level]);
                Store store = Store.get();
                synchronized (store) {
                    user.put("height", row.getString("height"));
                }
                break;
            }
            case "bg": {
                Double value = number(body, "bgValue");
                String meal = body.getString("mealType");
                if (value == null || !"limosis".equals(meal) && !"after_meal".equals(meal))
                    return Answer.fail(Answer.ERR_PARAM, "请输入有效的血糖");
                double high = "limosis".equals(meal) ? 6.1 : 7.8;
                int level = value < 3.9 ? 5 : value > high ? 4 : 1;
                put(row, body, "mealType", "bgValue");
                row.put("result", String.valueOf(level));
                row.put("comments", level == 1 ? "血糖正常" : level == 5 ? "血糖较低" : "血糖很高");
                break;
            }
            case "bt": {
                Double value = number(body, "btValue");
                String type = body.getString("btType");
                double[] range = "MDC_TEMP_ORAL".equals(type) ? new double[] {36.3, 37.2}
                        : "MDC_TEMP_RECT".equals(type) ? new double[] {36.5, 37.7}
                        : "MDC_TEMP_BODY".equals(type) ? new double[] {36.0, 37.0} : null;
                if (value == null || range == null)
                    return Answer.fail(Answer.ERR_PARAM, "请输入有效的体温");
                int level = value < range[0] ? 2 : value > range[1] ? 3 : 1;
                put(row, body, "btType", "btValue");
                row.put("result", String.valueOf(level));
                row.put("comments", new String[] {"", "体温正常", "体温偏低", "体温偏高"}[level]);
                break;
            }
            case "po": {
                Double value = number(body, "spo2");
                if (value == null || value > 100)
                    return Answer.fail(Answer.ERR_PARAM, "请输入有效的血氧");
                int level = value >= 94 ? 1 : value >= 90 ? 2 : 3;
                put(row, body, "spo2");
                row.put("result", String.valueOf(level));
                row.put("comments", new String[] {"", "血氧正常", "血氧偏低", "血氧过低"}[level]);
                break;
            }
            case "pdr": {
                Double steps = number(body, "stepCount"), heat = number(body, "consumeHeat");
                if (steps == null || heat == null)
                    return Answer.fail(Answer.ERR_PARAM, "请输入有效的步数和热量");
                if (parse(time).after(new Date()))
                    return Answer.fail(Answer.ERR_PARAM, "运动时间不能晚于当前时间");
                int level = steps >= 6000 ? 1 : steps >= 3000 ? 2 : steps >= 1000 ? 3 : 4;
                put(row, body, "stepCount", "consumeHeat");
                row.put("result", String.valueOf(level));
                row.put("comments", new String[] {"", "运动正常", "运动较少", "运动很少", "基本不运动"}[level]);
                break;
            }
            default:
                return Answer.notFound("没有这种体征: " + kind);
        }
        Store store = Store.get();
        synchronized (store) {
            JSONArray signs = Rows.list("signs");
            row.put("id", Rows.nextId(signs, "id", 1));
            signs.add(row);
            store.putSection("signs", signs);
        }
        return Answer.ok(row);
    }

    /** A non-negative number of the body, or null when absent or not a number. */
    private static Double number(JSONObject body, String key) {
        try {
            double v = Double.parseDouble(body.getString(key));
            return v >= 0 && !Double.isInfinite(v) ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void put(JSONObject row, JSONObject body, String... keys) {
        for (String key : keys) {
            String v = body.getString(key);
            row.put(key, v == null ? "" : v);
        }
    }

    /** Whole years since the patient's birthday (or the "age" field), or null when unknown. */
    private static Integer age(JSONObject patient) {
        try {
            return Period.between(LocalDate.parse(patient.getString("birthday")), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            try {
                return Integer.valueOf(patient.getString("age"));
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    // ---- cases

    /**
     * {count, list}: the patient's records, newest first, one page (pageNum from 1, pagesize);
     * with searchStr only those whose description or doctor's name holds it. count (a string) is
     * the total over all pages. Items: caseId, content, caseDate, ctime, caseType, doctorName.
     */
    static Answer caseList(Req req) {
        String me = req.userId();
        String search = req.param("searchStr").trim();
        JSONArray mine = new JSONArray();
        for (Object o : Rows.list("cases")) {
            JSONObject c = (JSONObject) o;
            if (!me.equals(c.getString("patientId")))
                continue;
            JSONObject item = new JSONObject(true);
            item.put("caseId", c.getString("caseId"));
            item.put("content", c.getString("content"));
            item.put("caseDate", c.getString("caseDate"));
            item.put("ctime", c.getString("ctime"));
            item.put("caseType", c.getString("caseType"));
            item.put("doctorName", doctorName(c.getString("doctorId")));
            if (search.isEmpty() || item.getString("content").contains(search)
                    || item.getString("doctorName").contains(search))
                mine.add(item);
        }
        mine.sort((a, b) -> ((JSONObject) b).getString("ctime").compareTo(((JSONObject) a).getString("ctime")));
        return Answer.ok(Rows.page(mine, req.param("pageNum"), req.param("pagesize")));
    }

    /**
     * One of the patient's records: caseId, content, caseDate, ctime, caseType and appendixList
     * [{appendixId, type, filePath, second}]; a picture's filePath is the address to load it from,
     * a voice's is the name that getAttachment/2.json serves.
     */
    static Answer caseInfo(Req req) {
        JSONObject c = ownCase(Rows.list("cases"), req.userId(), req.var("caseId"));
        JSONObject data = new JSONObject(true);
        for (String key : new String[] {"caseId", "content", "caseDate", "ctime", "caseType"})
            data.put(key, c.getString(key));
        JSONArray appendices = new JSONArray();
        for (Object o : c.getJSONArray("appendices")) {
            JSONObject a = (JSONObject) ((JSONObject) o).clone();
            if ("1".equals(a.getString("type")))
                a.put("filePath", "http://" + req.header("Host") + ATTACHMENT + "1.json?attachmentPath="
                        + URLEncoder.encode(a.getString("filePath"), StandardCharsets.UTF_8));
            appendices.add(a);
        }
        data.put("appendixList", appendices);
        return Answer.ok(data);
    }

    /**
     * Saves a record of the patient and answers its caseId (a string): a new one without caseId,
     * else the patient's own record (a doctor's may not be changed), whose appendices are then
     * those named in appendixIds (comma separated). caseDate is "yyyy-MM-dd".
     */
    static Answer saveCase(Req req) {
        String me = req.userId();
        String content = req.param("content").trim();
        if (content.isEmpty())
            return Answer.fail(Answer.ERR_PARAM, "病历描述不能为空");
        String date = req.param("caseDate");
        if (parse(date + " 00:00:00") == null)
            return Answer.fail(Answer.ERR_PARAM, "病历日期格式不正确");
        String caseId = req.param("caseId");
        Store store = Store.get();
        synchronized (store) {
            JSONArray cases = Rows.list("cases");
            JSONObject c;
            if (caseId.isEmpty()) {
                c = new JSONObject(true);
                c.put("caseId", Rows.nextId(cases, "caseId", 3001));
                c.put("patientId", me);
                c.put("caseType", "2");
                c.put("doctorId", "");
                c.put("ctime", Rows.now());
                c.put("appendices", new JSONArray());
                cases.add(c);
            } else {
                c = ownCase(cases, me, caseId);
                if ("1".equals(c.getString("caseType")))
                    return Answer.fail(Answer.ERR_PARAM, CANNOT_CHANGE);
                Set<String> keep = new HashSet<>();
                for (String id : req.param("appendixIds").split(","))
                    keep.add(id.trim());
                c.getJSONArray("appendices").removeIf(a -> !keep.contains(((JSONObject) a).getString("appendixId")));
            }
            c.put("content", content);
            c.put("caseDate", date + " 00:00:00");
            store.putSection("cases", cases);
            return Answer.ok(c.getString("caseId"));
        }
    }

    /** Deletes one of the patient's own records; a doctor's record stays. */
    static Answer deleteCase(Req req) {
        String me = req.userId();
        Store store = Store.get();
        synchronized (store) {
            JSONArray cases = Rows.list("cases");
            JSONObject c = ownCase(cases, me, req.var("caseId"));
            if ("1".equals(c.getString("caseType")))
                return Answer.fail(Answer.ERR_PARAM, "你不能删除医生上传的病历");
            cases.remove(c);
            store.putSection("cases", cases);
        }
        return Answer.ok(null);
    }

    /**
     * Adds the uploaded "file" to one of the patient's own records as a picture (type 1) or a
     * voice of "second" seconds (type 2) and answers {appendixId}.
     */
    static Answer saveAppendix(Req req) {
        String me = req.userId();
        Req.Upload file = req.files.get("file");
        String type = req.param("type");
        if (file == null || file.bytes.length == 0)
            return Answer.fail(Answer.ERR_PARAM, "没有附件文件");
        if (!"1".equals(type) && !"2".equals(type))
            return Answer.fail(Answer.ERR_PARAM, "附件类型不正确");
        Store store = Store.get();
        synchronized (store) {
            JSONArray cases = Rows.list("cases");
            JSONObject c = ownCase(cases, me, req.param("caseId"));
            if ("1".equals(c.getString("caseType")))
                return Answer.fail(Answer.ERR_PARAM, CANNOT_CHANGE);
            String id = nextAppendixId(cases);
            JSONObject a = new JSONObject(true);
            a.put("appendixId", id);
            a.put("type", type);
            a.put("filePath", "appendix" + id + file.extension());
            a.put("second", "2".equals(type) ? req.param("second") : "");
            c.getJSONArray("appendices").add(a);
            store.putSection("cases", cases);
            JSONObject files = Rows.map("caseFiles");
            files.put(a.getString("filePath"), Base64.getEncoder().encodeToString(file.bytes));
            store.putSection("caseFiles", files);
            JSONObject data = new JSONObject(true);
            data.put("appendixId", id);
            return Answer.ok(data);
        }
    }

    /** Removes an appendix from one of the patient's own records. */
    static Answer deleteAppendix(Req req) {
        String me = req.userId();
        String id = req.var("appendixId");
        Store store = Store.get();
        synchronized (store) {
            JSONArray cases = Rows.list("cases");
            for (Object o : cases) {
                JSONObject c = (JSONObject) o;
                JSONArray appendices = c.getJSONArray("appendices");
                JSONObject a = Rows.find(appendices, "appendixId", id);
                if (a == null || !me.equals(c.getString("patientId")))
                    continue;
                if ("1".equals(c.getString("caseType")))
                    return Answer.fail(Answer.ERR_PARAM, CANNOT_CHANGE);
                appendices.remove(a);
                store.putSection("cases", cases);
                return Answer.ok(null);
            }
        }
        return Answer.fail(Answer.ERR_NOT_FOUND, "没有这个附件");
    }

    /** The file of an appendix named by attachmentPath (uploaded, or in files/). */
    static Answer attachment(Req req) throws Exception {
        String name = req.param("attachmentPath");
        JSONObject files = Rows.map("caseFiles");
        String type = name.endsWith(".amr") ? "audio/amr" : null;
        if (files.getString(name) != null) {
            if (type == null)
                type = java.net.URLConnection.guessContentTypeFromName(name);
            return new Answer(200, type != null ? type : "application/octet-stream",
                    Base64.getDecoder().decode(files.getString(name)));
        }
        Path file = Resource.file(name);
        if (file == null)
            return Answer.notFound("没有附件 " + name);
        if (type == null)
            type = Files.probeContentType(file);
        return Answer.file(file, type != null ? type : "application/octet-stream");
    }

    /** The page that shows a record's timeline (files/timeline.htm); it reads the record itself. */
    static Answer timeline(Req req) throws Exception {
        return Answer.file(Store.get().filesDir().resolve("timeline.htm"), "text/html;charset=UTF-8");
    }

    /** The patient's record caseId in the list; any other ends the request. */
    private static JSONObject ownCase(JSONArray cases, String me, String caseId) {
        JSONObject c = Rows.find(cases, "caseId", caseId);
        if (c == null || !me.equals(c.getString("patientId")))
            throw new Answer.Halt(Answer.fail(Answer.ERR_NOT_FOUND, "没有这份病历"));
        return c;
    }

    private static String doctorName(String doctorId) {
        JSONObject d = Doctors.doctor(doctorId);
        return d == null ? "" : d.getString("name");
    }

    // ---- who sees the records

    /**
     * [{did, dname, department, visit}]: the patient's doctors (myDoctors) and whether each sees
     * the records; a doctor without a recordVisibility entry does.
     */
    static Answer visibility(Req req) {
        String me = req.userId();
        JSONArray doctors = Rows.list("doctors");
        JSONArray settings = Rows.list("recordVisibility");
        JSONArray rows = new JSONArray();
        for (Object o : Rows.list("myDoctors")) {
            JSONObject mine = (JSONObject) o;
            if (!me.equals(mine.getString("patientId")))
                continue;
            String did = mine.getString("doctorId");
            JSONObject d = Rows.find(doctors, "id", did);
            JSONObject v = setting(settings, me, did);
            JSONObject row = new JSONObject(true);
            row.put("did", did);
            row.put("dname", d == null ? "" : d.getString("name"));
            row.put("department", d == null ? "" : d.getString("smallDepartment"));
            row.put("visit", v == null ? "1" : v.getString("visit"));
            rows.add(row);
        }
        return Answer.ok(rows);
    }

    /** Switches whether one of the patient's doctors sees the records; answers {did, visit}. */
    static Answer toggleVisible(Req req) {
        String me = req.userId();
        String did = req.var("did");
        Store store = Store.get();
        synchronized (store) {
            if (!MyDoctors.isMyDoctor(me, did))
                return Answer.fail(Answer.ERR_NOT_FOUND, "不是您的医生");
            JSONArray settings = Rows.list("recordVisibility");
            JSONObject v = setting(settings, me, did);
            if (v == null) {
                v = new JSONObject(true);
                v.put("patientId", me);
                v.put("did", did);
                v.put("visit", "1");
                settings.add(v);
            }
            v.put("visit", "1".equals(v.getString("visit")) ? "0" : "1");
            store.putSection("recordVisibility", settings);
            JSONObject data = new JSONObject(true);
            data.put("did", did);
            data.put("visit", v.getString("visit"));
            return Answer.ok(data);
        }
    }

    private static JSONObject setting(JSONArray settings, String patientId, String did) {
        for (Object o : settings) {
            JSONObject v = (JSONObject) o;
            if (patientId.equals(v.getString("patientId")) && did.equals(v.getString("did")))
                return v;
        }
        return null;
    }

    // ---- helpers

    private static String nextAppendixId(JSONArray cases) {
        JSONArray all = new JSONArray();
        for (Object o : cases)
            all.addAll(((JSONObject) o).getJSONArray("appendices"));
        return Rows.nextId(all, "appendixId", 5001);
    }

    private static Date parse(String time) {
        if (time == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat(TIME);
        format.setLenient(false);
        try {
            Date date = format.parse(time);
            return format.format(date).equals(time) ? date : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
