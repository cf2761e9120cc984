/*
 * Exercises RequestFactory under Robolectric: a refused login, a token replaced by a second login,
 * a request made with no network, and a cached list that is still answered from the cache once the
 * network drops. Each test builds a BaseHttpTask through the task helpers, whose onResponse
 * appends every ShsResult to a list, so the tests count and inspect answers in arrival order.
 * Connectivity is cut by setting the shadow ConnectivityManager's active network to null.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.LogInActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules of RequestFactory that every screen rests on. */
public class NetworkTest extends AppTestSupport {

	@Test
	public void failedAnswerShowsTheServersMessageAndKeepsNoToken() {
		LogInActivity login = open(LogInActivity.class);
		type(login, R.id.etPhone, PHONE);
		type(login, R.id.etPassword, "wrong123");
		click(login, R.id.btnLogIn);
		// The refusal arrives asynchronously, so the test polls until some toast exists before
		// reading its text; the empty token afterwards shows that the failed answer stored
		// nothing.
		waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", token());
	}

	@Test
	public void loginElsewhereSendsBackToLogin() {
		logIn();
		String first = token();
		logIn();
		// this device still holds the token that the second login replaced
		SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).put("shstoken", first);
		// Empties the map that getHeaders hands back, so the next request cannot carry the second
		// login's header and has to use the stale token just stored.
		BaseHttpTask.getHeaders(RuntimeEnvironment.getApplication()).clear();
		List<ShsResult> answers = new ArrayList<ShsResult>();
		new RequestFactory(open(LogInActivity.class)).raiseRequest(false,
				task(answers, "https://api.clinic-service.example/healthtree-patient/account/get.json"));
		waitUntil("the answer", () -> !answers.isEmpty());
		// After the first answer the test also waits for any later ones, so the size check proves
		// the stale token brings exactly one answer, with the repeated-login code.
		waitForAnswers();
		assertEquals(1, answers.size());
		assertEquals(RequestFactory.ERROR_CODE_REPETITION_LOGIN, answers.get(0).getErrcode());

		HomeActivity home = open(HomeActivity.class);
		// Opening the home screen brings up the re-login prompt. Confirming it with button1 must
		// start the login screen, empty the stored token and leave the home screen running.
		waitUntil("the re-login prompt", () -> dialogTitled("提示") != null);
		Dialog prompt = dialogTitled("提示");
		prompt.findViewById(R.id.button1).performClick();
		assertEquals(LogInActivity.class.getName(), nextStartedAfter(HomeActivity.class));
		assertEquals("", token());
		assertFalse(home.isFinishing());
	}

	@Test
	public void withoutNetworkNothingIsSentAndTheUserIsTold() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the request stops before sending, so the error answer and the
		// toast are checked at once, with no waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		LogInActivity login = open(LogInActivity.class);
		List<ShsResult> answers = new ArrayList<ShsResult>();
		new RequestFactory(login).raiseRequest(false, true, task(answers));
		assertEquals(1, answers.size());
		assertEquals(RequestFactory.ERROR_CODE_WEB, answers.get(0).getErrcode());
		assertEquals("无法连接网络，请检查网络后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cachedAnswerComesFirstAndSurvivesLosingTheNetwork() {
		LogInActivity login = open(LogInActivity.class);
		List<ShsResult> answers = new ArrayList<ShsResult>();
		new RequestFactory(login).raiseRequest(false, true, task(answers));
		waitUntil("the answer", () -> answers.size() == 1);
		assertTrue(answers.get(0).isRet());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The same cached request now answers twice and synchronously: first the answer kept from
		// the earlier call, with its data, then the network error, which makes three answers in
		// all.
		new RequestFactory(login).raiseRequest(false, true, task(answers));
		assertEquals(3, answers.size());
		assertTrue("the cached answer", answers.get(1).isRet());
		assertNotNull(answers.get(1).getData());
		assertEquals(RequestFactory.ERROR_CODE_WEB, answers.get(2).getErrcode());
	}

	/** The advert list, cached as the app caches its lists. */
	private static BaseHttpTask task(final List<ShsResult> answers) {
		BaseHttpTask task = task(answers, "http://api.clinic-service.example/healthtree-patient/advert/getList.json");
		task.setCache(true);
		return task;
	}

	/** A request of this url whose answers go to the list. */
	private static BaseHttpTask task(final List<ShsResult> answers, final String url) {
		return new BaseHttpTask() {
			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public void onResponse(Object shs) {
				answers.add((ShsResult) shs);
			}
		};
	}

	/**
	 * Takes started intents until one is not of the skipped class and returns its class name, so
	 * starts of the home screen itself cannot hide the login screen.
	 */
	private static String nextStartedAfter(Class<?> skipped) {
		String name;
		do {
			name = nextStarted().getComponent().getClassName();
		} while (name.equals(skipped.getName()));
		return name;
	}
}
