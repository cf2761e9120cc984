/*
 * Robolectric tests drive the doctor-related screens: the home's doctor tab, a doctor's page,
 * adding a doctor, scanning a code, evaluations, complaints, sign reports and questions. Each test
 * logs in, opens an activity with the extras it reads, acts on its views and waits with waitUntil
 * for the server's answers. It then checks list rows, toasts, started intents and result codes.
 * The logIn, open, click, type, waitUntil, nextStarted, dialogTitled and pendingRequests helpers
 * come from AppTestSupport. The private helpers read list adapters, drive popups and dialogs,
 * build extras and write JSON sections through Backend.putSection.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.barcode.BarCodeFragment;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.OutpatientConsultation;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.view.AddDoctorActivity;
import com.jalriza.healthtree.view.AddDoctorSuccessActivity;
import com.jalriza.healthtree.view.AddDoctorVerifyActivity;
import com.jalriza.healthtree.view.CodeActivity;
import com.jalriza.healthtree.view.ComplaintDoctorActivity;
import com.jalriza.healthtree.view.ComplaintDoctorGroupActivity;
import com.jalriza.healthtree.view.DoctorDetailsActivity;
import com.jalriza.healthtree.view.EvaluationActivity;
import com.jalriza.healthtree.view.EvaluationReleaseActivity;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.MyDoctorBuyOnlineActivity;
import com.jalriza.healthtree.view.MyDoctorDetailsActivity;
import com.jalriza.healthtree.view.MyDoctorDetailsMoreActivity;
import com.jalriza.healthtree.view.MyDoctorSubmitQuestionActivity;
import com.jalriza.healthtree.view.NewAddedDoctorActivity;
import com.jalriza.healthtree.view.OnlineChatActivity;
import com.jalriza.healthtree.view.ReportActivity;
import com.jalriza.healthtree.view.fragment.MyDoctorFragment;
import com.jalriza.healthtree.widget.CLayoutTwoTextNext;
import com.jalriza.healthtree.widget.CustomImageThreeText;
import com.jalriza.healthtree.widget.NoScrollGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** My doctors: the list, a doctor's page, adding, scanning, evaluating, complaining, reports, questions. */
public class MyDoctorsTest extends AppTestSupport {

	// ---- the list of my doctors and new doctors, a doctor's page

	@Test
	public void myDoctorTabListsMyDoctorsAndTheNewOnes() {
		// Every test calls logIn first, so the requests below run for the logged-in patient; the
		// sign and order fixtures use patientId 10001 for that patient.
		logIn();
		MyDoctorFragment tab = myDoctorTab();
		ListView list = (ListView) tab.getView().findViewById(R.id.lvDoctor);
		// The list fills only when the server answers, so waitUntil polls until all three doctors
		// are present before any row is read.
		waitUntil("my doctors", () -> rows(list).size() == 3);
		// latest added first; a registered doctor carries the mark
		assertEquals("王建国", rows(list).get(0).get("doctorName"));
		// row builds a fresh view from the wrapped adapter, so the registered mark is checked on
		// what the adapter produces for that item rather than on a laid-out child.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ivRegisted).getVisibility());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.ivRegisted).getVisibility());

		// The click only starts an activity: nextStarted returns its intent and open creates it,
		// because Robolectric does not launch started activities by itself.
		tab.getView().findViewById(R.id.rlNewDoctor).performClick();
		Intent next = nextStarted();
		assertEquals(NewAddedDoctorActivity.class.getName(), next.getComponent().getClassName());
		NewAddedDoctorActivity added = open(NewAddedDoctorActivity.class, next);
		ListView applies = (ListView) added.findViewById(R.id.lvMyNewDoctor);
		// The applications list loads asynchronously as well; five rows are expected, and the
		// first three show the three statuses in turn.
		waitUntil("the applications", () -> rows(applies).size() == 5);
		assertEquals("等待通过", text(row(applies, 0), R.id.tvDocStatus));
		assertEquals("添加成功", text(row(applies, 1), R.id.tvDocStatus));
		assertEquals("对方拒绝", text(row(applies, 2), R.id.tvDocStatus));
		assertEquals("女", text(row(applies, 0), R.id.tvDocSex));
	}

