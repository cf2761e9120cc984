/*
 * Drives the buying screens against the test back end: a doctor's service or a health meal is
 * chosen, the pay details screen applies balance and coupons, and a pay web view completes the
 * order. Robolectric's web view loads nothing, so the PostingWebView shadow keeps the url and form
 * that each pay screen posts. payPage replays that POST over HttpURLConnection, and sysData pulls
 * out the JSON the page would hand to the activity's postSysData, which the test then calls
 * itself. Results are read from toasts, started intents and direct back-end calls through api and
 * apiAnswer, which send the stored token. signIn empties the started-activity queue so that
 * nextStarted sees only what each test triggers.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.toolbox.JsonParser;
import com.jalriza.healthtree.view.BuyOnLineWritePhoneActivity;
import com.jalriza.healthtree.view.FamousDoctorDetail;
import com.jalriza.healthtree.view.MedicalServicePayActivity;
import com.jalriza.healthtree.view.MedicalServiceWebViewActivity;
import com.jalriza.healthtree.view.MyCouponActivity;
import com.jalriza.healthtree.view.MyDoctorBuyOnlineActivity;
import com.jalriza.healthtree.view.MyDoctorBuyOutpatientActivity;
import com.jalriza.healthtree.view.MyDoctorBuyRemoteActivity;
import com.jalriza.healthtree.view.MyDoctorBuyService;
import com.jalriza.healthtree.view.MyDoctorBuyTelActivity;
import com.jalriza.healthtree.view.MyHealthMealBuyService;
import com.jalriza.healthtree.view.MyMedicalServicesActivity;
import com.jalriza.healthtree.view.MyPayDetailsActivity;
import com.jalriza.healthtree.view.MyWalletActivity;
import com.jalriza.healthtree.view.MyWalletReChargeActivity;
import com.jalriza.healthtree.view.SelectTimeActivity;
import com.jalriza.healthtree.view.WalletActivity;
import com.jalriza.healthtree.view.WalletBillActivity;
import com.jalriza.healthtree.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Buying a doctor's service or a health meal, paying it, the wallet and the coupons. */
@Config(shadows = PayTest.PostingWebView.class)
public class PayTest extends AppTestSupport {

	/**
	 * Base of every back-end path passed to api and apiAnswer.
	 */
	private static final String API = "http://api.payservice.example/healthtree-patient/";
	/**
	 * Captures the object literal inside the page's postSysData(JSON.stringify({...})) call; the
	 * greedy .* runs to the last closing brace that is still followed by the closing parentheses.
	 */
	private static final Pattern SYS_DATA = Pattern.compile("postSysData\\(JSON\\.stringify\\((\\{.*\\})\\)\\);");

