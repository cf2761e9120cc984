/*
 * Shows the confirmation screen after a doctor has been added, loading the license image of the
 * Doctor passed in the launching intent under "doctor". The button returns to HomeActivity, while
 * title bar item 2 opens a bottom popup whose first entry asks the server to unfollow that doctor.
 * A successful unfollow and a back-key press both set RESULT_OK for the caller; the unfollow also
 * closes the screen.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.CustomCircleImageThreeText;

import java.util.ArrayList;

public class AddDoctorSuccessActivity extends BaseActivity {
    /**
     * Kept in a field so the item listener, created before the popup is returned, can dismiss it
     * once a choice is made.
     */
    private PopupWindow pop = null;//弹出框
    private Button btnSeeMyDoctor;
    private CNavigationBar cnb_titlebar;
    private CustomCircleImageThreeText ccitt_doctor_info;
    private ImageView ivDoctorLicense;
    /**
     * Read from the intent in onCreate; initViewData and the unfollow request dereference it, so
     * the launcher must supply it.
     */
    private Doctor doctor;

    private View.OnClickListener listener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.btnSeeMyDoctor:
                Intent intent= new Intent(AddDoctorSuccessActivity.this,HomeActivity.class);
                // CLEAR_TOP finishes any activities above an existing HomeActivity in the task, so
                // this screen is removed rather than left on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doctor = (Doctor) getIntent().getSerializableExtra("doctor");

        // The layout must be set before findViews, and findViews must run before initViewData and
        // addListener, which use the fields it fills.
        setContentView(R.layout.add_doctor_success);
        findViews();
        initViewData();
        addListener();
    }


    private void initViewData() {
        ccitt_doctor_info.setDividerVisible(false);
        ImageUtils.loadImage(doctor.getLicense(), ivDoctorLicense);

    }

    private void findViews(){
        btnSeeMyDoctor = (Button) findViewById(R.id.btnSeeMyDoctor);
        cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
        ccitt_doctor_info = (CustomCircleImageThreeText) findViewById(R.id.ccitt_doctor_info);
        ivDoctorLicense = (ImageView) findViewById(R.id.ivDoctorLicense);
    }

    private void addListener(){
        btnSeeMyDoctor.setOnClickListener(listener);
        // item 2 of the title bar opens the unfollow menu
        cnb_titlebar.setOnItemclickListner(2, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ArrayList<String> list=new ArrayList<>();
                // Each add inserts at index 0, so the list ends as unfollow at 0 and cancel at 1;
                // position 0 below therefore means unfollow.
                list.add(0, "取消");
                list.add(0, "取消关注");

                pop = DialogUtils.showBottomPopupWindow(AddDoctorSuccessActivity.this,list,new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View itemView, int position, long id) {
                        if (position == 0) {
                            unfollowDoctor(doctor.getId());
                        }

                        // Dismissed for either choice, so picking cancel only closes the popup.
                        pop.dismiss();
                    }
                }, btnSeeMyDoctor);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            // The result is set before the default key handling runs, so the caller receives
            // RESULT_OK when this screen is closed with back.
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**取消关注*/
    private void unfollowDoctor(String doctorId) {
        requestFactory.raiseRequest(this, new BaseHttpTask() {

            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult) {
                    ShsResult shsResult = (ShsResult) shs;
                    // The payload is read as a Boolean flag: true shows a success toast, sets
                    // RESULT_OK and closes this screen; false only shows a failure toast and keeps
                    // the screen open. Responses that are not ShsResult are ignored.
                    if ((Boolean)shsResult.getData()) {
                        Toast.makeText(AddDoctorSuccessActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(AddDoctorSuccessActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public String getUrl() {
                // Builds the relieve endpoint from the held doctor's id, so id 42 gives a path
                // ending in relieve/42.json.
                return "http://203.0.113.1:8080/healthtree-patient/doctor/patient/relieve/" +doctor.getId() + ".json";
            }

        });
    }
}
