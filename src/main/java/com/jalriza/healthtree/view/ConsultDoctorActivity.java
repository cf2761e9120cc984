package com.jalriza.healthtree.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;

import io.rong.imlib.RongIMClient;

/**
 * Description: 咨询医生
 */
public class ConsultDoctorActivity extends BaseActivity {

    /**
     * Both views are looked up in setUpView, so setListener must run after it or it would
     * dereference null.
     */
    private View ivEnterMeeting, ivFindDoctor;

    /**
     * Overwritten on every call to getCurrentGroupId.
     */
    private String currentGroupId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_doctor);

        setUpView();
        setListener();
    }

    private void setUpView() {
        ivEnterMeeting = findViewById(R.id.iv_consult_doctor_enter_meeting);
        ivFindDoctor = findViewById(R.id.iv_consult_doctor_find_doctor);
    }

    private void setListener() {
        ivEnterMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasLogIn()) {
                    jumpToLogInPage();
                } else {
                    startFreeConsult();
                }
            }
        });
        ivEnterMeeting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // An alpha of 133 of 255 draws the background at about 52% opacity while the
                    // finger is down.
                    v.getBackground().setAlpha(133);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getBackground().setAlpha(255);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // A cancelled gesture also restores full opacity, so sliding off the button
                    // does not leave it dimmed.
                    v.getBackground().setAlpha(255);
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives the tap.
                return false;
            }
        });

        ivFindDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConsultDoctorActivity.this, AppointmentActivity.class);
                intent.putExtra("key_for_title", "找医生");
                startActivity(intent);
            }
        });
        ivFindDoctor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getBackground().setAlpha(133);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getBackground().setAlpha(255);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        });
    }

    /**
     * Counts the user as logged in when the stored "shstoken" value, turned into a string, is
     * non-empty.
     */
    private boolean hasLogIn() {
        return !String.valueOf(SharedPreferencesHelper.getInstance(this).get(
                "shstoken", ""))
                .equals("");
    }

    private void jumpToLogInPage() {
        Intent intent = new Intent(this, LogInActivity.class);
        startActivity(intent);
    }

    public void startFreeConsult() {
        Intent intent = new Intent(ConsultDoctorActivity.this,
                FreeConsultationActivity.class);
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation")
                .appendPath(RongIMClient.ConversationType.GROUP.getName().toLowerCase())
                .appendQueryParameter("targetId", getCurrentGroupId())
                .appendQueryParameter("title", getString(R.string.free_consult))
                .build();
        intent.setData(uri);
        startActivity(intent);
        // Finishing here means Back from the conversation skips this screen.
        finish();
    }
    private void isProblemExit(){
		try {
			requestFactory.raiseRequest( new BaseHttpTask() {

				@Override
				public void onResponse(Object shs) {
					
					// Only a true ret opens the conversation. Unlike startFreeConsult, this screen
					// is not finished.
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						Intent intent = new Intent(ConsultDoctorActivity.this, FreeConsultationActivity.class);
                        Uri uri = Uri.parse("rong://" + ConsultDoctorActivity.this.getApplicationInfo().packageName).buildUpon()
                                .appendPath("conversation")
                                .appendPath(RongIMClient.ConversationType.GROUP.getName().toLowerCase())
                                .appendQueryParameter("targetId", ConsultDoctorActivity.this.getCurrentGroupId())
                                .appendQueryParameter("title", ConsultDoctorActivity.this.getString(R.string.free_consult))
                                .build();
                        intent.setData(uri);
                        ConsultDoctorActivity.this.startActivity(intent);
			
					}
				}
				
				@Override
				public String getUrl() {

					return "http://api.healthtree-server.example/healthtree-patient/problem/isProblemExist.json";
				}

			});
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
	}
    public String getCurrentGroupId() {
        // The fixed id is assigned on every call, so every consultation opens the same group.
        currentGroupId="1419917547564";
        // A null or empty id would be replaced by the current epoch milliseconds as a decimal
        // string, such as "12345".
        if(currentGroupId == null || "".equals(currentGroupId)){
            currentGroupId = System.currentTimeMillis()+"";
            return currentGroupId;
        }
        return currentGroupId;
    }
}
