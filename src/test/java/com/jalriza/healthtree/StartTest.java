/*
 * Robolectric tests that drive the app's start flow. On first run the welcome screen hands off to
 * the guide; once the guide's last page stores that it was shown, the welcome screen goes to home
 * instead. Home swaps the fragment in its center container for each tab. A newer version in the
 * stub back end's upgrade section brings up an update prompt. Tests share state through the
 * preferences helper and the stub Backend.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.NagtiveActivity;
import com.jalriza.healthtree.view.WelComeActivity;
import com.jalriza.healthtree.view.fragment.HealthSaidFragment;
import com.jalriza.healthtree.view.fragment.MessageCenterFragment;
import com.jalriza.healthtree.view.fragment.MsgReminderFragment;
import com.jalriza.healthtree.view.fragment.MyDoctorFragment;
import com.jalriza.healthtree.view.fragment.PersonalInfoFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** The start: start page, guide, home with its tabs, and the update prompt. */
public class StartTest extends AppTestSupport {

	/**
	 * The app's preferences for the Robolectric application, read to check what the screens
	 * stored.
	 */
	private SharedPreferencesHelper prefs() {
		return SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstRunFetchesStartPageThenShowsGuide() {
		open(WelComeActivity.class);
		assertEquals(NagtiveActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The image and its version arrive in the background, so both are polled; welcomeKey
		// defaults to 0, so an unset key keeps failing until 1 is stored.
		waitUntil("the start page image", () -> new File(AppEngine.WELCOME_PATH, "welcome.jpg").exists());
		waitUntil("the start page version", () -> Integer.valueOf(1).equals(prefs().get("welcomeKey", 0)));
	}

	@Test
	public void guideLeadsHomeAndIsNotShownAgain() {
		NagtiveActivity guide = open(NagtiveActivity.class);
		((android.support.v4.view.ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(4);
		guide.findViewById(R.id.guide_home).performClick();
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Default true means this passes only if the guide really wrote false under ISSHOWEDNAG.
		assertEquals(false, prefs().get(NagtiveActivity.ISSHOWEDNAG, true));

		// With that flag stored, reopening the welcome screen must start home, not the guide.
		open(WelComeActivity.class);
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void homeShowsEachTabsFragment() {
		ActivityController<HomeActivity> shown = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = shown.get();
		assertTrue(current(home) instanceof MsgReminderFragment);
		click(home, R.id.tab_health_record);
		assertTrue(current(home) instanceof HealthSaidFragment);
		click(home, R.id.tab_person_info);
		assertTrue(current(home) instanceof PersonalInfoFragment);

		// my doctors and messages ask for a login first
		click(home, R.id.tab_my_doctor);
		assertEquals(LogInActivity.class.getName(), nextStarted().getComponent().getClassName());
		// After logging in, the same tab click must show its fragment instead of the login screen.
		logIn();
		click(home, R.id.tab_my_doctor);
		assertTrue(current(home) instanceof MyDoctorFragment);
		click(home, R.id.tab_my_message);
		assertTrue(current(home) instanceof MessageCenterFragment);

		// coming back from my questions shows the personal tab
		shown.newIntent(new Intent(home, HomeActivity.class).putExtra("index", 4));
		// Fragment changes caused by the new intent wait on the main looper, so it is idled before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(home) instanceof PersonalInfoFragment);
	}

	@Test
	public void newerVersionBringsUpTheUpdatePrompt() {
		// Version 2.0 is what makes the prompt appear; the detail entry is the text checked in the
		// dialog's message below.
		Backend.putSection("upgrade", "{\"version\":\"2.0\",\"updatelevel\":1,\"detail\":[\"新功能\"],\"file\":\"placeholder.png\"}");
		logIn();
		onTop(HomeActivity.class);

		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.tab_health_record);
		// The prompt comes from a background check, so it is polled by its title until it shows.
		waitUntil("the update prompt", () -> dialogTitled("更新提示") != null);
		Dialog prompt = dialogTitled("更新提示");
		assertTrue(((TextView) prompt.findViewById(R.id.message)).getText().toString().contains("新功能"));
		// Clicking button1 should start a download; the test waits for any file in the app's
		// download folder, then expects the dialog closed.
		prompt.findViewById(R.id.button1).performClick();
		waitUntil("the download", () -> new File(com.jalriza.healthtree.toolbox.FileUtils.getAppDownloadPath(RuntimeEnvironment.getApplication())).list().length > 0);
		assertFalse(prompt.isShowing());
	}

	@Test
	public void aNewerPatchVersionIsOfferedToo() {
		// Version 1.0.1 checks that a rise in the last number alone is also treated as newer.
		Backend.putSection("upgrade", "{\"version\":\"1.0.1\",\"updatelevel\":1,\"detail\":[\"修复\"],\"file\":\"placeholder.png\"}");
		logIn();
		onTop(HomeActivity.class);

		click(open(HomeActivity.class), R.id.tab_health_record);
		waitUntil("the update prompt", () -> dialogTitled("更新提示") != null);
	}

	/**
	 * The tab's fragment is whatever sits in the center container; findFragmentById gives null
	 * when none is attached, which fails each instanceof check.
	 */
	private static Fragment current(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.center);
	}
}
