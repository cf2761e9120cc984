/*
 * Shows one free add-on appointment offered by a doctor and lets the patient accept or decline it.
 * The id comes from the intent extra "plusId" and is put into the info, refuse and confirm request
 * URLs. loadData fetches the offer, and UpdateView switches between the pending panel and the
 * result panel based on the returned status. Accepting opens a dialog that collects the patient's
 * name, phone and remark before the confirm request is sent; declining sends the refuse request
 * straight away. Each successful action closes the screen.
 */
package com.jalriza.healthtree.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.RegularUtils;

import java.util.HashMap;
import java.util.Map;

public class FreePlusSignActivity extends BaseActivity {

	/**
	 * Taken from the intent with a default of -1, which is then formatted into every request URL
	 * as it is.
	 */
	private int plusId;
	private LinearLayout llPlusInfo;
	private LinearLayout llPlusResult;
	private Button btAgree;
	private Button btRefuse;
	private TextView tvPlusResult;
	private TextView tvPlusResultHide;
	private TextView tvInfo;
	private String docName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_plus_sign_layout);
		plusId = getIntent().getIntExtra("plusId", -1);
		assignViews();
		loadData();
	}

	private void loadData() {
		requestFactory.raiseRequest(false, new BaseHttpTask() {

			@Override
			public String getUrl() {
				return String.format("https://api.medapp.example/healthtree-patient/appointdiagnosisV3"
						+ "/appointFree/info/%s.json", plusId);
			}

			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					Object obj = result.getData();
					if (obj instanceof Map) {
						HashMap<String, Object> map = (HashMap<String, Object>) obj;
						UpdateView(map);
					}
				}
			}

		});
	}

	/**
	 * Status arrives as a string and is parsed to an int; a missing or empty status becomes -1 and
	 * closes the screen. Values 0 to 3 choose pending, accepted, declined or expired, and any
	 * other number leaves the layout untouched.
	 */
	private void UpdateView(HashMap<String, Object> map) {
		String info = (String) map.get("info");
		String statusStr=(String) map.get("status");
		int status = -1;
		if (!TextUtils.isEmpty(statusStr)) {
			status = Integer.parseInt(statusStr);
		}
		switch (status) {
		//无状态
		case -1:
			finish();
			llPlusInfo.setVisibility(View.GONE);
			llPlusResult.setVisibility(View.GONE);
			break;
		//待确认
		case 0:
			llPlusInfo.setVisibility(View.VISIBLE);
			llPlusResult.setVisibility(View.GONE);
			// Only the pending state fills in the offer text, since the agree and refuse buttons
			// sit in this panel.
			tvInfo.setText(info);
			break;
		//加号成功
		case 1:
			llPlusInfo.setVisibility(View.GONE);
			llPlusResult.setVisibility(View.VISIBLE);
			tvPlusResult.setText("加号成功,请按时就诊！");
			// The extra hint line is shown only for an accepted offer and hidden for the declined
			// and expired states.
			tvPlusResultHide.setVisibility(View.VISIBLE);
			break;
		//拒绝加号
		case 2:
			llPlusInfo.setVisibility(View.GONE);
			llPlusResult.setVisibility(View.VISIBLE);
			tvPlusResult.setText("您已拒绝医生给您的免费加号");
			tvPlusResultHide.setVisibility(View.GONE);
			break;
		//名额过期
		case 3:
			llPlusInfo.setVisibility(View.GONE);
			llPlusResult.setVisibility(View.VISIBLE);
			tvPlusResultHide.setVisibility(View.GONE);
			tvPlusResult.setText("您没有及时同意医生的加号，加号名额已失效，请另约时间");
			break;
		default:
			break;
		}
	}

	private void assignViews() {
		llPlusInfo = (LinearLayout) findViewById(R.id.ll_plus_info);
		llPlusResult = (LinearLayout) findViewById(R.id.ll_plus_result);
		tvPlusResult = (TextView) findViewById(R.id.tv_plus_result);
		tvPlusResultHide = (TextView) findViewById(R.id.tv_plus_result_hide);
		tvInfo = (TextView) findViewById(R.id.tv_info);
		btAgree = (Button) findViewById(R.id.bt_agree);
		btRefuse = (Button) findViewById(R.id.bt_refuse);
		btAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog();
			}

		});
		btRefuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining sends the request at once, without a confirmation dialog; on failure
				// nothing is shown and the screen stays open.
				refusePlusSign();
			}

		});
	}

	private void refusePlusSign() {
		requestFactory.raiseRequest(false, new BaseHttpTask() {

			@Override
			public String getUrl() {
				return String.format("https://api.medapp.example/healthtree-patient/appointdiagnosisV3"
						+ "/appointFree/refuse/%s.json", plusId);
			}

			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					toast("操作成功");
					finish();
				}
			}

		});
	}

	private void showDialog() {

		LinearLayout myView = (LinearLayout) mActivity.getLayoutInflater()
				.inflate(R.layout.view_free_plus_dialog, null);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(myView);
		dialog.show();
		final TextView tvExit = (TextView) dialog.findViewById(R.id.tv_exit);
		final TextView tvSubmit = (TextView) dialog
				.findViewById(R.id.tv_submit);
		final EditText etName = (EditText) dialog.findViewById(R.id.etName);
		final EditText etPhone = (EditText) dialog.findViewById(R.id.etPhone);
		final EditText etRemark = (EditText) dialog.findViewById(R.id.etRemark);
		tvExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Warns on every edit once the text is non-empty and fails the RegularUtils check, but it
		// does not block submission; only an empty name does.
		etName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s.toString())
						&& !RegularUtils
								.checkStrIsChese(s.toString())) {
					toast("请输入有效的中文名字");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		tvSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = etName.getText().toString().trim();
				String phone = etPhone.getText().toString().trim();
				String remark = etRemark.getText().toString().trim();
				if (MethodUtils.isStringNull(name)) {
					toast("患者姓名不能为空");
					etName.requestFocus();
					return;
				}
				// Phone is optional: an empty value is accepted, but a non-empty one must pass
				// MethodUtils.isMobile.
				if (!TextUtils.isEmpty(phone)
						&& !MethodUtils.isMobile(phone)) {
					toast("您输入的手机号码不正确，请重新输入");
					etPhone.requestFocus();
					return;
				}
				updateInfo(name, phone, remark);
				// The dialog closes as soon as the request starts; the result is reported later by
				// a toast in updateInfo.
				dialog.dismiss();
			}

		});
	}

	private void updateInfo(final String name, final String phone,
			final String remark) {
		requestFactory.raiseRequest(false, new BaseHttpTask() {

			@Override
			public Map<String, ?> getParam() {
				// The phone and remark are sent even when empty, as empty strings, under the keys
				// the confirm endpoint reads.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("patientName", name);
				map.put("mobile", phone);
				map.put("diseaseDesc", remark);
				return map;
			}

			@Override
			public String getUrl() {
				return String.format("https://api.medapp.example/healthtree-patient/appointdiagnosisV3"
						+ "/appointFree/confirm/%s.json", plusId);
			}

			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					toast("操作成功");
					finish();
				} else {
					toast("操作失败");
				}
			}

		});
	}
}
