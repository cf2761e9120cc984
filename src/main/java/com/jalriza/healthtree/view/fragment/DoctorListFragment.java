/*
 * Paged doctor search list that can be refreshed with new filter parameters through IToRefresh.
 * Filters are taken from the arguments under KEY_PARAMS or from refreshWithParams, and they are
 * merged into every request together with the page number, a page size of 20 and an MD5 key.
 * curLoadPage is one-based: a refresh sets it back to 1 and clears the adapter, and load more
 * increments it, stepping it back if the request fails. Each response updates totalCount, the
 * adapter, the error layout, the has-more flag and the list's visibility. Item clicks go to the
 * delegate set through setOnItemClickListener, and onDestroyView and refreshWithParams call
 * MyVolley.cancelAll(this).
 */
package com.jalriza.healthtree.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.DoctorListAdapter;
import com.jalriza.healthtree.controller.MyVolley;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.data.impl.IToRefresh;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.view.BaseActivity;
import com.jalriza.healthtree.widget.EmptyLayout;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DoctorListFragment extends Fragment implements IToRefresh {
	/**
	 * Argument key for a Serializable Map of extra request parameters.
	 */
	public static final String KEY_PARAMS = "key_params";

	private EmptyLayout mErrorLayout;
	
	private XListView mListView;
	private DoctorListAdapter mAdapter;
	private RequestFactory requestFactory;
	private AdapterView.OnItemClickListener mDelegateOnItemClickListener;
	/**
	 * Count from the last successful response, compared with numLoaded to decide whether more
	 * pages exist.
	 */
	private int totalCount = 0;
	private int curLoadPage = 1;
	private int numLoaded = 0;
	private Map<String,String> mParams = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments, a null map or a non-Map value throw inside the try, and that
		// exception is discarded, leaving mParams empty.
		try{
			Map p = (Map)getArguments().getSerializable(KEY_PARAMS);
			mParams.clear();
			mParams.putAll(p);
		}catch(Exception ex){
			
		}	
		
		// Host activity must be a BaseActivity, otherwise this cast throws. The factory is fetched
		// again in onCreateView if it is still null.
		requestFactory = ((BaseActivity) getActivity()).getRequestFactory();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup pContainer, Bundle savedInstanceState) {
		if (requestFactory == null) {
			requestFactory = ((BaseActivity) getActivity()).getRequestFactory();
		}
		
		View view = inflater.inflate(R.layout.fragment_doctor_list_layout, pContainer, false);
		initViews(view);
		// First load passes theFirstTime true, which sets error type 2 before the request is sent.
		loadData(curLoadPage,true,true);
						
		return view;
	}
	
	private void initViews(View view){
		mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
		mErrorLayout.setErrorType(2);
		mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry reloads the current page as a refresh, with the same error-layout setup as
				// the first load.
				loadData(curLoadPage,true,true);
			}
		});
		
		mAdapter = new DoctorListAdapter(getActivity().getApplicationContext());
		mListView = (XListView) view.findViewById(R.id.lv_doctors);
		
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAutoLoadOnBottom(true);	
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Clicks are dropped until a delegate has been set.
				if(mDelegateOnItemClickListener != null)
					mDelegateOnItemClickListener.onItemClick(parent, itemView, position, id);
			}		
		});
		
		mListView.setXListViewListener(new XListView.IXListViewListener(){

			@Override
			public void onRefresh() {
				// A pull refresh does not pass theFirstTime, so the error layout keeps its current
				// type while loading.
				curLoadPage = 1;
				loadData(curLoadPage,true);	
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request is sent, and the response handler steps
				// it back if the request fails.
				loadData(++curLoadPage,false);
			}			
		});
	}
	
	@Override
	public void onDestroyView() {
	    MyVolley.cancelAll(this);
		super.onDestroyView();
	}
	
	/**
	 * Used by pull gestures, which do not reset the error layout.
	 */
	private void loadData(final int pageNum,final boolean refresh){		
		loadData(pageNum,refresh,false);		
	}
	
	private void loadData(final int pageNum,final boolean refresh,final boolean theFirstTime){	
		if (theFirstTime) {mErrorLayout.setErrorType(2);}
		requestFactory.raiseRequest(false,new BaseHttpTask() {
			@Override
			public int getHttpId() {
				return 19;
			}

			@Override
			public String getUrl() {
				// Page number and page size 20 appear both in the URL path and in the parameters.
				return String.format("http://api.service.example/healthtree-patient/doctorSearch/list/%s/%s.json", String.valueOf(pageNum),
						String.valueOf(20));
			}
			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageNum", String.valueOf(pageNum));
				params.put("pageSize", String.valueOf(20));

				// for key param
				String s = "SIGNING_SALT_PLACEHOLDER" + String.valueOf(pageNum) + String.valueOf(20);
				// Signing key: the lowercase MD5 hex of a fixed prefix followed by the page number
				// and "20", so for page 2 it hashes the prefix plus "220".
				String key = DeviceUniqueUtil.strToMD5(s).toLowerCase();
				params.put("key", key);

				// Added last, so caller filters named pageNum, pageSize or key override the
				// computed values.
				params.putAll(mParams);		
							
				// Null values are removed through the iterator, which avoids a
				// ConcurrentModificationException while looping.
				Iterator<Map.Entry<String,String>> iter = params.entrySet().iterator(); 
				while(iter.hasNext()){
					Map.Entry<String,String> entry = (Map.Entry<String,String>)iter.next();
					Object val = entry.getValue();
					if(val==null){
						iter.remove();
					}									
				}
				
				return params;
			}
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
						// "count" must be a numeric string or parsing throws.
						totalCount = Integer.parseInt((String) map.get("count"));
						
						Object listObj = map.get("list");
						// If "list" is not an ArrayList, the adapter and the has-more flag stay
						// unchanged, but visibility below is still updated.
						if(listObj instanceof ArrayList){
							String jsonString = JSON.toJSONString(listObj);
							List<Doctor> docs = Doctor.parseList(jsonString);
							
							// On refresh the adapter is emptied first, so the received page
							// replaces everything shown.
							if(refresh){
								numLoaded = 0;
								mAdapter.clear();
							}
							
							mAdapter.addAllUniq(docs);
							
							// Read back from the adapter after adding rather than taken from
							// docs.size().
							numLoaded = mAdapter.getDataSize();
							if (numLoaded > 0) {
								mErrorLayout.setErrorType(4);
							} else {
								mErrorLayout.setErrorType(5);
							}
							
							if (refresh) {
								mListView.setSelection(0);
							}
							
							// For totalCount 45, after pages 1 and 2 numLoaded is 40 < 45, so more
							// remain; after page 3 it is 45, so loading stops.
							if (numLoaded < totalCount) {
								mListView.setHasMore(true);
							} else {
								mListView.setHasMore(false);
							}							
						}
					} 	
					
					
					// Runs for every ShsResult, failed ones included, so an empty list is hidden.
					mListView.setVisibility(numLoaded == 0 ? View.GONE : View.VISIBLE);
					
					// Error codes change the error layout only when nothing is loaded, so rows
					// already shown stay visible.
					if (result.getErrcode() == -100 && numLoaded == 0) {
						mErrorLayout.setErrorType(1);
					}else if(result.getErrcode() == -200 && numLoaded == 0) {
						mErrorLayout.setErrorType(5);
					}

				}
				boolean ok = shs instanceof ShsResult && ((ShsResult) shs).isRet();
				// If a load more from page 2 requests page 3 and fails, curLoadPage returns to 2,
				// so the next load more asks for page 3 again. The equality check skips this when
				// a refresh has since moved the page.
				if (!ok && !refresh && curLoadPage == pageNum) {
					curLoadPage = pageNum - 1;
				}
				// Indicators stop for every response, successful or not.
				DoctorListFragment.this.onLoadCompleted();
			}
		});
	}
	
	private void onLoadCompleted() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener lis){
		// Replaces any earlier delegate; passing null turns forwarding off.
		mDelegateOnItemClickListener = lis;
	}

	@Override
	public void refreshWithParams(Map<String, String> p) {
		// Cancels before reloading, then applies the new filters and reloads from page 1 as a
		// first-time refresh, which clears the adapter when the response arrives.
		MyVolley.cancelAll(this);
		mParams.clear();
		mParams.putAll(p);
		curLoadPage = 1;
		loadData(curLoadPage,true,true);
	}

}
