/*
 * Hosts a DoctorDetailsFragment for the id in the "docId" extra, and closes at once when that
 * extra is missing or empty. Before showing the fragment, it registers itself through
 * AppEngine.addPayActivity. The fragment reports back through two callbacks: a return tap and a
 * successful cancellation of attention both close the screen.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.view.fragment.DoctorDetailsFragment;

public class DoctorDetailsActivity extends BaseActivity implements DoctorDetailsFragment.OnButtonClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String docId = getIntent().getStringExtra("docId");
        if(TextUtils.isEmpty(docId)){
        	// No layout is set on this path, so nothing is drawn before the activity closes.
        	finish();
        }else{
        	AppEngine.addPayActivity(this);
            setContentView(R.layout.doctor_details_reverse);
            DoctorDetailsFragment fragment = new DoctorDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("docId", docId);
            fragment.setArguments(bundle);

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            // replace leaves the container holding only this fragment.
            fragTransaction.replace(R.id.llContainer, fragment);
            fragTransaction.commit();
        }
    }

	@Override
	public void onReturnClicked() {
		finish();
	}

	@Override
	public void onCancelAttentionSuccess() {
		finish();
	}
}
