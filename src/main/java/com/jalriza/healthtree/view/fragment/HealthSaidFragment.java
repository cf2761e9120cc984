/*
 * Shows the health articles screen as tabs, one page per article category. Once the view exists,
 * it requests the category list. A count of zero shows the empty page and hides the tabs and
 * pager. Otherwise, the list feeds MyPagerAdapter, whose getItem turns each category map into a
 * HealthSaidTitle and a HealthSaidContentFragment. Tapping the empty page repeats the request, and
 * the arrow moves the pager one tab forward.
 */
package com.jalriza.healthtree.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.HealthSaidTitle;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 功能：健康说
 * 
 */
public class HealthSaidFragment extends Fragment {

	private MyPagerAdapter adapter;
	private int count;

	private RequestFactory requestFactory;// 封装网络请求
	private View rlEmptyView;// 空页
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private View llTabs;

	/**
	 * 加载Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before the view returns so that getTitle, called from onViewCreated, already has
		// a factory.
		requestFactory = new RequestFactory(getActivity());
		return inflater.inflate(R.layout.fragment_healthsaid, null);

	}

	/**
	 * 加载数据
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		llTabs = view.findViewById(R.id.llTabs);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		pager = (ViewPager) view.findViewById(R.id.pager);
		rlEmptyView = view.findViewById(R.id.rlEmptyView);
		// ViewPager raises limits below 1 to 1, so neighbouring pages are still built; the content
		// fragments load only when their visibility hint turns true.
		pager.setOffscreenPageLimit(0);
		view.findViewById(R.id.ivArrow).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The current index is at most count - 1, so the next index is always requested;
				// ViewPager keeps it within the last page.
				int count = pager.getAdapter().getCount();
				int currentPagerItem = pager.getCurrentItem();

				if (currentPagerItem != count) {
					pager.setCurrentItem(currentPagerItem + 1);
				}
			}
		});
		rlEmptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTitle();
			}
		});
		getTitle();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * 获取文章类
	 */
	private void getTitle() {
		requestFactory.raiseRequest(true, false, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {

				if (shs instanceof ShsResult) {
					ShsResult ret = (ShsResult) shs;
					if (ret.isRet()) {
						// 解析JSON返回值，判断是否网络错误
						HashMap<String, Object> titleMap = (HashMap<String, Object>) ret.getData();
						String countStr = (String) titleMap.get("count");

						// A missing count leaves every view as it was.
						if (!TextUtils.isEmpty(countStr)) {
							count = Integer.parseInt(countStr);
							if (count == 0) {
								rlEmptyView.setVisibility(View.VISIBLE);
								llTabs.setVisibility(View.GONE);
								pager.setVisibility(View.GONE);
							} else {
								rlEmptyView.setVisibility(View.GONE);
								llTabs.setVisibility(View.VISIBLE);
								pager.setVisibility(View.VISIBLE);

								// 标题集合
								ArrayList<HashMap<String, Object>> titleList = (ArrayList<HashMap<String, Object>>) titleMap
										.get("list");
								// A new adapter is built on each successful load. It uses the
								// child fragment manager so the pages belong to this fragment.
								adapter = new MyPagerAdapter(getChildFragmentManager(), titleList);

								pager.setAdapter(adapter);
								tabs.setViewPager(pager);
							}
						}
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.healthtree.example/healthtree-patient/article/getItems.json";
			}
		});

	}

	/**
	 * 加载页的适配器，一个Page对应一个文章列表
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private Context ctx;
		private ArrayList<HashMap<String, Object>> titleList;

		public MyPagerAdapter(FragmentManager fm, ArrayList<HashMap<String, Object>> list) {
			this(fm);
			this.titleList = list;
			ctx = this.ctx;
		}

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Tab labels come from each category map's "type" entry.
			return (CharSequence) titleList.get(position).get("type");
		}

		@Override
		public int getCount() {
			return titleList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Copies the string fields id, type, desc, pid and pname into the category object.
			// FragmentPagerAdapter calls this only when it holds no fragment yet for that
			// position.
			HealthSaidTitle healthSaidTitle = new HealthSaidTitle();
			HashMap<String, Object> titleMap = titleList.get(position);

			healthSaidTitle.setId((String) titleMap.get("id"));
			healthSaidTitle.setType((String) titleMap.get("type"));
			healthSaidTitle.setDesc((String) titleMap.get("desc"));
			healthSaidTitle.setPid((String) titleMap.get("pid"));
			healthSaidTitle.setPname((String) titleMap.get("pname"));

			return HealthSaidContentFragment.newInstance(healthSaidTitle);
		}

	}

}
