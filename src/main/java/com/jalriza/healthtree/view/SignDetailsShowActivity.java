/*
 * Shows one saved vital-sign record passed in the "data" extra and marks each reading against a
 * fixed normal range. onCreate reads showType from that map. initViewData then relabels the rows
 * and hides unused ones for that type, and setItemViewData formats each value, adding an arrow and
 * red text when it falls outside its range. The add button maps showType back to the matching
 * entry screen and finishes this one, so entry and details screens replace each other rather than
 * stacking.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;

public class SignDetailsShowActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Value cells of up to three rows; they hold whichever readings the current showType assigns,
	 * such as weight, BMI and fat rate for type 4.
	 */
	private TextView gy,dy,xl,result;
	
	private TextView add_measure;
	// 外部传参
	HashMap<String, Object> data = null;
	/**
	 * Set once in onCreate and read again in onClick; stays 0 if the stored value cannot be
	 * parsed.
	 */
	public  int showType=0;//记录类型
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_sign_blood_show);
			// The entry screens send this map: the server's response row with showType added as a
			// string.
			data = (HashMap<String, Object>) getIntent().getSerializableExtra(
					"data");
			try {
				// A missing key falls back to "1"; a non-numeric value throws, the error is
				// printed and showType keeps 0, which initViewData still shows as blood pressure.
				showType=Integer.valueOf(MethodUtils.getValueFormMap("showType", "1", data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			initView();
			initViewData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void initView(){
		gy = (TextView) findViewById(R.id.blood_gy);
		dy = (TextView) findViewById(R.id.blood_dy);
		xl = (TextView) findViewById(R.id.blood_xl);
		add_measure = (TextView) findViewById(R.id.add_measure);
		result = (TextView) findViewById(R.id.blood_result);
		add_measure.setOnClickListener(this);
		
	}
	public void initViewData() {
		// Each branch sets row labels and range text, then passes one map key per visible row to
		// setItemViewData; any type not listed, including 0 and 1, reaches the blood-pressure
		// branch.
		if (showType == 4) {
			((TextView) findViewById(R.id.left1)).setText("体重(kg)");
			((TextView) findViewById(R.id.left2)).setText("BMI指数");
			((TextView) findViewById(R.id.left3)).setText("脂肪率");

			((TextView) findViewById(R.id.right1)).setText("56.7 ~ 76.3");
			((TextView) findViewById(R.id.right2)).setText("18.5 ~ 24.9");
			((TextView) findViewById(R.id.right3)).setText("无范围");

			setItemViewData(gy, "weight", 56.7f, 76.3f, data);
			setItemViewData(dy, "bmi", 18.5f, 24.9f, data);
			// Fat rate is flagged only below 0 or above 200.
			setItemViewData(xl, "bfr", 0.0f, 200.0f, data);
		} else if (showType == 10) {
			findViewById(R.id.item3).setVisibility(View.GONE);
			findViewById(R.id.item2).setVisibility(View.GONE);
			// Any mealType other than the two handled leaves the label empty, while the 3.9 to
			// 6.09 bounds are still applied.
			String mType = MethodUtils.getValueFormMap("mealType", "", data);
			String mTypeMsg = "";
			if ("after_meal".equals(mType)) {
				mTypeMsg = "餐后血糖";
			}
			if ("limosis".equals(mType)) {
				mTypeMsg = "空腹血糖";
			}
			((TextView) findViewById(R.id.left1)).setText(mTypeMsg);

			((TextView) findViewById(R.id.right1)).setText("3.9 ~ 6.09");
			setItemViewData(gy, "bgValue", 3.9f, 6.09f, data);
		}else if (showType == 11) {
			((TextView) findViewById(R.id.left1)).setText("血氧(%)");
			
			((TextView) findViewById(R.id.right1)).setText("94 ~ 100");
			findViewById(R.id.item3).setVisibility(View.GONE);
			findViewById(R.id.item2).setVisibility(View.GONE);
			setItemViewData(gy, "spo2", 94.0f, 100.0f, data);
		} else if (showType == 9) {
			((TextView) findViewById(R.id.left1)).setText("运动步数");
			((TextView) findViewById(R.id.right1)).setText("6000步以上");

			((TextView) findViewById(R.id.left2)).setText("消耗热量");
			((TextView) findViewById(R.id.right2)).setText("无标准");

			findViewById(R.id.item3).setVisibility(View.GONE);
			// Steps under 6000 get a down arrow, and calories are flagged only when negative.
			setItemViewData(gy, "stepCount", 6000, 100000000, data);
			setItemViewData(dy, "consumeHeat", 0, 100000000, data);
		}else if (showType == 12) {
			findViewById(R.id.item3).setVisibility(View.GONE);
			findViewById(R.id.item2).setVisibility(View.GONE);
			String mType = MethodUtils.getValueFormMap("btType", "", data);
			String mTypeMsg = "";
			String mTemperature= "";
			if ("MDC_TEMP_ORAL".equals(mType)) {
				mTypeMsg = "口腔体温";
				mTemperature = "36.3-37.2";
				setItemViewData(gy, "btValue", 36.3f, 37.2f, data);
			}
			if ("MDC_TEMP_RECT".equals(mType)) {
				mTypeMsg = "直肠体温";
				mTemperature = "36.5-37.7";
				setItemViewData(gy, "btValue", 36.5f, 37.7f, data);
			}
			if ("MDC_TEMP_BODY".equals(mType)) {
				mTypeMsg = "腋下体温";
				mTemperature = "36.0-37.0";
				setItemViewData(gy, "btValue", 36.0f, 37.0f, data);
			}
			((TextView) findViewById(R.id.left1)).setText(mTypeMsg);

			((TextView) findViewById(R.id.right1)).setText(mTemperature);
			
			// Unknown measuring site: fall back to the armpit range
			if ("".equals(mTypeMsg)) {
				setItemViewData(gy, "btValue", 36f, 37f, data);
			}
		} else {
			setItemViewData(gy, "systolic", 90.0f, 139.0f, data);
			setItemViewData(dy, "diastolic", 60.0f, 89.0f, data);
			setItemViewData(xl, "heartRate", 60.0f, 100.0f, data);
		}

		result.setText(MethodUtils.getValueFormMap("comments", "", data));
	}
	
	/**
	 * Example: key "systolic" with bounds 90 and 139 and a stored "145" gives "145 ↑" in red; "85"
	 * gives "85 ↓"; "120" gives plain gray text.
	 */
	public static void setItemViewData(TextView view, String key, float min,
									   float max, HashMap<String, Object> data){
		String upStr = " ↑";
		String downStr = " ↓";
		String value = MethodUtils.getValueFormMap(key, "", data);
		// fv stays 0 when the text is empty or not a float, so such values, and a real 0, are
		// shown unmarked and keep the view's current color.
		float fv=0.0f;
		try {
			fv = Float.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!value.equals("")&&fv!=0.0f){
			if (fv < min) {
				view.setText(value + downStr);
				view.setTextColor(Color.RED);
			} else if (fv > max) {
				view.setText(value + upStr);
				view.setTextColor(Color.RED);
			} else {
				view.setText(value);
				view.setTextColor(view.getResources().getColor(R.color.base_gray_text_color));
			}
		}else{
			view.setText(value);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.add_measure:
				// showType 0, left after a failed parse, reaches the final else and opens the
				// weight entry screen, while 1 opens the blood-pressure one.
				if(showType==1){
					intent = new Intent(SignDetailsShowActivity.this, SignBloodAddActivity.class);
				}else if(showType==10){
					intent = new Intent(SignDetailsShowActivity.this, SignSugarAddActivity.class);
				}else if(showType==11){
					intent = new Intent(SignDetailsShowActivity.this, SignOxygenAddActivity.class);
				}else if(showType==9){
					intent = new Intent(SignDetailsShowActivity.this, SignMoveMentAddActivity.class);
				}else if(showType==12){
					intent = new Intent(SignDetailsShowActivity.this, SignTemperatureAddActivity.class);
				}else{
					intent = new Intent(SignDetailsShowActivity.this, SignWeightAddActivity.class);
				}
				startActivity(intent);	
				// Finishing here means a successful entry opens a fresh details screen instead of
				// returning to this one.
				finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
