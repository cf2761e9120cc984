// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Predicate;

/**
 * Finding a doctor: doctor lists and search, famous doctors, areas, hospitals, departments, a
 * doctor's details, comments and consult records, and the selected (quality) questions.
 * <p>
 * Seed sections (seed/doctors.json):
 * <ul>
 * <li>doctors [{id, name, sex, photo, professionalTitle, hospital, hospitalId, provinceId, cityId,
 * bigDepartment, departmentId, smallDepartment, departmentDetailId, speciality, license, regDoc,
 * bpriceTelereferenceOpe, priceTelereference (online), bpriceTelphoneOpen, priceTelphone (phone),
 * borderCountOpe, priceDiagnosis (outpatient), famous "1"/"0", introduce}]</li>
 * <li>hospitals [{id, name, level, provinceId, cityId}]</li>
 * <li>departments [{id, name, smallImage, parentDepartmentId, orderId, subclasses [{id, name,
 * parentDepartmentId, orderId}]}]</li>
 * <li>provinces [{id, name, cities [{id, name}]}]</li>
 * <li>qualityProblems [{pId, type ("0" one doctor, "1" consultation centre), content, time,
 * departmentId, departmentDetailId, doctorIds}]</li>
 * <li>doctorComments [{id, doctorId, patientId, mobile, star, comment, date "yyyy/MM/dd HH:mm:ss"}]</li>
 * </ul>
 * The doctors a patient has added are myDoctors [{patientId, doctorId, canComment, msgCount}] of
 * seed/mydoctors.json; the services a doctor sells are the meals of seed/pay.json ({@link Pay#meals}).
 * An id "-1" (or an empty one) in a filter means all. A request with extra=-1 gets an entry
 * {"id":"-1","name":"全部"} in front of each list level.
 */
public class Doctors {

    static final String ALL_ID = "-1";
    static final String ALL_NAME = "全部";
    static final String DETAIL_PAGE = "/healthtree-patient/resource/shsapp2/famousDoctorDetail.htm";
    /** The date of a comment, "yyyy/MM/dd HH:mm:ss". */
    static final DateTimeFormatter COMMENT_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    static void register(Router r) {
        r.add("/healthtree-patient/doctorSearch/list/{page}/{size}.json", Doctors::search);
        r.add("/healthtree-patient/doctorSearch/findArea/{a}/{b}.json", Doctors::findArea);
        r.add("/healthtree-patient/doctorSearch/findHos/{page}/{size}.json", Doctors::findHospitals);
        r.add("/healthtree-patient/doctorSearch/findDep/{a}/{b}.json", Doctors::findDepartments);
        r.add("/healthtree-patient/address/province.json", Doctors::provinces);
        r.add("/healthtree-patient/address/city/{pid}.json", Doctors::cities);
        r.add("/healthtree-patient/department/rootdepartments.json", Doctors::rootDepartments);
        r.add("/healthtree-patient/department/rootdepartments/v2.json", Doctors::rootDepartments);
        r.add("/healthtree-patient/department/departments/{pid}.json", Doctors::subDepartments);
        r.add("/healthtree-patient/department/departments/v2/{pid}.json", Doctors::subDepartments);
        r.add("/healthtree-patient/famousDoctor/hospital/list/{page}/{size}.json", Doctors::famousHospitals);
        r.add("/healthtree-patient/famousDoctor/department/list.json", Doctors::famousDepartments);
        r.add("/healthtree-patient/famousDoctor/list/{page}/{size}.json", Doctors::famousDoctors);
        r.add(DETAIL_PAGE, Doctors::detailPage);
        r.add("/healthtree-patient/doctor/info/{id}.json", Doctors::info);
        r.add("/healthtree-patient/doctor/infoWithKey/{id}.json", Doctors::info);
        r.add("/healthtree-patient/doctorInfo/introduction/{id}.json", Doctors::introduction);
        r.add("/healthtree-patient/doctorInfo/get.json", Doctors::shareLink);
        r.add("/healthtree-patient/doctor/advisory/list/{id}/{page}/{size}.json", Doctors::advisories);
        r.add("/healthtree-patient/doctorcomment/list/{id}/{page}/{size}.json", Doctors::comments);
        r.add("/healthtree-patient/doctorcomment/add/{id}.json", Doctors::addComment);
        r.add("/healthtree-patient/evaluate/get/comment/{id}/{page}/{size}.json", Doctors::evaluations);
        r.add("/healthtree-patient/problem/get/list/quality/{page}/{size}.json", Doctors::qualityProblems);
    }

