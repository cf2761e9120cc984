/*
 * Drives the app's chat and consultation screens under Robolectric, each test opening an activity
 * with the intent the app itself would build. Most tests log in first, and the chat tests also
 * start the data service before opening a screen. Results are read back in three ways: from the
 * views an adapter makes for each row, from the intent started next, and from the server through
 * post. Server data is set up beforehand through Backend sections, and IM messages are pushed in
 * through client(). The main looper is idled after clicks and sends so that work posted to the
 * main thread has run before anything is checked.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.net.HttpRequestUtils;
import com.jalriza.healthtree.view.ChatActivity;
import com.jalriza.healthtree.view.ChatMedicineActivity;
import com.jalriza.healthtree.view.ConsultDoctorActivity;
import com.jalriza.healthtree.view.ConsultViewActivity;
import com.jalriza.healthtree.view.DoctorDetailsActivity;
import com.jalriza.healthtree.view.FreeConsultationActivity;
import com.jalriza.healthtree.view.HealthCounseLingActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.MedicineWebView;
import com.jalriza.healthtree.view.MineQuizActivity;
import com.jalriza.healthtree.view.OnlineChatActivity;
import com.jalriza.healthtree.view.RelevantIssuesActivity;
import com.jalriza.healthtree.widget.CNavigationBar;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Chat with doctors (text, pictures, voice), the patient's questions, related questions and medicines, health counselling, voice notes and picking pictures. */
public class ChatTest extends AppTestSupport {

	@Test
	public void chatWithDoctorKeepsMessagesMarksMedicinesAndCountsDown() {
		logIn();
		startDataService();
		// the doctor writes while no conversation is open: it counts as unread
		client().deliverIncomingMessage(RongIMClient.ConversationType.PRIVATE, "2001", "2001", new TextMessage("明天记得复查血压"));
		shadowOf(Looper.getMainLooper()).idle();
		// One message arrived while no conversation was open, so the private unread count is
		// exactly 1 here.
		assertEquals(1, RongIM.getInstance().getUnreadCount(RongIMClient.ConversationType.PRIVATE));

		OnlineChatActivity chat = openChatWith("2001");
		ConversationFragment conversation = conversation(chat);
		// The history row comes from the server, so this is a condition to wait on rather than a
		// single check; the unread message must appear beside it.
		waitUntil("the history", () -> shown(conversation).contains("可以在硝苯地平的基础上加用缬沙坦，每天早晚各量一次血压。"));
		assertTrue(shown(conversation).contains("明天记得复查血压"));
		// Opening the conversation must bring the unread count back to 0.
		assertEquals(0, RongIM.getInstance().getUnreadCount(RongIMClient.ConversationType.PRIVATE));

		send(conversation, "我还在吃硝苯地平，头晕怎么办");
		// the server names the medicine in it, and the conversation marks it
		waitUntil("the medicine mark", () -> marks(conversation, "我还在吃硝苯地平，头晕怎么办").length == 1);
		ClickableSpan mark = marks(conversation, "我还在吃硝苯地平，头晕怎么办")[0];
		// The message ListView serves as the clicked view; the span must start
		// ChatMedicineActivity with the marked word as name_medicine.
		mark.onClick(messageList(conversation));
		Intent medicines = nextStarted();
		assertEquals(ChatMedicineActivity.class.getName(), medicines.getComponent().getClassName());
		assertEquals("硝苯地平", medicines.getStringExtra("name_medicine"));
		// The count is read straight from the back end with this device's headers, not from the
		// screen.
		assertTrue(post("chat/getMsgCount.json", "oppId", "2001", "type", "0").contains("\"msgCount\":\"7\""));

		// opened again, the conversation shows the message once: kept on the device and by the server
		ConversationFragment again = conversation(openChatWith("2001"));
		waitUntil("the history", () -> shown(again).contains("可以在硝苯地平的基础上加用缬沙坦，每天早晚各量一次血压。"));
		// One row, not two, means the device's copy and the server's copy of the message are
		// merged.
		assertEquals(1, count(shown(again), "我还在吃硝苯地平，头晕怎么办"));

		// the doctor answers from the doctor's app: the server keeps the answer, IM brings it
		Backend.putSection("chatMessages", "[" + doctorRow("RC:TxtMsg", "\"content\":\"加用缬沙坦后注意监测血压\",\"keyWord\":\"缬沙坦\","
				+ "\"extraStr\":\"{\\\"UUID\\\":\\\"answer-1\\\"}\"") + "]");
		TextMessage answer = new TextMessage("加用缬沙坦后注意监测血压");
		// The same UUID is in the server row, and only that row gives the keyword, so the mark
		// checked below depends on pairing this IM message with it.
		answer.setExtra("{\"UUID\":\"answer-1\"}");
		client().deliverIncomingMessage(RongIMClient.ConversationType.PRIVATE, "2001", "2001", answer);
		waitUntil("the answer's medicine mark", () -> marks(again, "加用缬沙坦后注意监测血压").length == 1);
	}

