/*
 * Shows a doctor's phone, online and outpatient services, each with a price or a not-supported
 * label, and passes a tap on a service to the host activity. onCreateView first finds the views.
 * initData then reads the "data" argument map into the three service maps and the two flags. Only
 * if that succeeds does initViewData fill in the prices and addListeners wire the taps. onAttach
 * runs before onCreateView and casts the host to OnBuyServiceListener, so the callback is set
 * before any tap can arrive; a user whose isMyDoctor flag is off only gets a dialog.
 */
package com.jalriza.healthtree.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 医生提供服务页面
 */
public class DoctorProvideServiceFragment extends Fragment{

	/**
	 * Each service map is a copy of one entry from the argument's "meal" list, or null when no
	 * entry of that type arrived; initViewData shows a null map as not supported.
	 */
	private HashMap<String, Object> telServiceInfo; //电话服务

	private HashMap<String, Object> onlineServiceInfo; //网络服务
	private HashMap<String, Object> outpatientServiceInfo; //门诊

	/**
	 * Both flags come from the argument map, where "1" means true; isMyDoctor gates buying and
	 * iAmVip picks which price key getPrice reads.
	 */
	private boolean isMyDoctor = false;
	private boolean iAmVip = false;

	private LinearLayout llTelService;
	private LinearLayout llOnlineService;
	private LinearLayout llOutpatientService;

