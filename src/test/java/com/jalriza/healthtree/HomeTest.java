/*
 * Checks the home screen's tabs and red point, the unread counts that come from the chat client,
 * the personal tab, settings, and the switches the back end keeps, under Robolectric against
 * seeded Backend sections. Tests that need an account call logIn first, then open screens, act on
 * their views, and wait with waitUntil for the loads that follow. Chat messages are delivered
 * through client(), and opening a screen that reads messages makes the home screen count unread
 * ones again. The two helpers at the end read the message text of each data row of a list, and the
 * drawable resource an ImageView's background came from.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.AboutActivity;
import com.jalriza.healthtree.view.DoctorAndSickSearch;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.InforRemind;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.PrivacySetting;
import com.jalriza.healthtree.view.SettingNewActivity;
import com.jalriza.healthtree.view.SystemMessageActivity;
import com.jalriza.healthtree.view.WelComeActivity;
import com.jalriza.healthtree.view.fragment.MyDoctorFragment;

import io.rong.imkit.RCloudContext;
import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Home: its tabs' red point, the home and message tabs, the personal tab, settings, and messages kept on the device. */
public class HomeTest extends AppTestSupport {

	@Test
	public void unreadMessageLightsTheMessageTabsRedPoint() {
		logIn();
		// the doctors a run before saved for the chat
		SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).put("userListJSON",
				"[{\"doctorId\":\"2001\",\"doctorName\":\"王建国\",\"doctorHospital\":\"北京协和医院\",\"doctorPortrait\":\"\"}]");
		HomeActivity home = open(HomeActivity.class);
		// The data service starts after the saved doctors are in place; the next assertion shows
		// it named the chat users from them, with their hospitals.
		startDataService();
		// the data service names the chat's doctors, with their hospitals
		assertEquals("王建国-北京协和医院", RCloudContext.getInstance().getGetUserInfoProvider().getUserInfo("2001").getName());
		// Messages are delivered only after the connection status reaches the value the wait
		// expects.
		waitUntil("the chat connection", () -> RCloudContext.getInstance().getCurrentConnStatus() == 0);

		// The red point sits inside the message tab's own view.
		View redPoint = home.findViewById(R.id.tab_my_message).findViewById(R.id.iv_red_point);
		assertEquals(View.GONE, redPoint.getVisibility());
		// A private message from doctor 2001 is delivered as if from the server.
		client().deliverIncomingMessage(RongIMClient.ConversationType.PRIVATE, "2001", "2001", new TextMessage("您好"));
		// a screen that reads messages tells the home screen, which counts the unread ones again
		open(SystemMessageActivity.class);
		waitUntil("the red point", () -> redPoint.getVisibility() == View.VISIBLE);

