/*
 * Collects a phone number before a paid service from a doctor. onCreate reads the "data" map from
 * the intent. It closes the screen at once when the map is missing, lacks "balance" or has an
 * empty "mprice"; otherwise it shows the doctor's picture, name and per-use price. Tapping confirm
 * checks the number, stores it in the same map under "mobile" and forwards the whole map to
 * MyPayDetailsActivity with isFromType 0. The activity registers itself with
 * AppEngine.addPayActivity when it is created.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.toolbox.ImageUtils;

import java.util.HashMap;

public class BuyOnLineWritePhoneActivity extends BaseActivity {

	private Button btSubmit;
	private EditText etTel;
    private ImageView imgDocIcon;
    private TextView tvDocName;
    private TextView tvAccouBalan;
    private TextView tvServicePrice;
    private double mPriceServise;//服务费
    private double mPriceBalance;//余额
    private HashMap<String, Object> toMeData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppEngine.addPayActivity(this);
            setContentView(R.layout.activity_buy_online_write_phone);
            toMeData = (HashMap<String, Object>) this.getIntent().getSerializableExtra("data");
            // This guard runs before finView, which parses both values with Double.parseDouble.
            // The check requires a non-empty price but only the presence of the "balance" key, so
            // an unparsable value throws inside finView and is logged by the catch below.
            if(null==toMeData || !toMeData.containsKey("balance") ||
                    TextUtils.isEmpty((String)toMeData.get("mprice"))){
                finish();
                return;
            }
            finView();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void finView() {
        btSubmit = (Button) findViewById(R.id.btnConfirmPay);
        etTel = (EditText) findViewById(R.id.et_phone);
        imgDocIcon = (ImageView) this.findViewById(R.id.person_head);
        tvDocName = (TextView) this
                .findViewById(R.id.tv_my_doctor_buy_tel_name);
        tvServicePrice = (TextView) this
                .findViewById(R.id.tv_service_price);
        mPriceServise = Double.parseDouble((String)toMeData.get("mprice"));
        mPriceBalance = Double.parseDouble((String)toMeData.get("balance"));
        ImageUtils.loadImage(imgDocIcon,
                (String)toMeData.get("docIcon"),
                R.drawable.doctor);

        tvDocName.setText((String)toMeData.get("dname"));
        // Concatenating a double always adds a decimal part, so an mprice of "50" displays as
        // 50.0元/次.
        tvServicePrice.setText(mPriceServise + "元/次");

        btSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toPay();
            }
        });

    }
    private void toPay() {
        String phone = etTel.getText().toString().trim();
        if(TextUtils.isEmpty(phone)){
            toast("请输入您的电话号码");
            return;
        }
        // Only the length is checked: "138" is rejected, while any 11 or more characters pass even
        // if they are not digits.
        if(phone.length()<11){
            toast("请输入正确的电话号码");
            return;
        }
        // The number is written into toMeData itself, so a second tap overwrites the earlier value
        // before sending the map again.
        toMeData.put("mobile", phone);
        Intent intent = new Intent(BuyOnLineWritePhoneActivity.this, MyPayDetailsActivity.class);
        // 付款，传递必要的参数
        intent.putExtra("data", toMeData);
        intent.putExtra("isFromType", 0);
        startActivity(intent);
    }
}
