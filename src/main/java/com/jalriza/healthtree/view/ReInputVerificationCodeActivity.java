/*
 * Small screen with two buttons that both close it; the first one also shows a toast saying the
 * verification code has been sent. When a screen started from here returns result code 10, that
 * code is passed on to this screen's own caller.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalriza.healthtree.R;

/**
 * 重新输入验证码
 * 
 */
public class ReInputVerificationCodeActivity extends BaseActivity {

    private Button btnReSendVerificationCodeReSend; // 重新发送验证码
    private Button btnReSendVerificationCodeClose; // 关闭当前界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.re_send_verification_code);
        btnReSendVerificationCodeReSend = (Button) findViewById(R.id.btnReSendVerificationCodeResend);
        btnReSendVerificationCodeClose = (Button) findViewById(R.id.btnReSendVerificationCodeClose);

        btnReSendVerificationCodeReSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Toast.makeText(ReInputVerificationCodeActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        btnReSendVerificationCodeClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 10 from a screen started here is passed up unchanged and this screen closes
        // too, so a chain of such screens can unwind in one step.
        if (resultCode == 10) {
            setResult(10);
            finish();
        }
    }

}
