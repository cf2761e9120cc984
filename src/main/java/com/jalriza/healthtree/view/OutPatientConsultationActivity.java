/*
 * Shows a paged, pull-to-refresh list of purchased outpatient appointments and routes taps into
 * two server-backed flows. loadAlreadyBuy fetches pages of 20 rows into dataAlreadyBuyList, keeps
 * page and count state in a LoadRecord, and the adapter renders each row. Tapping a row runs
 * loadConDetails, which merges the row with the detail response into toOtherData and opens the
 * details screen for a result; a RESULT_OK return reloads from page 1. The buy-again button chains
 * getBlance and then getOutPatientServiceInfo, each adding to toOtherData before the purchase
 * screen opens, so both flows share and overwrite that one map.
 */
package com.jalriza.healthtree.view;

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

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OutPatientConsultationActivity extends BaseActivity {

	private XListView lvAlreadyBuy;

	private LinearLayout empty;

	/**
	 * Paging state for the list: currentPage is incremented before each request and decremented
	 * again when a response yields no list.
	 */
	private LoadRecord alreadyBuyLoadRecord;

	private MyAlreadyBuyAdapter alreadyBuyAdapter;

	/**
	 * Handed to the adapter by reference, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<HashMap<String, Object>> dataAlreadyBuyList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Shared by both the details flow and the buy-again flow. Each flow clears it and then fills
	 * it from the tapped row plus server data.
	 */
	private HashMap<String, Object> toOtherData = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.outpatient_consultation);
		// Order matters: views must be found before listeners are attached and before initData
		// configures lvAlreadyBuy.
		findViews();
		addListeners();
		initData();
	}

	private void initData() {
		alreadyBuyLoadRecord = new LoadRecord();
		lvAlreadyBuy.setPullRefreshEnable(true);
		lvAlreadyBuy.setPullLoadEnable(true);
		lvAlreadyBuy.setAutoLoadOnBottom(true);
		alreadyBuyAdapter = new MyAlreadyBuyAdapter(dataAlreadyBuyList);
		lvAlreadyBuy.setAdapter(alreadyBuyAdapter);
		// First load: currentPage goes from 0 to 1 inside loadAlreadyBuy, so page 1 is requested
		// and clears any old rows.
		loadAlreadyBuy();
	}

	private void addListeners() {
		lvAlreadyBuy.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Reset to 0 because loadAlreadyBuy increments before requesting; the resulting
				// page 1 makes onResponse clear the list before adding.
				alreadyBuyLoadRecord.currentPage = 0;
				loadAlreadyBuy();
			}

			@Override
			public void onLoadMore() {
				// Requests currentPage + 1; if the response brings no list, the page is
				// decremented again, so the next attempt asks for the same page.
				loadAlreadyBuy();
			}
		});

		lvAlreadyBuy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				@SuppressWarnings("unchecked")
				HashMap<String, Object> rawData = (HashMap<String, Object>) parent.getItemAtPosition(index);
				loadConDetails(rawData);

			}
		});
	}

	private void findViews() {
		lvAlreadyBuy = (XListView) findViewById(R.id.lvMsgList);
		empty = (LinearLayout) findViewById(R.id.llNoOrder);

	}

	/**
	 * Ends both the refresh and the load-more indicators; loadAlreadyBuy calls it exactly once per
	 * response, whether or not a list arrived.
	 */
	private void onLoad(XListView mListView) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * Binds one row per purchase map and uses the view-holder pattern, so recycled rows skip
	 * inflation and view lookups.
	 */
	class MyAlreadyBuyAdapter extends MyBaseAdapter {
		class Holder {
			ImageView ivDocPortrait;
			TextView tvDocName;// 医生名称
			TextView tvDocProfessional;// 医生职称
			TextView tvDocDepartment;// 医生科室
			TextView tvPrompt;
			TextView tvStatus;// 订单状态
			TextView tvDocHospital;// 所在医院
			Button btnEvaluate;// 评价
			Button btnBuyAgain;// 再次购买

		}

		public MyAlreadyBuyAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@Override
		public View getView(final int index, View contentView, ViewGroup parent) {

			Holder holder;
			// Inflation and findViewById run only for a new row; a recycled row reuses the Holder
			// stored in its tag.
			if (contentView == null) {
				holder = new Holder();
				contentView = LayoutInflater.from(OutPatientConsultationActivity.this).inflate(R.layout.already_buy_service_list_item, null);
				holder.ivDocPortrait = (ImageView) contentView.findViewById(R.id.ivDocPortrait);
				holder.tvDocName = (TextView) contentView.findViewById(R.id.tvDocName);
				holder.tvDocProfessional = (TextView) contentView.findViewById(R.id.tvDocProfessional);
				holder.tvDocDepartment = (TextView) contentView.findViewById(R.id.tvDocDepartment);
				holder.tvPrompt = (TextView) contentView.findViewById(R.id.tvPrompt);
				holder.tvStatus = (TextView) contentView.findViewById(R.id.tvStatus);
				holder.tvDocHospital = (TextView) contentView.findViewById(R.id.tvDocHospital);
				holder.btnEvaluate = (Button) contentView.findViewById(R.id.btnEvaluate);
				holder.btnBuyAgain = (Button) contentView.findViewById(R.id.btnBuyAgain);

				contentView.setTag(holder);
			} else {
				holder = (Holder) contentView.getTag();
			}

			// Declared final so the buy-again listener below captures this row's map; the listener
			// is reassigned on every bind, so a recycled row acts on its current data.
			final HashMap<String, Object> rawData = (HashMap<String, Object>) getItem(index);

			/* 设置基础属性 */
			ImageUtils.loadImage((String) rawData.get("dportrait"), holder.ivDocPortrait);
			holder.tvDocName.setText((String) rawData.get("dname"));
			holder.tvDocProfessional.setText((String) rawData.get("dprofessional"));
			holder.tvDocDepartment.setText((String) rawData.get("department"));
			/* 就诊时间提示语 */
			holder.tvPrompt.setText(getStringPrompt((String) rawData.get("appointTime"), (String) rawData.get("period")));
			/* 状态 key: status */
			if ("0".equals((String) rawData.get("status"))) {
				// Each known status code maps to a fixed label; success states use the black text
				// color and the others use dark gray.
				holder.tvStatus.setText("预约成功");
				holder.tvStatus.setTextColor(getResources().getColor(R.color.black_text));
			} else if ("1".equals((String) rawData.get("status"))) {
				holder.tvStatus.setText("预约取消");
				holder.tvStatus.setTextColor(getResources().getColor(R.color.woa_dark_gray));
			} else if ("3".equals((String) rawData.get("status"))) {
				holder.tvStatus.setText("交易成功");
				holder.tvStatus.setTextColor(getResources().getColor(R.color.black_text));
			} else if ("2".equals((String) rawData.get("status"))) {
				holder.tvStatus.setText("预约未成功");
				holder.tvStatus.setTextColor(getResources().getColor(R.color.woa_dark_gray));
			} else if ("4".equals((String) rawData.get("status"))) {
				holder.tvStatus.setText("待审核");
				holder.tvStatus.setTextColor(getResources().getColor(R.color.woa_dark_gray));
			} else if ("-1".equals((String) rawData.get("status"))) {
				holder.tvStatus.setText("全部");
				holder.tvStatus.setTextColor(getResources().getColor(R.color.woa_dark_gray));
			}
			// 医院名称 key:hospital
			holder.tvDocHospital.setText((String) rawData.get("hospital"));

			// INVISIBLE keeps the evaluate button's space in the layout, unlike the buy-again
			// button, which is removed with GONE.
			holder.btnEvaluate.setVisibility(View.INVISIBLE);

			// 再次购买
			holder.btnBuyAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cleared first because the details flow writes the same map. The row is then
					// copied, and aliases are added: fee under mprice, did under doctorId and
					// dportrait under docIcon.
					toOtherData.clear();
					toOtherData.putAll(rawData);
					toOtherData.put("mprice", rawData.get("fee"));
					toOtherData.put("doctorId", rawData.get("did"));
					toOtherData.put("docIcon", rawData.get("dportrait"));
					// vip equal to "1" becomes the label VIP; any other value, or no value at all,
					// becomes an empty string.
					if ("1".equals((String) rawData.get("vip"))) {
						toOtherData.put("mvip", "VIP");
					} else {
						toOtherData.put("mvip", "");
					}
					getBlance();
				}
			});

			/* markClosed 为 2 且 dstatus 为 1 时可以再次购买 */
			if (((String) rawData.get("markClosed")).equals("2") && ((String) rawData.get("dstatus")).equals("1")) {
				// Visibility is set in both branches so a recycled row never keeps the previous
				// row's button state.
				holder.btnBuyAgain.setVisibility(View.VISIBLE);

			} else {
				holder.btnBuyAgain.setVisibility(View.GONE);
			}

			return contentView;
		}

	}

	/**
	 * On success, page 1 replaces the list and later pages append to it. Duplicates are then
	 * removed with MethodUtils.removeRepeat, and loadedCount is taken from the size after that
	 * removal. Example: with count 45, pages hold 20, 20 and 5 rows; after page 3 loadedCount is
	 * 45, which is not below 45, so setHasMore(false) stops further loading.
	 */
	private void loadAlreadyBuy() {
		alreadyBuyLoadRecord.currentPage++;
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public String getUrl() {
				return String.format("https://api.healthapp.example/healthtree-patient/appointment/diagnosis/v2/get/puchase/list/%s/%s.json",
						alreadyBuyLoadRecord.currentPage, 20);
			}

			@Override
			public boolean isCache() {
				return false;
			}

			@Override
			public Map<String, ? extends Object> getParam() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("pageNum", String.valueOf(alreadyBuyLoadRecord.currentPage));
				params.put("pageSize", String.valueOf(20));
				// currentStatus stays at its default of -1, because nothing in this class changes
				// it.
				params.put("status", String.valueOf(alreadyBuyLoadRecord.currentStatus));
				return params;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object response) {
				// Stays false unless an ArrayList arrives; a false value rolls back the page
				// increment and stops the loading indicators.
				boolean listed = false;
				if (response instanceof ShsResult) {
					ShsResult result = (ShsResult) response;
					if (result.isRet()) {

						HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
						// The server sends count as a string; the parsed value is the total that
						// loadedCount is compared against to decide whether more pages exist.
						alreadyBuyLoadRecord.totalCount = Integer.parseInt((String) map.get("count"));
						Object obj = map.get("list");
						if (obj != null) {
							if (obj instanceof ArrayList<?>) {
								ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) obj;
								listed = true;
								if (alreadyBuyLoadRecord.currentPage == 1) {
									alreadyBuyLoadRecord.loadedCount = 0;
									dataAlreadyBuyList.clear();
								}
								dataAlreadyBuyList.addAll(list);
								// Runs after the append, so a row that repeats across pages is
								// dropped and the count below reflects only distinct rows.
								MethodUtils.removeRepeat(dataAlreadyBuyList, null);
								alreadyBuyLoadRecord.loadedCount = dataAlreadyBuyList.size();
								alreadyBuyAdapter.notifyDataSetChanged();
								onLoad(lvAlreadyBuy);
								if (alreadyBuyLoadRecord.loadedCount < alreadyBuyLoadRecord.totalCount) {
									lvAlreadyBuy.setHasMore(true);
								} else if (alreadyBuyLoadRecord.loadedCount >= alreadyBuyLoadRecord.totalCount) {
									lvAlreadyBuy.setHasMore(false);
								}
							}
						}
					}
					// Runs for any ShsResult, including a failed one, and decides the empty
					// placeholder from the rows already held.
					if (alreadyBuyLoadRecord.loadedCount == 0) {
						empty.setVisibility(View.VISIBLE);
					} else {
						empty.setVisibility(View.GONE);
					}
				}
				if (!listed) {
					alreadyBuyLoadRecord.currentPage--;
					onLoad(lvAlreadyBuy);
				}
			}
		});
	}

	/**
	 * First step of buy-again: stores the account balance in toOtherData and starts the
	 * service-info request only when the result succeeds, so the purchase screen opens only after
	 * a balance is stored.
	 */
	private void getBlance() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public String getUrl() {

				return "https://api.healthapp.example/healthtree-patient/account/get.json";
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object response) {
				if (response instanceof ShsResult) {
					ShsResult result = (ShsResult) response;
					if (result.isRet()) {

						HashMap<String, String> data = (HashMap<String, String>) result.getData();
						toOtherData.put("balance", data.get("balance"));
						getOutPatientServiceInfo();
					}
				}
			}
		});
	}

	/**
	 * Second step: uses the did copied from the tapped row to fetch service info, merges it over
	 * toOtherData so server keys replace row keys of the same name, then opens the purchase screen
	 * by name.
	 */
	private void getOutPatientServiceInfo() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public String getUrl() {
				return String.format("https://api.healthapp.example/healthtree-patient/appointment/diagnosis/v2/show/%s.json",
						(String) toOtherData.get("did"));
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object response) {
				if (response instanceof ShsResult) {
					ShsResult result = (ShsResult) response;
					if (result.isRet()) {
						HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
						toOtherData.putAll(data);
						startActivity(toOtherData, "MyDoctorBuyOutpatientActivity");
					}
				}
			}
		});
	}

	/**
	 * 提示语
	 */
	private String getStringPrompt(String appointTime, String period) {
		// Returns null when either argument is null. Otherwise it builds the time label, the
		// weekday and the half-day label, e.g. a Monday with period "1" yields the prefix,
		// appointTime, the monday string and the am string.
		String stringPrompt = null;
		if (null != appointTime && null != period) {
			StringBuilder prompt = new StringBuilder();
			prompt.append("就诊时间: ").append(appointTime).append(" ");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(format.parse(appointTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// DAY_OF_WEEK of the parsed yyyy-MM-dd date selects the weekday string resource.
			switch (calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				prompt.append(getString(R.string.sunday)).append(" ");
				break;
			case Calendar.MONDAY:
				prompt.append(getString(R.string.monday)).append(" ");
				break;
			case Calendar.TUESDAY:
				prompt.append(getString(R.string.tuesday)).append(" ");
				break;
			case Calendar.WEDNESDAY:
				prompt.append(getString(R.string.wednesday)).append(" ");
				break;
			case Calendar.THURSDAY:
				prompt.append(getString(R.string.thursday)).append(" ");
				break;
			case Calendar.FRIDAY:
				prompt.append(getString(R.string.friday)).append(" ");
				break;
			case Calendar.SATURDAY:
				prompt.append(getString(R.string.saturday)).append(" ");
				break;
			}
			// Period "1" appends the am resource and "2" the pm resource; any other value appends
			// nothing after the weekday's trailing space.
			if (period.equals("1")) {
				prompt.append(getString(R.string.am));
			} else if (period.equals("2")) {
				prompt.append(getString(R.string.pm));
			}
			stringPrompt = prompt.toString();
		}
		return stringPrompt;
	}

	/**
	 * Mutable paging counters shared by the load callbacks; currentPage 0 means no page has been
	 * requested since the last reset.
	 */
	class LoadRecord {
		int totalCount = 0;
		int currentPage = 0;
		int loadedCount = 0;
		int currentStatus = -1;// 默认加载所有数据
		boolean firstTime = true;

	}

	/**
	 * Fetches the detail for the row's adpid and sends isFree only when the row has that key. On a
	 * response with data, it rebuilds toOtherData from the row's entries cast to String plus the
	 * server data, then opens the details screen with request code 0.
	 */
	public void loadConDetails(final HashMap<String, Object> rawData) {
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public int getHttpId() {
				return 26;
			}

			@Override
			public String getUrl() {
				return String.format("https://api.healthapp.example/healthtree-patient/appointment/diagnosis/get/detail/%s.json",
						(String) rawData.get("adpid"));
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, Object> params = new HashMap<String, Object>();
				if (rawData.containsKey("isFree")) {
					// Concatenating with an empty string turns a value of any type into text for
					// the request parameter.
					params.put("isFree", "" + rawData.get("isFree"));
				}
				return params;

			}

			@Override
			public void onResponse(Object response) {
				ShsResult result = (ShsResult) response;
				if (result.getData() != null) {
					toOtherData.clear();
					for (Iterator iter = rawData.entrySet().iterator(); iter.hasNext(); ) {
						Map.Entry element = (Map.Entry) iter.next();
						toOtherData.put((String) element.getKey(), (String) element.getValue());
					}
					@SuppressWarnings("unchecked")
					HashMap<String, String> data = (HashMap<String, String>) result.getData();
					LogUtils.showLog(data.toString());
					toOtherData.putAll(data);
					LogUtils.showLog(toOtherData.toString());
					// Request code 0 is the one onActivityResult checks to reload the list after
					// the details screen returns RESULT_OK.
					startActivityForResult("OutpatientConsultationDetailsActivity", toOtherData, 0);
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches request code 0 from loadConDetails. On RESULT_OK the list reloads from page 1.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			alreadyBuyLoadRecord.currentPage = 0;
			loadAlreadyBuy();
		}
	}
}
