/*
 * Shows system messages in a paged list that supports pull-to-refresh and load-more. On creation
 * it clears the unread marks of the system conversation in the Rong IM client. Each resume
 * broadcasts an action so another screen can recount unread messages. loadData asks for one page
 * of 20, and its response merges rows into consultList, the list behind the adapter: a refresh
 * replaces the rows and a load-more appends them. curLoadPage is shared by the list callbacks and
 * the response, which rolls it back when a load-more fails.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import io.rong.imkit.RCloudContext;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemMessageActivity extends BaseActivity {

	private XListView lvSysMsg;

	private MyAdapter myAdapter;

	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();

	private ArrayList<HashMap<String, Object>> consultList;

	/**
	 * Row count after the latest merge, compared with totalCount to decide whether more pages
	 * exist.
	 */
	private int numLoaded = 0;

	/**
	 * Server-side total, parsed from the string "count" on each successful answer.
	 */
	private int totalCount = 0;

	/**
	 * Last page asked for: refresh resets it to 1 and load-more raises it before asking.
	 */
	private int curLoadPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		initView();
		dealLogicAfterInitView();

	}

	private void initView() {
		lvSysMsg = (XListView)findViewById(R.id.lv_sys_message);
		try {
			// A failure is only printed, so the list still opens.
			RCloudContext.getInstance().getRongIMClient()
				.clearMessagesUnreadStatus(RongIMClient.ConversationType.SYSTEM, "-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, the first one included.
		Intent intent = new Intent("com.jalriza.healthtree.view.MessageCenterFragment.unSysMsgReadCountAction");
		sendBroadcast(intent);

	};

	private void dealLogicAfterInitView() {
		consultList = new ArrayList<HashMap<String, Object>>();
		myAdapter = new MyAdapter(consultList);
		// Reaching the bottom triggers onLoadMore by itself, in addition to the pull gestures.
		lvSysMsg.setPullLoadEnable(true);
		lvSysMsg.setPullRefreshEnable(true);
		lvSysMsg.setAutoLoadOnBottom(true);
		lvSysMsg.setAdapter(myAdapter);
		lvSysMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		lvSysMsg.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				curLoadPage = 1;
				loadData(curLoadPage, true);
			}

			@Override
			public void onLoadMore() {
				// Pre-increment: from page 1 this requests page 2 and leaves curLoadPage at 2.
				loadData(++curLoadPage, false);
			}
		});
		// The first load takes the three-argument form with theFirstTime true and treats page 1 as
		// a refresh.
		loadData(curLoadPage, true, true);
	}

	private void loadData(final int pageNum, final boolean refresh) {
		loadData(pageNum, refresh, false);
	}

	private void loadData(final int pageNum, final boolean refresh, boolean theFirstTime) {
		requestFactory.raiseRequest(theFirstTime, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				boolean loaded = false;
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult)shs;
					if (result.isRet()) {
						HashMap<String, Object> data = (HashMap<String, Object>)result.getData();
						totalCount = Integer.parseInt((String)data.get("count"));
						Object object = data.get("list");
						if (object instanceof ArrayList) {
							ArrayList<HashMap<String, Object>> l = (ArrayList<HashMap<String, Object>>)object;
							loaded = true;
							// A refresh clears the old rows before adding, so page 1 replaces
							// rather than repeats.
							if (refresh) {
								numLoaded = 0;
								consultList.clear();
							}
							consultList.addAll(l);

							MethodUtils.removeRepeat(consultList, null);
							// The count is taken after removeRepeat, so it reflects the list the
							// adapter shows.
							numLoaded = consultList.size();
							myAdapter.notifyDataSetChanged();

							onLoadCompleted();
							// Example: count 45 with pages of 20 leaves 40 rows after page 2, so
							// more is offered; after page 3 there are 45 rows and it stops.
							if (numLoaded < totalCount) {
								lvSysMsg.setHasMore(true);
							} else {
								lvSysMsg.setHasMore(false);
							}
						}
					}
				}
				// A failed load-more, or an answer without a list, gives its page back, and the
				// indicators stop.
				if (!loaded) {
					// The page is only rolled back if curLoadPage still equals pageNum, so a
					// refresh that reset it to 1 meanwhile is not undone; a failed request for
					// page 3 leaves it at 2.
					if (!refresh && curLoadPage == pageNum)
						curLoadPage--;
					onLoadCompleted();
				}
			}

			@Override
			public String getUrl() {
				return String.format("https://api.healthapp.example/healthtree-patient/sysmsg/get/list.json");
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("pageNum", String.valueOf(pageNum));
				// The fixed page size of 20 sets the step for the hasMore example above.
				map.put("pageSize", String.valueOf(20));
				return map;
			}

		});
	}

	/**
	 * Both indicators are stopped whichever one was running.
	 */
	private void onLoadCompleted() {
		lvSysMsg.stopRefresh();
		lvSysMsg.stopLoadMore();
	}

	class MyAdapter extends MyBaseAdapter {

		public MyAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			// Each row view is inflated once and its Holder is kept as the tag for reuse.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(SystemMessageActivity.this).inflate(R.layout.sys_msage_item, null);
				holder.time = (TextView)convertView.findViewById(R.id.tv_sendtime);
				holder.content = (TextView)convertView.findViewById(R.id.tv_chatcontent);
				convertView.setTag(holder);
			} else {
				holder = (Holder)convertView.getTag();
			}
			try {
				// If a cast fails, the error is printed and a reused row keeps its previous texts.
				HashMap<String, Object> map = (HashMap<String, Object>)getItem(position);
				holder.time.setText((String)map.get("time"));
				holder.content.setText((String)map.get("content"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class Holder {
			TextView time;
			TextView content;
		}
	}
}