	private TextView tvTelServicePrice;
	private TextView tvOnlineServicePrice;
	private TextView tvOutpatientServicePrice;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_doctor_provide_service, container, false);
		this.findViewsById(view);
		// When initData fails, the price views keep their layout text and no click listeners are
		// set, so tapping a service row does nothing.
		if(this.initData()){
			this.initViewData();
			this.addListeners();
		}else{
			Toast.makeText(this.getActivity(), "页面初始化失败，请返回重试.", Toast.LENGTH_SHORT).show();			
		}
		return view;
	}
	
	/**
	 * The host activity implements this callback. serviceType uses the same codes as the "type"
	 * field of the meal list: 0 phone, 1 outpatient, 2 online.
	 */
	public interface OnBuyServiceListener{
		public void onBuyService(int serviceType);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// A host that does not implement the interface fails here, at attach time, rather than
			// later when a service is tapped.
			this.onBuyServiceListener = (OnBuyServiceListener)activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + "must implement OnBuyServiceListener");
		}
	}
	
	private OnBuyServiceListener onBuyServiceListener;

	/**
	 * 初始化数据
	 */
	private void initViewData() {
		// A service shows its price only when its map exists and "markClosed" is exactly "2"; any
		// other value or a missing key shows not supported. With a price of "30", the text is the
		// rmb_c string, then 30, then the one_time string.
		if(this.telServiceInfo != null && "2".equals((String)telServiceInfo.get("markClosed"))){
			this.setServicePrice(tvTelServicePrice, this.getString(R.string.rmb_c) + this.getPrice(this.telServiceInfo)+this.getString(R.string.one_time));
		}else{
			this.setServiceNotSupport(tvTelServicePrice);
		}
		
		if(this.onlineServiceInfo != null && "2".equals((String)onlineServiceInfo.get("markClosed"))){
			this.setServicePrice(tvOnlineServicePrice, this.getString(R.string.rmb_c) + this.getPrice(this.onlineServiceInfo)+this.getString(R.string.one_time));
		}else{
			this.setServiceNotSupport(tvOnlineServicePrice);
		}
		
		if(this.outpatientServiceInfo != null && "2".equals((String)outpatientServiceInfo.get("markClosed"))){
			this.setServicePrice(tvOutpatientServicePrice, this.getString(R.string.rmb_c) + this.getPrice(this.outpatientServiceInfo)+this.getString(R.string.one_time));
		}else{
			this.setServiceNotSupport(tvOutpatientServicePrice);
		}
	}
	
	/**
	 * Non-VIP users get "price" and VIP users get "vipPrice", so each service map needs both keys
	 * for the two kinds of user.
	 */
	private String getPrice(HashMap<String, Object> serviceInfo){
		if(this.iAmVip){
			return (String)serviceInfo.get("vipPrice");
		}else{
			return (String)serviceInfo.get("price");
		}
	}

	/**
	 * 不支持服务
	 * @param tvServicePrice
	 */
	private void setServiceNotSupport(TextView tvServicePrice) {
		// All three of text, color and background are set, so a view moved between the two states
		// never keeps the other state's styling.
		tvServicePrice.setText(this.getString(R.string.not_support));
		tvServicePrice.setTextColor(Color.BLACK);
		tvServicePrice.setBackgroundResource(R.drawable.ash_service_price_bg_not_support);
	}

	/**
	 * 填充服务价格数据
	 * @param tvServicePrice
	 * @param servicePrice 格式为 预设字符+[价格]+预设字符
	 */
	private void setServicePrice(TextView tvServicePrice, String servicePrice) {
		tvServicePrice.setText(servicePrice);
		tvServicePrice.setTextColor(Color.WHITE);
		tvServicePrice.setBackgroundResource(R.drawable.ash_service_price_bg_is_support);
	}

	/**
	 * 视图初始化
	 * @param view
	 */
	private void findViewsById(View view) {
		this.llTelService = (LinearLayout)view.findViewById(R.id.llTelService);
		this.llOnlineService = (LinearLayout)view.findViewById(R.id.llOnlineService);
		this.llOutpatientService = (LinearLayout)view.findViewById(R.id.llOutpatientService);
		this.tvTelServicePrice = (TextView)view.findViewById(R.id.tvTelServicePrice);
		this.tvOnlineServicePrice = (TextView)view.findViewById(R.id.tvOnlineServicePrice);
		this.tvOutpatientServicePrice = (TextView)view.findViewById(R.id.tvOutpatientServicePrice);
	}

	/**
	 * 数据初始化
	 * @return 成功返回true，失败返回false.
	 */
	@SuppressWarnings("unchecked")
	private boolean initData() {
		try{
			// A null arguments bundle, a missing "isMyDoctor", "vip" or "meal" key, or a value of
			// the wrong type throws here, and the catch below turns it into false.
			HashMap<String, Object> getData = (HashMap<String, Object>)this.getArguments().getSerializable("data");
			if(getData != null){
				this.isMyDoctor = ((String)getData.get("isMyDoctor")).equals("1");
				this.iAmVip = ((String)getData.get("vip")).equals("1");
				ArrayList<HashMap<String, Object>> mealList = (ArrayList<HashMap<String, Object>>)getData.get("meal");
				// Entries are matched on "type": "0" is phone, "1" is outpatient, "2" is online,
				// and anything else is ignored. A repeated type replaces the earlier copy, so the
				// last entry of each type wins.
				for(HashMap<String, Object> serviceInfo : mealList){
					if(((String)serviceInfo.get("type")).equals("0")){//电话
						// putAll copies the entry into a fresh map, so later puts on this map do
						// not change the argument's map; the values themselves are shared.
						this.telServiceInfo = new HashMap<String, Object>();
						telServiceInfo.putAll(serviceInfo);
					}else if(((String)serviceInfo.get("type")).equals("1")){//门诊
						this.outpatientServiceInfo = new HashMap<String, Object>();
						outpatientServiceInfo.putAll(serviceInfo);
					}else if(((String)serviceInfo.get("type")).equals("2")){//网络
						this.onlineServiceInfo = new HashMap<String, Object>();
						onlineServiceInfo.putAll(serviceInfo);
					}
				}
			}else{
				LogUtils.showLog("this fragment need a argument hashmap with key 'data' .");
				return false;
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 事件监听器
	 */
	private void addListeners() {
		this.llTelService.setOnClickListener(listener);
		this.llOnlineService.setOnClickListener(listener);
		this.llOutpatientService.setOnClickListener(listener);
	}
	
	/**
	 * Only the three service rows get this listener, so the switch always sets 0, 1 or 2 and the
	 * starting value of -1 is never sent.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// A user who has not added this doctor gets a dialog with only an OK button, and the
			// host is not told about the tap.
			if(false == isMyDoctor){
				AlertDialog.Builder builder = new AlertDialog.Builder(DoctorProvideServiceFragment.this.getActivity());
				builder.setTitle("请先添加医生").setMessage("您需要先添加医生，然后才能购买该医生的服务").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}else{
				int serviceType = -1;
				switch(v.getId()){
				case R.id.llTelService:
					serviceType = 0;
					break;
				case R.id.llOutpatientService:
					serviceType = 1;
					break;
				case R.id.llOnlineService:
					serviceType = 2;
					break;
				}
				if(onBuyServiceListener != null){
					onBuyServiceListener.onBuyService(serviceType);
				}
			}
		}		
	};
}
