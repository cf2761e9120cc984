/*
 * Search screen listing past keywords stored as one '&'-joined string under the search_record
 * preference. On every resume that string is split, and empty and repeated entries are dropped
 * into list while a cleaned copy is rebuilt in sb. list backs the ListView, whose footer row
 * clears the history. Submitting a search or tapping a past entry opens HealthArticleListActivity
 * with that keyword and this screen's articleId extra; a typed search is first appended to sb and
 * written back to preferences.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.toolbox.ViewUtils;
import com.jalriza.healthtree.widget.SearchView;

import java.util.ArrayList;

/**
 * 搜索界面
 */
public class HealthArticleSearchHistoryActivity extends BaseActivity implements SearchView.OnSearchListener, View.OnClickListener {
	private TextView tv_cancel;
	private ListView lvSearchRecord;
	private SearchView searchView;
	/**
	 * list and sb are built together by initData: list feeds the adapter, and sb is the text
	 * written back when a new search is saved.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private StringBuilder sb = new StringBuilder();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_info_search);
		findViews();
		addListener();
		// Runs in onCreate, before onResume sets the adapter; on older platform versions a footer
		// view may only be added before setAdapter.
		setClearHistory();
	}

	private void setClearHistory() {
		TextView tvClearHistory = new TextView(this);
		tvClearHistory.setPadding(0, 30, 0, 10);
		tvClearHistory.setGravity(Gravity.CENTER);
		tvClearHistory.setTextSize(17);
		tvClearHistory.setTextColor(getResources().getColor(R.color.secondary_tv_color));
		tvClearHistory.setText(R.string.clear_search_history);
		lvSearchRecord.addFooterView(tvClearHistory);

	}

	private void initData() {
		list.clear();
		sb.setLength(0);
		String searchRecord = (String) SharedPreferencesHelper.getInstance(this).get("search_record", "");
		if (!TextUtils.isEmpty(searchRecord)) {
			String[] split = searchRecord.split("&");
			for (int i = 0; i < split.length; i++) {
				String itemStr = split[i];
				if (!TextUtils.isEmpty(itemStr) && !list.contains(itemStr)) {
					list.add(itemStr);
					sb.append(itemStr);
				}
				// Separators are appended even for skipped entries, so "a&a&b" rebuilds as "a&&b";
				// the next split yields an empty string there, which the isEmpty check drops.
				if (i != split.length - 1) {
					sb.append("&");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Reloading on each resume picks up keywords the result screen saved while it was on top.
		showSearchHistory();
		super.onResume();
	}

	/**
	 * The data is rebuilt and the adapter is set via runOnUiThread because views, list and sb may
	 * only be touched on the UI thread.
	 */
	private void showSearchHistory() {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initData();
						bindData();

					}
				});
			}
		}.start();

	}

	private void bindData() {
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, list);
		lvSearchRecord.setAdapter(adapter);
	}

	private void findViews() {
		searchView = (SearchView) findViewById(R.id.health_info_searchview);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		lvSearchRecord = (ListView) findViewById(R.id.lv_search_record);
		// 设置listview在没有数据的时候显示emptyView
		View emptyView = findViewById(R.id.health_info_emptyview);
		lvSearchRecord.setEmptyView(emptyView);
	}

	private void addListener() {
		searchView.setOnSearchListener(this);
		tv_cancel.setOnClickListener(this);
		lvSearchRecord.setOnItemClickListener(searchRecordItemClickListener);

	}

	AdapterView.OnItemClickListener searchRecordItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows 0 to list.size()-1 are history entries and the footer sits at list.size(): with
			// three entries, positions 0–2 start a search and 3 clears; when the list is empty, a
			// click on the footer does nothing.
			if (position < list.size()) {
				String searchContent = list.get(position);
				toResultActivity(searchContent);// 跳转到搜索结果界面
			} else if (list.size() > 0 && position == list.size()) {// 清除搜索记录
				clearSearchHistory();
			}
		}
	};

	@Override
	public void onSearch(String content) {
		ViewUtils.hideSoftInput(this);
		// 保存此次搜索记录到SharePreferences
		if (sb.length() > 0) {
			sb.append("&").append(content);
		} else {
			sb.append(content);
		}
		SharedPreferencesHelper.getInstance(this).put("search_record", sb.toString());

		toResultActivity(content);// 跳转到搜索结果界面

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 清除搜索记录
	 */
	private void clearSearchHistory() {
		try {
			SharedPreferencesHelper.getInstance(this).deleteAll();
			// Clearing list and notifying the adapter removes the rows at once, without rereading
			// preferences. sb is emptied too, so the next search does not save the old history again.
			list.clear();
			sb.setLength(0);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toResultActivity(String searchKeyword) {// 跳转到搜索结果界面
		// The articleId extra this screen was started with (default 1) is passed on unchanged.
		int articleId = getIntent().getIntExtra("articleId", 1);
		Intent intent = new Intent(this, HealthArticleListActivity.class);
		intent.putExtra(HealthArticleListActivity.KEY_SEARCH_WORD, searchKeyword);
		intent.putExtra("articleId", articleId);
		startActivity(intent);
	}
}
