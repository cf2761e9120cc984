package com.jalriza.healthtree.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.LogUtil;
import com.jalriza.healthtree.wxapi.WXPayEntryActivity;
import com.jalriza.healthtree.wxpay.WxPayServise;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay page for a health meal chosen in MedicalServicePayActivity ("buy_service_pay_page" params,
 * "payType" true for WeChat). Like MyDoctorBuyService it posts the order to the back end's Alipay
 * or WeChat pay page, which answers through postSysData. A paid order opens
 * MyMedicalServicesActivity.
 */
public class MyHealthMealBuyService extends BaseActivity implements WXPayEntryActivity.WxPayResultListenr {
	private WebView wvBuyService;
	private boolean isWxPay = false;// 是否是微信支付
	private ProgressDialog loadDialog;
	private WxPayServise mWxPayServise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("buy_service_pay_page");
		isWxPay = getIntent().getBooleanExtra("payType", false);
		// 设置各种头部访问参数
		params.putAll(BaseHttpTask.getHeaders(this));
		String data = toFormData(params);
		LogUtil.showLog(data);
		setContentView(R.layout.buy_service);
		wvBuyService = (WebView) findViewById(R.id.wvBuyService);
		wvBuyService.getSettings().setJavaScriptEnabled(true);
		wvBuyService.addJavascriptInterface(this, "myandroid");
		wvBuyService.setWebViewClient(new MyWebViewClient());

		if (isWxPay) {
			mWxPayServise = new WxPayServise(this);
			WXPayEntryActivity.setWxPayResultListenr(this);
			wvBuyService.postUrl(requestFactory.getUrl(ConstantsValue.WXPAY_URL), data.getBytes());
		} else {
			wvBuyService.postUrl(requestFactory.getUrl(ConstantsValue.ALIPAY_URL), data.getBytes());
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

	/**
	 * The params as a form body: key=value pairs, values URL-encoded, joined with "&".
	 */
	private static String toFormData(Map<String, String> params) {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (data.length() > 0) {
				data.append("&");
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			data.append(entry.getKey()).append("=").append(value);
		}
		return data.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Pages stay in this view; other schemes are ignored.
			if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (loadDialog == null) {
				loadDialog = ProgressDialog.show(MyHealthMealBuyService.this, null, "正在加载");
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (loadDialog != null) {
				loadDialog.dismiss();
				loadDialog = null;
			}
		}
	}
}
