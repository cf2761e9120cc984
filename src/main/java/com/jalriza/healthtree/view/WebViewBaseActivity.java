package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ShareUtils;
import com.jalriza.healthtree.widget.CNavigationBar;

/**
 * Base screen for one web page: title bar with back and "share", a load progress bar and the
 * WebView. Subclasses give the first URL and may replace the two clients.
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public abstract class WebViewBaseActivity extends BaseActivity {

	/** requestCode of the login screen opened by the page; RESULT_OK means the user logged in */
	protected static final int REQUEST_LOGIN = 101;

	protected CNavigationBar cnb_titlebar;
	protected WebView webView;
	/** "share" item of the title bar; subclasses show or hide it per page */
	protected TextView tvShare;
	protected ProgressBar pbWebView;
	protected ShareUtils shareUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_base);
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		webView = (WebView) findViewById(R.id.webView);
		pbWebView = (ProgressBar) findViewById(R.id.pb_webview);
		shareUtils = new ShareUtils(this);

		cnb_titlebar.setRightText(getString(R.string.webview_share));
		tvShare = cnb_titlebar.getTvRight();
		tvShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePage();
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(false);
		webView.addJavascriptInterface(this, "jsObject");
		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(getWebChromeClient());
		webView.loadUrl(getInitialUrl());
	}

	/**
	 * The URL loaded when the screen opens.
	 */
	public abstract String getInitialUrl();

	public MyBaseWebViewClient getWebViewClient() {
		return new MyBaseWebViewClient();
	}

	public MyBaseWebChromeClient getWebChromeClient() {
		return new MyBaseWebChromeClient();
	}

	/**
	 * Opens the share board for the page shown now: its title, its URL and the app icon.
	 */
	protected void sharePage() {
		String title = webView.getTitle();
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.app_name);
		}
		shareUtils.initShared(title, title, webView.getUrl(), R.drawable.ic_launcher);
		shareUtils.openShare();
	}

	/**
	 * Called by the page when it needs a logged-in user; the subclass reloads on REQUEST_LOGIN.
	 */
	@JavascriptInterface
	public void appLogin() {
		Intent intent = new Intent(this, LogInActivity.class);
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	@Override
	public void onReturn() {
		goBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Steps back in the page history, or closes the screen on the first page.
	 */
	private void goBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Shows the progress bar while a page loads; links open inside the WebView.
	 */
	public class MyBaseWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pbWebView.setProgress(0);
			pbWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pbWebView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the load progress and puts the page title in the title bar.
	 */
	public class MyBaseWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			pbWebView.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (!TextUtils.isEmpty(title)) {
				cnb_titlebar.setCenterText(title);
			}
		}
	}
}
