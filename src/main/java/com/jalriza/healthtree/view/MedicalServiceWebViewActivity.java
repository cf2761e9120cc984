/*
 * Hosts the web page named by the "url" extra and registers this activity with page scripts as
 * "jsObject". Scripts can read the current user's fields and a device string, open login or the
 * services list, close the activity, or open the share panel. The page client shows a share icon
 * on the navigation bar only for some pages. It opens a bundled error page on load errors, turns
 * tel and wtai links into dial intents, and passes every other link to openedElsewhere. The back
 * key and the bar's return action both step back through page history before finishing. SSO
 * results go to the social service's handler.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.ShareUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import org.json.JSONObject;

public class MedicalServiceWebViewActivity extends BaseActivity {
	private CNavigationBar cNavigationBar;
	private WebView webview;
	private ShareUtils shareUtils;
	
	/**
	 * Social service whose config resolves the SSO handler in onActivityResult.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		cNavigationBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		shareUtils = new ShareUtils(this);
		// 初始化布局
		webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new MyWebViewClinet());
		// Page alerts become a non-cancelable native dialog; result.confirm() on OK is needed
		// because the page script stays blocked until the alert is answered, and returning true
		// tells the WebView the alert is handled.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MedicalServiceWebViewActivity.this).setTitle(view.getTitle())
						.setMessage(message).setPositiveButton(
								"ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;// 返回false显示提示框
			}
		});
		// Methods marked @JavascriptInterface become callable from page script as jsObject.name();
		// such calls arrive on a WebView thread rather than the UI thread.
		webview.addJavascriptInterface(this, "jsObject");

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.acceptCookie();
		
		// Settings are applied before initData starts loading the page.
		initWebViewSettings();

		initData();
	}
	
	@JavascriptInterface
	public void appLogin() {
		System.out.println("appLogin");
		// Opens the login screen only when no one is logged in; otherwise the call does nothing.
		if (!AppEngine.hasLogIn()) {
			Intent intent = new Intent(this, LogInActivity.class);
			startActivity(intent);
		}
	}
	
	@JavascriptInterface
	public void appBack() {
		finish();
	}
	
	/**
	 * Like the getters below, this reads getUser_2() at call time, so the page sees whichever user
	 * is current.
	 */
	@JavascriptInterface
	public String getAppUserId() {
		return getUser_2().getId();
	}

	@JavascriptInterface
	public String getUserTel() {
		return getUser_2().getMobile();
	}

	@JavascriptInterface
	public String getNickName() {
		return getUser_2().getUser();
	}
	

	@JavascriptInterface
	public String getDeviceId_2() {
		// The result is "android " with a trailing space, followed directly by the device info
		// string.
		String deviceId ="android ";
		String deviceUniqueInfo = DeviceUniqueUtil
				.getDeviceUniqueInfo(MedicalServiceWebViewActivity.this);
		return deviceId + deviceUniqueInfo;

	}

	@JavascriptInterface
	public String getSex() {
		return getUser_2().getSex();

	}
	
	@JavascriptInterface
	public String getFaceIcon() {
		return getUser_2().getPortrait();

	}
	@JavascriptInterface
	public String getEmail() {
		return getUser_2().getEmail();

	}
	
	
	@JavascriptInterface
	public String appPathway() {
		return "200000";
	}
	
	@JavascriptInterface
	public void goHealthmealList() {
		Intent intent = new Intent(this, MyMedicalServicesActivity.class);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void share(final String data) {
		// Moved to the UI thread because bridge calls arrive on another thread and the share panel
		// is UI work.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// data must be a JSON object with string keys content, title, pic and url; a
					// missing key or bad JSON throws, the stack trace is printed, and no share
					// panel opens.
					JSONObject jsonObject = new JSONObject(data);
					String content = jsonObject.getString("content");
					String title = jsonObject.getString("title");
					String pic = jsonObject.getString("pic");
					String url = jsonObject.getString("url");
					
					shareUtils.initSharedDoctorDetails(title, content, url, new UMImage(MedicalServiceWebViewActivity.this, pic), null);
					shareUtils.openShare();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	@SuppressLint({"SetJavaScriptEnabled","NewApi"})
	private void initWebViewSettings() {
		WebSettings settings = webview.getSettings();
		// 获取WebSetting对象
		settings.setJavaScriptEnabled(true);
		// 设置JavaScript可用
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// JS可以打开window
		settings.setAllowFileAccess(false);
		// 不可访问本地文件(出错页在 android_asset 下, 不受影响)
		settings.setDomStorageEnabled(true);
		// 设置有本地存储
		settings.setLoadWithOverviewMode(true);
		// 设置加载进来的页面自适应手机屏幕
		settings.setUseWideViewPort(true);

		settings.setSupportZoom(true);
		// 支持缩放
		
		settings.setNeedInitialFocus(false);
		settings.setSupportMultipleWindows(true);
		
		settings.setBuiltInZoomControls(true);
		// 显示放大缩小器具
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 设置加载缓存模式
		settings.setAppCacheEnabled(true);
		// 设置有缓存
		settings.setDatabaseEnabled(true);
		// 设置可以数据库存储

	}
	
	private void initData() {
		// The same "url" extra is read again in shouldOverrideUrlLoading as the base passed to
		// openedElsewhere.
		String url = getIntent().getStringExtra("url");
		webview.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		/**处理SSO授权回调 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
		    ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
		}
	}

	class MyWebViewClinet extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// Pages whose url contains "shssharepage" get a share icon that calls the page's
			// shareDate() script function; every other page disables the right item, and the title
			// updates on each page.
			if(url.contains("shssharepage")){
				cNavigationBar.setRightImage(R.drawable.share);
				cNavigationBar.setOnItemclickListner(3, 2, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								webview.loadUrl("javascript:shareDate()");
								
							}
						});
					}
				});
			}else{
				cNavigationBar.setRightDisable();
			}
			cNavigationBar.setCenterText(view.getTitle());

		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e("TAGA", "errorCode:"+errorCode+",description:"+description+",failingUrl:"+failingUrl);
			// Any load error replaces the current page with the bundled error page.
			view.loadUrl("file:///android_asset/test.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("wtai://wp/mc;")
					|| url.startsWith("tel:")) {
				Uri uri = null;
				if (url.startsWith("wtai://wp/mc;")) {
					uri = Uri.parse("tel:"
							+ url.substring("wtai://wp/mc;".length()));
				} else {
					uri = Uri.parse(url);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
			// Other links are decided by openedElsewhere, which compares the original "url" extra
			// with the requested url.
			return openedElsewhere(Uri.parse(getIntent().getStringExtra("url")), url);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through page history first and only reaches super when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {  
        	webview.goBack();  
            return true;    
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReturn() {
		
		// The navigation bar's return action follows the same rule as the back key.
		if(webview.canGoBack()){
			webview.goBack();
		}else{
			finish();
		}
	}
}
