/*
 * Shows the details of one outpatient appointment, handed in as a string map, and lets the patient
 * cancel it or buy further services from the same doctor. The map from the intent extra "data" is
 * kept in toMeData. initViewData renders all of it and is rerun from onCreate, onNewIntent,
 * onResume and after a detail refresh, so it must stay repeatable. The numeric status decides
 * which action rows show; status 2 also fetches the doctor's service list and appends a BuyGuide
 * to llContent, replacing any earlier one. A successful cancel returns RESULT_OK and closes the
 * screen.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DpUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.BuyGuide;
import com.jalriza.healthtree.widget.ConDetailDocInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 门诊咨询服务详情
 *
 */
public class OutpatientConsultationDetailsActivity extends BaseActivity {
	/**
	 * Must hold "status" and "adpStatus" as integer strings, because initViewData parses both
	 * without a guard.
	 */
	private HashMap<String, String> toMeData;//传过来的门诊咨询服务的相关数据
	/**
	 * Reused across refreshes: initViewData overwrites the same five doctor keys each time before
	 * handing this map to docInfo.
	 */
	private HashMap<String, Object> toOtherData = new HashMap<String, Object>();
	//布局控件
	//内容
	private LinearLayout llContent;
	private ConDetailDocInfo docInfo;
	private TextView tvOutpatientTime;
	private TextView tvOutpatientAddress;
	private TextView tvOutpatientType;
	private TextView tvDoctorDecline;
	private TextView tvServicePrice;
	
	private TextView tvDoctorNote;
	private TextView tvServiceStatus;
	private Button btnEvaluation;
	
	private LinearLayout llBookingOtherOrRequestRefund;//预约其他时间和申请退款
	private Button btnBookingOtherTime;
	private Button btnRequestRefund;
	
	private LinearLayout llGiveUp;
	private Button btnGiveUp; 
	private TextView tvCanNotCancelPrompt;
	
	private TextView tvOrderName;
	private TextView tvOrderPhone;
	private TextView tvDiseaseDes;
	private TextView tvOrderNo;
	private TextView tvUpdateTime;
	
	private BuyGuide buyGuide;//购买指南
	
