/*
 * Shows the about screen with a label made of the app name string, " V" and the installed
 * package's version name.
 */
package com.jalriza.healthtree.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity{
	private TextView tvSoftNameAndVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		ImageView imgIcon = (ImageView) findViewById(R.id.person_head);
		tvSoftNameAndVersion=(TextView)this.findViewById(R.id.tvSoftNameAndVersion);
		tvSoftNameAndVersion.setText(getString(R.string.now_health) + " V"
							+ getVersionName());
	}
	/**
	 * 获取版本号
	 * @return 版本名，获取失败时为空字符串
	 */
	private String getVersionName() {

		// Stays empty if the lookup throws, so the label then ends in a bare " V".
		String versionName = "";

		try {

			// ---get the package info---

			PackageManager pm = getPackageManager();

			// Flags 0 ask for no extra package details; only versionName is read.
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);

			versionName = packInfo.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
