/*
 * Shows a payment page for a purchased service in a WebView and sends the user on once payment
 * succeeds. onCreate merges request headers into the parameter map from the intent, URL-encodes it
 * as a form body and posts it to the WeChat or Alipay page, chosen by the payType extra. The page
 * reports back through postSysData over the "myandroid" bridge. For Alipay this leads straight to
 * a lookup of the new consultation; for WeChat it starts the WeChat payment and waits for
 * sendPayResult, parking the order number and type in AppEngine. Both paths end in a check that
 * birthday, name and sex are filled, and then open the screen for the service type. toOtherData
 * carries data across these asynchronous steps, and most responses clear and refill it.
 */
package com.jalriza.healthtree.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.LogUtil;
import com.jalriza.healthtree.wxapi.WXPayEntryActivity;
import com.jalriza.healthtree.wxpay.WxPayServise;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 功能描述： 购买服务支付页
 */
public class MyDoctorBuyService extends BaseActivity implements WXPayEntryActivity.WxPayResultListenr {
	private MyDoctorBuyService mMyDoctorBuyService;
	private WebView wvBuyService;
	/**
	 * Read from the payType extra and defaulting to false, so the Alipay page is used unless the
	 * caller asks for WeChat.
	 */
	private Boolean isWxPay = false;// 是否是微信支付
	private ProgressDialog loadDialog;
	private HashMap<String, String> params;
	private WxPayServise mWxPayServise;
	/**
	 * 支付成功后跳转下一页时传的值
	 */
	private HashMap<String, Object> toOtherData = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with AppEngine; after a successful purchase, both routing methods call
		// AppEngine.destroyPayActivity.
		AppEngine.addPayActivity(MyDoctorBuyService.this);
		params = (HashMap<String, String>) getIntent().getSerializableExtra("buy_service_pay_page");
		isWxPay = getIntent().getBooleanExtra("payType", false);
		// 设置各种头部访问参数
		params.putAll(BaseHttpTask.getHeaders(this));
		LogUtil.showLog(params.toString());
		Set<String> keySet = params.keySet();
		Iterator<String> iterator = keySet.iterator();
		StringBuilder data = new StringBuilder();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// Each pair is encoded as UTF-8 form data, for example fee=30&, so the Chinese subject
			// is sent as %XX escapes.
			data.append(encodeParam(key)).append("=").append(encodeParam(String.valueOf(params.get(key)))).append("&");
		}
		// Assumes at least one pair was written; on an empty map the builder is empty and
		// deleteCharAt throws.
		data.deleteCharAt(data.length() - 1);// 删掉末尾的字符&
		LogUtil.showLog(data.toString());
		setContentView(R.layout.buy_service);
		wvBuyService = (WebView) findViewById(R.id.wvBuyService);
		WebSettings settings = wvBuyService.getSettings();
		settings.setJavaScriptEnabled(true);
		// The page calls postSysData through this name, which is why that method carries
		// @JavascriptInterface.
		wvBuyService.addJavascriptInterface(MyDoctorBuyService.this, "myandroid");
		wvBuyService.setWebViewClient(new MyWebViewClient());
		wvBuyService.setWebChromeClient(new MyWebChromeClient());
		if (isWxPay) {
			wvBuyService.postUrl(requestFactory.getUrl("https://api.payservice.example/healthtree-patient/wxpay/api.html"), EncodingUtils.getBytes(data.toString(), "base64"));
		} else {
			wvBuyService.postUrl(requestFactory.getUrl("https://api.payservice.example/healthtree-patient/alipay/api.html"), EncodingUtils.getBytes(data.toString(), "base64"));
		}

		if (isWxPay) {
			// Created only for WeChat, because postSysData's WeChat branch and sendPayResult
			// depend on it and on the registered listener.
			mWxPayServise = new WxPayServise(MyDoctorBuyService.this);
			WXPayEntryActivity.setWxPayResultListenr(MyDoctorBuyService.this);
		}
	}

	/**
	 * If UTF-8 encoding fails, the value is sent unencoded.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@JavascriptInterface
	public void postSysData(String message) {
		LogUtil.showLog(message);
		try {
			// The page's JSON needs "message" and "result", plus "orderNo" on success. A missing
			// key throws JSONException, which is only printed, and the page stays open.
			JSONObject jobj = new JSONObject(message);
			String ms = jobj.getString("message");
			boolean result = jobj.getBoolean("result");
			if (result) {
				if (isWxPay) {// 微信支付
					String wxMsessage = jobj.getString("message");
					// Stored in AppEngine because sendPayResult later takes the order number and
					// type from there.
					AppEngine.setPayOrderNoValue(jobj.getString("orderNo"));
					AppEngine.setPayTypeValue(params.get("type"));
					mWxPayServise.sendWxPay(wxMsessage);
					showDialogIfon();
				} else {
					String orderNo = jobj.getString("orderNo");
					String payType = params.get("type");
					getConsultId(payType, orderNo);
					Toast.makeText(MyDoctorBuyService.this, "支付成功", Toast.LENGTH_SHORT).show();
				}
			} else {
				// On failure, the server's message is shown and the page closes.
				Toast.makeText(MyDoctorBuyService.this, ms, Toast.LENGTH_SHORT).show();
				finish();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showDialogIfon() {
		DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The same listener handles both buttons, but only the positive one closes the
				// page.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					MyDoctorBuyService.this.finish();
	
				}
			}
		};
		DialogUtils.showDialog(MyDoctorBuyService.this, "", "请在微信客户端完成支付，如需放弃支付，请点击返回", "返回", "", listen, listen);
	}

	private void collectionPatientData() {
		// With an incomplete profile the user goes to LoginDataCollection, carrying the collected
		// data and the fromBuyPage flag.
		if (TextUtils.isEmpty(getUser_2().getBirthday()) || TextUtils.isEmpty(getUser_2().getName()) || TextUtils.isEmpty(getUser_2().getSex())) {
			Intent intent = new Intent(this, LoginDataCollection.class);
			toOtherData.put("fromBuyPage", "true");
			intent.putExtra("data", toOtherData);
			startActivity(intent);
			finish();
		} else {
			// serviceType must be "0", "1" or "2", as set by the detail methods; any other number
			// opens no screen but still calls destroyPayActivity.
			int serviceType = Integer.parseInt((String) toOtherData.get("serviceType"));
			switch (serviceType) {
				case 0:
					startActivity(toOtherData, "TelConsultationDetailsActivity");
					finish();
					break;
				case 1:
					startActivity(toOtherData, "OutpatientConsultationDetailsActivity");
					finish();
					break;
				case 2:
					startActivity(toOtherData, "OnlineChatActivity");
					finish();
			}
			AppEngine.destroyPayActivity();
		}

	}

	// 1. 当支付成功时，只根据orderNo获取咨询id，
	// 2.根据咨询id和type来获取各种服务的订单详情
	// 3. 将咨询中的必要信息提供给用户
	private void getConsultId(final String type, final String orderNo) {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public void onResponse(Object result) {
				if (result instanceof ShsResult) {
					ShsResult shs = (ShsResult) result;
					if (shs.isRet()) {
						HashMap<String, String> hashMap = (HashMap<String, String>) shs.getData();
						String conId = hashMap.get("id");
						// The order type decides the next step, and an unknown type does nothing.
						// For consultation, the response's tId is used; for telereference, the
						// returned id becomes tId.
						if (type.equals("telecounsel")) {// 电话咨询
							getTelConDetails(conId);
						} else if (type.equals("appointment_diagnosis")) {// 预约门诊诊断
							getOutpatientDetails(conId);
						} else if (type.equals("consultation")) {// 普通图文咨询
							toOtherData.clear();
							String contId = hashMap.get("tId");// 一级医生咨询id
							toOtherData.put("tId", contId);
							toOtherData.put("ispay", "true");
							toOtherData.put("FromType", "2");// 普通图文咨询标识
							getConsult();
						} else if (type.equals("telereference")) {// 远程会诊
							toOtherData.clear();
							toOtherData.put("tId", conId);
							toOtherData.put("oppositeId", hashMap.get("doctorId"));
							toOtherData.put("FromType", "1");// 远程会诊标识
							toOtherData.put("ispay", "true");
							getOnlineDetails();
						}
					}
				}
			}

			@Override
			public String getUrl() {
				String path = null;

				// Telereference, appointment and consultation each have their own path; every
				// other type, including telecounsel, uses the buyTC path.
				if (type.equals("telereference")) {
					path = String.format("http://api.payservice.example/healthtree-patient/meal/buyTFAccess/%s.json", orderNo);
				} else if (type.equals("appointment_diagnosis")) {
					path = String.format("http://api.payservice.example/healthtree-patient/meal/buyADAccess/%s.json", orderNo);
				} else if (type.equals("consultation")) {
					path = String.format("http://api.payservice.example/healthtree-patient/meal/buyCTAccess/%s.json", orderNo);
				} else {
					path = String.format("http://api.payservice.example/healthtree-patient/meal/buyTCAccess/%s.json", orderNo);
				}
				return path;
			}
		});
	}

	// 获取电话咨询详情
	private void getTelConDetails(final String conId) {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public void onResponse(Object result) {
				if (result instanceof ShsResult) {
					ShsResult shs = (ShsResult) result;
					if (shs.isRet()) {
						HashMap<String, Object> hashMap = (HashMap<String, Object>) shs.getData();
						toOtherData.clear();
						// The whole detail map is copied, tcName is also stored as tcDoctorName,
						// and serviceType "0" selects the phone consultation detail screen.
						toOtherData.putAll(hashMap);
						toOtherData.put("tcDoctorName", hashMap.get("tcName"));// 一级医生拨打服务的姓名
						toOtherData.put("serviceType", "0");
						collectionPatientData();
					}
				}
			}

			@Override
			public int getHttpId() {
				return 24;
			}

			@Override
			public String getUrl() {
				return String.format("http://api.payservice.example/healthtree-patient/telecounsel/get/detail/%s.json", conId);
			}
		});
	}

	// 获取预约门诊详情
	private void getOutpatientDetails(final String outpatientId) {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public void onResponse(Object result) {
				ShsResult shs = (ShsResult) result;
				if (shs.isRet() && shs.getData() != null) {
					HashMap<String, String> hashMap = (HashMap<String, String>) shs.getData();
					toOtherData.clear();
					toOtherData.putAll(hashMap);
					// serviceType "1" selects the outpatient detail screen.
					toOtherData.put("serviceType", "1");
					collectionPatientData();
				}
			}

			@Override
			public int getHttpId() {
				return 26;
			}

			@Override
			public String getUrl() {
				return String.format("http://api.payservice.example/healthtree-patient/appointment/diagnosis/get/detail/%s.json", outpatientId);
			}
		});
	}

	// 获取远程会诊详情
	private void getOnlineDetails() {
		// Relies on toOtherData having been filled by getConsultId; serviceType "2" opens
		// OnlineChatActivity.
		toOtherData.put("serviceType", "2");
		collectionPatientData();
	}

	// 获取普通图文详情
	private void getConsult() {
		// Also uses serviceType "2", so plain consultations open the same chat screen as remote
		// consultations.
		toOtherData.put("serviceType", "2");
		collectionPatientData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
		if (isWxPay) {
			// The listener is static in WXPayEntryActivity, so it is cleared here to stop results
			// reaching a destroyed page.
			WXPayEntryActivity.setWxPayResultListenr(null);
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Only http and https links are reloaded in the same WebView; returning true stops the
			// default handling, so other schemes are dropped.
			if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
				view.loadUrl(url);
			}
			Log.i("sb", "企图跳转到：" + url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling aborts the load on any certificate error.
			handler.cancel();
			Log.i("sb", "出现ssl错误：" + error.toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// At most one dialog exists at a time; onProgressChanged dismisses it at 100 and
			// resets it to null, so the next page start shows a new one.
			if (loadDialog == null) {
				loadDialog = ProgressDialog.show(MyDoctorBuyService.this, null, "正在加载");
			}
		}
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Log.i("sb", "newProgress：" + newProgress);
			if (newProgress == 100 && loadDialog != null) {
				loadDialog.dismiss();
				loadDialog = null;
				wvBuyService.requestFocus();
			}
		}
	}

	@Override
	public void sendPayResult(int result) {
		// 0 means success. The order number and type come from AppEngine, where postSysData stored
		// them.
		if (result == 0) {
			String payOrderNoValue = AppEngine.getPayOrderNoValue();
			String payTypeValue = AppEngine.getPayTypeValue();
			getConsuliIdBefore(payTypeValue, payOrderNoValue);
			Toast.makeText(MyDoctorBuyService.this, "支付成功", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(MyDoctorBuyService.this, "支付中断", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	private void getConsuliIdBefore(final String type, final String orderNo) {
		// For WeChat, phone and outpatient orders skip the consultation lookup and go straight to
		// their list screens; other types use getConsultId.
		if (type.equals("telecounsel")) {// 电话咨询
			wxCollectionPatientData(true);
		} else if (type.equals("appointment_diagnosis")) {// 预约门诊诊断
			wxCollectionPatientData(false);
		} else {
			getConsultId(type, orderNo);
		}
	}

	private void wxCollectionPatientData(boolean flag) {
		if (TextUtils.isEmpty(getUser_2().getBirthday()) || TextUtils.isEmpty(getUser_2().getName()) || TextUtils.isEmpty(getUser_2().getSex())) {
			Intent intent = new Intent(this, LoginDataCollection.class);
			toOtherData.put("fromBuyPage", "true");
			intent.putExtra("data", toOtherData);
			startActivity(intent);
			finish();
		} else {
			// true opens the phone consultation list, false opens the outpatient list; both then
			// close the registered pay activities.
			if (flag == true) {
				Intent intent=new Intent(this, TelConsultationActivity.class);
				startActivity(intent);
				AppEngine.destroyPayActivity();
				finish();
			}else {
				Intent intent = new Intent(this, OutPatientConsultationActivity.class);
				startActivity(intent);
				AppEngine.destroyPayActivity();
				finish();
			}
		}
	}

}
