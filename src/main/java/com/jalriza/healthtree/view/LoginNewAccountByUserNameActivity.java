/*
 * Registers a new account by user name, guarded by an image captcha instead of an SMS code. The
 * device client id is computed first in onCreate and reused as the uuid both when fetching the
 * captcha image and when submitting, so the same value goes with both requests. One click listener
 * routes taps on submit, on the captcha image (to reload it) and on the protocol link. Submission
 * runs local checks before posting the registration. Success stores the returned token as login
 * headers and opens LoginDataCollection.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *  用户名注册界面
 * 
 */
public class LoginNewAccountByUserNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText etAccountName;
    private EditText etVeriCode;
    private ImageView ivVerificationCode;
    private EditText etPassword;
    private EditText etInviteCode;
    private Button btnSubmit;
    private CheckBox cbLoginNewAccountAgreeProtocol;
    private TextView tvProtocol;
    /**
     * Cached client id, set in onCreate before the layout is inflated; the captcha URL and the
     * registration parameters read it.
     */
    private String androidId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initViewData, which loads the captcha from androidId. If androidId
        // were still null, the string concatenation would put uuid=null into the URL.
        androidId = getClientId();
        setContentView(R.layout.activity_login_by_username);

        findViews();
        addListeners();
        initViewData();
    }

    private void initViewData() {
        cbLoginNewAccountAgreeProtocol.setChecked(true);
        loadVeriCodeImage();
    }

    /**
     * Same format as on the phone registration screen: "android " followed by the device value.
     */
    public String getClientId() {
        String clientId = "android ";
        String androidId = DeviceUniqueUtil.getDeviceUniqueInfo(this);
        return clientId + androidId;
    }
    
    /**
     *  这里是加载验证图片的
     * 
     */
    private void loadVeriCodeImage() {
        String urlString = "http://api.patient-app.example/healthtree-patient/traffic/achieveValidateCode.json?uuid="+androidId;
        // Memory and disk caching are off, so every call, including a tap on the image, downloads
        // a fresh captcha instead of showing a stored one. The placeholder drawable covers
        // loading, an empty URL and failure.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_pic_pic)
                .showImageForEmptyUri(R.drawable.default_pic_pic)
                .showImageOnFail(R.drawable.default_pic_pic)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageUtils.loadImage(urlString, 1, ivVerificationCode, options);
    
    }

    private void addListeners() {
        btnSubmit.setOnClickListener(this);
        ivVerificationCode.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
    }

    private void findViews() {
        etAccountName = (EditText)findViewById(R.id.etAccountName);
        etVeriCode = (EditText)findViewById(R.id.etVeriCode);
        ivVerificationCode = (ImageView)findViewById(R.id.ivVerificationCode);
        etPassword = (EditText)findViewById(R.id.etPassword);
        etInviteCode = (EditText)findViewById(R.id.etInviteCode);
        cbLoginNewAccountAgreeProtocol = (CheckBox)findViewById(R.id.cbLoginNewAccountAgreeProtocol);
        tvProtocol = (TextView)findViewById(R.id.tvProtocol);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id; addListeners registered this listener on three of them.
        switch (v.getId()) {
            case R.id.btnSubmit:
                // 提交
                onSubmitClick();
                break;
            case R.id.ivVerificationCode:
                // 点击图片验证码
                loadVeriCodeImage();
                break;
            case R.id.tvProtocol:
                Intent intent = new Intent(this, ShowProtocolActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     *  这里是检查各种内容是否合格的
     * 
     */
    private void onSubmitClick() {
        // 验证用户名,密码,验证码
        if (TextUtils.isEmpty(etAccountName.getText())) {
            showToastAtCenter("请输入用户名");
        } else if (TextUtils.isEmpty(etVeriCode.getText())) {
            showToastAtCenter("请输入验证码");
        } else if (TextUtils.isEmpty(etPassword.getText())) {
            showToastAtCenter("请输入密码");
        } else if (!cbLoginNewAccountAgreeProtocol.isChecked()) {
            showToastAtCenter("请阅读,并勾选同意\"康途网络使用协议\"");
        } else {
            String userName = etAccountName.getText().toString().trim();
            String veriCode = etVeriCode.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            // 验证用户名长度
            if (userName != null && userName.length() >= 4 && userName.length() <= 30) {

                // 不满足
                if (!MethodUtils.fixUserNameRules(userName)) {
                    showToastAtCenter("用户名只能由英文字母、数字、下划线组成");
                    etAccountName.requestFocus();
                } else {
                    // An all-digit name is rejected here even after passing the rules check above,
                    // because at least one letter is required.
                    if (MethodUtils.isAllNumber(userName)) {
                        showToastAtCenter("用户名请至少包含一个英文字母");
                        etAccountName.requestFocus();
                    } else if (!MethodUtils.isFitPassword(password)) {
                        // 验证密码
                        showToastAtCenter(getString(R.string.pwd_ts));
                        etPassword.requestFocus();
                    } else {
                        // The invite code is optional; an empty field sends an empty string.
                        String requestCode = "";
                        if (!TextUtils.isEmpty(etInviteCode.getText())) {
                            requestCode = etInviteCode.getText().toString().trim();
                        }
                        registerNewAccount(userName, password, requestCode, veriCode);
                    }
                }
            } else {
                showToastAtCenter("请输入4-30位的用户名");
                etAccountName.requestFocus();
            }
        }

    }

    /**
     *  用户名注册新用户
     * 
     * @param userName
     * @param password
     * @param inviteCode
     * @param authCode
     */
    private void registerNewAccount(final String userName, final String password,
            final String inviteCode, final String authCode) {
        // Posts uuid, userName, password, validateCode (the captcha text) and inviteCode, with
        // isCache and isCheckVersion both overridden to false.
        requestFactory.raiseRequest(true, new BaseHttpTask() {

            @Override
            public boolean isCache() {
                return false;
            }

            @Override
            public boolean isCheckVersion() {
                return false;
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("uuid", androidId);
                paramMap.put("userName", userName);
                paramMap.put("password", password);
                paramMap.put("validateCode", authCode);
                paramMap.put("inviteCode", inviteCode);
                return paramMap;
            }

            @Override
            public void onResponse(Object data) {
                if (data instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult)data;
                    if (shsResult.isRet()) {

                        // On success, the returned data is treated as the token string. It is
                        // saved with the client id as headers, both through setHeader and through
                        // sharedHelper.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("shstoken", (String)shsResult.getData());
                        headers.put("client", getClientId());
                        setHeader(headers);

                        // The user name fills both preUsername and usernamephone, and only after a
                        // successful response.
                        sharedHelper.put("preUsername", userName);
                        sharedHelper.put("usernamephone", userName);
                        // 保存登录状态的参数
                        sharedHelper.put(headers);
                        Intent intent = new Intent(LoginNewAccountByUserNameActivity.this,
                                LoginDataCollection.class);
                        intent.putExtra("shstoken", (String)shsResult.getData());
                        startActivity(intent);
                    }
                }
            }

            @Override
            public String getUrl() {
                return "https://api.patient-app.example/healthtree-patient/traffic/registerWithUsername.json";
            }
        });
    }

}
