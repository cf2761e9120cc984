/*
 * Shows the online consultation details screen by inflating its layout; it sets up no data or
 * listeners.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;

import com.jalriza.healthtree.R;

/**
 * 在线咨询的详情
 */
public class OnlineConsultationDetailsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.online_consultation_details);
		
	}

}
