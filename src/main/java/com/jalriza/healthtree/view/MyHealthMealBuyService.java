package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.LogUtil;
import com.jalriza.healthtree.wxapi.WXPayEntryActivity;
import com.jalriza.healthtree.wxpay.WxPayServise;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay page for a health meal chosen in MedicalServicePayActivity ("buy_service_pay_page" params,
 * "payType" true for WeChat). Like MyDoctorBuyService it posts the order to the back end's Alipay
 * or WeChat pay page, which answers through postSysData. A paid order opens
 * MyMedicalServicesActivity.
 */
public class MyHealthMealBuyService extends PayPageActivity implements WXPayEntryActivity.WxPayResultListenr {
	private boolean isWxPay = false;// 是否是微信支付
	private WxPayServise mWxPayServise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("buy_service_pay_page");
		isWxPay = getIntent().getBooleanExtra("payType", false);
		if (isWxPay) {
			mWxPayServise = new WxPayServise(this);
			WXPayEntryActivity.setWxPayResultListenr(this);
			postToPayPage(ConstantsValue.WXPAY_URL, params);
		} else {
			postToPayPage(ConstantsValue.ALIPAY_URL, params);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isWxPay) {
			WXPayEntryActivity.setWxPayResultListenr(null);
		}
	}

	/**
	 * Called by the pay page with {"result":bool,"message":str,"orderNo":str}. For WeChat a true
	 * result only means the order was made: "message" is its prepay id, and the order counts as
	 * paid once WeChat reports it in sendPayResult.
	 */
	@JavascriptInterface
	public void postSysData(final String message) {
		LogUtil.showLog(message);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jobj = new JSONObject(message);
					String ms = jobj.getString("message");
					if (jobj.getBoolean("result")) {
						if (isWxPay) {// 微信支付
							mWxPayServise.sendWxPay(ms);
							showDialogIfon();
						} else {
							paySucceeded();
						}
					} else {
						toast(ms);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void sendPayResult(int result) {
		if (result == 0) {
			paySucceeded();
		} else {
			toast("支付中断");
			finish();
		}
	}

	private void paySucceeded() {
		toast("支付成功");
		startActivity(new Intent(this, MyMedicalServicesActivity.class));
		finish();
	}

	private void showDialogIfon() {
		DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					finish();
				}
			}
		};
		DialogUtils.showDialog(this, "", "请在微信客户端完成支付，如需放弃支付，请点击返回", "返回", "", listen, listen);
	}
}
