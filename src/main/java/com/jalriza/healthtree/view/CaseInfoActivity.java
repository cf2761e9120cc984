/*
 * Shows a patient case timeline as a web page inside a WebView. onCreate reads the HashMap passed
 * as the "data" intent extra and takes its "id" as the case id; initViewData then configures the
 * WebView and loads the address built by getUrl. getUrl puts the session token, the client header
 * and the case id into the URL fragment. The activity is exposed to page script under the name
 * "myandroid", and JavaScript alerts are shown as native dialogs by the inner chrome client.
 */
package com.jalriza.healthtree.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBarImage;

import java.io.Serializable;
import java.util.HashMap;

public class CaseInfoActivity extends BaseActivity {

	private CNavigationBarImage pimage;
	private WebView webView;
	private HashMap<String, String> data = null;
	/**
	 * Keeps "0" when the extra has no "id" key; getUrl sends it as caseId.
	 */
	private String case_id = "0";

	@Override
	protected void onCreate(Bundle save) {
		super.onCreate(save);
		try {
			setContentView(R.layout.case_info);
			pimage = (CNavigationBarImage) findViewById(R.id.ccnb_titlebar);
			pimage.setItemClickLis(0,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							finish();
						}
					});

			// Shows the portrait from getUser_2() first; initViewData later replaces it with the
			// "portrait" entry of the passed data.
			ImageUtils.loadImage(getUser_2().getPortrait(), pimage.getCenterImage());

			Serializable ob = getIntent().getSerializableExtra("data");

			// Without the "data" extra the activity closes and webView stays null, so initViewData
			// is not reached.
			if (ob == null) {
				finish();
			} else {
				// Unchecked cast: a Serializable that is not a HashMap throws ClassCastException,
				// which the outer catch only logs.
				data = (HashMap<String, String>) ob;
				Object obC = data.get("id");
				if (obC != null) {
					case_id = (String) obC;
				}

				// webView must be assigned before initViewData, which configures and loads it.
				webView = (WebView) findViewById(R.id.patient_webview);
				initViewData();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViewData() {
		try {
			ImageUtils.loadImage(MethodUtils.getValueFormMap(data, "portrait", ""),pimage.getCenterImage());
			WebSettings webSettings = webView.getSettings();
			// 开启dom storage功能,为localStorage提供空间
			webSettings.setDomStorageEnabled(true);
			// 不支持缩放
			webSettings.setSupportZoom(false);
			// 不显示内置的缩放控制按钮
			webSettings.setBuiltInZoomControls(false);
			// 不使用wide viewport（宽视图）模式
			webSettings.setUseWideViewPort(false);
			// 设置WebView是否允许访问文件系统（true：允许，false：不允许）
			webSettings.setAllowFileAccess(true);
			// 启用JS，使页面中的JS可以调用Java接口
			webSettings.setJavaScriptEnabled(true);
			// 设置页面初始缩放比例（100为按原样，200为两倍大小）
			webView.setInitialScale(100);
			// 将本Activity以 myandroid 的名字提供给页面中的JS调用
			webView.addJavascriptInterface(this, "myandroid");
			try {
				// Passing "0" appends &save=0 to the fragment.
				webView.loadUrl(getUrl("0"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			webView.setWebChromeClient(new WebChromeClientImpl());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: token "abc", client "Android 5.0", case_id "12", save "0" gives
	 * ...timeline.htm#shstoken=abc&client=Android%205.0&caseId=12&quit=0&save=0. Only spaces in
	 * client are encoded, and a null save leaves the save parameter out.
	 */
	public String getUrl(String save) {
		String tokent = (String) BaseHttpTask.getHeaders(this).get("shstoken");
		String client=(String) BaseHttpTask.getHeaders(this).get("client");
		String params = "shstoken=" + tokent + "&client="+client.replace(" ", "%20")+"&caseId=" + case_id + "&quit=0";
		if (save != null) {
			params += "&save=" + save;
		}
		String url = "https://api.health-service.example/healthtree-patient/resource/html/timeline.htm#"+params;

		Log.i("shs", "caseId="+case_id);
		return url;
	}

	public void succ() {
		finish();
	}

	// Js消息框

	private class WebChromeClientImpl extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			// Confirms the result as soon as the dialog is shown, so page script resumes without
			// waiting for the user. Returning true stops WebView from showing its own dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			builder.setTitle("提示").setMessage(message)
					.setPositiveButton("确定", null);
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_launcher);
			AlertDialog dialog = builder.create();
			dialog.show();
			result.confirm();// 处理结果
			return true;
		}
	}

}
