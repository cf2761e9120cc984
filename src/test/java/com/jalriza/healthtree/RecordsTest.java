/*
 * Covers the health-record screens against the test back end: adding signs and reading their
 * verdict, period reports, the own-record form, the choice of doctors who may see the records, and
 * medical records with photo and voice attachments. Screens are reached by tapping through
 * HomeActivity and following the started intents, or they are opened directly; list dialogs are
 * answered with choose and dialogTitled. Back-end data is seeded with Backend.putSection before
 * logIn. Results are checked on screen, in intents, through direct back-end calls in visit, and in
 * the attach_sound table of HealthRecordSQLiteOpenHelper. Hardware input is given as files:
 * takePhoto fills the camera's output file, and recordVoice calls the recorder's listener.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.net.HttpRequestUtils;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.HealthRecordSQLiteOpenHelper;
import com.jalriza.healthtree.toolbox.VoiceHandleAmrUtils;
import com.jalriza.healthtree.view.CaseInfoActivity;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.MediaSelectDate;
import com.jalriza.healthtree.view.MyPatientRecordActivity;
import com.jalriza.healthtree.view.OwnRecordActivity;
import com.jalriza.healthtree.view.OwnRecordHideActivity;
import com.jalriza.healthtree.view.PatientRecordSubmit;
import com.jalriza.healthtree.view.RemoteHealthActivity;
import com.jalriza.healthtree.view.ReportActivity;
import com.jalriza.healthtree.view.SignBloodAddActivity;
import com.jalriza.healthtree.view.SignDetailsShowActivity;
import com.jalriza.healthtree.view.SignMoveMentAddActivity;
import com.jalriza.healthtree.view.SignOxygenAddActivity;
import com.jalriza.healthtree.view.SignSugarAddActivity;
import com.jalriza.healthtree.view.SignTemperatureAddActivity;
import com.jalriza.healthtree.view.SignWeightAddActivity;
import com.jalriza.healthtree.widget.CLayoutTwoTextNext;
import com.jalriza.healthtree.widget.MyCombox;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** Health records: signs and their details, my own record and who sees it, medical records with pictures and voice. */
public class RecordsTest extends AppTestSupport {

	@Test
	public void bloodPressureFromTheRemoteHealthPageIsSavedAndShown() {
		logIn();
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.tab_person_info);
		click(home, R.id.person_remote_health);
		// started skips anything launched earlier, such as screens the login opened, and returns
		// the named screen's intent.
		RemoteHealthActivity remote = open(RemoteHealthActivity.class, started(RemoteHealthActivity.class));
		click(remote, R.id.sign_xuy);
		SignBloodAddActivity add = open(SignBloodAddActivity.class, started(SignBloodAddActivity.class));
		type(add, R.id.xy_gaoya, "150");
		type(add, R.id.xy_diya, "95");
		type(add, R.id.xy_xinlu, "80");
		// Readings of 150 and 95 each get an up arrow and a mild-hypertension verdict, while a
		// heart rate of 80 stays plain.
		click(add, R.id.sign_ok);
		SignDetailsShowActivity details = open(SignDetailsShowActivity.class, started(SignDetailsShowActivity.class));
		assertTrue(add.isFinishing());
		assertEquals("150 ↑", text(details, R.id.blood_gy));
		assertEquals("95 ↑", text(details, R.id.blood_dy));
		assertEquals("80", text(details, R.id.blood_xl));
		assertEquals("轻度高血压，心率正常", text(details, R.id.blood_result));

