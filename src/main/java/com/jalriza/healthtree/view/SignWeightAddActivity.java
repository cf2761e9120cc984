/*
 * Collects height, weight, waist and sex for a body-weight sign, checks height and weight as
 * numbers, and posts them as one JSON body to the sign-adding service. On success it stores the
 * returned height on the patient and hands the response map to SignDetailsShowActivity. The field
 * mSexNo is shared between onCreate, the radio buttons, the sex dialog and the request. It is -1
 * until a sex is known, and a click on the submit button does nothing else while it stays -1.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Patient;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.JsonParser;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignWeightAddActivity extends BaseActivity implements View.OnClickListener {
	private EditText tz_sg;

	private EditText tz_tz;

	private Button sign_ok;

	private TextView tz_sex;

	private EditText tz_yw;

	private RadioButton bt_male;

	private RadioButton bt_female;

	/**
	 * Values are -1 (none chosen), 1 or 0; it is sent as an integer under "sex", not as the
	 * dialog's label text.
	 */
	private int mSexNo = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception while binding views or reading the stored patient is only printed, so the
		// screen keeps whatever was set before it.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_sign_weight_add);
			tz_sg = (EditText)findViewById(R.id.tz_sg);
			tz_tz = (EditText)findViewById(R.id.tz_tz);
			tz_yw = (EditText)findViewById(R.id.tz_waistline);
			tz_sex = (TextView)findViewById(R.id.weight_sex);
			bt_male = (RadioButton)findViewById(R.id.weight_male);
			bt_female = (RadioButton)findViewById(R.id.weight_female);

			// A height already on the stored patient is prefilled.
			if (!TextUtils.isEmpty(getUser_2().getHeight())) {
				tz_sg.setText(getUser_2().getHeight());
			}
			sign_ok = (Button)findViewById(R.id.sign_ok);
			sign_ok.setOnClickListener(this);
			tz_sex.setOnClickListener(this);
			bt_male.setOnClickListener(this);
			bt_female.setOnClickListener(this);

			// Stored sex "1" checks male and "0" checks female; any other value leaves both
			// unchecked and mSexNo at -1.
			if (getUser_2().getSex().equals("1")) {
				bt_male.setChecked(true);
				mSexNo = 1;
			} else if (getUser_2().getSex().equals("0")) {
				bt_female.setChecked(true);
				mSexNo = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.sign_ok: {
				try {
					final String sg = tz_sg.getText().toString().trim();
					final String tz = tz_tz.getText().toString().trim();
					String sex = tz_sex.getText().toString().trim();
					final String yw = tz_yw.getText().toString().trim();
					// Checks run in order: sex, then height, then weight. Waist is not checked and
					// may be sent as an empty string.
					if (mSexNo == -1) {
						toast("请选择性别");
						return;
					}
					if (!MethodUtils.isNumber(sg)) {
						toast(R.string.error_number);
						tz_sg.requestFocus();
						return;
					}
					if (!MethodUtils.isNumber(tz)) {
						toast(R.string.error_number);
						tz_tz.requestFocus();
						return;
					}
					requestFactory.raiseRequest(new BaseHttpTask() {
						@Override
						public void onResponse(Object shs) {
							ShsResult result = (ShsResult)shs;
							if (result.isRet()) {
								// The whole result map goes to the details screen, with "showType"
								// set to "4" before it is sent.
								HashMap<String, Object> hashMap = (HashMap<String, Object>)result.getData();
								hashMap.put("showType", "4");
								HashMap<String, Object> data = new HashMap<String, Object>();
								Patient user = getUser_2();
								// The height the server returns becomes the stored patient height,
								// which is what onCreate prefills next time.
								user.setHeight((String) hashMap.get("height"));
								setUser(user);

								Intent intent = new Intent(SignWeightAddActivity.this, SignDetailsShowActivity.class);
								intent.putExtra("data", hashMap);
								startActivity(intent);
								// Finishing here means going back from the details screen skips
								// this form.
								SignWeightAddActivity.this.finish();
							}
						}

						@Override
						public Map<String, ? extends Object> getParam() {
							// Example: height "170", weight "60", waist "", sex 1 and the current
							// time as "yyyy-MM-dd HH:mm:ss" are first turned into one JSON string.
							// The map is then cleared and reused to carry only that string under
							// "body".
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("height", sg);
							data.put("weight", tz);
							data.put("waist", yw);
							data.put("sex", mSexNo);
							data.put("measureTime", DateUtils.date2String(new Date(), "yyyy-MM-dd HH:mm:ss"));

							String jsonFromMap = JsonParser.getJsonFromMap(data);

							data.clear();
							data.put("body", jsonFromMap);
							return data;
						}

						@Override
						public String getUrl() {

							// The single path segment is filled with "wt".
							return String.format("https://api.healthapp.example/healthtree-patient/signs/addSigns/%s.json",
								"wt");
						}

					});

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case R.id.weight_sex: {
				// List order follows the key iteration of ConstantsValue.Sex, and the current
				// label picks the preselected row.
				final List<String> sexList = new ArrayList<String>(ConstantsValue.Sex.keySet());
				int sIndex = getIndex(sexList, tz_sex.getText().toString().trim());

				DialogUtils.showSingleChoiceDialog(this, "性别选择", sexList, sIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ignores a which beyond the list, yet the dialog is still dismissed.
						if (sexList.size() > which) {
							tz_sex.setText(sexList.get(which));
							// The sex number is the chosen entry's value ("男" 1, "女" 0).
							mSexNo = Integer.parseInt(ConstantsValue.Sex.get(sexList.get(which)));
						}
						dialog.dismiss();
					}
				});

				break;
			}
			case R.id.weight_male: {
				mSexNo = 1;
				break;
			}
			case R.id.weight_female: {
				mSexNo = 0;
				break;
			}
		}
	}

	/**
	 * Returns the first index whose entry equals str, or 0 for a null list, null str or no match.
	 * Example: ["a","b"] with "b" gives 1, with "c" gives 0.
	 */
	public int getIndex(List<String> list, String str) {
		if (list != null && str != null) {
			for (int i = 0, c = list.size(); i < c; i++) {
				if (str.equals(list.get(i))) {
					return i;
				}
			}
			return 0;
		} else {
			return 0;
		}
	}
}
