// Part of the replacement of the app's back end (stubs/backend), which cannot be had.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The pay pages that the app's web view posts an order form to (the login token comes in the form
 * as "shstoken"). A page makes the order and pays what the wallet balance and a coupon cover; then
 * it calls the app's JavaScript interface, window.myandroid.postSysData({result, message, orderNo}).
 * What is left to pay goes to Alipay or WeChat, which this server cannot reach: such an order stays
 * unpaid, and the Alipay page shows the amount due without calling the app.
 */
public class PayPages {

    static void register(Router r) {
        r.add("/healthtree-patient/alipay/api.html", req -> buy(req, false));
        r.add("/healthtree-patient/wxpay/api.html", req -> buy(req, true));
        r.add("/healthtree-patient/alipay/recharge.html", PayPages::recharge);
    }

    /**
     * Form: type (telecounsel, appointment_diagnosis, telereference, consultation, healthmeal),
     * itemid (a meal, an outpatient slot or a health meal), fee (the price shown), balance ("true" to use the wallet),
     * coupon (a coupon id or ""), subject, doctorId, mobile, diseaseDesc, buyTime, imageBigUrls,
     * imageThumUrls, name.
     */
    static Answer buy(Req req, boolean weChat) {
        Store store = Store.get();
        synchronized (store) {
            JSONObject user = store.loggedIn(req.param("shstoken"));
            if (user == null)
                return result(false, "请先登录", null);
            String type = req.param("type");
            JSONObject order = new JSONObject(true);
            order.put("type", type);
            order.put("itemid", req.param("itemid"));
            JSONObject meal = mealOf(type, req.param("itemid"), req.param("buyTime"));
            if (meal == null)
                return result(false, "服务不存在或已约满", null);
            BigDecimal price = Pay.money(meal.getString("price"));
            order.put("mealId", meal.getString("id"));
            // a consultation's doctor is the question's, as the form names it
            order.put("doctorId", type.equals("consultation") ? req.param("doctorId") : meal.getString("doctorId"));
            BigDecimal fee = Pay.money(req.param("fee"));
            if (fee == null || fee.compareTo(price) != 0)
                return result(false, "服务价格已变更，请重新下单", null);

            JSONArray coupons = Rows.list("coupons");
            JSONObject coupon = null;
            BigDecimal couponFee = BigDecimal.ZERO;
            if (!req.param("coupon").isEmpty()) {
                coupon = Rows.find(coupons, "couponId", req.param("coupon"));
                if (coupon == null || !coupon.getString("patientId").equals(user.getString("id"))
                        || !Pay.couponStatus(coupon).equals("0") || !coupon.getString("type").equals(couponType(type)))
                    return result(false, "优惠券不可用", null);
                couponFee = Pay.money(coupon.getString("fee")).min(price);
            }
            JSONArray accounts = Rows.list("accounts");
            JSONObject account = Pay.account(accounts, user.getString("id"));
            BigDecimal rest = price.subtract(couponFee);
            BigDecimal balancePart = req.param("balance").equals("true") ? Pay.money(account.getString("balance")).min(rest) : BigDecimal.ZERO;
            BigDecimal due = rest.subtract(balancePart);

            JSONArray orders = Rows.list("orders");
            order.put("orderNo", newOrderNo(orders));
            order.put("patientId", user.getString("id"));
            order.put("subject", req.param("subject"));
            order.put("fee", Pay.text(price));
            order.put("coupon", coupon == null ? "" : coupon.getString("couponId"));
            order.put("couponFee", Pay.text(couponFee));
            order.put("balancePart", Pay.text(balancePart));
            order.put("due", Pay.text(due));
            order.put("status", "0");
            order.put("payWay", weChat ? "wxpay" : "alipay");
            for (String key : new String[] {"mobile", "diseaseDesc", "buyTime", "imageBigUrls", "imageThumUrls", "name"})
                order.put(key, req.param(key));
            order.put("createTime", Rows.now());
            if (due.signum() == 0) {
                // wallet and coupon cover it all: paid here
                account.put("balance", Pay.text(Pay.money(account.getString("balance")).subtract(balancePart)));
                if (coupon != null) {
                    coupon.put("status", "1");
                    coupon.put("useTime", Rows.now());
                }
                order.put("status", "1");
                order.put("payWay", "balance");
                order.put("payTime", Rows.now());
                order.put("consultId", Rows.nextId(orders, "consultId", 7001));
            } else if (weChat) {
                order.put("prepayId", "wx" + Store.hex(14));
            }
            orders.add(order);
            store.putSection("orders", orders);
            store.putSection("accounts", accounts);
            store.putSection("coupons", coupons);
            Backend.log("order " + order.getString("orderNo") + " " + type + " due " + order.getString("due")
                    + (order.getString("status").equals("1") ? " paid" : " unpaid"));
            if (due.signum() == 0)
                return result(true, "支付成功", order.getString("orderNo"));
            if (weChat)
                return result(true, order.getString("prepayId"), order.getString("orderNo"));
            return alipay(order);
        }
    }

