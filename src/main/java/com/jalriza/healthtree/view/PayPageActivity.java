package com.jalriza.healthtree.view;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.toolbox.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A pay page of the back end in a WebView (layout buy_service): the params and the request headers
 * are posted as a form, the page answers through the subclass's "myandroid" interface.
 */
public abstract class PayPageActivity extends BaseActivity {
	private WebView wvBuyService;
	private ProgressDialog loadDialog;

	/** Shows buy_service and posts the params, with the request headers, to the page at url. */
	protected void postToPayPage(String url, Map<String, String> params) {
		Map<String, String> form = new HashMap<String, String>(params);
		// 设置各种头部访问参数
		form.putAll(BaseHttpTask.getHeaders(this));
		String data = toFormData(form);
		LogUtil.showLog(data);
		setContentView(R.layout.buy_service);
		wvBuyService = (WebView) findViewById(R.id.wvBuyService);
		wvBuyService.getSettings().setJavaScriptEnabled(true);
		wvBuyService.addJavascriptInterface(this, "myandroid");
		wvBuyService.setWebViewClient(new PayPageClient());
		wvBuyService.postUrl(requestFactory.getUrl(url), data.getBytes());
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

	class PayPageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Pages stay in this view; other schemes are ignored.
			if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (loadDialog == null) {
				loadDialog = ProgressDialog.show(PayPageActivity.this, null, "正在加载");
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
