/*
 * Lets the user pick a priced package for a doctor's remote consultation and passes the choice on
 * to the payment page. onCreate reads the doctor from the intent and then sends two independent
 * requests: one lists the doctor's packages, the other fetches the account balance. Either
 * response may arrive first, so each stores its part in shared fields and calls
 * updateBuyButtonText, which waits until both price and balance are known. The button opens
 * MyDoctorBuyService with request code 15, and a RESULT_OK from it closes this page with RESULT_OK
 * too.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CustomImageThreeText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * 功能描述： 购买远程咨询服务页
 */
public class MyDoctorBuyRemoteActivity extends BaseActivity {

	protected static final String TAG = "MyDoctorBuyRemoteActivity";
	private CustomImageThreeText remoteServiceInfo; // 选择的服务时间
	private ListView lvPackages; // 服务时间下拉框
	private ArrayList<String> chargeWayList; // 远程列表 
	private Button btnOk;//选择后的buy button
	private Doctor doctor;
	private String comboId;
	private RadioGroup rgChargeWay;
	/**
	 * Keys are the display labels shown in the list, and values are the raw package maps from the
	 * server. Two packages with the same label leave only the later map here while the list shows
	 * the label twice.
	 */
	private HashMap<String, HashMap<String, String>> chargeWayAndid; // 支付方式的Map
	/**
	 * Kept as server strings and null until the balance response arrives; they are parsed as
	 * floats only in updateBuyButtonText.
	 */
	private String balance;
	private String comboPrice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doctor = (Doctor) getIntent().getSerializableExtra("doctor");
		int serviceId = getIntent().getIntExtra("doctor_service_id", -1); // 服务ID
		chargeWayAndid = new HashMap<String, HashMap<String, String>>();
		chargeWayList = new ArrayList<String>();
		setContentView(R.layout.my_doctor_buy_remote);
		findViews();
		addListener();
		loadServicePriceAndChargeWay(serviceId);
	}
	
	// 获取资源组件
	private void findViews(){
		lvPackages = (ListView) findViewById(R.id.lv_package_items);
		remoteServiceInfo = (CustomImageThreeText) findViewById(R.id.remoteServiceInfo);
		btnOk = (Button) findViewById(R.id.bt_ok);
	}
	
	// 监听
	private void addListener(){
		btnOk.setOnClickListener(listener);
	}
	
	/*加载服务的价格和费用集合*/
	private void loadServicePriceAndChargeWay(int serviceId){
		requestFactory.raiseRequest(MyDoctorBuyRemoteActivity.this,new BaseHttpTask(){
			@Override
			public void onResponse(Object result) {
				if(result instanceof ShsResult){
					ShsResult shs = (ShsResult)result;
					if(shs.isRet()){
						ArrayList<HashMap<String, String>> data = (ArrayList<HashMap<String, String>>)shs.getData();
						int size = data.size();
						for(int i = 0; i < size; i++) {
							HashMap<String, String> map = data.get(i);
							// Only packages with markClosed of at least 2 and a numeric price are
							// offered; markClosed must be an integer string, or Integer.parseInt
							// throws.
							if(Integer.parseInt(map.get("markClosed")) >= 2 && MethodUtils.isNumber(map.get("price"))) {
								String price=map.get("price");
								// parseInt keeps -1 if Integer.valueOf fails, so such a price is
								// labelled free. For example, price "30" with unit "2" gives
								// "￥30/月", and price "0" gives the free_money string plus "/月".
								int parseInt = -1;
								try {
									parseInt = Integer.valueOf(price);
								} catch (Exception e) {
									e.printStackTrace();
								}
								String key = "￥"+map.get("price")+"/"+getUnit(map.get("unit"));
								if (parseInt <= 0) {
									key = getString(R.string.free_money)+"/"+getUnit(map.get("unit"));
								}
								chargeWayAndid.put(key, map);
								chargeWayList.add(key);
							}
						}
						// 没有可选的套餐时不做默认选择
						if (chargeWayList.isEmpty()) {
							return;
						}
						// The first accepted package is preselected, so the button can be enabled
						// without any tap in the list.
						comboId = chargeWayAndid.get(chargeWayList.get(0)).get("id");
						comboPrice = chargeWayAndid.get(chargeWayList.get(0)).get("price");
						updateChargeWayList();
						remoteServiceInfo.setRightText(chargeWayList.get(0));
						updateBuyButtonText();
					}
				}
			}
			@Override
			public int getHttpId() {
				return 33;
			}
			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", String.valueOf(3));
				map.put("doctorId", doctor.getId());
				return map;
			}
			@Override
			public String getUrl() {
				return "http://api.payservice.example/healthtree-patient/meal/getTFMeal.json";
			}
		});
		// The balance request runs in parallel with the package request, and its result is
		// combined only through the balance field.
		requestFactory.raiseRequest(MyDoctorBuyRemoteActivity.this,new BaseHttpTask(){
			@Override
			public void onResponse(Object result) {
				if(result instanceof ShsResult){
					ShsResult shs = (ShsResult)result;
					if(shs.isRet()){
						HashMap<String, String> data = (HashMap<String, String>)shs.getData();
						balance = data.get("balance");
						updateBuyButtonText();
					}
				}
			}
			@Override
			public String getUrl() {
				return "https://api.payservice.example/healthtree-patient/account/get.json";
			}
		});
	}
	
	// 获取服务的单位
	private String getUnit(String unit ){
		// A null unit counts as per-use. Codes 0 to 5 map to a period; any other number returns
		// null, which the caller concatenates as "null", and a non-numeric unit makes parseInt
		// throw.
		String ret = null;
		if(unit==null){
			return "次";
		}
		int _unit = Integer.parseInt(unit);
		switch(_unit){
		case 0:
			ret="次";
			break;
		case 1:
			ret = "周";
			break;
		case 2:
			ret = "月";
			break;
		case 3:
			ret = "季度";
			break;
		case 4:
			ret = "半年";
			break;
		case 5:
			ret = "年";
			break;
		}
		return ret;
	}
	
	private void updateBuyButtonText() {
		// Runs after each response and each selection, but does nothing until both price and
		// balance are present.
		if(balance==null||comboPrice==null)
			return;
		StringBuilder bu = new StringBuilder();
		bu.append("目前余额").append(balance).append("元");
		// Only a balance strictly above the price skips the shortfall. With balance "20" and price
		// "30", "10.0" is appended; with both "30", "0.0" is appended.
		if(Float.parseFloat(balance)>Float.parseFloat(comboPrice)){}
		else{
			String s = String.valueOf(Float.parseFloat(comboPrice) - Float.parseFloat(balance));
			bu.append(',').append("还需支付").append(s).append("元");
		}
		bu.append("\n确认支付");
		btnOk.setText(bu.toString());
		enableBottomBtnOrNot();
	}
	
	public void enableBottomBtnOrNot() {
		// All three values must be set, and comboId is only set together with comboPrice when a
		// package is chosen.
		if(comboId != null && comboPrice!=null && balance!=null) {
			btnOk.setEnabled(true);
			return;
		}
		btnOk.setEnabled(false);
	}
	
	// 将数据显示在下拉框中显示
	private void updateChargeWayList() {	
		// Tapping an entry looks its label up in chargeWayAndid, so labels and map keys must stay
		// identical.
		DialogUtils.setUpSingleChoiceListView(lvPackages, this,chargeWayList, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String item = (String) parent.getItemAtPosition(position);
				remoteServiceInfo.setRightText(item);
				comboId = chargeWayAndid.get(item).get("id");	
				comboPrice = chargeWayAndid.get(item).get("price");			
				updateBuyButtonText(); // 更新选项后底部的Button
			}
		});		
	}
	
	// 设置监听器
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 进入支付界面
			Intent payServiceIntent = new Intent(MyDoctorBuyRemoteActivity.this, MyDoctorBuyService.class);
			HashMap<String, String> params = new HashMap<String,String>();
			params.put("subject", doctor.getName() + "--" + "远程咨询服务");
			params.put("itemid", comboId);
			params.put("fee", comboPrice);
			// The payment page uses this type to choose the lookup URL and the screen opened after
			// a successful payment.
			params.put("type", "telereference");
			params.put("balance", String.valueOf(true));
			payServiceIntent.putExtra("buy_service_pay_page", params);
			// Request code 15 is matched in onActivityResult.
			startActivityForResult(payServiceIntent, 15);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 15: {
			 if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
		}
	}
}
