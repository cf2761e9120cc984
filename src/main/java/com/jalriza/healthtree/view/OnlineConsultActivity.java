/*
 * Shows a paged, status-filtered list of online consultations and reloads it from a JSON endpoint.
 * loadData requests one page of 20 and, on success, stores the total in count, appends or replaces
 * rows in the shared data list, and then calls updateView. updateView removes duplicate ids,
 * switches between the empty-state layout and the list, and builds the XListView the first time
 * rows exist. Pull-to-refresh, the title-bar status popup and a matching activity result all
 * restart from page 1 with clearing. PhoneAdapter renders the same data list that loadData fills.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 在线咨询列表页面
 */
public class OnlineConsultActivity extends BaseActivity {

	private CNavigationBar bar;

	private LinearLayout phoneLin;

	private XListView xListView;

	private BaseAdapter adapter;

	private LayoutInflater inflater;

	/**
	 * The adapter holds this same list instance, so changing it and calling notifyDataSetChanged
	 * updates the list without a new adapter.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<>();

	/**
	 * The total number of rows reported by the server, read on each successful response;
	 * onLoadMore compares it against pageNum * 20.
	 */
	private int count = 0;

	/**
	 * The last page requested, 1-based. It is moved forward before a load-more request and moved
	 * back if that request fails.
	 */
	private int pageNum = 1;

	private PopupWindow popup;

	/**
	 * The label currently chosen as a filter, not a numeric id. It is turned back into an id only
	 * when the request parameters are built.
	 */
	private String statusStr = "全部";// 默认值

	private static final int REQUESTCODE_INFO = 1000;

