/*
 * Form where a patient enters a real name and an optional detail text to send as a request to one
 * doctor. The doctor's id comes from an int extra on the launching Intent. onCreate throws before
 * inflating the layout if the Intent is missing or the id is absent. The title-bar click runs
 * checkInfo, which trims and stores both fields, and only then sendRequestToDoctor, whose getParam
 * reads those stored values. The numeric code in the response picks the toast, and the screen
 * closes whatever the outcome.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.HashMap;
import java.util.Map;

/**
 * 加号验证界面
 */
public class AddDoctorVerifyActivity extends BaseActivity {

    /**
     * These keys are also the request parameter names in getParam; KEY_DOC_ID is also the Intent
     * extra name read in onCreate.
     */
    public static final String KEY_DOC_ID = "doctorId";
    public static final String KEY_PATIENT_REAL_NAME = "patientName";
    public static final String KEY_PATIENT_DETAIL = "reason";
    private CNavigationBar cnb_titlebar;
    /** 真是姓名编辑框 */
    private EditText mEdtPatientName;
    /** 详情编辑框 */
    private EditText mEdtDetail;
    /** 病患名限制长度 */
    private static final int MAX_PATIENT_NAME_COUNT = 10;
    /** 详情限制长度 */
    private static final int MAX_DETAIL_COUNT = 500;
    /** 医生的id */
    private int mDocId = -1;
    /** 病患名字 */
    private String mPatientName = "";
    /** 详情 */
    private String mDetail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent paramIntent = getIntent();
        if (paramIntent == null) {
            throw new IllegalArgumentException("需要参数传递");
        }
        // -1 is the default for a missing extra, so an explicit id of -1 is rejected the same way
        // as an absent one.
        mDocId = paramIntent.getIntExtra(KEY_DOC_ID, -1);
        if (mDocId == -1) {
            throw new IllegalArgumentException("医生Id不合法");
        }
        setContentView(R.layout.add_doctor_verify);
        findViews();
        addListener();
    }

    /** 控件查找 */
    private void findViews() {
        cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
        mEdtPatientName = (EditText) findViewById(R.id.veri_patient_name);
        /** 设置了焦点，会让软键盘自动弹出 */
        mEdtPatientName.requestFocus();
        mEdtDetail = (EditText) findViewById(R.id.veri_detail);
    }

    private void addListener() {
        cnb_titlebar.setOnItemclickListner(4, 2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation must succeed first, so a request only goes out with fields that
                // checkInfo has just refreshed.
                if (checkInfo()) {
                    sendRequestToDoctor();
                }
            }

        });
    }

    /**
     * 检查用户填写的信息
     * @return 如果可以则true，否则false
     */
    private boolean checkInfo() {
        boolean result = false;
        // The trimmed value is stored in the field that getParam reads later. For example, "  Li
        // " becomes "Li", length 2, which passes; an 11-character name exceeds the limit of 10 and
        // is refused.
        mPatientName = mEdtPatientName.getText().toString().trim();
        if (TextUtils.isEmpty(mPatientName)) {
            toast(R.string.veri_real_name_warning);
            return result;
        } else {
            if (mPatientName.length() > MAX_PATIENT_NAME_COUNT) {
                String waring = getString(R.string.veri_real_name_over_limit_warning,
                        String.valueOf(MAX_PATIENT_NAME_COUNT));
                toast(waring);
                return result;
            }
        }
        // The detail may be empty; it is only capped at 500 characters after trimming.
        mDetail = mEdtDetail.getText().toString().trim();
        if (mDetail.length() > MAX_DETAIL_COUNT) {
            String waring = String.format(getString(R.string.veri_detail_warning),
                    String.valueOf(MAX_DETAIL_COUNT));
            toast(waring);
            return result;
        }
        // result is never set to true, so this returns true only when every check above has
        // passed.
        return !result;
    }

    /**
     * 发送请求到医生
     */
    @SuppressWarnings("boxing")
    private void sendRequestToDoctor() {
        requestFactory.raiseRequest(true, new BaseHttpTask() {

            @Override
            public void onResponse(Object paramResult) {
                // The failure text stays when the response is not an ShsResult, when ret is false,
                // or when the code is not 1, 2 or 3.
                int toastStrId = R.string.send_veri_to_doctor_failed;
                if (paramResult instanceof ShsResult) {
                    ShsResult ret = (ShsResult) paramResult;
                    if (ret.isRet()) {
                        // The data is cast to a String and parsed as an int; a non-numeric string
                        // throws here.
                        int backCode = Integer.valueOf((String) ret.getData());
                        switch (backCode) {
                        case 1:
                            // success
                            toastStrId = R.string.send_veri_to_doctor_success;
                            break;
                        case 3:
                            // repeated
                            toastStrId = R.string.send_veri_to_doctor_failed_repeat;
                            break;
                        case 2:
                            // has assciated
                            toastStrId = R.string.send_veri_to_doctor_failed_associated;
                            break;
                        default:
                            break;
                        }
                    }
                }
                toast(getString(toastStrId));
                // The screen closes after any response, so retrying means opening it again.
                finish();
            }

            @Override
            public String getUrl() {
                return "http://api.clinic-service.example/healthtree-patient/patient/apply/v3/insert.json";
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                Map<String, String> param = new HashMap<String, String>();
                param.put(KEY_DOC_ID, String.valueOf(mDocId));
                param.put(KEY_PATIENT_REAL_NAME, mPatientName);
                // An empty detail is left out of the parameters entirely.
                if (!TextUtils.isEmpty(mDetail)) {
                    param.put(KEY_PATIENT_DETAIL, mDetail);
                }
                return param;
            }
        });
    }
}
