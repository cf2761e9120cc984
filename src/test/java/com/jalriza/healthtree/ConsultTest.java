/*
 * Robolectric tests that drive the consultation screens against the in-process Backend, whose
 * sections hold JSON text that the tests can replace before a screen loads. Each test logs in as
 * LISI, opens activities, and follows intents the screens start: `started` takes plain starts and
 * `startedForResult` takes starts that wait for an answer. Answers reach the starting list only
 * when the test hands them back with `receiveResult`, and the test then waits for the list to show
 * the new status. Screens load asynchronously, so every look at a loaded view goes through
 * `waitUntil`. `post` sends requests straight to the back end with the app's own headers, so
 * server-side refusals can be checked apart from what the screen allows.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.net.HttpRequestUtils;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.VoiceHandleAmrUtils;
import com.jalriza.healthtree.view.ConsultViewActivity;
import com.jalriza.healthtree.view.EvaluationActivity;
import com.jalriza.healthtree.view.FreeConsultActivity;
import com.jalriza.healthtree.view.FreeConsultationActivity;
import com.jalriza.healthtree.view.FreePlusSignActivity;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.ImagePagerActivity;
import com.jalriza.healthtree.view.ImageShowActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.MyDoctorBuyOnlineActivity;
import com.jalriza.healthtree.view.MyDoctorBuyOutpatientActivity;
import com.jalriza.healthtree.view.MyDoctorBuyTelActivity;
import com.jalriza.healthtree.view.OnlineChatActivity;
import com.jalriza.healthtree.view.OnlineConsultActivity;
import com.jalriza.healthtree.view.OnlineConsultationDetailsActivity;
import com.jalriza.healthtree.view.OrderConsultActivity;
import com.jalriza.healthtree.view.OrderConsultInfoActivity;
import com.jalriza.healthtree.view.OutPatientConsultationActivity;
import com.jalriza.healthtree.view.OutpatientConsultationDetailsActivity;
import com.jalriza.healthtree.view.PhoneConsultActivity;
import com.jalriza.healthtree.view.PhoneConsultInfoActivity;
import com.jalriza.healthtree.view.TelConsultationActivity;
import com.jalriza.healthtree.view.TelConsultationDetailsActivity;
import com.jalriza.healthtree.widget.BuyGuide;
import com.jalriza.healthtree.widget.CLayoutTwoTextNext;
import com.jalriza.healthtree.widget.DragImageView;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Consultations: my telephone consultations, appointments and online consultations with their
 * cancelling, free appointments a doctor offers, free questions with pictures and voice, the
 * consultation page and pictures shown full screen. The seed's consultations are those of 李四.
 */
public class ConsultTest extends AppTestSupport {

	/**
	 * Used as the login name, as the phone number expected on call details and as the valid phone
	 * typed into the free-appointment form.
	 */
	private static final String LISI = "13900000002";
	private static final String LISI_PASSWORD = "lisi2024";

	/**
	 * Replaces the calls with two rows: the first is still to come and has status "2", which the
	 * list shows as called off by the doctor. The second is past and has status "4".
	 */
	@Test
	public void phoneConsultationCalledOffByTheDoctorIsCancelledFromMyPage() {
		// the doctor has called off the arranged call
		Backend.putSection("telecounsels", "[{\"id\":\"7101\",\"status\":\"2\",\"date\":\"2030-06-03\",\"startTime\":\"10:00\",\"endTime\":\"10:15\"},"
				+ "{\"id\":\"7102\",\"status\":\"4\",\"date\":\"2025-05-12\",\"startTime\":\"15:00\",\"endTime\":\"15:15\"}]");
		// The section must be replaced before logging in and opening the list, because the list
		// reads it when it first loads.
		logInLisi();
		HomeActivity home = open(HomeActivity.class);
		// The personal tab holds the entry that starts PhoneConsultActivity; `started` picks that
		// intent and `open` builds the activity from it.
		click(home, R.id.tab_person_info);
		click(home, R.id.person_my_phone);
		PhoneConsultActivity phone = open(PhoneConsultActivity.class, started(PhoneConsultActivity.class));
		// The list is not in the layout from the start; it is added to phone_consult_data once
		// rows arrive, so `addedList` waits for it.
		XListView list = addedList(phone);
		waitUntil("the consultations", () -> rows(list) == 2);
		assertEquals("黄丽", text(item(list, 0), R.id.title_start_view1));
		assertEquals("医生取消通话", text(item(list, 0), R.id.center_end_view4));
		// a call still to come is no "昨天"
		assertEquals("06-03 10:00", text(item(list, 0), R.id.center_start_view1));
		assertEquals("已结束", text(item(list, 1), R.id.center_end_view4));

		// `clickItem` adds the header count, so index 0 is the first data row and not the
		// pull-to-refresh header.
		clickItem(list, 0);
		// The detail screen is taken from the for-result queue, so its result can be handed back
		// to the list below.
		Intent detail = startedForResult(phone, PhoneConsultInfoActivity.class);
		PhoneConsultInfoActivity info = open(PhoneConsultInfoActivity.class, detail);
		assertEquals("2030-06-03 10:00", ((CLayoutTwoTextNext) info.findViewById(R.id.phone_time)).getRightText());
		assertEquals("13900000002", ((CLayoutTwoTextNext) info.findViewById(R.id.phone_number)).getRightText());
		// The bottom bar holds the cancel button and is shown for this row's status.
		assertEquals(View.VISIBLE, info.findViewById(R.id.ll_bottom).getVisibility());
		click(info, R.id.botton_button_fq);
		// The cancel request runs asynchronously; the screen finishing is the sign that the back
		// end's answer came back.
		waitUntil("the cancelling", info::isFinishing);
		assertEquals("状态已修改", ShadowToast.getTextOfLatestToast());
		// Robolectric does not pass a finished activity's result back by itself; this hands the
		// details screen's result code to the list, which is then expected to show the row's new
		// status.
		shadowOf(phone).receiveResult(detail, shadowOf(info).getResultCode(), null);
		waitUntil("the new status", () -> "我已取消".equals(text(item(list, 0), R.id.center_end_view4)));
	}

