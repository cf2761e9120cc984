/*
 * Lists the user's purchased services in a paged pull-to-refresh list. curLoadPage and totalCount
 * are shared between the list listener and load. Refresh resets to page 1, load-more moves to the
 * next page only while fewer rows are shown than the server's total, and the response handler
 * appends or replaces rows and decides whether more remain. serviceList is the adapter's backing
 * list, so it is changed in place and followed by notifyDataSetChanged.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyMedicalServicesAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * My purchased medical services (health meals), loaded page by page from
 * ConstantsValue.MY_MEDICAL_SERVICES_URL; pull down reloads the first page.
 */
public class MyMedicalServicesActivity extends BaseActivity {

	private XListView lvServiceList;
	private ArrayList<HashMap<String, Object>> serviceList;
	private MyMedicalServicesAdapter adapter;
	private int totalCount = 0;
	/**
	 * 1-based page number read by getUrl, so it must be set before load is called.
	 */
	private int curLoadPage = 1;
	private final int PageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_medical_services);
		lvServiceList = (XListView) findViewById(R.id.lvServiceList);
		serviceList = new ArrayList<HashMap<String, Object>>();
		adapter = new MyMedicalServicesAdapter(serviceList, this);
		lvServiceList.setAdapter(adapter);
		lvServiceList.setPullLoadEnable(true);
		lvServiceList.setPullRefreshEnable(true);
		lvServiceList.setAutoLoadOnBottom(true);
		lvServiceList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				curLoadPage = 1;
				load();
			}

			@Override
			public void onLoadMore() {
				// For example, 40 rows shown of a total of 40 stops here without a request, while
				// 20 of 40 requests page 2.
				if (serviceList.size() >= totalCount) {
					lvServiceList.stopLoadMore();
					lvServiceList.setHasMore(false);
				} else {
					curLoadPage++;
					load();
				}
			}
		});
		load();
	}

	/**
	 * Loads page curLoadPage. The answer's data is {"count": total, "list": [rows]}; page 1
	 * replaces the rows shown.
	 */
	@SuppressWarnings("unchecked")
	private void load() {
		requestFactory.raiseRequest(curLoadPage == 1, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				try {
					ShsResult result = (ShsResult) shs;
					if (result.isRet() && result.getData() instanceof HashMap<?, ?>) {
						HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
						try {
							// A missing count sets 0; a non-numeric one keeps the previous total
							// and the rows are still shown.
							totalCount = Integer.valueOf(MethodUtils.getValueFormMap("count", "0", data));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (curLoadPage == 1) {
							serviceList.clear();
						}
						Object objList = data.get("list");
						if (objList instanceof ArrayList<?>) {
							serviceList.addAll((Collection<HashMap<String, Object>>) objList);
						}
						if (serviceList.size() == 0) {
							lvServiceList.setEmptyView(findViewById(R.id.noDataDisplay));
						}
						adapter.notifyDataSetChanged();
					} else if (curLoadPage > 1) {
						// Undoes the increment from onLoadMore so the next load-more asks for the
						// same page again.
						curLoadPage--;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lvServiceList.loadCompleted();
					// Runs even after an exception; e.g. 20 rows of a total of 45 keeps load-more
					// enabled, while 45 of 45 turns it off.
					lvServiceList.setHasMore(serviceList.size() < totalCount);
				}
			}

			@Override
			public void onError(VolleyError error) {
				super.onError(error);
				lvServiceList.loadCompleted();
			}

			@Override
			public String getUrl() {
				return String.format(ConstantsValue.MY_MEDICAL_SERVICES_URL, curLoadPage, PageSize);
			}
		});
	}
}
