/*
 * Completes a QQ or WeChat sign-in by binding a mobile number to the third-party profile passed in
 * the "data" extra. The int "type" extra picks the endpoint pair and the parameter name used for
 * the open id. Tapping the send button starts a countdown and asks the server to text a code.
 * Submitting posts the profile, mobile and code, then stores the returned token headers. It then
 * loads the user record, saves it with setUser and finishes with a success result.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.widget.TimeCountButton;

import java.util.HashMap;
import java.util.Map;

public class LogInPerfectActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Compared with the "type" extra to choose the verify and SMS URLs and to decide whether the
	 * open id is sent as "tencentId" or "openid".
	 */
	public static final int QQ = 1;
	public static final int WEIXIN = 2;
	/**
	 * Read only through getValueFormMap with defaults, so a missing "sex" sends "1" and other
	 * missing keys send empty strings.
	 */
	private HashMap<String, Object> data = null;
	private SharedPreferencesHelper helper;
	private EditText phone, msg;
	private TimeCountButton sendmsg;
	/**
	 * Stays -1 when the launching intent carries no "type", and onCreate then finishes before any
	 * view is bound.
	 */
	private int type = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			type = getIntent().getIntExtra("type", -1);
			if (type == -1) {
				finish();
			} else {
				setContentView(R.layout.activity_log_in_perfect);
				data = (HashMap<String, Object>) getIntent()
						.getSerializableExtra("data");
				helper = SharedPreferencesHelper.getInstance(this);
				phone = (EditText) findViewById(R.id.phone);
				msg = (EditText) findViewById(R.id.msg);
				sendmsg = (TimeCountButton) findViewById(R.id.sendmsg);
				findViewById(R.id.btnSubmit).setOnClickListener(this);
				sendmsg.setOnClickListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Read once before the switch because both buttons need it; being final, the anonymous
		// tasks capture the text as it was at click time.
		final String phoneStr = phone.getText().toString();
		switch (v.getId()) {
		case R.id.btnSubmit:
			final String msgV = msg.getText().toString();
			if (MethodUtils.isStringNull(phoneStr)) {
				phone.requestFocus();
				toast(R.string.phone_ts);
			} else if (MethodUtils.isStringNull(msgV)) {
				msg.requestFocus();
				toast("短信码不能为空!");
			} else {
				requestFactory.raiseRequest(new BaseHttpTask() {
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> row = new HashMap<String, String>();
						row.put("client", LogInPerfectActivity.this
								.getClientId());
						return row;
					}

					@Override
					public Map<String, ? extends Object> getParam() {
						HashMap<String, Object> row = new HashMap<>();
						row.put("sex", MethodUtils.getValueFormMap("sex", "1", data));
						row.put("nickname", MethodUtils.getValueFormMap(
								"nickname", "", data));
						row.put("headimgurl", MethodUtils.getValueFormMap(
								"headimgurl", "", data));
						// A type other than QQ or WEIXIN adds no id here, and getUrl below returns
						// an empty string.
						if (type == QQ) {
							row.put("tencentId", MethodUtils.getValueFormMap(
									"openid", "", data));
						} else if (type == WEIXIN) {
							row.put("openid", MethodUtils.getValueFormMap(
									"openid", "", data));
						}
						row.put("mobile", phoneStr);
						row.put("code", msgV);
						row.put("client", LogInPerfectActivity.this
								.getClientId());
						return row;
					}

					@Override
					public void onResponse(Object shs) {
						ShsResult result = (ShsResult) shs;
						if (result.isRet()) {
							Map<String, String> headers = new HashMap<String, String>();
							// The response data's string form becomes the "shstoken" header. It is
							// applied with setHeader and saved through the helper before
							// loadUserData is raised, so the user-info request follows the new
							// token.
							headers.put("shstoken", result.getData().toString());
							headers.put("client", LogInPerfectActivity.this
									.getClientId());
							setHeader(headers);
							helper.put(headers);
							loadUserData();
						}
					}

					@Override
					public String getUrl() {
						String url = "";
						if (type == QQ) {
							url = "https://api.patient-app.example/healthtree-patient/passport/tencent/verify.json";
						} else if (type == WEIXIN) {
							url = "https://api.patient-app.example/healthtree-patient/passport/wechat/verify.json";
						}
						return url;
					}
				});
			}
			break;

		case R.id.sendmsg:
			if (MethodUtils.isStringNull(phoneStr)) {
				phone.requestFocus();
				toast(R.string.phone_ts);
			} else {
				// The countdown starts before the reply arrives. A failed result calls endCount so
				// the user can request a new code without waiting the full 60 seconds.
				sendmsg.startCount(60);
				requestFactory.raiseRequest(new BaseHttpTask() {

					@Override
					public Map<String, ? extends Object> getParam() {
						HashMap<String, Object> row = new HashMap<>();
						row.put("mobile", phoneStr);
						return row;
					}

					@Override
					public void onResponse(Object shs) {
						ShsResult result = (ShsResult) shs;
						if (result.isRet()) {
							LogInPerfectActivity.this.toast("短信码发送成功,请耐心等候!");
						} else {
							sendmsg.endCount();
						}
					}

					@Override
					public String getUrl() {
						String url = "";
						if (type == QQ) {
							url = "https://api.patient-app.example/healthtree-patient/passport/tencent/mobile.json";
						} else if (type == WEIXIN) {
							url = "https://api.patient-app.example/healthtree-patient/passport/wechat/mobile.json";
						}
						return url;
					}
				});
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Prefixes the device string with "android " including the space, e.g. device info "abc" gives
	 * "android abc"; the same value is sent as both header and parameter.
	 */
	public String getClientId() {
		String value = "android ";
		String id = DeviceUniqueUtil.getDeviceUniqueInfo(this);
		return value + id;
	}

	/**
	 * 加载用户信息
	 */
	public void loadUserData() {
		requestFactory.raiseRequest(new BaseHttpTask() {

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet() && result.getData() != null) {
						HashMap<String, Object> row = (HashMap<String, Object>) result.getData();
						LogInPerfectActivity.this.setUser(row);
						// -1 is Activity.RESULT_OK, so the caller sees a successful sign-in only
						// after the user record has been stored.
						LogInPerfectActivity.this.setResult(-1);
						LogInPerfectActivity.this.finish();
					}
				}
			}

			@Override
			public int getHttpId() {
				return 10;
			}

			@Override
			public String getUrl() {
				return ConstantsValue.USER_INFO;
			}
		});
	}
}