    // ---- doctor lists

    /**
     * {count, list}: doctors matching departmentId, departmentDetailId, provinceId, cityId,
     * hospitalSn, openSerType (a meal type on sale: 2 online, 1 outpatient, 3 remote) and searchStr
     * (name, hospital, departments or speciality).
     */
    static Answer search(Req req) {
        JSONArray found = filter(Rows.list("doctors"), d -> matches(req, d, "hospitalSn") && serviceOpen(d, req.param("openSerType"))
                && containsText(d, req.param("searchStr")));
        return page(req, found);
    }

    /** {count, list}: famous doctors matching hospitalId, departmentId, departmentDetailId and searchStr. */
    static Answer famousDoctors(Req req) {
        JSONArray found = filter(Rows.list("doctors"), d -> "1".equals(d.getString("famous")) && matches(req, d, "hospitalId")
                && containsText(d, req.param("searchStr")));
        return page(req, found);
    }

    /** Department, area and hospital filters; the hospital id comes in the parameter named hospitalParam. */
    private static boolean matches(Req req, JSONObject d, String hospitalParam) {
        return same(req.param("departmentId"), d.getString("departmentId"))
                && same(req.param("departmentDetailId"), d.getString("departmentDetailId"))
                && same(req.param("provinceId"), d.getString("provinceId"))
                && same(req.param("cityId"), d.getString("cityId"))
                && same(req.param(hospitalParam), d.getString("hospitalId"));
    }

    /** True when the filter is empty or "-1" (all), or names the value. */
    static boolean same(String filter, String value) {
        return isAll(filter) || filter.equals(value);
    }

    /** True when the filter is empty or "-1" (all). */
    static boolean isAll(String filter) {
        return filter.isEmpty() || ALL_ID.equals(filter);
    }

    /** True when no service type is asked for, or the doctor sells a meal of that type. */
    private static boolean serviceOpen(JSONObject d, String type) {
        if (isAll(type))
            return true;
        for (Object o : Rows.list("meals")) {
            JSONObject meal = (JSONObject) o;
            if (d.getString("id").equals(meal.getString("doctorId")) && type.equals(meal.getString("type"))
                    && "2".equals(meal.getString("markClosed")))
                return true;
        }
        return false;
    }

    private static boolean containsText(JSONObject d, String text) {
        String t = text.trim();
        if (t.isEmpty())
            return true;
        for (String key : new String[] {"name", "hospital", "bigDepartment", "smallDepartment", "speciality"}) {
            String v = d.getString(key);
            if (v != null && v.contains(t))
                return true;
        }
        return false;
    }

    // ---- areas, hospitals, departments

    /** {count, list}: provinces with their cities. */
    static Answer findArea(Req req) {
        JSONArray provinces = Rows.list("provinces");
        if (extra(req)) {
            for (Object o : provinces) {
                JSONObject p = (JSONObject) o;
                JSONArray cities = p.getJSONArray("cities");
                p.put("cities", withAll(cities == null ? new JSONArray() : cities));
            }
            JSONObject all = all();
            all.put("cities", withAll(new JSONArray()));
            provinces.add(0, all);
        }
        return Answer.ok(Rows.counted(provinces));
    }

    /** {count, list}: one page of the hospitals in provinceId / cityId. */
    static Answer findHospitals(Req req) {
        JSONArray found = filter(Rows.list("hospitals"), h -> same(req.param("provinceId"), h.getString("provinceId"))
                && same(req.param("cityId"), h.getString("cityId")));
        return page(req, found);
    }

