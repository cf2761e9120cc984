/*
 * Shows a paged list of consultation appointments fetched from the server, filtered by a status
 * the user picks from a bottom popup. loadData requests one page of 20 rows with the chosen status
 * as a parameter. Its response updates count, pageNum and the shared data list, then calls
 * updateView, which either shows the no-data layout or builds the XListView on first use and
 * refreshes its adapter. Tapping a row fetches that row's detail, merges the row into it and opens
 * OrderConsultInfoActivity for a result; RESULT_OK reloads page 1 with the current filter. The
 * static statusMap supplies the filter labels, the request parameter and each row's status text.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.CircleImageView;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderConsultActivity extends BaseActivity {

	private CNavigationBar bar;
	/**
	 * Total number of rows reported by the server, compared with pageNum * 20 to decide whether
	 * another page exists.
	 */
	private int count = 0;
	/**
	 * Last page whose response has been applied; only successful responses and filter or reload
	 * resets change it.
	 */
	private int pageNum = 1;

	private static final int REQUESTCODE_INFO = 1000;
	private LinearLayout phoneLin;
	private PopupWindow popup;
	/**
	 * Label of the current filter, reused by load-more and by the reload after the detail screen
	 * returns.
	 */
	private String statusStr = "全部";
	private LayoutInflater inflater;
	private BaseAdapter adapter;
	/**
	 * The same list object is handed to PhoneAdapter, so clearing or appending here changes what
	 * the list shows once notifyDataSetChanged runs.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private XListView xListView;
	/**
	 * Static, so every instance shares it; initData puts the same keys again on each onCreate,
	 * which overwrites rather than duplicates.
	 */
	public static HashMap<String, String> statusMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_consult);

		initData();
		bar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		bar.setOnItemclickListner(3, 2, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBottomPopup();
			}
		});
		inflater = getLayoutInflater();
		phoneLin = (LinearLayout) findViewById(R.id.phone_consult_data);
		// No list view exists yet: updateView creates it only after a response that leaves at
		// least one row.
		loadData(pageNum, "全部", false);// 加载最新数据

	}

	private void initData() {
		statusMap.put("-1", "全部");
		statusMap.put("0", "待确认");
		statusMap.put("1", "取消");
		statusMap.put("2", "已确认");
		statusMap.put("3", "用户取消");
		statusMap.put("4", "已完成");
	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		// Reached only from updateView while xListView is null, so the list and its listeners are
		// built once per activity.
		xListView = new XListView(this);
		adapter = new PhoneAdapter(data);
		xListView.setAdapter(adapter);
		// 加载背景和背景间隔
		xListView.setDivider(new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(), R.drawable.patients_item_divider_background)));
		xListView.setDividerHeight((int) getResources().getDimension(
				R.dimen.xlistview_DividerHeight));
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		xListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh only hides the indicator and does not reload.
				LogUtils.showLog("onRefresh");
				xListView.stopRefresh();
			}

			@Override
			public void onLoadMore() {
				LogUtils.showLog("onLoadMore");

				// Example: with count 45, pageNum 2 gives 45 > 40, so page 3 is requested; once
				// pageNum is 3, 45 > 60 fails and the footer reports that everything is loaded.
				if (count > (pageNum * 20))// 还有未加载的数据
				{
					// pageNum is advanced only once the next page's response has been read.
					loadData(pageNum + 1, statusStr, false);// 加载更多
				} else {
					xListView.stopLoadMore();
					xListView.setFootHintText("所有数据加载完成");
				}
			}
		});
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a non-null row map opens the detail; other positions are ignored.
				Object ob = parent.getItemAtPosition(position);
				if (ob != null) {
					HashMap<String, String> map = (HashMap<String, String>) ob;
					loadInfo(map);
				}

			}
		});

		// Zero height with weight 1 lets the list take the vertical space left in phoneLin.
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		listParams.setMargins(
				getResources().getDimensionPixelSize(R.dimen.base_left), 0,
				getResources().getDimensionPixelSize(R.dimen.base_right), 0);
		phoneLin.addView(xListView, listParams);

	}

	/**
	 * 详情页修改状态后刷新列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from the detail screen triggers a reload, which restarts at page
		// 1 and clears the old rows.
		if (requestCode == REQUESTCODE_INFO && resultCode == RESULT_OK) {
			pageNum = 1;
			loadData(pageNum, statusStr, true);
		}
	}

	/**
	 * 加载详情
	 * 
	 * @param info
	 */
	public void loadInfo(HashMap<String, String> info) {
		final String id = MethodUtils.getValueFormMap(info, "opcId",
				"").trim();
		// A row without an opcId sends no request and opens nothing.
		if(!"".equals(id))
		{
			requestFactory.raiseRequest(this, new BaseHttpTask() {

				@Override
				public int getHttpId() {
					return 26;
				}

				@Override
				public String getUrl() {
					return String
							.format("https://api.consult.example/healthtree-patient/appointment/diagnosis/get/detail/%s.json",
									id);
				}

				@Override
				public void onResponse(Object shs) {

					ShsResult result = (ShsResult) shs;
					if (result.getData() != null) {
						HashMap<String, String> data = (HashMap<String, String>) result
								.getData();
						// Row fields overwrite detail fields with the same key and add the "time"
						// value that getView stored in the row, which the detail screen reads.
						data.putAll(info);
						Intent intent = new Intent(OrderConsultActivity.this,
								OrderConsultInfoActivity.class);
						intent.putExtra("data", data);
						startActivityForResult(intent, REQUESTCODE_INFO);
					}
				}
			});
		}

	}

	/**
	 * 加载订单数据
	 * 
	 * @param pageNum
	 * @param status
	 */
	public void loadData(final int pageNum, final String status,
			final boolean isClear) {

		// The request uses the pageNum parameter; the field is only updated when the response
		// succeeds.
		requestFactory.raiseRequest(new BaseHttpTask() {

			@Override
			public int getHttpId() {
				return 25;
			}

			@Override
			public String getUrl() {
				return String
						.format("https://api.consult.example/healthtree-patient/appointment/diagnosis/get/list/%s/%s.json",
								pageNum, 20);
			}

			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					if (result.getData() instanceof Map) {
						HashMap<String, Object> datas = (HashMap<String, Object>) result
								.getData();

						// The count is parsed from its string form, so a number or a numeric
						// string both work.
						count = Integer.valueOf("" + datas.get("count"));
						OrderConsultActivity.this.pageNum = pageNum;

						// isClear is true for a filter change or a reload, which replace the rows;
						// the first load and load-more append.
						if (isClear)
							data.clear();
						Object ob = datas.get("list");
						if (ob instanceof List)
							data.addAll((List<HashMap<String, String>>) ob);

						updateView();
					}
				} else if (xListView != null) {
					xListView.stopLoadMore();
				}

			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The filter label is turned back into a status parameter through statusMap by
				// MethodUtils.getStatusId.
				map.put("status", MethodUtils.getStatusId(statusMap, status));
				return map;
			}
		});

	}

	public void updateView() {
		// With no rows the no-data layout is shown and the list, if built, is hidden.
		if (data.size() <= 0) {
			View view = findViewById(R.id.custom_nodata_layout);
			view.setVisibility(View.VISIBLE);
			if (xListView != null)
				xListView.setVisibility(View.GONE);
		} else {
			View view = findViewById(R.id.custom_nodata_layout);
			view.setVisibility(View.GONE);
			if (xListView == null)
				initListView();
			xListView.setVisibility(View.VISIBLE);
			// The adapter shares the data list, so this redraws it with the rows just added or
			// cleared.
			adapter.notifyDataSetChanged();
			xListView.stopLoadMore();
			xListView.setFootHintText("加载完成");
		}
	}

	private void showBottomPopup() {
		// The labels come from a HashMap, so their order in the popup follows the map's iteration
		// order.
		Collection<String> col = statusMap.values();

		List<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
		for (Iterator<String> it = col.iterator(); it.hasNext();) {
			HashMap<String, String> value = new HashMap<String, String>();
			value.put("name", it.next());
			values.add(value);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, values,
				R.layout.phone_consult_item, new String[] { "name" },// 显示数据
				new int[] { R.id.checked_textview });
		ListView bottomView = new ListView(this);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bottomView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismissing first also runs the dismiss listener, which restores the window
				// alpha.
				popup.dismiss();
				Object ob = parent.getItemAtPosition(position);
				if (ob instanceof Map) {
					String value = "" + ((Map<String, String>) ob).get("name");
					statusStr = value.trim();
					// The field is reset before the call, so the following loadData reads 1 and
					// the new filter starts from the first page.
					OrderConsultActivity.this.pageNum = 1;
					loadData(pageNum, statusStr, true);
				}

			}
		});

		// Popup width is the window width minus 20 pixels; its height comes from measuring the
		// list.
		int w = WindowHelper.getInstance(OrderConsultActivity.this).getWindowWidth() - 20;
		popup = DialogUtils.showPopupDialog(OrderConsultActivity.this,
				bottomView, w, getListViewTrueHeight(bottomView), false,
				true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0xffffffff));// 设置窗口背景为白色
		popup.setFocusable(true);// 获取焦点

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				setAlpha(1);
			}
		});
		// Dims the whole window while the popup is open; the dismiss listener sets it back to 1.
		setAlpha(0.5f);
		popup.showAtLocation((View) findViewById(R.id.phone_consult_bottom),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);

	}

	/**
	 * Changes the alpha of this activity's window attributes, which affects everything drawn in
	 * the window.
	 */
	public void setAlpha(float value) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = value;
		getWindow().setAttributes(lp);
	}

	/**
	 * Caches one list row's child views in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	final class HoldView {
		public TextView title_name;
		public TextView bottom_time;
		public CircleImageView image;
		public TextView bottom_ks;
		public TextView status;
		public TextView title_time;
		public TextView title_ks;
		HashMap<String, Object> data;
	}

	/**
	 * Renders the activity's shared row list; getItem returns the row map that the item click
	 * handler passes to loadInfo.
	 */
	class PhoneAdapter extends BaseAdapter {

		private List<HashMap<String, String>> data;

		public PhoneAdapter(List<HashMap<String, String>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HoldView holdView;
			try {
				if (convertView == null) {
					holdView = new HoldView();
					convertView = inflater.inflate(
							R.layout.custom_order_list_item, null);
					holdView.image = (CircleImageView) convertView
							.findViewById(R.id.layout_image);// 头像
					holdView.title_name = (TextView) convertView
							.findViewById(R.id.title_name);// 姓名
					holdView.title_ks = (TextView) convertView
							.findViewById(R.id.title_hospital);// 科室
					holdView.title_time = (TextView) convertView
							.findViewById(R.id.center_time);// 头部时间
					holdView.bottom_ks = (TextView) convertView
							.findViewById(R.id.bottom_ks);// 底部科室
					holdView.bottom_time = (TextView) convertView
							.findViewById(R.id.bottom_time);// 底部时间
					holdView.status = (TextView) convertView
							.findViewById(R.id.center_status);

					convertView.setTag(holdView);
				} else {
					holdView = (HoldView) convertView.getTag();
				}
				// getView also writes a "time" key into the row, and loadInfo later passes that
				// row on to the detail screen.
				HashMap<String, String> row = data.get(position);
				holdView.title_name.setText(row.get("opcName") + "");
				holdView.title_ks.setText(row.get("opcDepartment") + "");
				holdView.bottom_time.setText(row.get("opcStartTime") + "");
				// The status id is looked up in statusMap, so an id missing from the map shows no
				// status text.
				holdView.status.setText(statusMap.get(row.get("opcStatus")
						+ ""));
				holdView.bottom_ks
						.setText(row.get("opcDepartment") + " " + row.get("opcDepartmentDetail"));

				ImageUtils.loadImage(row.get("opcPortrait") + "",
						holdView.image);

				// opcDate and opcStartTime are joined with a space, which matches the "yyyy-MM-dd
				// HH:mm" pattern used below.
				String time = MethodUtils.getValueFormMap(row, "opcDate",
						"") + " " + MethodUtils.getValueFormMap(row, "opcStartTime", "");
				row.put("time", time);
				holdView.title_time.setText(DateUtils.getDateTsStr(time,
						"yyyy-MM-dd HH:mm"));
				holdView.bottom_time.setText(DateUtils.date2String(time,"yyyy-MM-dd HH:mm", "MM-dd HH:mm"));

				convertView.setTag(holdView);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}
	}
}
