/*
 * Shows a medicine detail web page in the base web view activity, building its address from the
 * "medicalId" extra. Its page client shows the share view only on some pages, and when the page
 * follows one fixed download link it launches the installed app for packageName instead. Activity
 * results with request code 101 and RESULT_OK reload the page, and all other results go to the
 * social service's SSO handler for that request code.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.jalriza.healthtree.ConstantsValue;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;

public class MedicalDetailActivity extends WebViewBaseActivity {
	
	/**
	 * Social service instance whose config supplies the SSO handler used in onActivityResult.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Package that hasInstall looks for and that is launched in place of the download link.
	 */
	String packageName = "com.jalriza.buymedicine";  
	
	@Override
	public String getInitialUrl() {
		String medicalId = getIntent().getStringExtra("medicalId");
		// A missing extra becomes an empty string, so the placeholder is still filled rather than
		// printing "null".
		return String.format(ConstantsValue.URL_MEDICAL_DETAIL, medicalId == null ? "" : medicalId);
	}

	@Override
	public MyBaseWebChromeClient getWebChromeClient() {
		return new MyBaseWebChromeClient();
	}

	@Override
	public MyBaseWebViewClient getWebViewClient() {
		return new MyBaseWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// onPageStarted runs on every navigation, so the share view is set again for each
				// page; getInitialUrl re-reads the Intent each time it is called.
				if (url.equals(getInitialUrl()) 
						|| url.startsWith(ConstantsValue.RELVANT_MEDICINE_DETAIL.replace(":443", "").substring(0, ConstantsValue.URL_MEDICAL_DETAIL.indexOf("?")))) {
					tvShare.setVisibility(View.VISIBLE);
				}else{
					tvShare.setVisibility(View.GONE);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only this exact link is intercepted, and only when the package is installed;
				// otherwise returning false lets the WebView load the link itself.
				if("http://a.app.qq.com/o/simple.jsp?pkgname=com.jalriza.buymedicine".equals(url)){  
                    PackageManager packageManager = getPackageManager();  
                    if (hasInstall(packageManager, packageName)) {  
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);  
                        startActivity(intent);  
                        return true;  
                         }  
                  } 
                return false;
			}
		};
	}
	
	/**
	 * Scans every installed package and compares names ignoring case; an empty list returns false.
	 */
	private boolean hasInstall(PackageManager packageManager, String pname){  
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);  
        for(int i = 0; i < packageInfos.size(); i++){  
                 if(packageInfos.get(i).packageName.equalsIgnoreCase(pname)){  
                return true;  
                }  
           }  
        return false;      }  
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Request 101 with RESULT_OK only reloads the page and skips the SSO handler; any other
       // combination is offered to the handler registered for that request code.
       if(requestCode  == 101 && resultCode == RESULT_OK) {
    	   webView.reload();
       } else {
    	   UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
           if(ssoHandler != null){
              ssoHandler.authorizeCallBack(requestCode, resultCode, data);
           }
       }
        // super runs after either branch.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
