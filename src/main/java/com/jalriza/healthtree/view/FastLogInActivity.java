/*
 * Runs a login screen where the user asks for a one-time code by SMS or voice call, then submits
 * phone and code. Both code requests start a one-second countdown on the shared handler that keeps
 * their control disabled. The SMS countdown uses message what 0 and the voice countdown uses
 * CURRENT_VOICE_COUNT_DOWN_TAG. A successful login chains asynchronous steps in order: save the
 * returned session header, fetch user info, fetch a chat token, then connect RongIM. Each step
 * runs only if the previous response reports success, and the screen moves to LogInActivity only
 * from the RongIM connect callbacks.
 */
package com.jalriza.healthtree.view;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

public class FastLogInActivity extends BaseActivity {
    private EditText etPhone; // 电话号码
    private EditText etVeriCode; // 验证码
    private Button btnGetVeriCode; // 获取验证码
    private Button btnLogIn; // 登录按钮
    /**
     * Countdown of the SMS button. The voice-code link keeps its own count in
     * currentVoiceCountDown, so starting one does not change the other's remaining count.
     */
    private int currentCountDown = 0;
    private int currentVoiceCountDown = 0;
    private TextView getVoiceCode;
    /**
     * Message what value for voice ticks; SMS ticks use 0, so the handler tells the two countdowns
     * apart by this number alone.
     */
    private final int CURRENT_VOICE_COUNT_DOWN_TAG = 1;
    /**
     * Read from the launching intent in onCreate, defaulting to true when the extra is absent.
     */
    private boolean firstLogIn; // 是否是第一次登录
    /**
     * Preferences store that receives the phone number and session header after a successful
     * login.
     */
    private SharedPreferencesHelper helper;
    /**
     * One listener is shared by the SMS button, the login button and the voice link, and it
     * dispatches on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btnGetVeriCode:
                    getVeriCode();
                    break;

                case R.id.btnLogIn:
                    logIn();
                    break;
                case R.id.tv_voice_verification_code:
                    // The voice path validates inline: an empty field and a number rejected by
                    // MethodUtils.isPhone each show a toast, and only a valid trimmed number
                    // reaches the request.
                    if (TextUtils.isEmpty(etPhone.getText())) {
                        toast(getString(R.string.please_input_phone_number));
                    } else {
                        String phone = etPhone.getText().toString().trim();
                        if (!MethodUtils.isPhone(phone)) {
                            toast(getString(R.string.phone_ts));
                            etPhone.requestFocus();
                        } else {
                            getLogintVoiceCode(phone);
                        }
                    }
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_log_in);
        firstLogIn = getIntent().getBooleanExtra("firstLogIn",true);
        helper = SharedPreferencesHelper.getInstance(this);
        // Views must be looked up before addListeners, otherwise the listener setters would run on
        // null fields.
        findViewsById();
        addListeners();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so the handler no longer updates views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void addListeners () {
        btnGetVeriCode.setOnClickListener(onClickListener);
        btnLogIn.setOnClickListener(onClickListener);
        getVoiceCode.setOnClickListener(onClickListener);
    }

    /**
     * Same checks as the voice path, but with centered toasts; only a number that passes isPhone
     * reaches requestVeriCode.
     */
    private void getVeriCode () {
        if (TextUtils.isEmpty(etPhone.getText())) {
            showToastAtCenter("请输入手机号");
        }else {
            String phone = etPhone.getText().toString().trim();
            if (!MethodUtils.isPhone(phone)) {
                showToastAtCenter(getString(R.string.phone_ts));
                etPhone.requestFocus();
            } else {
                requestVeriCode(phone);
            }
        }
    }

    /**
     * Checks the empty phone first, then the empty code, then the phone format, so one message
     * shows per tap; the code's own format is not checked here.
     */
    private void logIn () {
        if (TextUtils.isEmpty(etPhone.getText())) {
            showToastAtCenter("请输入手机号");
        } else if (TextUtils.isEmpty(etVeriCode.getText())){
            showToastAtCenter("请输入验证码");
        }else {
            String phone = etPhone.getText().toString().trim();
            String veriCode = etVeriCode.getText().toString().trim();
            if (!MethodUtils.isPhone(phone)) {
                showToastAtCenter(getString(R.string.phone_ts));
                etPhone.requestFocus();
            } else {
                fastLogInByPhone(phone,veriCode);
            }
        }
    }
    
