package com.jalriza.healthtree.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.DoctorListAdapter;
import com.jalriza.healthtree.controller.MyVolley;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.view.BaseActivity;
import com.jalriza.healthtree.view.FamousDoctorDetail;
import com.jalriza.healthtree.widget.EmptyLayout;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 名医列表
 * <p>
 * Pages through famous doctors, 20 a page, filtered by hospital, department, sub-department and
 * search text as set by refreshData. A doctor tap opens FamousDoctorDetail.
 */
public class FamousDoctorListFragment extends Fragment {
	private static final int PAGE_SIZE = 20;

	private RequestFactory requestFactory;
	private EmptyLayout mErrorLayout;
	private XListView mListView;
	private DoctorListAdapter mAdapter;
	private int totalCount = 0;
	private int curLoadPage = 1;
	/**
	 * Whether a load that finds no doctors shows the no-data view; otherwise the list stays blank.
	 */
	private boolean showEmptyView = false;
	private Map<String, String> mParams = new HashMap<String, String>();

	/**
	 * Used when the framework re-creates the fragment; the request factory then comes from the
	 * activity.
	 */
	public FamousDoctorListFragment() {
	}

	public FamousDoctorListFragment(RequestFactory requestFactory) {
		this.requestFactory = requestFactory;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (requestFactory == null) {
			requestFactory = ((BaseActivity) getActivity()).getRequestFactory();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_famous_doctor_list, container, false);
		initViews(view);
		// Loads with the filter set by refreshData, which callers may invoke before the view exists.
		curLoadPage = 1;
		loadData(curLoadPage, true, true);
		return view;
	}

	private void initViews(View view) {
		mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
		mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curLoadPage = 1;
				loadData(curLoadPage, true, true);
			}
		});

		mAdapter = new DoctorListAdapter(getActivity());
		mListView = (XListView) view.findViewById(R.id.lv_doctors);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAutoLoadOnBottom(true);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// position counts the list's header row, so the item is read through parent.
				Doctor doc = (Doctor) parent.getAdapter().getItem(position);
				Intent intent = new Intent(getActivity(), FamousDoctorDetail.class);
				intent.putExtra("doctorId", doc.getId());
				startActivity(intent);
			}
		});
		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				curLoadPage = 1;
				loadData(curLoadPage, true, false);
			}

			@Override
			public void onLoadMore() {
				loadData(++curLoadPage, false, false);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Cancelled requests are never delivered, so no response reaches the views dropped here.
		MyVolley.cancelAll(this);
		mListView = null;
		mErrorLayout = null;
		super.onDestroyView();
	}

	/**
	 * Sets the filter and reloads from page 1. "-1" (or an empty id) means no filter for that id
	 * and is sent as ""; a null searchStr sends no search text. Before the view exists the filter
	 * is only kept, and the load runs once the view is created.
	 */
	public void refreshData(String hospitalId, String departmentId, String departmentDetailId, String searchStr) {
		mParams.clear();
		mParams.put("hospitalId", idParam(hospitalId));
		mParams.put(ConstantsValue.KEY_V1_DEPARTMENT_ID, idParam(departmentId));
		mParams.put(ConstantsValue.KEY_V2_DEPARTMENT_ID, idParam(departmentDetailId));
		if (searchStr != null) {
			mParams.put(ConstantsValue.KEY_SEARCH_STR, searchStr);
		}
		curLoadPage = 1;
		if (mListView != null) {
			MyVolley.cancelAll(this);
			loadData(curLoadPage, true, true);
		}
	}

	/**
	 * @param show true to show the no-data view when a load finds no doctors
	 */
	public void setEmptyView(boolean show) {
		showEmptyView = show;
	}

	private static String idParam(String id) {
		return (TextUtils.isEmpty(id) || "-1".equals(id)) ? "" : id;
	}

	private void loadData(final int pageNum, final boolean refresh, boolean theFirstTime) {
		if (theFirstTime) {
			mErrorLayout.setErrorType(2);
		}
		// The filter is copied now, so a later refreshData does not change a request in flight.
		final Map<String, String> params = new HashMap<String, String>(mParams);
		requestFactory.raiseRequest(false, new BaseHttpTask() {

			@Override
			public String getUrl() {
				return String.format(ConstantsValue.GET_FAMOUS_DOCTOR_LIST, pageNum, PAGE_SIZE);
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				return params;
			}

			@Override
			public void onResponse(Object shs) {
				boolean ok = shs instanceof ShsResult && ((ShsResult) shs).isRet();
				if (!ok && !refresh && pageNum == curLoadPage) {
					curLoadPage = pageNum - 1;
				}
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) result.getData();
						totalCount = Integer.parseInt(String.valueOf(map.get("count")));
						List<Doctor> docs = Doctor.parseList(JSON.toJSONString(map.get("list")));
						if (refresh) {
							mAdapter.clear();
							mListView.setSelection(0);
						}
						if (docs != null) {
							mAdapter.addAllUniq(docs);
						}
						mListView.setHasMore(mAdapter.getDataSize() < totalCount);
					}

					if (mAdapter.getDataSize() > 0) {
						mErrorLayout.setErrorType(4);
					} else if (result.getErrcode() == RequestFactory.ERROR_CODE_WEB) {
						mErrorLayout.setErrorType(1);
					} else {
						mErrorLayout.setErrorType(showEmptyView ? 5 : 4);
					}
				}
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		}, this, null);
	}
}
