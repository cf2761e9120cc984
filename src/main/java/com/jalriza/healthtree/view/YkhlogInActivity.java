/*
 * Logs in with a partner-app account in two chained requests. logIn sends the credentials in an
 * HTTP Basic Authorization header along with a device client id. On a ret response it stores the
 * returned token as "shstoken" with that client id and then calls loadUserData. loadUserData
 * stores the user and returns RESULT_OK. The phone and password fields are shared state: the click
 * handler fills them before logIn, and getHeaders reads them when the request is built.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.Base64Utils;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 药快好账号登录: logs in with an account of the partner app (ConstantsValue.LOG_IN_YKH), stores the
 * token and the user, and answers RESULT_OK to LogInActivity.
 */
public class YkhlogInActivity extends BaseActivity {

	private EditText etPhone;
	private EditText etPassword;
	/**
	 * Captured on click and read later by the login request's getHeaders.
	 */
	private String phone;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ykh_log_in);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etPassword = (EditText) findViewById(R.id.etPassword);
		findViewById(R.id.btnLogIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone = etPhone.getText().toString();
				password = etPassword.getText().toString();
				// The input is not trimmed, so text made only of spaces passes these checks; the
				// phone is checked before the password.
				if (TextUtils.isEmpty(phone)) {
					toast("请输入用户名或手机号码");
				} else if (TextUtils.isEmpty(password)) {
					toast("请输入密码");
				} else {
					logIn();
				}
			}
		});
	}

	private String getClientId() {
		// Used both for the login header and for the stored headers, so both requests carry the
		// same id.
		return "android " + DeviceUniqueUtil.getDeviceUniqueInfo(this);
	}

	private void logIn() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public String getUrl() {
				return ConstantsValue.LOG_IN_YKH;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				// Base64 of "phone:password", using the bytes in the platform's default charset.
				headers.put("Authorization", "Basic " + new String(Base64Utils.encode((phone + ":" + password).getBytes())));
				headers.put("client", getClientId());
				return headers;
			}

			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					Map<String, String> headers = new HashMap<String, String>();
					// On success the data is taken to be the token string itself.
					headers.put("shstoken", (String) result.getData());
					headers.put("client", getClientId());
					setHeader(headers);
					// setHeader and the stored copy are both in place before loadUserData raises
					// the user-info request.
					sharedHelper.put(headers);
					loadUserData();
				}
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}
		});
	}

	private void loadUserData() {
		requestFactory.raiseRequest(new BaseHttpTask() {
			@Override
			public String getUrl() {
				return ConstantsValue.USER_INFO;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				// If this fails, the screen stays open even though the token has already been
				// stored.
				if (result.isRet() && result.getData() != null) {
					setUser((HashMap<String, Object>) result.getData());
					setResult(Activity.RESULT_OK);
					finish();
				}
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}
		});
	}
}
