/*
 * Shows one doctor's services and recently answered questions, and sends taps on to purchase, chat
 * or detail screens. The Doctor arrives as a serializable intent extra. onCreate binds the views,
 * attaches placeholder click handlers, disables the four service rows and then fires two HTTP
 * requests through requestFactory. The service-list response enables each row the doctor offers
 * and stores its raw map in services, keyed by type; for a service not yet bought it also swaps in
 * the purchase listener. RESULT_OK from a purchase reloads the services, and RESULT_OK from the
 * detail screen closes this screen with RESULT_OK too.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DpUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.CustomCircleImageThreeText;
import com.jalriza.healthtree.widget.CustomImageThreeText;
import com.jalriza.healthtree.widget.CustomTextDivider;
import com.jalriza.healthtree.widget.RecentAnswerQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyDoctorDetailsActivity extends BaseActivity{
	private Activity activity;
	private CNavigationBar cnb_titlebar;
	private CustomCircleImageThreeText cDocInfo;
	private PopupWindow pop;
	private CustomImageThreeText remoteService,onlineService,telService,outpatientService;
	private LinearLayout llRecentQuestions;
	private Doctor doctor;
	/**
	 * Server ids of each service, kept at -1 until the service list reports that type;
	 * remoteServiceId is sent as doctor_service_id when the remote purchase screen opens.
	 */
	private int remoteServiceId=-1,onlineServiceId=-1,telServiceId=-1,outpatientServiceId=-1;
	/**
	 * Raw service maps from the list response, keyed by numeric type (0 phone, 1 outpatient, 2
	 * online, 3 remote, as the case comment lists); buyService looks entries up here, so a type
	 * never reported gives null.
	 */
	private HashMap<Integer, HashMap<String, Object>> services = new HashMap<Integer, HashMap<String, Object>>();
	/**
	 * Request code shared by every purchase screen; onActivityResult matches it to reload the
	 * services.
	 */
	private static final int REQ_FOR_BUY = 0xff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Read before initViewData, because both requests build their URL or params from
		// doctor.getId().
		doctor = (Doctor) getIntent().getSerializableExtra("doctor");
		this.setContentView(R.layout.my_doctor_details);
		findViews();
		addListener();
		// Must run after findViews, since it disables the rows and starts the loads that fill
		// them.
		initViewData();
	}
	private void initViewData() {
		// All four rows start disabled; the response handler re-enables only the types present in
		// the server list.
		remoteService.setLayoutEnable(false);
		onlineService.setLayoutEnable(false);
		telService.setLayoutEnable(false);
		outpatientService.setLayoutEnable(false);
		cDocInfo.setDividerVisible(false);
		loadDoctorService();
	}
	private void findViews() {
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		cDocInfo = (CustomCircleImageThreeText) findViewById(R.id.ccitt_doctor_info);
		remoteService = (CustomImageThreeText) findViewById(R.id.remoteService);
		onlineService = (CustomImageThreeText) findViewById(R.id.onlineService);
		telService = (CustomImageThreeText) findViewById(R.id.telService);
		outpatientService = (CustomImageThreeText) findViewById(R.id.outpatientService);
		llRecentQuestions = (LinearLayout) findViewById(R.id.llRecentQuestions);
	}
	private void addListener() {
		// Every row starts with the not-supported handler; loadDoctorService replaces it with
		// listener for each offered service that is not yet bought.
		remoteService.setOnClickListener(serviceNotSupport);
		onlineService.setOnClickListener(serviceNotSupport);
		telService.setOnClickListener(serviceNotSupport);
		outpatientService.setOnClickListener(serviceNotSupport);
		// Item 2 of the title bar opens the detail screen with request code 1, and
		// onActivityResult passes its RESULT_OK back to this screen's caller.
		cnb_titlebar.setOnItemclickListner(2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyDoctorDetailsActivity.this,MyDoctorDetailsMoreActivity.class);
				intent.putExtra("doctor", doctor);
				startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * Issues two independent requests, each updating different views, so their responses may
	 * arrive in either order. It runs again after a successful purchase, so both handlers must
	 * survive a rerun: services is overwritten per type, and the question list is cleared first.
	 */
	private void loadDoctorService() {
		requestFactory.raiseRequest(new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				// Label shown in place of a price when the parsed price is zero or below.
				String no_ = "免费";
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						// data is treated as a list of string-valued maps; type, id and countBuy
						// go through Integer.parseInt, so a missing or non-numeric value throws.
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.getData();
						for (HashMap<String, Object> map : list) {
							String type = (String) map.get("type");
							int atype = Integer.parseInt(type);
							// Stored before the switch so buyService can pass the whole map on; a
							// type outside 0 to 3 is still stored but changes no row.
							services.put(atype, map);
							switch(atype){
							case 3://项目类型(0：电话咨询单，1：门诊，2：在线咨询单，3：远程会诊单)
								remoteService.setLayoutEnable(true);
								remoteServiceId = Integer.parseInt((String)map.get("id"));
								// A positive countBuy marks the service as bought: the row shows
								// the bought label and keeps the not-supported handler, which then
								// warns against buying it again.
								if(Integer.parseInt((String)map.get("countBuy"))>0){//已经购买此服务
									remoteService.setRightText("已购买");
									remoteService.setOnClickListener(serviceNotSupport);
								}else{
									String price = (String)map.get("price");
									// Starts at -1, so a price that fails to parse also takes the
									// free-label branch.
									int pri = -1;
									try{
										pri = Integer.valueOf(price);
									}catch(Exception e){
										e.printStackTrace();
									}
									// For example, price "50" with unit "2" gives ￥50/月, while
									// price "0" with the same unit gives the free label followed
									// by /月.
									String rightText = "￥"+(String)map.get("price")+"/"+getUnit((String)map.get("unit"));
									if(pri<=0){
										rightText = no_+"/" +getUnit((String)map.get("unit"));
									}
									remoteService.setRightText(rightText);
									remoteService.setOnClickListener(listener);
								}
								
								break;
							// The online, phone and outpatient cases repeat the remote case's
							// handling for their own row and id field.
							case 2:
								onlineService.setLayoutEnable(true);
								onlineServiceId = Integer.parseInt((String)map.get("id"));
								if(Integer.parseInt((String)map.get("countBuy"))>0){//已经购买此服务
									onlineService.setRightText("已购买");
									onlineService.setOnClickListener(serviceNotSupport);
								}else{
									String price = (String)map.get("price");
									int pri = -1;
									try{
										pri = Integer.valueOf(price);
									}catch(Exception e){
										e.printStackTrace();
									}
									String rightText = "￥"+(String)map.get("price")+"/"+getUnit((String)map.get("unit"));
									if(pri<=0){
										rightText = no_+"/" +getUnit((String)map.get("unit"));
									}
									onlineService.setRightText(rightText);
									onlineService.setOnClickListener(listener);
								}

								break;
							case 0:
								telService.setLayoutEnable(true);
								telServiceId = Integer.parseInt((String)map.get("id"));
								if(Integer.parseInt((String)map.get("countBuy"))>0){//已经购买此服务
									telService.setRightText("已购买");
									telService.setOnClickListener(serviceNotSupport);
								}else{
									String price = (String)map.get("price");
									int pri = -1;
									try{
										pri = Integer.valueOf(price);
									}catch(Exception e){
										e.printStackTrace();
									}
									String rightText = "￥"+(String)map.get("price")+"/"+getUnit((String)map.get("unit"));
									if(pri<=0){
										rightText = no_+"/" +getUnit((String)map.get("unit"));
									}
									telService.setRightText(rightText);
									telService.setOnClickListener(listener);
								}
								break;
							case 1:
								outpatientService.setLayoutEnable(true);
								outpatientServiceId = Integer.parseInt((String)map.get("id"));
								if(Integer.parseInt((String)map.get("countBuy"))>0){//已经购买此服务
									outpatientService.setRightText("已购买");
									outpatientService.setOnClickListener(serviceNotSupport);
								}else{
									String price = (String)map.get("price");
									int pri = -1;
									try{
										pri = Integer.valueOf(price);
									}catch(Exception e){
										e.printStackTrace();
									}
									String rightText = "￥"+(String)map.get("price")+"/"+getUnit((String)map.get("unit"));
									if(pri<=0){
										rightText = no_+"/" +getUnit((String)map.get("unit"));
									}
									outpatientService.setRightText(rightText);
									outpatientService.setOnClickListener(listener);
								}
								break;
							}
						}
					}
				}
			}
			@Override
			public String getUrl() {
				// The doctor's id is part of the path; the response's data is the list of
				// services.
				return "https://api.doctorapp.example/healthtree-patient/meal/get/list/"+doctor.getId()+".json";
			}

			@Override
			public int getHttpId() {
				return 20;
			}
		});
		requestFactory.raiseRequest(new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult ret = (ShsResult) shs;
					if (ret.isRet()) {
						// Cleared on each successful response so that a reload after purchase does
						// not duplicate the questions.
						llRecentQuestions.removeAllViews();
						if(ret.getData() instanceof Map){
							HashMap<String, Object> data = (HashMap<String, Object>) ret.getData();
							// count gates the whole block: at 0 nothing is added and the container
							// stays empty; when positive, a 10dp spacer and a heading go above the
							// items and another spacer goes below.
							int count = Integer.parseInt((String)data.get("count"));
							if(count > 0){
								LinearLayout ll = new LinearLayout(activity);
								LinearLayout.LayoutParams lParamsline = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, DpUtils.dip2px(activity, 10));
								llRecentQuestions.addView(ll,lParamsline);
								CustomTextDivider recentQuestion = new CustomTextDivider(activity);
								recentQuestion.setLineOneText("★医生最近回答的问题");
								LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								llRecentQuestions.addView(recentQuestion, lParams);
								ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) data.get("list");
								int length = list.size();
								for(int i=0;i<length;i++){
									HashMap<String, String> map = list.get(i);
									// Entries without text are skipped, so if every entry lacks
									// text the heading still shows with no items under it.
									if(!TextUtils.isEmpty(map.get("obligateMsg"))){//过滤没有文字消息的
										RecentAnswerQuestion item = new RecentAnswerQuestion(activity);
										// The ids are stored on the view itself so the click
										// handler can read them back from v instead of capturing
										// the loop's map.
										item.setConId(map.get("telereferenceId"));
										item.setSenderId(map.get("senderId"));
										item.setPatientAge(map.get("age"));
										item.setPatientGender(map.get("sex"));
										item.setQuestion(map.get("obligateMsg"));
										item.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if(v instanceof RecentAnswerQuestion){
													String senderId = ((RecentAnswerQuestion)v).getSenderId();
													String conId = ((RecentAnswerQuestion)v).getConId();
													HashMap<String,String> obj = new HashMap<String, String>();
													// The chat screen gets the doctor as the opposite
													// party, plus the conversation and sender ids taken
													// from the tapped item; fromType is always "3".
													obj.put("oppositeId",doctor.getId());
													obj.put("id",conId);
													obj.put("senderId",senderId);
													obj.put("fromType","3");
													obj.put("oppositeName",doctor.getName());
													Intent intent = new Intent(MyDoctorDetailsActivity.this, OnlineChatActivity.class);
													intent.putExtra("data", obj);
													startActivity(intent);
												}
											}
										});
										llRecentQuestions.addView(item,lParams);
									}
								}
								LinearLayout ll2 = new LinearLayout(activity);
								lParamsline = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, DpUtils.dip2px(activity, 10));
								llRecentQuestions.addView(ll2,lParamsline);
							}
						}
					}
				}
			}
			@Override
			public String getUrl() {
				return "https://api.doctorapp.example/healthtree-patient/meal/getRecentTF.json";
			}

			@Override
			public int getHttpId() {
				return 34;
			}
			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String,String> obj = new HashMap<String, String>();
				// This request sends the doctor id as a parameter, while the service-list request
				// puts it in the path.
				obj.put("doctorId", doctor.getId());
				return obj;
			}
		});
	}
	/**
	 * Maps a unit code to its display word: null gives the same word as code 0, and codes 0 to 5
	 * each map to one case. Any other number leaves un null and returns it, and a non-numeric code
	 * makes parseInt throw.
	 */
	private String getUnit(String unit) {
		if(unit==null){
			return "次";
		}
		String un = null;
		
		switch (Integer.parseInt(unit)) {
		case 0:
			un = "次";
			break;
		case 1:
			un = "周";
			break;
		case 2:
			un = "月";
			break;
		case 3:
			un = "季度";
			break;
		case 4:
			un = "半年";
			break;
		case 5:
			un = "年";
			break;
		}
		return un;
	}
	/** 点击不能购买的服务 */
	private View.OnClickListener serviceNotSupport = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reached for a row that is not offered or already bought; the row's right text
			// decides which message appears.
			if(v instanceof CustomImageThreeText){
				CustomImageThreeText item = ((CustomImageThreeText)v);
				if(!TextUtils.isEmpty(item.getRightText())&&item.getRightText().equals("已购买")){
					showToastAtCenter("您已购买此服务,请不要重复购买");
				}else{
					showToastAtCenter("医生未提供该服务");
				}
			}
		}
	};
	/** 点击可购买的服务 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			int serviceId = -1;
			// Dispatches on the clicked row's view id. Only the remote row falls through to the
			// shared intent carrying the doctor and service id; the other three return after
			// buyService.
			switch(v.getId()){
			case R.id.remoteService:
				intent.setClass(activity, MyDoctorBuyRemoteActivity.class);
				serviceId = remoteServiceId;
				break;
			case R.id.onlineService:
				buyService(MyDoctorBuyOnlineActivity.class, 2);
				return;
			case R.id.telService:
				// Static state on the phone purchase screen is reset before each launch so that
				// paths or images from an earlier attempt do not carry over.
				MyDoctorBuyTelActivity.pathList.clear();
				MyDoctorBuyTelActivity.mSelectPath.clear();
				MyDoctorBuyTelActivity.photeImagePath =null;
				MyDoctorBuyTelActivity.tempWebImgUrlMap.clear();
				buyService(MyDoctorBuyTelActivity.class, 0);
				return;
			case R.id.outpatientService:
				buyService(MyDoctorBuyOutpatientActivity.class, 1);
				return;
			default:
				break;
			}
			intent.putExtra("doctor", doctor);
			intent.putExtra("doctor_service_id", serviceId);
			startActivityForResult(intent, REQ_FOR_BUY);
		}
	};
	/** 购买医生的一种服务（type 同服务列表） */
	private void buyService(Class<?> buyActivity, int type) {
		startBuyService(buyActivity, doctor.getName(), doctor.getId(), doctor.getPhoto(), services.get(type), REQ_FOR_BUY);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_FOR_BUY:
			if (resultCode == RESULT_OK) {//购买后重新加载服务
				loadDoctorService();
			}
			break;
		// Code 1 is the detail screen opened from the title bar; its RESULT_OK means the doctor
		// was unfollowed.
		case 1:
			if(resultCode==RESULT_OK){//取消关注信息也带回,然后再通知原界面关闭
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}
}
