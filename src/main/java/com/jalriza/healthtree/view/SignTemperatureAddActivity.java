/*
 * Records a body temperature with one of three measuring sites. Each site row sets flag to its
 * code and marks only its own image; the commit button runs submitInfo, which checks the number
 * and posts site, value and current time. A successful reply opens in SignDetailsShowActivity as
 * showType "12", where btType chooses the label and normal range.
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

public class SignTemperatureAddActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout oxter;
	private RelativeLayout oral;
	private RelativeLayout rectum;
	private EditText mInputMsg;
	private ImageView img_oxter_temper;
	private ImageView img_oral_temper;
	private ImageView img_rectum_temper;
	private Button mTemperCommit;
	
	/**
	 * Defaults to the armpit code; the three codes are the strings the details screen compares,
	 * and any other code would get empty labels there with only the fallback bounds.
	 */
	private String flag = "MDC_TEMP_BODY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_temperature_add);
			mInputMsg = (EditText) findViewById(R.id.sugar_sg);
			oxter = (RelativeLayout) findViewById(R.id.oxter);
			oral = (RelativeLayout) findViewById(R.id.oral);
			rectum = (RelativeLayout) findViewById(R.id.rectum);
			img_oxter_temper = (ImageView) findViewById(R.id.img_oxter_temper);
			img_oral_temper = (ImageView) findViewById(R.id.img_oral_temper);
			img_rectum_temper = (ImageView) findViewById(R.id.img_rectum_temper);
			mTemperCommit = (Button) findViewById(R.id.temper_sign_ok);
			oxter.setOnClickListener(this);
			oral.setOnClickListener(this);
			rectum.setOnClickListener(this);
			mTemperCommit.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// Each case sets all three images, so exactly one shows the focus mark, matching flag.
			case R.id.oxter:
				flag = "MDC_TEMP_BODY";
				img_oxter_temper.setImageResource(R.drawable.btn_checkbox_focus);
				img_oral_temper.setImageResource(R.drawable.btn_checkbox_no);
				img_rectum_temper.setImageResource(R.drawable.btn_checkbox_no);
				
				break;
			case R.id.oral:
				flag = "MDC_TEMP_ORAL";
				img_oxter_temper.setImageResource(R.drawable.btn_checkbox_no);
				img_rectum_temper.setImageResource(R.drawable.btn_checkbox_no);
				img_oral_temper.setImageResource(R.drawable.btn_checkbox_focus);
				break;
			case R.id.rectum:
				flag = "MDC_TEMP_RECT";
				img_oxter_temper.setImageResource(R.drawable.btn_checkbox_no);
				img_oral_temper.setImageResource(R.drawable.btn_checkbox_no);
				img_rectum_temper.setImageResource(R.drawable.btn_checkbox_focus);
				break;
			case R.id.temper_sign_ok:
				submitInfo();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitInfo() {
		final String inputInfo = mInputMsg.getText().toString().trim();
		// A non-number shows a toast and refocuses the field; no request is raised.
		if (!MethodUtils.isNumber(inputInfo)) {
			toast(R.string.error_number);
			mInputMsg.requestFocus();
		} else {
			requestFactory.raiseRequest(new BaseHttpTask() {

				@Override
				public void onResponse(Object shs) {
					ShsResult result = (ShsResult) shs;
					// A failed reply leaves the form as it is.
					if (result.isRet()) {
						Intent intent = new Intent(SignTemperatureAddActivity.this,
								SignDetailsShowActivity.class);
						HashMap<String, Object> row = (HashMap<String, Object>) result
								.getData();
						// With "12" the details screen hides rows two and three and routes its add
						// button back to this screen.
						row.put("showType", "12");
						intent.putExtra("data", row);
						startActivity(intent);
						finish();
					}
				}

				@Override
				public Map<String, ? extends Object> getParam() {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The details screen maps each btType to its bounds; for example a rectal
					// reading of 37.8 exceeds 37.7 and is shown with an up arrow in red.
					params.put("btType", flag);
					params.put("btValue", inputInfo);
					params.put("measureTime",
							DateUtils.date2String(new Date(),
									"yyyy-MM-dd HH:mm:ss"));
					// As on the other entry screens, the fields become one JSON string sent under
					// "body".
					String value = JsonParser.getJsonFromMap(params);
					params.clear();
					params.put("body", value);
					return params;
				}

				@Override
				public String getUrl() {
					return String.format("https://api.signs-service.example/healthtree-patient/signs/addSigns/%s.json", "bt");
				}
			});
		}
	}
}