		// the tiles open the sign's report
		click(remote, R.id.weight_machine);
		Intent report = started(com.jalriza.healthtree.view.ReportActivity.class);
		// The weight tile opens the report with showType 4, the value the period test also uses
		// for weight.
		assertEquals("4", ((HashMap<?, ?>) report.getSerializableExtra("data")).get("showType"));
	}

	@Test
	public void reportOfThreeMonthsAndOfHalfAYearCoverTheirOwnPeriods() {
		logIn();
		String fourMonthsAgo = LocalDateTime.now().minusMonths(4).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// Seeds a single weight measurement from four months back. It falls inside the half-year
		// period but outside the three-month one.
		Backend.putSection("signs", "[{\"id\":\"9\",\"patientId\":\"10001\",\"kind\":\"wt\",\"measureTime\":\"" + fourMonthsAgo
				+ "\",\"height\":\"172\",\"weight\":\"70\",\"sex\":\"1\",\"bmi\":\"23.7\",\"result\":\"2\",\"comments\":\"体重正常\"}]");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("showType", "4");
		ReportActivity report = open(ReportActivity.class, new Intent().putExtra("data", data));
		// The period list's listener is read from the combo box's listLinsener field and called
		// directly; position 3 is the half year and position 2 the three months.
		MyCombox.OnTitleListItemClick periods = ReflectionHelpers.getField(report.findViewById(R.id.bpreport_spinner), "listLinsener");
		periods.onItemClick(null, null, 3, 3);
		waitUntil("the half year", () -> text(report, R.id.image_scorll_txt).contains("总共测量了1次体重"));
		periods.onItemClick(null, null, 2, 2);
		waitUntil("the three months", () -> text(report, R.id.image_scorll_txt).contains("没有测量体重"));
	}

	@Test
	public void signTabAsksForALoginFirst() {
		RemoteHealthActivity remote = open(RemoteHealthActivity.class);
		// With no login, tapping the oxygen report must lead to the login screen, which started
		// looks for.
		click(remote, R.id.oxygen_report_text);
		started(com.jalriza.healthtree.view.LogInActivity.class);
	}

	@Test
	public void weightBringsBackBmiAndHeightAndTheSexChosenFromTheList() {
		logIn();
		SignWeightAddActivity add = open(SignWeightAddActivity.class);
		// The height comes prefilled from the profile. An empty weight is refused before anything
		// is sent.
		assertEquals("172", text(add, R.id.tz_sg));
		type(add, R.id.tz_tz, "");
		click(add, R.id.sign_ok);
		assertEquals("请输入有效的数字", ShadowToast.getTextOfLatestToast());

		click(add, R.id.weight_sex);
		// Position 1 of the sex list shows 女 and is sent as sex 0.
		choose("性别选择", 1);
		assertEquals("女", text(add, R.id.weight_sex));
		type(add, R.id.tz_sg, "160");
		type(add, R.id.tz_tz, "80");
		click(add, R.id.sign_ok);
		Intent shown = started(SignDetailsShowActivity.class);
		HashMap<?, ?> row = (HashMap<?, ?>) shown.getSerializableExtra("data");
		assertEquals("0", row.get("sex"));
		// BMI is weight over height squared: 80 / 1.6² = 31.25, shown to one decimal as 31.3. The
		// new height is also written back to the user.
		assertEquals("31.3", row.get("bmi"));
		assertEquals("160", com.jalriza.healthtree.view.BaseActivity.getUser(add).getHeight());
		SignDetailsShowActivity details = open(SignDetailsShowActivity.class, shown);
		assertEquals("体重(kg)", text(details, R.id.left1));
		assertEquals("80 ↑", text(details, R.id.blood_gy));
		assertEquals("31.3 ↑", text(details, R.id.blood_dy));
		assertEquals("身体肥胖", text(details, R.id.blood_result));
		// measuring again opens the same kind's form
		click(details, R.id.add_measure);
		started(SignWeightAddActivity.class);
	}

	@Test
	public void sugarTemperatureAndOxygenKeepTheirKindAndRange() {
		logIn();
		SignSugarAddActivity sugar = open(SignSugarAddActivity.class);
		// afterrl selects the after-meal kind, which the details screen uses as its label; a sign
		// with a single value hides the second row.
		click(sugar, R.id.afterrl);
		type(sugar, R.id.sugar_sg, "8.2");
		click(sugar, R.id.single_sign_ok);
		SignDetailsShowActivity details = open(SignDetailsShowActivity.class, started(SignDetailsShowActivity.class));
		assertEquals("餐后血糖", text(details, R.id.left1));
		assertEquals("8.2 ↑", text(details, R.id.blood_gy));
		assertEquals("血糖很高", text(details, R.id.blood_result));
		assertEquals(View.GONE, details.findViewById(R.id.item2).getVisibility());

		SignTemperatureAddActivity temperature = open(SignTemperatureAddActivity.class);
		click(temperature, R.id.oral);
		type(temperature, R.id.sugar_sg, "37.0");
		click(temperature, R.id.temper_sign_ok);
		details = open(SignDetailsShowActivity.class, started(SignDetailsShowActivity.class));
		assertEquals("口腔体温", text(details, R.id.left1));
		assertEquals("37.0", text(details, R.id.blood_gy));
		assertEquals("体温正常", text(details, R.id.blood_result));

		SignOxygenAddActivity oxygen = open(SignOxygenAddActivity.class);
		// 101 is refused with the invalid-number toast; 92 is then accepted and marked as low.
		type(oxygen, R.id.et_oxygen, "101");
		click(oxygen, R.id.oxygen_sign_ok);
		assertEquals("请输入有效的数字", ShadowToast.getTextOfLatestToast());
		type(oxygen, R.id.et_oxygen, "92");
		click(oxygen, R.id.oxygen_sign_ok);
		details = open(SignDetailsShowActivity.class, started(SignDetailsShowActivity.class));
		assertEquals("92 ↓", text(details, R.id.blood_gy));
		assertEquals("血氧偏低", text(details, R.id.blood_result));
	}

	@Test
	public void movementNeedsItsTime() {
		logIn();
		SignMoveMentAddActivity add = open(SignMoveMentAddActivity.class);
		type(add, R.id.et_movement_step, "4500");
		type(add, R.id.et_movement_energy, "210");
		click(add, R.id.movement_sign_ok);
		// Steps and energy alone are refused until a time is picked.
		assertEquals("请选择运动时间", ShadowToast.getTextOfLatestToast());

		click(add, R.id.et_movement_date);
		// Confirming the date-time dialog fills the field with the seconds fixed at 00.
		dialogTitled("设置日期时间").findViewById(R.id.button1).performClick();
		assertTrue(text(add, R.id.et_movement_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00"));
		click(add, R.id.movement_sign_ok);
		SignDetailsShowActivity details = open(SignDetailsShowActivity.class, started(SignDetailsShowActivity.class));
		assertEquals("运动步数", text(details, R.id.left1));
		assertEquals("4500 ↓", text(details, R.id.blood_gy));
		assertEquals("运动较少", text(details, R.id.blood_result));
	}

	@Test
	public void ownRecordTakesSexBloodAndHistoryFromTheLists() {
		// Needs no login. The form fills from three list dialogs; the history dialog also needs
		// its confirm button and shows its choice as a bracketed list.
		OwnRecordActivity own = open(OwnRecordActivity.class);
		click(own, R.id.own_sex);
		choose("性别选择", 1);
		click(own, R.id.own_blood);
		choose("血型选择", 3);
		click(own, R.id.own_history);
		choose("既往病史选择", 1);
		dialogTitled("既往病史选择").findViewById(R.id.button1).performClick();
		assertEquals("女", ((CLayoutTwoTextNext) own.findViewById(R.id.own_sex)).getRightText());
		assertEquals("O", ((CLayoutTwoTextNext) own.findViewById(R.id.own_blood)).getRightText());
		assertEquals("[高血压]", ((CLayoutTwoTextNext) own.findViewById(R.id.own_history)).getRightText());
	}

	@Test
	public void doctorsSeeingTheRecordsAreSwitchedOneByOne() {
		logIn();
		OwnRecordHideActivity hide = open(OwnRecordHideActivity.class);
		XListView list = (XListView) hide.findViewById(R.id.hide_list);
		// ten rows of the screen's own, then the patient's three doctors
		waitUntil("the doctors", () -> rows(list) == 13);
		// showing the rows changes nothing: 王建国 still sees the records, 陈静 does not
		ToggleButton wang = toggle(list, "王建国");
		assertTrue(wang.isChecked());
		assertFalse(toggle(list, "陈静").isChecked());
		// visit asks the back end directly, so the check sees the server's state, not the
		// screen's.
		assertEquals("1", visit("2001"));

		// One tap flips one doctor. The test waits until the server shows that doctor's visit as
		// 0, then reopens the screen and finds the switch read back as off.
		wang.performClick();
		waitUntil("the switch", () -> "0".equals(visit("2001")));
		OwnRecordHideActivity again = open(OwnRecordHideActivity.class);
		XListView list2 = (XListView) again.findViewById(R.id.hide_list);
		waitUntil("the doctors", () -> rows(list2) == 13);
		assertFalse(toggle(list2, "王建国").isChecked());
	}

	@Test
	public void newRecordKeepsPictureAndVoiceOnTheDeviceUntilSaved() throws IOException {
		logIn();
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.tab_person_info);
		click(home, R.id.person_my_record);
		MyPatientRecordActivity records = open(MyPatientRecordActivity.class, started(MyPatientRecordActivity.class));
		XListView list = (XListView) records.findViewById(R.id.lv_my_record);
		waitUntil("the records", () -> rows(list) == 2);

		click(records, R.id.rl_my_record);
		PatientRecordSubmit submit = open(PatientRecordSubmit.class, started(PatientRecordSubmit.class));
		assertEquals("姓名:张三", text(submit, R.id.tv_record_patient_name));
		type(submit, R.id.et_record_patient_content, "血压忽高忽低，夜里睡不好，附心电图和语音说明。");
		// takePhoto and recordVoice each add one child to their attachment row, without any
		// upload.
		takePhoto(submit);
		recordVoice(submit, 3);
		assertEquals(1, ((ViewGroup) submit.findViewById(R.id.ll_record_patient_pci)).getChildCount());
		assertEquals(1, ((ViewGroup) submit.findViewById(R.id.ll_record_patient_sound)).getChildCount());
		// nothing has been sent yet
		MyPatientRecordActivity before = open(MyPatientRecordActivity.class);
		waitUntil("the records", () -> rows((XListView) before.findViewById(R.id.lv_my_record)) == 2);

		// Saving is the title bar's right action; the screen finishes once the uploads end.
		click(submit, R.id.tv_titlebar_right);
		waitUntil("the uploads", submit::isFinishing);
		assertEquals("上传完毕", ShadowToast.getTextOfLatestToast());

		MyPatientRecordActivity after = open(MyPatientRecordActivity.class);
		XListView list2 = (XListView) after.findViewById(R.id.lv_my_record);
		waitUntil("the new record", () -> rows(list2) == 3);
		// Row 0 is the new record, marked as uploaded by the patient.
		assertEquals("本人上传", ((TextView) item(list2, 0).findViewById(R.id.tv_submitStyle)).getText().toString());
		clickItem(list2, 0);
		Intent opened = started(PatientRecordSubmit.class);
		ArrayList<?> appendices = (ArrayList<?>) ((HashMap<?, ?>) opened.getSerializableExtra("data")).get("appendixList");
		// The reopened record carries two appendices, the photo and the voice, and its voice row
		// shows the 3 seconds.
		assertEquals(2, appendices.size());
		PatientRecordSubmit reopened = open(PatientRecordSubmit.class, opened);
		assertEquals(1, ((ViewGroup) reopened.findViewById(R.id.ll_record_patient_pci)).getChildCount());
		assertEquals("3\"", text(reopened.findViewById(R.id.ll_record_patient_sound), R.id.tvDuration));
	}

	@Test
	public void voiceAddedToASavedRecordIsRememberedOnTheDevice() throws IOException {
		logIn();
		MyPatientRecordActivity records = open(MyPatientRecordActivity.class);
		XListView list = (XListView) records.findViewById(R.id.lv_my_record);
		waitUntil("the records", () -> rows(list) == 2);
		clickItem(list, 0);
		PatientRecordSubmit submit = open(PatientRecordSubmit.class, started(PatientRecordSubmit.class));
		assertEquals("2026-12-05", text(submit, R.id.tv_record_patient_time));
		// On a record that is already saved, a new voice note uploads at once; the test waits for
		// its row to appear.
		File voice = recordVoice(submit, 2);
		waitUntil("the voice upload", () -> ((ViewGroup) submit.findViewById(R.id.ll_record_patient_sound)).getChildCount() == 1);

		// The local copy's path is kept in attach_sound, so the note need not be fetched again.
		Cursor c = new HealthRecordSQLiteOpenHelper(submit).getReadableDatabase().query("attach_sound", null, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(voice.getPath(), c.getString(c.getColumnIndex("local_file")));
		c.close();
	}

	@Test
	public void voiceNotOnTheDeviceIsFetchedWhenPlayedAndRemembered() {
		// Seeds one record whose only appendix is a voice file held by the back end and not on the
		// device.
		Backend.putSection("cases", "[{caseId:'3002',patientId:'10001',caseType:'2',doctorId:'',content:'夜里咳嗽，附语音说明。',"
				+ "caseDate:'2026-12-05 00:00:00',ctime:'2026-12-05 21:40:00',"
				+ "appendices:[{appendixId:'5001',type:'2',filePath:'v5001.amr',second:'4'}]}]");
		Backend.putSection("caseFiles", "{'v5001.amr':'AQIDBAUGBwg='}");
		logIn();
		MyPatientRecordActivity records = open(MyPatientRecordActivity.class);
		XListView list = (XListView) records.findViewById(R.id.lv_my_record);
		waitUntil("the record", () -> rows(list) == 1);
		clickItem(list, 0);
		PatientRecordSubmit submit = open(PatientRecordSubmit.class, started(PatientRecordSubmit.class));
		// Playing starts the download; the file lands in the app's files dir under the back end's
		// file name.
		click(submit, R.id.llPlayAttach);
		File local = new File(submit.getFilesDir(), "v5001.amr");
		waitUntil("the download", () -> local.length() == 8
				&& submit.findViewById(R.id.pbDownload).getVisibility() == View.GONE);
		// The downloaded file is recorded under the appendix id, so playing again can use the
		// local copy.
		Cursor c = new HealthRecordSQLiteOpenHelper(submit).getReadableDatabase().query("attach_sound", null, "attach_id=?",
				new String[] {"5001"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(local.getPath(), c.getString(c.getColumnIndex("local_file")));
		c.close();
	}

	@Test
	public void recordRulesForDescriptionDoctorsRecordsAndDeleting() {
		logIn();
		MyPatientRecordActivity records = open(MyPatientRecordActivity.class);
		XListView list = (XListView) records.findViewById(R.id.lv_my_record);
		waitUntil("the records", () -> rows(list) == 2);
		click(records, R.id.ll_search_doc);
		// Searching with an empty box only shows a toast.
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());

		// the doctor's record: shown by the doctor, not to be changed or deleted
		assertEquals("王建国上传", ((TextView) item(list, 1).findViewById(R.id.tv_submitStyle)).getText().toString());
		// Long-pressing the doctor's record brings a prompt that refuses deletion; button2 closes
		// it.
		longClickItem(list, 1);
		assertNotNull(dialogTitled("提示"));
		assertEquals("你不能删除医生上传的病历", ((TextView) dialogTitled("提示").findViewById(R.id.message)).getText().toString());
		dialogTitled("提示").findViewById(R.id.button2).performClick();
		clickItem(list, 1);
		PatientRecordSubmit doctors = open(PatientRecordSubmit.class, started(PatientRecordSubmit.class));
		// A doctor's record opens with its button group hidden, so it cannot be changed.
		assertEquals(View.GONE, doctors.findViewById(R.id.ll_button_group).getVisibility());

		// a new record needs ten characters
		click(records, R.id.rl_my_record);
		PatientRecordSubmit submit = open(PatientRecordSubmit.class, started(PatientRecordSubmit.class));
		type(submit, R.id.et_record_patient_content, "头晕");
		click(submit, R.id.tv_titlebar_right);
		// Two characters fall short of the ten a description needs.
		assertEquals("病历描述不能少于10个字", ShadowToast.getTextOfLatestToast());

		// deleting the patient's own record
		longClickItem(list, 0);
		// button1 confirms the deletion. The list drops to one row, and a fresh screen also reads
		// one row from the server.
		dialogTitled("提示").findViewById(R.id.button1).performClick();
		waitUntil("the deletion", () -> rows(list) == 1);
		MyPatientRecordActivity again = open(MyPatientRecordActivity.class);
		waitUntil("the records", () -> rows((XListView) again.findViewById(R.id.lv_my_record)) == 1);
	}

	@Test
	public void recordDateIsPickedOnTheCalendar() {
		logIn();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("name", "张三");
		data.put("isFromRecordList", true);
		data.put("caseDate", "2026-12-05");
		// A caseDate given in the data is shown as it is.
		assertEquals("2026-12-05", text(open(PatientRecordSubmit.class, new Intent().putExtra("data", data)), R.id.tv_record_patient_time));
		data.remove("caseDate");
		PatientRecordSubmit submit = open(PatientRecordSubmit.class, new Intent().putExtra("data", data));
		click(submit, R.id.ll_select_date);
		Intent pick = startedForResult(submit, null);
		MediaSelectDate select = open(MediaSelectDate.class, pick);
		CalendarView calendar = (CalendarView) select.findViewById(R.id.calendar);
		// The date listener sits in CalendarView's delegate, so it is read by reflection from
		// mDelegate and called directly.
		Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
		CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
		// CalendarView counts months from 0, so month 10 shows as 11 in the text. The picker
		// finishes, and its result is handed to the record screen by hand.
		listener.onSelectedDayChange(calendar, 2026, 10, 3);
		assertTrue(select.isFinishing());
		shadowOf(submit).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("2026-11-03", text(submit, R.id.tv_record_patient_time));
	}

	@Test
	public void caseInfoShowsTheRecordsTimelinePage() {
		logIn();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", "3002");
		CaseInfoActivity info = open(CaseInfoActivity.class, new Intent().putExtra("data", data));
		String url = shadowOf((android.webkit.WebView) info.findViewById(R.id.patient_webview)).getLastLoadedUrl();
		// the page reaches the screen's bridge, so it comes over https
		assertTrue(url, url.startsWith("https://"));
		// The url carries the token, and the case id follows in the same fragment.
		assertTrue(url, url.contains("/healthtree-patient/resource/html/timeline.htm#shstoken=" + token()));
		assertTrue(url, url.contains("&caseId=3002&"));
	}

	// ---- helpers

	/** The next started activity of the given class, skipping others started before it. */
	private static Intent started(Class<? extends Activity> type) {
		while (true) {
			Intent next = nextStarted();
			// Skips intents with no component, such as implicit ones, and screens of other
			// classes.
			if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))
				return next;
		}
	}

	/** The next activity started for a result with the given action (or naming a class, for null). */
	private static Intent startedForResult(Activity activity, String action) {
		while (true) {
			Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
			// With a null action only explicit intents without an action match, which picks the
			// date picker and never the camera.
			if (action == null ? next.getComponent() != null && next.getAction() == null : action.equals(next.getAction()))
				return next;
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps an entry of the list dialog with the given title. */
	private static void choose(String title, int position) {
		Dialog dialog = dialogTitled(title);
		// The list is the first child of the dialog's custom frame; the row's view is passed to
		// performItemClick with its position.
		ListView list = (ListView) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static int rows(XListView list) {
		// Counts only data rows by taking away XListView's header and footer views; a list with no
		// adapter yet counts as 0.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View item(XListView list, int index) {
		// Index 0 is the first data row, after any header views.
		int position = list.getHeaderViewsCount() + index;
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickItem(XListView list, int index) {
		int position = list.getHeaderViewsCount() + index;
		list.performItemClick(item(list, index), position, position);
	}

	private static void longClickItem(XListView list, int index) {
		int position = list.getHeaderViewsCount() + index;
		// Calls the long-click listener itself instead of simulating a press.
		list.getOnItemLongClickListener().onItemLongClick(list, item(list, index), position, position);
	}

	/** Whether the back end lets the doctor see the records ("1") or not. */
	private static String visit(String did) {
		// Posts with the app's own headers, so the answer belongs to the logged-in patient;
		// returns null when the doctor id is absent.
		String answer = HttpRequestUtils.sendPost("http://api.patientapp.example/healthtree-patient/doctor/patient/visit/caseprocess.json",
				new HashMap<String, String>(), BaseHttpTask.getHeaders(RuntimeEnvironment.getApplication()));
		for (Object row : JSON.parseObject(answer).getJSONArray("data")) {
			if (did.equals(((JSONObject) row).getString("did")))
				return ((JSONObject) row).getString("visit");
		}
		return null;
	}

	/** The visibility switch of the doctor's row. */
	private static ToggleButton toggle(XListView list, String name) {
		// Searches the data rows by doctor name; a doctor who is absent fails the test.
		for (int i = 0; i < rows(list); i++) {
			View row = item(list, i);
			if (name.equals(text(row, R.id.hide_name)))
				return (ToggleButton) row.findViewById(R.id.hide_status);
		}
		throw new AssertionError("no row of " + name);
	}

	/** Adds a picture through the camera: the camera writes the file the app names. */
	private static void takePhoto(PatientRecordSubmit submit) throws IOException {
		click(submit, R.id.btn_record_pic);
		choose("图片选择", 1);
		dialogTitled("图片选择").findViewById(R.id.button1).performClick();
		// Choosing position 1 and confirming sends a camera intent with an output uri. The test
		// writes the file there and returns RESULT_OK with no data, so the screen has to read the
		// file it named.
		Intent camera = startedForResult(submit, MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(out.getPath()));
		shadowOf(submit).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** A voice note of some seconds, as the recorder hands it to the screen (the microphone is a device). */
	private static File recordVoice(PatientRecordSubmit submit, int seconds) throws IOException {
		File file = new File(FileUtils.getVoiceFilesPath(RuntimeEnvironment.getApplication()), "note" + seconds + ".amr");
		write(file);
		// The recorder is the screen's utils field; its listener gets the seconds and the file's
		// uri, as after a finished recording.
		VoiceHandleAmrUtils utils = ReflectionHelpers.getField(submit, "utils");
		utils.getVoiceListener().voiceCompleted(seconds, Uri.fromFile(file));
		return file;
	}

	private static void write(File file) throws IOException {
		// Creates the parent directories first, so the write works even when the voice or camera
		// folder is new; every file gets the same 8 bytes.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		}
	}
}
