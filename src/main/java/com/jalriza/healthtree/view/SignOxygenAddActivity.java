/*
 * Takes one blood-oxygen reading, rejects non-numbers and values over 100, and posts it with the
 * current time to the addSigns endpoint. A successful reply is opened in SignDetailsShowActivity
 * as showType "11", and this screen finishes.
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
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SignOxygenAddActivity extends BaseActivity implements View.OnClickListener{

	private EditText et_oxygen;
	private Button sign_ok;
	private CNavigationBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_sign_oxygen_add);
			et_oxygen = (EditText) findViewById(R.id.et_oxygen);
			sign_ok = (Button) findViewById(R.id.oxygen_sign_ok);

			sign_ok.setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.oxygen_sign_ok:
				final String gaoya = et_oxygen.getText().toString().trim();

				if (!MethodUtils.isNumber(gaoya)) {
					toast(R.string.error_number);
					et_oxygen.requestFocus();
					return;
				}
				// Example: 101 is refused with a toast, 100 is accepted; if parseInt rejects the
				// text, the exception leaves through the outer catch and no request is sent.
				if(Integer.parseInt(gaoya)>100){
					toast(R.string.error_number);
					et_oxygen.requestFocus();
					return;
				}
				requestFactory.raiseRequest(new BaseHttpTask() {

					@Override
					public void onResponse(Object shs) {
						ShsResult result = (ShsResult) shs;
						if (result.isRet()) {
							Intent intent = new Intent(SignOxygenAddActivity.this, SignDetailsShowActivity.class);
							HashMap<String, Object> row =(HashMap<String, Object>) result.getData();
							// With "11" the details screen shows only the oxygen row and routes
							// its add button back to this screen.
							row.put("showType", "11");
							intent.putExtra("data", row);
							startActivity(intent);
							finish();
						}
					}

					@Override
					public Map<String, ? extends Object> getParam() {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("spo2", gaoya);
						// The time is taken when the parameters are built, not chosen by the user
						// as on the movement screen.
						params.put("measureTime", DateUtils.date2String(new Date(), "yyyy-MM-dd HH:mm:ss"));
						String value = JsonParser.getJsonFromMap(params);
						// As on the other entry screens, the JSON string replaces the separate
						// fields under the single key "body".
						params.clear();
						params.put("body", value);
						return params;
					}

					@Override
					public String getUrl() {
						return String.format("https://api.signs-service.example/healthtree-patient/signs/addSigns/%s.json", "po");
					}
				});

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
