/*
 * Shows one phone consultation, passed in as a map under the data extra, and lets the patient
 * cancel it. onCreate closes the screen when no map is supplied. Otherwise initViewData fills in
 * the doctor's photo and details and uses tcStatus to choose which bottom controls to show. The
 * bottom button sends a change to status 3 for the consultation's tcId, and on success returns
 * RESULT_OK so the caller reloads its list.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CLayoutTwoTextNext;
import com.jalriza.healthtree.widget.CircleImageView;

import java.io.Serializable;
import java.util.HashMap;

public class PhoneConsultInfoActivity extends BaseActivity implements View.OnClickListener {

    private CLayoutTwoTextNext timeView;
    private CLayoutTwoTextNext numberView;
    private CLayoutTwoTextNext nameView;
    private CircleImageView docPhoto;
    private TextView docInfo;
    private Button qx;
    private Button qr;
    private Button fq;
    private Button bottom_bt;
    private TextView bottom_ts;
    private LinearLayout ll_bottom;
    /**
     * Detail fields merged with the list row, as received from the caller; this screen only reads
     * them.
     */
    private HashMap<String, String> data = null;
    String id = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_consult_info);
        Serializable ob = getIntent().getSerializableExtra("data");
        // finish() only schedules the close, so the else branch is what keeps initViewData from
        // running without a map.
        if(ob==null){
            finish();
        }else{
            data = (HashMap<String, String>)ob;
            initViewData();
        }
    }
    
    private void initViewData(){
        timeView = (CLayoutTwoTextNext) findViewById(R.id.phone_time);
        numberView = (CLayoutTwoTextNext) findViewById(R.id.phone_number);
        nameView = (CLayoutTwoTextNext) findViewById(R.id.phone_name);
        docPhoto = (CircleImageView) findViewById(R.id.doc_photo);
        docInfo = (TextView) findViewById(R.id.doc_info);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        bottom_ts = (TextView) findViewById(R.id.bottom_ts);
        bottom_bt = (Button) findViewById(R.id.botton_button_fq);
        bottom_bt.setOnClickListener(this);
        timeView.setNextImageGone(true);
        numberView.setNextImageGone(true);
        nameView.setNextImageGone(true);
        ImageUtils.loadImage(MethodUtils.getValueFormMap(data, "tcDoctorPortrait", ""),docPhoto);
        docInfo.setText(MethodUtils.getValueFormMap(data, "tcDHospitalPT", ""));
        // Stays -1 when tcStatus is absent or empty; that value, and any status without a case
        // such as 5, leaves the bottom views as the layout declares them.
        int status = -1;
        Object ob = data.get("tcStatus");
        if(ob!=null&&!ob.equals("")){
            status = Integer.valueOf(""+data.get("tcStatus"));
        }
        switch(status){
            case 0:
                ll_bottom.setVisibility(View.GONE);
                bottom_ts.setVisibility(View.VISIBLE);
                bottom_ts.setText(getString(R.string.consult_status_0));
                break;
            case 1:
                ll_bottom.setVisibility(View.GONE);
                bottom_ts.setVisibility(View.VISIBLE);
                bottom_ts.setText(getString(R.string.consult_status_1));
                break;
            case 2:
                String time = data.get("time");
                // For status 2, the time value stored by the list adapter is checked with
                // DateUtils.isTimeout. If it reports a timeout, the bar is shown with a notice and
                // its button is disabled; otherwise the bar is shown without the notice.
                if(DateUtils.isTimeout(time)){
                    ll_bottom.setVisibility(View.VISIBLE);
                    bottom_ts.setVisibility(View.VISIBLE);
                    bottom_ts.setText(getString(R.string.consult_status_2));
                    bottom_bt.setEnabled(false);
                }else{
                    ll_bottom.setVisibility(View.VISIBLE);
                    bottom_ts.setVisibility(View.GONE);
                }
                break;
            case 3:
                ll_bottom.setVisibility(View.GONE);
                bottom_ts.setVisibility(View.VISIBLE);
                bottom_ts.setText(getString(R.string.consult_status_3));
                break;
            case 4:
                ll_bottom.setVisibility(View.GONE);
                bottom_ts.setVisibility(View.VISIBLE);
                bottom_ts.setText(getString(R.string.consult_status_4));
                break;
        }
        // tcId is read through StringBuilder, so a missing value becomes the text null.
        id = new StringBuilder().append(data.get("tcId")).toString();
        timeView.setRightText(MethodUtils.getValueFormMap(data, "time", ""));
        numberView.setRightText(MethodUtils.getValueFormMap(data, "tcPateintPhone", ""));
        nameView.setRightText(MethodUtils.getValueFormMap(data, "tcDoctorName", ""));
    }
    
    /**
     * Puts the id and the new status in the request path. Only a response whose isRet is true
     * shows the toast, returns RESULT_OK and closes the screen; otherwise the screen stays open.
     */
    private void changeStatus(final String id,final String status){
        requestFactory.raiseRequest(this, new BaseHttpTask() {

            @Override
            public void onResponse(Object result) {
                ShsResult shsResult= (ShsResult)result;
                if(shsResult.isRet()){
                    toast("状态已修改");
                    setResult(RESULT_OK);
                    finish();
                }
            }
            
            @Override
            public String getUrl() {
                return String.format("https://api.healthapp.example/healthtree-patient/telecounsel/status/change/%s/%s.json", id,status);
            }
        });
    }
    
    @Override
    public void onClick(View arg0) {
        if(bottom_bt==arg0 ){
            // The only click handled here; 3 is the code that the list screen's statusMap labels
            // as cancelled by me.
            changeStatus(id,"3");
        }
    }

}
