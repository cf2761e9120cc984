/*
 * Paged list of system messages shown as cards with image, time, title and text; a tap opens
 * ConsultViewActivity with the item's link and share data. loadData requests pages of 20. On
 * success it reads the server's total count, reverses the page, prepends it to consultList
 * (cleared first when refresh is true), passes that list to MethodUtils.removeRepeat, and tells
 * the XListView whether more rows remain. The adapter was built on consultList, so changing it and
 * calling notifyDataSetChanged updates the rows. Opening the screen also clears unread status for
 * a system conversation in the RongIM client, and each resume sends a broadcast.
 */
package com.jalriza.healthtree.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import io.rong.imkit.RCloudContext;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthCounseLingActivity extends BaseActivity {

	private XListView lvHealthMsg;
	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	private MyAdapter myAdapter;
	/**
	 * numLoaded is the row count after the last merge and totalCount is the server's count;
	 * comparing them decides whether more rows can load.
	 */
	private int numLoaded = 0;
	private int totalCount = 0;
	private int curLoadPage = 1;
	private ArrayList<HashMap<String, Object>> consultList;

	HashMap<String, Object> rawData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_counse_ling);
		initView();
		dealLogicAfterInitView();

	}

	private void dealLogicAfterInitView() {
		consultList = new ArrayList<HashMap<String, Object>>();

		myAdapter = new MyAdapter(consultList);
		lvHealthMsg.setPullLoadEnable(true);
		lvHealthMsg.setPullRefreshEnable(true);
		lvHealthMsg.setAdapter(myAdapter);

		lvHealthMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// The tapped row's map is copied into a new map under the keys ConsultViewActivity
				// reads: the link from "extra", a fixed page title, and title, content and image
				// for sharing.
				HashMap<String, Object> rawData = (HashMap<String, Object>) adapterView.getItemAtPosition(index);
				Intent intent = new Intent(HealthCounseLingActivity.this, ConsultViewActivity.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("url", (String) rawData.get("extra"));
				data.put("title", "健康资讯");
				data.put("shareTitle", (String) rawData.get("title"));
				data.put("shareContent", (String) rawData.get("content"));
				data.put("imageUrl", (String) rawData.get("img"));
				intent.putExtra("data", data);
				startActivity(intent);
			}
		});

		lvHealthMsg.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				loadData(++curLoadPage, false);
			}

			@Override
			public void onLoadMore() {
				curLoadPage = 1;
				loadData(curLoadPage, true);
			}
		});

		// Only this first load passes theFirstTime as true to the request factory; pull actions
		// use the two-argument overload, which passes false.
		loadData(curLoadPage, true, true);

		// Failures from the IM client are printed and swallowed, so onCreate still completes.
		try {
			// clean all system message unread status
			RCloudContext.getInstance().getRongIMClient()
					.clearMessagesUnreadStatus(RongIMClient.ConversationType.SYSTEM, "-2");
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A receiver must register for exactly this action string to be notified each time the
		// screen comes to the front.
		Intent intent = new Intent("com.jalriza.healthtree.view.MessageCenterFragment.unSysMsgReadCountAction");
		sendBroadcast(intent);
	}

	private void loadData(final int pageNum, final boolean refresh) {
		loadData(pageNum, refresh, false);
	}

	private void loadData(final int pageNum, final boolean refresh, final boolean theFirstTime) {
		requestFactory.raiseRequest(theFirstTime, new BaseHttpTask() {

					@Override
					public String getUrl() {
						return "http://api.healthapp.example/healthtree-patient/sysmsg/adver/list.json";
					}

					@Override
					public Map<String, ? extends Object> getParam() {
						Map<String, String> param = new HashMap<String, String>();
						param.put("pageNum", String.valueOf(pageNum));
						param.put("pageSize", String.valueOf(20));
						return param;
					}

					@SuppressWarnings("unchecked")
					public void onResponse(Object shs) {
						if (shs instanceof ShsResult) {
							ShsResult result = (ShsResult) shs;
							if (result.isRet()) {
								HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
								// "count" must be a numeric String; another type throws
								// ClassCastException, and a missing or non-numeric value throws
								// NumberFormatException.
								totalCount = Integer.parseInt((String) data.get("count"));
								Object dataList = data.get("list");
								if (dataList instanceof ArrayList) {
									ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) dataList;
									if (refresh) {
										numLoaded = 0;
										consultList.clear();
									}
									// Reversing and then inserting at index 0 puts this page ahead
									// of the rows already held, in reverse server order: page
									// [A,B,C] added to [X,Y] gives [C,B,A,X,Y].
									Collections.reverse(list);
									consultList.addAll(0, (ArrayList) list);
									MethodUtils.removeRepeat(consultList, null);
									numLoaded = consultList.size();
									myAdapter.notifyDataSetChanged();
									onLoadCompleted();
									// With count 45 and 20 rows held after one page, more can
									// load; once 45 or more rows are held, it stops.
									if (numLoaded < totalCount) {
										lvHealthMsg.setHasMore(true);
									} else {
										lvHealthMsg.setHasMore(false);
									}
								}
							}
							// Also reached when ret is false or list is not an ArrayList, so the
							// pull header and footer stop in every response.
							onLoadCompleted();
							// Selects the row count divided by the page number: with 40 rows after
							// page 2, row 20 is selected.
							lvHealthMsg.setSelection(lvHealthMsg.getCount() / pageNum);
						}
					}
				});
	}

	private void onLoadCompleted() {
		lvHealthMsg.stopRefresh();
		lvHealthMsg.stopLoadMore();
	}

	private void initView() {
		lvHealthMsg = (XListView) findViewById(R.id.lv_health_message);
	}

	class MyAdapter extends MyBaseAdapter {
		private Context context;

		public MyAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(HealthCounseLingActivity.this).inflate(
						R.layout.health_counse_ling_item, null);
				holder.time = (TextView) convertView.findViewById(R.id.counse_tiem_tv);
				holder.title = (TextView) convertView.findViewById(R.id.counse_headline_tv);
				holder.hide = (TextView) convertView.findViewById(R.id.counse_content_hide_tv);
				holder.image = (ImageView) convertView.findViewById(R.id.image_counse_iv);
				holder.mSeeMore = (RelativeLayout) convertView.findViewById(R.id.see_more_info_rl);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();

			}
			try {
				// Stores the row's map in the activity field rawData; the item click handler uses
				// its own local variable of the same name.
				rawData = (HashMap<String, Object>) getItem(position);
				ImageUtils.loadImage(holder.image, (String) rawData.get("img"), R.drawable.health_counse_default_bg);
				holder.time.setText((String) rawData.get("time"));
				holder.title.setText((String) rawData.get("title"));
				holder.hide.setText((String) rawData.get("content"));
			} catch (Exception e) {

				e.printStackTrace();
			}

			return convertView;
		}

		class Holder {
			RelativeLayout mSeeMore;
			TextView time;
			TextView title;
			TextView hide;
			ImageView image;
		}
	}
}
