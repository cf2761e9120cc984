package com.jalriza.healthtree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalriza.healthtree.controller.MyVolley;
import com.jalriza.healthtree.service.RongYDataService;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.LogInActivity;

import io.rong.imkit.RCloudContext;
import io.rong.imlib.RongIMClient;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The back-end replacement for every test, and the waits that its answers need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	/** Seed accounts of the back-end replacement. */
	protected static final String PHONE = "13800000001";
	protected static final String PASSWORD = "abc12345";

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Before
	public void resetBackend() {
		Backend.reset();
	}

	/**
	 * AppEngine keeps the first Application of the process (one per process on a device); each test
	 * has a new one, so AppEngine.hasLogIn() would read the first test's settings.
	 */
	@Before
	public void bindAppEngineToThisTestsApp() throws Exception {
		java.lang.reflect.Field app = com.jalriza.healthtree.controller.AppEngine.class.getDeclaredField("mApplicationContext");
		app.setAccessible(true);
		app.set(null, RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean())
					return;
			} catch (IndexOutOfBoundsException e) {
				// a list is being refilled: look again
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until every request sent has been answered and its answer handled. */
	protected static void waitForAnswers() {
		waitUntil("the answers", () -> pendingRequests() == 0);
	}

	/** The requests sent and not yet answered. */
	protected static int pendingRequests() {
		int[] pending = new int[1];
		MyVolley.getRequestQueue().cancelAll(request -> {
			pending[0]++;
			return false;
		});
		return pending[0];
	}

	/** Makes the screen of this class the top of the task, as the app's update check asks the system. */
	protected static void onTop(Class<? extends Activity> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), screen);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** The next activity the app started, waiting for it. */
	protected static Intent nextStarted() {
		Intent[] next = new Intent[1];
		waitUntil("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String token() {
		return String.valueOf(SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).get("shstoken", ""));
	}

	/** Logs in through the app's own login screen with a seed account. */
	protected static void logIn() {
		LogInActivity login = open(LogInActivity.class);
		type(login, R.id.etPhone, PHONE);
		type(login, R.id.etPassword, PASSWORD);
		click(login, R.id.btnLogIn);
		waitUntil("the login", () -> !token().isEmpty() && login.isFinishing());
	}

	protected static RongIMClient client() {
		return RCloudContext.getInstance().getRongIMClient();
	}

	/** Runs the data service the login started: it connects nobody but names the chat's users. */
	protected static void startDataService() {
		Intent[] started = new Intent[1];
		waitUntil("the data service start", () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (i != null && RongYDataService.ServiceAction.equals(i.getAction()))
				started[0] = i;
			return started[0] != null;
		});
		Robolectric.buildService(RongYDataService.class, started[0]).create().startCommand(0, 1);
		waitUntil("the chat connection", () -> RCloudContext.getInstance().getCurrentConnStatus() == 0);
		waitUntil("the chat's user names", () -> RongYDataService.getUserInfoById("10001") != null);
	}

	/** The showing dialog whose title is the given text, or null. */
	protected static Dialog dialogTitled(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			android.widget.TextView tv = (android.widget.TextView) dialog.findViewById(R.id.title_message);
			if (dialog.isShowing() && tv != null && title.contentEquals(tv.getText()))
				return dialog;
		}
		return null;
	}
}
