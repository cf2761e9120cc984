/*
 * Shows an order taken from Intent extras and lets the user pick one of two payment buttons, then
 * starts MyHealthMealBuyService with a parameter map and a payment-type flag. The choice is kept
 * only in the buttons' selected state: tapping one selects it and clears the other, and tapping it
 * again clears it, so at most one is selected. Confirming with neither selected shows a toast and
 * stays on the page.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalriza.healthtree.R;

import java.util.HashMap;

public class MedicalServicePayActivity extends BaseActivity implements View.OnClickListener{

	private Button rbAlipay;
	private Button rbWechat;
	private TextView tvPayHide;
	private Button btSubmit;
	/**
	 * Raw extras read once in onCreate; any of them is null if the caller left it out, and they
	 * are passed on unchanged.
	 */
	private String nameStr, telStr, itemidStr, moneyStr, subjectStr, titleStr;
	private TextView tvAccouBalan;
	private TextView tvActualPrice;
	private TextView tvServicePrice;
	private TextView tvDocName;
	private HashMap<String, Object> toMeData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_service_pay);
		titleStr = getIntent().getStringExtra("title");
		nameStr = getIntent().getStringExtra("name");
		subjectStr = getIntent().getStringExtra("subject");
		telStr = getIntent().getStringExtra("tel");
		itemidStr = getIntent().getStringExtra("itemid");
		moneyStr = getIntent().getStringExtra("money");
		// findView must run first, because initData sets listeners on the buttons that findView
		// assigns.
		findView();
		initData();
	}

	/**
	 * 初始化布局
	 */
	private void findView() {
		tvDocName = (TextView) findViewById(R.id.tv_my_doctor_buy_tel_name);
		tvServicePrice = (TextView)findViewById(R.id.tv_service_price);
		tvActualPrice = (TextView) findViewById(R.id.actual_price_tv);
		btSubmit = (Button) findViewById(R.id.btnConfirmPay);
		rbAlipay = (Button)findViewById(R.id.rb_alipay_select);
		rbWechat = (Button)findViewById(R.id.rb_wechat_select);
		// The subject extra fills the doctor-name view, the title extra the service-price view,
		// and the money extra the actual-price view.
		tvDocName.setText(subjectStr);
		tvServicePrice.setText(titleStr);
		tvActualPrice.setText(moneyStr);
	}
	
	private void initData() {
		btSubmit.setOnClickListener(this);
		rbAlipay.setOnClickListener(this);
		rbWechat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirmPay:
			if (!rbWechat.isSelected() && !rbAlipay.isSelected()) {
				toast("请选择一种支付方式进行支付");
			} else {
				// Only one button can be selected here, so true means rbWechat and false means
				// rbAlipay.
				if (rbWechat.isSelected()) {
					startPayPage(true);
				} else {
					startPayPage(false);
				}
			}
			break;
		case R.id.rb_alipay_select:
			// Tapping an already selected button clears it, which can leave neither selected.
			if (rbAlipay.isSelected()) {
				rbAlipay.setSelected(false);
			} else {
				rbAlipay.setSelected(true);
				rbWechat.setSelected(false);
			}
			break;
		case R.id.rb_wechat_select:
			if (rbWechat.isSelected()) {
				rbWechat.setSelected(false);
			} else {
				rbWechat.setSelected(true);
				rbAlipay.setSelected(false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 启动支付页面
	 */
	private void startPayPage(Boolean isWxPay) {

		Intent intent = new Intent(this, MyHealthMealBuyService.class);
		// Fields this flow does not collect are sent as empty strings, while type is fixed to
		// "healthmeal" and balance to "false".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("subject", subjectStr);
		params.put("itemid", itemidStr);
		params.put("fee", moneyStr);
		params.put("type", "healthmeal");
		params.put("balance", String.valueOf(false));
		params.put("mobile", telStr);
		params.put("coupon","");
		params.put("imageBigUrls", "");
		params.put("imageThumUrls", "");
		params.put("diseaseDesc", "");//病情描述
		params.put("buyTime","");//就诊时间
		params.put("doctorId", "");
		params.put("name",nameStr);
		// HashMap is Serializable, so the whole map travels as one extra under
		// "buy_service_pay_page".
		intent.putExtra("buy_service_pay_page", params);
		intent.putExtra("payType", isWxPay);
		
		startActivity(intent);
	}
}
