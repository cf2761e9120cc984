/*
 * Doctor search screen that shows a search-history fragment first and places a result-list
 * fragment over it when a history entry is chosen. The result fragment goes on the back stack, so
 * both the back icon and the back key return to history before the activity closes. Hospital and
 * department filters are fixed at "-1" for every search.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ViewUtils;
import com.jalriza.healthtree.view.fragment.FamousDoctorListFragment;
import com.jalriza.healthtree.view.fragment.SearchHistoryFragment;
import com.jalriza.healthtree.widget.SearchView;

/**
 * 搜索医生
 */
public class FamousDoctorSearchActivity extends BaseActivity implements
		View.OnClickListener, SearchView.OnSearchListener, SearchHistoryFragment.OnSearchHistoryToResultListener {
	/**搜索输入框 */
	private SearchView etSearchView;
	
	/**返回 */
	private ImageView ivBack;
	/**医院id*/
	private String hospitalId ="-1";
	/**科室id*/
	private String departmentId = "-1";
	/**
	 * Like the other two ids, this stays "-1" here and is passed unchanged to every refreshData
	 * call.
	 */
	private String departmentDetailId = "-1";
	
	/**搜索历史Fragment*/
	private SearchHistoryFragment historyFragment;
	
	/**搜索结果Fragment*/
	private FamousDoctorListFragment doctorListFragment;
	/**事务 */
	private FragmentTransaction transaction;
	/**事务管理*/
	private FragmentManager fragmentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.famous_doctor_search);
		initView();
		initData();
	}
	
	/**
	 * 初始化数据 
	 */
	private void initData() {

	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.ivBack);
		
		etSearchView = (SearchView) findViewById(R.id.searchView);
		// One result fragment is created here and reused for every search.
		doctorListFragment = new FamousDoctorListFragment(requestFactory);
		historyFragment = new SearchHistoryFragment();
		historyFragment.setOnSearchHistoryToResultListener(this);
		
		// 增加搜索历史界面
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		// History is placed with replace and without the back stack, so it is the base that
		// popping returns to.
		transaction.replace(R.id.llContainer, historyFragment);
		transaction.commit();
		
		ivBack.setOnClickListener(this);
		etSearchView.setOnSearchListener(this);
	}

	/**
	 * 视图点击事件响应
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			onReturn();
			break;
		}
	}

	@Override
	public void onReturn() {
		// A results page on the back stack is popped first; only with an empty stack does the
		// activity finish.
		if (fragmentManager.getBackStackEntryCount()>0) {
			fragmentManager.popBackStackImmediate();
		} else {
			finish();
		}
	}

	@Override
	public void onSearch(String content) {
		if (!TextUtils.isEmpty(content)) {
			// A non-empty query goes to the history fragment rather than straight to results; an
			// empty one shows a prompt. The keyboard is hidden in both cases.
			historyFragment.onSearch(content);
		} else {
			toast("请输入查询内容");
		}
		ViewUtils.hideSoftInput(this);
	}

	/**
	 * 跳转到搜索结果Fragment
	 * @param content
	 */
	private void toSearchResultFragment(final String content) {
		// addToBackStack lets back or onReturn remove the result list and show history again.
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.llContainer, doctorListFragment);
		transaction.addToBackStack(null);
		transaction.commit();
			doctorListFragment.refreshData(hospitalId,departmentId,departmentDetailId, content);
			transaction.hide(historyFragment);
			transaction.show(doctorListFragment);
			doctorListFragment.setEmptyView(true);
	}

	/**
	 * 搜索历史数据 
	 */
	@Override
	public void onSearchHistoryListener(String content) {
		if (!TextUtils.isEmpty(content)) {
			etSearchView.setSearchContent(content);
			// If the result list is already on screen, it is refreshed in place instead of being
			// added a second time.
			if (doctorListFragment.isResumed()) {
				doctorListFragment.refreshData(hospitalId,departmentId,departmentDetailId,content);
			} else {
				toSearchResultFragment(content);
			}
		}
	}

    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragmentManager.getBackStackEntryCount()>0) {
                fragmentManager.popBackStackImmediate();
            } else {
                return super.onKeyDown(keyCode, event);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
