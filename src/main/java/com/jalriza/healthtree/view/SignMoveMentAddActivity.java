/*
 * Collects a step count, calories and a measurement time picked from a dialog, checks them, and
 * posts them as JSON to the addSigns endpoint under the type code in its path. On a successful
 * reply the returned record is tagged with showType "9" and opened in SignDetailsShowActivity, and
 * this screen finishes. The date field is filled only through the picker in onClick.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovex.demotime.CustomDateTimePicker;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.JsonParser;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SignMoveMentAddActivity extends BaseActivity implements View.OnClickListener{

	private EditText movement_step;
	private EditText movement_energy;
	private TextView movement_date;
	private Button sign_ok;
	private CNavigationBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_sign_movement_add);
			movement_step = (EditText) findViewById(R.id.et_movement_step);
			movement_energy = (EditText) findViewById(R.id.et_movement_energy);
			movement_date = (TextView) findViewById(R.id.et_movement_date);
			sign_ok = (Button) findViewById(R.id.movement_sign_ok);

			sign_ok.setOnClickListener(this);
			movement_date.setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.et_movement_date:
				// The picker reports minutes only; a time later than now clears the field and
				// shows a toast, otherwise ":00" is appended so the text matches the seconds
				// format the other entry screens send.
				DialogUtils.showDataTimeDialog(this, new CustomDateTimePicker.DateTimeOnClickListener() {
					@Override
					public void onClick(String dateTime) {
						long newTime = System.currentTimeMillis();
						long setTime = DateUtils.string2long(dateTime,"yyyy-MM-dd HH:mm");
						if (setTime > newTime) {
							toast("超过当前时间,请重新选择。");
							movement_date.setText("");
						} else {
							movement_date.setText(dateTime+":00");
						}
					}
				}, new Date(), "YMDSFM");
				break;
			case R.id.movement_sign_ok:
				// Both numbers must pass MethodUtils.isNumber and the time must be non-empty; each
				// failure shows a toast, focuses the field where there is one, and returns before
				// any request.
				final String stepCount = movement_step.getText().toString().trim();
				final String consumeHeat = movement_energy.getText().toString().trim();
				final String mMoveMentDate = movement_date.getText().toString().trim();
				
				if (!MethodUtils.isNumber(stepCount)) {
					toast(R.string.error_number);
					movement_step.requestFocus();
					return;
				}
				if (!MethodUtils.isNumber(consumeHeat)) {
					toast(R.string.error_number);
					movement_energy.requestFocus();
					return;
				}
				if(mMoveMentDate.equals("")){
					toast(R.string.error_time);
					return;
				}
				// The inputs are held in final locals above so the anonymous task can still use
				// them when it builds its parameters.
				requestFactory.raiseRequest(new BaseHttpTask() {

					@Override
					public void onResponse(Object shs) {
						ShsResult result = (ShsResult) shs;
						// When isRet is false nothing happens, so the user stays on this screen
						// with the input intact.
						if (result.isRet()) {
							Intent intent = new Intent(SignMoveMentAddActivity.this, SignDetailsShowActivity.class);
							HashMap<String, Object> row =(HashMap<String, Object>) result.getData();
							// showType is stored as a string because SignDetailsShowActivity reads
							// it through getValueFormMap and parses it.
							row.put("showType", "9");
							intent.putExtra("data", row);
							startActivity(intent);
							finish();
						}
					}

					@Override
					public Map<String, ? extends Object> getParam() {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("stepCount", stepCount);
						params.put("consumeHeat", consumeHeat);
						params.put("measureTime", mMoveMentDate);
						// The three fields become one JSON string; the map is then cleared and
						// reused so the request carries only that string under "body".
						String value = JsonParser.getJsonFromMap(params);
						params.clear();
						params.put("body", value);
						return params;
					}

					@Override
					public String getUrl() {
						return String.format("https://api.signs-service.example/healthtree-patient/signs/addSigns/%s.json", "pdr");
					}
				});

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
