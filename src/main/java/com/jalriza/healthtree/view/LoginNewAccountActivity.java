/*
 * Registers a new account by mobile number. The user first asks for an SMS code or a voice-call
 * code, then fills in the number, the code, a password and an optional invite code, and submits.
 * Each network call goes through requestFactory with an anonymous BaseHttpTask that supplies the
 * URL and parameters and handles the ShsResult in onResponse. A successful code request starts a
 * one-second countdown driven by the shared handler. It uses currentCountDown for the SMS button
 * and voiceCountDown for the voice link, and the handler tells the two apart by message what. A
 * successful registration saves the returned token and the client id as login headers and opens
 * LoginDataCollection.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.HashMap;
import java.util.Map;

public class LoginNewAccountActivity extends BaseActivity {

    private EditText etLoginNewAccountPassword;
    private EditText etLoginNewAccountName;
    private CheckBox cbLoginNewAccountAgreeProtocol;
    private EditText etRequestCode;
    private TextView getVoiceCode;
    private TextView tvProtocol;
    private CNavigationBar cnb_titlebar;

    private RelativeLayout rlVeriCode;
    private EditText etVeriCode;
    private Button btnGetVeriCode;
    private Button btnSubmit;

    // 跳到用户名注册
    private TextView tvUserNameRegister;

    /**
     * Seconds left before the SMS code button is enabled again. It is 0 when idle, is set to 60
     * after a successful code request, and is counted down by handler messages with what 0.
     */
    private int currentCountDown = 0;

    /**
     * Seconds left before the voice code link is enabled again, counted down by messages tagged
     * CURRENT_VOICE_COUNT_DOWN_TAG.
     */
    private int voiceCountDown = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_new_account);

        // Views must be looked up first, because initViewData and addListener dereference the
        // fields at once.
        findViews();
        initViewData();
        addListener();
    }

    private void initViewData() {
        etLoginNewAccountName.setHint(R.string.please_input_phone_number);
        etLoginNewAccountPassword.setHint(R.string.please_input_password);
        // The agreement box starts ticked, so the agreement check on submit fails only if the user
        // unticks it.
        cbLoginNewAccountAgreeProtocol.setChecked(true);
    }

    private void addListener() {
        tvProtocol.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginNewAccountActivity.this,
                        ShowProtocolActivity.class);
                startActivity(intent);
            }
        });

        btnSubmit.setOnClickListener(nextClickListener);
        // 获取验证码
        btnGetVeriCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The empty check runs on the raw text, and the trimmed value must then pass
                // MethodUtils.isPhone before any request is sent. On failure, focus goes back to
                // the number field.
                if (TextUtils.isEmpty(etLoginNewAccountName.getText())) {
                    showToastAtCenter("请输入手机号");
                } else {
                    String phone = etLoginNewAccountName.getText().toString()
                            .trim();
                    if (!MethodUtils.isPhone(phone)) {
                        showToastAtCenter(getString(R.string.phone_ts));
                        etLoginNewAccountName.requestFocus();
                    } else {
                        requestVeriCode(phone);
                    }
                }
            }
        });

        // 语音验证码
        getVoiceCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This runs the same checks as the SMS button but reports through toast instead of
                // a centred toast. A valid number requests a voice code.
                if (TextUtils.isEmpty(etLoginNewAccountName.getText())) {
                    toast(getString(R.string.please_input_phone_number));
                } else {
                    String phone = etLoginNewAccountName.getText().toString()
                            .trim();
                    if (!MethodUtils.isPhone(phone)) {
                        toast(getString(R.string.phone_ts));
                        etLoginNewAccountName.requestFocus();
                    } else {
                        getRegistVoiceCode(phone);
                    }
                }
            }
            
        });

        // 与用户名注册交互
        tvUserNameRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginNewAccountActivity.this,
                        LoginNewAccountByUserNameActivity.class);
                // Opens the user-name registration screen, started for a result with request code
                // 0.
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Asks the server to deliver the code by voice call, with the number both in the URL path and
     * as the mobile parameter. Only a ShsResult whose isRet is true disables and greys the voice
     * link and schedules the first countdown tick one second later. Any other response leaves the
     * link usable for another try.
     */
    private void getRegistVoiceCode(final String phone) {
        requestFactory.raiseRequest(true, new BaseHttpTask() {

            @Override
            public void onResponse(Object data) {
                if (data instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult)data;
                    if (shsResult.isRet()) {
                        getVoiceCode.setEnabled(false);
                        getVoiceCode
                                .setTextColor(getResources().getColor(R.color.base_gray_text_color));
                        voiceCountDown = 60;
                        handler.sendEmptyMessageDelayed(CURRENT_VOICE_COUNT_DOWN_TAG, 1000);
                    }
                }
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", phone);
                return params;
            }

            @Override
            public String getUrl() {
                return String
                        .format("http://api.patient-app.example/healthtree-patient/passport/register/voice/%s.json",
                                phone);
            }

        });
    }

    /**
     * Binds each field to its view in login_new_account. This is called once from onCreate, before
     * anything reads the fields.
     */
    private void findViews() {
        etLoginNewAccountPassword = (EditText)findViewById(R.id.etLoginNewAccountPassword);
        etLoginNewAccountName = (EditText)findViewById(R.id.etLoginNewAccountName);
        cbLoginNewAccountAgreeProtocol = (CheckBox)findViewById(R.id.cbLoginNewAccountAgreeProtocol);
        etRequestCode = (EditText)findViewById(R.id.etRequestCode);
        getVoiceCode = (TextView) findViewById(R.id.tv_voice_verification_code);
        tvProtocol = (TextView)findViewById(R.id.tvProtocol);
        cnb_titlebar = (CNavigationBar)findViewById(R.id.cnb_titlebar);

        rlVeriCode = (RelativeLayout)findViewById(R.id.rlVeriCode);
        etVeriCode = (EditText)findViewById(R.id.login_new_etVeriCode);
        btnGetVeriCode = (Button)findViewById(R.id.btnGetVeriCode);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        tvUserNameRegister = (TextView)findViewById(R.id.tvUserNameRegister);
    }

    /**
     * Requests an SMS code for the number. On a ShsResult whose isRet is true, the button is
     * disabled and currentCountDown is set to 60. The first tick after one second turns 60 into 59
     * and shows "重新发送 59". The sixtieth tick reaches 0, restores "获得验证码" and re-enables the
     * button, about 60 seconds in all.
     */
    private void requestVeriCode(final String phone) {
        requestFactory.raiseRequest(true, new BaseHttpTask() {
            @Override
            public void onResponse(Object data) {
                if (data instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult)data;
                    if (shsResult.isRet()) {
                        btnGetVeriCode.setEnabled(false);
                        currentCountDown = 60;
                        // Message what 0 stands for the SMS countdown; the handler treats every
                        // what other than CURRENT_VOICE_COUNT_DOWN_TAG that way.
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }

            @Override
            public boolean isCheckVersion() {
                return false;
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", phone);
                return params;
            }

            @Override
            public String getUrl() {
                return String
                        .format("http://api.patient-app.example/healthtree-patient/passport/register/%s.json",
                                phone);
            }
        });
    }

    /**
     * Fetches the current user's info from ConstantsValue.USER_INFO. On success with a non-null
     * payload, it stores the mobile from getUser_2 under preUsername before calling setUser with
     * the payload map. The stored value therefore comes from the user held before the update.
     */
    private void loadUserData() {
        requestFactory.raiseRequest(new BaseHttpTask() {

            @Override
            public int getHttpId() {
                return 10;
            }

            @Override
            public void onResponse(Object data) {
                if (data instanceof ShsResult) {
                    ShsResult result = (ShsResult)data;
                    if (result.isRet()) {
                        if (result.getData() != null) {
                            HashMap<String, Object> map = (HashMap<String, Object>)result.getData();
                            sharedHelper.put("preUsername", getUser_2()
                                    .getMobile());
                            setUser(map);
                        }
                    }
                }
            }

            @Override
            public String getUrl() {
                return ConstantsValue.USER_INFO;
            }

        });
    }

    /**
     * Checks run in this order: number, code and password must be non-empty, the agreement must be
     * ticked, then the number format via isMobile and the password via isFitPassword. Only the
     * first failure is shown, and registerNewAccount runs only when every check passes.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 验证用户名,密码,验证码
            if (TextUtils.isEmpty(etLoginNewAccountName.getText())) {
                showToastAtCenter("请输入手机号");
            } else if (TextUtils.isEmpty(etVeriCode.getText())) {
                showToastAtCenter("请输入验证码");
            } else if (TextUtils.isEmpty(etLoginNewAccountPassword.getText())) {
                showToastAtCenter("请输入密码");
            } else if (!cbLoginNewAccountAgreeProtocol.isChecked()) {
                showToastAtCenter("请阅读,并勾选同意\"康途网络使用协议\"");
            } else {

                String phone = etLoginNewAccountName.getText().toString()
                        .trim();
                // 验证码
                String veriCode = etVeriCode.getText().toString().trim();
                // 验证密码
                String password = etLoginNewAccountPassword.getText()
                        .toString().trim();

                // 验证手机号格式
                if (!MethodUtils.isMobile(phone)) {
                    showToastAtCenter(getString(R.string.phone_ts));
                    etLoginNewAccountName.requestFocus();
                } else if (!MethodUtils.isFitPassword(password)) {
                    // 验证密码
                    showToastAtCenter(getString(R.string.pwd_ts));
                    etLoginNewAccountPassword.requestFocus();
                } else {

                    // The invite code is optional: an empty field sends an empty string, and the
                    // inviteCode parameter is still included.
                    String requestCode = "";
                    if (!TextUtils.isEmpty(etRequestCode.getText())) {
                        requestCode = etRequestCode.getText().toString().trim();
                    }

                    // 可以注册了
                    registerNewAccount(phone, password, requestCode, veriCode);
                }
            }
        }
    };

    // 语音验证码倒计时标签
    private final int CURRENT_VOICE_COUNT_DOWN_TAG = 1;
    /**
     * One handler drives both countdowns. Each tick decrements the matching counter and reposts
     * itself one second later while the counter stays above zero; otherwise it restores the
     * control. Because the two counters are separate and keyed by message what, both countdowns
     * can run at once.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CURRENT_VOICE_COUNT_DOWN_TAG) {
                voiceCountDown--;
                if (voiceCountDown > 0) {
                    this.sendEmptyMessageDelayed(CURRENT_VOICE_COUNT_DOWN_TAG, 1000);
                } else {
                    // At zero, the voice link gets back the colour, label and enabled state that
                    // getRegistVoiceCode changed.
                    getVoiceCode.setTextColor(getResources().getColor(R.color.base_blue_v31));
                    getVoiceCode.setText(getString(R.string.voice_verification_code));
                    getVoiceCode.setEnabled(true);
                }
            } else {
                currentCountDown--;
                if (currentCountDown > 0) {
                    btnGetVeriCode.setText("重新发送 " + currentCountDown);
                    this.sendEmptyMessageDelayed(0, 1000);
                } else {
                    btnGetVeriCode.setText("获得验证码");
                    btnGetVeriCode.setEnabled(true);
                }
            }

        }
    };

    /**
     *  这里是数据注册
     * 
     * @param phone 手机号码
     * @param pwd 密码
     * @param inviteCode 邀请码
     * @param authCode 验证码
     */
    private void registerNewAccount(final String phone, final String pwd, final String inviteCode,
            final String authCode) {

        // Posts the registration with the number, password, invite code, SMS code and client id,
        // sending the client id as a header as well.
        requestFactory.raiseRequest(true, new BaseHttpTask() {

            @Override
            public boolean isCheckVersion() {
                return false;
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", phone);
                params.put("passwd", pwd);
                params.put("inviteCode", inviteCode);
                params.put("authcode", authCode);
                params.put("pathway", "nduo");
                params.put("client", getClientId());
                params.put("pathway", "nduo");
                return params;
            }

            @Override
            public void onResponse(Object data) {
                if (data instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult)data;
                    if (shsResult.isRet()) {

                        // On success, the ShsResult data is taken as the token string. It is kept
                        // together with the client id as request headers through setHeader and
                        // persisted through sharedHelper.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("shstoken", (String)shsResult.getData());
                        headers.put("client", getClientId());
                        setHeader(headers);

                        sharedHelper.put("preUsername", phone);
                        // 保存登录状态的参数
                        sharedHelper.put(headers);
                        Intent intent = new Intent(LoginNewAccountActivity.this,
                                LoginDataCollection.class);
                        // The token also reaches LoginDataCollection as the shstoken extra.
                        intent.putExtra("shstoken", (String)shsResult.getData());
                        startActivity(intent);
                    }
                }
            }

            @Override
            public String getUrl() {
                return "https://api.patient-app.example/healthtree-patient/passport/register/v2/auth.json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("client", getClientId());
                return headers;
            }
        });

        // This is written right after the request is raised, outside onResponse, so it does not
        // depend on the registration result.
        SharedPreferencesHelper.getInstance(mActivity).put("usernamephone", phone);
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown messages, so no tick touches this activity's views after it is
        // destroyed and the message queue stops referencing it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The client id is "android " followed by the device value from DeviceUniqueUtil, joined by
     * the prefix's trailing space. The same value goes into the registration parameters and
     * headers.
     */
    public String getClientId() {
        String clientId = "android ";
        String androidId = DeviceUniqueUtil.getDeviceUniqueInfo(this);
        return clientId + androidId;
    }
}
