/*
 * Reads systolic, diastolic and heart-rate values and checks that each is a number. It then posts
 * them, with the current time, as one JSON string. On a ret response it opens the details screen
 * with the returned row and closes this screen; a non-ret response leaves the form open without a
 * message. Exceptions thrown while building the screen or handling the click are printed and
 * swallowed.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.JsonParser;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Blood-pressure form: systolic, diastolic and heart rate. On success it opens the details screen
 * with showType 1.
 */
public class SignBloodAddActivity extends BaseActivity implements View.OnClickListener {

	private EditText xy_gaoya;
	private EditText xy_diya;
	private EditText xy_xinlu;
	private Button sign_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_sign_blood_add);
			xy_gaoya = (EditText) findViewById(R.id.xy_gaoya);
			xy_diya = (EditText) findViewById(R.id.xy_diya);
			xy_xinlu = (EditText) findViewById(R.id.xy_xinlu);
			sign_ok = (Button) findViewById(R.id.sign_ok);

			sign_ok.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.sign_ok:
				// Trimmed before the check, so surrounding spaces are neither checked by isNumber
				// nor sent.
				final String gaoya = xy_gaoya.getText().toString().trim();
				final String diya = xy_diya.getText().toString().trim();
				final String xinlu = xy_xinlu.getText().toString().trim();
				// Checked in the order systolic, diastolic, heart rate; the first failure stops
				// the submit and focuses its box.
				if (!MethodUtils.isNumber(gaoya)) {
					toast(R.string.error_number);
					xy_gaoya.requestFocus();
					return;
				}
				if (!MethodUtils.isNumber(diya)) {
					toast(R.string.error_number);
					xy_diya.requestFocus();
					return;
				}
				if (!MethodUtils.isNumber(xinlu)) {
					toast(R.string.error_number);
					xy_xinlu.requestFocus();
					return;
				}
				// Captures the three final strings, so the request sends exactly what passed
				// validation.
				requestFactory.raiseRequest(new BaseHttpTask() {

					@Override
					public void onResponse(Object shs) {
						ShsResult result = (ShsResult) shs;
						if (result.isRet()) {
							Intent intent = new Intent(SignBloodAddActivity.this, SignDetailsShowActivity.class);
							// This cast runs later in the response callback, outside onClick's try
							// block, so data that is not a HashMap is not caught by that block.
							HashMap<String, Object> row = (HashMap<String, Object>) result.getData();
							// Selects the three-row blood-pressure layout.
							row.put("showType", "1");
							intent.putExtra("data", row);
							startActivity(intent);
							finish();
						}
					}

					@Override
					public Map<String, ? extends Object> getParam() {
						HashMap<String, Object> params = new HashMap<String, Object>();
						// The same keys SignDetailsShowActivity and ReportActivity read back.
						params.put("systolic", gaoya);
						params.put("diastolic", diya);
						params.put("heartRate", xinlu);
						// The time is taken when getParam runs, not when the button was pressed,
						// and formatted on a 24-hour clock.
						params.put("measureTime", DateUtils.date2String(new Date(), "yyyy-MM-dd HH:mm:ss"));
						// The JSON is built before the map is cleared and reused, so it still
						// holds all four readings.
						String value = JsonParser.getJsonFromMap(params);
						// Only the "body" entry carrying the JSON string is sent.
						params.clear();
						params.put("body", value);
						return params;
					}

					@Override
					public String getUrl() {
						// String.format fills the path's %s with "bp", the blood-pressure type.
						return String.format("https://api.signs-service.example/healthtree-patient/signs/addSigns/%s.json", "bp");
					}
				});
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
