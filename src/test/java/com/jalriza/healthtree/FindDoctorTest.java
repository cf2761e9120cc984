/*
 * Drives the doctor-finding screens under Robolectric against data seeded in Backend sections, and
 * checks what their lists, popups, toasts and started intents show. Each test opens a screen with
 * open, acts with click, pick or type, and polls with waitUntil, because lists fill only after
 * their requests answer. A tap that starts a screen only records an intent here: expect takes that
 * intent and checks its target class, and the test hands it to open when it needs to go on to that
 * screen. The helpers at the end read list adapters without header and footer rows, so row indexes
 * in the tests count data rows only.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalriza.healthtree.domain.ConditionData;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.view.AllDepartMentActivity;
import com.jalriza.healthtree.view.AllDepartMentListActivity;
import com.jalriza.healthtree.view.AnswerListActivity;
import com.jalriza.healthtree.view.AppointmentActivity;
import com.jalriza.healthtree.view.ChatActivity;
import com.jalriza.healthtree.view.CommentsActivity;
import com.jalriza.healthtree.view.DoctorAndSickSearch;
import com.jalriza.healthtree.view.DoctorDetailsActivity;
import com.jalriza.healthtree.view.DoctorEvaluationDetailsActivity;
import com.jalriza.healthtree.view.DoctorIntroduce;
import com.jalriza.healthtree.view.DoctorsZXZJActivity;
import com.jalriza.healthtree.view.FamousDoctorCollection;
import com.jalriza.healthtree.view.FamousDoctorDetail;
import com.jalriza.healthtree.view.FamousDoctorSearchActivity;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.SelectCityActivity;
import com.jalriza.healthtree.view.SelectDepartmentActivity;
import com.jalriza.healthtree.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Finding a doctor: by department, area, hospital and service, search, famous doctors, and a doctor's details. */
public class FindDoctorTest extends AppTestSupport {

	@Test
	public void onlineExpertsListTheDoctorsOfADepartment() {
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.iv_home_expert);
		// The home icon records an intent for the department grid; open runs that intent so the
		// test can act on the grid.
		AllDepartMentActivity departments = open(AllDepartMentActivity.class, expect(AllDepartMentActivity.class));
		AdapterView<?> gridView = (AdapterView<?>) departments.findViewById(R.id.mygridview);
		// The grid fills only after its request answers, so the wait polls until all four
		// departments are there.
		waitUntil("the departments", () -> gridView.getAdapter().getCount() == 4);
		// A null view and id 0 are enough for performItemClick to report a tap on the first
		// department, whose doctors the next screen lists.
		gridView.performItemClick(null, 0, 0);

		DoctorsZXZJActivity experts = open(DoctorsZXZJActivity.class, expect(DoctorsZXZJActivity.class));
		ListView list = (ListView) experts.findViewById(R.id.lv_doctors);
		waitUntil("the doctors of 内科", () -> names(list).equals(Arrays.asList("王建国", "李秀英", "张伟")));
		assertEquals("内科", title(experts));