    /** Form: fee (the amount). A recharge order is paid through Alipay only. */
    static Answer recharge(Req req) {
        Store store = Store.get();
        synchronized (store) {
            JSONObject user = store.loggedIn(req.param("shstoken"));
            if (user == null)
                return result(false, "请先登录", null);
            BigDecimal fee = Pay.money(req.param("fee"));
            if (fee == null || fee.signum() <= 0)
                return result(false, "充值金额不正确", null);
            JSONArray orders = Rows.list("orders");
            JSONObject order = new JSONObject(true);
            order.put("orderNo", newOrderNo(orders));
            order.put("patientId", user.getString("id"));
            order.put("type", "recharge");
            order.put("subject", "账户充值");
            order.put("fee", Pay.text(fee));
            order.put("due", Pay.text(fee));
            order.put("status", "0");
            order.put("payWay", "alipay");
            order.put("createTime", Rows.now());
            orders.add(order);
            store.putSection("orders", orders);
            return alipay(order);
        }
    }

    /**
     * The meal an order of this type buys with this item id (a slot id for outpatient, the
     * consultation centre's meal of seed/chat.json for consultation, a health meal), or null.
     */
    private static JSONObject mealOf(String type, String itemid, String buyTime) {
        if (type.equals("healthmeal"))
            return Rows.find(Rows.list("healthMeals"), "id", itemid);
        if (type.equals("consultation")) {
            JSONObject meal = (JSONObject) Store.get().section("consultationMeal");
            return meal != null && itemid.equals(meal.getString("id")) ? meal : null;
        }
        String mealId = itemid;
        if (type.equals("appointment_diagnosis")) {
            JSONObject slot = Pay.slot(itemid);
            if (slot == null || !slot.getString("date").equals(buyTime) || Pay.isFull(slot, Rows.list("orders")))
                return null;
            mealId = slot.getString("mealId");
        }
        JSONObject meal = Rows.find(Rows.list("meals"), "id", mealId);
        if (meal == null || !meal.getString("markClosed").equals("2"))
            return null;
        String mealType = meal.getString("type");
        boolean fits = type.equals("telecounsel") ? mealType.equals("0")
                : type.equals("appointment_diagnosis") ? mealType.equals("1")
                : type.equals("telereference") && (mealType.equals("2") || mealType.equals("3"));
        return fits ? meal : null;
    }

    /** The coupon type that a service type takes: 1 online, 2 phone, 3 outpatient. */
    private static String couponType(String type) {
        switch (type) {
            case "telecounsel":
                return "2";
            case "appointment_diagnosis":
                return "3";
            default:
                return "1";
        }
    }

    private static String newOrderNo(JSONArray orders) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", orders.size() + 1);
    }

    /** A page that hands its result to the app. */
    private static Answer result(boolean ok, String message, String orderNo) {
        JSONObject data = new JSONObject(true);
        data.put("result", ok);
        data.put("message", message);
        if (orderNo != null)
            data.put("orderNo", orderNo);
        String shown = orderNo == null ? message : "订单号：" + orderNo;
        return page(ok ? "支付" : "支付失败", "<p>" + Answer.escape(shown) + "</p>\n<script>window.myandroid.postSysData(JSON.stringify("
                + JSON.toJSONString(data) + "));</script>");
    }

    /** The Alipay hand-over of an order with an amount due: nothing is paid until Alipay pays it. */
    private static Answer alipay(JSONObject order) {
        return page("支付宝支付", "<p>订单号：" + order.getString("orderNo") + "</p>\n<p>" + Answer.escape(order.getString("subject"))
                + "：还需支付 " + order.getString("due") + " 元</p>\n<p>请在支付宝中完成付款，付款后订单生效。</p>");
    }

    private static Answer page(String title, String body) {
        return Answer.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n");
    }
}
