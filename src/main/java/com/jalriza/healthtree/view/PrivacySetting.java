/*
 * Shows and updates the patient's privacy switch. initData fetches the stored setting and sets the
 * toggle from its privacy value. Every checked change of the toggle calls setBalanceReminder,
 * which posts the toggle's current state as 1 or 0. When the server rejects a change, the toggle
 * is flipped back, and isStop makes the listener skip the request that this flip would otherwise
 * send.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 隐私设置页面
 * 
 */
public class PrivacySetting extends BaseActivity {

    /** toggle是否开启 */
    private boolean togState = true;
    /**
     * Set just before a rollback flip; the next setBalanceReminder call clears it and returns
     * without sending a request.
     */
    boolean isStop = false;
    private ToggleButton toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_setting);
        toggle = (ToggleButton) findViewById(R.id.togg_control_message);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setBalanceReminder(toggle.isChecked());

            }

        });
        initData();
    }
    
    private void initData(){
        
        requestFactory.raiseRequest(this, new BaseHttpTask() {

            @Override
            public void onResponse(Object result) {
                // setChecked fires the change listener only when the checked state actually
                // changes, so a stored value that differs from the layout's initial state also
                // leads to a set request.
                if(result instanceof ShsResult){
                    ShsResult tr = (ShsResult)result;
                    HashMap<String,String> object = (HashMap<String,String>)tr.getData();
                    String state = object.get("privacy");
                    if("1".equals(state)){
                        togState=true;
                        toggle.setChecked(togState);
                    }else {
                        togState=false;
                        toggle.setChecked(togState);
                    }
                }
            }
            
            @Override
            public String getUrl() {
                return "https://api.healthapp.example/healthtree-patient/patientSet/get.json";
            }
            
        });
    }

    private String stataMessage;

    /** 隐私设置 */
    private void setBalanceReminder(final boolean flag) {
        if (isStop == true) {
            isStop = false;
            return;
        }
        stataMessage = "";
        if (flag == true) {
            stataMessage = "1";
        } else {
            stataMessage = "0";
        }

        
        requestFactory.raiseRequest(new BaseHttpTask() {

            @Override
            public void onResponse(Object result) {
                if(result instanceof ShsResult){
                    ShsResult tr = (ShsResult)result;
                    if(!tr.isRet()){
                        //失败时恢复开关状态
                        isStop = toggle.isChecked() == flag;
                        toggle.setChecked(!flag);
                    }
                }
            }
            
            @Override
            public String getUrl() {
                return "https://api.healthapp.example/healthtree-patient/patientSet/set.json";
            }
            
            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String,String> param = new HashMap<String,String>();
                // The value sent is the toggle state when the parameters are built, not the flag
                // captured at the call.
                param.put("privacy", toggle.isChecked()?"1":"0");
                return param;
            }
        });
        
        

    }
    
}
