/*
 * Shows a doctor's license image and lets the patient unfollow that doctor. The Doctor and an
 * isStrangeDoctor flag come in the intent, and a true flag hides the unfollow area. Tapping
 * unfollow sends a request whose boolean data decides the outcome. On true the screen sets
 * RESULT_OK and finishes, and MyDoctorDetailsActivity then closes as well.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;

public class MyDoctorDetailsMoreActivity extends BaseActivity{
	private Activity activity;
	private Button btnUnfollow;
	private FrameLayout flUnfollow;
	private Doctor doctor;
	private boolean isStrangeDoctor;
	private ImageView ivDoctorLicense;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doctor = (Doctor) getIntent().getSerializableExtra("doctor");
		// Defaults to false when the extra is absent, as when MyDoctorDetailsActivity opens this
		// screen, so the unfollow button stays visible.
		isStrangeDoctor = getIntent().getBooleanExtra("isStrangeDoctor", false);
		this.setContentView(R.layout.my_doctor_details_more);
		activity = this;
		findViews();
		initViewData();
		addListener();
	}

	private void initViewData() {
		ImageUtils.loadImage(doctor.getLicense(), ivDoctorLicense);
		if(isStrangeDoctor){
			flUnfollow.setVisibility(View.GONE);
		}
	}

	private void addListener(){
		btnUnfollow.setOnClickListener(listener);
	}
	private void findViews(){
		flUnfollow= (FrameLayout) findViewById(R.id.flUnfollow);
		btnUnfollow= (Button) findViewById(R.id.btnUnfollow);
		ivDoctorLicense= (ImageView) findViewById(R.id.ivDoctorLicense);
	}
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btnUnfollow://取消关注
				unfollowDoctor(doctor.getId());
				break;
			}
		}
	};
	/**
	 * 取消关注
	 */
	private void unfollowDoctor(String doctorId){
		requestFactory.raiseRequest(this, new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					// data is cast straight to Boolean, and true means the follow was removed; a
					// response that is not a ShsResult shows no message at all.
					if((Boolean)result.getData()){
						Toast.makeText(activity,"取消关注成功",Toast.LENGTH_SHORT).show();
						// RESULT_OK tells the calling details screen to close too, since the
						// doctor is no longer followed.
						setResult(RESULT_OK);
						activity.finish();
					}else{
						Toast.makeText(activity,"取消关注失败",Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public String getUrl() {
				return "https://api.doctorapp.example/healthtree-patient/doctor/patient/relieve/"+doctor.getId()+".json";
			}
		});
	}
}