    /**
     * On success the response data is taken as the session token string. It and the client id
     * become the request header through setHeader and are saved to preferences, with the phone
     * saved under preUsername. loadUserData then starts the next step.
     */
    private void fastLogInByPhone (final String phone,final String code) {
        BaseHttpTask task = new BaseHttpTask() {
            @Override
            public void onResponse(Object response) {
                if (response instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult) response;
                    if (shsResult.isRet()) {
                        String shstoken = (String) shsResult.getData();
                        Map<String,String> head = new HashMap<>();
                        head.put("shstoken", shstoken);
                        head.put("client", getClientId());
                        setHeader(head);
                        helper.put("preUsername",phone);
                        helper.put(head);
                        loadUserData();
                    }
                }

            }

            @Override
            public String getUrl() {
                return "https://api.patient-app.example/healthtree-patient/passport/dynamic/login.json";
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                // The server receives the phone as mobile and the typed code as authcode.
                Map<String,String> params = new HashMap<>();
                params.put("mobile",phone);
                params.put("authcode",code);
                return params;
            }
        };
        requestFactory.raiseRequest(task);
    }


    /**
     * Prefixes the device info with "android " including the trailing space, so device info X
     * yields "android X".
     */
    public String getClientId(){
        String common = "android ";
        String uniqueInfo = DeviceUniqueUtil.getDeviceUniqueInfo(this);
        return common+uniqueInfo;
    }

    private void findViewsById(){
        etPhone = (EditText) findViewById(R.id.etPhone);
        etVeriCode = (EditText) findViewById(R.id.etVeriCode);
        btnGetVeriCode = (Button) findViewById(R.id.btnGetVeriCode);
        getVoiceCode = (TextView) findViewById(R.id.tv_voice_verification_code);
        btnLogIn = (Button) findViewById(R.id.btnLogIn);
    }

    /**
     * 重新获取验证码
     */
    private void requestVeriCode(final String phone){
        requestFactory.raiseRequest(true, new BaseHttpTask() {
            @Override
            public String getUrl() {
                // The phone appears both in the URL path and as the mobile parameter.
                return String.format("https://api.patient-app.example/healthtree-patient/passport/dynamic/%s.json",phone);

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
            public void onResponse(Object response) {
                if (response instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult) response;
                    if (shsResult.isRet()) {
                        // Disabling the button and setting 60 before posting the first tick means
                        // the handler shows 59 one second later. It re-enables the button when the
                        // count reaches 0, about 60 seconds after success.
                        btnGetVeriCode.setEnabled(false);
                        currentCountDown = 60;
                        handler.sendEmptyMessageDelayed(0,1000);
                    }
                }
            }
        });
    }

    /**
     * Each tick decrements one counter and reposts itself one second later while that count stays
     * above zero, so each countdown is a chain of single delayed messages.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Voice ticks change no text while counting; at zero they restore the blue color and
            // the label and re-enable the link.
            if (msg.what == CURRENT_VOICE_COUNT_DOWN_TAG) {
                currentVoiceCountDown--;
                if (currentVoiceCountDown > 0) {
                    sendEmptyMessageDelayed(CURRENT_VOICE_COUNT_DOWN_TAG,1000);
                } else {
                    getVoiceCode.setTextColor(getResources().getColor(R.color.base_blue_v31));
                    getVoiceCode.setText(getString(R.string.voice_verification_code));
                    getVoiceCode.setEnabled(true);
                }
            } else {
                // Trace from 60: ticks show "重新发送 59" down to "重新发送 1", and the tick that reaches
                // 0 restores the original label instead of showing 0.
                currentCountDown--;
                if (currentCountDown > 0) {
                    btnGetVeriCode.setText("重新发送 "+currentCountDown);
                    sendEmptyMessageDelayed(0,1000);
                } else {
                    btnGetVeriCode.setText("获取验证码");
                    btnGetVeriCode.setEnabled(true);
                }
            }


        }

    };

    /**
     * Fetches the user profile with http id 10. A successful, non-null data map is stored through
     * setUser before loginServer, which reads the id back with getUser_2.
     */
    public void loadUserData() {
        BaseHttpTask task = new BaseHttpTask() {
            @Override
            public int getHttpId() {
                return 10;
            }

            @Override
            public String getUrl() {
                return ConstantsValue.USER_INFO;
            }

            @Override
            public void onResponse(Object response) {

                if (response instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult) response;
                    if (shsResult.isRet() && shsResult.getData() != null) {
                        HashMap<String, Object> values = (HashMap<String, Object>) shsResult.getData();
                        setUser(values);
                        loginServer();
                    }
                }

            }

            @Override
            public boolean isCheckVersion() {
                return false;
            }
        };
        requestFactory.raiseRequest(task);
    }

    public void loginServer() {
        try {
            // Cancels notification id 0; failures here are caught on their own so they do not stop
            // the server login below.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // log in message server
            final String userId = this.getUser_2().getId();
            if (RCloudContext.getInstance() != null && RCloudContext.getInstance().getCurrentConnStatus() == 0){
                LogUtils.showLog("rongyun already init,no need to re init");
            }
            // start rong yun message data service
            Intent intentDataS = new Intent("com.jalriza.healthtree.service.RongYDataService");
            // Starts the message data service by its action, limited to this app's own package,
            // before the token request returns.
            intentDataS.setPackage(getPackageName());
            startService(intentDataS);

            // The user id is placed in the query string of the chat token request.
            String chatTokenUrl = String.format("https://api.patient-app.example/healthtree-patient/chat/token.json?id=%s", userId);
            BaseHttpTask rongTokenTask = new BaseHttpTask() {
                @Override
                public String getUrl() {
                    return chatTokenUrl;
                }

                @Override
                public void onResponse(Object response) {
                    ShsResult shsResult = (ShsResult) response;
                    if (shsResult.isRet()) {
                        HashMap<String, Object> values = (HashMap<String, Object>) shsResult.getData();
                        // A missing token key yields the empty default, which loginRongY then
                        // ignores.
                        String token = MethodUtils.getValueFormMap("token", "", values);
                        loginRongY(token);
                    }
                }
            };
            requestFactory.raiseRequest(rongTokenTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void loginRongY (String token) {
        try {
            // A null or empty token skips storing, connecting and navigation.
            if (token != null && (!token.equals(""))) {
                // sharedHelper, inherited from the base activity, keeps the token under rongToken.
                sharedHelper.put("rongToken", token);

                // The progress dialog shown here is dismissed in both connect callbacks.
                ProgressDialogUtils.showProgressDialog(this);
                RongIM.connect(token, new RongIMClient.ConnectCallback() {
                    @Override
                    public void onSuccess(String s) {
                        Log.e("rong", "Login successfully.");
                        ProgressDialogUtils.dismissProgressDialog();

                        logInSuccessJumpToOtherPage();
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        Log.e("rong", "Login failed.");
                        ProgressDialogUtils.dismissProgressDialog();

                        // The error path navigates the same way as success, so a failed chat
                        // connection still leaves the login screen.
                        logInSuccessJumpToOtherPage();
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录成功跳转到其它页面
     */
    private void logInSuccessJumpToOtherPage () {
        // CLEAR_TOP brings an existing LogInActivity forward and removes activities above it, and
        // finish closes this screen as well.
        Intent intent = new Intent(this,LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Mirrors requestVeriCode for voice: the phone goes in both the URL and the mobile parameter.
     */
    private void getLogintVoiceCode(final String phone){

        requestFactory.raiseRequest(true, new BaseHttpTask() {
            @Override
            public String getUrl() {
                return String.format("https://api.patient-app.example/healthtree-patient/passport/voice/%s.json",phone);

            }

            @Override
            public Map<String, ? extends Object> getParam() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", phone);
                return params;
            }

            @Override
            public void onResponse(Object shsResult) {
                if (shsResult instanceof ShsResult) {
                    ShsResult shsData = (ShsResult) shsResult;
                    if (shsData.isRet()) {
                        // On success the link is greyed out and disabled, and the voice counter
                        // starts at 60 with tag-1 ticks, apart from the SMS counter.
                        getVoiceCode.setEnabled(false);
                        getVoiceCode.setTextColor(getResources().getColor(R.color.base_gray_text_color));
                        currentVoiceCountDown = 60;
                        handler.sendEmptyMessageDelayed(CURRENT_VOICE_COUNT_DOWN_TAG,1000);
                    }

                }

            }
        });
    }

}
