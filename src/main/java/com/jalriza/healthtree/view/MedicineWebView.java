package com.jalriza.healthtree.view;

import android.os.Bundle;

import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;

/**
 * A medicine's web page. The "data" extra (HashMap<String, String>) holds "url" and the title
 * bar's "title".
 */
public class MedicineWebView extends WebViewBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cnb_titlebar.setCenterText(MethodUtils.getValueFormMap("title", "", getData()));
	}

	@Override
	public String getInitialUrl() {
		return MethodUtils.getValueFormMap("url", "", getData());
	}

	private HashMap<String, String> getData() {
		return (HashMap<String, String>) getIntent().getSerializableExtra("data");
	}
}
