package com.jalriza.healthtree.view;

import android.app.ProgressDialog;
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
import com.jalriza.healthtree.toolbox.LogUtil;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet recharge. The amount comes from MyWalletActivity as "fee" in the "data" extra; like the
 * Alipay branch of MyDoctorBuyService it posts it to the back end's recharge page
 * (ConstantsValue.MY_WALLENT_RECHARGE), which takes the payment and answers through postSysData.
 * A recharged wallet returns RESULT_OK so the caller reloads the balance.
 */
public class MyWalletReChargeActivity extends BaseActivity {
	private WebView wvBuyService;
	private ProgressDialog loadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> params = new HashMap<String, String>();
		params.putAll((HashMap<String, String>) getIntent().getSerializableExtra("data"));
		// 设置各种头部访问参数
		params.putAll(BaseHttpTask.getHeaders(this));
		String data = toFormData(params);
		LogUtil.showLog(data);
		setContentView(R.layout.buy_service);
		((CNavigationBar) findViewById(R.id.cnb_titlebar)).setCenterText("充值");
		wvBuyService = (WebView) findViewById(R.id.wvBuyService);
		wvBuyService.getSettings().setJavaScriptEnabled(true);
		wvBuyService.addJavascriptInterface(this, "myandroid");
		wvBuyService.setWebViewClient(new MyWebViewClient());
		wvBuyService.postUrl(requestFactory.getUrl(ConstantsValue.MY_WALLENT_RECHARGE), data.getBytes());
	}

	/**
	 * Called by the recharge page with {"result":bool,"message":str}.
	 */
	@JavascriptInterface
	public void postSysData(final String message) {
		LogUtil.showLog(message);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jobj = new JSONObject(message);
					if (jobj.getBoolean("result")) {
						toast("充值成功");
						setResult(RESULT_OK);
					} else {
						toast(jobj.getString("message"));
					}
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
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
				loadDialog = ProgressDialog.show(MyWalletReChargeActivity.this, null, "正在加载");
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
