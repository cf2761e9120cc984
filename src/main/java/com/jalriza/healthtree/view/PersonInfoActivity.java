/*
 * Edits the profile of the user given by getUser_2(): initView fills the form from that user, sex
 * and birthday are picked from dialogs, and the navigation bar item validates the nickname, name
 * and history before posting the fields. After a successful save, loadUserData fetches the user
 * record again, stores it through setUser and reports RESULT_OK to the caller. The focus listeners
 * only switch gravity and height between an editing layout and a display layout.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovex.demotime.CustomDateTimePicker;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonInfoActivity extends BaseActivity implements View.OnClickListener {

	private EditText info_phone, info_history;
	private TextView info_name, info_nicheng, info_sex, info_birthday;
	private boolean isBind = false;
	private String webPath = "";
	private static String outPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		isBind = getIntent().getBooleanExtra("isBind", false);
		initView();
	}

	public void initView() {
		CNavigationBar cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		cnb_titlebar.setOnItemclickListner(4, 2, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are read at click time, so choices made in the sex and birthday dialogs
				// are included.
				final String name = info_name.getText().toString().trim();
				final String nicheng = info_nicheng.getText().toString().trim();
				final String sex = info_sex.getText().toString().trim();
				final String birthday = info_birthday.getText().toString().trim();
				final String history = info_history.getText().toString().trim();

				// Nickname checks run in order: any CJK ideograph rejects it, then at least one
				// ASCII letter is required, then a length of 4 to 30 inclusive; e.g. "ab12"
				// passes, "1234" fails the letter check and "abc" fails on length.
				if (hasString(nicheng)) {
					toast(getString(R.string.compile_string));
					return;
				} else if (!hasChar(nicheng)) {
					toast(getString(R.string.compile_char));
					return;
				} else if (nicheng.length() < 4) {
					toast(getResources().getString(R.string.compile_small));
					return;
				} else if (nicheng.length() > 30) {
					toast(getResources().getString(R.string.compile_big));
					return;
				}

				if (TextUtils.isEmpty(name)) {
					toast(getResources().getString(R.string.compile_name_null));
					return;
				}

				// History must be 10 to 1000 characters after trimming.
				if (history.length() < 10) {
					toast(getResources().getString(R.string.compile_history_small));
					return;
				}

				if (history.length() > 1000) {
					toast(getResources().getString(R.string.compile_history_big));
					return;
				}

				requestFactory.raiseRequest(new BaseHttpTask() {

					@Override
					public String getUrl() {
						return "https://api.patientapp.example/healthtree-patient/patient/complete.json";
					}

					@Override
					public Map<String, ? extends Object> getParam() {
						Map<String, Object> params = new HashMap<String, Object>();
						// The name is sent only when it differs from the stored one; every other
						// field is always sent.
						if (!name.equals(getUser_2().getName())) {
							params.put("name", name);
						}

						// Any text other than "女" maps to "1", so the "男" default set in initView
						// sends "1".
						params.put("sex", "女".equals(sex) ? "0" : "1");
						params.put("birthday", birthday);
						params.put("user", nicheng);
						params.put("history", history);
						return params;
					}

					@Override
					public void onResponse(Object shs) {
						ShsResult result = (ShsResult) shs;
						if (result.isRet()) {
							toast("个人信息修改成功!");
							// Reloads so the stored user matches what the server now holds.
							loadUserData();
						}
					}
				});
			}
		});
		info_phone = (EditText) findViewById(R.id.info_phone);
		info_name = (TextView) findViewById(R.id.info_name);
		info_nicheng = (TextView) findViewById(R.id.info_nicheng);
		info_sex = (TextView) findViewById(R.id.info_sex);
		info_birthday = (TextView) findViewById(R.id.info_birthday);
		info_history = (EditText) findViewById(R.id.info_history);
		// The phone is shown read-only: neither focusable nor enabled.
		info_phone.setFocusable(false);
		info_phone.setEnabled(false);

		info_sex.setOnClickListener(this);
		info_birthday.setOnClickListener(this);

		info_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					info_phone.setGravity(Gravity.CENTER_VERTICAL);
				} else {
					info_phone.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				}
			}
		});

		info_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					info_name.setGravity(Gravity.CENTER_VERTICAL);
					// On focus the field gets left-aligned text and a fixed height from dimens; on
					// blur it goes back to full height with right-aligned text, keeping the same
					// left margin either way.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							getResources().getDimensionPixelOffset(R.dimen.person_info_item_username_edit_h), 1F);
					params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.person_info_p_l_r);
					info_name.setLayoutParams(params);
				} else {
					info_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1F);
					params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.person_info_p_l_r);
					info_name.setLayoutParams(params);
				}
			}
		});

		info_nicheng.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					info_nicheng.setGravity(Gravity.CENTER_VERTICAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							getResources().getDimensionPixelOffset(R.dimen.person_info_item_username_edit_h), 1F);
					params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.person_info_p_l_r);
					info_nicheng.setLayoutParams(params);
				} else {
					info_nicheng.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1F);
					params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.person_info_p_l_r);
					info_nicheng.setLayoutParams(params);
				}
			}
		});

		info_phone.setText(getUser_2().getMobile());
		info_name.setText(getUser_2().getName());
		info_nicheng.setText(getUser_2().getUser());

		// "0" shows "女"; any other value, empty included, shows "男".
		String sex = "男";
		String usersex = getUser_2().getSex();
		if (!"".equals(usersex)) {
			if ("0".equals(usersex)) {
				sex = "女";
			}
		}
		info_sex.setText(sex);
		info_birthday.setText(getUser_2().getBirthday());
		info_history.setText(getUser_2().getHistory());
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_sex:
			// Choices are the keys of ConstantsValue.Sex in that map's order; getIndex preselects
			// the entry matching the current text, or the first.
			final List<String> sexList = new ArrayList<String>(ConstantsValue.Sex.keySet());
			int sIndex = getIndex(sexList, info_sex.getText().toString().trim());
			DialogUtils.showSingleChoiceDialog(this, "性别选择", sexList, sIndex, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Guards against a position outside the list before reading it.
					if (sexList.size() > which) {
						info_sex.setText(sexList.get(which));
					}
					dialog.dismiss();
				}
			});
			break;
		case R.id.info_birthday:
			DialogUtils.showDataTimeDialog(this, new CustomDateTimePicker.DateTimeOnClickListener() {

				@Override
				public void onClick(String dateTime) {
					long newTime = System.currentTimeMillis();
					long oldTime = DateUtils.string2long(dateTime, "yyyy-MM-dd");

					// A date whose parsed time is later than now is rejected and the previous
					// birthday text stays.
					if ((oldTime - newTime) > 0) {
						toast("出生日期不能大于今天,请重新选择");
						return;
					}

					info_birthday.setText(dateTime);
				}
			}, new Date(), "YMD");
			break;
		default:
			break;
		}
	}

	/**
	 * 获取字符串在列表中的位置，找不到时返回0
	 * 
	 * @param list
	 * @param str
	 * @return
	 */
	public int getIndex(List<String> list, String str) {
		// Returns 0 for null inputs or no match, so the dialog then preselects the first entry;
		// otherwise the first matching position, e.g. "女" in ["男", "女"] gives 1.
		if (list == null || str == null)
			return 0;
		for (int i = 0; i < list.size(); i++) {
			if (str.equals(list.get(i))) {
				return i;
			}
		}
		return 0;
	}

	public void loadUserData() {
		requestFactory.raiseRequest(new BaseHttpTask() {

			@Override
			public int getHttpId() {
				return 10;
			}

			@Override
			public String getUrl() {
				return ConstantsValue.USER_INFO;
			}

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						// Null data leaves the stored user unchanged and sets no result.
						if (result.getData() == null)
							return;
						HashMap<String, Object> resmap = (HashMap<String, Object>) result.getData();
						// Saved before setUser replaces the user, so it is the mobile held before
						// this refresh.
						SharedPreferencesHelper.getInstance(PersonInfoActivity.this).put("preUsername", getUser_2().getMobile());
						setUser(resmap);
						setResult(RESULT_OK);
					}
				}
			}
		});
	}

	/**
	 * True at the first character in 'A'–'Z' or 'a'–'z'; an empty string gives false. The query
	 * must not be null, since toCharArray is called on it.
	 */
	public static boolean hasChar(String query) {
		char[] cc1 = query.toCharArray();
		for (int i = 0; i < cc1.length; i++) {
			if ((cc1[i] >= 0x41 && cc1[i] <= 0x5A) || (cc1[i] >= 0x61 && cc1[i] <= 0x7A)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches any single character in the CJK unified ideographs range U+4E00 to U+9FA5; the
	 * pattern is compiled on every call.
	 */
	public static boolean hasString(String query) {
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(query);
		// groupCount is at least 0, so the loop body runs on the first find and returns true;
		// false only when nothing matches.
		while (m.find()) {
			for (int i = 0; i <= m.groupCount(); i++) {
				return true;
			}
		}
		return false;
	}

}