	@Test
	public void myDoctorsAreSearchedAndRemovedFromTheList() {
		logIn();
		MyDoctorFragment tab = myDoctorTab();
		ListView list = (ListView) tab.getView().findViewById(R.id.lvDoctor);
		waitUntil("my doctors", () -> rows(list).size() == 3);
		((EditText) tab.getView().findViewById(R.id.etSearch)).setText("骨科");
		tab.getView().findViewById(R.id.ivSearch).performClick();
		waitUntil("the search", () -> rows(list).size() == 1);
		assertEquals("陈静", rows(list).get(0).get("doctorName"));

		// a long press asks, then ends the tie with the doctor
		int position = list.getHeaderViewsCount();
		// The listener is called directly with a null view; the confirm dialog it shows is then
		// read back from ShadowAlertDialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The search is still active, so removing its only match leaves the list empty and the
		// empty-state layout becomes visible.
		waitUntil("the removal", () -> rows(list).isEmpty());
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.llNoDoctor).getVisibility());
		tab.getView().findViewById(R.id.tvCancelSearch).performClick();
		// Cancelling the search reloads the whole list: three doctors before, minus the removed
		// one, gives two.
		waitUntil("the whole list", () -> rows(list).size() == 2);
		assertEquals(View.GONE, tab.getView().findViewById(R.id.llNoDoctor).getVisibility());
	}

	@Test
	public void doctorsPageShowsServicesAndAnswersThenUnfollows() {
		logIn();
		// The page reads a Doctor from the "doctor" extra; doctor("2001") fills the id and name
		// with that id.
		MyDoctorDetailsActivity page = open(MyDoctorDetailsActivity.class, new Intent().putExtra("doctor", doctor("2001")));
		CustomImageThreeText online = (CustomImageThreeText) page.findViewById(R.id.onlineService);
		// The right text only gets its price once the services answer arrives, so the wait keys on
		// the currency sign before the exact text is compared.
		waitUntil("the services", () -> online.getRightText().startsWith("￥"));
		assertEquals("￥30/次", online.getRightText());
		online.performClick();
		Intent buy = nextStarted();
		assertEquals(MyDoctorBuyOnlineActivity.class.getName(), buy.getComponent().getClassName());
		// Opening the buy page with the intent the service click built, and seeing it stay open,
		// shows that intent carries what that page needs.
		assertFalse(open(MyDoctorBuyOnlineActivity.class, buy).isFinishing());
		LinearLayout recent = (LinearLayout) page.findViewById(R.id.llRecentQuestions);
		// The recent-questions layout is filled from the server, so the wait is on its child
		// count; the question asserted sits at child index 2.
		waitUntil("the recent answers", () -> recent.getChildCount() == 4);
		assertEquals("最近血压偏高，晨起头晕，需要调整用药吗？", text(recent.getChildAt(2), R.id.tvQuestion));

		click(page, R.id.ll_right);
		Intent next = nextStarted();
		assertEquals(MyDoctorDetailsMoreActivity.class.getName(), next.getComponent().getClassName());
		MyDoctorDetailsMoreActivity more = open(MyDoctorDetailsMoreActivity.class, next);
		click(more, R.id.btnUnfollow);
		// The page finishes only after a successful unfollow, so isFinishing is the signal that
		// the request came back.
		waitUntil("the unfollow", more::isFinishing);
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());

		// no longer the patient's doctor: a second unfollow is refused
		MyDoctorDetailsMoreActivity again = open(MyDoctorDetailsMoreActivity.class, next);
		click(again, R.id.btnUnfollow);
		waitUntil("the refusal", () -> "取消关注失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	// ---- adding a doctor

	@Test
	public void doctorIsFoundByAreaAndDepartmentAndApplied() {
		logIn();
		AddDoctorActivity add = open(AddDoctorActivity.class);
		ListView list = (ListView) add.findViewById(R.id.lvDoctor);
		// Unfiltered, the search shows eight doctors; each pick below narrows it: eight, then two
		// for the city, then one for the department.
		waitUntil("the doctors", () -> rows(list).size() == 8);

		// pick opens the two-list popup, chooses the province on the left and then the city on the
		// right once the right list has loaded.
		pick(add, R.id.llSelectCity, "广东", "深圳市");
		assertEquals("深圳市", ((TextView) add.findViewById(R.id.tvCity)).getText().toString());
		waitUntil("the doctors of Shenzhen", () -> rows(list).size() == 2);
		pick(add, R.id.llSelectDepartment, "妇产科", "产科");
		assertEquals("产科", ((TextView) add.findViewById(R.id.tvDepartment)).getText().toString());
		waitUntil("the obstetricians of Shenzhen", () -> rows(list).size() == 1);
		// As with the long press, the header count is the position of the first data row; the
		// click starts the doctor's page with docId as a String.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent details = nextStarted();
		assertEquals(DoctorDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2008", details.getStringExtra("docId"));

		// the doctor's page asks to add the doctor with the id as a number
		AddDoctorVerifyActivity verify = open(AddDoctorVerifyActivity.class, new Intent().putExtra("doctorId", 2008));
		type(verify, R.id.veri_patient_name, "张三");
		type(verify, R.id.veri_detail, "产检咨询");
		click(verify, R.id.ll_right);
		// The page finishes only after the server accepts the application, which is followed by
		// the confirmation toast.
		waitUntil("the application", verify::isFinishing);
		assertEquals("申请已发送，请等待医生验证", ShadowToast.getTextOfLatestToast());
		NewAddedDoctorActivity added = open(NewAddedDoctorActivity.class);
		ListView applies = (ListView) added.findViewById(R.id.lvMyNewDoctor);
		// The new application adds one row to the earlier five, and it is listed first with the
		// waiting status.
		waitUntil("the new application", () -> rows(applies).size() == 6);
		assertEquals("周强", rows(applies).get(0).get("doctorName"));
		assertEquals("等待通过", text(row(applies, 0), R.id.tvDocStatus));
	}

	@Test
	public void applicationNeedsANameAndIsNotSentTwice() {
		logIn();
		// apply returns the toast the page ends with; an empty name is refused before anything is
		// sent.
		assertEquals("请输入真实姓名", apply(2007, ""));
		// The name here is eleven characters, one more than the ten allowed, so it is refused
		// locally.
		assertEquals("真实姓名不能超过10个字", apply(2007, "张三张三张三张三张三张"));
		// a waiting application, and a doctor who is already the patient's
		assertEquals("请勿重复发送申请", apply(2006, "张三"));
		// These two use a valid name so the refusal comes from the server's check on the doctor,
		// not from the name rules.
		assertEquals("您已添加过该医生", apply(2001, "张三"));
	}

	@Test
	public void successPageLeadsToMyDoctorsOrUnfollows() {
		logIn();
		AddDoctorSuccessActivity success = open(AddDoctorSuccessActivity.class, new Intent().putExtra("doctor", doctor("2004")));
		// The button leads back to HomeActivity, which this test only checks as the started
		// intent.
		click(success, R.id.btnSeeMyDoctor);
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());

		// popupAfterClick waits for a new, showing popup; the right-hand menu's content view is a
		// ListView whose first item is the unfollow entry.
		ListView menu = (ListView) popupAfterClick(success, R.id.ll_right).getContentView();
		assertEquals("取消关注", menu.getAdapter().getItem(0));
		// The item click gets a view built by the menu's adapter for position 0, as the list would
		// pass its own row.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		// Success shows up as the page finishing with RESULT_OK, after the unfollow toast.
		waitUntil("the unfollow", success::isFinishing);
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());
	}

	@Test
	public void scannedDoctorCodeOpensTheDoctor() {
		logIn();
		MyDoctorFragment tab = myDoctorTab();
		// The scan icon on the doctor tab starts the code scanner activity, which is then opened
		// by hand.
		tab.getView().findViewById(R.id.ivSao).performClick();
		Intent scan = nextStarted();
		assertEquals(CodeActivity.class.getName(), scan.getComponent().getClassName());
		CodeActivity code = open(CodeActivity.class, scan);
		// deliverScanResult hands the text to the scanner fragment as if it had been read; the did
		// parameter becomes the docId extra, and the scanner finishes.
		scanner(code).deliverScanResult("http://www.healthtree.example/doctor/card?did=2006");
		Intent details = nextStarted();
		assertEquals(DoctorDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2006", details.getStringExtra("docId"));
		assertTrue(code.isFinishing());
	}

	@Test
	public void scannerKnowsWeChatCodesAndRefusesOthers() {
		logIn();
		CodeActivity code = open(CodeActivity.class);
		// A link of the other recognised form also leads to doctor 2006, as the docId extra of the
		// started intent shows.
		scanner(code).deliverScanResult("http://weixin.qq.com/q/Hl2006hts");
		assertEquals("2006", nextStarted().getStringExtra("docId"));

		code = open(CodeActivity.class);
		// Text that matches neither link form is answered with a dialog titled with the prompt
		// title; the scanner is opened afresh for it.
		scanner(code).deliverScanResult("some other text");
		assertNotNull(dialogTitled("提示"));
		assertEquals("无法识别的二维码", ((TextView) dialogTitled("提示").findViewById(R.id.message)).getText().toString());
		// and asks the server nothing about it
		assertEquals(0, pendingRequests());

		// A well-formed link with an unknown id does reach the server, which answers with a
		// refusal toast while the scanner stays open.
		scanner(code).deliverScanResult("http://www.healthtree.example/doctor/card?did=9999");
		waitUntil("the refusal", () -> "二维码无效，未找到医生".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(code.isFinishing());
	}

	// ---- evaluating a doctor

	@Test
	public void orderEvaluationBecomesTheDoctorsComment() {
		logIn();
		// The order map is passed as the "data" extra; the page reads the doctor from docId and
		// the order from orderId.
		HashMap<String, String> order = new HashMap<String, String>();
		order.put("docId", "2001");
		order.put("orderId", "T1001");
		EvaluationActivity evaluation = open(EvaluationActivity.class, new Intent().putExtra("data", order));
		((RatingBar) evaluation.findViewById(R.id.ratingBar)).setRating(4);
		type(evaluation, R.id.etSaySomething, "回复很及时，讲得很清楚");
		((CheckBox) evaluation.findViewById(R.id.cbAnonymous)).setChecked(true);
		click(evaluation, R.id.btnSubmit);
		waitUntil("the evaluation", evaluation::isFinishing);
		assertEquals("提交评论成功", ShadowToast.getTextOfLatestToast());

		// comments asks the server for the doctor's comment list itself, so the test sees what was
		// stored; index 0 is the newest comment.
		Map<String, Object> newest = comments(evaluation, "2001").get(0);
		assertEquals("回复很及时，讲得很清楚", newest.get("cContent"));
		// The star value comes back as the String "4", from the rating set above.
		assertEquals("4", newest.get("cStar"));
		assertEquals("", newest.get("phone"));
	}

	@Test
	public void doctorIsEvaluatedWithChosenPoints() {
		logIn();
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("name", "陈静");
		info.put("hospital", "复旦大学附属华山医院");
		EvaluationReleaseActivity release = open(EvaluationReleaseActivity.class,
				new Intent().putExtra("docId", "2004").putExtra("datainfolist", info));
		assertEquals("陈静", ((TextView) release.findViewById(R.id.tvDocName)).getText().toString());
		((CheckBox) release.findViewById(R.id.cbEvaRele3)).setChecked(true);
		((CheckBox) release.findViewById(R.id.cbEvaRele1)).setChecked(true);
		type(release, R.id.etCause, "手术很成功");
		click(release, R.id.btnLogIn);
		waitUntil("the evaluation", release::isFinishing);
		assertEquals("评价成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// On success the page sets RESULT_OK before finishing, so the caller can refresh.
		assertEquals(Activity.RESULT_OK, shadowOf(release).getResultCode());
		// The cause text becomes the newest comment in that doctor's comment list.
		assertEquals("手术很成功", comments(release, "2004").get(0).get("cContent"));
	}

	@Test
	public void evaluationNeedsARatingAndItsOrder() {
		logIn();
		EvaluationReleaseActivity release = open(EvaluationReleaseActivity.class, new Intent().putExtra("docId", "2004"));
		((RatingBar) release.findViewById(R.id.rbStar)).setRating(0);
		click(release, R.id.btnLogIn);
		assertEquals("请先评分", ShadowToast.getTextOfLatestToast());
		assertFalse(release.isFinishing());

		// the consultation page opens it without the order: it closes at once
		assertTrue(open(EvaluationActivity.class).isFinishing());
	}

	// ---- complaints

	@Test
	public void doctorIsComplainedAbout() {
		logIn();
		ComplaintDoctorActivity complaint = open(ComplaintDoctorActivity.class,
				new Intent().putExtra("docId", "2001").putExtra("docName", "王建国").putExtra("tId", "T1001"));
		assertEquals("王建国", ((TextView) complaint.findViewById(R.id.tvDocName)).getText().toString());
		// reason ticks the grid's second reason before the cause is typed.
		reason(complaint, 1);
		type(complaint, R.id.editCause, "两天没有回复");
		click(complaint, R.id.btnSubmit);
		waitUntil("the complaint", complaint::isFinishing);
		assertEquals("投诉成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void doctorOfAGroupIsComplainedAbout() {
		logIn();
		ComplaintDoctorGroupActivity complaint = open(ComplaintDoctorGroupActivity.class,
				new Intent().putExtra("data", group()).putExtra("tid", "T2002"));
		LinearLayout doctors = (LinearLayout) complaint.findViewById(R.id.LvDoctorInfo);
		assertEquals(2, doctors.getChildCount());
		CheckBox first = (CheckBox) doctors.getChildAt(0).findViewById(R.id.cbSelect);
		CheckBox second = (CheckBox) doctors.getChildAt(1).findViewById(R.id.cbSelect);
		first.setChecked(true);
		second.setChecked(true);
		// Checking the second box unchecks the first: one doctor of the group is chosen at a time.
		assertFalse(first.isChecked());
		reason(complaint, 0);
		click(complaint, R.id.btnSubmit);
		waitUntil("the complaint", complaint::isFinishing);
		assertEquals("投诉成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void complaintNeedsADoctorAndAReason() {
		logIn();
		ComplaintDoctorActivity complaint = open(ComplaintDoctorActivity.class,
				new Intent().putExtra("docId", "2001").putExtra("docName", "王建国"));
		click(complaint, R.id.btnSubmit);
		// Without a ticked reason the submit is refused with a toast, before anything is sent.
		assertEquals("请选择投诉的理由！", ShadowToast.getTextOfLatestToast());

		ComplaintDoctorGroupActivity group = open(ComplaintDoctorGroupActivity.class, new Intent().putExtra("data", group()));
		reason(group, 0);
		click(group, R.id.btnSubmit);
		// A reason alone is not enough on the group page: with no doctor ticked it is refused, and
		// the page stays open.
		assertEquals("请选择您要投诉的医生", ShadowToast.getTextOfLatestToast());
		assertFalse(group.isFinishing());
		// Opened without the "data" extra, the group complaint page finishes at once.
		assertTrue(open(ComplaintDoctorGroupActivity.class).isFinishing());
	}

	// ---- sign reports and questions to the doctor

	@Test
	public void weightReportShowsCountsChartAndRows() throws Exception {
		logIn();
		// putSection replaces the "signs" data: three weights, 1, 2 and 20 days old, and one blood
		// glucose. The default period counts only the first two: one with result "2", one with
		// result "3".
		Backend.putSection("signs", "[" + sign("wt", 1, "2", "\"weight\":\"70\",\"bmi\":\"23.1\",\"bfr\":\"22.0\"") + ","
				+ sign("wt", 2, "3", "\"weight\":\"78\",\"bmi\":\"25.5\",\"bfr\":\"25.0\"") + ","
				+ sign("wt", 20, "2", "\"weight\":\"72\",\"bmi\":\"23.8\",\"bfr\":\"23.0\"") + ","
				+ sign("bg", 1, "1", "\"mealType\":\"limosis\",\"bgValue\":\"5.0\"") + "]");
		// showType picks the report kind; "4" yields the weight summary asserted below.
		ReportActivity report = open(ReportActivity.class, new Intent().putExtra("data", showType("4")));
		TextView summary = (TextView) report.findViewById(R.id.image_scorll_txt);
		waitUntil("the summary", () -> summary.getText().toString().contains("2次体重"));
		assertTrue(summary.getText().toString().contains("体重正常:1次"));
		assertTrue(summary.getText().toString().contains("体重超重:1次"));
		// The chart is saved as an image file under the app's image path, so the wait is for that
		// directory to list at least one file.
		File images = new File(FileUtils.getImageFilesPath(report));
		waitUntil("the chart", () -> images.list() != null && images.list().length > 0);

		// the last month holds the older weight too
		report.findViewById(R.id.bpreport_spinner).performClick();
		ListView periods = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		periods.performItemClick(null, 1, 1);
		// With the month chosen, the 20-day-old weight is counted too, so the summary reads three
		// weights.
		waitUntil("the month", () -> summary.getText().toString().contains("3次体重"));
		click(report, R.id.button_bpreport_showlist);
		ListView list = (ListView) report.findViewById(R.id.report_show_listview);
		// The list button shows the rows of the period: three weights, the glucose record not
		// among them, newest first, so row 0 is the 70 from a day ago.
		waitUntil("the rows", () -> rows(list).size() == 3);
		assertEquals("70", text(row(list, 0), R.id.health_info1));
	}

	@Test
	public void bloodPressureReportCountsBothAndAnEmptyPeriodSaysSo() {
		logIn();
		// Two blood pressure records, each with a heart rate, give two counts of each in the
		// summary below.
		Backend.putSection("signs", "[" + sign("bp", 1, "1", "\"systolic\":\"120\",\"diastolic\":\"80\",\"heartRate\":\"72\",\"heartResult\":\"2\"") + ","
				+ sign("bp", 3, "2", "\"systolic\":\"145\",\"diastolic\":\"92\",\"heartRate\":\"105\",\"heartResult\":\"3\"") + "]");
		ReportActivity report = open(ReportActivity.class, new Intent().putExtra("data", showType("1")));
		TextView summary = (TextView) report.findViewById(R.id.image_scorll_txt);
		waitUntil("the summary", () -> summary.getText().length() > 0);
		// The summary is compared whole, so any change to its wording, order or line breaks fails
		// this test.
		assertEquals("本段时间您总共测量了2次血压,2次心率。其中:\n血压正常:1次\n血压轻度高:1次\n心率正常:1次\n心率快:1次",
				summary.getText().toString());

		// No sign of this kind was put, so that report shows the empty-period message, which
		// begins with a line break.
		ReportActivity oxygen = open(ReportActivity.class, new Intent().putExtra("data", showType("11")));
		TextView none = (TextView) oxygen.findViewById(R.id.image_scorll_txt);
		waitUntil("the empty summary", () -> none.getText().length() > 0);
		assertEquals("\n本段时间您没有测量血氧，请每周至少测量五次。", none.getText().toString());
		// Opened without the "data" extra, the report finishes at once.
		assertTrue(open(ReportActivity.class).isFinishing());
	}

	@Test
	public void questionWithPictureGoesToTheDoctorsChat() throws Exception {
		logIn();
		// The order's consultId 8101 matches the conId in remoteService, so the submit finds a
		// bought service for doctor 2001.
		Backend.putSection("orders", order("telereference", "8101"));
		MyDoctorSubmitQuestionActivity question = open(MyDoctorSubmitQuestionActivity.class,
				new Intent().putExtra("buy_success", remoteService("8101")));
		// The gender row opens a list dialog; picking item 1 puts the gender checked below in the
		// row's right text.
		click(question, R.id.clttn_setup_name);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		input(question, R.id.clttn_setup_age, "请输入年龄", "45");
		input(question, R.id.clttn_setup_leaveMssage, "请输入留言", "血压一直偏高");
		assertEquals("男", ((CLayoutTwoTextNext) question.findViewById(R.id.clttn_setup_name)).getRightText());

		click(question, R.id.clttn_setup_updatePhoto);
		// The photo row's dialog item 1 starts a picker; receiveResult answers it with the PNG
		// file that picture writes.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent chooser = nextStarted();
		shadowOf(question).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));

		click(question, R.id.ibSubmitQuestion);
		// A complete question with a bought service starts the chat with doctor 2001, whose "data"
		// extra holds oppositeId and sendList.
		Intent chat = nextStarted();
		assertEquals(OnlineChatActivity.class.getName(), chat.getComponent().getClassName());
		HashMap<?, ?> data = (HashMap<?, ?>) chat.getSerializableExtra("data");
		assertEquals("2001", data.get("oppositeId"));
		// sendList is split on commas and must hold exactly two entries.
		assertEquals(2, String.valueOf(data.get("sendList")).split(",").length);
	}

	@Test
	public void questionNeedsItsFieldsAndABoughtService() {
		logIn();
		MyDoctorSubmitQuestionActivity question = open(MyDoctorSubmitQuestionActivity.class,
				new Intent().putExtra("buy_success", remoteService("8101")));
		click(question, R.id.ibSubmitQuestion);
		// An empty form is refused with a toast listing the required fields, before any order
		// lookup.
		assertEquals("性别,年龄,留言为必填项", ShadowToast.getTextOfLatestToast());
		click(question, R.id.clttn_setup_name);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		input(question, R.id.clttn_setup_age, "请输入年龄", "33");
		input(question, R.id.clttn_setup_leaveMssage, "请输入留言", "头晕");
		click(question, R.id.ibSubmitQuestion);
		// Nothing was put into the "orders" section for this submit, and the server answers with a
		// refusal toast.
		waitUntil("the refusal", () -> "没有找到已购买的服务".equals(ShadowToast.getTextOfLatestToast()));

		// an outpatient booking that is edited again only reports back
		Backend.putSection("orders", order("appointment_diagnosis", "8201"));
		HashMap<String, String> booking = new HashMap<String, String>();
		booking.put("type", "appointment_diagnosis");
		booking.put("conId", "8201");
		OutpatientConsultation consultation = new OutpatientConsultation();
		consultation.setPatientGender("0");
		MyDoctorSubmitQuestionActivity outpatient = open(MyDoctorSubmitQuestionActivity.class,
				new Intent().putExtra("buy_success", booking).putExtra("consultation", consultation));
		click(outpatient, R.id.ibSubmitQuestion);
		waitUntil("the booking", outpatient::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(outpatient).getResultCode());
	}

	// ---- helpers

	private static MyDoctorFragment myDoctorTab() {
		// The doctor tab is opened by clicking its button on the home page, and its fragment is
		// then found in the center container.
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.tab_my_doctor);
		return (MyDoctorFragment) home.getSupportFragmentManager().findFragmentById(R.id.center);
	}

	private static Doctor doctor(String id) {
		// The doctor's id doubles as its name; the license is only a file name string.
		Doctor doctor = new Doctor();
		doctor.setId(id);
		doctor.setName(id);
		doctor.setLicense("placeholder.png");
		return doctor;
	}

	/** The rows of a list, without its header and footer. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(ListView list) {
		// A list with headers or footers hands out a HeaderViewListAdapter, so it is unwrapped to
		// reach the data rows.
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// A list with no adapter yet gives an empty result instead of failing, so waitUntil can
		// poll before the data arrives; each item is cast to a map.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add((Map<String, Object>) adapter.getItem(i));
		return rows;
	}

	/** The view the list's adapter makes for one row. */
	private static View row(ListView list, int index) {
		// Unlike rows, this casts without checking, so it only works on lists whose adapter is a
		// HeaderViewListAdapter; other lists throw ClassCastException here.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A null convertView makes the adapter inflate a new view for that index.
		return adapter.getView(index, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Clicks a view and waits for the popup window that the click (or its answer) shows. */
	private static PopupWindow popupAfterClick(Activity activity, int id) {
		// The popup shown before the click is kept so an older popup is not mistaken for the new
		// one.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(activity, id);
		// The one-element array lets the lambda store the popup it found, since a lambda cannot
		// assign a local variable.
		PopupWindow[] shown = new PopupWindow[1];
		// The wait ends only on a popup that differs from the earlier one and is showing, which
		// covers popups shown after a server answer.
		waitUntil("a popup", () -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != before
				&& shown[0].isShowing());
		return shown[0];
	}

	/** Opens a two-list picker and picks a left and then a right item, once each list has its items. */
	private static void pick(Activity activity, int id, String left, String right) {
		View content = popupAfterClick(activity, id).getContentView();
		ListView leftList = (ListView) content.findViewById(R.id.lv_left);
		ListView rightList = (ListView) content.findViewById(R.id.lv_right);
		int l = indexOf(leftList, left);
		// The item click gets a view built by the adapter at that index, as a real tap would pass
		// the row.
		leftList.performItemClick(leftList.getAdapter().getView(l, null, leftList), l, l);
		// The right list is filled only after the left pick, so the wait is for the wanted item to
		// appear; the left item is expected to exist already.
		waitUntil("the items of " + left, () -> indexOf(rightList, right) >= 0);
		int r = indexOf(rightList, right);
		rightList.performItemClick(rightList.getAdapter().getView(r, null, rightList), r, r);
		// Idling the main looper runs work posted by the right pick, such as updating the label,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * indexOf builds each row through the adapter and compares its tv_item text; it returns -1
	 * when no row matches.
	 */
	private static int indexOf(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, list);
			if (name.equals(((TextView) view.findViewById(R.id.tv_item)).getText().toString()))
				return i;
		}
		return -1;
	}

	/** Sends an application to add a doctor and answers the toast it ends with. */
	private static String apply(int doctorId, String name) {
		// Clearing earlier toasts lets the wait below stop only at this application's toast.
		ShadowToast.reset();
		AddDoctorVerifyActivity verify = open(AddDoctorVerifyActivity.class, new Intent().putExtra("doctorId", doctorId));
		type(verify, R.id.veri_patient_name, name);
		click(verify, R.id.ll_right);
		waitUntil("an answer", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static BarCodeFragment scanner(CodeActivity code) {
		// Idling first lets the scanner fragment's transaction commit, so the fragment can be
		// found in its container.
		shadowOf(Looper.getMainLooper()).idle();
		return (BarCodeFragment) code.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The doctor's comments as the doctor's page asks for them, newest first. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> comments(Activity activity, final String doctorId) {
		// The list collects the parsed answer from the callback; the wait below polls until it
		// arrives.
		final List<ShsResult> answers = new ArrayList<ShsResult>();
		new RequestFactory(activity).raiseRequest(false, false, new BaseHttpTask() {
			@Override
			public String getUrl() {
				return "http://api.healthtree.example/healthtree-patient/doctorcomment/list/" + doctorId + "/1/20.json";
			}

			@Override
			public void onResponse(Object shs) {
				answers.add((ShsResult) shs);
			}
		});
		waitUntil("the comments", () -> !answers.isEmpty());
		// The answer's data is a map whose "list" entry holds the comments as maps, read from the
		// first answer.
		return (List<Map<String, Object>>) ((Map<String, Object>) answers.get(0).getData()).get("list");
	}

	/** Ticks one complaint reason of the grid. */
	private static void reason(Activity activity, int index) {
		NoScrollGridView grid = (NoScrollGridView) activity.findViewById(R.id.commetnGridview);
		// Idling lets the grid lay out its children first; if the wanted child is still absent, a
		// view is built from the adapter and clicked instead.
		shadowOf(Looper.getMainLooper()).idle();
		View box = grid.getChildCount() > index ? grid.getChildAt(index) : grid.getAdapter().getView(index, null, grid);
		box.performClick();
	}

	private static ArrayList<HashMap<String, Object>> group() {
		ArrayList<HashMap<String, Object>> doctors = new ArrayList<HashMap<String, Object>>();
		// The two doctors of the group, each with the id, name and portrait keys the group
		// complaint page reads.
		for (String[] d : new String[][] {{"2001", "王建国"}, {"2002", "李秀英"}}) {
			HashMap<String, Object> doctor = new HashMap<String, Object>();
			doctor.put("id", d[0]);
			doctor.put("name", d[1]);
			doctor.put("portrait", "placeholder.png");
			doctors.add(doctor);
		}
		return doctors;
	}

	private static HashMap<String, Object> showType(String type) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("showType", type);
		return data;
	}

	/** A sign of the logged-in patient measured some days ago, as the records area stores it. */
	private static String sign(String kind, int daysAgo, String result, String values) {
		// daysAgo times 86400000L milliseconds per day is computed as long; 25 days would be
		// 2,160,000,000, past the int limit.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		// The id joins kind and day, such as "wt20", so two signs of one kind on the same day
		// would share an id.
		return "{\"id\":\"" + kind + daysAgo + "\",\"patientId\":\"10001\",\"kind\":\"" + kind + "\",\"measureTime\":\"" + time
				+ "\",\"result\":\"" + result + "\"," + values + "}";
	}

	/** A paid order of the logged-in patient with doctor 2001 whose consultation is consultId. */
	private static String order(String type, String consultId) {
		// The order number is "O" plus the consultation id, such as O8101; the doctor is always
		// 2001 and the status "1".
		return "[{\"orderNo\":\"O" + consultId + "\",\"patientId\":\"10001\",\"type\":\"" + type
				+ "\",\"mealId\":\"3014\",\"doctorId\":\"2001\",\"status\":\"1\",\"consultId\":\"" + consultId + "\"}]";
	}

	private static HashMap<String, String> remoteService(String conId) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The service type is always "telereference", which matches the order put by
		// order("telereference", ...).
		params.put("type", "telereference");
		params.put("conId", conId);
		params.put("doctorId", "2001");
		params.put("doctorName", "王建国");
		return params;
	}

	/** Fills one of the question's input dialogs. */
	private static void input(Activity activity, int row, String title, String text) {
		click(activity, row);
		// The dialog is found by its title, and the assertion names the title that was missing.
		Dialog dialog = dialogTitled(title);
		assertNotNull(title, dialog);
		((EditText) dialog.findViewById(R.id.dialog_et)).setText(text);
		// Confirming with button1 stores the typed text; idling then lets the row show it before
		// the next step.
		dialog.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A small picture file, as the gallery would hand one over. */
	private static File picture() throws IOException {
		// The file goes to the app's cache directory and is overwritten on each call.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "question.png");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 40 by 30 bitmap is written as PNG at quality 100; try-with-resources closes the
			// stream even if compress fails.
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