    /**
     * {count, list}: departments with their subclasses. With an area or hospital filter only the
     * departments where such a doctor works are listed.
     */
    static Answer findDepartments(Req req) {
        JSONArray doctors = filter(Rows.list("doctors"), d -> matches(req, d, "hospitalSn"));
        boolean filtered = !(isAll(req.param("provinceId")) && isAll(req.param("cityId")) && isAll(req.param("hospitalSn")));
        JSONArray deps = filtered ? departmentsOf(doctors) : Rows.list("departments");
        return Answer.ok(Rows.counted(extra(req) ? withAllDepartments(deps) : deps));
    }

    static Answer provinces(Req req) {
        JSONArray list = new JSONArray();
        for (Object o : Rows.list("provinces"))
            list.add(idName((JSONObject) o));
        return Answer.ok(list);
    }

    static Answer cities(Req req) {
        JSONObject p = Rows.find(Rows.list("provinces"), "id", req.var("pid"));
        if (p == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有该省份");
        JSONArray list = new JSONArray();
        for (Object o : p.getJSONArray("cities"))
            list.add(idName((JSONObject) o));
        return Answer.ok(list);
    }

    /** The first-level departments, without their subclasses. */
    static Answer rootDepartments(Req req) {
        JSONArray list = Rows.list("departments");
        for (Object o : list)
            ((JSONObject) o).remove("subclasses");
        return Answer.ok(list);
    }

    /** The subclasses of department pid. */
    static Answer subDepartments(Req req) {
        JSONObject dep = Rows.find(Rows.list("departments"), "id", req.var("pid"));
        if (dep == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有该科室");
        JSONArray subs = dep.getJSONArray("subclasses");
        return Answer.ok(extra(req) ? withAll(subs) : subs);
    }

    /** {count, list}: "全部" and the hospitals that have famous doctors, one page of them. */
    static Answer famousHospitals(Req req) {
        JSONArray famous = filter(Rows.list("doctors"), d -> "1".equals(d.getString("famous")));
        JSONArray found = filter(Rows.list("hospitals"), h -> Rows.find(famous, "hospitalId", h.getString("id")) != null);
        JSONObject all = all();
        all.put("name", "全部医院");
        all.put("level", "");
        found.add(0, all);
        return page(req, found);
    }

    /** {list}: "全部" and the departments (each with "全部") of the famous doctors at hospitalId. */
    static Answer famousDepartments(Req req) {
        JSONArray doctors = filter(Rows.list("doctors"), d -> "1".equals(d.getString("famous"))
                && same(req.param("hospitalId"), d.getString("hospitalId")));
        JSONObject data = new JSONObject(true);
        data.put("list", withAllDepartments(departmentsOf(doctors)));
        return Answer.ok(data);
    }

    /** The departments and subclasses in which the given doctors work, in seed order. */
    private static JSONArray departmentsOf(JSONArray doctors) {
        JSONArray result = new JSONArray();
        for (Object o : Rows.list("departments")) {
            JSONObject dep = (JSONObject) o;
            JSONArray subs = new JSONArray();
            for (Object s : dep.getJSONArray("subclasses")) {
                if (Rows.find(doctors, "departmentDetailId", ((JSONObject) s).getString("id")) != null)
                    subs.add(s);
            }
            if (!subs.isEmpty()) {
                dep.put("subclasses", subs);
                result.add(dep);
            }
        }
        return result;
    }

    /** "全部" in front of the departments and of each one's subclasses. */
    private static JSONArray withAllDepartments(JSONArray deps) {
        for (Object o : deps) {
            JSONObject dep = (JSONObject) o;
            dep.put("subclasses", withAll(dep.getJSONArray("subclasses")));
        }
        JSONObject all = all();
        all.put("subclasses", withAll(new JSONArray()));
        deps.add(0, all);
        return deps;
    }

    // ---- one doctor

    /**
     * A doctor's details. Signed in: isMyDoctor, canComment and msgCount from myDoctors and vip
     * from the patient; otherwise "0" / false. meal lists the doctor's meals (type 0 phone, 1
     * outpatient, 2 online, 3 remote; markClosed "2" on sale), vipPrice being the price unless
     * the meal names one.
     */
    static Answer info(Req req) {
        JSONObject d = doctor(req.var("id"));
        if (d == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有该医生");
        JSONObject user = req.path.contains("/infoWithKey/") ? null : req.user();
        JSONObject mine = user == null ? null : MyDoctors.relation(user.getString("id"), d.getString("id"));
        JSONObject data = new JSONObject(true);
        data.put("id", d.getString("id"));
        data.put("name", d.getString("name"));
        data.put("sex", d.getString("sex"));
        data.put("portrait", d.getString("photo"));
        data.put("professional", d.getString("professionalTitle"));
        data.put("department", d.getString("bigDepartment"));
        data.put("departmentDetail", d.getString("smallDepartment"));
        data.put("hospital", d.getString("hospital"));
        data.put("speciality", d.getString("speciality"));
        data.put("regDoc", String.valueOf(d.getIntValue("regDoc")));
        data.put("isMyDoctor", mine == null ? "0" : "1");
        data.put("vip", user != null && "1".equals(user.getString("vip")) ? "1" : "0");
        data.put("canComment", mine != null && mine.getBooleanValue("canComment"));
        data.put("msgCount", mine == null || mine.getString("msgCount") == null ? "0" : mine.getString("msgCount"));
        JSONArray meal = Pay.meals(d.getString("id"), user == null ? "" : user.getString("id"));
        for (Object o : meal) {
            JSONObject m = (JSONObject) o;
            if (m.getString("vipPrice") == null)
                m.put("vipPrice", m.getString("price"));
        }
        data.put("meal", meal);
        data.put("advisoryNum", String.valueOf(problemsOf(d.getString("id")).size()));
        data.put("commentNum", String.valueOf(commentsOf(d.getString("id")).size()));
        return Answer.ok(data);
    }

    /** {introduction, speciality}. */
    static Answer introduction(Req req) {
        JSONObject d = doctor(req.var("id"));
        if (d == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有该医生");
        JSONObject data = new JSONObject(true);
        data.put("introduction", d.getString("introduce"));
        data.put("speciality", d.getString("speciality"));
        return Answer.ok(data);
    }

    /** The address of the doctor's page, to share (data is the link text). */
    static Answer shareLink(Req req) {
        JSONObject d = doctor(req.param("id"));
        if (d == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有该医生");
        String host = req.header("Host");
        return Answer.ok("http://" + (host.isEmpty() ? "api.health-portal.example" : host) + DETAIL_PAGE + "?doctorId=" + d.getString("id"));
    }

    /** The doctor's web page: portrait, titles, speciality and introduction. */
    static Answer detailPage(Req req) {
        JSONObject d = doctor(req.param("doctorId"));
        if (d == null)
            return Answer.notFound("没有该医生");
        return Answer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(d.getString("name")) + "</title>"
                + "<script>function shareDate(){if(window.jsObject){jsObject.share(JSON.stringify({title:document.title,"
                + "content:document.getElementById('spec').innerText,pic:document.getElementById('pic').src,url:location.href}));}}</script>"
                + "</head><body>"
                + "<img id=\"pic\" src=\"/healthtree-patient/resource/showImg.json?path=" + esc(d.getString("photo")) + "\" width=\"80\">"
                + "<h2>" + esc(d.getString("name")) + "</h2>"
                + "<p>" + esc(d.getString("professionalTitle")) + " | " + esc(d.getString("smallDepartment")) + "</p>"
                + "<p>" + esc(d.getString("hospital")) + "</p>"
                + "<h3>擅长</h3><p id=\"spec\">" + esc(d.getString("speciality")) + "</p>"
                + "<h3>简介</h3><p>" + esc(d.getString("introduce")) + "</p>"
                + healthMealLinks(d) + "</body></html>");
    }

    /** Links that buy the health meals on sale with the doctor (doctorId "" or the doctor's). */
    private static String healthMealLinks(JSONObject d) {
        StringBuilder links = new StringBuilder();
        for (Object o : Rows.list("healthMeals")) {
            JSONObject m = (JSONObject) o;
            if (!m.getString("doctorId").isEmpty() && !m.getString("doctorId").equals(d.getString("id")))
                continue;
            String href = "app.payhealthmeal.shs?title=" + url(m.getString("title")) + "&name=" + url(d.getString("name"))
                    + "&subject=" + url(m.getString("title")) + "&tel=" + m.getString("tel") + "&fee=" + m.getString("price")
                    + "&itemid=" + m.getString("id");
            links.append("<p><a href=\"").append(esc(href)).append("\">").append(esc(m.getString("title")))
                    .append(" ￥").append(m.getString("price")).append("</a></p>");
        }
        return links.toString();
    }

    private static String url(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return Answer.escape(s);
    }

    /** {count, list [{pId, type, pContent, pDate, doctors [{dId, dName, dIcon}]}]}: questions the doctor answered. */
    static Answer advisories(Req req) {
        JSONArray list = new JSONArray();
        for (Object o : problemsOf(req.var("id"))) {
            JSONObject p = (JSONObject) o;
            JSONObject row = new JSONObject(true);
            row.put("pId", p.getString("pId"));
            row.put("type", p.getString("type"));
            row.put("pContent", p.getString("content"));
            row.put("pDate", p.getString("time"));
            row.put("doctors", doctorInfos(p));
            list.add(row);
        }
        return page(req, list);
    }

    /**
     * {count, canComment, list [{cId, cPName, phone, cContent, cStar, cDate}]}: the patients'
     * comments on the doctor, newest first. cPName is the patient's masked mobile.
     */
    static Answer comments(Req req) {
        JSONArray list = new JSONArray();
        for (Object o : commentsOf(req.var("id"))) {
            JSONObject c = (JSONObject) o;
            JSONObject row = new JSONObject(true);
            row.put("cId", c.getString("id"));
            String mobile = c.getString("mobile");
            row.put("cPName", mobile.length() > 7 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile);
            row.put("phone", mobile);
            row.put("cContent", c.getString("comment"));
            row.put("cStar", c.getString("star"));
            row.put("cDate", c.getString("date"));
            list.add(row);
        }
        JSONObject data = pageData(req, list);
        JSONObject user = Store.get().loggedIn(req.token());
        JSONObject mine = user == null ? null : MyDoctors.relation(user.getString("id"), req.var("id"));
        data.put("canComment", String.valueOf(mine != null && mine.getBooleanValue("canComment")));
        return Answer.ok(data);
    }

    /** {count, list [{id, comment, mobile, date}]}: the same comments as the evaluation details show them. */
    static Answer evaluations(Req req) {
        JSONArray list = new JSONArray();
        for (Object o : commentsOf(req.var("id"))) {
            JSONObject c = (JSONObject) o;
            JSONObject row = new JSONObject(true);
            row.put("id", c.getString("id"));
            row.put("comment", c.getString("comment"));
            row.put("mobile", c.getString("mobile"));
            row.put("date", c.getString("date"));
            list.add(row);
        }
        return page(req, list);
    }

    /**
     * A signed-in patient comments on a doctor (star 1..5, comment up to 100 characters); only
     * allowed where myDoctors gives canComment. data "1" on success.
     */
    static Answer addComment(Req req) {
        JSONObject user = req.user();
        JSONObject d = doctor(req.var("id"));
        if (d == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "没有该医生");
        JSONObject mine = MyDoctors.relation(user.getString("id"), d.getString("id"));
        if (mine == null || !mine.getBooleanValue("canComment"))
            return Answer.fail(Answer.ERR_PARAM, "您未咨询过医生或者未购买医生的服务，暂时不能评价");
        float star;
        try {
            star = Float.parseFloat(req.param("star"));
        } catch (NumberFormatException e) {
            return Answer.fail(Answer.ERR_PARAM, "请评分");
        }
        String text = req.param("comment").trim();
        if (star < 1 || star > 5 || text.length() > 100)
            return Answer.fail(Answer.ERR_PARAM, "评分或评价内容不正确");
        keepComment(newComment(user, d.getString("id"), star, text));
        return Answer.ok("1");
    }

    /** A patient's comment on a doctor, star rounded, dated now; more fields may be put before keeping it. */
    static JSONObject newComment(JSONObject user, String doctorId, float star, String text) {
        JSONObject c = new JSONObject(true);
        c.put("doctorId", doctorId);
        c.put("patientId", user.getString("id"));
        c.put("mobile", user.getString("mobile"));
        c.put("star", String.valueOf(Math.round(star)));
        c.put("comment", text);
        c.put("date", LocalDateTime.now().format(COMMENT_DATE));
        return c;
    }

    /** Adds a comment to doctorComments under the next id. */
    static void keepComment(JSONObject c) {
        Store store = Store.get();
        synchronized (store) {
            JSONArray all = Rows.list("doctorComments");
            JSONObject row = new JSONObject(true);
            row.put("id", Rows.nextId(all, "id", 1));
            row.putAll(c);
            all.add(row);
            store.putSection("doctorComments", all);
        }
    }

    // ---- selected questions

    /**
     * {count, list [{pId, type, content, time, doctorInfos [{dId, dName, dIcon}]}]}: the selected
     * questions, newest first, of departmentId / departmentDetailId, or containing searchStr.
     */
    static Answer qualityProblems(Req req) {
        String text = req.param("searchStr").trim();
        JSONArray list = new JSONArray();
        for (Object o : Rows.list("qualityProblems")) {
            JSONObject p = (JSONObject) o;
            if (!same(req.param("departmentId"), p.getString("departmentId"))
                    || !same(req.param("departmentDetailId"), p.getString("departmentDetailId"))
                    || !p.getString("content").contains(text))
                continue;
            JSONObject row = new JSONObject(true);
            row.put("pId", p.getString("pId"));
            row.put("type", p.getString("type"));
            row.put("content", p.getString("content"));
            row.put("time", p.getString("time"));
            row.put("doctorInfos", doctorInfos(p));
            list.add(0, row);
        }
        return page(req, list);
    }

    // ---- helpers

    static JSONObject doctor(String id) {
        return Rows.find(Rows.list("doctors"), "id", id);
    }

    /** The selected questions a doctor answered, newest first. */
    private static JSONArray problemsOf(String doctorId) {
        JSONArray result = new JSONArray();
        for (Object o : Rows.list("qualityProblems")) {
            JSONArray ids = ((JSONObject) o).getJSONArray("doctorIds");
            if (ids != null && ids.contains(doctorId))
                result.add(0, o);
        }
        return result;
    }

    /** The comments on a doctor, newest first. */
    private static JSONArray commentsOf(String doctorId) {
        JSONArray result = new JSONArray();
        for (Object o : Rows.list("doctorComments")) {
            if (doctorId.equals(((JSONObject) o).getString("doctorId")))
                result.add(0, o);
        }
        return result;
    }

    /** [{dId, dName, dIcon}] of the doctors of a question. */
    static JSONArray doctorInfos(JSONObject problem) {
        JSONArray result = new JSONArray();
        JSONArray ids = problem.getJSONArray("doctorIds");
        if (ids == null)
            return result;
        for (Object id : ids) {
            JSONObject d = doctor(String.valueOf(id));
            if (d == null)
                continue;
            JSONObject info = new JSONObject(true);
            info.put("dId", d.getString("id"));
            info.put("dName", d.getString("name"));
            info.put("dIcon", d.getString("photo"));
            result.add(info);
        }
        return result;
    }

    private static JSONArray filter(JSONArray list, Predicate<JSONObject> keep) {
        JSONArray result = new JSONArray();
        for (Object o : list) {
            if (keep.test((JSONObject) o))
                result.add(o);
        }
        return result;
    }

    private static boolean extra(Req req) {
        return ALL_ID.equals(req.param("extra"));
    }

    private static JSONObject all() {
        JSONObject all = new JSONObject(true);
        all.put("id", ALL_ID);
        all.put("name", ALL_NAME);
        return all;
    }

    private static JSONArray withAll(JSONArray list) {
        JSONArray result = new JSONArray();
        result.add(all());
        if (list != null)
            result.addAll(list);
        return result;
    }

    private static JSONObject idName(JSONObject o) {
        JSONObject r = new JSONObject(true);
        r.put("id", o.getString("id"));
        r.put("name", o.getString("name"));
        return r;
    }

    /** {count, list}: page {page} of {size} items (1-based), count being the whole number. */
    private static Answer page(Req req, JSONArray all) {
        return Answer.ok(pageData(req, all));
    }

    private static JSONObject pageData(Req req, JSONArray all) {
        return Rows.page(all, req.var("page"), req.var("size"));
    }
}
