/*
 * Shows the user agreement: onCreate sets the title bar's centre text and the body text once, from
 * string resources, with no request or user input.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.widget.CNavigationBar;

/**
 * 用户协议
 */
public class ShowProtocolActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_protocol);
		CNavigationBar cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		TextView tvContent = (TextView) findViewById(R.id.tvContent);
		cnb_titlebar.setCenterText(R.string.user_protocol_title);
		tvContent.setText(R.string.user_protocol_content);
	}
}