	/**
	 * Empty spacer added under the buy guide; it is tracked so removeBuyGuide can drop it together
	 * with the guide.
	 */
	private LinearLayout bottomMargin;
	/**
	 * Bound to R.id.cancel_bt and hidden when the appointment is a free extra slot (isFree "1").
	 */
	private LinearLayout llcancel_bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toMeData = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		// A missing isFree defaults to "0", so the paid layout with the price and the cancel row
		// is used.
		if(!toMeData.containsKey("isFree"))
			toMeData.put("isFree", "0");
		// The layout must be set and the views bound before initViewData runs, because
		// initViewData writes into every bound view.
		setContentView(R.layout.outpatient_consultation_details);
		findViews();
		initViewData();
		addListener();
	}
	@Override
	   protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	         
	        setIntent(intent);    
	        // The new intent replaces the whole map, and no isFree default is added here; a
	        // missing key still takes the paid branch, since only "1" selects free.
	        toMeData =  (HashMap<String, String>) intent.getSerializableExtra("data");
	        initViewData();
	        addListener();
	    }
	
	/**
	 * 初始化齐数据
	 */
	private void initViewData() {
		//医生信息
		toOtherData.put("docName", toMeData.get("opcName"));
		toOtherData.put("docPortrait", toMeData.get("opcPortrait"));
		toOtherData.put("docProfessionalTitle", toMeData.get("opcDoctorProfessionalTitle"));
		toOtherData.put("docDepartmentDetail", toMeData.get("opcDepartmentDetail"));
		toOtherData.put("docHospital", toMeData.get("opcHospital"));
		docInfo.setDoctor(toOtherData);
		//门诊时间
		tvOutpatientTime.setText(getTimeString(toMeData.get("buyTime"),toMeData.get("week"),toMeData.get("period")));
		//就诊地点
		tvOutpatientAddress.setText(toMeData.get("visitHospital") == null ? toMeData.get("opcHospital") : toMeData.get("visitHospital"));
		//就诊类型
		tvOutpatientType.setText(toMeData.get("type"));
		
		// Only the exact string "1" marks a free slot; any other value, including null, shows the
		// formatted price and the cancel row.
		if("1".equals(toMeData.get("isFree"))){
			tvServicePrice.setText("免费加号");
			llcancel_bt.setVisibility(View.GONE);
		}else{
			llcancel_bt.setVisibility(View.VISIBLE);
			tvServicePrice.setText(String.format(getString(R.string.xx_yuan), toMeData.get("price")));
		}
		//医生备注
		tvDoctorNote.setText(toMeData.get("remark"));
		//医生不同意时的原因
		tvDoctorDecline.setText(toMeData.get("refuseReason"));
		
		// The prompt is built from buyTime whatever the status is, so it is rebuilt on every call.
		tvCanNotCancelPrompt.setText(getCancelPromptString(toMeData.get("buyTime")));
		// Integer.parseInt throws NumberFormatException for a missing or non-numeric status, and
		// nothing here catches it.
		int status = Integer.parseInt(toMeData.get("status"));
		//服务状态
		int adpStatus = Integer.parseInt(toMeData.get("adpStatus"));
		// adpStatus is turned back into a string key for the label lookup; status drives which
		// rows are visible, while adpStatus drives only this label.
		tvServiceStatus.setText(ConstantsValue.outpatientStatus.get(adpStatus + ""));
		//按状态显示
		checkToStatus(status);
		//人物信息
		tvOrderName.setText(toMeData.get("pName"));
		tvOrderPhone.setText(toMeData.get("pMobile"));
		tvDiseaseDes.setText(toMeData.get("diseaseDesc"));
		tvOrderNo.setText(toMeData.get("opcTradeNo"));
		tvUpdateTime.setText(toMeData.get("opcOrderTime"));
	}
	/**
	 * 创建取消本次服务时的描述文字
	 */
	private String getCancelPromptString(String endTime ) {
		String prompt;
		String canCancelLastTime =  getCanCancelLastTimeString(endTime);
		if(canCancelLastTime != null){//得到最迟取消时间
			prompt = String.format(getResources().getString(R.string.cannot_cancel_outpatient),canCancelLastTime);
		}else{//日期解析失败
			prompt = "如需取消,请在至少提前两个工作日的18:00以前操作";
		}
		return prompt;
	}
	
	/**
	 * 从预约时间获取用户最迟可以取消服务的日期
	 * @param endTime
	 * @return 返回如 yyyy-MM-dd 星期X18:00，日期解析失败时返回null
	 */
	private String getCanCancelLastTimeString(String endTime) {
		// Parsing and the weekday both use the device's default time zone and locale.
		Calendar todLastCancelTime = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// parse reads only the leading date, so a buyTime followed by a time of day still
			// parses; the default lenient parsing is left on.
			todLastCancelTime.setTime(format.parse(endTime));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		// Goes two calendar days back from the appointment, then off the weekend: Monday gives
		// Saturday, then Thursday; Tuesday gives Sunday, then Friday; Sunday gives Friday, then
		// Thursday; Wednesday gives Monday, which is kept.
		todLastCancelTime.add(Calendar.DATE, -2);
		//如果出现周六或周日，则再往前两天
		if(todLastCancelTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || todLastCancelTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
			todLastCancelTime.add(Calendar.DATE, -2);
		}else if(todLastCancelTime.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){//如果是周五，则再往前一天
			todLastCancelTime.add(Calendar.DATE, -1);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(format.format(todLastCancelTime.getTime())).append(" ");
		// Calendar numbers the days from 1 for Sunday to 7 for Saturday, unlike the 1-for-Monday
		// numbering that getTimeString receives.
		switch(todLastCancelTime.get(Calendar.DAY_OF_WEEK)){
			case 1:
				sb.append(getResources().getString(R.string.sunday));
			break;
			case 2:
				sb.append(getResources().getString(R.string.monday));
			break;
			case 3:
				sb.append(getResources().getString(R.string.tuesday));
			break;
			case 4:
				sb.append(getResources().getString(R.string.wednesday));
			break;
			case 5:
				sb.append(getResources().getString(R.string.thursday));
			break;
			case 6:
				sb.append(getResources().getString(R.string.friday));
			break;
			case 7:
				sb.append(getResources().getString(R.string.saturday));
			break;
			default:
		}
		// No space goes before 18:00; canCancle cuts at the first space, which sits right after
		// the date.
		sb.append("18:00");
		return sb.toString();
	}
	/**
	 * 获取预约时间
	 * @param dateString yyyy-MM-dd
	 * @param period 1为上午，2为下午
	 */
	private String getTimeString(String dateString ,String week, String period) {
		// A null or non-numeric week ends the try early, so only the date and a space are
		// returned; a bad period keeps the weekday. Values outside 1..7 or 1..2 add nothing.
		StringBuilder sb = new StringBuilder();
		sb.append(dateString).append(" ");
		try{
			// Here the week runs from 1 for Monday to 7 for Sunday.
			int week_int = Integer.parseInt(week);
			switch (week_int) {
				case 1:
					sb.append(getString(R.string.monday));
					break;
				case 2:
					sb.append(getString(R.string.tuesday));
					break;
				case 3:
					sb.append(getString(R.string.wednesday));
					break;
				case 4:
					sb.append(getString(R.string.thursday));
					break;
				case 5:
					sb.append(getString(R.string.friday));
					break;
				case 6:
					sb.append(getString(R.string.saturday));
					break;
				case 7:
					sb.append(getString(R.string.sunday));
					break;
			}
			
			int period_int = Integer.parseInt(period);
			switch (period_int) {
				case 1:
					sb.append(getString(R.string.am));
					break;
				case 2:
					sb.append(getString(R.string.pm));
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return sb.toString();
	}
	/**
	 * 按状态确定显示内容
	 * @param status
	 */
	private void checkToStatus(int status) {
		// Each case sets all three rows; a status outside 0 to 4 leaves the rows as they were.
		switch(status){
			case 0:
				llBookingOtherOrRequestRefund.setVisibility(View.GONE);
				llGiveUp.setVisibility(View.VISIBLE);
				btnEvaluation.setVisibility(View.GONE);
				// Cancelling stays possible only until 18:00 on the deadline day worked out by
				// getCanCancelLastTimeString.
				if(canCancle(toMeData.get("buyTime"))){
					btnGiveUp.setEnabled(true);
				}else{
					btnGiveUp.setEnabled(false);
				}
				break;
			case 1:
				llBookingOtherOrRequestRefund.setVisibility(View.VISIBLE);
				llGiveUp.setVisibility(View.GONE);
				btnEvaluation.setVisibility(View.GONE);
				break;
			case 2:
				llBookingOtherOrRequestRefund.setVisibility(View.GONE);
				llGiveUp.setVisibility(View.GONE);
				btnEvaluation.setVisibility(View.GONE);
				// Also fetches the doctor's purchasable services; each response replaces any guide
				// that is already shown.
				loadBuyGuide();
				break;
			case 3:
				llBookingOtherOrRequestRefund.setVisibility(View.GONE);
				llGiveUp.setVisibility(View.GONE);
				btnEvaluation.setVisibility(View.GONE);
				break;
			case 4:
				llBookingOtherOrRequestRefund.setVisibility(View.GONE);
				// Unlike case 0, this case does not set the give-up button's enabled state, so the
				// button keeps whatever state it had.
				llGiveUp.setVisibility(View.VISIBLE);
				btnEvaluation.setVisibility(View.GONE);
				break;
		}
	}
	/**
	 * 判断是否还能取消
	 * @param time
	 */
	private boolean canCancle(String time) {
		// Returns false when the date cannot be parsed, so an unreadable buyTime disables the
		// give-up button.
		String canCancelLastTimeStr = getCanCancelLastTimeString(time);
		if(canCancelLastTimeStr != null){
			try {
				// Keeps the text up to and including the first space, which is the date, and
				// appends 18:00, giving a string that parses with the pattern below.
				String canCancelLastTime = canCancelLastTimeStr.substring(0,canCancelLastTimeStr.indexOf(" ") + 1) + "18:00";
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				Calendar now = Calendar.getInstance();
				Calendar lastTime = Calendar.getInstance();
				lastTime.setTime(format.parse(canCancelLastTime));
				// The comparison is strict: at exactly 18:00 on the deadline day cancelling is
				// already refused.
				return now.before(lastTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * 判断现在时间和预约时间相差是否低于两个小时
	 * @param bookingDate
	 */
	private boolean isInTwoHours(String bookingDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date bookingTime = format.parse(bookingDate);
			long now = new Date().getTime();
			long twoHours = 2 * 60 * 60 * 1000;
			if((now + twoHours) > bookingTime.getTime()){
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/** 添加按钮单击监听 */
	private void addListener() {
		// setOnClickListener replaces any earlier listener, so calling this again from onNewIntent
		// does not stack handlers.
		btnGiveUp.setOnClickListener(listener);
		btnEvaluation.setOnClickListener(listener);
		btnBookingOtherTime.setOnClickListener(listener);
		btnRequestRefund.setOnClickListener(listener);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All four buttons share this listener, but only the give-up id starts a request; the
			// other ids reach the default branch.
			switch (v.getId()) {
			case R.id.btnGiveUp://取消预约
				// adpid is read at click time, so it comes from the latest map after onNewIntent
				// or a refresh.
				cancelAppoint(toMeData.get("adpid"));
				break;
			default:
				break;
			}
		}
	};
	
	private void findViews() {
		llContent = (LinearLayout) findViewById(R.id.llContent);
		docInfo = (ConDetailDocInfo) findViewById(R.id.docInfo);
		tvOutpatientTime = (TextView) findViewById(R.id.tvOutpatientTime);
		tvOutpatientAddress = (TextView) findViewById(R.id.tvOutpatientAddress);
		tvOutpatientType = (TextView) findViewById(R.id.tvOutpatientType);
		tvDoctorDecline = (TextView) findViewById(R.id.tvDoctorDecline);
		tvServicePrice = (TextView) findViewById(R.id.tvServicePrice);
		tvDoctorNote = (TextView) findViewById(R.id.tvDoctorNote);
		tvServiceStatus = (TextView) findViewById(R.id.tvServiceStatus);
		btnEvaluation = (Button) findViewById(R.id.btnEvaluation);
		llBookingOtherOrRequestRefund = (LinearLayout) findViewById(R.id.llBookingOtherOrRequestRefund);
		btnBookingOtherTime = (Button) findViewById(R.id.btnBookingOtherTime);
		btnRequestRefund = (Button) findViewById(R.id.btnRequestRefund);
		llGiveUp = (LinearLayout) findViewById(R.id.llGiveUp);
		btnGiveUp = (Button) findViewById(R.id.btnGiveUp);
		tvCanNotCancelPrompt = (TextView) findViewById(R.id.tvCanNotCancelPrompt);
		tvOrderName = (TextView) findViewById(R.id.tvOrderName);
		tvOrderPhone = (TextView) findViewById(R.id.tvOrderPhone);
		tvDiseaseDes = (TextView) findViewById(R.id.tvDiseaseDes);
		tvOrderNo = (TextView) findViewById(R.id.tvOrderNo);
		tvUpdateTime = (TextView) findViewById(R.id.tvUpdateTime);
		// The layout id is cancel_bt. buyGuide and bottomMargin are not bound here because
		// loadBuyGuide creates them in code.
		llcancel_bt = (LinearLayout) findViewById(R.id.cancel_bt);
	}
	/**
	 * 取消预约
	 * @param adpid
	 */
	private void cancelAppoint(final String adpid) {
		// When isRet is false nothing is shown and the screen stays open.
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if(result.isRet()){
					toast("取消预约成功");
					//通知上一级取消成功
					setResult(RESULT_OK);
					finish();
				}
			}
			@Override
			public String getUrl() {
				return String.format("https://api.clinic.example/patient-api/appointment/diagnosis/v2/cancel/%s.json",adpid);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 together with RESULT_OK reloads the details; all other results are
		// ignored.
		if(requestCode == 1 && resultCode == RESULT_OK){
			loadConDetails();
		}
	}
	/**
	 * 刷新
	 */
	public void loadConDetails() {
		// This overload passes the activity itself, while the other requests in this class pass a
		// boolean.
		requestFactory.raiseRequest(this,new BaseHttpTask() {
			@Override
			public int getHttpId() {
				return 26;
			}
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if(result.getData() != null){
					HashMap<String,String> data = (HashMap<String,String>)result.getData();
					// putAll overwrites the keys the server returns and keeps all others, such as
					// a local isFree default, before the screen is rendered again.
					toMeData.putAll(data);
					initViewData();
				}
			}
			
			@Override
			public String getUrl() {
				return String.format("https://api.clinic.example/patient-api/appointment/diagnosis/get/detail/%s.json", toMeData.get("adpid"));
			}
		});
	}
	private void loadBuyGuide(){
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				// A result that is not a ShsResult, a failed result, data that is not a list, or
				// an empty list all return before removeBuyGuide, so any guide already shown
				// stays.
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						if(result.getData() instanceof List<?>){
							ArrayList<HashMap<String, String>> data = (ArrayList<HashMap<String, String>>)result.getData();
							if(data.size() == 0){
								return;
							}
							// Keyed by the integer type, so when two services share a type the
							// later one in the list wins.
							final HashMap<Integer, Object> canBuyService = new HashMap<Integer, Object>();
							// onCreate and onResume both fill the screen: a guide shown before is replaced.
							removeBuyGuide();
							buyGuide = new BuyGuide(OutpatientConsultationDetailsActivity.this);
							for(final HashMap<String, String> map : data){
								/**
								 * 0为电话咨询，1为门诊服务，2为在线服务
								 */
								int type = Integer.parseInt(map.get("type"));
								canBuyService.put(type, map);
							}
							// Slots are filled from 1 in the fixed order of type 3, 2, 0, 1, and
							// index advances only for types that are present; with only types 0
							// and 2, online takes slot 1 and phone takes slot 2.
							int index = 1;
							String priceString = "免费";
							if(canBuyService.containsKey(3)){
								buyGuide.setIconResource(index, R.drawable.online_icon);
								buyGuide.setText(index, getString(R.string.remote_service));
								final HashMap<String, String> buyServiceData = (HashMap<String, String>) canBuyService.get(3);
								// A service already bought shows the purchased label and gets no
								// click listener.
								if(Integer.parseInt(buyServiceData.get("countBuy")) > 0){
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								}else{
									String priceStr = buyServiceData.get("price");
									// price stays -1 when the string is not an integer, such as
									// "12.5", so the raw text shows as "￥12.5/" plus the unit;
									// only an exact 0 switches to the free label.
									int price = -1;
									try {
										price = Integer.valueOf(priceStr);
									} catch (Exception e) {
										e.printStackTrace();
									}
									priceStr = "￥" +priceStr+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									if(price == 0){
										priceStr = priceString+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									}
									buyGuide.setPrompt(index, priceStr);
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent intent = new Intent(OutpatientConsultationDetailsActivity.this,MyDoctorBuyRemoteActivity.class);
											// The service id is parsed when the slot is tapped,
											// from the map captured for that slot.
											intent.putExtra("doctor_service_id", Integer.parseInt(buyServiceData.get("id")));
											startActivity(intent);
										}
									});
								}
								index++;
							}
							// Same rules as the type 3 block, but a tap opens the online purchase
							// screen.
							if(canBuyService.containsKey(2)){
								buyGuide.setIconResource(index, R.drawable.online_icon);
								buyGuide.setText(index, getString(R.string.online_service));
								final HashMap<String, String> buyServiceData = (HashMap<String, String>) canBuyService.get(2);
								if(Integer.parseInt(buyServiceData.get("countBuy")) > 0){
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								}else{
									String priceStr = buyServiceData.get("price") ;
									int price = -1;
									try {
										price = Integer.valueOf(priceStr);
									} catch (Exception e) {
										e.printStackTrace();
									}
									priceStr = "￥" +priceStr+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									if(price == 0){
										priceStr = priceString+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									}
									buyGuide.setPrompt(index, priceStr);
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent intent = new Intent(OutpatientConsultationDetailsActivity.this,MyDoctorBuyOnlineActivity.class);
											intent.putExtra("doctor_service_id", Integer.parseInt(buyServiceData.get("id")));
											startActivity(intent);
										}
									});
								}
								index++;
							}
							// Phone service, with the same pricing and purchased rules.
							if(canBuyService.containsKey(0)){
								buyGuide.setIconResource(index, R.drawable.tel_icon);
								buyGuide.setText(index, getString(R.string.tel_service));
								final HashMap<String, String> buyServiceData = (HashMap<String, String>) canBuyService.get(0);
								if(Integer.parseInt(buyServiceData.get("countBuy")) > 0){
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								}else{
									String priceStr = buyServiceData.get("price") ;
									int price = -1;
									try {
										price = Integer.valueOf(priceStr);
									} catch (Exception e) {
										e.printStackTrace();
									}
									priceStr = "￥" +priceStr+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									if(price == 0){
										priceStr = priceString+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									}
									buyGuide.setPrompt(index, priceStr);
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent intent = new Intent(OutpatientConsultationDetailsActivity.this,MyDoctorBuyTelActivity.class);
											intent.putExtra("doctor_service_id", Integer.parseInt(buyServiceData.get("id")));
											startActivity(intent);
										}
									});
								}
								index++;
							}
							// Outpatient service, with the same pricing and purchased rules.
							if(canBuyService.containsKey(1)){
								buyGuide.setIconResource(index, R.drawable.outpatient_icon);
								buyGuide.setText(index, getString(R.string.outpatient_service));
								final HashMap<String, String> buyServiceData = (HashMap<String, String>) canBuyService.get(1);
								if(Integer.parseInt(buyServiceData.get("countBuy")) > 0){
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								}else{
									String priceStr = buyServiceData.get("price") ;
									int price = -1;
									try {
										price = Integer.valueOf(priceStr);
									} catch (Exception e) {
										e.printStackTrace();
									}
									priceStr = "￥" +priceStr+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									if(price == 0){
										priceStr = priceString+ "/" + MethodUtils.getUnit(buyServiceData.get("unit"));
									}
									buyGuide.setPrompt(index, priceStr);
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent intent = new Intent(OutpatientConsultationDetailsActivity.this,MyDoctorBuyOutpatientActivity.class);
											intent.putExtra("doctor_service_id", Integer.parseInt(buyServiceData.get("id")));
											startActivity(intent);
										}
									});
								}
								index++;
							}
							// Children of the guide take focus before it. The guide is appended at
							// the end of llContent, followed by an empty spacer 30dp high.
							buyGuide.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
							llContent.addView(buyGuide);
							bottomMargin = new LinearLayout(OutpatientConsultationDetailsActivity.this);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpUtils.dip2px(OutpatientConsultationDetailsActivity.this, 30.0F));
							llContent.addView(bottomMargin, params);
						}
					}
				}
			}
			
			@Override
			public String getUrl() {
				// The list is fetched per doctor, using doctorId from the detail map.
				return "https://api.clinic.example/patient-api/meal/get/list/" + toMeData.get("doctorId") + ".json";
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Renders again on every resume, so after onCreate the data is drawn twice and, for status
		// 2, the buy guide is requested twice; each response removes the guide added before it.
		initViewData();
	}
	private void addBuyGuide() {
		removeBuyGuide();
	}
	private void removeBuyGuide() {
		// The spacer is removed only together with a guide, because loadBuyGuide adds the two as a
		// pair.
		if(buyGuide != null){
			llContent.removeView(buyGuide);
			buyGuide = null;
			if(bottomMargin != null){
				llContent.removeView(bottomMargin);
				bottomMargin = null;
			}
		}
	}
}