	/**
	 * A static map from status code to label. initData fills it, getView reads it to show a row's
	 * status, and the popup lists its labels.
	 */
	public static HashMap<String, String> statusMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.activity_phone_consult);

		// This must run before any request, because getParam and getView read statusMap.
		initData();

		bar = (CNavigationBar) findViewById(R.id.cnb_titlebar);

		bar.setOnItemclickListner(3, 2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBottomPopup();
			}
		});

		bar.setCenterText("在线咨询");

		inflater = getLayoutInflater();

		phoneLin = (LinearLayout) findViewById(R.id.phone_consult_data);

		// The list is still empty here, so clearing does not matter on the first load.
		loadData(pageNum, statusStr, false);

	}

	private void initData() {
		// Puts the same keys again on every onCreate, so repeated launches overwrite the entries
		// instead of adding to them.
		statusMap.put("-1", "全部");
		statusMap.put("0", "待确认");
		statusMap.put("1", "取消");
		statusMap.put("2", "已确认");
		statusMap.put("3", "用户取消");
		statusMap.put("4", "已完成");
		statusMap.put("5", "已解决");
	}

	/**
	 * Runs only once, from updateView, when the first non-empty result arrives, so the empty-state
	 * layout can show without a list.
	 */
	private void initListView() {

		xListView = new XListView(this);
		adapter = new PhoneAdapter(data);
		xListView.setAdapter(adapter);
		Drawable dividerDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
				R.drawable.patients_item_divider_background));
		xListView.setDivider(dividerDrawable);
		int dividerHeight = (int) getResources().getDimension(R.dimen.xlistview_DividerHeight);
		xListView.setDividerHeight(dividerHeight);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		xListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Resets to the first page and clears the list, so stale rows from later pages do
				// not stay.
				pageNum = 1;
				loadData(pageNum, statusStr, true);
			}

			@Override
			public void onLoadMore() {
				LogUtils.showLog("onLoadMore");
				// More rows exist only while the total exceeds the rows already paged. For
				// example, with count 45: pageNum 2 gives 45 > 40, so page 3 loads; pageNum 3
				// gives 45 > 60, which is false, so the footer reports that everything is loaded.
				if (count > pageNum * 20) {
					pageNum++;
					loadData(pageNum, statusStr, false);
				} else {
					xListView.stopLoadMore();
					xListView.setFootHintText("所有数据加载完成");
				}
			}
		});

		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object object = parent.getItemAtPosition(position);
			}
		});

		// A zero height with weight 1 lets the list fill the space left in phoneLin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);

		params.setMargins(getResources().getDimensionPixelSize(R.dimen.base_left), 0,
				getResources().getDimensionPixelSize(R.dimen.base_right), 0);

		phoneLin.addView(xListView, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads from page 1 with clearing only when the returned request code matches and the
		// result is OK.
		if (requestCode == REQUESTCODE_INFO && resultCode == RESULT_OK) {
			pageNum = 1;
			loadData(pageNum, statusStr, true);
		}
	}

	/**
	 * The pageNum and status parameters shadow the fields of the same names, so the URL and
	 * parameters use the values passed in even if the fields change before the response arrives.
	 */
	public void loadData(final int pageNum, final String status, final boolean isClear) {

		requestFactory.raiseRequest(this, new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {

				ShsResult result = (ShsResult) shs;

				if (result.isRet() && result.getData() instanceof Map) {
					HashMap<String, Object> map = (HashMap<String, Object>) result.getData();

					// The value is turned into a string first so that numbers and numeric strings
					// from the JSON map are both parsed.
					count = Integer.valueOf("" + map.get("count"));

					if (isClear) {
						data.clear();
					}

					Object ob = map.get("list");
					if (ob instanceof List) {
						data.addAll((List<HashMap<String, Object>>) ob);
					}
					updateView();
				} else {
					// For a failed load-more, rolls the field back to the previous page so the
					// next attempt asks for the same page again. A refresh or the first page needs
					// no rollback.
					if (!isClear && pageNum > 1) {
						OnlineConsultActivity.this.pageNum = pageNum - 1;
					}
					// The list may not exist yet if no data has ever loaded.
					if (xListView != null) {
						xListView.stopLoadMore();
						xListView.stopRefresh();
					}
				}
			}

			@Override
			public int getHttpId() {
				return 27;
			}

			@Override
			public String getUrl() {
				// Puts the page number and the fixed page size of 20 into the path. The 20 must
				// stay in step with the count check in onLoadMore.
				return String.format("https://api.consult.example/healthtree-patient/telereference/get/list/"
						+ "%s/%s.json", pageNum, 20);
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> param = new HashMap<String, Object>();
				// Sends the status as whatever MethodUtils.getStatusId returns for the label,
				// looked up with statusMap.
				param.put("status", MethodUtils.getStatusId(statusMap, status));
				return param;
			}
		});
	}

	/**
	 * Rows with equal key values collapse to the last one seen. With no keys, the row's toString
	 * is the key. Order afterwards follows the first arrival of each key.
	 */
	public ArrayList<HashMap<String, Object>> removeRepeat(ArrayList<HashMap<String, Object>> preData, String... keys) {
		try {
			HashMap<String, HashMap<String, Object>> map = new LinkedHashMap<String, HashMap<String, Object>>(preData.size());
			for (HashMap<String, Object> row : preData) {
				if (keys != null && keys.length != 0) {
					String key = "";
					for (String value : keys) {
						// Joins each key's value with a leading underscore. For example, keys
						// ("id") with id 7 give "_7", and keys ("a","b") with values 1 and 2 give
						// "_1_2".
						key = key + "_" + MethodUtils.getValueFormMap(value, "", row);
					}
					// A later row with the same key replaces the stored row, but it keeps the
					// position where that key was first inserted.
					map.put(key, row);
				} else {
					map.put(row.toString(), row);
				}
			}
			// Changes the caller's list in place, which matters because the adapter shares this
			// list.
			preData.clear();
			preData.addAll(map.values());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return preData;
	}

	public void updateView() {
		try {
			// Page boundaries can shift between requests, so the same id can come back on two
			// pages. Only the last copy is kept.
			removeRepeat(data, "id");

			if (data.size() <= 0) {
				findViewById(R.id.custom_nodata_layout).setVisibility(View.VISIBLE);
				if (xListView != null) {
					xListView.setVisibility(View.GONE);
				}
				return;
			}
			findViewById(R.id.custom_nodata_layout).setVisibility(View.GONE);

			if (xListView == null) {
				initListView();
			}
			xListView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			xListView.stopLoadMore();
			xListView.setFootHintText("加载完成");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return for empty data, so the refresh and
			// load-more indicators never stay spinning.
			if (xListView != null) {
				xListView.stopLoadMore();
				xListView.stopRefresh();
			}
		}
	}

	/**
	 * 显示底部popup
	 */
	@SuppressWarnings("deprecation")
	private void showBottomPopup() {

		List<HashMap<String, String>> values = new ArrayList<>();

		// Lists the labels in HashMap iteration order, not sorted by status code.
		Iterator<String> iterator = statusMap.values().iterator();
		while (iterator.hasNext()) {
			HashMap<String, String> value = new HashMap<String, String>();
			value.put("name", iterator.next());
			values.add(value);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, values, R.layout.phone_consult_item,
				new String[] { "name" }, new int[] { R.id.checked_textview });

		ListView bottomView = new ListView(this);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bottomView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissing first runs the dismiss listener, which restores the window's full
				// opacity before the reload starts.
				popup.dismiss();
				Object object = parent.getItemAtPosition(position);
				if (object instanceof Map) {
					Map map = (Map) object;
					String value = "" + map.get("name");
					// Stores the label from the tapped row and reloads page 1 with clearing, so
					// rows from the old filter are removed.
					statusStr = value.trim();
					pageNum = 1;
					loadData(pageNum, statusStr, true);
				}
			}
		});
		// The popup is 20 pixels narrower than the window, and its height comes from the measured
		// list.
		int w = WindowHelper.getInstance(this).getWindowWidth() - 20;
		popup = DialogUtils.showPopupDialog(this, bottomView, w, getListViewTrueHeight(bottomView), false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		// 设置popup背景
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				setAlpha(1f);
			}
		});
		// Dims the activity while the popup is open. The OnDismissListener above sets it back to
		// 1.
		setAlpha(0.5f);
		popup.showAtLocation((View) findViewById(R.id.phone_consult_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);

	}

	/**
	 * Changes the alpha of the whole window through its layout attributes. 1 is opaque and 0.5 is
	 * half transparent.
	 */
	public void setAlpha(float paramFloat) {
		WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
		localLayoutParams.alpha = paramFloat;
		getWindow().setAttributes(localLayoutParams);
	}

	class PhoneAdapter extends BaseAdapter {

		private List<HashMap<String, Object>> data;

		public PhoneAdapter(List<HashMap<String, Object>> data) {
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
			HoldView holdView = null;
			try {
				if (convertView == null) {
					holdView = new HoldView();
					// View-holder pattern: the child views are looked up once, when a row view is
					// first inflated, and later found again through the tag.
					convertView = inflater.inflate(R.layout.custom_online_list_item, null);

					holdView.image = (CircleImageView) convertView.findViewById(R.id.layout_image);// image

					holdView.title_t1 = (TextView) convertView.findViewById(R.id.title_start_view1);// title_t1

					holdView.title_t2 = (TextView) convertView.findViewById(R.id.title_end_view4);// title_t2

					holdView.center_t1 = (TextView) convertView.findViewById(R.id.center_start_view1);// center_t1

					holdView.center_t2 = (TextView) convertView.findViewById(R.id.center_end_view4);// center_t2

					holdView.botton_t1 = (TextView) convertView.findViewById(R.id.bottom_start_view1);// botton_t1

					convertView.setTag(holdView);
				} else {
					holdView = (HoldView) convertView.getTag();
				}

				HashMap<String, Object> row = data.get(position);
				holdView.title_t1.setText("" + row.get("oppositeName"));

				holdView.title_t2.setText("" + row.get("departmentName"));

				// If the time field is missing or not a number, the parse throws and the row shows
				// an empty time instead of failing.
				String timeText = "";
				try {
					timeText = "(" + DateUtils.getDateTsStr(Long.valueOf("" + row.get("time"))) + ")";
				} catch (Exception e) {
					e.printStackTrace();
				}
				holdView.center_t1.setText(timeText);

				// A status code not in statusMap gives null, which leaves the text view empty.
				holdView.center_t2.setText(statusMap.get("" + row.get("status")));

				Object ob = row.get("telereferenceMessageMap");

				// Cleared first because recycled views keep their earlier text. A type other than
				// 0, 1 or 2, including one that does not parse and so becomes -1, leaves the line
				// blank.
				holdView.botton_t1.setText("");
				if (ob instanceof Map) {
					Map<String, String> message = (Map<String, String>) ob;
					String type = message.get("type");
					int typeValue;
					try {
						typeValue = Integer.valueOf(type);
					} catch (NumberFormatException e) {
						typeValue = -1;
					}
					// A missing or empty type is treated like type 0 and shows the plain content.
					if (type == null || type.equals("")) {
						holdView.botton_t1.setText(message.get("content"));
					} else if (2 == typeValue) {
						holdView.botton_t1.setText("[语音]");
					} else if (1 == typeValue) {
						holdView.botton_t1.setText("[图片]");
					} else if (typeValue == 0) {
						holdView.botton_t1.setText(message.get("content"));
					}
				}

				ImageUtils.loadImage("" + row.get("oppositePortrait"), holdView.image);

				convertView.setTag(holdView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	final class HoldView {

		CircleImageView image;

		TextView title_t1;

		TextView title_t2;

		TextView center_t1;

		TextView center_t2;

		TextView botton_t1;

		HashMap<String, Object> data;

	}

}