		// the title's icon offers the sub-departments ("全部" first)
		click(experts, R.id.ll_right);
		// The chooser is the latest dialog; its four radio buttons are 全部 and the sub-departments,
		// so child 1 is the first real sub-department.
		RadioGroup choices = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.flow_layout);
		assertEquals(4, choices.getChildCount());
		((RadioButton) choices.getChildAt(1)).performClick();
		waitUntil("the doctors of 心血管内科", () -> names(list).equals(Arrays.asList("王建国")));
		assertEquals("心血管内科", title(experts));
	}

	@Test
	public void doctorListPagesTwentyAtATime() {
		// Builds a JSON array of 25 doctors with ids 3001 to 3025, all in department 1 and detail
		// 11, which is more than one page of twenty.
		StringBuilder seed = new StringBuilder("[");
		// A comma goes before every element but the first, which keeps the array valid JSON.
		for (int i = 1; i <= 25; i++)
			seed.append(i > 1 ? "," : "").append("{\"id\":\"").append(3000 + i).append("\",\"name\":\"医生").append(i)
					.append("\",\"departmentId\":\"1\",\"departmentDetailId\":\"11\"}");
		Backend.putSection("doctors", seed.append("]").toString());
		DoctorsZXZJActivity experts = open(DoctorsZXZJActivity.class, new Intent());
		ListView list = (ListView) experts.findViewById(R.id.lv_doctors);
		// The first request brings 20 of the 25 doctors.
		waitUntil("the first page", () -> names(list).size() == 20);

		// The footer is the adapter's last row; clicking it asks for the next page, which holds
		// the last five.
		footer(list).performClick();
		waitUntil("the second page", () -> names(list).size() == 25);
		// all are loaded: the footer loads no more
		footer(list).performClick();
		// Idling runs any work the second click posted, so a further load would show in the count
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, names(list).size());
		// Index 24 holding the 25th doctor shows the two pages were joined in order.
		assertEquals("医生25", names(list).get(24));
	}

	@Test
	public void cityAndDepartmentPickersReturnTheChoice() {
		SelectCityActivity city = open(SelectCityActivity.class, new Intent());
		// The province field shows 全部 once the provinces have loaded, which marks the screen as
		// ready.
		waitUntil("the provinces", () -> "全部".contentEquals(text(city, R.id.tvProvince)));
		click(city, R.id.flProvince);
		// The popup's content view is its list; row 3 is 广东, as the following assertions show.
		pick((ListView) popup().getContentView(), 3);
		// Choosing a province loads its cities, and the city field then shows the first of them.
		waitUntil("the cities of 广东", () -> "广州市".contentEquals(text(city, R.id.tvCity)));
		assertEquals("广东", text(city, R.id.tvProvince).toString());
		click(city, R.id.flCity);
		pick((ListView) popup().getContentView(), 1);
		click(city, R.id.btnSelectCityOk);
		// The ok button put city row 1 into the result intent as a serializable ConditionData
		// under selected_city; its id and name show which row was taken.
		ConditionData chosen = (ConditionData) shadowOf(city).getResultIntent().getSerializableExtra("selected_city");
		assertEquals("440300", chosen.getId());
		assertEquals("深圳市", chosen.getName());

		// "全部" as the department needs no request: its only sub-department is "全部"
		String departments = Backend.section("departments");
		// Inserts department 9 with an empty subclasses array before the closing bracket of the
		// seeded JSON, so the last big department has no sub-departments.
		Backend.putSection("departments", departments.substring(0, departments.lastIndexOf(']')) + ",{\"id\":\"9\",\"name\":\"全科\",\"subclasses\":[]}]");
		SelectDepartmentActivity dep = open(SelectDepartmentActivity.class, new Intent());
		waitUntil("the departments", () -> "全部".contentEquals(text(dep, R.id.tvBigDepartment)));
		click(dep, R.id.flBigDepartment);
		// Big-department row 2 is 外科; choosing it loads its sub-departments, and the first one
		// shows.
		pick((ListView) popup().getContentView(), 2);
		waitUntil("the sub-departments of 外科", () -> "骨科".contentEquals(text(dep, R.id.tvSmallDepartment)));
		click(dep, R.id.flSmallDepartment);
		ListView small = (ListView) popup().getContentView();
		// The pick below needs no wait: the chosen department's two sub-departments are already
		// held by the screen.
		assertEquals(2, small.getAdapter().getCount());
		pick(small, 1);
		assertEquals("普通外科", text(dep, R.id.tvSmallDepartment).toString());
		click(dep, R.id.flBigDepartment);
		ListView big = (ListView) popup().getContentView();
		// The last row is the department appended above, and choosing it leaves 全部 as the only
		// sub-department.
		pick(big, big.getAdapter().getCount() - 1);
		waitUntil("the department without sub-departments", () -> "全部".contentEquals(text(dep, R.id.tvSmallDepartment)));
		click(dep, R.id.flBigDepartment);
		// Row 0 is 全部; as the comment above says it needs no request, so the small field is
		// checked without waiting.
		pick((ListView) popup().getContentView(), 0);
		assertEquals("全部", text(dep, R.id.tvSmallDepartment).toString());
		click(dep, R.id.btnSelectCityOk);
		// With both fields at 全部, the department put in the result has the id -1.
		assertEquals("-1", ((ConditionData) shadowOf(dep).getResultIntent().getSerializableExtra("selected_department")).getId());
	}

	@Test
	public void selectedAnswersOfADepartmentOpenTheirConversation() {
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.iv_home_ques_ans);
		AllDepartMentActivity departments = open(AllDepartMentActivity.class, expect(AllDepartMentActivity.class));
		AdapterView<?> grid = (AdapterView<?>) departments.findViewById(R.id.mygridview);
		waitUntil("the departments", () -> grid.getAdapter().getCount() == 4);
		grid.performItemClick(null, 0, 0);

		AnswerListActivity answers = open(AnswerListActivity.class, expect(AnswerListActivity.class));
		ListView list = (ListView) answers.findViewById(R.id.lvDoctor);
		// data counts the wrapped rows only, so the list's header or footer rows don't change the
		// expected three.
		waitUntil("the questions of 内科", () -> data(list).getCount() == 3);
		assertEquals("内科问答", title(answers));
		// newest first
		assertEquals("5003", row(list, 0).get("pId"));
		// Tapping a question starts the chat with that question's id as pid and type 1.
		pick(list, 0);
		Intent chat = expect(ChatActivity.class);
		assertEquals("5003", chat.getStringExtra("pid"));
		assertEquals("1", chat.getStringExtra("type"));
	}

	@Test
	public void appointmentFiltersByAreaHospitalDepartmentAndService() {
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.iv_home_appointment);
		AppointmentActivity appointment = open(AppointmentActivity.class, expect(AppointmentActivity.class));
		ListView list = (ListView) appointment.findViewById(R.id.lv_doctors);
		// Eight doctors are listed before any filter is applied.
		waitUntil("all doctors", () -> names(list).size() == 8);

		click(appointment, R.id.btn_area);
		// The area popup appears only after its data loads, so the wait comes before left and
		// right read its lists.
		waitUntil("the areas", () -> popup() != null && popup().isShowing());
		// The left pick chooses 上海 and fills the right list; the right pick at row 0 completes the
		// area choice and reloads the doctors.
		pick(left(), 2);
		pick(right(), 0);
		waitUntil("the doctors of 上海", () -> names(list).equals(Arrays.asList("陈静", "刘洋")));
		assertEquals("上海", text(appointment, R.id.rdbtn_area).toString());

		click(appointment, R.id.btn_hospital);
		// Only one hospital belongs to the chosen area, so the popup's left list holds a single
		// row once loaded.
		waitUntil("the hospitals of 上海", () -> popup().isShowing() && data(left()).getCount() == 1);
		pick(left(), 0);
		assertEquals("复旦大学附属华山医院", text(appointment, R.id.rdbtn_hospital).toString());

		// only the departments of that hospital
		click(appointment, R.id.btn_department);
		// The department popup now holds only the two departments of the chosen hospital.
		waitUntil("its departments", () -> popup().isShowing() && data(left()).getCount() == 2);
		pick(left(), 1);
		pick(right(), 1);
		waitUntil("the doctors of 骨科", () -> names(list).equals(Arrays.asList("陈静")));

		click(appointment, R.id.btn_service);
		// Service row 2 is outpatient booking; no remaining doctor offers it, so the list empties.
		pick(left(), 2);
		assertEquals("门诊预约", text(appointment, R.id.rdbtn_service).toString());
		waitUntil("no doctor of 骨科 with outpatient service", () -> names(list).isEmpty());
	}

	@Test
	public void departmentListLeadsToTheDoctorsOfTheSubDepartment() {
		AllDepartMentListActivity departments = open(AllDepartMentListActivity.class, new Intent());
		ListView left = (ListView) departments.findViewById(R.id.left_listview);
		ListView right = (ListView) departments.findViewById(R.id.right_listview);
		// Five big departments fill the left list once they load.
		waitUntil("the departments", () -> data(left).getCount() == 5);
		// Picking a left row fills the right list at once with that department's three
		// sub-departments, with no request to wait for.
		pick(left, 2);
		assertEquals(3, data(right).getCount());
		// The sub-department pick starts the appointment screen with that department already
		// chosen.
		pick(right, 2);

		AppointmentActivity appointment = open(AppointmentActivity.class, expect(AppointmentActivity.class));
		assertEquals("咨询专家", title(appointment));
		assertEquals("普通外科", text(appointment, R.id.rdbtn_department).toString());
		ListView list = (ListView) appointment.findViewById(R.id.lv_doctors);
		waitUntil("the doctors of 普通外科", () -> names(list).equals(Arrays.asList("刘洋")));
	}

	@Test
	public void searchFindsDoctorsAndIllnessesAndKeepsTheHistory() {
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.rlSearch);
		DoctorAndSickSearch search = open(DoctorAndSickSearch.class, expect(DoctorAndSickSearch.class));
		ListView doctors = (ListView) search.findViewById(R.id.lv_search_doctor_doctor);
		waitUntil("all doctors", () -> names(doctors).size() == 8);

		click(search, R.id.ll_search_sick);
		// An empty field is refused with a toast, and no search is made.
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());

		type(search, R.id.et_search_doctorandsick, "儿科");
		click(search, R.id.ll_search_sick);
		waitUntil("the doctors of 儿科", () -> names(doctors).equals(Arrays.asList("黄丽")));
		pick(doctors, 0);
		// A tapped doctor opens the details screen with the doctor's id as docId.
		assertEquals("2006", expect(DoctorDetailsActivity.class).getStringExtra("docId"));

		// illnesses: the popup switches what is searched
		click(search, R.id.rl_search_doctorandsick);
		// Row 1 of the popup's list switches the search to illnesses, and the label shows 疾病.
		pick((ListView) popup().getContentView().findViewById(R.id.lv_search_doctor_sick), 1);
		assertEquals("疾病", text(search, R.id.tv_search_doctorandsick).toString());
		type(search, R.id.et_search_doctorandsick, "血压");
		click(search, R.id.ll_search_sick);
		ListView sick = (ListView) search.findViewById(R.id.lv_search_sick_sick);
		// Illness results go to a second list, whose rows are questions keyed by pId.
		waitUntil("the questions about 血压", () -> data(sick).getCount() == 1);
		assertEquals("5001", row(sick, 0).get("pId"));

		// the history, newest first, shows when the field gets the focus; its last row clears it
		search.findViewById(R.id.et_search_doctorandsick).clearFocus();
		search.findViewById(R.id.et_search_doctorandsick).requestFocus();
		ListView history = (ListView) search.findViewById(R.id.lv_search_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		// Terms are listed newest first, with the clear row after them.
		assertEquals(Arrays.asList("血压", "儿科", "清除搜索记录"), items(history));
		// Row 2 is the clear row, and the adapter empties at once.
		pick(history, 2);
		assertEquals(0, history.getAdapter().getCount());
		// A newly opened screen shows no history either, so the clear reached the stored terms and
		// not only the adapter.
		DoctorAndSickSearch again = open(DoctorAndSickSearch.class, new Intent());
		assertEquals(0, ((ListView) again.findViewById(R.id.lv_search_history)).getAdapter().getCount());
	}

	@Test
	public void famousDoctorsByHospitalAndDepartmentOpenTheDoctorsPage() {
		FamousDoctorCollection famous = open(FamousDoctorCollection.class, new Intent());
		ListView list = (ListView) famous.findViewById(R.id.lv_doctors);
		// Three famous doctors are listed before any filter.
		waitUntil("the famous doctors", () -> names(list).equals(Arrays.asList("王建国", "陈静", "黄丽")));

		click(famous, R.id.btn_hospital);
		waitUntil("the hospitals", () -> popup() != null && popup().isShowing());
		// The hospital popup holds a single list with the id lv; row 1 is a hospital that has one
		// famous doctor.
		ListView hospitals = (ListView) popup().getContentView().findViewById(R.id.lv);
		assertEquals(4, hospitals.getAdapter().getCount());
		pick(hospitals, 1);
		waitUntil("the famous doctors of 北京协和医院", () -> names(list).equals(Arrays.asList("王建国")));
		assertEquals("北京协和医院", text(famous, R.id.rdbtn_hospital).toString());

		click(famous, R.id.btn_department);
		// The department popup holds only the two departments of the chosen hospital.
		waitUntil("its departments", () -> popup().isShowing() && data(left()).getCount() == 2);
		pick(left(), 1);
		pick(right(), 0);
		// Right row 0 is 全部, so the button reads 全部 and the one doctor of that hospital stays
		// listed.
		assertEquals("全部", text(famous, R.id.rdbtn_department).toString());

		pick(list, 0);
		Intent page = expect(FamousDoctorDetail.class);
		// The detail page gets the doctor's id as doctorId.
		assertEquals("2001", page.getStringExtra("doctorId"));
		FamousDoctorDetail detail = open(FamousDoctorDetail.class, page);
		String url = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
		// Only the end of the URL is checked, so the host part doesn't matter; its path and query
		// show the page of doctor 2001 was loaded.
		assertTrue(url, url.endsWith("/healthtree-patient/resource/shsapp2/famousDoctorDetail.htm?doctorId=2001"));
	}

	@Test
	public void famousDoctorSearchKeepsItsHistory() {
		FamousDoctorCollection famous = open(FamousDoctorCollection.class, new Intent());
		click(famous, R.id.ll_right);
		FamousDoctorSearchActivity search = open(FamousDoctorSearchActivity.class, expect(FamousDoctorSearchActivity.class));
		// The SearchView's second child is its text field.
		EditText field = (EditText) ((SearchView) search.findViewById(R.id.searchView)).getChildAt(1);
		field.setText("骨质");
		// IME_ACTION_SEARCH runs the search as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// doctorsShown gives an empty list while the result list is hidden, so the wait passes
		// only once results are on screen.
		waitUntil("the famous doctors about 骨质", () -> doctorsShown(search).equals(Arrays.asList("陈静")));

		// back to the history: the term is kept, and a tap on it searches again
		click(search, R.id.ivBack);
		ListView history = (ListView) search.findViewById(R.id.lv_search_history);
		assertEquals(Arrays.asList("骨质", "清除搜索记录"), items(history));
		// The field is emptied first, so the final assertion shows that a history tap writes its
		// term back into the field.
		field.setText("");
		pick(history, 0);
		waitUntil("the results again", () -> doctorsShown(search).equals(Arrays.asList("陈静")));
		assertEquals("骨质", field.getText().toString());
	}

	@Test
	public void doctorDetailsShowServicesConsultRecordsCommentsAndIntroduction() {
		DoctorDetailsActivity details = open(DoctorDetailsActivity.class, new Intent().putExtra("docId", "2002"));
		ListView list = (ListView) details.findViewById(R.id.lv);
		// The doctor's data sits in the list's header row; headerText returns an empty string
		// until that header exists, so the wait polls it.
		waitUntil("the doctor", () -> "李秀英".equals(headerText(list, R.id.tvDocName)));
		assertEquals("副主任医师 | 消化内科", headerText(list, R.id.tvDocProfessionalAndDepartment));
		assertEquals("提供服务\n2", headerText(list, R.id.tvServiceProvisioningInHeader));
		// online, phone (not offered), outpatient
		assertEquals(3, data(list).getCount());
		// markClosed 0 on row 1 goes with the phone service the doctor does not offer; tapping
		// that row only shows a toast.
		assertEquals("0", row(list, 1).get("markClosed"));
		// getView builds row 2 anew so its price text can be read.
		assertEquals("￥60/次", ((TextView) data(list).getView(2, null, list).findViewById(R.id.tvServicePrice)).getText().toString());
		pick(list, 1);
		assertEquals("医生未提供该服务", ShadowToast.getTextOfLatestToast());

		// The tabs reuse one list; the wait checks a key that only consult record rows have, so
		// rows left from the service tab don't pass it.
		click(details, R.id.tvConsultRecord);
		waitUntil("the consult records", () -> data(list).getCount() == 2 && row(list, 0).containsKey("pContent"));
		assertEquals("5003", row(list, 0).get("pId"));

		click(details, R.id.tvSatisfactionOfPatients);
		// cContent marks comment rows, which keeps the wait from passing on consult record rows.
		waitUntil("the comments", () -> data(list).getCount() == 1 && row(list, 0).containsKey("cContent"));
		assertEquals("5", row(list, 0).get("cStar"));

		click(details, R.id.rlDoctorceIntroduce);
		DoctorIntroduce intro = open(DoctorIntroduce.class, expect(DoctorIntroduce.class));
		waitUntil("the introduction", () -> text(intro, R.id.tvIntroduce).toString().startsWith("消化内科副主任医师"));
		assertEquals("胃炎、胃溃疡、肠易激综合征", text(intro, R.id.tvIntroduceSpecial).toString());
	}

	@Test
	public void onlyAPatientWhoConsultedTheDoctorEvaluatesIt() {
		// a guest is sent to the login
		DoctorDetailsActivity guest = open(DoctorDetailsActivity.class, new Intent().putExtra("docId", "2001"));
		waitUntil("the doctor", () -> "王建国".equals(headerText((ListView) guest.findViewById(R.id.lv), R.id.tvDocName)));
		click(guest, R.id.llEvaluateDoctor);
		// A guest's tap on evaluate only starts the login screen.
		expect(LogInActivity.class);

		logIn();
		DoctorDetailsActivity other = open(DoctorDetailsActivity.class, new Intent().putExtra("docId", "2002"));
		waitUntil("the doctor", () -> "李秀英".equals(headerText((ListView) other.findViewById(R.id.lv), R.id.tvDocName)));
		click(other, R.id.llEvaluateDoctor);
		// A logged-in patient who never consulted this doctor gets a refusal toast instead of the
		// dialog.
		assertEquals("您未咨询过医生或者未购买医生的服务，暂时不能评价", ShadowToast.getTextOfLatestToast());

		DoctorDetailsActivity mine = open(DoctorDetailsActivity.class, new Intent().putExtra("docId", "2001"));
		// The remove label shows this doctor is among the patient's doctors, and that the details
		// have loaded.
		waitUntil("my doctor", () -> "从我的医生中移除".contentEquals(text(mine, R.id.tvAddOrRemoveDoctor)));
		click(mine, R.id.llEvaluateDoctor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// button1 confirms the dialog; without a rating it only shows a toast.
		dialog.findViewById(R.id.button1).performClick();
		assertEquals("请先评分", ShadowToast.getTextOfLatestToast());
		((RatingBar) dialog.findViewById(R.id.rbStar)).setRating(4);
		((TextView) dialog.findViewById(R.id.etEvaluateContent)).setText("解答很专业");
		ListView list = (ListView) mine.findViewById(R.id.lv);
		// The current adapter is kept, so the wait below can tell when the details were reloaded
		// with a new one.
		ListAdapter before = data(list);
		dialog.findViewById(R.id.button1).performClick();
		// the details load again after the comment
		waitUntil("the comment", () -> "评论添加成功".equals(ShadowToast.getTextOfLatestToast()) && data(list) != before);

		click(mine, R.id.tvSatisfactionOfPatients);
		// Three comments now, the new one first, with the patient's phone shown masked as cPName.
		waitUntil("the comments", () -> data(list).getCount() == 3 && row(list, 0).containsKey("cContent"));
		assertEquals("解答很专业", row(list, 0).get("cContent"));
		assertEquals("138****0001", row(list, 0).get("cPName"));

		// removing the doctor from my doctors closes the details
		click(mine, R.id.llAddOrRemoveDoctor);
		// Confirming the 提示 dialog removes the doctor, and the details screen then finishes.
		dialogTitled("提示").findViewById(R.id.button1).performClick();
		waitUntil("the removal", () -> mine.isFinishing());
	}

	@Test
	public void evaluationDetailsListTheDoctorsComments() {
		// The screen takes its header data as a HashMap extra named data.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("docId", "2001");
		data.put("docName", "王建国");
		data.put("count", "2");
		data.put("avgStar", "4.5");
		DoctorEvaluationDetailsActivity details = open(DoctorEvaluationDetailsActivity.class, new Intent().putExtra("data", data));
		assertEquals("王建国的评价", title(details));
		// An average of 4.5 shows as 4 on the bar, checked with no tolerance.
		assertEquals(4f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0f);
		ListView list = (ListView) details.findViewById(R.id.lvComments);
		waitUntil("the comments", () -> data(list).getCount() == 2);
		assertEquals("回复及时，建议很实用。", row(list, 0).get("comment"));
		// The mobile number keeps its first three digits and last digit, with the rest masked.
		assertEquals("138*******1", ((TextView) data(list).getView(0, null, list).findViewById(R.id.tvPatientMobile)).getText().toString());

		// without its data the screen closes
		assertTrue(open(DoctorEvaluationDetailsActivity.class, new Intent()).isFinishing());
	}

	@Test
	public void articleCommentsListAndTakeAPatientsComment() {
		// Article a1002 has no comments, so the empty view shows once loading ends.
		CommentsActivity none = open(CommentsActivity.class, new Intent().putExtra("comment_uuid", "a1002"));
		waitUntil("no comment yet", () -> none.findViewById(R.id.no_comment_content).getVisibility() == View.VISIBLE);

		CommentsActivity comments = open(CommentsActivity.class, new Intent().putExtra("comment_uuid", "a1001"));
		ListView list = (ListView) comments.findViewById(R.id.lvComment);
		waitUntil("the comments", () -> data(list).getCount() == 2);
		// A guest's send starts the login screen.
		click(comments, R.id.comment_send);
		expect(LogInActivity.class);

		logIn();
		click(comments, R.id.comment_send);
		// An empty comment is refused with a toast.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		type(comments, R.id.comment_send_content, "讲得很清楚");
		click(comments, R.id.comment_send);
		// The new comment is added to the list; below, row 0 holds it with the logged-in user's
		// name.
		waitUntil("the new comment", () -> data(list).getCount() == 3);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		@SuppressWarnings("unchecked")
		java.util.Map<String, Object> newest = (java.util.Map<String, Object>) data(list).getItem(0);
		assertEquals("讲得很清楚", newest.get("content"));
		assertEquals("张三", newest.get("user"));
	}

	// ---- helpers

	/** The next started activity, which must be of the given type. */
	private static Intent expect(Class<? extends Activity> type) {
		// nextStarted comes from AppTestSupport; the class names are compared so a wrong target
		// fails with both names in the message.
		Intent next = nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	private static String title(Activity activity) {
		// Screens show their title in the centre view of the title bar.
		return ((TextView) activity.findViewById(R.id.btn_titlebar_center)).getText().toString();
	}

	/** The adapter of a list without its header and footer rows. */
	private static ListAdapter data(ListView list) {
		ListAdapter a = list.getAdapter();
		// ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are
		// added; unwrapping gives the screen's own adapter.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> row(ListView list, int index) {
		// Map-based rows are HashMaps from field name to value; the cast fails on rows of any
		// other type.
		return (HashMap<String, Object>) data(list).getItem(index);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = data(list);
		// A null adapter, as before a list is set up, gives an empty list, so waitUntil conditions
		// can be polled from the start.
		for (int i = 0; a != null && i < a.getCount(); i++)
			names.add(((Doctor) a.getItem(i)).getName());
		return names;
	}

	/** The doctors of the result list a screen shows now. */
	private static List<String> doctorsShown(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.lv_doctors);
		// A list that is absent or hidden counts as showing no doctors, so results kept in a
		// hidden list don't match.
		return list == null || !list.isShown() ? new ArrayList<String>() : names(list);
	}

	/** A text of the header row of a list. */
	private static String headerText(ListView list, int id) {
		ListAdapter a = list.getAdapter();
		// Without a header the adapter is not wrapped, and the empty string lets callers keep
		// waiting.
		if (!(a instanceof HeaderViewListAdapter))
			return "";
		// Position 0 is the first header row; getView builds it, and the text is read by id.
		return ((TextView) a.getView(0, null, list).findViewById(id)).getText().toString();
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		// Reads the whole adapter as it is, header and footer rows included.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		return items;
	}

	/** Taps the row of the given index (not counting header rows). */
	private static void pick(ListView list, int index) {
		// Header rows come first in the adapter's positions, so their count is added to the data
		// index.
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		// Idling runs what the tap posted to the main thread before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View footer(ListView list) {
		ListAdapter a = list.getAdapter();
		// The last position of the full adapter, which is the load-more footer in these lists.
		return a.getView(a.getCount() - 1, null, list);
	}

	private static PopupWindow popup() {
		// Robolectric's application shadow records the latest PopupWindow; it is null before any
		// popup is shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static ListView left() {
		// left and right read the two lists of the latest popup, so one must already be showing.
		return (ListView) popup().getContentView().findViewById(R.id.left_listview);
	}

	private static ListView right() {
		return (ListView) popup().getContentView().findViewById(R.id.right_listview);
	}
}
