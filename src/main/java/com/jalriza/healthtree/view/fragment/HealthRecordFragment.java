/*
 * Hub screen for body-sign records. Three device rows and three report rows each open
 * ReportActivity with a showType code, and six buttons each open the matching add-entry activity.
 * onCreateView inflates the layout, looks up all twelve clickable views and registers the fragment
 * itself as their click listener. Every click first checks for a stored login token, and without
 * one the user goes to LogInActivity whatever was tapped. With a token, click builds one Intent
 * from the view id and starts it.
 */
package com.jalriza.healthtree.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.ReportActivity;
import com.jalriza.healthtree.view.SignBloodAddActivity;
import com.jalriza.healthtree.view.SignMoveMentAddActivity;
import com.jalriza.healthtree.view.SignOxygenAddActivity;
import com.jalriza.healthtree.view.SignSugarAddActivity;
import com.jalriza.healthtree.view.SignTemperatureAddActivity;
import com.jalriza.healthtree.view.SignWeightAddActivity;

import java.util.HashMap;

public class HealthRecordFragment extends Fragment implements View.OnClickListener{
	private   RequestFactory factory;
	//设备
	private LinearLayout blood_machine,weight_machine,sign_glucose;
	//记录
	private LinearLayout movement_report,temperature_report,oxygen_report;
	//按钮
	private View signBlood,signGlucose,signWeight,
    move_text_bt,temperature_text_bt,oxygen_text_bt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after the fragment is attached, so getActivity returns the host here.
		factory=new RequestFactory(this.getActivity());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v=inflater.inflate(R.layout.activity_sign, container,false);
		/** 体征设备 */
		weight_machine =(LinearLayout)v.findViewById(R.id.weight_machine);
		blood_machine = (LinearLayout) v.findViewById(R.id.blood_machine);
        sign_glucose = (LinearLayout)v.findViewById(R.id.sugle_glucose_ll);
        /** 体征记录*/
        movement_report = (LinearLayout) v.findViewById(R.id.movement_report);
        temperature_report = (LinearLayout) v.findViewById(R.id.temperature_report);
        oxygen_report = (LinearLayout) v.findViewById(R.id.oxygen_report);

        /** 各体征 按钮*/
        signWeight = v.findViewById(R.id.sign_tiz);
        signBlood = v.findViewById(R.id.sign_xuy);
        signGlucose = v.findViewById(R.id.sign_glucose);

        move_text_bt = v.findViewById(R.id.movement_report_text);
        temperature_text_bt = v.findViewById(R.id.temperature_report_text);
        oxygen_text_bt = v.findViewById(R.id.oxygen_report_text);
        // Every clickable view routes to onClick below. A view left out of this list does nothing
        // when tapped, and a new view also needs its own case in click.
        signGlucose.setOnClickListener(this);
        signBlood.setOnClickListener(this);
        signWeight.setOnClickListener(this);
        move_text_bt.setOnClickListener(this);
        temperature_text_bt.setOnClickListener(this);
        oxygen_text_bt.setOnClickListener(this);

		blood_machine.setOnClickListener(this);
		weight_machine.setOnClickListener(this);
        sign_glucose.setOnClickListener(this);
        movement_report.setOnClickListener(this);
        temperature_report.setOnClickListener(this);
        oxygen_report.setOnClickListener(this);
        return v;
	}

	@Override
	public void onClick(View v) {
		click(v);
	}
    /** 是否已经登录 */
    private boolean hasLogIn() {
        // The user counts as logged in when the value stored under "shstoken", read with "" as the
        // default, is not the empty string.
        return !String
                .valueOf(
                        SharedPreferencesHelper.getInstance(
                                getActivity())
                                .get("shstoken", ""))
                .equals("");
    }
    private void jumpToLogInPage()
    {
        // The login screen is started without a result callback, so nothing here reacts when login
        // finishes and the user must tap again.
        Intent login = new Intent(getActivity(),
                LogInActivity.class);
        startActivity(login);
    }

    public void click(View v)
	{
        // The login check runs before the view id is looked at, so when logged out every tapped
        // view leads to the login screen.
        boolean hasLogin = hasLogIn();
        if(!hasLogin)
            jumpToLogInPage();
        else
        {
            Intent intent = null;
            // Each report or device layout opens ReportActivity with a "data" map whose "showType"
            // tells it which records to show; for example, blood_machine sends "1" and
            // weight_machine sends "4". Each button opens its own add activity with no extras.
            switch (v.getId())
            {
                case R.id.blood_machine:
                    //记录 血压
                    intent = new Intent(getActivity(),
                            ReportActivity.class);
                    // data is declared in this case and reassigned in later ones. That compiles
                    // only because all cases share the switch's single block scope, so moving this
                    // case below the others means moving the declaration as well.
                    HashMap<String,Object> data = new HashMap<>();
                    data.put("showType","1");
                    // HashMap is Serializable, so this call uses the Serializable overload of
                    // putExtra.
                    intent.putExtra("data",data);
                    break;
                case R.id.sign_xuy:
                    intent = new Intent(getActivity(),
                            SignBloodAddActivity.class);
                    break;
                case R.id.weight_machine:
                    //体重
                    intent = new Intent(getActivity(),
                            ReportActivity.class);
                    data = new HashMap<>();
                    data.put("showType","4");
                    intent.putExtra("data",data);
                    break;
                case R.id.sign_tiz:
                    intent = new Intent(getActivity(),
                            SignWeightAddActivity.class);
                    break;
                case R.id.sugle_glucose_ll:
                    // 血糖
                    intent = new Intent(getActivity(),
                            ReportActivity.class);
                    data = new HashMap<>();
                    data.put("showType","10");
                    intent.putExtra("data",data);
                    break;
                case R.id.sign_glucose:
                    intent = new Intent(getActivity(),
                            SignSugarAddActivity.class);
                    break;
                case R.id.movement_report:
                    //   运动
                    intent = new Intent(getActivity(),
                            ReportActivity.class);
                    data = new HashMap<>();
                    data.put("showType","9");
                    intent.putExtra("data",data);
                    break;
                case R.id.movement_report_text:
                    intent = new Intent(getActivity(),
                            SignMoveMentAddActivity.class);
                    break;
                case R.id.temperature_report:
                    //体温
                    intent = new Intent(getActivity(),
                            ReportActivity.class);
                    data = new HashMap<>();
                    data.put("showType","12");
                    intent.putExtra("data",data);
                    break;
                case R.id.temperature_report_text:
                    intent = new Intent(getActivity(),
                            SignTemperatureAddActivity.class);
                    break;
                case R.id.oxygen_report:
                    // 血氧
                    intent = new Intent(getActivity(),
                            ReportActivity.class);
                    data = new HashMap<>();
                    data.put("showType","11");
                    intent.putExtra("data",data);
                    break;
                case R.id.oxygen_report_text:
                    intent = new Intent(getActivity(),
                            SignOxygenAddActivity.class);
                    break;
                default:
                    break;
            }
            // An id with no matching case leaves intent null, and this check then starts nothing.
            if(null != intent)
                startActivity(intent);
        }
	}

}
