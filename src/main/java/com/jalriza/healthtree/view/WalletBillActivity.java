/*
 * Pages through the user's billing records into a pull-to-refresh list. Paging state is kept in
 * curLoadPage and totalCount. Refresh resets the page to 1, and load-more advances it unless the
 * list already holds totalCount rows. The response callback in load replaces the rows on page 1
 * and appends on later pages, then deduplicates and notifies BillAdatper. getUrl reads curLoadPage
 * when the request is built, so the field must hold the wanted page before load is called.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class WalletBillActivity extends BaseActivity {

	private XListView lvServiceList;
	private ArrayList<HashMap<String, Object>> serviceList;
	/**
	 * Row count reported by the server. It is 0 until the first response and keeps its old value
	 * when "count" fails to parse.
	 */
	private int totalCount = 0;
	private int curLoadPage = 1;
	private BillAdatper adapter;
	/**
	 * Rows asked for per request; it is sent as the last path segment of the URL.
	 */
	private final int PageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wallet_bill);
		lvServiceList = (XListView) findViewById(R.id.bill_list);
		serviceList = new ArrayList<HashMap<String, Object>>();
		adapter = new BillAdatper(serviceList);
		lvServiceList.setAdapter(adapter);
		lvServiceList.setPullLoadEnable(true);
		lvServiceList.setPullRefreshEnable(true);
		lvServiceList.setAutoLoadOnBottom(true);
		lvServiceList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				curLoadPage = 1;
				load(curLoadPage, true);
			}

			@Override
			public void onLoadMore() {
				// Example: totalCount 45 and 40 rows loaded gives 40 < 45, so page 3 is requested.
				// Once all 45 rows are held, the next pull shows the all-loaded hint instead of
				// requesting.
				if (serviceList.size() >= totalCount) {
					lvServiceList.stopLoadMore();
					lvServiceList.setFootHintText("所有数据加载完成");
					lvServiceList.setHasMore(false);
				} else {
					// Pre-increment so the field already holds the new page when getUrl formats
					// the URL.
					load(++curLoadPage, false);
				}
			}
		});
		load(curLoadPage, true);
	}

	@SuppressWarnings("unchecked")
	private void load(int pageNum, boolean isCache) {
		requestFactory.raiseRequest(isCache, new BaseHttpTask() {

			@Override
			public boolean isCache() {
				return true;
			}

			@Override
			public void onResponse(Object shs) {
				try {
					ShsResult result = (ShsResult) shs;
					if (result.getData() instanceof HashMap<?, ?>) {
						HashMap<String, Object> data = (HashMap<String, Object>) result
								.getData();
						try {
							// Integer.valueOf throws on an empty or non-numeric count. The
							// exception is caught here so the list is still updated, using the
							// previous totalCount.
							totalCount = Integer.valueOf(MethodUtils
									.getValueFormMap("count", "", data));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Page 1 covers both the first load and a refresh, so the old rows are
						// dropped before the new ones are added.
						if (curLoadPage == 1) {
							serviceList.clear();
						}
						Object objList = data.get("list");
						if (objList instanceof ArrayList<?>) {
							serviceList
									.addAll((Collection<HashMap<String, Object>>) objList);
							// The whole accumulated list, not just the new page, is handed to
							// MethodUtils.removeRepeat.
							MethodUtils.removeRepeat(serviceList, null);
						}
						// The empty placeholder is attached only when no rows remain after
						// merging.
						if (serviceList.size() == 0) {
							lvServiceList.setEmptyView(findViewById(R.id.llNoWallet));
						}
						adapter.notifyDataSetChanged();
					}
					// On a failed result the counter steps back, so the next load-more asks for
					// the same page again; page 1 is never decremented.
					if (!result.isRet() && curLoadPage > 1) {
						curLoadPage--;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs even when a cast or parse above threw, so the list's loading state
					// always ends. With totalCount still 0, hasMore is switched off at once.
					lvServiceList.loadCompleted();
					if (serviceList.size() >= totalCount)
						lvServiceList.setHasMore(false);
				}
			}

			@Override
			public String getUrl() {
				// Example: curLoadPage 2 gives .../order/2/20.json.
				return String
						.format("http://api.clinic-service.example/healthtree-patient/patient/get/list/order/%s/%s.json",
								curLoadPage, PageSize);
			}
		});
	}

	/**
	 * Binds one bill map per row, reading subject, create_time, trade_no and fee, with "" passed
	 * as the fallback for missing keys.
	 */
	class BillAdatper extends MyBaseAdapter {

		public BillAdatper(List<HashMap<String, Object>> listDate) {
			super(listDate);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int index, View v, ViewGroup arg2) {
			Holder holder = null;
			// A new row view is inflated only when there is none to recycle; a recycled view
			// carries its Holder in its tag.
			if (v == null) {
				holder = new Holder();
				v = View.inflate(WalletBillActivity.this,
						R.layout.custom_wallet_bill_item, null);
				holder.bill_type = (TextView) v.findViewById(R.id.bill_type);
				holder.bill_time = (TextView) v.findViewById(R.id.bill_time);
				holder.bill_d_value = (TextView) v
						.findViewById(R.id.bill_d_value);
				holder.bill_m_value = (TextView) v
						.findViewById(R.id.bill_m_value);
			} else {
				holder = (Holder) v.getTag();
			}

			HashMap<String, Object> map = (HashMap<String, Object>) getItem(index);
			holder.bill_type.setText(MethodUtils.getValueFormMap("subject",
					"", map));
			holder.bill_time.setText(MethodUtils.getValueFormMap("create_time",
					"", map));
			holder.bill_d_value.setText("订单号: "
					+ MethodUtils.getValueFormMap("trade_no", "", map));
			holder.bill_m_value.setText("¥ "
					+ MethodUtils.getValueFormMap("fee", "", map));
			// The tag is set after each bind; for a recycled view it is the same holder that was
			// read from it.
			v.setTag(holder);
			return v;
		}
	}

	/**
	 * Caches the four text views of a row so recycled rows skip the findViewById lookups.
	 */
	public static class Holder {
		public TextView bill_type;
		public TextView bill_time;
		public TextView bill_d_value;
		public TextView bill_m_value;
	}
}
