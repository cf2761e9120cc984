/*
 * Shows the user's telephone consultation records in a pull-to-refresh list that loads them 20 per
 * page and appends each page. loadAlreadyBuy drives paging through the shared LoadRecord, and both
 * refresh and returning from the detail screen restart it at page 1. Tapping a row fetches its
 * details and opens the detail screen for a result. The "buy again" button fetches the account
 * balance and opens the purchase screen. Both of these paths build the outgoing data in the shared
 * toOtherData map.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 电话咨询
 */
public class TelConsultationActivity extends BaseActivity {

	private XListView lvAlreadyBuy;
	private MyAlreadyBuyAdapter alreadyBuyAdapter;
	/**
	 * Paging state shared by the first load, pull-to-refresh, load-more and onActivityResult.
	 */
	private LoadRecord alreadyBuyLoadRecord;
	private LinearLayout empty;

	/**
	 * Backs the adapter. It is changed in place with clear and addAll and is never reassigned.
	 */
	private ArrayList<HashMap<String, Object>> dataAlreadyBuyList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Outgoing data shared by the detail and buy-again paths. Each path clears it first, so only
	 * the most recent action's data survives.
	 */
	private HashMap<String, Object> toOtherData = new HashMap<String, Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_consultation);
		// findViews must run first, because addListeners and initData both dereference
		// lvAlreadyBuy.
		findViews();
		addListeners();
		initData();

	}

	private void initData() {
		// Must exist before loadAlreadyBuy, which increments currentPage on it.
		alreadyBuyLoadRecord = new LoadRecord();
		lvAlreadyBuy.setPullRefreshEnable(true);
		lvAlreadyBuy.setPullLoadEnable(true);
		lvAlreadyBuy.setAutoLoadOnBottom(true);
		alreadyBuyAdapter = new MyAlreadyBuyAdapter(dataAlreadyBuyList);
		lvAlreadyBuy.setAdapter(alreadyBuyAdapter);
		// First load: currentPage goes from 0 to 1, and firstTime is still true when passed to
		// raiseRequest.
		loadAlreadyBuy();
	}

	private void addListeners() {
		lvAlreadyBuy.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Reset to 0 because loadAlreadyBuy pre-increments, so page 1 is requested and its
				// response replaces the list.
				alreadyBuyLoadRecord.currentPage = 0;
				loadAlreadyBuy();
			}

			@Override
			public void onLoadMore() {
				// No reset here, so the next page is requested: after page 2 has loaded,
				// currentPage goes from 2 to 3.
				loadAlreadyBuy();
			}
		});
		
		lvAlreadyBuy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> rawData = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				loadDetailInfo(rawData);
			}
		});

	}

	private void findViews() {
		lvAlreadyBuy = (XListView) findViewById(R.id.lvMsgList);
		empty =(LinearLayout) findViewById(R.id.llNoTel);
	}

	/**
	 * Stops both indicators whichever gesture started the load.
	 */
	private void onLoad(XListView mListView) {
		mListView.stopRefresh();
		mListView.stopLoadMore();

	}

	class LoadRecord {
		int totalCount = 0;
		int currentPage = 0;
		int loadedCount = 0;
		/**
		 * Sent as the "status" request parameter. Nothing in this class changes it from -1.
		 */
		int currentStatus = -1;
		boolean firstTime = true;// 是否是第一次加载数据
	}

	class MyAlreadyBuyAdapter extends MyBaseAdapter {

		public MyAlreadyBuyAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: child views are looked up only when a row view is first inflated,
			// then reused through the tag.
			View view = convertView;
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();

				view = LayoutInflater.from(TelConsultationActivity.this)
						.inflate(R.layout.already_buy_service_list_item, null);
				holder.ivDocPortrait = (ImageView) view
						.findViewById(R.id.ivDocPortrait);
				holder.tvDocName = (TextView) view
						.findViewById(R.id.tvDocName);
				holder.tvDocProfessional = (TextView) view
						.findViewById(R.id.tvDocProfessional);
				holder.tvDocDepartment = (TextView) view
						.findViewById(R.id.tvDocDepartment);
				holder.tvPrompt = (TextView) view
						.findViewById(R.id.tvPrompt);
				holder.tvStatus = (TextView) view
						.findViewById(R.id.tvStatus);
				holder.tvDocHospital = (TextView) view
						.findViewById(R.id.tvDocHospital);
				holder.btnEvaluate = (Button) view
						.findViewById(R.id.btnEvaluate);
				holder.btnBuyAgain = (Button) view
						.findViewById(R.id.btnBuyAgain);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// A missing key or a value of the wrong type throws here. The rest of this row's
			// binding is then skipped, so a recycled view keeps its earlier values for those
			// fields.
			try { 
				final HashMap<String, Object> rawData = (HashMap<String, Object>) getItem(position);
				ImageUtils.loadImage((String) rawData.get("tcDoctorPortrait"),holder.ivDocPortrait);
				holder.tvDocName.setText((String)rawData.get("tcDoctorName"));  
				holder.tvDocProfessional.setText(MethodUtils.getValueFormMap("tcDoctorProfessional", "", rawData));
				holder.tvDocDepartment.setText((String)rawData.get("tcDoctorDepartmentDetail"));
				holder.tvPrompt.setText(getString(R.string.speak_time)+":"+(String)rawData.get("tcStartTime"));
				// Maps the tcStatus code to a label. A code outside 1, 3, 4, 5 and -1 leaves the
				// text as it was on the reused view.
				if("1".equals((String) rawData.get("tcStatus"))){
					holder.tvStatus.setText("待通话");
					holder.tvStatus.setTextColor(getResources().getColor(R.color.black_text));
				}else if("3".equals((String) rawData.get("tcStatus"))){
					holder.tvStatus.setText("我已取消");
					holder.tvStatus.setTextColor(getResources().getColor(R.color.black_text));
				}else if("4".equals((String) rawData.get("tcStatus"))){
					holder.tvStatus.setText("已完成");
					holder.tvStatus.setTextColor(getResources().getColor(R.color.black_text));
				}else if("5".equals((String) rawData.get("tcStatus"))){
					holder.tvStatus.setText("通话失败");
					holder.tvStatus.setTextColor(getResources().getColor(R.color.black_text));
				}else if("-1".equals((String) rawData.get("tcStatus"))){
					holder.tvStatus.setText("全部");
					holder.tvStatus.setTextColor(getResources().getColor(R.color.black_text));
				}
				holder.tvDocHospital.setText((String)rawData.get("hospital"));
				holder.btnEvaluate.setVisibility(View.INVISIBLE);
				// Set on every bind so the listener captures this row's rawData rather than the
				// data of the row the view last showed.
				holder.btnBuyAgain
						.setOnClickListener(new View.OnClickListener() { 
							@Override
							public void onClick(View v) {
								// Copies the whole row, then adds aliases under the keys dname,
								// mprice and doctorId. The balance callback adds more keys to this
								// map later.
								toOtherData.clear();
								toOtherData.putAll(rawData);
								toOtherData.put("dname", rawData.get("tcDoctorName"));
								toOtherData.put("mprice" , rawData.get("fee"));
								toOtherData.put("doctorId" , rawData.get("did"));
								LogUtils.showLog(toOtherData.toString());
								getBlanceAndBuyThisService();
							}									
						});
				// Shown only when markClosed is "2" and dstatus is "1". A null markClosed throws
				// here, and the catch below handles it.
				if(((String) rawData.get("markClosed")).equals("2")&&((String)rawData.get("dstatus")).equals("1")){
					holder.btnBuyAgain.setVisibility(View.VISIBLE);
				}else{
					holder.btnBuyAgain.setVisibility(View.GONE);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		class Holder {
			ImageView ivDocPortrait;
			TextView tvDocName;
			TextView tvDocProfessional;
			TextView tvDocDepartment;
			TextView tvPrompt;
			TextView tvStatus;
			TextView tvDocHospital;
			Button btnEvaluate;
			Button btnBuyAgain;
			
		}
	}

	/**
	 * Pre-increments currentPage. The response handler decrements it again when no list arrives,
	 * so the next attempt retries the same page.
	 */
	private void loadAlreadyBuy() {
		alreadyBuyLoadRecord.currentPage++;
		// firstTime stays true until a successful response, so every attempt before that passes
		// true.
		requestFactory.raiseRequest(alreadyBuyLoadRecord.firstTime,
				new BaseHttpTask() {

					@Override
					public boolean isCache() {
						return false;
					}

					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(Object shs) {
						boolean listed = false;
						if (shs instanceof ShsResult) {
							ShsResult result = (ShsResult) shs;
							if (result.isRet()) {
								alreadyBuyLoadRecord.firstTime = false;
								HashMap<String, Object> map = (HashMap<String, Object>) result
										.getData();
								// A non-numeric count throws NumberFormatException inside this
								// callback.
								alreadyBuyLoadRecord.totalCount = Integer
										.parseInt((String) map.get("count"));
								Object data = map.get("list");
								if (data != null && data instanceof ArrayList) {
									ArrayList<HashMap<String, Object>> aList = (ArrayList<HashMap<String, Object>>) data;
									listed = true;
									// Page 1 replaces the list instead of appending, which is how
									// refresh and the post-detail reload discard stale rows.
									if (alreadyBuyLoadRecord.currentPage == 1) {
										alreadyBuyLoadRecord.loadedCount = 0;
										dataAlreadyBuyList.clear();
									}
									dataAlreadyBuyList.addAll(aList);
									MethodUtils.removeRepeat(
											dataAlreadyBuyList, null);
									// Counted after duplicates are removed. Example with a total
									// of 45: page 2 leaves 40 rows, and 40 < 45 keeps load-more
									// on; page 3 brings 45 and turns it off.
									alreadyBuyLoadRecord.loadedCount = dataAlreadyBuyList
											.size();
									alreadyBuyAdapter.notifyDataSetChanged();
									onLoad(lvAlreadyBuy);
									if (alreadyBuyLoadRecord.loadedCount < alreadyBuyLoadRecord.totalCount) {
										lvAlreadyBuy.setHasMore(true);
									} else
										lvAlreadyBuy.setHasMore(false);
								}
							}
							// Covers both a failed result and a missing or non-list "list".
							if (!listed)
								alreadyBuyLoadRecord.currentPage--;
							onLoad(lvAlreadyBuy);
							// A response that is not a ShsResult skips all of this, including
							// stopping the refresh indicators.
							if(alreadyBuyLoadRecord.loadedCount==0)
								empty.setVisibility(View.VISIBLE);
							else
								empty.setVisibility(View.GONE);
						}
					}

					@Override
					public String getUrl() {
						// Page and size 20 go into the TELECOUNSEL template and are also sent as
						// parameters.
						return String.format(ConstantsValue.TELECOUNSEL,
								alreadyBuyLoadRecord.currentPage, 20);
					}

					@Override
					public Map<String, ? extends Object> getParam() {
						Map<String, String> map = new HashMap<String, String>();
						map.put("pageNum",
								String.valueOf(alreadyBuyLoadRecord.currentPage));
						map.put("pageSize", String.valueOf(20));
						map.put("status", String.valueOf(alreadyBuyLoadRecord.currentStatus));
						return map;
					}

				});
	}
	

	/**
	 * 详细信息
	 */
	public void loadDetailInfo(final HashMap<String, Object> rawData) {
		// Unlike paging, this request always passes true.
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						LogUtils.showLog(rawData.toString());
						toOtherData.clear();
						// Casts every row value to String. A non-String value throws
						// ClassCastException and the detail screen does not open.
						Iterator<Map.Entry<String, Object>> iter = rawData.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<String, Object> entry = iter.next();
							toOtherData.put((String) entry.getKey(),
									(String) entry.getValue());
						}
						
						HashMap<String, String> data = (HashMap<String, String>) result
								.getData();
						LogUtils.showLog(data.toString());
						// Keys from the detail response overwrite row keys that have the same
						// name.
						toOtherData.putAll(data);
						LogUtils.showLog(toOtherData.toString());
						// Request code 0 is what onActivityResult checks before it reloads.
						startActivityForResult("TelConsultationDetailsActivity", toOtherData, 0);
					}
				}
			}

			@Override
			public String getUrl() {
				// The tcId value fills the last path segment of the detail URL.
				return String
						.format("https://api.clinic-service.example/healthtree-patient/telecounsel/get/detail/%s.json",
								(String) rawData.get("tcId"));
			}

			@Override
			public int getHttpId() {
				return 24;
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK from the detail screen, the list is reloaded from page 1.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			alreadyBuyLoadRecord.currentPage=0;
			loadAlreadyBuy();
		}
	}
	
	private void getBlanceAndBuyThisService() {//获取账户详细信息还有在购买一次服务
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						HashMap<String,String> data = (HashMap<String, String>) result.getData();
						// Adds the balance to the row data the button click already placed in
						// toOtherData, and copies the portrait under docIcon.
						toOtherData.put("balance", data.get("balance"));
						String docIcon = (String) toOtherData.get("tcDoctorPortrait");
						toOtherData.put("docIcon", docIcon);
						startActivity(toOtherData,"MyDoctorBuyTelActivity");
					}
				}
			}
			
			@Override
			public String getUrl() {
				return "https://api.clinic-service.example/healthtree-patient/account/get.json";
			}
		});
	}

}