		// Once the conversation is marked read, opening the reading screen again makes the home
		// screen recount, and the point hides.
		client().clearMessagesUnreadStatus(RongIMClient.ConversationType.PRIVATE, "2001");
		open(SystemMessageActivity.class);
		waitUntil("the red point to go", () -> redPoint.getVisibility() == View.GONE);
	}

	@Test
	public void messageTabCountsUnreadAndListsTheSystemMessages() {
		logIn();
		HomeActivity home = open(HomeActivity.class);
		waitUntil("the chat connection", () -> RCloudContext.getInstance().getCurrentConnStatus() == 0);
		// One system and one private message are delivered, and each is counted apart.
		client().deliverIncomingMessage(RongIMClient.ConversationType.SYSTEM, "-1", "-1", new TextMessage("系统通知"));
		client().deliverIncomingMessage(RongIMClient.ConversationType.PRIVATE, "2001", "2001", new TextMessage("您好"));

		click(home, R.id.tab_my_message);
		TextView systemCount = (TextView) home.findViewById(R.id.tvUnReadMsgCount);
		TextView questionsCount = (TextView) home.findViewById(R.id.tvUnReadMyQuestionsCount);
		assertEquals("1", systemCount.getText().toString());
		assertEquals(View.VISIBLE, systemCount.getVisibility());
		assertEquals("1", questionsCount.getText().toString());

		click(home, R.id.rlMsgListTitle);
		Intent next = nextStarted();
		assertEquals(SystemMessageActivity.class.getName(), next.getComponent().getClassName());
		SystemMessageActivity messages = open(SystemMessageActivity.class, next);
		ListView list = (ListView) messages.findViewById(R.id.lv_sys_message);
		// Two seeded system messages are listed once the load answers.
		waitUntil("the system messages", () -> rows(list).size() == 2);
		// the patient's own and everyone's messages, newest first
		assertEquals(Arrays.asList("您的电话咨询已预约成功，医生将在约定时间给您回电。", "欢迎使用健康树，您可以在首页向医生免费提问。"), rows(list));
		// opening them has read them
		waitUntil("the system count to go", () -> systemCount.getVisibility() == View.GONE);
		// Only the system messages were read, so the questions count still shows.
		assertEquals(View.VISIBLE, questionsCount.getVisibility());
	}

	@Test
	public void systemMessagesLoadPageByPage() {
		// Seeds 25 messages whose minute field equals their id, padded by %02d, so a higher id is
		// a newer message.
		StringBuilder seed = new StringBuilder("[");
		for (int i = 1; i <= 25; i++)
			seed.append(i > 1 ? "," : "").append(String.format("{\"id\":\"%d\",\"to\":\"\",\"time\":\"2026-12-01 10:%02d\",\"content\":\"消息%d\"}", i, i, i));
		Backend.putSection("systemMessages", seed.append("]").toString());
		logIn();
		SystemMessageActivity messages = open(SystemMessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.lv_sys_message);
		waitUntil("the first page", () -> rows(list).size() == 20);
		// Newest first: message 25 has the latest time.
		assertEquals("消息25", rows(list).get(0));

		// The footer is the adapter's last position; clicking it loads the next page.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitUntil("the second page", () -> rows(list).size() == 25);
		// The oldest message comes last once both pages are in.
		assertEquals("消息1", rows(list).get(24));
		TextView hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		// After the last page the footer's hint shows that everything is loaded.
		assertEquals("已全部加载", hint.getText().toString());
	}

	@Test
	public void homeTabShowsTheStoredAdvertsAndOpensItsEntries() {
		HomeActivity home = open(HomeActivity.class);
		// nothing stored yet: no banner
		assertEquals(View.GONE, home.findViewById(R.id.banner).getVisibility());

		logIn();
		// a logged-in start fetches the adverts and the free consultation's text
		open(WelComeActivity.class);
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
		// The welcome screen's requests store both values in the shared preferences, so the wait
		// polls them.
		waitUntil("the adverts", () -> !"".equals(prefs.get("adverJSON", "")) && !"".equals(prefs.get("freeTitle", "")));
		home = open(HomeActivity.class);
		LinearLayout banner = (LinearLayout) home.findViewById(R.id.banner);
		// Three stored adverts give three banner children.
		assertEquals(3, banner.getChildCount());
		assertEquals("健康树上线", ((TextView) banner.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("免费向医生提问，24小时内回复", ((TextView) home.findViewById(R.id.tvFreeConsult)).getText().toString());

		// Clears the recorded intents, so nextStarted returns the search screen's intent and not
		// one left from the welcome screen.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(home, R.id.rlSearch);
		assertEquals(DoctorAndSickSearch.class.getName(), nextStarted().getComponent().getClassName());
		click(home, R.id.select_doctor);
		// select_doctor swaps the centre fragment to MyDoctorFragment and starts no screen.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.center) instanceof MyDoctorFragment);
	}

	@Test
	public void personalTabShowsThePatientAndSettingsLogOut() {
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.tab_person_info);
		// A guest sees no patient info, and its login entry starts the login screen.
		assertEquals(View.GONE, home.findViewById(R.id.person_info).getVisibility());
		click(home, R.id.person_info_login);
		assertEquals(LogInActivity.class.getName(), nextStarted().getComponent().getClassName());

		logIn();
		home = open(HomeActivity.class);
		click(home, R.id.tab_person_info);
		assertEquals("张三", ((TextView) home.findViewById(R.id.person_name)).getText().toString());
		assertEquals(PHONE, ((TextView) home.findViewById(R.id.person_phone)).getText().toString());

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(home, R.id.iv_setting);
		SettingNewActivity settings = open(SettingNewActivity.class, nextStarted());
		click(settings, R.id.setting_center_logout);
		// home was reassigned above, so the lambda needs a copy that is effectively final.
		HomeActivity shown = home;
		// Logging out clears the token and finishes both screens, then starts the login screen.
		waitUntil("the logout", () -> token().isEmpty() && shown.isFinishing() && settings.isFinishing());
		assertEquals(LogInActivity.class.getName(), nextStarted().getComponent().getClassName());
		// logged out, settings keep only what needs no account
		SettingNewActivity again = open(SettingNewActivity.class);
		assertEquals(View.GONE, again.findViewById(R.id.setting_center_logout).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.setting_center_password).getVisibility());
	}

	@Test
	public void settingsShowAboutAndCheckForUpdates() {
		SettingNewActivity settings = open(SettingNewActivity.class);
		click(settings, R.id.setting_center_aboutUs);
		Activity about = open(AboutActivity.class, nextStarted());
		assertEquals("健康树 V1.0", ((TextView) about.findViewById(R.id.tvSoftNameAndVersion)).getText().toString());

		click(settings, R.id.setting_center_check);
		// With the seeded upgrade data, the check answers with a toast that the version is
		// current.
		waitUntil("the answer", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// a newer version is offered even when the daily prompt has been shown today
		Backend.putSection("upgrade", "{\"version\":\"2.0\",\"updatelevel\":1,\"detail\":[\"新功能\"],\"file\":\"placeholder.png\"}");
		SharedPreferencesHelper.getInstance(settings).put("updatePromptVersion", "2.0");
		// Marks the 2.0 prompt as shown today, which would hold back a daily prompt; the manual
		// check must still show the dialog.
		SharedPreferencesHelper.getInstance(settings).put("updatePromptDate", LocalDate.now().toString());
		onTop(SettingNewActivity.class);
		click(settings, R.id.setting_center_check);
		waitUntil("the update prompt", () -> dialogTitled("更新提示") != null);
	}

	@Test
	public void privacySwitchIsKeptByTheBackEndAndTurnsBackWhenRefused() {
		logIn();
		PrivacySetting privacy = open(PrivacySetting.class);
		ToggleButton toggle = (ToggleButton) privacy.findViewById(R.id.togg_control_message);
		// The switch starts on, as the back end keeps it.
		waitUntil("the saved setting", toggle::isChecked);
		// Pending answers are drained around the tap, so the reopened screen reads the value the
		// back end saved.
		waitForAnswers();
		toggle.performClick();
		waitForAnswers();
		ToggleButton reopened = (ToggleButton) open(PrivacySetting.class).findViewById(R.id.togg_control_message);
		waitForAnswers();
		assertFalse(reopened.isChecked());

		// the server no longer knows the session: the switch goes back
		Backend.reset();
		reopened.performClick();
		// The tap flips the switch at once; the refused request then turns it back.
		assertTrue(reopened.isChecked());
		waitUntil("the switch to go back", () -> !reopened.isChecked());
	}

	@Test
	public void messageReminderSwitchAsksThenSwitches() {
		logIn();
		InforRemind remind = open(InforRemind.class);
		ImageView button = (ImageView) remind.findViewById(R.id.btn);
		// The switch's state shows only as its background drawable.
		waitUntil("the saved state", () -> background(button) == R.drawable.switch_on);

		click(remind, R.id.ll_btn);
		Dialog ask = dialogTitled("提示");
		assertNotNull(ask);
		// button2 cancels, so the switch keeps its state.
		ask.findViewById(R.id.button2).performClick();
		waitForAnswers();
		assertEquals(R.drawable.switch_on, background(button));

		click(remind, R.id.ll_btn);
		// button1 confirms; the switch turns off, and the reopened screen reads it as off.
		dialogTitled("提示").findViewById(R.id.button1).performClick();
		waitUntil("the switch", () -> background(button) == R.drawable.switch_off);
		ImageView reopened = (ImageView) open(InforRemind.class).findViewById(R.id.btn);
		waitUntil("the saved state", () -> background(reopened) == R.drawable.switch_off);
	}

	/** The content texts of a list's rows, as shown. */
	private static List<String> rows(ListView list) {
		ArrayList<String> rows = new ArrayList<>();
		// Header and footer positions are skipped, since the load-more footer has no message text.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
		}
		return rows;
	}

	private static int background(ImageView view) {
		// getCreatedFromResId gives the resource the drawable was loaded from; a missing
		// background gives 0, which Android never uses as a resource id.
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}
}