	/** A web view that keeps what the app posts to a page (under Robolectric it loads nothing). */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The last url and body given to postUrl, read back by payPage; each call overwrites them,
		 * so only the latest post is kept.
		 */
		String url;
		byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			this.url = url;
			this.data = postData;
		}
	}

	@Test
	public void telephoneConsultationPaidWithCouponAndBalance() throws Exception {
		signIn();
		// A price of 50 against a balance of 200, so the balance covers it all and the actual
		// price starts at 0.0.
		MyDoctorBuyTelActivity buy = open(MyDoctorBuyTelActivity.class, new Intent().putExtra("data", doctorData("20010", "50")));
		type(buy, R.id.et_ill_description, "头晕三天，血压偏高，想咨询用药");
		click(buy, R.id.btnConfirmPay);
		MyPayDetailsActivity details = openPayDetails(nextStarted());
		assertEquals("0.0元", text(details, R.id.actual_price_tv));

		click(details, R.id.favorable_rl);
		PopupWindow coupons = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) coupons.getContentView().findViewById(R.id.select_rooms_listview);
		// Picks list position 1. The coupon worth 10 lowers what the balance pays from 50 to 40,
		// shown as -40.0.
		list.performItemClick(null, 1, 1);
		assertEquals("10元电话咨询券", text(details, R.id.tv_favorable_price));
		assertEquals("-40.0元", text(details, R.id.balance_price_tv));
		click(details, R.id.btnConfirmPay);

		MyDoctorBuyService pay = open(MyDoctorBuyService.class, nextStarted());
		// the session and the order go to the pay page over https
		assertTrue(Shadow.<PostingWebView>extract(pay.findViewById(R.id.wvBuyService)).url.startsWith("https://"));
		// the page reaches the method only when it is marked for JavaScript
		assertSame(pay, shadowOf((WebView) pay.findViewById(R.id.wvBuyService)).getJavascriptInterface("myandroid"));
		assertNotNull(MyDoctorBuyService.class.getMethod("postSysData", String.class).getAnnotation(JavascriptInterface.class));
		// The test plays the page's part: it posts the form itself and passes the JSON that the
		// answer carries straight to postSysData.
		pay.postSysData(sysData(payPage(pay, R.id.wvBuyService)));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

		WalletActivity wallet = open(WalletActivity.class);
		// 200 minus the 40 taken from the balance leaves 160.00, and no usable telephone coupon is
		// left, so both parts of the payment were booked.
		waitUntil("the balance", () -> "160.00元".equals(text(wallet, R.id.wallet_hb)));
		assertEquals("0", api("coupons/canUseList/1/10.json?type=2").get("count"));
	}

	@Test
	public void outpatientVisitBookedUntilTheHalfDayIsFull() {
		signIn();
		Map<String, Object> show = api("appointment/diagnosis/v2/show/2001.json");
		// Takes the date of the first slot whose id starts with 42- from the doctor's schedule, so
		// the same day can be chosen again after paying.
		String slotDate = dayOfSlot(show, "42-");
		MyDoctorBuyOutpatientActivity buy = openOutpatient(show);
		chooseDay(buy, slotDate);
		assertTrue(text(buy, R.id.tvOutpatientAddress).contains("国际医疗部"));
		type(buy, R.id.tvServiceCondition, "膝关节疼痛两个月，上下楼加重");
		click(buy, R.id.btnConfirmPay);
		MyPayDetailsActivity details = openPayDetails(nextStarted());
		click(details, R.id.btnConfirmPay);
		MyDoctorBuyService pay = open(MyDoctorBuyService.class, nextStarted());
		pay.postSysData(sysData(payPage(pay, R.id.wvBuyService)));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

		// the half-day takes one patient: it is full now
		MyDoctorBuyOutpatientActivity again = openOutpatient(api("appointment/diagnosis/v2/show/2001.json"));
		// The schedule is fetched again, so the second screen sees the slot as taken.
		chooseDay(again, slotDate);
		assertEquals("当天加号已满", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteConsultationOpensTheChatOncePaid() {
		signIn();
		Doctor doctor = new Doctor();
		doctor.setId("2001");
		doctor.setName("王建国");
		MyDoctorBuyRemoteActivity buy = open(MyDoctorBuyRemoteActivity.class,
				new Intent().putExtra("doctor", doctor).putExtra("doctor_service_id", 200131));
		Button ok = (Button) buy.findViewById(R.id.bt_ok);
		// The button is enabled only once the packages and the balance have loaded, so the test
		// waits on it before reading its text.
		waitUntil("the packages and the balance", ok::isEnabled);
		assertEquals("目前余额200.00元\n确认支付", ok.getText().toString());
		click(buy, R.id.bt_ok);

		MyDoctorBuyService pay = open(MyDoctorBuyService.class, nextStarted());
		pay.postSysData(sysData(payPage(pay, R.id.wvBuyService)));
		// Paying from the remote screen leads straight to the chat; its data map carries the
		// doctor's id as oppositeId and ispay as true.
		Intent chat = nextStarted();
		assertEquals("com.jalriza.healthtree.view.OnlineChatActivity", chat.getComponent().getClassName());
		Map<?, ?> data = (Map<?, ?>) chat.getSerializableExtra("data");
		assertEquals("2001", data.get("oppositeId"));
		assertEquals("true", data.get("ispay"));
	}

	@Test
	public void restLeftToAlipayStaysUnpaid() {
		signIn();
		MyPayDetailsActivity details = openPayDetails(new Intent().putExtra("data", doctorData("20012", "30")).putExtra("isFromType", 0));
		// After this tap the balance no longer counts toward the price, so the full 30.0 is left
		// to pay and a pay method must be chosen.
		click(details, R.id.rb_account_select);
		assertEquals("30.0元", text(details, R.id.actual_price_tv));
		click(details, R.id.btnConfirmPay);
		assertEquals("请选择一种支付方式进行支付", ShadowToast.getTextOfLatestToast());
		click(details, R.id.rb_wechat_select);
		// No WeChat app is present under Robolectric, so choosing it only shows the not-installed
		// toast.
		assertEquals("抱歉，您尚未安装微信或者微信版本过低，请检查后再试", ShadowToast.getTextOfLatestToast());
		click(details, R.id.rb_alipay_select);
		click(details, R.id.btnConfirmPay);

		MyDoctorBuyService pay = open(MyDoctorBuyService.class, nextStarted());
		String page = payPage(pay, R.id.wvBuyService);
		// A remainder left to Alipay makes the page call nothing back. The order keeps its number,
		// the server reports it unpaid, and the balance stays at 200.00.
		assertNull(sysData(page));
		Matcher orderNo = Pattern.compile("订单号：(\\d+)").matcher(page);
		assertTrue(page, orderNo.find() && page.contains("还需支付 30.00 元"));
		assertEquals("订单未支付", apiAnswer("meal/buyTFAccess/" + orderNo.group(1) + ".json").get("errmsg"));
		assertEquals("200.00", ((Map<?, ?>) api("account/get.json")).get("balance"));
	}

	@Test
	public void buyingNeedsAFilledProfileAndTheCurrentPrice() {
		signIn();
		MyPayDetailsActivity details = openPayDetails(new Intent().putExtra("data", doctorData("20012", "30")).putExtra("isFromType", 0));
		String birthday = details.getUser_2().getBirthday();
		// Clearing the birthday makes confirming stop at the complete-your-profile dialog; the
		// birthday is put back before the price check.
		details.getUser_2().setBirthday("");
		click(details, R.id.btnConfirmPay);
		assertNotNull(dialogTitled("请完善个人信息"));
		details.getUser_2().setBirthday(birthday);

		// a price changed since the page was shown: the pay page refuses the order
		MyDoctorBuyOnlineActivity online = open(MyDoctorBuyOnlineActivity.class, new Intent().putExtra("data", doctorData("20012", "25")));
		// The screen shows the 25 it was handed; the refusal comes only from the pay page.
		assertEquals("25.0元", text(online, R.id.tvPrice));
		click(online, R.id.btnConfirmPay);
		MyDoctorBuyService pay = open(MyDoctorBuyService.class, nextStarted());
		pay.postSysData(sysData(payPage(pay, R.id.wvBuyService)));
		assertEquals("服务价格已变更，请重新下单", ShadowToast.getTextOfLatestToast());
		// On that refusal the pay screen closes itself.
		assertTrue(pay.isFinishing());
	}

	@Test
	public void phoneForAnOnlineConsultationIsChecked() {
		signIn();
		BuyOnLineWritePhoneActivity phone = open(BuyOnLineWritePhoneActivity.class, new Intent().putExtra("data", doctorData("20012", "30")));
		assertEquals("30.0元/次", text(phone, R.id.tv_service_price));
		click(phone, R.id.btnConfirmPay);
		assertEquals("请输入您的电话号码", ShadowToast.getTextOfLatestToast());
		// A seven-digit number is refused. An eleven-digit one passes and is carried forward as
		// mobile, with isFromType 0.
		type(phone, R.id.et_phone, "1380000");
		click(phone, R.id.btnConfirmPay);
		assertEquals("请输入正确的电话号码", ShadowToast.getTextOfLatestToast());
		type(phone, R.id.et_phone, "13800000001");
		click(phone, R.id.btnConfirmPay);
		Intent next = nextStarted();
		assertEquals(0, next.getIntExtra("isFromType", -1));
		assertEquals("13800000001", ((Map<?, ?>) next.getSerializableExtra("data")).get("mobile"));
	}

	@Test
	public void freeTimesOfAServiceArePicked() {
		signIn();
		SelectTimeActivity none = open(SelectTimeActivity.class, new Intent().putExtra("serviceId", "20012"));
		// Service 20012 has no free times, so the screen toasts and finishes itself; the test
		// waits for the finish.
		waitUntil("the answer", none::isFinishing);
		assertEquals("医生未设置空闲时间", ShadowToast.getTextOfLatestToast());

		// the screen asks for this month's times: on its last day none are left
		Assume.assumeTrue(LocalDate.now().getMonth() == LocalDate.now().plusDays(1).getMonth());
		SelectTimeActivity times = open(SelectTimeActivity.class, new Intent().putExtra("serviceId", "20011"));
		ListView list = (ListView) times.findViewById(R.id.lvTime);
		waitUntil("the free times", () -> list.getAdapter().getCount() > 0);
		String first = (String) list.getAdapter().getItem(0);
		// Each entry is a two-digit day followed by 日 and an HH:mm-HH:mm range.
		assertTrue(first, first.matches("\\d{2}日\\d{2}:\\d{2}-\\d{2}:\\d{2}"));
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(times).getResultCode());
		// Tapping the first time returns RESULT_OK with a comboId of 41- or 42- followed by eight
		// digits.
		assertTrue(shadowOf(times).getResultIntent().getStringExtra("comboId").matches("4[12]-\\d{8}"));
	}

	@Test
	public void healthMealPaidInWeChatStaysUnpaidUntilTheServerHearsOfIt() throws IOException {
		signIn();
		// the famous doctor's page links the meal
		FamousDoctorDetail doctor = open(FamousDoctorDetail.class, new Intent().putExtra("doctorId", "2001"));
		WebView web = (WebView) doctor.findViewById(R.id.webView);
		String page = shadowOf(web).getLastLoadedUrl();
		// The page is fetched by a POST with an empty body and no token. Its meal link is relative
		// and HTML-escaped, so it is resolved against the page url and &amp; is turned back into &
		// before the web view client routes it.
		Matcher link = Pattern.compile("href=\"(app\\.payhealthmeal[^\"]*)\"").matcher(post(page, new byte[0], null));
		assertTrue(link.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(new URL(page), link.group(1).replace("&amp;", "&")).toString());
		MedicalServicePayActivity meal = open(MedicalServicePayActivity.class, nextStarted());
		assertEquals("心脑血管体检套餐", text(meal, R.id.tv_my_doctor_buy_tel_name));
		click(meal, R.id.btnConfirmPay);
		assertEquals("请选择一种支付方式进行支付", ShadowToast.getTextOfLatestToast());
		click(meal, R.id.rb_wechat_select);
		click(meal, R.id.btnConfirmPay);

		MyHealthMealBuyService pay = open(MyHealthMealBuyService.class, nextStarted());
		pay.postSysData(sysData(payPage(pay, R.id.wvBuyService)));
		// Idling the main looper lets the screen show its waiting dialog, which stays up until the
		// WeChat answer comes.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		PayResp paid = new PayResp();
		paid.errCode = 0;
		// Delivers a PayResp with errCode 0 to WXPayEntryActivity, as WeChat does after paying.
		// The app reports success and opens my services, yet the meal there still shows as unpaid
		// because the back end has not been told.
		Robolectric.buildActivity(WXPayEntryActivity.class, WXAPIFactory.attachTestResp(new Intent(), paid)).setup();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		MyMedicalServicesActivity services = open(MyMedicalServicesActivity.class, nextStarted());
		ListView list = (ListView) services.findViewById(R.id.lvServiceList);
		waitUntil("the meal", () -> rows(list).size() == 1);
		// Position 1 lies past the list's header; rows unwraps the adapter to hide that header.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("心脑血管体检套餐", text(row, R.id.bill_type));
		assertEquals("状态: 未支付", text(row, R.id.bill_d_value));
	}

	@Test
	public void medicalServicePageLeadsToMyServices() {
		signIn();
		MedicalServiceWebViewActivity page = open(MedicalServiceWebViewActivity.class,
				new Intent().putExtra("url", "http://api.service.example/healthtree-patient/healthmeal/index.htm"));
		// links of the service's own site open in place, other sites in the browser, without the bridge
		WebView web = (WebView) page.findViewById(R.id.webview);
		// Same-site links return false and load in place; any other site returns true and goes to
		// a browser through ACTION_VIEW.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.service.example/healthtree-patient/healthmeal/detail.htm"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/"));
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/", browser.getDataString());
		page.goHealthmealList();
		MyMedicalServicesActivity services = open(MyMedicalServicesActivity.class, nextStarted());
		View empty = services.findViewById(R.id.noDataDisplay);
		// The empty list is recognised by the list taking noDataDisplay as its empty view.
		waitUntil("the empty list", () -> ((ListView) services.findViewById(R.id.lvServiceList)).getEmptyView() == empty);
	}

	@Test
	public void walletShowsBalanceAndBills() {
		signIn();
		WalletActivity wallet = open(WalletActivity.class);
		waitUntil("the balance", () -> "200.00元".equals(text(wallet, R.id.wallet_hb)));
		click(wallet, R.id.wallet_bill);
		WalletBillActivity bills = open(WalletBillActivity.class, nextStarted());
		ListView list = (ListView) bills.findViewById(R.id.bill_list);
		waitUntil("the bills", () -> rows(list).size() == 1);
		View row = list.getAdapter().getView(1, null, list);
		// The only bill is the opening recharge of 200.00.
		assertEquals("账户充值", text(row, R.id.bill_type));
		assertEquals("¥ 200.00", text(row, R.id.bill_m_value));
	}

	@Test
	public void rechargeGoesToAlipayAndReminderSwitches() {
		signIn();
		MyWalletActivity wallet = open(MyWalletActivity.class);
		ToggleButton remind = (ToggleButton) wallet.findViewById(R.id.tbtog);
		waitUntil("the balance", () -> "200.00".equals(text(wallet, R.id.tvBalance)));
		assertFalse(remind.isChecked());
		click(wallet, R.id.tbtog);
		// The reminder switch reaches the server, where remind reads back as 1.
		waitUntil("the reminder on", () -> "1".equals(api("account/get.json").get("remind")));

		type(wallet, R.id.etMoney, "abc");
		click(wallet, R.id.btnRecharge);
		assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
		type(wallet, R.id.etMoney, "50");
		click(wallet, R.id.btnRecharge);
		MyWalletReChargeActivity recharge = open(MyWalletReChargeActivity.class, nextStarted());
		String page = payPage(recharge, R.id.wvBuyService);
		// A recharge left to be paid elsewhere gets no postSysData call and leaves the balance at
		// 200.00.
		assertTrue(page, sysData(page) == null && page.contains("还需支付 50.00 元"));
		assertEquals("200.00", api("account/get.json").get("balance"));

		// With a fee of 0 the page still calls back. The screen refuses the amount and finishes
		// with RESULT_CANCELED.
		MyWalletReChargeActivity none = open(MyWalletReChargeActivity.class, new Intent().putExtra("data", map("fee", "0")));
		none.postSysData(sysData(payPage(none, R.id.wvBuyService)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("充值金额不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
	}

	@Test
	public void couponsShowTheirState() {
		signIn();
		MyCouponActivity coupons = open(MyCouponActivity.class);
		ListView list = (ListView) coupons.findViewById(R.id.lv_mycoupon_content);
		waitUntil("the coupons", () -> rows(list).size() == 4);
		List<String> states = new ArrayList<String>();
		// Positions 1 to 4 skip the header. The states come back in the server's order: used,
		// expired, then two still valid.
		for (int i = 1; i <= 4; i++)
			states.add(text(list.getAdapter().getView(i, null, list), R.id.tv_coupon_indate));
		assertEquals("[2025-04-10 已使用, 2025-01-31 已过期, 有效期至 2030-12-31, 有效期至 2030-12-31]", states.toString());
	}

	// ---- helpers

	/** Logs in and drops the screens that the login started. */
	private static void signIn() {
		logIn();
		// Drains every queued start, so a test's first nextStarted returns what the test itself
		// triggered.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** The "data" a doctor's page hands to the buy screens: doctor, balance and the service's id and price. */
	private static HashMap<String, Object> doctorData(String mealId, String price) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("dname", "王建国");
		data.put("doctorId", "2001");
		data.put("docIcon", "");
		data.put("balance", "200.00");
		// mid and mprice are the service id and the price the screen is given. A price the server
		// no longer has makes the pay page refuse the order.
		data.put("mid", mealId);
		data.put("mprice", price);
		return data;
	}

	private static MyPayDetailsActivity openPayDetails(Intent intent) {
		MyPayDetailsActivity details = open(MyPayDetailsActivity.class, intent);
		// The balance line is filled only once the coupons have loaded, so waiting on it keeps
		// taps from racing that request.
		waitUntil("the coupons", () -> !text(details, R.id.balance_price_tv).isEmpty());
		return details;
	}

	private static MyDoctorBuyOutpatientActivity openOutpatient(Map<String, Object> show) {
		// Outpatient data has no service id and an empty mvip. The schedule answer is merged over
		// it, so its keys override the doctor defaults.
		HashMap<String, Object> data = doctorData(null, "100");
		data.remove("mid");
		data.put("mvip", "");
		data.putAll(show);
		return open(MyDoctorBuyOutpatientActivity.class, new Intent().putExtra("data", data));
	}

	/** The date of the first slot whose id starts with the given schedule prefix. */
	@SuppressWarnings("unchecked")
	private static String dayOfSlot(Map<String, Object> show, String prefix) {
		// Walks the days, then each day's halves, in the map's own order; a prefix found nowhere
		// fails the test.
		for (Map.Entry<String, Object> day : ((Map<String, Object>) show.get("time")).entrySet()) {
			for (Object half : ((Map<String, Object>) day.getValue()).values()) {
				if (((String) ((Map<String, Object>) half).get("id")).startsWith(prefix))
					return day.getKey();
			}
		}
		throw new AssertionError("no slot " + prefix);
	}

	/** Turns the calendar to the month of the date ("yyyy-MM-dd") and taps the day. */
	private static void chooseDay(MyDoctorBuyOutpatientActivity buy, String date) {
		// Pages forward until the shown year and month are a prefix of the date, so the date must
		// not lie before the month first shown.
		while (!date.startsWith(text(buy, R.id.tvYearMonth)))
			click(buy, R.id.ivNextMonth);
		AdapterView<?> days = (AdapterView<?>) buy.findViewById(R.id.gvDays);
		for (int p = 0; p < days.getAdapter().getCount(); p++) {
			Calendar day = (Calendar) days.getAdapter().getItem(p);
			// %tF renders the day's Calendar as yyyy-MM-dd, the same form as the date string.
			if (String.format("%tF", day).equals(date)) {
				days.performItemClick(null, p, p);
				return;
			}
		}
		throw new AssertionError("no day " + date);
	}

	/** What the pay page answers to the form the activity's web view posted. */
	private static String payPage(Activity activity, int webView) {
		PostingWebView web = Shadow.extract(activity.findViewById(webView));
		// Replays the pay screen's last post without a token header; the page takes the session
		// from the posted form.
		return post(web.url, web.data, null);
	}

	/** The result the page hands to the app's postSysData, or null when it calls nothing. */
	private static String sysData(String page) {
		Matcher m = SYS_DATA.matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** A back-end answer (the whole envelope) for the logged-in patient. */
	private static Map<String, Object> apiAnswer(String path) {
		// Posts an empty form with the stored token as the shstoken header and parses the whole
		// JSON envelope.
		return JsonParser.getMapFromJson(post(API + path, new byte[0], token()));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> api(String path) {
		return (Map<String, Object>) apiAnswer(path).get("data");
	}

	private static String post(String url, byte[] body, String token) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (token != null)
				c.setRequestProperty("shstoken", token);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Any I/O failure becomes an AssertionError naming the url, so a failed back-end call
			// fails the test and callers need not handle checked exceptions.
			throw new AssertionError(url, e);
		}
	}

	/** The rows (maps) a list shows, without its header and footer. */
	private static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		Adapter adapter = list.getAdapter();
		// A list with headers or footers wraps its adapter; unwrapping leaves only the data rows.
		// A list with no adapter yet gives an empty result.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		return rows;
	}

	private static HashMap<String, String> map(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return map;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
