/*
 * Lets the user pick a top-level department and then one of its sub-departments, and returns the
 * chosen sub-department to the calling screen. onCreate calls loadData(true), which fills
 * bigDepartmentList, puts a "全部" entry with id "-1" at the head of both lists and selects the
 * first entries. Choosing a different top-level entry in its drop-down calls loadData(false). That
 * either resets the sub-list to "全部" alone, when the "-1" entry is chosen, or fetches the
 * sub-departments for the chosen id. OK returns selectedSmallDepartment under
 * "selected_department", and Cancel returns RESULT_CANCELED.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ConditionData;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.view.fragment.SpinerPopWindow;

import java.util.ArrayList;
import java.util.Map;

public class SelectDepartmentActivity extends BaseActivity {

	private Button btnSelectCityOk, btnSelectCityCancel;
	/** 大科室的textView */
	private TextView tvBigDepartment;
	/** 小科室的textView */
	private TextView tvSmallDepartment;

	/**
	 * Top-level departments, with "全部" at index 0 once the first load has finished.
	 */
	private ArrayList<ConditionData> bigDepartmentList;
	/**
	 * Sub-departments of selectedBigDepartment; every load path leaves at least one entry here.
	 */
	private ArrayList<ConditionData> smallDepartmentList;

	/** 选定的大科室 */
	private ConditionData selectedBigDepartment;
	/** 选定的小科室 */
	private ConditionData selectedSmallDepartment;
	/** 选择大科室的提示窗口 */
	private SpinerPopWindow popWindowBigDepartment;
	/** 选择小科室的提示窗口 */
	private SpinerPopWindow popWindowSmallDepartment;

	private FrameLayout flBigDepartment;
	private FrameLayout flSmallDepartment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_department);
		bigDepartmentList = new ArrayList<ConditionData>();
		smallDepartmentList = new ArrayList<ConditionData>();
		findViews();
		addListener();
		// selectedBigDepartment and selectedSmallDepartment are set only when this request's
		// response arrives.
		loadData(true);
	}

	private void addListener() {
		flBigDepartment.setOnClickListener(listener);
		flSmallDepartment.setOnClickListener(listener);
		btnSelectCityOk.setOnClickListener(listener);
		btnSelectCityCancel.setOnClickListener(listener);
	}

	private void findViews() {
		tvBigDepartment = (TextView) findViewById(R.id.tvBigDepartment);
		tvSmallDepartment = (TextView) findViewById(R.id.tvSmallDepartment);
		flBigDepartment = (FrameLayout) findViewById(R.id.flBigDepartment);
		flSmallDepartment = (FrameLayout) findViewById(R.id.flSmallDepartment);
		btnSelectCityOk = (Button) findViewById(R.id.btnSelectCityOk);
		btnSelectCityCancel = (Button) findViewById(R.id.btnSelectCityCancel);

	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.flBigDepartment:
				// The window is built on the first click and reused on later clicks.
				if (popWindowBigDepartment == null) {
					popWindowBigDepartment = new SpinerPopWindow(SelectDepartmentActivity.this, bigDepartmentList, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
							ConditionData item = bigDepartmentList.get(pos);
							// Only a different id reloads the sub-list; picking the current entry
							// just closes the window.
							if (selectedBigDepartment.getId() != item.getId()) {
								selectedBigDepartment = item;
								tvBigDepartment.setText(selectedBigDepartment.getName());
								popWindowBigDepartment.dismiss();
								// The sub-list and its label are refreshed for the new top-level
								// choice.
								loadData(false);
							} else {
								popWindowBigDepartment.dismiss();
							}
						}
					});
				}
				// The window is sized from the frame at each click, when the frame has been laid
				// out.
				popWindowBigDepartment.setWidth(flBigDepartment.getWidth());
				popWindowBigDepartment.setHeight(flBigDepartment.getWidth());
				popWindowBigDepartment.showAsDropDown(flBigDepartment);
				break;
			case R.id.flSmallDepartment:
				if (popWindowSmallDepartment == null) {
					popWindowSmallDepartment = new SpinerPopWindow(SelectDepartmentActivity.this, smallDepartmentList, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
								ConditionData item = smallDepartmentList.get(pos);
								selectedSmallDepartment = item;
								tvSmallDepartment.setText(selectedSmallDepartment.getName());
								popWindowSmallDepartment.dismiss();
						}
					});
				}
				popWindowSmallDepartment.setWidth(flSmallDepartment.getWidth());
				popWindowSmallDepartment.setHeight(flSmallDepartment.getWidth());
				popWindowSmallDepartment.showAsDropDown(flSmallDepartment);
				break;
			case R.id.btnSelectCityOk:
				//将选择的小科室返回给前一个页面
				Intent intent = new Intent();
				intent.putExtra("selected_department", selectedSmallDepartment);
				SelectDepartmentActivity.this.setResult(RESULT_OK, intent);
				SelectDepartmentActivity.this.finish();
				break;
			case R.id.btnSelectCityCancel:
				SelectDepartmentActivity.this.setResult(RESULT_CANCELED);
				SelectDepartmentActivity.this.finish();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * 加载大科室或小科室的数据
	 */
	private void loadData(final boolean isBigDepartment) {
		// The "-1" id marks the "全部" entry, so no request is made and the sub-list holds only
		// "全部", which becomes selected.
		if(isBigDepartment == false && selectedBigDepartment.getId().equals("-1")){
			smallDepartmentList.clear();
			smallDepartmentList.add(new ConditionData("-1", "全部"));
			selectedSmallDepartment = smallDepartmentList.get(0);
			tvSmallDepartment.setText(selectedSmallDepartment.getName());
			return;
		}
		requestFactory.raiseRequest(this, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet() == true) {
						Object obj = result.getData();
						if (obj instanceof ArrayList) {
							@SuppressWarnings("unchecked")
							ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) obj;
							// The sub-list is cleared on every response, so a top-level load also
							// starts it empty before "全部" is added at 169.
							smallDepartmentList.clear();
							for (Map<String, Object> data : dataList) {
								ConditionData conditionData = new ConditionData();
								// Each entry must carry String values under "id" and "name"; any
								// other type throws ClassCastException.
								conditionData.setId((String) data.get("id"));
								conditionData.setName((String) data.get("name"));
								if (isBigDepartment) {
									bigDepartmentList.add(conditionData);
								} else {
									smallDepartmentList.add(conditionData);
								}
							}
							// For example, a top-level reply of [A, B] gives bigDepartmentList
							// [全部, A, B] and smallDepartmentList [全部], and both labels show 全部.
							if (isBigDepartment) {
								//将"全部"添加进去
								bigDepartmentList.add(0, new ConditionData("-1", "全部"));
								smallDepartmentList.add(0, new ConditionData("-1", "全部"));
								selectedBigDepartment = bigDepartmentList.get(0);
								tvBigDepartment.setText(selectedBigDepartment.getName());
							}
							// A sub-department reply with no entries still gets "全部", so the
							// get(0) below always has an element.
							if (smallDepartmentList.isEmpty()) {
								smallDepartmentList.add(new ConditionData("-1", "全部"));
							}
							selectedSmallDepartment = smallDepartmentList.get(0);
							tvSmallDepartment.setText(selectedSmallDepartment.getName());
						}
					}
				}
			}

			@Override
			public String getUrl() {
				String url;
				if (isBigDepartment) {
					url = "http://api.service.example/healthtree-patient/department/rootdepartments/v2.json";
				} else {
					// The selected top-level id is placed in the path, so id "12" requests
					// .../departments/12.json.
					url = String.format("http://api.service.example/healthtree-patient/department/departments/%s.json", selectedBigDepartment.getId());
				}
				return url;
			}
		});
	}
}
