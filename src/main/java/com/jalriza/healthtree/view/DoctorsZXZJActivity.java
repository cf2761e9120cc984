/*
 * Lists the doctors of one first-level department, passed in under KEY_DEPARTMENT, through a
 * DoctorListFragment that this activity creates and attaches. On start it also fetches that
 * department's second-level departments into mV2DepartmentList and the FlowLayoutDialog. Tapping
 * the title bar item toggles the dialog, and it fetches first if the list is still empty. Picking
 * a sub-department sends both department ids to the fragment as a new query and retitles the bar.
 * The dialog is closed whenever the activity resumes.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Department;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.view.fragment.DoctorListFragment;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.FlowLayoutDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 该类为 找名医 的 专项专家 Doctors 界面，展示数据由 DoctorListFragment提供 */
public class DoctorsZXZJActivity extends BaseActivity {

	public static final String KEY_DEPARTMENT = "key_department";// 接收provider界面的一级科室的传值 key
	/** 页面顶部导航条 */
	private CNavigationBar mTitleBar;
	/** 页面主体的list界面 (Fragment) */
	private DoctorListFragment docFrag;
	/** 医生 二级科 分类 Pop 窗口 */
	private FlowLayoutDialog mFlowDialog;
	/** 医生 二级科 列表 */
	private List<Department> mV2DepartmentList = new ArrayList<Department>();
	/** 接收一级科室Department (在provider界面点击进入时传值) */
	private Department mV1Department = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxzj_doctors_list_layout);
		// A missing or wrong-typed extra leaves mV1Department null. In that case no
		// sub-departments are requested and the fragment gets no arguments.
		try {
			//接收一级科室Data
			mV1Department = (Department) getIntent().getSerializableExtra(KEY_DEPARTMENT);
		} catch (Exception e) {
		}
		initViews();
		//获取二级科目
		getV2DepartmentData(false);
	}

	/** 获取二级科目 */
	private void getV2DepartmentData(boolean showPopup) {
		// With no first-level department there is nothing to request, so a title-bar tap on an
		// empty list shows nothing.
		if (mV1Department != null) {
			requestFactory.raiseRequest(mActivity, new SecondDepartmentTask(mV1Department.getId(), showPopup));
		}
	}

	/** 初始化相关控件 */
	private void initViews() {
		mFlowDialog = new FlowLayoutDialog(this);
		//设置 二级科室的点击监听
		mFlowDialog.setOnItemCheckedListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each option view in the dialog carries its Department as its tag.
				Department v2Department = (Department) group.findViewById(checkedId).getTag();

				Map<String, String> params = new HashMap<String, String>();
				params.put("departmentId", mV1Department.getId());
				params.put("departmentDetailId", v2Department.getId());
				docFrag.refreshWithParams(params);
				// An id of -1 selects the whole first-level department, so the title uses that
				// department's name.
				if (Integer.valueOf(v2Department.getId()).intValue() == -1) {// 全部数据
					setTitle(mV1Department.getName());
				} else {
					setTitle(v2Department.getName());
				}
			}
		});
		//导航条 初始化,以及添加二级科室弹窗监听
		mTitleBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		if (mV1Department != null && !TextUtils.isEmpty(mV1Department.getName())) {
			mTitleBar.setCenterText(mV1Department.getName());
		}
		// The tap closes the dialog if it is showing. Otherwise it fetches sub-departments with
		// showPopup true when none are loaded yet, or shows the ones already loaded.
		mTitleBar.setOnItemclickListner(3, 2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFlowDialog != null && mFlowDialog.isShowing()) {
					closePopupMenu();
				} else {
					if (mV2DepartmentList.size() == 0) {
						getV2DepartmentData(true);// 获取二级科目分类
					} else {
						showPopupMenu();
					}
				}
			}
		});
		//创建列表 Fragment
		docFrag = new DoctorListFragment();
		//设置参数
		if (mV1Department != null) {
			Bundle args = new Bundle();
			Map<String, String> params = new HashMap<String, String>();
			params.put("departmentId", mV1Department.getId());
			// Stored under key_params as the fragment's starting query. Only departmentId is set,
			// so no sub-department is chosen yet.
			args.putSerializable("key_params", (Serializable) params);
			docFrag.setArguments(args);
		}
		//设置子项点击监听
		docFrag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Doctor doc = (Doctor) parent.getAdapter().getItem(position);
				gotoDocDetail(doc.getId());
			}
		});
		//Fragment 设置到Activity控件容器
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.container, docFrag);
		trans.commit();
	}

	/** 设置导航条的标题 */
	private void setTitle(String title) {
		// An empty title falls back to the first-level department's name.
		mTitleBar.setCenterText(TextUtils.isEmpty(title) ? mV1Department.getName() : title);
	}

	/** 跳转到医生详情页 */
	private void gotoDocDetail(String docId) {
		Intent it = new Intent(this, DoctorDetailsActivity.class);
		// String.valueOf turns a null id into the text "null" rather than a null extra.
		it.putExtra("docId", String.valueOf(docId));
		startActivity(it);
	}

	private void showPopupMenu() {

		if (mFlowDialog == null) {
			mFlowDialog = new FlowLayoutDialog(this);
		}
		mFlowDialog.show();
	}

	private void closePopupMenu() {
		if (mFlowDialog != null && mFlowDialog.isShowing()) {
			mFlowDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closing on resume means that returning from a doctor's detail page never finds the
		// dialog still open.
		closePopupMenu();
	}

	/** 获取二级科室请求任务  */
	public class SecondDepartmentTask extends BaseHttpTask {
		/**
		 * True only when a user's tap triggered the fetch. The fetch from onCreate fills the
		 * dialog without opening it.
		 */
		boolean okShowPopup = false;
		String pid;

		public SecondDepartmentTask(String pid, boolean showPopup) {
			this.pid = pid;
			okShowPopup = showPopup;
		}

		@Override
		public String getUrl() {
			// pid is given a "v2/" prefix to form the last path segment.
			return String.format("http://api.clinic.example/healthtree-patient/department/departments/%s.json", "v2/" + pid);// 获取v2的接口
		}

		@Override
		public Map<String, ? extends Object> getParam() {
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("extra", "-1");
			// The key is the lower-cased MD5 result from DeviceUniqueUtil of a fixed prefix joined
			// with pid.
			p.put("key", DeviceUniqueUtil.strToMD5("YOUR_API_SALT" + pid).toLowerCase());
			return p;
		}

		@Override
		@SuppressLint("NewApi")
		public void onResponse(Object tag) {

			if (tag instanceof ShsResult) {
				ShsResult shsr = (ShsResult) tag;
				if (shsr.isRet()) {
					ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) shsr.getData();
					//FastJson 转换 二级科目
					String dataStr = JSON.toJSONString(data);
					List<Department> result = (ArrayList<Department>) JSON.parseArray(dataStr, Department.class);

					// Replacing the list rather than appending keeps repeated fetches from
					// duplicating options.
					mV2DepartmentList.clear();
					mV2DepartmentList.addAll(result);
					// 更新 V2 科目数据
					mFlowDialog.updateFlowItem(mV2DepartmentList);
					if (okShowPopup)
						showPopupMenu();
				}
			}
		}
	}
}
