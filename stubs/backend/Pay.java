// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The services doctors sell and what patients buy: meals, outpatient slots, wallet accounts,
 * coupons, orders (bills) and the access an order gives once paid. The pay pages that make and pay
 * orders are in {@link PayPages}.
 * <p>
 * Seed sections (pay.json):
 * <ul>
 * <li>meals [{id (doctorId + type; a remote package doctorId + 3 + n), doctorId, type (0 phone,
 * 1 outpatient, 2 online, 3 remote), price (as doctors.json shows it), unit, markClosed (2 = on
 * sale), remark}];</li>
 * <li>outpatientSchedule [{id, mealId, weekday (1 Monday … 7 Sunday), half (am/pm), quota,
 * startTime, endTime, type, visitHospital}];</li>
 * <li>healthMeals [{id, doctorId ("" or the doctor whose page offers it), title, price, tel (its booking line)}];</li>
 * <li>accounts [{patientId, balance, remind}];</li>
 * <li>coupons [{couponId, patientId, title, type (1 online/text, 2 phone, 3 outpatient), fee,
 * startTime, validityTime, useTime, status (0 unused, 1 used, 2 frozen, 3 expired, 4 void)}];</li>
 * <li>orders [{orderNo, patientId, type, itemid, mealId, doctorId, subject, fee, coupon,
 * couponFee, balancePart, due, status (0 unpaid, 1 paid), payWay, mobile, diseaseDesc, buyTime,
 * imageBigUrls, imageThumUrls, name, createTime, payTime, consultId}].</li>
 * </ul>
 */
public class Pay {

    /** Outpatient slots can be booked from tomorrow on, for this many days. */
    static final int BOOKING_DAYS = 14;

    static void register(Router r) {
        r.add("/healthtree-patient/account/get.json", Pay::account);
        r.add("/healthtree-patient/account/chang/{remind}.json", Pay::setRemind);
        r.add("/healthtree-patient/coupons/canUseList/{page}/{size}.json", Pay::usableCoupons);
        r.add("/healthtree-patient/coupons/getList/{page}/{size}.json", Pay::coupons);
        r.add("/healthtree-patient/meal/get/list/{doctorId}.json", Pay::doctorMeals);
        r.add("/healthtree-patient/meal/getTFMeal.json", Pay::mealsOfType);
        r.add("/healthtree-patient/meal/getMealTime/{mealId}.json", Pay::mealTimes);
        r.add("/healthtree-patient/appointment/diagnosis/v2/show/{doctorId}.json", Pay::outpatient);
        r.add("/healthtree-patient/meal/buyTCAccess/{orderNo}.json", req -> access(req, "telecounsel"));
        r.add("/healthtree-patient/meal/buyADAccess/{orderNo}.json", req -> access(req, "appointment_diagnosis"));
        r.add("/healthtree-patient/meal/buyTFAccess/{orderNo}.json", req -> access(req, "telereference"));
        r.add("/healthtree-patient/meal/buyCTAccess/{orderNo}.json", req -> access(req, "consultation"));
        r.add("/healthtree-patient/patient/get/list/order/{page}/{size}.json", Pay::bills);
        r.add("/healthtree-patient/patient/get/list/healthmeal/{page}/{size}.json", Pay::healthMealOrders);
        r.add("/healthtree-patient/resource/shsapp2/useCoupons.htm", req -> staticPage("useCoupons.htm"));
        r.add("/healthtree-patient/resource/shsapp2/appointDiagnosisExplain.htm", req -> staticPage("appointDiagnosisExplain.htm"));
        PayPages.register(r);
    }

    // ---- wallet

    /** {balance, remind}: the patient's wallet (balance "0.00" until the first recharge). */
    static Answer account(Req req) {
        JSONObject account = account(Rows.list("accounts"), req.userId());
        JSONObject data = new JSONObject(true);
        data.put("balance", account.getString("balance"));
        data.put("remind", account.getString("remind"));
        return Answer.ok(data);
    }

    /** Switches the SMS balance reminder: 1 on, 0 off. */
    static Answer setRemind(Req req) {
        String remind = req.var("remind");
        if (!remind.equals("0") && !remind.equals("1"))
            return Answer.fail(Answer.ERR_PARAM, "参数错误");
        String patientId = req.userId();
        Store store = Store.get();
        synchronized (store) {
            JSONArray accounts = Rows.list("accounts");
            account(accounts, patientId).put("remind", remind);
            store.putSection("accounts", accounts);
        }
        return Answer.ok(null);
    }

    /** The account of a patient in the list, added to it when the patient has none yet. */
    static JSONObject account(JSONArray accounts, String patientId) {
        JSONObject account = Rows.find(accounts, "patientId", patientId);
        if (account == null) {
            account = new JSONObject(true);
            account.put("patientId", patientId);
            account.put("balance", "0.00");
            account.put("remind", "0");
            accounts.add(account);
        }
        return account;
    }

    // ---- coupons

