/*
 * Displays a web article from the "url" entry of the launching intent's "data" map. The title bar
 * first shows "shareTitle" and then each page title. Navigation stays on the starting host:
 * same-host links load in place, http links elsewhere go to an external viewer, and links with
 * other schemes are dropped. The share button is built once from the map's shareTitle,
 * shareContent, imageUrl and url, and is disabled while mUrl is the article list. The "jsObject"
 * bridge lets the page open an article in CommonWebViewActivity with sharing enabled, or open
 * doctor details after a login check.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ShareUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("JavascriptInterface")
public class ConsultViewActivity extends BaseActivity {
	private WebView WebView;
	private HashMap<String, Object> toMeData;
	private CNavigationBar cnb_titlebar;
	private ShareUtils shareUtils;
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	/**
	 * The current in-WebView URL, updated for same-host navigations and read by the progress
	 * callback.
	 */
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_common_webview);
			toMeData = (HashMap<String, Object>) this.getIntent()
					.getSerializableExtra("data");
	
			String url = MethodUtils.getValueFormMap("url", "", toMeData);
			String title = MethodUtils.getValueFormMap("shareTitle", "", toMeData);
			if (url != null && !url.equals("")) {
				WebView = (WebView) findViewById(R.id.webView);
				// Captured once from the initial URL. It is null for a URL without a host, in
				// which case every later navigation is treated as leaving.
				final String host = Uri.parse(url).getHost();
				WebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Uri target = Uri.parse(url);
						// For example, if the page started on host A, a link to host B takes this
						// branch, while another page on host A loads in place.
						if (host == null || !host.equals(target.getHost())) {
							// Other sites open in the browser, without the bridge.
							if (url.startsWith("http")) {
								startActivity(new Intent(Intent.ACTION_VIEW, target));
							}
							// A link with a scheme not starting with "http" is swallowed: the load
							// is cancelled and nothing opens.
							return true;
						}
						// Same-host links are loaded explicitly and true is returned, and mUrl is
						// updated so the progress check sees the new page.
						view.loadUrl(url);
						mUrl = url;
						return true;
					}
				});
				cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
				cnb_titlebar.setCenterText(title);
				Log.e("url", "url:" + url);
				WebSettings webSettings = WebView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setDomStorageEnabled(true);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setUseWideViewPort(false);
				webSettings.setAllowFileAccess(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setAppCacheEnabled(true);

				WebView.loadUrl(url);
				mUrl = url;
				WebView.addJavascriptInterface(this, "jsObject");
				
				cnb_titlebar.setRightImage(R.drawable.share);
				shareUtils = new ShareUtils(mActivity);
				cnb_titlebar.setOnItemclickListner(3, 2,
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// The values are read from the launching map at click time, so the
								// share always points at the starting url, not at mUrl.
								String title = (String) toMeData
										.get("shareTitle");
								String content = (String) toMeData
										.get("shareContent");
								String imgUrl = ImageUtils.getImgUrl((String) toMeData
										.get("imageUrl"));
								String shareUrl = (String) toMeData
										.get("url");
								shareUtils.initShared(title,content, shareUrl, new UMImage(mActivity, imgUrl),null);
								shareUtils.openShare();
							}

						});
				
				WebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onReceivedTitle(WebView view, String title) {
						// Replaces the initial shareTitle with the loaded page's own title.
						cnb_titlebar.setCenterText(title);
					}
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// Nothing here re-enables the button, so once disabled it stays disabled
						// for this screen.
						if (mUrl.contains("/resource/shsapp2/articlelist.htm")) {//有此情况即所需的分享内容不是项目中的分享内容，要去掉分享功能
							cnb_titlebar.setRightDisable();
						}
					}	
				});
			} else {
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void close() {
		finish();
	};

	/**
	 * Counts the user as logged in when the stored "shstoken" value, turned into a string, is
	 * non-empty.
	 */
	private boolean hasLogIn() {
		return !String.valueOf(sharedHelper.get("shstoken", ""))
				.equals("");
	};

	@JavascriptInterface
	public void getUuid(String uuid, String url) {
		// Opens the page for the given uuid with a fixed title and sharing on, then finishes this
		// screen.
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		HashMap<String, Object> data = new HashMap<String, Object>();
		BaseHttpTask.getHeaders(this);
		data.put("url", url);
		data.put("title", "健康资讯");
		data.put("showShareButton", "true");
		data.put("uuid", uuid);
		intent.putExtra("data", data);
		startActivity(intent);
		finish();
	}

	@JavascriptInterface
	public void getDoctorDetail(String doctorId) {
		// Logged-out users get only the login screen, and the doctor page is not opened afterwards
		// by this code.
		if(hasLogIn()){
			Intent intent = new Intent(this, DoctorDetailsActivity.class);
			intent.putExtra("docId", doctorId);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, LogInActivity.class);
			startActivity(intent);
		}
		
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	public void openInfo(String uuid) {
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		HashMap<String, Object> data = new HashMap<String, Object>();
		Map<String, String> headers = BaseHttpTask
				.getHeaders(this);
		String shstoken = headers.get("shstoken");
		String client = headers.get("client");
		String url = String
				.format("https://api.healthtree-server.example/healthtree-patient/resource/shsapp2/article.htm?UUID=%s&shstoken=%s&client=%s", uuid, shstoken, client);
		data.put("url", url);
		data.put("title", "文章详情");
		data.put("showShareButton", "true");
		data.put("uuid", uuid);
		intent.putExtra("data", data);
		startActivity(intent);
	};

}
