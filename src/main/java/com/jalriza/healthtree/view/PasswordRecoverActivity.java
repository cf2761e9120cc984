/*
 * Lets a user reset a password by proving control of a phone number, with an SMS or voice code.
 * requestVeriCode and getForgetVoiceCode each ask the server to send a code and, on success,
 * disable their own control and start a 60-second countdown. Both countdowns run on one Handler,
 * which tells them apart by the message's what value. checkVeriCode sends phone and code to be
 * checked and, when the server accepts, opens ResetPasswordActivity with both as extras. onDestroy
 * drops pending ticks so none runs after the screen is gone.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;
import java.util.Map;

public class PasswordRecoverActivity extends BaseActivity {
	/**
	 * One listener serves the three views wired in addListeners, dispatching on view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnGetVeriCode:
				requestVeriCode();
				break;
			case R.id.btnNext:
				checkVeriCode();
				break;
			case R.id.tv_voice_verification_code:// 语音验证码
				// The voice path validates here: an empty field and a malformed number get
				// different toasts, and focus returns to the phone field only for the latter.
				if (TextUtils.isEmpty(etPhoneNumber.getText())) {
					toast(getString(R.string.please_input_phone_number));
					return;
				}
				String phone = etPhoneNumber.getText().toString().trim();
				if (!MethodUtils.isPhone(phone)) {
					toast(getString(R.string.phone_ts));
					etPhoneNumber.requestFocus();
					return;
				}
				getForgetVoiceCode(phone);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Counter for the SMS countdown. Starting it resets it to 60.
	 */
	private int currentCountDown = 0;
	/**
	 * Counter for the voice countdown. Starting it resets it to 60.
	 */
	private int currentVoiceCountDown = 0;
	/**
	 * Message what for voice ticks; SMS ticks use 0, and the handler treats any what other than
	 * this one as an SMS tick.
	 */
	private final int CURRENT_VOICE_COUNT_DOWN_TAG = 1;
	// Layout Views
	private Button btnNext;
	private EditText etPhoneNumber;
	private EditText etVeriCode;
	private Button btnGetVeriCode;
	private TextView getVoiceCode; // 语音验证

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_recover);
		findViews();
		addListeners();
	}

	private void findViews() {
		btnNext = (Button) findViewById(R.id.btnNext);
		etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		etVeriCode = (EditText) findViewById(R.id.etVeriCode);
		btnGetVeriCode = (Button) findViewById(R.id.btnGetVeriCode);
		getVoiceCode = (TextView) findViewById(R.id.tv_voice_verification_code);
	}

	private void addListeners() {
		btnNext.setOnClickListener(listener);
		btnGetVeriCode.setOnClickListener(listener);
		getVoiceCode.setOnClickListener(listener);
	}

	private void checkVeriCode() {
		final String phone = getPhoneNumber(etPhoneNumber);
		// getPhoneNumber returns null for an empty field, so empty and malformed numbers get the
		// same toast.
		if (phone == null || !MethodUtils.isPhone(phone)) {
			toast("请输入正确的手机号码");
			return;
		}

		final String veriCode = getPhoneNumber(etVeriCode);
		// Only emptiness is checked; length and content are left to the server.
		if (veriCode == null) {
			toast("请输入验证码");
			return;
		}

		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", phone);
				params.put("type", "101");
				params.put("code", veriCode);
				return params;

			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}

			@Override
			public String getUrl() {
				return "https://api.patientapp.example/healthtree-patient/passport/checkCode.json";
			}

			@Override
			public void onResponse(Object shs) {
				// A response that is not an ShsResult, or a failed result, keeps the user here
				// with no message from this code.
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						Intent intent = new Intent(PasswordRecoverActivity.this, ResetPasswordActivity.class);
						intent.putExtra("phone", phone);
						intent.putExtra("veriCode", veriCode);
						startActivity(intent);
					}
				}
			}
		});

	}

	/** 获取输入框内容，去掉首尾空格 */
	private String getPhoneNumber(EditText editText) {
		// Returns null for an empty field and trimmed text otherwise, e.g. " 138 " becomes "138";
		// a field of only spaces passes isEmpty and yields "".
		return TextUtils.isEmpty(editText.getText()) ? null : editText.getText().toString().trim();
	}

	private void requestVeriCode() {
		final String phone = getPhoneNumber(etPhoneNumber);
		// On an invalid number a centred toast is shown and no request is made.
		if (!MethodUtils.isPhone(phone)) {
			showToastAtCenter(getString(R.string.phone_ts));
			return;
		}

		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public String getUrl() {
				// The phone goes both into the URL path and into the "mobile" parameter.
				return "https://api.patientapp.example/healthtree-patient/passport/reset/" + phone + ".json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", phone);
				return params;
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						// The button is disabled only once the server confirms, so a failed
						// request leaves it usable for another try.
						btnGetVeriCode.setEnabled(false);
						// First tick comes a second later and drops the count to 59, showing "重新发送
						// 59"; the 60th tick reaches 0, restores the label and re-enables the
						// button.
						currentCountDown = 60;
						handler.sendEmptyMessageDelayed(0, 1000);
					}
				}
			}
		});

	}

	/**
	 * Created during construction on the main thread, so the no-argument Handler uses its Looper
	 * and may touch views; both countdown chains share it, and each reschedules only its own what,
	 * so they can run at the same time.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == CURRENT_VOICE_COUNT_DOWN_TAG) {
				currentVoiceCountDown--;
				// Unlike the SMS branch, the voice text is not updated each tick; only the final
				// tick restores colour, text and enabled state.
				if (currentVoiceCountDown > 0) {
					sendEmptyMessageDelayed(CURRENT_VOICE_COUNT_DOWN_TAG, 1000);
				} else {
					getVoiceCode.setTextColor(getResources().getColor(R.color.base_blue_v31));
					getVoiceCode.setText(getString(R.string.voice_verification_code));
					getVoiceCode.setEnabled(true);
				}
			} else {
				currentCountDown--;
				if (currentCountDown > 0) {
					btnGetVeriCode.setText("重新发送 " + currentCountDown);
					sendEmptyMessageDelayed(0, 1000);
				} else {
					btnGetVeriCode.setText("获得验证码");
					btnGetVeriCode.setEnabled(true);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes both countdown chains; otherwise delayed ticks would still fire and touch views
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 找回密码获取语音验证码
	 */
	private void getForgetVoiceCode(final String phone) {
		// Unlike the SMS request, isCheckVersion is not overridden here, so BaseHttpTask's own
		// setting applies.
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public String getUrl() {
				return String.format("https://api.patientapp.example/healthtree-patient/passport/reset/voice/%s.json", phone);
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", phone);
				return params;
			}

			@Override
			public void onResponse(Object respObject) {
				if (respObject instanceof ShsResult) {
					ShsResult result = (ShsResult) respObject;
					if (result.isRet()) {
						// Disabled and greyed only on success; the handler's last voice tick
						// restores the base_blue_v31 colour and enables it again.
						getVoiceCode.setEnabled(false);
						getVoiceCode.setTextColor(getResources().getColor(R.color.base_gray_text_color));
						currentVoiceCountDown = 60;
						handler.sendEmptyMessageDelayed(CURRENT_VOICE_COUNT_DOWN_TAG, 1000);
					}
				}
			}
		});

	}

}