    /** The patient's coupons, newest first, each with the status it has now (expired ones "3"). */
    static Answer coupons(Req req) {
        List<Object> rows = new ArrayList<>();
        for (JSONObject c : Rows.ofPatient(Rows.list("coupons"), req.userId())) {
            c.put("status", couponStatus(c));
            rows.add(c);
        }
        Collections.reverse(rows);
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    /** {count, list [{couponId, fee, title}]}: the coupons usable now on a service of the given "type". */
    static Answer usableCoupons(Req req) {
        List<Object> rows = new ArrayList<>();
        for (JSONObject c : Rows.ofPatient(Rows.list("coupons"), req.userId())) {
            if (c.getString("type").equals(req.param("type")) && couponStatus(c).equals("0")) {
                JSONObject row = new JSONObject(true);
                row.put("couponId", c.getString("couponId"));
                row.put("fee", c.getString("fee"));
                row.put("title", c.getString("title"));
                rows.add(row);
            }
        }
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    /** An unused coupon whose validity time has passed counts as expired. */
    static String couponStatus(JSONObject coupon) {
        String status = coupon.getString("status");
        if (status.equals("0") && LocalDateTime.parse(coupon.getString("validityTime"), Rows.TIME).isBefore(LocalDateTime.now()))
            return "3";
        return status;
    }

    // ---- meals and outpatient slots

    /** Every meal of a doctor, with countBuy: how many of it the patient has paid for. */
    static Answer doctorMeals(Req req) {
        return Answer.ok(meals(req.var("doctorId"), req.userId()));
    }

    /** The meals of a doctor (params doctorId, type), with countBuy for the patient. */
    static Answer mealsOfType(Req req) {
        JSONArray list = new JSONArray();
        for (Object o : meals(req.param("doctorId"), req.userId())) {
            if (((JSONObject) o).getString("type").equals(req.param("type")))
                list.add(o);
        }
        return Answer.ok(list);
    }

    /**
     * The meals a doctor sells, as the app reads them: id, type, price, unit, markClosed, remark
     * and countBuy (the patient's paid orders of it). Other areas may call this for a doctor's
     * details.
     */
    static JSONArray meals(String doctorId, String patientId) {
        JSONArray orders = Rows.list("orders");
        JSONArray result = new JSONArray();
        for (Object o : Rows.list("meals")) {
            JSONObject meal = (JSONObject) o;
            if (!meal.getString("doctorId").equals(doctorId))
                continue;
            int bought = 0;
            for (JSONObject order : Rows.ofPatient(orders, patientId)) {
                if (meal.getString("id").equals(order.getString("mealId")) && order.getString("status").equals("1"))
                    bought++;
            }
            meal.put("countBuy", String.valueOf(bought));
            result.add(meal);
        }
        return result;
    }

    /**
     * The free time of a meal in one month (param date "yyyy-MM"): {day: [{date (day of month),
     * startTime, endTime, id}]}, only bookable slots that are not full.
     */
    static Answer mealTimes(Req req) {
        JSONObject days = new JSONObject(true);
        JSONArray orders = Rows.list("orders");
        for (JSONObject slot : slots(req.var("mealId"))) {
            if (!slot.getString("date").startsWith(req.param("date") + "-") || isFull(slot, orders))
                continue;
            JSONObject item = new JSONObject(true);
            item.put("date", slot.getString("date").substring(8));
            item.put("startTime", slot.getString("startTime"));
            item.put("endTime", slot.getString("endTime"));
            item.put("id", slot.getString("id"));
            JSONArray day = days.getJSONArray(slot.getString("date"));
            if (day == null) {
                day = new JSONArray();
                days.put(slot.getString("date"), day);
            }
            day.add(item);
        }
        return Answer.ok(days);
    }

    /**
     * A doctor's outpatient service: time {date: {am|pm: {id, isFull, type, visitHospital}}} for the
     * bookable days, remark and mprice.
     */
    static Answer outpatient(Req req) {
        req.user();
        JSONObject meal = null;
        for (Object o : Rows.list("meals")) {
            JSONObject m = (JSONObject) o;
            if (m.getString("doctorId").equals(req.var("doctorId")) && m.getString("type").equals("1"))
                meal = m;
        }
        if (meal == null)
            return Answer.fail(Answer.ERR_NOT_FOUND, "医生未开通门诊预约");
        JSONArray orders = Rows.list("orders");
        JSONObject time = new JSONObject(true);
        for (JSONObject slot : slots(meal.getString("id"))) {
            JSONObject half = new JSONObject(true);
            half.put("id", slot.getString("id"));
            half.put("isFull", isFull(slot, orders) ? "1" : "0");
            half.put("type", slot.getString("type"));
            half.put("visitHospital", slot.getString("visitHospital"));
            JSONObject day = time.getJSONObject(slot.getString("date"));
            if (day == null) {
                day = new JSONObject(true);
                time.put(slot.getString("date"), day);
            }
            day.put(slot.getString("half"), half);
        }
        JSONObject data = new JSONObject(true);
        data.put("time", time);
        data.put("remark", meal.getString("remark"));
        data.put("mprice", meal.getString("price"));
        return Answer.ok(data);
    }

    /** The bookable slots of a meal: each schedule entry on its weekdays from tomorrow on. */
    static List<JSONObject> slots(String mealId) {
        List<JSONObject> slots = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int d = 1; d <= BOOKING_DAYS; d++) {
            LocalDate date = today.plusDays(d);
            for (Object o : Rows.list("outpatientSchedule")) {
                JSONObject entry = (JSONObject) o;
                if (entry.getString("mealId").equals(mealId) && entry.getIntValue("weekday") == date.getDayOfWeek().getValue())
                    slots.add(slotOf(entry, date));
            }
        }
        return slots;
    }

    /** The slot of a slot id "scheduleId-yyyyMMdd", or null when it is no bookable slot. */
    static JSONObject slot(String slotId) {
        int dash = slotId.indexOf('-');
        if (dash < 0)
            return null;
        JSONObject entry = Rows.find(Rows.list("outpatientSchedule"), "id", slotId.substring(0, dash));
        LocalDate date;
        try {
            date = LocalDate.parse(slotId.substring(dash + 1), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
        LocalDate today = LocalDate.now();
        if (entry == null || !date.isAfter(today) || date.isAfter(today.plusDays(BOOKING_DAYS))
                || date.getDayOfWeek() != DayOfWeek.of(entry.getIntValue("weekday")))
            return null;
        return slotOf(entry, date);
    }

    private static JSONObject slotOf(JSONObject entry, LocalDate date) {
        JSONObject slot = new JSONObject(true);
        slot.putAll(entry);
        slot.put("id", entry.getString("id") + "-" + date.format(DateTimeFormatter.BASIC_ISO_DATE));
        slot.put("date", date.toString());
        return slot;
    }

    /** A slot is full when its paid bookings reach its quota. */
    static boolean isFull(JSONObject slot, JSONArray orders) {
        int booked = 0;
        for (Object o : orders) {
            JSONObject order = (JSONObject) o;
            if (slot.getString("id").equals(order.getString("itemid")) && order.getString("type").equals("appointment_diagnosis")
                    && order.getString("status").equals("1"))
                booked++;
        }
        return booked >= slot.getIntValue("quota");
    }

    // ---- orders

    /**
     * What a paid order of the given type gives: {id (consultation id), tId, doctorId}. An unpaid
     * order, or one of another patient, gives nothing.
     */
    static Answer access(Req req, String type) {
        JSONObject order = Rows.find(Rows.list("orders"), "orderNo", req.var("orderNo"));
        if (order == null || !order.getString("patientId").equals(req.userId()) || !order.getString("type").equals(type))
            return Answer.fail(Answer.ERR_NOT_FOUND, "订单不存在");
        if (!order.getString("status").equals("1"))
            return Answer.fail(Answer.ERR_PARAM, "订单未支付");
        JSONObject data = new JSONObject(true);
        data.put("id", order.getString("consultId"));
        data.put("tId", order.getString("consultId"));
        data.put("doctorId", order.getString("doctorId"));
        return Answer.ok(data);
    }

    /** The wallet bills: the patient's paid orders, newest first, {subject, create_time, trade_no, fee}. */
    static Answer bills(Req req) {
        List<Object> rows = new ArrayList<>();
        for (JSONObject order : Rows.ofPatient(Rows.list("orders"), req.userId())) {
            if (!order.getString("status").equals("1"))
                continue;
            JSONObject row = new JSONObject(true);
            row.put("subject", order.getString("subject"));
            row.put("create_time", order.getString("createTime"));
            row.put("trade_no", order.getString("orderNo"));
            row.put("fee", order.getString("fee"));
            rows.add(row);
        }
        Collections.reverse(rows);
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    /** The patient's health meal orders, newest first, {content_before, create_time, status, content_after}. */
    static Answer healthMealOrders(Req req) {
        List<Object> rows = new ArrayList<>();
        for (JSONObject order : Rows.ofPatient(Rows.list("orders"), req.userId())) {
            if (!order.getString("type").equals("healthmeal"))
                continue;
            JSONObject row = new JSONObject(true);
            row.put("content_before", order.getString("subject"));
            row.put("create_time", order.getString("createTime"));
            row.put("status", order.getString("status"));
            row.put("content_after", order.getString("fee") + "元");
            rows.add(row);
        }
        Collections.reverse(rows);
        return Answer.ok(Rows.page(rows, req.var("page"), req.var("size")));
    }

    /** A page of files/: the coupon instructions, the outpatient booking notice. */
    static Answer staticPage(String name) throws IOException {
        return Answer.file(Store.get().filesDir().resolve(name), "text/html;charset=UTF-8");
    }

    // ---- helpers

    /** An amount of money, or null when the text is none. */
    static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String text(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
