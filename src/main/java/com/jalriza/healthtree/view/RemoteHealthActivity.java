/*
 * Shows the health record screen by placing a new HealthRecordFragment into the remote_rcontainer
 * slot with a replace transaction when the activity is created.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.view.fragment.HealthRecordFragment;

/**
 * 远程健康界面
 */
public class RemoteHealthActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_health);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// 构建出一个新的fragment空间
		HealthRecordFragment f = new HealthRecordFragment();
		// replace removes any fragment already in the container before adding this one.
		ft.replace(R.id.remote_rcontainer, f);
		ft.commit();

	}

}
