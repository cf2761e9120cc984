/*
 * Displays the activity_msg_reminder_online layout and adds no behavior of its own beyond setting
 * it.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;

import com.jalriza.healthtree.R;

public class MsgOnlineDetailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_reminder_online);

	}

}
