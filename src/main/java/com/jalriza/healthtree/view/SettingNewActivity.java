/*
 * Builds the settings screen and sends each row's click through onClick to another screen or to
 * one of two server requests. The password and logout rows appear only when the user was logged in
 * at creation. checkUpdate reads the server's newest version and either shows a toast or asks
 * requestFactory for the update prompt. logout clears the stored login, tells the static listener
 * and closes the screen, so setLogoutListener has to be called before a logout for the listener to
 * hear of it.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;

/**
 * 设置: about, privacy, password, update check and logout. After logging out the registered
 * listener (the home screen) takes the user to the login page.
 */
public class SettingNewActivity extends BaseActivity implements View.OnClickListener {

	/** Told when the user has logged out here. */
	public interface Logout {
		void logout();
	}

	/**
	 * Static, so one listener serves every instance of this screen; while it is null, logging out
	 * only clears the login and closes.
	 */
	private static Logout logoutListener;

	public static void setLogoutListener(Logout listener) {
		logoutListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_new);
		// Read once in onCreate; the two rows do not change if the login state changes while the
		// screen stays open.
		boolean logIn = AppEngine.hasLogIn();
		findViewById(R.id.setting_center_password).setVisibility(logIn ? View.VISIBLE : View.GONE);
		findViewById(R.id.setting_center_logout).setVisibility(logIn ? View.VISIBLE : View.GONE);
		// Hidden rows get the listener too, but GONE views take no clicks.
		for (int id : new int[] { R.id.setting_center_aboutUs, R.id.setting_center_privacy,
				R.id.setting_center_password, R.id.setting_center_check, R.id.setting_center_logout }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_center_aboutUs:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.setting_center_privacy:
			startActivity(new Intent(this, PrivacySetting.class));
			break;
		case R.id.setting_center_password:
			startActivity(new Intent(this, ChangePasswordActivity.class));
			break;
		case R.id.setting_center_check:
			checkUpdate();
			break;
		case R.id.setting_center_logout:
			logout();
			break;
		default:
			break;
		}
	}

	/** Asks for the newest version and brings up the update prompt when it is newer than this one. */
	private void checkUpdate() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public String getUrl() {
				return ConstantsValue.APP_UPDATE_INFO;
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				// Nothing happens, not even a toast, when ret is false or data is not a HashMap.
				if (result.isRet() && result.getData() instanceof HashMap) {
					HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
					// A missing "version" falls back to "0". A compareVersion result of zero or
					// less counts as "not newer" and only shows the up-to-date toast.
					String newest = MethodUtils.getValueFormMap("version", "0", data);
					if (RequestFactory.compareVersion(newest, getVersionName(mActivity)) <= 0) {
						toast("当前已是最新版本");
					} else {
						// "updatelevel" defaults to "1"; a value that is not an integer makes
						// Integer.valueOf throw NumberFormatException inside this callback.
						requestFactory.showUpdatePrompt(newest, Integer.valueOf(MethodUtils.getValueFormMap("updatelevel", "1", data)));
					}
				}
			}
		});
	}

	private void logout() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public String getUrl() {
				return "http://api.health-service.example/healthtree-patient/passport/logout.json";
			}

			@Override
			public void onResponse(Object shs) {
				// Runs for any response that is delivered, whatever its ret flag. The local login
				// is cleared before the listener is told, so the listener already sees the
				// logged-out state; finish comes last.
				clearLoginInfo(mActivity);
				if (logoutListener != null) {
					logoutListener.logout();
				}
				finish();
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}
		});
	}
}
