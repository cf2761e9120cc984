/*
 * Shows a doctor list that can be filtered by hospital and by a two-level department choice, with
 * both pickers shown as dropdown popups under the title bar. Picking a hospital resets the
 * department filters, reloads the departments for that hospital and refreshes the list fragment.
 * Picking a right-hand department item also refreshes the list. Hospitals load in pages: page 1
 * replaces the popup's contents and opens it, and later pages are appended. The two radio buttons
 * show which popup is open; they are set by check and cleared by the shared dismiss listener.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Department;
import com.jalriza.healthtree.domain.Department2;
import com.jalriza.healthtree.domain.Hospital;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.view.fragment.FamousDoctorListFragment;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.DoubleListViewPopup;
import com.jalriza.healthtree.widget.SingleChoiceListPop;
import com.jalriza.healthtree.widget.pull.PullToRefreshLayout;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamousDoctorCollection extends BaseActivity implements
		View.OnClickListener {


	/**
	 * "-1" means no filter; GetDepartmentsHttpTask sends it as an empty string, and a hospital
	 * with an empty id is stored as "-1".
	 */
	private String hospitalId = "-1";
	private String departmentId = "-1";
	private String departmentDetailId = "-1";
	/**
	 * 用来定位pop的显示位置包整个titlebar，位于下面
	 */
	private View titleSeparationLine;

	private DoubleListViewPopup<Department, Department2> mPopDepartment;

	private RelativeLayout mbtnHospital;
	private RelativeLayout mbtnTechnical;

	/**
	 * Id of the radio button currently shown as checked, or -1 when neither popup is open.
	 */
	private int mCheckedId = -1;

	private boolean isNeedShowDepartmentPop;// 是否需要在加载完成后显示部门的选择
	private boolean isNeedQueryDepartment;// 是否需要请求加载部门列表
	private RadioButton rbtn_hospital;
	private RadioButton rbtn_department;
	/**
	 * The next hospital page to request. It starts at 1, is reset to 1 on pull-to-refresh, and
	 * goes up by one after each successful hospital response, so after page 1 loads a load-more
	 * asks for page 2.
	 */
	private int currentPageNum = 1;// 当前所在的页数

	private SingleChoiceListPop<Hospital> choiceHospitalPop;

	/**
	 * Shared by both popups, so closing either one unchecks its radio button.
	 */
	private PopupWindow.OnDismissListener dismissLis = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			clearCheck();
		}
	};

	FamousDoctorListFragment famousDoctorListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.famous_doctor_collection);
		// initView must run before initData, because initData calls refreshData on the fragment
		// that initView creates.
		initView();
		initData();
		initHospitalPopup();
		initDepartmentPop();
	}

	private void initData() {
		famousDoctorListFragment.refreshData(hospitalId, departmentId, departmentDetailId,null);
		getDepartmentList(hospitalId);
	}

	public void getDepartmentList(String hospitalId) {
		requestFactory.raiseRequest(false, new GetDepartmentsHttpTask(hospitalId));// 加载部门
	}

	private void getHospitalList(int pageNum, int pageSize) {
		requestFactory.raiseRequest(true, new GetHospitalHttpTask(pageNum));
	}

	private void initView() {
		titleSeparationLine = this.findViewById(R.id.title_separation_line);
		mbtnHospital = (RelativeLayout) findViewById(R.id.btn_hospital);
		mbtnTechnical = (RelativeLayout) findViewById(R.id.btn_department);
		rbtn_hospital = (RadioButton) findViewById(R.id.rdbtn_hospital);
		rbtn_department = (RadioButton) findViewById(R.id.rdbtn_department);
		
		famousDoctorListFragment = new FamousDoctorListFragment(requestFactory);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		transaction.replace(R.id.ll_container,
				famousDoctorListFragment);
		transaction.commit();
		
		View v = findViewById(R.id.cnb_titlebar);
		if (v != null && v instanceof CNavigationBar) {
			CNavigationBar tv = (CNavigationBar) v;
			// 搜索
			tv.setOnItemclickListner(3, 2, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FamousDoctorCollection.this,
							FamousDoctorSearchActivity.class);
					startActivity(intent);
				}
			});
		}
		
		mbtnHospital.setOnClickListener(this);
		mbtnTechnical.setOnClickListener(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_hospital:
			// Tapping again while the popup is open closes it. If the popup is empty, the page
			// request is sent and its page-1 response opens the popup.
			if (choiceHospitalPop != null) {
				if (choiceHospitalPop.isShowing()) {
					choiceHospitalPop.dismiss();
					return;
				}
				// 如果没有加载医院列表则加载
				if (choiceHospitalPop.isEmpty()) {
					getHospitalList(currentPageNum, 20);
					return;
				}
				showHospitalPopup();
			}
			break;
		case R.id.btn_department:
			// When a reload is flagged or the left list is empty, the popup is marked to open once
			// the department response arrives.
			if (isNeedQueryDepartment || mPopDepartment.isLeftEmpty()) {// 如果需要加载则加载
				isNeedShowDepartmentPop = true;
				getDepartmentList(hospitalId);
				return;
			}

			if (mPopDepartment != null) {
				if (mPopDepartment.isShowing()) {
					mPopDepartment.dismiss();
					return;
				}
				showDepartmentPopup();
			}
			break;
		}
	}

	private void showDepartmentPopup() {
		// The flag is cleared first so a later department response does not reopen the popup.
		isNeedShowDepartmentPop = false;
		mPopDepartment.showAsDropDown(titleSeparationLine);
		check(R.id.rdbtn_department);
	}

	private void showHospitalPopup() {
		check(R.id.rdbtn_hospital);
        choiceHospitalPop.showAsDropDown(titleSeparationLine);
	}

	@SuppressWarnings("deprecation")
	private void initHospitalPopup() {
		if (choiceHospitalPop == null) {
			choiceHospitalPop = new SingleChoiceListPop<Hospital>(this);
            // Marks position 0 as checked before any hospitals are loaded.
            choiceHospitalPop.setCheckedItem(0, true);
            choiceHospitalPop.setOnItemClickListener( new AdapterView.OnItemClickListener (){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item's toString is shown as the button label.
                    rbtn_hospital.setText(parent.getItemAtPosition(position).toString());
                    Hospital hospital = (Hospital) parent.getItemAtPosition(position);
                    hospitalId = hospital.getId();
                    // An empty id is normalized to "-1" so the department request and the list
                    // refresh treat it as no hospital.
                    hospitalId = StringUtils.isEmpty(hospitalId)?"-1":hospitalId;
                    // The department filters belong to the old hospital, so both are reset along
                    // with the department label.
                    departmentId = "-1";
                    departmentDetailId = "-1";
                    // The department list is reloaded in the background without opening its popup.
                    isNeedShowDepartmentPop = false;
                    getDepartmentList(hospitalId);// 加载部门
                    famousDoctorListFragment.refreshData(hospitalId, departmentId, departmentDetailId,null);
                    rbtn_department.setText(R.string.all_choose_department);
                    // 刷新过，需要再次加载
                    isNeedQueryDepartment = true;
                }

            });

            choiceHospitalPop.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    // Restarting at page 1 makes the response replace the list instead of
                    // appending to it.
                    currentPageNum = 1;
                    getHospitalList(currentPageNum, 20);
                }

                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                    // currentPageNum already points past the last loaded page.
                    getHospitalList(currentPageNum, 20);
                }

            });
            choiceHospitalPop.setOnDismissListener(dismissLis);
		}


	}

	private void initDepartmentPop() {
		if (mPopDepartment == null) {
			mPopDepartment = new DoubleListViewPopup<Department, Department2>(
					this);
			mPopDepartment
					.setOnLeftItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Choosing a left item only records its id and fills the right list
							// with its subclasses; the doctor list is not refreshed until a right
							// item is chosen.
							Department d = (Department) parent
									.getItemAtPosition(position);
							List<Department2> lists = d.getSubclasses();
							departmentId = d.getId();
							mPopDepartment
									.updateRight(lists);
						}
					});
		}

		mPopDepartment
				.setOnRightItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Department2 departmentDetail = (Department2) parent
								.getItemAtPosition(position);

						// This is the only place the doctor list is refreshed with a specific
						// department detail.
						departmentDetailId = departmentDetail.getId();
						rbtn_department.setText(departmentDetail.getName());
						famousDoctorListFragment.refreshData(hospitalId, departmentId, departmentDetailId, null);
					}
				});
		mPopDepartment.setOnDismissListener(dismissLis);
	}

	private void clearCheck() {
		check(-1);
	}

	private void check(int id) {
		// this will change mCheckedId
		if (id != -1 && id == mCheckedId) {
			return;
		}
		if (mCheckedId != -1) {
			setCheckedState(mCheckedId, false);
		}
		if (id != -1) {
			setCheckedState(id, true);
		}
		setCheckedId(id);
	}

	private void setCheckedState(int id, boolean checked) {
		// Ids that don't resolve to a RadioButton are ignored.
		View v = findViewById(id);

		if (v != null && v instanceof RadioButton) {
			((RadioButton) v).setChecked(checked);
		}
	}

	private void setCheckedId(int id) {
		mCheckedId = id;
	}

	/**
	 * 获取部门列表
	 */
	class GetDepartmentsHttpTask extends BaseHttpTask {

		private String hospitalId;

		public GetDepartmentsHttpTask(String hospitalId) {
			this.hospitalId = hospitalId;
		}

		@Override
		public String getUrl() {
			return ConstantsValue.GET_DEPARTMENTS_LIST;
		}

		@Override
		public Map<String, ? extends Object> getParam() {
			Map<String, String> params = new HashMap<String, String>();
			// The "-1" sentinel is sent as an empty hospitalId.
			params.put("hospitalId",hospitalId.equals("-1")?"":hospitalId);
			return params;

		}

		@Override
		public void onResponse(Object shs) {
			if (shs instanceof ShsResult) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) result
							.getData();
					// The response's "list" entry is re-serialized to JSON so that
					// Department.parseList can parse it.
					String listJson = JSON.toJSONString(map.get("list"));
					List<Department> tmp = Department.parseList(listJson);
					mPopDepartment
							.updateLeft(tmp);

					// 如果是第一次打开，则表示刷新状态，刷新完成后更新状态
					isNeedQueryDepartment = false;
					if (isNeedShowDepartmentPop) {
						showDepartmentPopup();
					}
				}
			}

		}
	}

	/**
	 * 获取医院列表
	 */
	class GetHospitalHttpTask extends BaseHttpTask {
		private int pageNum = 1;

		public GetHospitalHttpTask(int pageNum) {
			this.pageNum = pageNum;
		}

		@Override
		public String getUrl() {

			// The page number and the fixed page size of 20 are filled into the URL template.
			return String.format(ConstantsValue.GET_HOSPITAL_LIST, pageNum, 20);
		}

		@Override
		public void onResponse(Object shs) {

			if (shs instanceof ShsResult) {
				ShsResult ret = (ShsResult) shs;
				if (ret.isRet()) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) ret
							.getData();
					String listJson = JSON.toJSONString(map.get("list"));
					// parseInt throws if "count" is missing or not numeric.
					totalCount = Integer.parseInt(map.get("count").toString());
					List<Hospital> tmp = Hospital.parseList(listJson);
					// Page 1 replaces the items and opens the popup, then re-checks the current
					// hospital. The "-1" id checks index 0; any other id is searched for, so
					// hospitalId "12" at index 3 gives 3. If it isn't found, the checked item is
					// left unchanged.
					if (pageNum == 1) {
                        choiceHospitalPop.update(tmp);
                        showHospitalPopup();
                        int checkedIndex = "-1".equals(hospitalId) ? 0 : -1;
                        for (int i = 0; checkedIndex < 0 && i < tmp.size(); i++) {
                            if (hospitalId.equals(tmp.get(i).getId())) {
                                checkedIndex = i;
                            }
                        }
                        if (checkedIndex >= 0) {
                            choiceHospitalPop.setCheckedItem(checkedIndex, true);
                        }
					}else{
						// Later pages are merged with addUniq, and empty pages are skipped.
						if(tmp.size()>0){
                            choiceHospitalPop.addUniq(tmp);
						}
						
					}

					// Only a successful response advances the page, so a failed load-more retries
					// the same page.
					currentPageNum++;
				}
			}
            // Called whether or not the request succeeded, so the popup's refresh or load-more
            // state always ends.
            choiceHospitalPop.setLoadCompleted();

		}

		int totalCount = -1;
	}
}
