/*
 * Records a blood-glucose value tagged as fasting or after a meal. Tapping either row sets flag
 * and swaps the two checkbox images; the commit button calls submitInfo, which checks the number
 * and posts it with flag and the current time. A successful reply is shown in
 * SignDetailsShowActivity as showType "10", which uses mealType to pick its row label.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.JsonParser;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SignSugarAddActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout mLimosisRL;
	private RelativeLayout mAfterRL;
	private EditText mInputMsg;
	private ImageView befoim;
	private ImageView afterim;
	private Button mSugarCommit;
	
	/**
	 * Starts as "limosis", so a submit without tapping either row is sent as fasting; both values
	 * match the ones SignDetailsShowActivity checks.
	 */
	private String flag = "limosis";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_sugar_weight_add);
			mInputMsg = (EditText) findViewById(R.id.sugar_sg);
			mLimosisRL = (RelativeLayout) findViewById(R.id.limosisrl);
			mAfterRL = (RelativeLayout) findViewById(R.id.afterrl);
			// Going by the click handler, befoim is the check mark for the limosisrl row and
			// afterim for the afterrl row.
			befoim = (ImageView) findViewById(R.id.img_activitymain_berf);
			afterim = (ImageView) findViewById(R.id.img_activitymain_limosis);
			mSugarCommit = (Button) findViewById(R.id.single_sign_ok);
			mLimosisRL.setOnClickListener(this);
			mAfterRL.setOnClickListener(this);
			mSugarCommit.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.limosisrl:
				flag = "limosis";
				befoim.setImageResource(R.drawable.btn_checkbox_focus);
				afterim.setImageResource(R.drawable.btn_checkbox_no);
				break;
			case R.id.afterrl:
				flag = "after_meal";
				befoim.setImageResource(R.drawable.btn_checkbox_no);
				afterim.setImageResource(R.drawable.btn_checkbox_focus);
				break;
			case R.id.single_sign_ok:
				submitInfo();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitInfo() {
		final String inputInfo = mInputMsg.getText().toString().trim();
		// An invalid value only shows a toast and focuses the field; the method then ends without
		// a request.
		if (!MethodUtils.isNumber(inputInfo)) {
			toast(R.string.error_number);
			mInputMsg.requestFocus();
		} else {
			requestFactory.raiseRequest(new BaseHttpTask() {

				@Override
				public void onResponse(Object shs) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						Intent intent = new Intent(SignSugarAddActivity.this,
								SignDetailsShowActivity.class);
						HashMap<String, Object> row = (HashMap<String, Object>) result
								.getData();
						// Tagging the returned row lets the details screen show only the glucose
						// row and send its add button back here.
						row.put("showType", "10");
						intent.putExtra("data", row);
						startActivity(intent);
						finish();
					}
				}

				@Override
				public Map<String, ? extends Object> getParam() {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// mealType carries flag, and the three fields are wrapped as one JSON string
					// under "body" like the other entry screens.
					params.put("mealType", flag);
					params.put("bgValue", inputInfo);
					params.put("measureTime",
							DateUtils.date2String(new Date(),
									"yyyy-MM-dd HH:mm:ss"));
					String value = JsonParser.getJsonFromMap(params);
					params.clear();
					params.put("body", value);
					return params;
				}

				@Override
				public String getUrl() {
					return String.format("https://api.signs-service.example/healthtree-patient/signs/addSigns/%s.json", "bg");
				}
			});
		}
	}
}
