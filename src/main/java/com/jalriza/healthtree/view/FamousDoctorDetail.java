/*
 * Shows a doctor's detail page, or another web page passed in by the caller, inside a scroll-aware
 * web view, and wraps it in a native title bar with back and share buttons. The page to load comes
 * from the launching intent. That choice also picks the title bar style: transparent and fading in
 * while the doctor page scrolls, or opaque with the page title. The web view client handles
 * payment links and phone links natively and lets other URLs load. A payment link needs a login
 * first; the link is remembered, and the payment is retried when the login screen returns. Page
 * scripts can start a native share through the object registered as jsObject.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.toolbox.ShareUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.widget.ScrollWebView;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 名医详情
 */
public class FamousDoctorDetail extends BaseActivity implements android.view.View.OnClickListener,
        ScrollWebView.OnScrollChangeListener {
	private static final int REQUEST_LOGIN_CODE = 100;// 跳转登录页面标识码
	private TextView btnBack;
	private ImageView ivShare;
	private TextView tvTitle;
	private View titleBar, titleBarLine;

	private ScrollWebView webView;
	private ShareUtils shareUtils;
	private String webDoctorDetailUrl = "";// 从医生列表页进入网页链接
	private String webUrl = "";// 从本地其他业务进入网页链接
	private String initUrl = "";// 初始加载的链接
	/**
	 * Last URL passed to shouldOverrideUrlLoading; onActivityResult reuses it to resume a payment
	 * once the user has logged in.
	 */
	private String currentLoadingUrl = "";
	/**
	 * Only the doctor-list style sets this to true, and onScrollChange fades the title bar only
	 * while it is true.
	 */
	private boolean gradual_change = false;// 是否开启渐变

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.famous_doctor_detail);

		shareUtils = new ShareUtils(this);

		// initViews must run first because initData calls webView.loadUrl, which needs the web
		// view found and configured.
		initViews();
		initData();
	}

	private void initData() {
		// The doctorId extra wins when both extras are present; with neither extra, no page is
		// loaded.
		if (getIntent().hasExtra("doctorId")) {
			String doctorId = getIntent().getStringExtra("doctorId");
			webDoctorDetailUrl = String.format(ConstantsValue.FAMOUS_DOCTOR_DETAIL, doctorId);
			initUrl = webDoctorDetailUrl;

			if (!TextUtils.isEmpty(webDoctorDetailUrl)) {
				webView.loadUrl(webDoctorDetailUrl);
			}
		} else if (getIntent().hasExtra("webUrl")) {
			webUrl = getIntent().getStringExtra("webUrl");
			initUrl = webUrl;

			if (!TextUtils.isEmpty(webUrl)) {
				webView.loadUrl(webUrl);
			}
		}
	}

	@SuppressLint("NewApi")
	private void initViews() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		titleBar = findViewById(R.id.title_bar);
		titleBarLine = findViewById(R.id.title_bar_line);

		webView = (ScrollWebView) findViewById(R.id.webView);
		initWebView();

		btnBack.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		webView.setScrollChangeListener(this);
		
		// Both styles read view sizes (titleBar.getHeight()), which are zero before the first
		// layout, so styling waits for layout; the listener removes itself so it runs only once.
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (getIntent().hasExtra("doctorId")) {
					setFromDoctorListPageStyle();
				}
				
				if (getIntent().hasExtra("webUrl")) {
					setSecondaryPageStyle();
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);

		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Returning true tells the WebView the URL was handled natively and must not be
				// loaded.
				boolean flag = true;
				currentLoadingUrl = url;
				// The payment URL is already stored in currentLoadingUrl, so a login started here
				// can resume the same payment in onActivityResult.
				if (url.contains("app.payhealthmeal.shs")) {// 判断是否是支付跳转
					boolean login = hasLogIn();
					if (login) {
						payment(url);
					} else {
						toLoginActivity();
					}
				} else if (url.startsWith("wtai://wp/mc;") || url.startsWith("tel:")) {// 跳转拨打电话
					Uri uri = null;
					if (url.startsWith("wtai://wp/mc;")) {
						uri = Uri.parse("tel:" + url.substring("wtai://wp/mc;".length()));
					} else {
						uri = Uri.parse(url);
					}
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
				} else {
					// Any other URL loads in the WebView; the title bar style is then reset to
					// match whichever entry page the URL belongs to.
					flag = false;

					if (url.equals(webDoctorDetailUrl)) {//从医生频道进入网页设置样式
						setFromDoctorListPageStyle();
					} else if (url.startsWith(webUrl)) {//从本地其他业务进入网页设置样式
						setSecondaryPageStyle();
					}
				}
				return flag;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A progress dialog opens on every page start and closes at 50% progress or on a
				// load error.
				ProgressDialogUtils.showProgressDialog(FamousDoctorDetail.this);
				super.onPageStarted(view, url, favicon);
			};

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				ProgressDialogUtils.dismissProgressDialogNow();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		// Exposes this activity's @JavascriptInterface methods, such as share, to page scripts
		// under the name jsObject.
		webView.addJavascriptInterface(this, "jsObject");
	}

	private void toLoginActivity() {
		Intent intent = new Intent(this, LogInActivity.class);
		startActivityForResult(intent, REQUEST_LOGIN_CODE);
	}

	/**
	 * 设置二级页面标题样式
	 */
	private void setSecondaryPageStyle() {
		// The opaque style pushes the web view down by the title bar's height so the bar no longer
		// covers page content.
		gradual_change = false;

		tvTitle.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		int marginTop = titleBar.getHeight();
		rl.setMargins(rl.leftMargin, marginTop, rl.rightMargin, rl.bottomMargin);
		webView.setLayoutParams(rl);

		titleBar.getBackground().setAlpha(255);
		titleBarLine.getBackground().setAlpha(255);
		btnBack.setTextColor(Color.parseColor("#2ab3f4"));
		ivShare.setImageResource(R.drawable.share);
		btnBack.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.btn_back_normal), null, null,
				null);
	}

	/**
	 * 设置从医生列表页进入标题样式
	 */
	private void setFromDoctorListPageStyle() {
		// The transparent style lets the web view start at the very top under the bar;
		// onScrollChange then fades the bar in as the page scrolls.
		gradual_change = true;

		tvTitle.setVisibility(View.GONE);
		titleBar.getBackground().setAlpha(0);
		titleBarLine.getBackground().setAlpha(0);
		btnBack.setTextColor(Color.WHITE);
		ivShare.setImageResource(R.drawable.nav_share);
		btnBack.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.btn_back_press), null, null,
				null);

		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		int marginTop = 0;
		rl.setMargins(rl.leftMargin, marginTop, rl.rightMargin, rl.bottomMargin);
		webView.setLayoutParams(rl);
	}

	/**
	 * Opens the pay screen only when all six query keys are present, and does nothing otherwise.
	 * title, name and subject are URL-decoded as UTF-8, while tel, fee and itemid are passed as
	 * they are; fee travels as the "money" extra. Decoding failures are printed and swallowed.
	 */
	private void payment(String url) {
		HashMap<String, String> params = getParams(url);
		try {
			if (params != null && params.size() > 0) {
				if (params.containsKey("title") && params.containsKey("name")
						&& params.containsKey("tel") && params.containsKey("fee")
						&& params.containsKey("itemid") && params.containsKey("subject")) {
					String title = URLDecoder.decode(params.get("title"), "UTF-8");// 服务标题
					String name = URLDecoder.decode(params.get("name"), "UTF-8");// 名医姓名
					String subject = URLDecoder.decode(params.get("subject"), "UTF-8");// 服务标题
					String tel = params.get("tel");// 手机号码
					String money = params.get("fee");// 金额
					String itemid = params.get("itemid");// 项目id
					Intent it = new Intent(FamousDoctorDetail.this, MedicalServicePayActivity.class);
					it.putExtra("title", title);
					it.putExtra("name", name);
					it.putExtra("subject", subject);
					it.putExtra("tel", tel);
					it.putExtra("money", money);
					it.putExtra("itemid", itemid);
					startActivity(it);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 解析路径参数
	 * @param url 请求路径
	 * @return 参数map集合
	 */
	private static HashMap<String, String> getParams(String url) {
		// Splits the text after the first "?" on "&" and then on "="; a pair with no value is
		// dropped, and a repeated key keeps its last value.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		String paramUrl = null;
		String[] paramUrlSplit1 = null;
		int index = url.indexOf("?") + 1;
		if (index != -1) {
			paramUrl = url.substring(index);
			if (paramUrl.contains("&")) {
				paramUrlSplit1 = (paramUrl.split("&"));
				for (int i = 0; i < paramUrlSplit1.length; i++) {
					String[] split = paramUrlSplit1[i].split("=");
					if (split.length >= 2) {
						paramMap.put(split[0], split[1]);
					}
				}
			}
		}
		return paramMap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack();
			break;
		case R.id.iv_share:
			// The share icon does not share directly; it runs the page's shareDate function, and
			// share below is the method page scripts can call with the data.
			webView.loadUrl("javascript:shareDate()");
			break;
		}
	}

	/**
	 * 分享
	 */
	@JavascriptInterface
	public void share(final String data) {
		// JavaScript bridge calls arrive off the main thread, so the share UI is posted to the UI
		// thread. The JSON must hold content, title, pic and url; if any is missing, getString
		// throws, the error is printed and nothing is shared.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(data);
					String content = jsonObject.getString("content");
					String title = jsonObject.getString("title");
					String pic = jsonObject.getString("pic");
					String url = jsonObject.getString("url");

					shareUtils.initSharedDoctorDetails(title, content, url,
							new UMImage(FamousDoctorDetail.this, pic), null);
					shareUtils.openShare();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 返回按钮监听
	 * <br>如果当前页面为初始加载的页面，则关闭当前页面
	 * <br>否则调用webview的back方法返回上一级页面
	 */
	private void goBack() {
		// Going back from the first loaded page closes the screen. On any later page the web view
		// steps back in its history, and pages opened with a doctorId get the transparent style
		// again.
		if (webView.getUrl().equals(initUrl)) {// 初始加载的网页则关闭当前页面
			finish();
		} else {
			webView.goBack();
			
			if (!TextUtils.isEmpty(webDoctorDetailUrl)) {
				setFromDoctorListPageStyle();
			}
		}
	}

	class MyWebChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			// Half-loaded is treated as ready enough to hide the progress dialog opened in
			// onPageStarted.
			if (newProgress >= 50) {
				ProgressDialogUtils.dismissProgressDialogNow();
			}

			super.onProgressChanged(view, newProgress);
		};

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The page title appears only while the title view is visible, which happens only in
			// the opaque secondary style.
			if (tvTitle.isShown()) {
				tvTitle.setText(title);
			}
			
			super.onReceivedTitle(view, title);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// The back key is always consumed here so that it follows the same web-history logic as
		// the on-screen back button.
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A login result checks the stored token rather than resultCode before retrying the
		// payment; every other request code goes to the Umeng SSO handler for a share
		// authorization callback.
		switch (requestCode) {
		// 登录成功调用webview执行支付操作
		case REQUEST_LOGIN_CODE:
			boolean login = hasLogIn();
			if (login) {
				toast("登录成功");
				payment(currentLoadingUrl);
			}
			break;
		default:
			// SSO授权回调
			UMSsoHandler ssoHandler = shareUtils.getmController().getConfig()
					.getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		}
	}

	/**
	 * 是否登录
	 */
	private boolean hasLogIn() {
		// A user counts as logged in when a non-empty "shstoken" value is stored in shared
		// preferences.
		boolean isLogin = false;
		SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper
				.getInstance(this);
		Object token = preferencesHelper.get("shstoken", "");
		if (!String.valueOf(token).equals("")) {
			isLogin = true;
		}
		return isLogin;
	}

	@SuppressLint("NewApi")
	@Override
	public void onScrollChange(WebView webView, int scrollY, int oldScrollY) {
		// The bar's alpha follows scroll up to a quarter of the view height. Example: height 800
		// gives distance 200; scrollY 100 gives alpha 127, and scrollY 300 is clamped to 200,
		// giving 255.
		if (gradual_change) {
			float distance = webView.getHeight()/4.0f;
			
			int scrollYDistance = scrollY;
			if(scrollY>=distance){
				scrollYDistance = (int) distance;
			}
			int alpha = (int) (scrollYDistance/distance * 255.0f);
			titleBar.getBackground().setAlpha(alpha);
			titleBarLine.getBackground().setAlpha(alpha);
			
			// At half opacity or more (127 of 255) the light bar needs the blue back text and dark
			// icons; below that, the white variants stay readable over the page.
			if(alpha >= 0x7f){
				btnBack.setTextColor(Color.parseColor("#2ab3f4"));
				ivShare.setImageResource(R.drawable.share);
				btnBack.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.btn_back_normal), null, null,
						null);
			}else{
				btnBack.setTextColor(Color.WHITE);
				ivShare.setImageResource(R.drawable.nav_share);
				btnBack.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.btn_back_press), null, null,
						null);
			}
		}
	}
}
