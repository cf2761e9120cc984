/*
 * Shows a web page named by the "url" entry of the serialized "data" map in the launching intent,
 * and finishes at once if that entry yields no URL. A relative URL is first prefixed with
 * RequestFactory.ip. The page gets a script bridge named "jsObject". Through it the page can open
 * the doctor search or login screen, open a doctor's details, or replace this screen with a fresh
 * instance for another uuid. Each navigation the WebViewClient lets through is stored in mUrl, and
 * every progress callback reads mUrl to decide whether the title bar offers sharing. Tapping share
 * fetches title, text, image and link from the advert share endpoint, then opens the share panel.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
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
public class CommonWebViewActivity extends BaseActivity {
	private WebView WebView;
	private HashMap<String, Object> toMeData;
	private CNavigationBar cnb_titlebar;
	int fromType = -1;
	private ShareUtils shareUtils;
	/**
	 * The share service whose SSO handler consumes results from sign-in screens in
	 * onActivityResult.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	/**
	 * The last URL the WebViewClient let load; progress callbacks read it on every tick.
	 */
	private String mUrl;
	/**
	 * Taken from the "uuid" map entry, defaulting to an empty string, and sent as the UUID
	 * parameter of the share request.
	 */
	private String uuid;
	/**
	 * Passed on unchanged as the title of the next instance that getUuid starts.
	 */
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup, such as a failed cast of the extra, is only printed, and the
		// activity stays open with whatever was built so far.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_common_webview);
			toMeData = (HashMap<String, Object>) this.getIntent()
					.getSerializableExtra("data");
			String url = MethodUtils.getValueFormMap("url", "", toMeData);
			uuid = MethodUtils.getValueFormMap("uuid", "", toMeData);
			// For example "/resource/a.htm" becomes RequestFactory.ip + "/resource/a.htm", while
			// anything starting with "http", including "https", is kept as is.
			if (!url.startsWith("http")) {
				url = RequestFactory.ip + url;
			}
			title = MethodUtils.getValueFormMap("title", "", toMeData);
			// The prefix is applied before this check, so an empty url has already become
			// RequestFactory.ip and passes unless that value is empty too.
			if (url != null && !url.equals("")) {
				WebView = (WebView) findViewById(R.id.webView);
				cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
				Log.i("url", "url:" + url);
				WebSettings webSettings = WebView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setDomStorageEnabled(true);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setUseWideViewPort(false);
				webSettings.setAllowFileAccess(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setAppCacheEnabled(true);

				WebView.loadUrl(url);
				mUrl = url;
				final Uri startUri = Uri.parse(url);
				// On API 17 and later, page script can call only the methods annotated
				// @JavascriptInterface through this name.
				WebView.addJavascriptInterface(this, "jsObject");
				WebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Returning true cancels the WebView's own load, and mUrl keeps the
						// previous page.
						if (openedElsewhere(startUri, url)) {
							return true;
						}
						mUrl = url;
						Log.i("url", "url:" + url);
						// Returning false lets the WebView load the URL itself.
						return false;
					}
				});
				WebView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onReceivedTitle(WebView view, String title) {
					}

					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// Evaluated on every progress update, so the decision follows mUrl as the
						// user navigates.
						if (mUrl.contains("/resource/shsapp2/articlelist.htm")) {//有此情况即所需的分享内容不是项目中的分享内容，要去掉分享功能
							cnb_titlebar.setRightDisable();
						} else {
							// Sharing is offered only when this entry is a String that
							// Boolean.parseBoolean reads as true, as getUuid sets it.
							final String showShareButton = (String) toMeData.get("showShareButton");
							if (!TextUtils.isEmpty(showShareButton) && Boolean.parseBoolean(showShareButton)) {
								cnb_titlebar.setRightImage(R.drawable.share);
								// Runs again on every progress tick, so ShareUtils and the click
								// listener are rebuilt repeatedly and the last ones win.
								shareUtils = new ShareUtils(mActivity);
								cnb_titlebar.setOnItemclickListner(3, 2,
										new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												requestFactory.raiseRequest(true, new BaseHttpTask() {
													
													@Override
													public void onResponse(Object shs) {
														// Any response that is not a ShsResult is ignored.
														if (shs instanceof ShsResult) {

															ShsResult ret = (ShsResult) shs;
															if (ret.isRet()) {

																@SuppressWarnings("unchecked")
																HashMap<String, Object> data = (HashMap<String, Object>) ret.getData();

																LogUtils.showLog(data.toString());

																String title = (String) data.get("title");
																String content = (String) data.get("content");
																String imgUrl = ImageUtils.getImgUrl((String) data.get("imageUri"));
																// The returned advertUrl is a path appended to the
																// fixed server base, so "/a.htm" becomes base +
																// "/a.htm".
																String shareUrl = "http://api.healthtree-server.example/healthtree-patient" + (String) data.get("advertUrl");
															
																LogUtils.showLog("title = " + title);
																LogUtils.showLog("content = " + content);
																LogUtils.showLog("imgUrl = " + imgUrl);
																LogUtils.showLog("shareUrl = " + shareUrl);
																
																shareUtils.initShared(title,content, shareUrl, new UMImage(mActivity, imgUrl),null);
																shareUtils.openShare();
															} else {
																
																LogUtils.showLog("获取文章详细信息失败");
															}
														
														}									
													}
													
													@Override
													public String getUrl() {
														return "http://api.healthtree-server.example/healthtree-patient/advert/share.json";
													}
													
													@Override
													public Map<String, ? extends Object> getParam() {
														HashMap<String, String> params = new HashMap <String ,String>();
														// The UUID parameter is sent only if the map has a
														// "uuid" key; otherwise the request carries an empty
														// map.
														if (toMeData.containsKey("uuid")) 
															params.put("UUID", uuid);
														return params;
													}
												});
											}

										});
							}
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
	public void searchDoctor() {
		// Sends logged-out users to the login screen instead of the consultation screen.
		if (AppEngine.hasLogIn()) {
			Intent intent = new Intent(this, FreeConsultationActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, LogInActivity.class);
			startActivity(intent);
		}
	}

	@JavascriptInterface
	public void getDoctorDetail(String doctorId) {
		Intent intent = new Intent(this, DoctorDetailsActivity.class);
		intent.putExtra("docId", doctorId);
		startActivity(intent);
	};
	
	@JavascriptInterface
	public void getUuid(String uuid, String url) {
		// Starts a new instance for the given page, keeping this title and forcing the share
		// button on, and finishes this one so Back skips it.
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		HashMap<String, Object> data = new HashMap<String, Object>();
      
		BaseHttpTask.getHeaders(CommonWebViewActivity.this);
     
		data.put("url", url);
		data.put("title", title);
		data.put("showShareButton", "true");
		data.put("uuid", uuid);
		intent.putExtra("data", data);
		startActivity(intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code selects the SSO handler; codes with no handler are ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