	/**
	 * Twenty-five orders are loaded twenty at a time, so the second page has five rows and a third
	 * request finds nothing more.
	 */
	@Test
	public void phoneConsultationsLoadTwentyAtATime() {
		StringBuilder orders = new StringBuilder("[");
		// Builds orders o1 to o25. The day of month is padded to two digits (i = 7 gives "07") and
		// consultId runs from 8001 to 8025.
		for (int i = 1; i <= 25; i++)
			orders.append(i > 1 ? "," : "").append("{\"orderNo\":\"o").append(i).append("\",\"patientId\":\"10002\",\"type\":\"telecounsel\",")
					.append("\"mealId\":\"20060\",\"doctorId\":\"2006\",\"fee\":\"60.00\",\"status\":\"1\",\"createTime\":\"2025-01-")
					.append(String.format("%02d", i)).append(" 10:00:00\",\"consultId\":\"").append(8000 + i).append("\"}");
		Backend.putSection("orders", orders.append("]").toString());
		logInLisi();
		PhoneConsultActivity phone = open(PhoneConsultActivity.class);
		XListView list = addedList(phone);
		waitUntil("the first page", () -> rows(list) == 20);
		// The footer sits at the last adapter position; building its view gives the load-more
		// footer whose click asks for the next page.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// a load-more that fails asks for the same page again
		ConnectivityManager cm = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the first load-more fails. The count then reaching exactly 25
		// after the second click shows the failed attempt did not skip a page: 20 + 5 = 25.
		shadowOf(cm).setActiveNetworkInfo(null);
		footer.performClick();
		shadowOf(cm).setActiveNetworkInfo(network);
		footer.performClick();
		waitUntil("the second page", () -> rows(list) == 25);
		// The third click finds no more rows; the footer's hint changes and the count stays at 25.
		footer.performClick();
		assertEquals("所有数据加载完成", text(footer, R.id.xlistview_footer_hint_textview));
		assertEquals(25, rows(list));
	}

	/**
	 * Buy-again on the first call and on the first appointment must start the matching buy screen
	 * with the balance, meal and price it reads from its "data" map.
	 */
	@Test
	public void boughtServicesCanBeBoughtAgain() {
		logInLisi();
		TelConsultationActivity tel = open(TelConsultationActivity.class);
		XListView calls = (XListView) tel.findViewById(R.id.lvMsgList);
		waitUntil("the consultations", () -> rows(calls) == 2);
		View row = item(calls, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnBuyAgain).getVisibility());
		row.findViewById(R.id.btnBuyAgain).performClick();
		// `started` skips any other activities started earlier and returns the buy screen's
		// intent.
		HashMap<?, ?> call = (HashMap<?, ?>) started(MyDoctorBuyTelActivity.class).getSerializableExtra("data");
		assertEquals("20.00", call.get("balance"));
		assertEquals("20060", call.get("mid"));
		assertEquals("60.00", call.get("mprice"));

