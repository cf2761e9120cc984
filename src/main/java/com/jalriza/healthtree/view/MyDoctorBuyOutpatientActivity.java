/*
 * Lets a patient book and pay for an outpatient appointment with a doctor. It reads the doctor,
 * price, balance and bookable-slot data passed in the "data" intent extra, draws a month calendar
 * in a grid, and lets the user pick a future date that still has a free morning or afternoon slot.
 * Picking a date sets the half-day radio buttons, whose listeners refresh the shown time, type and
 * hospital, and the balance checkbox recomputes how the price splits between balance and online
 * payment. The confirm button checks the chosen slot and the name, phone and description fields,
 * then passes everything to the payment details screen. The calendar adapter, the click handlers
 * and the half-day logic all share currentSelectedDate, currentSelectedHalfDay and the slot map.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.EmojiUtil;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MyDoctorBuyOutpatientActivity extends BaseActivity {
	private CNavigationBar cNavigationBar;
	private LinearLayout llCenter, ivLastMonth, ivNextMonth;
	private TextView tvYearMonth;
	private GridView gvDays;
	private LinearLayout llAm, llPm;
	private RadioButton ivAm, ivPm;
	private ImageView ivSelectorAm, ivSelectorPm;
	private TextView tvAm, tvPm;
	private TextView tvOutpatientTime, tvOutpatientAddress, tvOutpatientType,
			tvServicePrice, tvDoctorNote;

	private CheckBox cbUseBalance;
	private TextView tvBalance, tvPayMoney;
	private Button btnConfirmPay;
	private EditText tvServiceCondition;
	private ScrollView sv;

	/**
	 * Rebuilt on every month change, so other code must read the current month from this field
	 * rather than keeping an older adapter.
	 */
	private MyCalendarAdapter myCalendarAdapter;
	/**
	 * Both are parsed from the "balance" and "mprice" strings of the intent data in initViewData
	 * and drive the payment split.
	 */
	private float balance, price;
	/**
	 * Intent data for this screen; onCreate finishes the activity unless it holds both "balance"
	 * and "mprice".
	 */
	private HashMap<String, Object> toMeData;
	/**
	 * currentSelectedDate is a "yyyy-MM-dd" string or null before any pick; currentSelectedHalfDay
	 * holds "am", "pm" or ""; canSelectHalfDay holds "am", "pm", "am&pm" or "" for the picked day.
	 */
	private String currentSelectedHalfDay, currentSelectedDate, canSelectHalfDay;

	/**
	 * Bookable slots keyed by "yyyy-MM-dd" date, then by "am" or "pm", then by slot fields such as
	 * "id", "isFull", "type" and "visitHospital"; a slot counts as free only when "isFull" is "0".
	 */
	private HashMap<String, HashMap<String, HashMap<String, String>>> canAboutDateList;

	/**
	 * Mirror the radio buttons so setOutpatientInfo shows type and hospital only for a half-day
	 * whose button is actually checked.
	 */
	private boolean isAmChecked, isPmChecked;

	private EditText tvPhone;
	private EditText etRealName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toMeData = (HashMap<String, Object>) this.getIntent()
				.getSerializableExtra("data");
		// Both keys are parsed as floats right after layout, so without them the screen cannot
		// compute any price and closes instead.
		if (toMeData != null && toMeData.containsKey("balance")
				&& toMeData.containsKey("mprice")) {
			setContentView(R.layout.my_doctor_buy_outpatient);
			AppEngine.addPayActivity(this);
			findViews();
			initViewData();
			addListeners();
		} else {
			LogUtils.showLog("this activity need a param typed with HashMap<String,Object>.");
			this.finish();
		}
	}

	/**
	 * Splits the price between balance and online payment. Example: balance 30, price 50 gives 30
	 * from balance and 20 online; balance 80 gives 50 from balance and 0 online; with useBalance
	 * false the whole 50 is online.
	 */
	private void updatePayMoneyText(boolean useBalance) {
		float moneyPayByAlipay = 0;
		float moneyPayByBanlance = 0;
		if (useBalance) {
			if (balance >= price) {
				moneyPayByBanlance = price;
			} else {
				moneyPayByBanlance = balance;
				moneyPayByAlipay = price - balance;
			}
		} else {
			moneyPayByAlipay = price;
		}
		tvBalance.setText(String
				.format(getString(R.string.pay_by_balance), moneyPayByBanlance));
		tvPayMoney
				.setText(String.format(getString(R.string.xx_yuan), moneyPayByAlipay));
	}

	private void addListeners() {
		// Opens a web page titled with the booking notice; the header token and client values are
		// passed to String.format along with the URL.
		cNavigationBar.setOnItemclickListner(4, 2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyDoctorBuyOutpatientActivity.this,
						CommonWebViewActivity.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				Map<String, String> header = BaseHttpTask
						.getHeaders(MyDoctorBuyOutpatientActivity.this);
				String shstoken = header.get("shstoken");
				String client = header.get("client");
				String url = String
						.format("http://api.clinic.example/healthtree-patient/resource/shsapp2/appointDiagnosisExplain.htm",
								shstoken, client);
				data.put("url", url);
				data.put("title", "预约须知");
				intent.putExtra("data", data);
				startActivity(intent);
			}
		});
		cbUseBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the displayed split changes here; the checkbox state itself is read again
				// when the order is built.
				updatePayMoneyText(isChecked);
			}
		});

		// 让描述输入框自己处理滑动，不被外层滚动容器拦截
		tvServiceCondition.setOnTouchListener(new View.OnTouchListener() {
			// Returns false so the EditText still handles the event itself; the parent is told not
			// to intercept until the finger lifts or the gesture is cancelled, then interception
			// is allowed again.
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (v.getId()) {
				case R.id.tvServiceCondition:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (e.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					break;
				}
				return false;
			}
		});

		ivLastMonth.setOnClickListener(listener);
		ivNextMonth.setOnClickListener(listener);
		btnConfirmPay.setOnClickListener(listener);

		// The two radio buttons act as one group: checking one unchecks the other, and every
		// change, including an uncheck, refreshes the outpatient info.
		ivAm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Recorded before the branch so an uncheck also clears the flag and
				// setOutpatientInfo then blanks the type and address.
				isAmChecked = isChecked;
				if (isChecked) {
					ivPm.setChecked(false);
					currentSelectedHalfDay = "am";
				}
				setOutpatientInfo();
			}
		});
		ivPm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isPmChecked = isChecked;
				if (isChecked) {
					ivAm.setChecked(false);
					currentSelectedHalfDay = "pm";
				}
				setOutpatientInfo();
			}
		});
		// Both modify links only clear their field so the user can type a new value.
		findViewById(R.id.tv_modify).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						tvPhone.setText("");
					}
				});
		
		findViewById(R.id.tv_name_modify).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						etRealName.setText("");
					}
				});
	}

	/**
	 * 显示完善信息的提示对话框
	 */
	private void showCollectionDataDialog() {
		// Positive button opens LoginDataCollection for a result with request code 0 and the
		// "beforeBuy" flag; negative button just closes the dialog.
		DialogUtils.showDialog(
				MyDoctorBuyOutpatientActivity.this,
				"请完善个人信息",
				"购买服务之前，您需要先完善您的基本资料，以便医生准确分析您的病情。",
				"确定",
				"取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								MyDoctorBuyOutpatientActivity.this,
								LoginDataCollection.class);
						intent.putExtra("beforeBuy", true);
						startActivityForResult(intent, 0);
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * 判断购买信息，跳转到支付界面
	 */
	private void startAlipayPage() {
		// The user's birthday, name and sex must all be non-empty; otherwise the profile dialog is
		// shown instead of the payment page.
		if (!TextUtils.isEmpty(getUser_2().getBirthday())
				&& !TextUtils.isEmpty(getUser_2().getName())
				&& !TextUtils.isEmpty(getUser_2().getSex())) {
			String desc = tvServiceCondition.getText().toString();
			Intent intent = new Intent(this, MyDoctorBuyService.class);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(
					"subject",
					new StringBuilder(String.valueOf((String) toMeData.get("dname")))
							.append("--").append("门诊预约服务").toString());
			// Expects the selected date and half-day to be keys of the slot map; the slot's "id"
			// becomes the purchased item id.
			params.put("itemid", canAboutDateList.get(currentSelectedDate)
					.get(currentSelectedHalfDay).get("id"));
			params.put("fee", (String) toMeData.get("mprice"));
			params.put("type", "appointment_diagnosis");
			// Sent as the text "true" or "false".
			params.put("balance", String.valueOf(cbUseBalance.isChecked()));
			params.put("mobile", tvPhone.getText().toString().trim());
			params.put("buyTime", currentSelectedDate);
			params.put("diseaseDesc", desc);
			params.put("doctorId", (String) toMeData.get("doctorId"));
			intent.putExtra("buy_service_pay_page", params);
			startActivity(intent);
		} else {
			showCollectionDataDialog();
		}
	}

	/**
	 * Order matters: the views must already be found, and the slot map must be parsed before the
	 * calendar is built, because the adapter's getView consults it.
	 */
	private void initViewData() {
		balance = Float.parseFloat((String) toMeData.get("balance"));
		price = Float.parseFloat((String) toMeData.get("mprice"));
		tvServicePrice.setText(String.format(getString(R.string.xx_yuan),
				Float.parseFloat((String) toMeData.get("mprice"))));
		tvDoctorNote.setText((String) toMeData.get("remark"));
		etRealName.setText(getUser_2().getName());
		this.tvPhone.setText(getUser_2().getMobile());
		parseTimeData();
		constructsCalendarData(Calendar.getInstance());
		// Starts with the split shown as if balance is used, whatever the checkbox was set to in
		// the layout.
		updatePayMoneyText(true);
	}

	/**
	 * 解析传入的可预约数据
	 */
	private void parseTimeData() {
		// The "time" entry must already have this nested map shape; the cast is unchecked, so a
		// different shape only fails when a value is read.
		canAboutDateList = (HashMap<String, HashMap<String, HashMap<String, String>>>) toMeData
				.get("time");
		LogUtils.showLog(canAboutDateList.toString());
	}

	/**
	 * 刷新日历数据，配置日历
	 */
	private void constructsCalendarData(Calendar calendar) {

		// The month is zero-based in Calendar, hence the +1, then zero-padded by getMonth.
		tvYearMonth.setText(calendar.get(Calendar.YEAR) + "-"
				+ getMonth(calendar.get(Calendar.MONTH) + 1));
		myCalendarAdapter = new MyCalendarAdapter(calendar);
		gvDays.setAdapter(myCalendarAdapter);

		// A fresh click listener is attached each time the calendar is rebuilt.
		gvDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each grid cell's item is a Calendar for that cell's date, as built by the
				// adapter's getItem.
				Calendar calendar = (Calendar) parent
						.getItemAtPosition(position);
				boolean isToday = false;
				Calendar currentDay = Calendar.getInstance();
				if (calendar.get(Calendar.YEAR) == currentDay
						.get(Calendar.YEAR)
						&& calendar.get(Calendar.MONTH) == currentDay
								.get(Calendar.MONTH)
						&& calendar.get(Calendar.DAY_OF_MONTH) == currentDay
								.get(Calendar.DAY_OF_MONTH)) {
					isToday = true;
				}

				// A cell from the leading or trailing days of another month switches the calendar
				// to that month instead of selecting it.
				if (myCalendarAdapter.getFinalCalendar().get(Calendar.MONTH) != calendar
						.get(Calendar.MONTH)) {
					constructsCalendarData(calendar);
				} else if (isToday || (!isToday && calendar.before(currentDay))) {
					showToastAtCenter("您只能预约今天以后两周以内的时间");
				} else {
					// A later day is selectable only when the slot map has a free half-day for it;
					// selecting stores the date, redraws the grid to show the red circle, then
					// sets the half-day buttons.
					if (isCanAboutDay(calendar)) {
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd");
						currentSelectedDate = formatter.format(calendar
								.getTime());
						myCalendarAdapter.notifyDataSetChanged();
						setCanSelectedHalfDay(calendar);
					} else {
						showToastAtCenter("当天加号已满");
					}
				}
			}
		});
	}

	/**
	 * 配置上午、下午可预约状态
	 */
	private void setCanSelectedHalfDay(Calendar calendar) {
		// Works out which half-days of the given date are free and sets the radio buttons to
		// match.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(calendar.getTime());

		if (canAboutDateList.containsKey(dateString)) {
			HashMap<String, HashMap<String, String>> dayMap = canAboutDateList
					.get(dateString);
			String am = "", pm = "";
			if (dayMap.containsKey("am")) {
				am = dayMap.get("am").get("isFull").equals("0") ? "am" : "";
			}
			if (dayMap.containsKey("pm")) {
				pm = dayMap.get("pm").get("isFull").equals("0") ? "pm" : "";
			}

			// Combines the two results: only am free gives "am", only pm free gives "pm", both
			// give "am&pm", and neither or an unknown date gives "".
			if (TextUtils.isEmpty(am)) {
				canSelectHalfDay = pm;
			} else if (TextUtils.isEmpty(pm)) {
				canSelectHalfDay = am;
			} else {
				canSelectHalfDay = new StringBuilder(am).append("&").append(pm)
						.toString();
			}
		} else {
			canSelectHalfDay = "";
		}
		currentSelectedHalfDay = canSelectHalfDay;

		// Clearing both buttons first fires their listeners with false, so the shown type and
		// address are blanked before the new choice is applied.
		resetAmPm();
		if (canSelectHalfDay.equals("am")) {
			llAm.setVisibility(View.VISIBLE);
			llPm.setVisibility(View.INVISIBLE);
			// Checking a button fires its listener, which stores the half-day and refreshes the
			// outpatient info.
			ivAm.setChecked(true);
			ivPm.setChecked(false);
		} else if (canSelectHalfDay.equals("pm")) {
			llAm.setVisibility(View.INVISIBLE);
			llPm.setVisibility(View.VISIBLE);
			ivAm.setChecked(false);
			ivPm.setChecked(true);
		} else if (canSelectHalfDay.equals("am&pm")) {
			// Cleared so the user must choose, but the ivAm.setChecked(true) just below fires the
			// am listener, which sets the value back to "am".
			currentSelectedHalfDay = "";
			llAm.setVisibility(View.VISIBLE);
			llPm.setVisibility(View.VISIBLE);
			ivAm.setChecked(true);
			ivPm.setChecked(false);
		} else {
			// Reached when no half-day is free, so both rows are hidden and nothing is selected.
			llAm.setVisibility(View.INVISIBLE);
			llPm.setVisibility(View.INVISIBLE);
			ivAm.setChecked(false);
			ivPm.setChecked(false);
		}
	}

	private void resetAmPm() {
		ivAm.setChecked(false);
		ivPm.setChecked(false);
	}

	/**
	 * True when the date has an "am" or "pm" slot whose "isFull" is "0". Example: am full ("1")
	 * and pm "0" gives true; a date missing from the map gives false.
	 */
	private boolean isCanAboutDay(Calendar calendar) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(calendar.getTime());

		boolean canAbout;
		if (canAboutDateList.containsKey(dateString)) {
			HashMap<String, HashMap<String, String>> dayMap = canAboutDateList
					.get(dateString);
			boolean am = false, pm = false;
			if (dayMap.containsKey("am")) {
				am = dayMap.get("am").get("isFull").equals("0") ? true : false;
			}
			if (dayMap.containsKey("pm")) {
				pm = dayMap.get("pm").get("isFull").equals("0") ? true : false;
			}
			canAbout = am || pm;
		} else {
			canAbout = false;
		}
		return canAbout;
	}

	/**
	 * Highlights the chosen half-day with its selector icon and title colour, and greys the other;
	 * any value but "am" or "pm" greys both.
	 */
	private void setSelectedHalfDayView() {
		if (currentSelectedHalfDay.equals("am")) {
			ivSelectorAm.setVisibility(View.VISIBLE);
			ivSelectorPm.setVisibility(View.GONE);
			tvAm.setTextColor(getResources().getColor(
					R.color.ash_title_text_color));
			tvPm.setTextColor(getResources().getColor(
					R.color.ash_buy_page_content_text_color));
		} else if (currentSelectedHalfDay.equals("pm")) {
			ivSelectorAm.setVisibility(View.GONE);
			ivSelectorPm.setVisibility(View.VISIBLE);
			tvAm.setTextColor(getResources().getColor(
					R.color.ash_buy_page_content_text_color));
			tvPm.setTextColor(getResources().getColor(
					R.color.ash_title_text_color));
		} else {
			ivSelectorAm.setVisibility(View.GONE);
			ivSelectorPm.setVisibility(View.GONE);
			tvAm.setTextColor(getResources().getColor(
					R.color.ash_buy_page_content_text_color));
			tvPm.setTextColor(getResources().getColor(
					R.color.ash_buy_page_content_text_color));
		}
	}

	/**
	 * Builds the time line as the date, four spaces, the weekday name and the half-day label, for
	 * example "2024-05-07    Tuesday" followed by the morning label.
	 */
	private void setOutpatientInfo() {
		StringBuilder sb = new StringBuilder();
		if (currentSelectedDate != null) {
			sb.append(currentSelectedDate).append("    ");
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(formatter.parse(currentSelectedDate));
				// Calendar numbers weekdays from 1 for Sunday to 7 for Saturday.
				switch (calendar.get(Calendar.DAY_OF_WEEK)) {
				case 2:
					sb.append(getString(R.string.monday));
					break;
				case 3:
					sb.append(getString(R.string.tuesday));
					break;
				case 4:
					sb.append(getString(R.string.wednesday));
					break;
				case 5:
					sb.append(getString(R.string.thursday));
					break;
				case 6:
					sb.append(getString(R.string.friday));
					break;
				case 7:
					sb.append(getString(R.string.saturday));
					break;
				case 1:
					sb.append(getString(R.string.sunday));
					break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// An empty half-day adds no label, so only the date and weekday are shown.
		if (currentSelectedHalfDay != null) {
			if (currentSelectedHalfDay.equals("am")) {
				sb.append(getString(R.string.am));
			} else if (currentSelectedHalfDay.equals("pm")) {
				sb.append(getString(R.string.pm));
			}
		}
		tvOutpatientTime.setText(sb.toString());

		if (currentSelectedDate == null || currentSelectedHalfDay == null) {
			tvOutpatientType.setText("");
			tvOutpatientAddress.setText("");
		} else {
			// Type and address come from the selected slot, with the type prefixed by the "mvip"
			// value; they are shown only while that half-day's button is checked.
			if (currentSelectedHalfDay.equals("am") && isAmChecked) {
				String vip = (String) toMeData.get("mvip");
				tvOutpatientType.setText(new StringBuilder(String.valueOf(vip)).append(
						canAboutDateList.get(currentSelectedDate)
								.get(currentSelectedHalfDay).get("type"))
						.toString());
				tvOutpatientAddress
						.setText(canAboutDateList.get(currentSelectedDate)
								.get(currentSelectedHalfDay)
								.get("visitHospital"));
			} else if (currentSelectedHalfDay.equals("pm") && isPmChecked) {
				String vip = (String) toMeData.get("mvip");
				tvOutpatientType.setText(new StringBuilder(String.valueOf(vip)).append(
						canAboutDateList.get(currentSelectedDate)
								.get(currentSelectedHalfDay).get("type"))
						.toString());
				tvOutpatientAddress
						.setText(canAboutDateList.get(currentSelectedDate)
								.get(currentSelectedHalfDay)
								.get("visitHospital"));
			} else {
				tvOutpatientType.setText("");
				tvOutpatientAddress.setText("");
			}
		}
	}

	private void findViews() {
		cNavigationBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		llCenter = (LinearLayout) findViewById(R.id.llCenter);
		ivLastMonth = (LinearLayout) findViewById(R.id.ivLastMonth);
		tvYearMonth = (TextView) findViewById(R.id.tvYearMonth);
		ivNextMonth = (LinearLayout) findViewById(R.id.ivNextMonth);
		gvDays = (GridView) findViewById(R.id.gvDays);

		llAm = (LinearLayout) findViewById(R.id.llAm);
		ivAm = (RadioButton) findViewById(R.id.iv_am);
		ivSelectorAm = (ImageView) findViewById(R.id.ivSelectorAm);
		tvAm = (TextView) findViewById(R.id.tvAm);

		llPm = (LinearLayout) findViewById(R.id.llPm);
		ivPm = (RadioButton) findViewById(R.id.iv_pm);
		ivSelectorPm = (ImageView) findViewById(R.id.ivSelectorPm);
		tvPm = (TextView) findViewById(R.id.tvPm);

		tvOutpatientTime = (TextView) findViewById(R.id.tvOutpatientTime);
		tvOutpatientAddress = (TextView) findViewById(R.id.tvOutpatientAddress);
		tvOutpatientType = (TextView) findViewById(R.id.tvOutpatientType);
		tvServicePrice = (TextView) findViewById(R.id.tvServicePrice);
		tvDoctorNote = (TextView) findViewById(R.id.tvDoctorNote);

		cbUseBalance = (CheckBox) findViewById(R.id.cbUseBalance);
		tvBalance = (TextView) findViewById(R.id.tvBalance);
		tvPayMoney = (TextView) findViewById(R.id.tvPayMoney);
		btnConfirmPay = (Button) findViewById(R.id.btnConfirmPay);
		tvServiceCondition = (EditText) findViewById(R.id.tvServiceCondition);
		tvPhone = (EditText) findViewById(R.id.tvPhone);
		// Brings up the phone keypad for the contact number.
		this.tvPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		this.etRealName = (EditText) findViewById(R.id.et_realName);
	}

	/**
	 * Grid adapter for one month shown as whole weeks starting on Sunday, including the tail of
	 * the previous month and the head of the next one.
	 */
	class MyCalendarAdapter extends BaseAdapter {

		/**
		 * finalCalendar is the month being shown; forwardOffsetDays counts the previous month's
		 * days before the 1st in the first row.
		 */
		private Calendar finalCalendar;
		private int forwardOffsetDays;

		public MyCalendarAdapter(Calendar calendar) {
			setFinalCalendar(calendar);
		}

		/**
		 * Keeps a copy of the given date, then walks the given calendar itself back from the 1st
		 * to the nearest Sunday, counting the steps. Example: a month whose 1st is a Wednesday
		 * gives an offset of 3; a 1st on a Sunday gives 0.
		 */
		public void setFinalCalendar(Calendar calendar) {
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);

			finalCalendar = (Calendar) calendar.clone();
			forwardOffsetDays = 0;
			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
			while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				forwardOffsetDays++;
			}
		}

		public Calendar getFinalCalendar() {
			return finalCalendar;
		}

		@Override
		public int getCount() {
			Calendar variableCalendar = (Calendar) finalCalendar.clone();
			variableCalendar.set(Calendar.DAY_OF_MONTH,
					variableCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

			int weekNum = variableCalendar.get(Calendar.WEEK_OF_MONTH);
			return weekNum * 7;
		}

		@Override
		public Object getItem(int position) {
			Calendar calendar = (Calendar) finalCalendar.clone();
			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
			if (position + 1 <= forwardOffsetDays) {
				calendar.add(Calendar.DATE, position - forwardOffsetDays);
			} else {
				calendar.add(Calendar.DATE, position - forwardOffsetDays);
			}
			return calendar;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Recycled cells reuse their Holder, so every state is reset below before the date is
			// applied.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						MyDoctorBuyOutpatientActivity.this).inflate(
						R.layout.calendar_item, null);
				holder = new Holder();
				holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				holder.ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);
				holder.rlFloat = (RelativeLayout) convertView
						.findViewById(R.id.rl_float);
				holder.tvFloatDay = (TextView) convertView
						.findViewById(R.id.tv_float_date);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tvDay.setBackgroundColor(Color.WHITE);
			holder.ivDot.setVisibility(View.INVISIBLE);
			holder.rlFloat.setVisibility(View.GONE);

			Calendar calendar = (Calendar) getItem(position);
			Calendar currentDay = Calendar.getInstance();
			// Only days of the shown month get marks: today a black circle labelled as today, a
			// free day a dot, and the selected free day a red circle with its number.
			if (calendar.get(Calendar.YEAR) == finalCalendar
					.get(Calendar.YEAR)
					&& calendar.get(Calendar.MONTH) == finalCalendar
							.get(Calendar.MONTH)) {
				if (calendar.get(Calendar.YEAR) == currentDay
						.get(Calendar.YEAR)
						&& calendar.get(Calendar.MONTH) == currentDay
								.get(Calendar.MONTH)
						&& calendar.get(Calendar.DAY_OF_MONTH) == currentDay
								.get(Calendar.DAY_OF_MONTH)) {
					holder.rlFloat.setVisibility(View.VISIBLE);
					holder.rlFloat.setBackgroundResource(R.drawable.black_circle);
					holder.tvFloatDay.setText("今天");
				} else if (isCanAboutDay(calendar)) {
					holder.ivDot.setVisibility(View.VISIBLE);
					if (isSelectedDay(calendar)) {
						holder.rlFloat.setVisibility(View.VISIBLE);
						holder.rlFloat.setBackgroundResource(R.drawable.red_circle);
						holder.tvFloatDay.setText(calendar
								.get(Calendar.DAY_OF_MONTH) + "");
					}
				}
				holder.tvDay.setTextColor(getResources().getColor(
						R.color.ash_buy_outpatient_day_text_color_current_month));
			} else {
				holder.tvDay.setTextColor(getResources().getColor(
						R.color.ash_buy_outpatient_day_text_color_other_month));
			}

			// Today's label is applied for any month, so a leading or trailing cell that is today
			// also reads as today.
			if (calendar.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR)
					&& calendar.get(Calendar.MONTH) == currentDay
							.get(Calendar.MONTH)
					&& calendar.get(Calendar.DAY_OF_MONTH) == currentDay
							.get(Calendar.DAY_OF_MONTH)) {
				holder.tvDay.setText("今天");
			} else {
				holder.tvDay.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
			}

			return convertView;
		}

		/**
		 * Compares by the "yyyy-MM-dd" text, so the time of day inside the Calendar does not
		 * matter.
		 */
		private boolean isSelectedDay(Calendar calendar) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(calendar.getTime());

			if (currentSelectedDate != null
					&& currentSelectedDate.equals(dateString)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Caches one grid cell's views in the cell's tag so findViewById runs only when a cell is
		 * first inflated.
		 */
		class Holder {
			ImageView ivDot;
			TextView tvDay;
			RelativeLayout rlFloat;
			TextView tvFloatDay;
		}
	}

	private String getMonth(int month) {
		// Pads one-digit months, for example 3 becomes "03" and 12 stays "12".
		return month < 10 ? "0" + month : String.valueOf(month);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivLastMonth:
				// Moves the adapter's own calendar by one month; Calendar clamps the day, so
				// January 31 becomes the last day of February. A new adapter is built from it
				// straight away.
				Calendar calendarLast = myCalendarAdapter.getFinalCalendar();
				calendarLast.add(Calendar.MONTH, -1);
				constructsCalendarData(calendarLast);
				break;
			case R.id.ivNextMonth:
				Calendar calendarNext = myCalendarAdapter.getFinalCalendar();
				calendarNext.add(Calendar.MONTH, 1);
				constructsCalendarData(calendarNext);
				break;
			case R.id.btnConfirmPay:
				// Checks run in order and stop at the first failure: date, half-day, name, phone
				// present, phone format, then a description of at least 10 characters after
				// trimming that holds no emoji.
				if (TextUtils.isEmpty(currentSelectedDate)) {
					toast("请选择日期");
				} else if (TextUtils.isEmpty(currentSelectedHalfDay)) {
					toast("请选择上午或下午");
				} else if (TextUtils
						.isEmpty(etRealName.getText().toString().trim())) {
					toast("请填写您的姓名，方便客服安排您就诊。");
				} else if (TextUtils.isEmpty(tvPhone.getText().toString()
						.trim())) {
					toast("请填写您的联系电话，方便客服安排您就诊。");
				} else if (!MethodUtils.isPhone(tvPhone.getText()
						.toString().trim())) {
					toast("接听电话号码不符合规则,请重新填写");
				} else if (!TextUtils.isEmpty(tvServiceCondition.getText()
						.toString().trim())
						&& tvServiceCondition.getText().toString().trim()
								.length() >= 10) {
					if (EmojiUtil.containsEmoji(tvServiceCondition.getText()
							.toString().trim())) {
						toast("暂不支持表情输入，请删除后重试");
					} else {
						HashMap<String, Object> toOtherData = new HashMap<String, Object>();
						// Missing intent values are sent as empty strings so the next screen
						// always finds these keys.
						toOtherData
								.put("dname",
										toMeData.get("dname") == null ? ""
												: toMeData.get("dname"));
						toOtherData.put("pname", etRealName.getText()
								.toString().trim());
						toOtherData
								.put("docIcon",
										toMeData.get("docIcon") == null ? ""
												: toMeData.get("docIcon"));
						toOtherData.put(
								"doctorId",
								toMeData.get("doctorId") == null ? ""
										: toMeData.get("doctorId"));
						toOtherData
								.put("balance",
										toMeData.get("balance") == null ? ""
												: toMeData.get("balance"));
						toOtherData
								.put("mprice",
										toMeData.get("mprice") == null ? ""
												: toMeData.get("mprice"));
						// The slot id is read from the map using the selected date and half-day,
						// which both passed the checks above.
						toOtherData.put ( "mid", (canAboutDateList
								.get(currentSelectedDate).get(currentSelectedHalfDay).get("id")) );
						toOtherData.put("buyTime", currentSelectedDate);
						toOtherData.put("diseaseDesc", tvServiceCondition
								.getText().toString().trim());
						toOtherData.put("mobile", tvPhone.getText().toString()
								.trim());

						Intent intent = new Intent(
								MyDoctorBuyOutpatientActivity.this,
								MyPayDetailsActivity.class);
						intent.putExtra("data", toOtherData);
						// Tells the payment details screen that the order comes from this
						// outpatient booking.
						intent.putExtra("isFromType", 2);
						startActivity(intent);
					}
				} else {
					toast("病情描述少于10个字，请详细描述后再提交");
				}
				break;
			// Sets the half-day directly and only updates the selector icons and colours, without
			// touching the radio buttons.
			case R.id.llPm:
				currentSelectedHalfDay = "pm";
				setSelectedHalfDayView();
				break;
			case R.id.llAm:
				currentSelectedHalfDay = "am";
				setSelectedHalfDayView();
				break;
			default:
				break;
			}
		}
	};
}