	@Test
	public void chatTakenUpByANewIntentLoadsItsHistoryAgainAndClosedStopsListening() {
		logIn();
		startDataService();
		String history = "可以在硝苯地平的基础上加用缬沙坦，每天早晚各量一次血压。";
		// The controller is kept, not just the activity, so that a new intent and the later pause,
		// stop and destroy can be driven on the same instance.
		ActivityController<OnlineChatActivity> chat = Robolectric.buildActivity(OnlineChatActivity.class, chatWith("2001")).setup();
		ConversationFragment first = conversation(chat.get());
		waitUntil("the history", () -> shown(first).contains(history));
		// A copy of the current intent is delivered to the live activity, and the fragment is
		// looked up again afterwards.
		chat.newIntent(new Intent(chat.get().getIntent()));
		ConversationFragment again = conversation(chat.get());
		waitUntil("the history from its first page", () -> shown(again).contains(history));

		chat.pause().stop().destroy();
		// After destroy, no receiver for this action may be a class nested in OnlineChatActivity;
		// receivers of other classes may remain, and for a top-level class getEnclosingClass gives
		// null, which passes.
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(OnlineChatActivity.UnLastMessage)))
			assertNotSame(OnlineChatActivity.class, receiver.getClass().getEnclosingClass());
	}

	@Test
	public void withoutABoughtServiceNothingIsSentAndTheDoctorIsOffered() {
		logIn();
		startDataService();
		// Doctor 2002 has no bought service, unlike 2001 in the other tests.
		OnlineChatActivity chat = openChatWith("2002");
		ConversationFragment conversation = conversation(chat);
		send(conversation, "您好");
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("请先购买该医生在线咨询服务", ((TextView) prompt.findViewById(R.id.dialog_msg)).getText().toString());
		// The prompt alone is not enough: the IM client must also hold no message for 2002.
		assertTrue(client().getMessages(RongIMClient.ConversationType.PRIVATE, "2002").isEmpty());
		prompt.findViewById(R.id.dialog_ok).performClick();
		Intent doctor = nextStarted();
		assertEquals(DoctorDetailsActivity.class.getName(), doctor.getComponent().getClassName());
		assertEquals("2002", doctor.getStringExtra("docId"));
	}

	@Test
	public void myQuestionOpensItsConsultationAndRelatedInformation() {
		logIn();
		startDataService();
		MineQuizActivity quiz = open(MineQuizActivity.class);
		ListView list = (ListView) quiz.findViewById(R.id.lvMyQuestionsList);
		waitUntil("my questions", () -> rows(list).size() == 1);
		View row = rows(list).get(0);
		assertEquals("最近总是头晕，量血压150/95，需要吃药吗？", text(row, R.id.mine_content));
		// The info row of the question holds two child views.
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.mine_ifolist_ll)).getChildCount());

		clickRow(list, 0);
		OnlineChatActivity chat = open(OnlineChatActivity.class, nextStarted());
		ConversationFragment conversation = conversation(chat);
		waitUntil("the answers", () -> shown(conversation).contains("血压偏高，建议先低盐饮食，必要时服用氨氯地平。"));

		((CNavigationBar) chat.findViewById(R.id.cnb_titlebar)).getLlRight().performClick();
		RelevantIssuesActivity related = open(RelevantIssuesActivity.class, nextStarted());
		// Fragment 0 is the similar questions tab; both tabs use the same list id, so the fragment
		// is chosen by index.
		ListView similar = (ListView) related.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.lvRelevant);
		waitUntil("similar questions", () -> rows(similar).size() == 2);
		assertEquals("冠心病支架术后还能运动吗？", text(rows(similar).get(0), R.id.rele_content));

		RadioGroup tabs = (RadioGroup) related.findViewById(R.id.circle_radioGroup);
		((RadioButton) tabs.getChildAt(1)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		ListView medicines = (ListView) related.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.lvRelevant);
		waitUntil("the medicines named in it", () -> rows(medicines).size() == 1);
		assertEquals("苯磺酸氨氯地平片", text(rows(medicines).get(0), R.id.medicine_name));
		clickRow(medicines, 0);
		Intent page = nextStarted();
		assertEquals(MedicineWebView.class.getName(), page.getComponent().getClassName());
		// The page URL travels inside the serializable HashMap under "data", not as the intent's
		// data Uri.
		assertEquals("http://api.drug-data.example:8081/ykhhtml/druginfo/index.html?ids=m1003",
				((HashMap<?, ?>) page.getSerializableExtra("data")).get("url"));
		// Opening the medicine must also add one click to the statistics section kept by Backend.
		waitUntil("the statistics point", () -> Backend.section("statistics").contains("\"yyjy_dianjiyaopin\":1"));
	}

	@Test
	public void deletedQuestionLeavesTheList() {
		logIn();
		MineQuizActivity quiz = open(MineQuizActivity.class);
		ListView list = (ListView) quiz.findViewById(R.id.lvMyQuestionsList);
		waitUntil("my questions", () -> rows(list).size() == 1);
		// The long click is called directly at position header count plus 0, with id 0.
		list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(0), list.getHeaderViewsCount(), 0);
		dialogTitled("提示").findViewById(R.id.button1).performClick();
		waitUntil("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Both must hold: no rows left and the empty-state view visible.
		waitUntil("the empty list", () -> rows(list).isEmpty() && quiz.findViewById(R.id.llNoMyQues).getVisibility() == View.VISIBLE);
	}

	@Test
	public void selectedQuestionMarksMedicinesThatLeadToTheirDetails() {
		Intent intent = new Intent();
		intent.putExtra("pid", "5001");
		intent.putExtra("type", "0");
		intent.putExtra("typeMedicine", "2");
		ChatActivity question = open(ChatActivity.class, intent);
		ListView list = (ListView) question.findViewById(R.id.lv_chat_content);
		// Row 0 is the question and row 1 the answer, whose text should carry the medicine mark.
		waitUntil("the conversation", () -> rows(list).size() == 2);
		TextView answer = (TextView) rows(list).get(1).findViewById(R.id.tv_chatcontent);
		assertEquals("王建国", text(rows(list).get(1), R.id.tv_name));
		ClickableSpan[] marks = ((Spanned) answer.getText()).getSpans(0, answer.length(), ClickableSpan.class);
		assertEquals(1, marks.length);
		marks[0].onClick(answer);

		ChatMedicineActivity medicines = open(ChatMedicineActivity.class, nextStarted());
		ListView found = (ListView) medicines.findViewById(R.id.lvRelevant);
		waitUntil("the medicines", () -> rows(found).size() == 1);
		assertEquals("硝苯地平控释片", text(rows(found).get(0), R.id.medicine_name));
		clickRow(found, 0);
		Intent page = nextStarted();
		MedicineWebView details = open(MedicineWebView.class, page);
		// The WebView is found in the decor view, and its last loaded URL must be the one for the
		// chosen medicine.
		assertEquals("http://api.drug-info.example:8081/ykhhtml/druginfo/index.html?ids=m1001", shadowOf(webView(details)).getLastLoadedUrl());
	}

	@Test
	public void healthCounsellingListsArticlesThatOpenTheirPage() {
		HealthCounseLingActivity counsel = open(HealthCounseLingActivity.class);
		ListView list = (ListView) counsel.findViewById(R.id.lv_health_message);
		// The test does not rely on the order of the three articles; the row is found by its title
		// instead.
		waitUntil("the articles", () -> rows(list).size() == 3);
		List<String> titles = new ArrayList<>();
		for (View row : rows(list))
			titles.add(text(row, R.id.counse_headline_tv));
		assertTrue(titles.contains("失眠别急着吃安眠药"));
		int at = titles.indexOf("胃不好的人怎么吃");
		clickRow(list, at);
		Intent article = nextStarted();
		assertEquals(ConsultViewActivity.class.getName(), article.getComponent().getClassName());
		HashMap<?, ?> data = (HashMap<?, ?>) article.getSerializableExtra("data");
		assertEquals("http://api.healthapp.example/healthtree-patient/sysmsg/adver/show/2.html", data.get("url"));
		// Fetching the page URL with no parameters and no headers must return the article's body
		// text.
		assertTrue(HttpRequestUtils.sendPost((String) data.get("url"), null, null).contains("少食多餐"));
	}

	@Test
	public void consultingADoctorAsksToLogInFirst() {
		ConsultDoctorActivity consult = open(ConsultDoctorActivity.class);
		click(consult, R.id.iv_consult_doctor_enter_meeting);
		// Before logging in, the button leads to the login screen.
		assertEquals(LogInActivity.class.getName(), nextStarted().getComponent().getClassName());

		logIn();
		consult = open(ConsultDoctorActivity.class);
		click(consult, R.id.iv_consult_doctor_enter_meeting);
		Intent free = nextStarted();
		assertEquals(FreeConsultationActivity.class.getName(), free.getComponent().getClassName());
		// After login, the data Uri's second path segment must be "group", and the consult screen
		// finishes itself.
		assertEquals("group", free.getData().getPathSegments().get(1));
		assertTrue(consult.isFinishing());
	}

	@Test
	public void picturesAndVoiceNotesTravelBothWays() throws Exception {
		logIn();
		startDataService();
		// the doctor sent a picture and a voice note earlier
		Backend.putSection("chatMessages", "[" + doctorRow("RC:ImgMsg", "\"imageThum\":\"" + base64(png(60, 40)) + "\",\"imageBigUrl\":\"placeholder.png\"")
				+ "," + doctorRow("RC:VcMsg", "\"voice\":\"" + base64(new byte[] {1, 2, 3}) + "\",\"voiceLenth\":\"2\"") + "]");
		OnlineChatActivity chat = openChatWith("2001");
		ConversationFragment conversation = conversation(chat);
		// The voice row shows its length, so "2\"" confirms the second row was read.
		waitUntil("the doctor's voice note", () -> shown(conversation).contains("[语音] 2\""));
		int pictures = 0;
		// Child 2 of a row is visible only for a picture, so exactly one of the two rows must
		// count.
		for (View row : rows(messageList(conversation)))
			if (((ViewGroup) row).getChildAt(2).getVisibility() == View.VISIBLE)
				pictures++;
		assertEquals(1, pictures);

		// the patient sends a picture chosen in the picker
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		java.nio.file.Files.write(picture.toPath(), png(300, 200));
		for (Button b : findAll(conversation.getView(), Button.class))
			if ("图片".contentEquals(b.getText()))
				b.performClick();
		// The picture button has to start the picker for a result; its intent is then used to send
		// the result back.
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
		ArrayList<String> chosen = new ArrayList<>();
		chosen.add(picture.getPath());
		// The picker returns a list of paths under EXTRA_RESULT, here a single one.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, chosen));
		// and a voice note
		File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.amr");
		java.nio.file.Files.write(voice.toPath(), new byte[] {9, 8, 7});
		// The voice note is sent through the fragment directly with a duration of 3, bypassing the
		// record button.
		conversation.sendMessage(VoiceMessage.obtain(Uri.fromFile(voice), 3));
		// A page size of 2 on page 1 is meant to hold the two newest rows, the patient's picture
		// and voice note; a voice length of 3 shows both have been stored.
		waitUntil("both kept by the server", () -> post("chat/getMessageHistory/6001.json?pageNum=1&pageSize=2", "type", "0").contains("\"voiceLenth\":\"3\""));
		String latest = post("chat/getMessageHistory/6001.json?pageNum=1&pageSize=2", "type", "0");
		assertTrue(latest.contains("\"classname\":\"RC:ImgMsg\""));
		// The server keeps the picture as the file Uri of the local copy.
		assertTrue(latest.contains("\"imageBigUrl\":\"" + Uri.fromFile(picture) + "\""));
		assertTrue(latest.contains("\"voice\":\"" + base64(new byte[] {9, 8, 7}) + "\""));
	}

	// ---- helpers

	private static byte[] png(int width, int height) {
		// An opaque ARGB_8888 bitmap of the given size, filled with one colour, encoded as PNG;
		// the quality argument is ignored for PNG, which is lossless.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF2E7D32);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String base64(byte[] data) {
		// The standard encoder with padding; for example, {1, 2, 3} gives "AQID".
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** A message of doctor 2001 in conversation 6001, as the server keeps it (fields given win). */
	private static String doctorRow(String classname, String fields) {
		// The caller's fields come last, after the defaults; two rows of the same classname would
		// share a messageId, and dateTime is the current time.
		return "{\"tId\":\"6001\",\"messageId\":\"" + classname.hashCode() + "\",\"classname\":\"" + classname
				+ "\",\"content\":\"\",\"fromUserId\":\"2001\",\"targetId\":\"10001\",\"dateTime\":\"" + System.currentTimeMillis()
				+ "\",\"extraStr\":\"\",\"keyWord\":\"\"," + fields + "}";
	}

	/** The chat with a doctor, opened as the doctor's page opens it. */
	private static OnlineChatActivity openChatWith(String doctorId) {
		return open(OnlineChatActivity.class, chatWith(doctorId));
	}

	/**
	 * The doctor id goes under "oppositeId" in a HashMap stored as the "data" extra, with FromType
	 * "1".
	 */
	private static Intent chatWith(String doctorId) {
		HashMap<String, String> data = new HashMap<>();
		data.put("oppositeId", doctorId);
		data.put("FromType", "1");
		return new Intent(RuntimeEnvironment.getApplication(), OnlineChatActivity.class).putExtra("data", data);
	}

	private static ConversationFragment conversation(OnlineChatActivity chat) {
		// The idle lets the fragment transaction commit, since before it the fragment may not yet
		// be in the manager.
		shadowOf(Looper.getMainLooper()).idle();
		return (ConversationFragment) chat.getSupportFragmentManager().findFragmentById(R.id.rc_content);
	}

	private static ListView messageList(ConversationFragment conversation) {
		// This is the first ListView in a depth-first walk of the fragment's views.
		return find(conversation.getView(), ListView.class);
	}

	/** The texts of the conversation's message rows. */
	private static List<String> shown(ConversationFragment conversation) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(messageList(conversation)))
			texts.add(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());
		return texts;
	}

	private static ClickableSpan[] marks(ConversationFragment conversation, String message) {
		for (View row : rows(messageList(conversation))) {
			CharSequence text = ((TextView) ((ViewGroup) row).getChildAt(1)).getText();
			if (text.toString().equals(message))
				return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
		}
		return new ClickableSpan[0];
	}

	private static void send(ConversationFragment conversation, String text) {
		// The text goes into the first EditText, and every button labelled with the send text is
		// clicked.
		find(conversation.getView(), EditText.class).setText(text);
		for (Button b : findAll(conversation.getView(), Button.class))
			if ("发送".contentEquals(b.getText()))
				b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A request of the app's back end with this device's headers; the answer's text. */
	private static String post(String path, String... params) {
		HashMap<String, String> map = new HashMap<>();
		// Parameters come in name and value pairs, so post(path, "type", "0") sends {type=0}; an
		// odd count fails on params[i + 1], and a repeated name keeps its last value.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		return HttpRequestUtils.sendPost("http://api.healthservice.example/healthtree-patient/" + path, map,
				BaseHttpTask.getHeaders(RuntimeEnvironment.getApplication()));
	}

	/** The rows of a list (its header and footer left out), as its adapter makes them. */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		if (list.getAdapter() == null)
			return rows;
		// With 1 header, 0 footers and an adapter count of 4, positions 1 to 3 are taken. Each
		// view is made fresh from a null convert view, so it is not the one on screen.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	private static void clickRow(ListView list, int row) {
		// Row indices skip the headers, so with one header, row 0 is clicked at position 1, using
		// the adapter's item id for that position.
		int position = list.getHeaderViewsCount() + row;
		list.performItemClick(rows(list).get(row), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int count(List<String> texts, String text) {
		int n = 0;
		for (String t : texts)
			if (t.equals(text))
				n++;
		return n;
	}

	private static android.webkit.WebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), android.webkit.WebView.class);
	}

	private static <T extends View> T find(View root, Class<T> type) {
		List<T> all = findAll(root, type);
		// The assertion fails with "no" and the type name when nothing matches; otherwise the
		// first match in depth-first preorder is returned.
		assertFalse("no " + type.getSimpleName(), all.isEmpty());
		return all.get(0);
	}

	private static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The root itself counts, then each child subtree in order, giving depth-first preorder.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