		// The outpatient list is a separate screen, so it is opened directly and waited on for its
		// own three rows.
		OutPatientConsultationActivity outpatient = open(OutPatientConsultationActivity.class);
		XListView visits = (XListView) outpatient.findViewById(R.id.lvMsgList);
		waitUntil("the appointments", () -> rows(visits) == 3);
		item(visits, 0).findViewById(R.id.btnBuyAgain).performClick();
		HashMap<?, ?> visit = (HashMap<?, ?>) started(MyDoctorBuyOutpatientActivity.class).getSerializableExtra("data");
		assertEquals("20.00", visit.get("balance"));
		assertEquals("80", visit.get("mprice"));
		assertEquals("VIP", visit.get("mvip"));
	}

	/**
	 * Opens the first call's details, checks its fields and pictures, then cancels it and checks
	 * that the list's status follows.
	 */
	@Test
	public void telephoneConsultationDetailsShowItsPicturesAndCancelIt() {
		logInLisi();
		TelConsultationActivity tel = open(TelConsultationActivity.class);
		XListView list = (XListView) tel.findViewById(R.id.lvMsgList);
		waitUntil("the consultations", () -> rows(list) == 2);
		assertEquals("待通话", text(item(list, 0), R.id.tvStatus));
		// The prompt shows only the start time, without the date.
		assertEquals("通话时间:10:00", text(item(list, 0), R.id.tvPrompt));
		assertEquals("已完成", text(item(list, 1), R.id.tvStatus));

		clickItem(list, 0);
		Intent detail = startedForResult(tel, TelConsultationDetailsActivity.class);
		TelConsultationDetailsActivity details = open(TelConsultationDetailsActivity.class, detail);
		assertEquals("2030-06-03 10:00", text(details, R.id.tvSpeakTime));
		assertEquals("60.00元", text(details, R.id.tvServiceCharge));
		assertEquals("待通话", text(details, R.id.tvServiceStatus));
		assertEquals("孩子咳嗽有痰，晚上睡不好。", text(details, R.id.tvOrderIll));

		// the order's second picture opens full screen
		GridView pictures = (GridView) details.findViewById(R.id.ngImg);
		assertEquals(2, pictures.getAdapter().getCount());
		// Clicking position 1 opens the pager at the second picture; the indicator reads position
		// + 1 over the count, which is "2/2".
		pictures.performItemClick(pictures.getAdapter().getView(1, null, pictures), 1, 1);
		ImagePagerActivity pager = open(ImagePagerActivity.class, started(ImagePagerActivity.class));
		assertEquals("2/2", text(pager, R.id.indicator));

		// The call is far enough away, so the cancel button is enabled.
		assertTrue(details.findViewById(R.id.btnGiveUp).isEnabled());
		click(details, R.id.btnGiveUp);
		waitUntil("the cancelling", details::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		// Same hand-back as in the first test: the list only learns of the cancel through this
		// result.
		shadowOf(tel).receiveResult(detail, shadowOf(details).getResultCode(), null);
		waitUntil("the new status", () -> "我已取消".equals(text(item(list, 0), R.id.tvStatus)));
	}

	/**
	 * Checks the back end's two refusals, one for a call under two hours away and one for an ended
	 * call, and checks the buy guide an ended call shows.
	 */
	@Test
	public void callsCannotBeCancelledCloseToTheirTimeAndEndedOnesOfferTheDoctorsServices() {
		// One hour from now falls inside the two-hour window. Date and "HH:mm" are both taken from
		// the same instant, so a time past midnight still carries the right date.
		LocalDateTime soon = LocalDateTime.now().plusHours(1);
		Backend.putSection("telecounsels", "[{\"id\":\"7101\",\"status\":\"1\",\"date\":\"" + soon.toLocalDate() + "\",\"startTime\":\""
				+ soon.format(DateTimeFormatter.ofPattern("HH:mm")) + "\",\"endTime\":\"\"},"
				+ "{\"id\":\"7102\",\"status\":\"4\",\"date\":\"2025-05-12\",\"startTime\":\"15:00\",\"endTime\":\"15:15\"}]");
		// of the doctor's services the patient has bought only calls
		JSONArray calls = new JSONArray();
		// Keeps only orders of type "telecounsel". The buy guide then marks calls as bought and
		// shows the online service with its price.
		for (Object order : JSON.parseArray(Backend.section("orders")))
			if ("telecounsel".equals(((JSONObject) order).getString("type")))
				calls.add(order);
		Backend.putSection("orders", calls.toJSONString());
		logInLisi();
		TelConsultationActivity tel = open(TelConsultationActivity.class);
		XListView list = (XListView) tel.findViewById(R.id.lvMsgList);
		waitUntil("the consultations", () -> rows(list) == 2);

		clickItem(list, 0);
		// Row 0 is the call an hour away.
		TelConsultationDetailsActivity soonDetails = open(TelConsultationDetailsActivity.class, startedForResult(tel, TelConsultationDetailsActivity.class));
		assertEquals(View.VISIBLE, soonDetails.findViewById(R.id.llGiveUp).getVisibility());
		// The cancel row is still shown, but its button is disabled.
		assertFalse(soonDetails.findViewById(R.id.btnGiveUp).isEnabled());
		// The same status change sent directly is refused too, so the rule is kept by the back end
		// and not only by the disabled button.
		assertTrue(post("/healthtree-patient/telecounsel/status/change/7101/3.json").contains("通话前2小时内不能取消"));

		clickItem(list, 1);
		TelConsultationDetailsActivity done = open(TelConsultationDetailsActivity.class, startedForResult(tel, TelConsultationDetailsActivity.class));
		// An ended call hides the cancel row; the buy guide is added to llContent only once the
		// doctor's services arrive, so `buyGuide` waits for it.
		assertEquals(View.GONE, done.findViewById(R.id.llGiveUp).getVisibility());
		BuyGuide guide = buyGuide(done);
		assertEquals("在线咨询", text(guide, R.id.tvFirstText));
		assertEquals("￥30/次", text(guide, R.id.tvFirstPrompt));
		assertEquals("电话咨询", text(guide, R.id.tvSecondText));
		assertEquals("已购买", text(guide, R.id.tvSecondPrompt));
		assertEquals("门诊预约", text(guide, R.id.tvThirdText));
		// Cancelling an ended call directly is refused with its own message.
		assertTrue(post("/healthtree-patient/telecounsel/status/change/7102/3.json").contains("该咨询已结束"));

		// buying again: each buy screen gets the doctor, the service and the balance it reads
		guide.findViewById(R.id.ivFirst).performClick();
		// The online buy screen must stay open, which shows that the map it got carries what it
		// needs.
		MyDoctorBuyOnlineActivity online = open(MyDoctorBuyOnlineActivity.class, started(MyDoctorBuyOnlineActivity.class));
		assertFalse(online.isFinishing());
		assertEquals("黄丽", ((Map<?, ?>) online.getIntent().getSerializableExtra("data")).get("dname"));
		guide.findViewById(R.id.ivThird).performClick();
		Intent visit = started(MyDoctorBuyOutpatientActivity.class);
		// The outpatient buy screen's map must carry a "time" key, and the screen must not finish
		// itself on opening.
		assertTrue(((Map<?, ?>) visit.getSerializableExtra("data")).containsKey("time"));
		assertFalse(open(MyDoctorBuyOutpatientActivity.class, visit).isFinishing());

		// evaluating the call: the doctor and the order go with it
		click(done, R.id.btnEvaluation);
		// The evaluation screen's map must carry the doctor id and the call's order number.
		Map<?, ?> evaluated = (Map<?, ?>) started(EvaluationActivity.class).getSerializableExtra("data");
		assertEquals("2006", evaluated.get("docId"));
		assertEquals("202505101030000002", evaluated.get("orderId"));
	}

	/**
	 * Goes from the personal tab to my appointments, checks the three rows and cancels the first
	 * one through its info screen.
	 */
	@Test
	public void appointmentIsCancelledFromMyAppointments() {
		logInLisi();
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.tab_person_info);
		click(home, R.id.person_my_order);
		OrderConsultActivity orders = open(OrderConsultActivity.class, started(OrderConsultActivity.class));
		XListView list = addedList(orders);
		waitUntil("the appointments", () -> rows(list) == 3);
		assertEquals("黄丽", text(item(list, 0), R.id.title_name));
		assertEquals("已确认", text(item(list, 0), R.id.center_status));
		assertEquals("06-03 08:30", text(item(list, 0), R.id.bottom_time));
		assertEquals("已完成", text(item(list, 1), R.id.center_status));
		assertEquals("取消", text(item(list, 2), R.id.center_status));

		// Row 0 is the confirmed appointment, whose cancel button is enabled.
		clickItem(list, 0);
		Intent detail = startedForResult(orders, OrderConsultInfoActivity.class);
		OrderConsultInfoActivity info = open(OrderConsultInfoActivity.class, detail);
		assertEquals("孩子反复发热，需要复诊。", ((CLayoutTwoTextNext) info.findViewById(R.id.message)).getRightText());
		assertTrue(info.findViewById(R.id.botton_button_fq).isEnabled());
		click(info, R.id.botton_button_fq);
		waitUntil("the cancelling", info::isFinishing);
		// Hands the info screen's result back so the list can show row 0 as cancelled by the user.
		shadowOf(orders).receiveResult(detail, shadowOf(info).getResultCode(), null);
		waitUntil("the new status", () -> "用户取消".equals(text(item(list, 0), R.id.center_status)));
	}

	/**
	 * Opens an appointment's details, checks its fields and the cancel deadline prompt, cancels
	 * it, then reopens it as a cancelled row.
	 */
	@Test
	public void outpatientAppointmentDetailsAndCancelling() {
		logInLisi();
		OutPatientConsultationActivity outpatient = open(OutPatientConsultationActivity.class);
		XListView list = (XListView) outpatient.findViewById(R.id.lvMsgList);
		waitUntil("the appointments", () -> rows(list) == 3);
		assertEquals("预约成功", text(item(list, 0), R.id.tvStatus));
		assertEquals("就诊时间: 2030-06-03 周一 上午", text(item(list, 0), R.id.tvPrompt));

		clickItem(list, 0);
		Intent detail = startedForResult(outpatient, OutpatientConsultationDetailsActivity.class);
		OutpatientConsultationDetailsActivity details = open(OutpatientConsultationDetailsActivity.class, detail);
		assertEquals("2030-06-03 周一上午", text(details, R.id.tvOutpatientTime));
		assertEquals("中山大学附属第一医院儿科门诊2层", text(details, R.id.tvOutpatientAddress));
		assertEquals("80.00元", text(details, R.id.tvServicePrice));
		assertEquals("请带好孩子的疫苗本和既往病历。", text(details, R.id.tvDoctorNote));
		// The prompt names the deadline after which the appointment can no longer be cancelled.
		assertEquals("2030-05-30 周四18:00之后不能取消门诊预约", text(details, R.id.tvCanNotCancelPrompt));
		click(details, R.id.btnGiveUp);
		waitUntil("the cancelling", details::isFinishing);
		assertEquals("取消预约成功", ShadowToast.getTextOfLatestToast());
		shadowOf(outpatient).receiveResult(detail, shadowOf(details).getResultCode(), null);
		// After the hand-back, row 0 keeps its place and only its status changes.
		waitUntil("the new status", () -> "预约取消".equals(text(item(list, 0), R.id.tvStatus)));

		// a cancelled appointment offers the doctor's services, once
		clickItem(list, 0);
		// A cancelled appointment hides the cancel row and gets the buy guide.
		OutpatientConsultationDetailsActivity cancelled = open(OutpatientConsultationDetailsActivity.class,
				startedForResult(outpatient, OutpatientConsultationDetailsActivity.class));
		assertEquals(View.GONE, cancelled.findViewById(R.id.llGiveUp).getVisibility());
		assertEquals("门诊预约", text(buyGuide(cancelled), R.id.tvThirdText));
		// Waits about one second of wall-clock time so that any later answer for the doctor's
		// services can arrive before counting. Exactly one BuyGuide child must then be present.
		long later = System.currentTimeMillis() + 1000;
		waitUntil("the second answer", () -> System.currentTimeMillis() > later);
		assertEquals(1, count(cancelled.findViewById(R.id.llContent), BuyGuide.class));
	}

	/**
	 * The free appointment (row 1) has no cancel button, and the declined one (row 2) offers
	 * booking elsewhere or a refund instead of cancelling.
	 */
	@Test
	public void declinedAndFreeAppointmentsCannotBeCancelled() {
		logInLisi();
		OutPatientConsultationActivity outpatient = open(OutPatientConsultationActivity.class);
		XListView list = (XListView) outpatient.findViewById(R.id.lvMsgList);
		waitUntil("the appointments", () -> rows(list) == 3);

		clickItem(list, 1);
		OutpatientConsultationDetailsActivity free = open(OutpatientConsultationDetailsActivity.class,
				startedForResult(outpatient, OutpatientConsultationDetailsActivity.class));
		assertEquals("免费加号", text(free, R.id.tvServicePrice));
		assertEquals("交易成功", text(free, R.id.tvServiceStatus));
		// cancel_bt is hidden for a free appointment that succeeded.
		assertEquals(View.GONE, free.findViewById(R.id.cancel_bt).getVisibility());

		clickItem(list, 2);
		OutpatientConsultationDetailsActivity declined = open(OutpatientConsultationDetailsActivity.class,
				startedForResult(outpatient, OutpatientConsultationDetailsActivity.class));
		assertEquals("预约未成功", text(declined, R.id.tvServiceStatus));
		assertEquals("当天门诊已约满，请改约其他时间。", text(declined, R.id.tvDoctorDecline));
		// A declined appointment shows the doctor's reason and the booking-or-refund panel instead
		// of the cancel row.
		assertEquals(View.VISIBLE, declined.findViewById(R.id.llBookingOtherOrRequestRefund).getVisibility());
		assertEquals(View.GONE, declined.findViewById(R.id.llGiveUp).getVisibility());
		// A cancel request sent directly for this appointment is refused by the back end.
		assertTrue(post("/healthtree-patient/appointment/diagnosis/v2/cancel/7104.json").contains("该预约不能取消"));
	}

	/**
	 * Accepts a free appointment offered by the doctor and checks that it becomes the newest of
	 * four appointments.
	 */
	@Test
	public void freeAppointmentOfferedByTheDoctorIsAccepted() {
		logInLisi();
		// The offer is found through the int extra "plusId"; the info panel is shown only once the
		// offer has loaded.
		FreePlusSignActivity plus = open(FreePlusSignActivity.class, new Intent().putExtra("plusId", 9001));
		waitUntil("the offer", () -> plus.findViewById(R.id.ll_plus_info).getVisibility() == View.VISIBLE);
		assertTrue(text(plus, R.id.tv_info).contains("2030-06-10 周一 上午 11:30"));
		click(plus, R.id.bt_agree);
		// The agree button opens the form dialog, which is the latest dialog shown.
		Dialog form = ShadowDialog.getLatestDialog();
		((TextView) form.findViewById(R.id.etName)).setText("李四");
		((TextView) form.findViewById(R.id.etPhone)).setText(LISI);
		((TextView) form.findViewById(R.id.etRemark)).setText("复查咳嗽");
		form.findViewById(R.id.tv_submit).performClick();
		// Submitting sends the acceptance asynchronously; the screen finishes when the answer is
		// in.
		waitUntil("the acceptance", plus::isFinishing);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

		// it is now one of my appointments
		OutPatientConsultationActivity outpatient = open(OutPatientConsultationActivity.class);
		XListView list = (XListView) outpatient.findViewById(R.id.lvMsgList);
		// The accepted offer adds a fourth appointment, listed first.
		waitUntil("the appointments", () -> rows(list) == 4);
		assertEquals("预约成功", text(item(list, 0), R.id.tvStatus));
		assertEquals("就诊时间: 2030-06-10 周一 上午", text(item(list, 0), R.id.tvPrompt));
	}

	/**
	 * Checks the form's checks in order (name first, then phone), then refuses offer 9001 and
	 * opens expired offer 9002.
	 */
	@Test
	public void freeAppointmentNeedsANameAndCanBeRefusedUntilItExpires() {
		logInLisi();
		FreePlusSignActivity plus = open(FreePlusSignActivity.class, new Intent().putExtra("plusId", 9001));
		waitUntil("the offer", () -> plus.findViewById(R.id.ll_plus_info).getVisibility() == View.VISIBLE);
		click(plus, R.id.bt_agree);
		Dialog form = ShadowDialog.getLatestDialog();
		// Submitting an empty form stops at the name check before the phone is looked at.
		form.findViewById(R.id.tv_submit).performClick();
		assertEquals("患者姓名不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.etName)).setText("李四");
		((TextView) form.findViewById(R.id.etPhone)).setText("12345678901");
		// With a name present, the phone is checked next and this number is rejected.
		form.findViewById(R.id.tv_submit).performClick();
		assertEquals("您输入的手机号码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		// tv_exit closes the form without sending anything.
		form.findViewById(R.id.tv_exit).performClick();

		click(plus, R.id.bt_refuse);
		waitUntil("the refusal", plus::isFinishing);
		// Reopening the refused offer shows the result panel instead of the info panel.
		FreePlusSignActivity refused = open(FreePlusSignActivity.class, new Intent().putExtra("plusId", 9001));
		waitUntil("the answer", () -> refused.findViewById(R.id.ll_plus_result).getVisibility() == View.VISIBLE);
		assertEquals("您已拒绝医生给您的免费加号", text(refused, R.id.tv_plus_result));

		FreePlusSignActivity expired = open(FreePlusSignActivity.class, new Intent().putExtra("plusId", 9002));
		waitUntil("the answer", () -> expired.findViewById(R.id.ll_plus_result).getVisibility() == View.VISIBLE);
		assertEquals("您没有及时同意医生的加号，加号名额已失效，请另约时间", text(expired, R.id.tv_plus_result));
		// Confirming the expired offer directly is refused by the back end.
		assertTrue(post("/healthtree-patient/appointdiagnosisV3/appointFree/confirm/9002.json", "patientName", "李四").contains("已过期"));
	}

	/**
	 * The popup opened from ll_right lists statuses; picking one with no consultations shows the
	 * no-data layout and hides the list.
	 */
	@Test
	public void onlineConsultationsAreFilteredByStatus() {
		logInLisi();
		OnlineConsultActivity online = open(OnlineConsultActivity.class);
		XListView list = addedList(online);
		waitUntil("the consultations", () -> rows(list) == 1);
		assertEquals("黄丽", text(item(list, 0), R.id.title_start_view1));
		assertEquals("小儿内科", text(item(list, 0), R.id.title_end_view4));
		assertEquals("已确认", text(item(list, 0), R.id.center_end_view4));

		online.findViewById(R.id.ll_right).performClick();
		// The filter is a PopupWindow, reached through the application shadow rather than the
		// activity.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView statuses = (ListView) popup.getContentView();
		// Each popup item is a map whose "name" is the shown status; only the matching item is
		// clicked.
		for (int i = 0; i < statuses.getCount(); i++) {
			if ("用户取消".equals(((HashMap<?, ?>) statuses.getItemAtPosition(i)).get("name")))
				statuses.performItemClick(statuses.getAdapter().getView(i, null, statuses), i, i);
		}
		waitUntil("no consultations", () -> online.findViewById(R.id.custom_nodata_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());

		// The details screen opened with no extras still sets its title.
		OnlineConsultationDetailsActivity details = open(OnlineConsultationDetailsActivity.class);
		assertEquals("在线咨询", text(details, R.id.btn_titlebar_center));
	}

	/**
	 * Asks a free question from home with text, one picture and one voice note, then checks that
	 * the chat holds all three messages.
	 */
	@Test
	public void freeQuestionFromHomeWithPictureAndVoice() throws IOException {
		logInLisi();
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.free_consult);
		FreeConsultActivity free = open(FreeConsultActivity.class, started(FreeConsultActivity.class));
		chooseCityAndDepartment(free);
		assertEquals("北京-北京市", text(free, R.id.cs_value));
		assertEquals("内科-心血管内科", text(free, R.id.ks_value));
		type(free, R.id.free_text, "最近总是胸闷气短，爬楼梯时更明显");

		// `takePhoto` goes through the picture dialog and the camera; the picture appears as the
		// first attachment.
		takePhoto(free, R.id.free_picture);
		ViewGroup attachments = (ViewGroup) free.findViewById(R.id.free_fujian);
		assertEquals(1, attachments.getChildCount());
		attachments.getChildAt(0).performClick();
		ImageShowActivity picture = open(ImageShowActivity.class, started(ImageShowActivity.class));
		assertNotNull(((DragImageView) picture.findViewById(R.id.show_view)).getDrawable());

		// Writes a small file into the app's voice folder and calls the completion callback of the
		// activity's "utils" field directly with a length of 3 seconds.
		File voice = new File(FileUtils.getVoiceFilesPath(RuntimeEnvironment.getApplication()), "question.amr");
		write(voice, new byte[] {1, 2, 3, 4});
		VoiceHandleAmrUtils utils = ReflectionHelpers.getField(free, "utils");
		utils.getVoiceListener().voiceCompleted(3, Uri.fromFile(voice));
		assertEquals("语音:3s", text(attachments.getChildAt(1), R.id.free_item_voice));
		// After one voice note the voice button is disabled.
		assertFalse(free.findViewById(R.id.free_voice).isEnabled());

		// ll_right sends the question and opens the chat. The chat's tId must equal the targetId
		// in the intent's Uri, and the question screen finishes.
		free.findViewById(R.id.ll_right).performClick();
		Intent chat = started(OnlineChatActivity.class);
		String tId = (String) ((HashMap<?, ?>) chat.getSerializableExtra("data")).get("tId");
		assertEquals(tId, chat.getData().getQueryParameter("targetId"));
		assertTrue(free.isFinishing());
		// Three messages are expected in the history, one each for text, picture and voice;
		// "voiceLenth" is the key as the back end spells it.
		String history = post("/healthtree-patient/chat/getMessageHistory/" + tId + ".json", "pageNum", "1", "pageSize", "20");
		assertTrue(history.contains("\"count\":\"3\""));
		assertTrue(history.contains("最近总是胸闷气短") && history.contains("RC:ImgMsg") && history.contains("\"voiceLenth\":\"3\""));
	}

	/**
	 * Checks the checks in order: city first, then description length. The two-character text is
	 * below the ten-character minimum.
	 */
	@Test
	public void freeQuestionNeedsCityDepartmentAndDescriptionAndTakesOnePicture() throws IOException {
		logInLisi();
		FreeConsultActivity free = open(FreeConsultActivity.class);
		free.findViewById(R.id.ll_right).performClick();
		assertEquals("请选择医生所在的城市", ShadowToast.getTextOfLatestToast());
		chooseCityAndDepartment(free);
		type(free, R.id.free_text, "胸闷");
		free.findViewById(R.id.ll_right).performClick();
		assertEquals("描述字数请介于10~200字之间", ShadowToast.getTextOfLatestToast());

		// After one picture, a second click on the picture button is refused with a toast.
		takePhoto(free, R.id.free_picture);
		click(free, R.id.free_picture);
		assertEquals("每次最多上次一张图片,您可以长按删除重新设置图片!", ShadowToast.getTextOfLatestToast());
		ViewGroup attachments = (ViewGroup) free.findViewById(R.id.free_fujian);
		// A long click asks for confirmation in the "提示" dialog; confirming removes the only
		// attachment.
		attachments.getChildAt(0).performLongClick();
		dialogTitled("提示").findViewById(R.id.button1).performClick();
		assertEquals(0, attachments.getChildCount());
	}

	/**
	 * Checks the description length, then the birth date, then uploads a picture and checks that
	 * the chat gets text and picture.
	 */
	@Test
	public void freeConsultationWithUploadedPictureOpensTheChat() throws IOException {
		logInLisi();
		FreeConsultationActivity free = open(FreeConsultationActivity.class);
		assertTrue(((android.widget.RadioButton) free.findViewById(R.id.free_weight_female)).isChecked());
		type(free, R.id.free_text, "孩子发烧三天");
		click(free, R.id.free_submit_bt);
		// The six-character description is below the fifteen-character minimum, so the birth date
		// is not checked yet.
		assertEquals("问题描述少于15字，请详细描述后再提交", ShadowToast.getTextOfLatestToast());
		type(free, R.id.free_text, "孩子发烧三天，最高三十九度，吃了退烧药还会反复");
		click(free, R.id.free_submit_bt);
		assertEquals("请选择出生日期", ShadowToast.getTextOfLatestToast());
		// the date picker's choice
		((TextView) free.findViewById(R.id.select_age)).setText("2020-03-08");

		takePhoto(free, R.id.free_take_photo);
		// The picture is uploaded before it is listed, so the test waits for the single child.
		waitUntil("the upload", () -> ((ViewGroup) free.findViewById(R.id.take_photo_list_view)).getChildCount() == 1);
		click(free, R.id.free_submit_bt);
		Intent chat = started(OnlineChatActivity.class);
		assertTrue(chat.getBooleanExtra("isFreeConsult", false));
		String tId = (String) ((HashMap<?, ?>) chat.getSerializableExtra("data")).get("tId");
		String history = post("/healthtree-patient/chat/getMessageHistory/" + tId + ".json", "pageNum", "1", "pageSize", "20");
		// Two messages are expected, text and picture; the picture message carries the uploaded
		// file's name.
		assertTrue(history.contains("\"count\":\"2\"") && history.contains("\"imageBigUrl\":\"upload1.jpg\""));
	}

	/**
	 * The page loads the url from the "data" map, takes its title from shareTitle and shows the
	 * share button.
	 */
	@Test
	public void consultationPageOpensItsAddressWithShare() {
		HashMap<String, Object> data = new HashMap<>();
		data.put("url", "http://api.healthapp.example/healthtree-patient/sysmsg/adver/show/2.html");
		data.put("title", "健康资讯");
		data.put("shareTitle", "胃不好的人怎么吃");
		data.put("shareContent", "少食多餐");
		data.put("imageUrl", "placeholder.png");
		ConsultViewActivity page = open(ConsultViewActivity.class, new Intent().putExtra("data", data));
		android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webView);
		assertEquals(data.get("url"), shadowOf(web).getLastLoadedUrl());
		assertEquals("胃不好的人怎么吃", text(page, R.id.btn_titlebar_center));
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_titlebar_right).getVisibility());

		// With an empty url the page finishes at once instead of loading.
		data.put("url", "");
		assertTrue(open(ConsultViewActivity.class, new Intent().putExtra("data", data)).isFinishing());
	}

	// ---- helpers

	private static void logInLisi() {
		// Types the phone and password, then waits until a token is stored and the login screen
		// has closed.
		LogInActivity login = open(LogInActivity.class);
		type(login, R.id.etPhone, LISI);
		type(login, R.id.etPassword, LISI_PASSWORD);
		click(login, R.id.btnLogIn);
		waitUntil("the login", () -> !token().isEmpty() && login.isFinishing());
	}

	/** The next started activity of a type (earlier ones of other types are passed over). */
	private static Intent started(Class<? extends Activity> type) {
		// Intents without a component or of other types are dropped; the loop ends only when one
		// matches.
		while (true) {
			Intent next = nextStarted();
			if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))
				return next;
		}
	}

	/** The activity of a type that the screen started for a result, once its answer arrived. */
	private static Intent startedForResult(Activity activity, Class<? extends Activity> type) {
		// A one-slot array, because the lambda can only capture effectively final locals.
		Intent[] found = new Intent[1];
		waitUntil("a screen started for a result", () -> {
			// Each poll takes one for-result intent off the queue, so non-matching ones are used
			// up and later lookups will not see them.
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName()))
				found[0] = next.intent;
			return found[0] != null;
		});
		return found[0];
	}

	/** The list a screen adds once its rows arrive. */
	private static XListView addedList(Activity activity) {
		// If the container held more than one XListView, the last one found would be returned.
		ViewGroup data = (ViewGroup) activity.findViewById(R.id.phone_consult_data);
		XListView[] list = new XListView[1];
		waitUntil("the list", () -> {
			for (int i = 0; i < data.getChildCount(); i++)
				if (data.getChildAt(i) instanceof XListView)
					list[0] = (XListView) data.getChildAt(i);
			return list[0] != null;
		});
		return list[0];
	}

	private static int rows(XListView list) {
		// A missing adapter counts as 0 so polling can start before the list has one. Headers and
		// footers are subtracted: 20 rows with one header and one footer give an adapter count of
		// 22, and 22 - 1 - 1 = 20.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View item(XListView list, int index) {
		// Builds a fresh row view with no view to reuse, so it shows the adapter's current data.
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	private static void clickItem(XListView list, int index) {
		// The absolute position is passed as both position and id.
		int position = list.getHeaderViewsCount() + index;
		list.performItemClick(item(list, index), position, position);
	}

	private static String text(Activity activity, int id) {
		// The id must name a TextView in the activity, or the cast fails.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		// Same as the activity version, but looks the id up under the given view.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The buy guide a details screen adds once the doctor's services arrive. */
	private static BuyGuide buyGuide(Activity details) {
		// Searches only the direct children of llContent.
		ViewGroup content = (ViewGroup) details.findViewById(R.id.llContent);
		BuyGuide[] guide = new BuyGuide[1];
		waitUntil("the buy guide", () -> {
			for (int i = 0; i < content.getChildCount(); i++)
				if (content.getChildAt(i) instanceof BuyGuide)
					guide[0] = (BuyGuide) content.getChildAt(i);
			return guide[0] != null;
		});
		return guide[0];
	}

	private static int count(View parent, Class<?> type) {
		// Counts direct children only; the view must be a ViewGroup.
		ViewGroup group = (ViewGroup) parent;
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++)
			if (type.isInstance(group.getChildAt(i)))
				n++;
		return n;
	}

	/** Picks the first city, then the first department (after "全部"), in their two-list popups. */
	private static void chooseCityAndDepartment(FreeConsultActivity free) {
		click(free, R.id.yz_cs);
		// The city is the first item of the right list.
		clickRight("省-市", 0);
		click(free, R.id.ks_value);
		// Index 1 skips the "全部" entry at position 0.
		clickRight("科室", 1);
	}

	/** Clicks an item of the right list of the two-list popup with the given title, once shown. */
	private static void clickRight(String title, int index) {
		ListView[] right = new ListView[1];
		waitUntil("the " + title + " popup", () -> {
			// The latest popup may still be an earlier one, so its title must match. The right
			// list must also hold more than index items, since its items arrive after the popup
			// shows.
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			if (popup == null || !popup.isShowing() || !title.equals(text(popup.getContentView(), R.id.tv_title)))
				return false;
			right[0] = (ListView) popup.getContentView().findViewById(R.id.lv_right);
			return right[0].getAdapter().getCount() > index;
		});
		AdapterView<?> list = right[0];
		// Clicks the item at the index given, passed as both position and id.
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
	}

	/** Adds a picture through the camera: the camera writes the file the app names. */
	private static void takePhoto(Activity screen, int button) throws IOException {
		click(screen, button);
		// Item 1 of the list in the "图片选择" dialog is the camera choice, confirmed with button1.
		Dialog dialog = dialogTitled("图片选择");
		ListView choices = (ListView) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0);
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		dialog.findViewById(R.id.button1).performClick();
		Intent camera = null;
		// Takes for-result intents until the image-capture one; earlier ones are used up.
		while (camera == null) {
			Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()))
				camera = next;
		}
		// The app names the output file in EXTRA_OUTPUT. An 8x8 PNG is written there after
		// creating its folders, standing for what the camera would save.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		new File(out.getPath()).getParentFile().mkdirs();
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		// RESULT_OK with no data, since the app reads the file it named itself.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static void write(File file, byte[] bytes) throws IOException {
		// Creates missing parent folders before writing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/** The back end's answer to a request of the logged-in patient. */
	private static String post(String path, String... params) {
		HashMap<String, String> form = new HashMap<>();
		// Reads params as key-value pairs: ("pageNum","1","pageSize","20") gives two entries, and
		// a trailing key without a value is ignored.
		for (int i = 0; i + 1 < params.length; i += 2)
			form.put(params[i], params[i + 1]);
		// Sends the form with the app's own headers, so the request carries the logged-in session.
		return HttpRequestUtils.sendPost("http://api.consult.example" + path, form, BaseHttpTask.getHeaders(RuntimeEnvironment.getApplication()));
	}
}
