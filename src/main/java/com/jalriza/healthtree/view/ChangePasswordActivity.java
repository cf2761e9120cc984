/*
 * Lets the user change their password. The button listener copies the three fields into state and
 * checks them in order: old password present, new password present, confirmation matching, new
 * differing from old, and both passing isFitPassword. Only when all checks pass does it call
 * changePassword, which sends both values through requestFactory. The HTTP task reads the stored
 * fields when it builds its parameters, and on a successful ShsResult it shows a toast and closes
 * the page.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码页面
 * 
 */
public class ChangePasswordActivity extends BaseActivity {
	private EditText etOldPassword;
	private EditText etNewPassword1;
	private EditText etNewPassword2;
	private Button ibChangePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		findViews();
		addListener();
	}

	private void addListener() {
		ibChangePassword.setOnClickListener(listener);
	}

	private void findViews() {
		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etNewPassword1 = (EditText) findViewById(R.id.etNewPassword1);
		etNewPassword2 = (EditText) findViewById(R.id.etNewPassword2);
		ibChangePassword = (Button) findViewById(R.id.ibChangePassword);
	}
	/**
	 * Held as fields so the anonymous task in changePassword can read them in getParam; each click
	 * overwrites them.
	 */
	private String oldPassword;
	private String newPassword;
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			oldPassword = etOldPassword.getText().toString();
			newPassword = etNewPassword1.getText().toString();
			String newPassword2 = etNewPassword2.getText().toString();
			if (TextUtils.isEmpty(oldPassword)) {
				Toast.makeText(ChangePasswordActivity.this,
						"请输入原始密码", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (TextUtils.isEmpty(newPassword)) {
				Toast.makeText(ChangePasswordActivity.this,
						"请输入新密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty confirmation is rejected with the same mismatch message as a differing one.
			if (TextUtils.isEmpty(newPassword2)
					|| !newPassword.equals(newPassword2)) {
				Toast.makeText(ChangePasswordActivity.this,
						"您所输入的新密码不一致,请重新输入", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Checks run in order and each failure stops there; for example, old "abc123" and new
			// "abc123" only show the "same password" toast and send nothing.
			if(newPassword.equals(oldPassword)){
				Toast.makeText(ChangePasswordActivity.this,
						"您所输入的新密码和原始密码相同,无需更改.",Toast.LENGTH_SHORT).show();
			}else if(!MethodUtils.isFitPassword(oldPassword)){
				toast("原始密码为6~16位字母数字");
				etOldPassword.requestFocus();
			}else if(!MethodUtils.isFitPassword(newPassword)){
				toast("密码为6~16位字母数字");
				etNewPassword1.requestFocus();
			}else{
				changePassword();
			}
		}
	};

	private void changePassword() {
		BaseHttpTask call = new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					// When ret is false, or the response is not a ShsResult, nothing is shown and
					// the page stays open.
					if (result.isRet()) {
						Toast.makeText(ChangePasswordActivity.this,
										"密码修改成功", Toast.LENGTH_SHORT)
								.show();
						ChangePasswordActivity.this.finish();
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.health-service.example/healthtree-patient/patient/update.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String,String> params = new HashMap<String, String>();
				// The new password goes under "passwd" and the current one under "oldpwd".
				params.put("passwd", newPassword);
				params.put("oldpwd", oldPassword);
				return params;
			}
		};
		requestFactory.raiseRequest(call);
	}
}
