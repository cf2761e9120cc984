/*
 * Collects the required name, gender and birthday, plus optional height and weight, after sign-in.
 * Next validates the input, saves any "shstoken" extra and posts the form. A successful post
 * reloads the user record and calls dataCollectionSuccess, which picks one of three exits. With
 * "beforeBuy" it returns RESULT_OK. With a "fromBuyPage" flag it opens the service screen chosen
 * by "serviceType". Otherwise it fetches a chat token, connects RongIM and returns to
 * LogInActivity. The title-bar item and onReturn also call loadUserData, so leaving the screen
 * runs the same exit logic with the server's current data.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovex.demotime.CustomDateTimePicker;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.widget.CNavigationBar;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户信息收集
 * 
 */
public class LoginDataCollection extends BaseActivity implements
		View.OnClickListener {

	private boolean beforeBuy = false;  //是否从购买界面登录注册

	private CNavigationBar title;
	/**
	 * Taken from the intent and saved as a header only when non-empty, on the tap that passes
	 * validation.
	 */
	private String shstoken;
	/**
	 * Its "fromBuyPage" and "serviceType" values are cast to String before parsing, so they must
	 * be stored as strings.
	 */
	private HashMap<String, Object> toMeData;
	private Button btnNext;
	private TextView tvXinhao1, tvXinhao2, tvXinhao3;
	private EditText etHeight, etWeight;
	private EditText infoName;
	private TextView infoSex;
	private TextView infoBirth;
	/**
	 * Filled by getUserInputInfo on each Next tap and read by submit's getParam when the request
	 * is built.
	 */
	private String name = "", gender = "", birthday = "";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toMeData = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"data");

		beforeBuy = getIntent().getBooleanExtra("beforeBuy", false);
		shstoken = getIntent().getStringExtra("shstoken");
		setContentView(R.layout.login_data_collection);

		initView();

		// Either the buy-page flag in the data map or the beforeBuy extra switches the title; both
		// set the same text.
		if (toMeData != null && toMeData.containsKey("fromBuyPage") &&
				Boolean.parseBoolean((String) toMeData.get("fromBuyPage"))) {
			title.setCenterText("完善个人信息");
		}
		if (beforeBuy) {
			title.setCenterText("完善个人信息");
		}
		tvXinhao1.setVisibility(View.VISIBLE);
		tvXinhao2.setVisibility(View.VISIBLE);
		tvXinhao3.setVisibility(View.VISIBLE);
		addListeners();
	}

	private void initView() {
		title = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		infoName = (EditText) findViewById(R.id.info_name);
		infoSex = (TextView) findViewById(R.id.info_sex);
		btnNext = (Button) findViewById(R.id.btnNext);
		infoBirth = (TextView) findViewById(R.id.info_birthday);
		tvXinhao1 = (TextView) findViewById(R.id.tvXinhao1);
		tvXinhao2 = (TextView) findViewById(R.id.tvXinhao2);
		tvXinhao3 = (TextView) findViewById(R.id.tvXinhao3);
		etHeight = (EditText) findViewById(R.id.etHeight);
		etWeight = (EditText) findViewById(R.id.etWeight);
	}



	private void addListeners() {
		btnNext.setOnClickListener(this);
		infoSex.setOnClickListener(this);
		infoBirth.setOnClickListener(this);
		// Text sits at the start while the field is being edited and is right-aligned otherwise.
		infoName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					infoName.setGravity(Gravity.CENTER_VERTICAL);
				} else {
					infoName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
			}
		});
		title.setOnItemclickListner(4, 2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadUserData();
			}
		});
	}

	private void dataCollectionSuccess() {
		if (beforeBuy) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (toMeData != null && toMeData.containsKey("fromBuyPage") &&
				Boolean.parseBoolean((String) toMeData.get("fromBuyPage"))) { //从购买页面
			Intent intent = null;
			// Maps serviceType 0 to the telephone consultation screen, 1 to the outpatient screen
			// and 2 to online chat.
			switch (Integer.parseInt((String) toMeData.get("serviceType"))) {
				case 0:
					intent = new Intent(this, TelConsultationDetailsActivity.class);
					break;

				case 1:
					intent = new Intent(this, OutpatientConsultationDetailsActivity.class);
					break;

				case 2:
					intent = new Intent(this, OnlineChatActivity.class);
					break;
			}

			intent.putExtra("data", toMeData);
			// CLEAR_TOP reuses an existing instance of the target screen in the task and removes
			// the screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			loginServer();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.info_sex:
				// Options follow the key-set order of ConstantsValue.Sex; getIndex preselects the
				// current text, falling back to index 0.
				final List<String> sexList = new ArrayList<String>(ConstantsValue.Sex.keySet());
				int sIndex = getIndex(sexList, infoSex.getText().toString().trim());
				DialogUtils.showSingleChoiceDialog(LoginDataCollection.this, "性别选择", sexList, sIndex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (sexList.size() > which) {
							infoSex.setText(sexList.get(which));
						}
						dialog.dismiss();
					}
				});

				break;
			case R.id.info_birthday:
				DialogUtils.showDataTimeDialog(this, new CustomDateTimePicker.DateTimeOnClickListener() {

					@Override
					public void onClick(String dateTime) {
						infoBirth.setText(dateTime);
					}
				}, new Date(), "YMD");

				break;
			case R.id.btnNext:
				getUserInputInfo();
				if (TextUtils.isEmpty(name)
						|| TextUtils.isEmpty(gender)
						|| TextUtils.isEmpty(birthday)) {
					toast("为方便医生更准确的判断您的病情,带*号的内容必须填写完整");
					return;
				}
				long newTime = System.currentTimeMillis();
				// Birthday is parsed as yyyy-MM-dd and rejected only when it lies after the
				// current time, e.g. tomorrow's date gives oldTime greater than newTime.
				long oldTime = DateUtils.string2long(birthday, "yyyy-MM-dd");
				if (oldTime - newTime > 0) {
					toast("出生日期不能大于今天,请重新选择");
					return;
				}
				// The token is stored before submit is raised, so it is in place for the request
				// that follows.
				if (!TextUtils.isEmpty(shstoken)) {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("shstoken", shstoken);
					sharedHelper.put(headers);
				}
				submit();
				break;
			default:
				break;
		}
	}

	/**
	 * 加载用户信息
	 */
	public void loadUserData() {
		requestFactory.raiseRequest(new BaseHttpTask() {

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet() && result.getData() != null) {
						HashMap<String, Object> row = (HashMap<String, Object>) result.getData();
						// getUser_2 is read before setUser replaces the stored user, so
						// "preUsername" takes the mobile of the user held before this update.
						sharedHelper.put("preUsername", getUser_2().getMobile());
						setUser(row);
						dataCollectionSuccess();
					}
				}
			}

			@Override
			public int getHttpId() {
				return 10;
			}

			@Override
			public String getUrl() {
				return ConstantsValue.USER_INFO;
			}
		});
	}

	private void getUserInputInfo() {
		name = infoName.getText().toString().trim();
		// An empty field leaves gender empty. Otherwise only the exact text "女" maps to "0" and
		// anything else maps to "1".
		String sexText = infoSex.getText().toString().trim();
		gender = TextUtils.isEmpty(sexText) ? "" : (sexText.equals("女") ? "0" : "1");
		birthday = infoBirth.getText().toString().trim();
	}

	public void submit() {
		requestFactory.raiseRequest(new BaseHttpTask() {

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					// Only a result with ret true and non-null data leads to the reload; any other
					// reply leaves the form on screen.
					if (result.isRet() && result.getData() != null) {
						loadUserData();
					}
				}
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("name", name);
				params.put("gender", gender);
				params.put("birthday", birthday);

				// Blank height or weight is left out of the parameters rather than sent as an
				// empty string.
				String height = etHeight.getText().toString().trim();
				String weight = etWeight.getText().toString().trim();
				if (!TextUtils.isEmpty(height)) {
					params.put("height", height);
				}
				if (!TextUtils.isEmpty(weight)) {
					params.put("weight", weight);
				}
				return params;
			}

			@Override
			public String getUrl() {
				return "https://api.patient-app.example/healthtree-patient/patient/v2/complete.json";
			}
		});
	}

	/**
	 * Returns the first exact match, e.g. list [A, B] with text "B" gives 1; null arguments or no
	 * match give 0.
	 */
	public int getIndex(List<String> list, String text) {
		if (list == null || text == null)
			return 0;
		for (int i = 0; i < list.size(); i++) {
			if (text.equals(list.get(i))) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Failures to cancel notification 0 are caught so the chat login still proceeds. The RongIM
	 * status check only logs and does not skip the service start or token request.
	 */
	public void loginServer() {
		try {
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			final String userId = getUser_2().getId();
			if (RCloudContext.getInstance() != null) {
				if (RCloudContext.getInstance().getCurrentConnStatus() == 0) {
					LogUtils.showLog("rongyun already init,no need to re init");
				}
			}
			Intent intent = new Intent("com.jalriza.healthtree.service.RongYDataService");
			// setPackage limits the action-based service intent to this app's own package.
			intent.setPackage(getPackageName());
			startService(intent);

			requestFactory.raiseRequest(new BaseHttpTask() {
				@Override
				public void onResponse(Object shs) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						loginRongY(MethodUtils.getValueFormMap("token", "",
								(HashMap<String, Object>) result.getData()));
					}
				}

				@Override
				public String getUrl() {
					return String.format("https://api.patient-app.example/healthtree-patient/chat/token.json?id=%s", userId);
				}

				@Override
				public boolean isCheckVersion() {
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty or null token does nothing: no dialog and no navigation. On a connect attempt, both
	 * success and error dismiss the progress dialog and open the login screen, so a chat failure
	 * does not block the user.
	 */
	public void loginRongY(String token) {
		try {
			if (token != null && !token.equals("")) {
				sharedHelper.put("rongToken", token);
				ProgressDialogUtils.showProgressDialog(LoginDataCollection.this);
				RongIM.connect(token, new RongIMClient.ConnectCallback() {

					@Override
					public void onSuccess(String s) {
						Log.e("rong", "Login successfully.");
						ProgressDialogUtils.dismissProgressDialog();
						runMainView();
					}

					@Override
					public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
						Log.e("rong", "Login failed.");
						ProgressDialogUtils.dismissProgressDialog();
						runMainView();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jumpToUploadHealthRecord() {
		Intent intent = new Intent(this, PatientRecordSubmit.class);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("isFromRecordList", false);
		data.put("name", getUser_2().getName());
		intent.putExtra("data", data);
		startActivity(intent);
	}

	private void runMainView() {
		Intent intent = new Intent(LoginDataCollection.this, LogInActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Going back reloads the user record instead of closing, so the screen exits through
	 * dataCollectionSuccess.
	 */
	@Override
	public void onReturn() {
		loadUserData();
	}

}
