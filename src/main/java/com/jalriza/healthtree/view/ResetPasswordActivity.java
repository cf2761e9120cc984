/*
 * Lets the user set a new password after phone verification, with the phone number and
 * verification code taken from the launching intent. One TextWatcher on both fields enables the
 * next button, and a click checks that the two entries match and pass MethodUtils.isFitPassword
 * before sending them with the phone and code. A successful reply clears the saved login and
 * returns to the login screen.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends BaseActivity {
	private EditText etResetPassword_1;
	private EditText etResetPassword_2;
	private Button btnResetPasswordNext;
	private String phone;
	private String veriCode;
	/**
	 * Shared by both fields; s is only the field being edited, so its length is tested here and
	 * enableButton then checks that neither field is empty.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Example: with "abcdef" in the first field and "a" in the second, an edit in the
			// first enables the button, while the next edit in the second, still one character,
			// disables it.
			if (s.length() >= 6) {
				enableButton();
			} else {
				btnResetPasswordNext.setEnabled(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		phone = this.getIntent().getStringExtra("phone");
		veriCode = this.getIntent().getStringExtra("veriCode");
		findViews();
		initViewData();
		addListener();
	}

	/**
	 * 
	 * 找到各控件
	 */
	private void findViews() {
		etResetPassword_1 = (EditText) findViewById(R.id.etResetPassword_1);
		etResetPassword_2 = (EditText) findViewById(R.id.etResetPassword_2);
		btnResetPasswordNext = (Button) findViewById(R.id.btnResetPasswordNext);
	}

	/**
	 * 
	 * 初始化控件的显示数据
	 */
	private void initViewData() {
		// Starts disabled until the watcher sees enough input.
		btnResetPasswordNext.setEnabled(false);
		etResetPassword_1.setHint(R.string.please_input_new_password);
		etResetPassword_2.setHint(R.string.please_confirm_new_password);
	}

	/**
	 * 
	 * 下一步可用
	 */
	private void enableButton() {
		if (TextUtils.isEmpty(etResetPassword_1.getText()) || TextUtils.isEmpty(etResetPassword_2.getText())) {
			btnResetPasswordNext.setEnabled(false);
		} else {
			btnResetPasswordNext.setEnabled(true);
		}
	}

	/**
	 * 
	 * 添加监听
	 */
	private void addListener() {
		etResetPassword_1.addTextChangedListener(watcher);
		etResetPassword_2.addTextChangedListener(watcher);

		btnResetPasswordNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String password_1 = etResetPassword_1.getText().toString();
				String password_2 = etResetPassword_2.getText().toString();
				// Equality is checked first, so mismatched entries never reach the password rule
				// check.
				if (password_1.equals(password_2)) {
					if (!MethodUtils.isFitPassword(password_1)) {
						showToastAtCenter(getString(R.string.pwd_ts));
						etResetPassword_1.requestFocus();
					} else {
						resetPassword(password_1);
					}
				} else {
					showToastAtCenter(getString(R.string.two_password_not_match));
				}
			}

		});
	}

	/**
	 * 
	 * 重置密码 请求网络
	 */
	private void resetPassword(final String password) {
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {

				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					// A failed result, or a reply that is not a ShsResult, shows no message here
					// and the screen stays open.
					if (result.isRet()) {
						showToastAtCenter(getString(R.string.password_reset_success));
						BaseActivity.clearLoginInfo(ResetPasswordActivity.this);

						Intent intent = new Intent(ResetPasswordActivity.this, LogInActivity.class);
						intent.putExtra("resetPassword", true);
						// CLEAR_TOP finishes any activities above an existing login screen in the
						// task; the intent also carries the resetPassword flag.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.patient-service.example/healthtree-patient/passport/reset.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				// Sends the intent's phone and verification code together with the new password.
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", phone);
				map.put("passwd", password);
				map.put("authcode", veriCode);
				return map;
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}
		});

	}

}
