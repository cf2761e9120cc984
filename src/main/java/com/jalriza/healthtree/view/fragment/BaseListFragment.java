/*
 * Shared base for paged list screens: it inflates a layout holding an EmptyLayout and an
 * XListView, attaches the subclass's adapter and routes the list's gestures and clicks back to
 * itself. Pull-to-refresh and a tap on the error layout reset mCurrentPage to 0 and set
 * STATE_REFRESH, while load-more increments the page and sets STATE_LOADMORE, and all three then
 * call requestData, which by default forwards to the empty hook sendRequestData. Subclasses supply
 * the adapter, URL and response handling. The embedded BaseHttpTask updates the has-more flag,
 * stops both list indicators and then passes the raw result to the subclass's onResponse.
 */
package com.jalriza.healthtree.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.ListBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.widget.EmptyLayout;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @name BaseListFragment
 * @description 列表类基础Fragment
 * 
 */
public abstract class BaseListFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, XListView.IXListViewListener {
	/**
	 * Values for mState, which records whether the request in flight replaces the list or fetches
	 * the next page, so subclasses can choose to replace or append.
	 */
	protected static final int STATE_NONE = 0;
	protected static final int STATE_REFRESH = 1;
	protected static final int STATE_LOADMORE = 2;
	protected int mState = STATE_NONE;

	private ListBaseAdapter mAdapter;
	/**
	 * Zero-based page index, set to 0 on refresh or retry and incremented on load more; nothing
	 * here decrements it after a failed request.
	 */
	private int mCurrentPage = 0;
	private EmptyLayout mErrorLayout;

	private XListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Runs before any view exists, and only when arguments were supplied.
			parseBundle(args);
		}
	}

	protected void parseBundle(Bundle args) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), container, false);
		initViews(view);
		return view;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	protected void initViews(View view) {
		// The layout from getLayoutResId must contain error_layout and common_listview, otherwise
		// the calls below hit a null view.
		mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
		// Retry tap repeats the initial-load sequence: page 0, refresh state, error type 2, then a
		// request.
		mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentPage = 0;
				mState = STATE_REFRESH;
				mErrorLayout.setErrorType(2);
				requestData();
			}
		});

		mListView = (XListView) view.findViewById(R.id.common_listview);

		// The adapter is kept on the fragment, so when the view is recreated the same adapter is
		// reattached and getListAdapter is called only once per instance.
		if (mAdapter == null) {
			mAdapter = getListAdapter();
		}
		mListView.setAdapter(mAdapter);
		// Subclasses that return false get no automatic request and error type 4 instead of 2.
		if (requestDataIfViewCreated()) {
			mCurrentPage = 0;
			mState = STATE_REFRESH;
			mErrorLayout.setErrorType(2);
			requestData();
		} else {
			mErrorLayout.setErrorType(4);
		}

		mListView.setPullLoadEnable(getPullLoadEnable());
		mListView.setPullRefreshEnable(getPullRefreshEnable());
		mListView.setAutoLoadOnBottom(getAutoLoadOnBottom());
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

	}

	/**
	 * 返回主布局文件的资源id
	 * 
	 * @return 该子类布局文件的资源id
	 */
	protected int getLayoutResId() {
		return R.layout.fragment_base_list_layout;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onRefresh() {
		// Unlike the retry tap, a pull refresh leaves the error layout as it is.
		mCurrentPage = 0;
		mState = STATE_REFRESH;
		requestData();
	}

	/**
	 * 视图创建后是否立即加载数据
	 * 
	 * @return true则执行requestData()
	 */
	protected boolean requestDataIfViewCreated() {
		return true;
	}

	@Override
	public void onLoadMore() {
		// From the initial page 0, the first load more requests page 1.
		mCurrentPage++;
		mState = STATE_LOADMORE;
		requestData();
	}

	/**
	 * Single entry point for the initial load, retry, refresh and load more, so overriding it
	 * changes all four.
	 */
	protected void requestData() {
		sendRequestData();
	}

	protected void sendRequestData() {
	}

	public boolean getPullLoadEnable() {
		return true;
	}

	public boolean getPullRefreshEnable() {
		return true;
	}

	public boolean getAutoLoadOnBottom() {
		return true;
	}

	protected void onSuccess(List<?> list) {
		// What the true flag does is defined by ListBaseAdapter.addAll.
		mAdapter.addAll(list, true);
	}

	protected void onFail() {

	}

	public void onLoadCompleted() {
		// Both indicators are stopped regardless of mState, so callers need not track which one is
		// active.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	protected abstract String getRightUrl();

	protected abstract void onResponse(Object shsResult);

	/**
	 * URL comes from the subclass's getRightUrl at request time; responses update paging, then
	 * reach the subclass.
	 */
	BaseHttpTask mTask = new BaseHttpTask() {

		@Override
		public String getUrl() {

			return BaseListFragment.this.getRightUrl();
		}

		@Override
		public void onResponse(Object shs) {
			// Responses that are not ShsResult skip parsing but still stop the indicators and
			// reach onResponse.
			if (shs instanceof ShsResult) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
					// "count" must be a numeric string; if it is missing or not numeric an
					// exception is thrown before the indicators are stopped.
					int count = Integer.parseInt((String) map.get("count"));
					Object listObj = map.get("list");
					ArrayList<Map<String, Object>> curMediaInfos = null;
					if (listObj instanceof ArrayList) {
						curMediaInfos = (ArrayList<Map<String, Object>>) listObj;
						// A page of 20 or more items allows further loading: 20 items gives true,
						// 13 gives false. If "list" is not an ArrayList the flag stays unchanged.
						mListView.setHasMore(curMediaInfos.size() >= 20);// 每次请求的条数
					}

				}
				int curSize = mAdapter.getDataCount();
			}

			// Indicators stop before the subclass sees the result.
			BaseListFragment.this.onLoadCompleted();
			BaseListFragment.this.onResponse(shs);
		}

	};
	/**
	 * Called from initViews only while no adapter exists yet.
	 */
	protected abstract ListBaseAdapter getListAdapter();
}
