/*
 * Loads the speciality and introduction of the doctor named by the docId intent extra, using one
 * request started in onCreate. Both are shown in two text views, and either field that comes back
 * null or empty is replaced by a fixed message.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;

import java.util.HashMap;

public class DoctorIntroduce extends BaseActivity {

	private TextView special;
	private TextView introduce;
	private String docId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_introduce);
		docId = getIntent().getStringExtra("docId");
		special = (TextView) findViewById(R.id.tvIntroduceSpecial);
		introduce = (TextView) findViewById(R.id.tvIntroduce);
		upData();
	}

	private void upData() {
		requestFactory.raiseRequest(this, new BaseHttpTask() {

			@Override
			public String getUrl() {

				// docId is inserted as text; a missing extra puts the string "null" into the path.
				return String.format("http://api.clinic.example/healthtree-patient/doctorInfo/introduction/%s.json", docId);
			}



			@Override
			public void onResponse(Object tag) {
				if (tag instanceof ShsResult) {
					ShsResult r = (ShsResult) tag;
					// When the response is not a ShsResult or reports failure, nothing is set and
					// the views keep their layout text.
					if (r.isRet()) {
						@SuppressWarnings("unchecked")
						HashMap<String, String> data = (HashMap<String, String>) r.getData();
						String doctorIn = data.get("introduction");
						String doctorSpecial = data.get("speciality");
						if (!TextUtils.isEmpty(doctorSpecial)) {
							special.setText(doctorSpecial);
						} else {
							special.setText(getResources().getString(R.string.no_doctor_special));
						}

						if (!TextUtils.isEmpty(doctorIn)) {
							introduce.setText(doctorIn);
						} else {
							introduce.setText(getResources().getString(R.string.no_doctor_introduce));
						}

					}
				}
			}

		});
	}

}
