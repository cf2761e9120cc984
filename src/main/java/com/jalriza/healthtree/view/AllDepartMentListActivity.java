/*
 * Shows a two-level department picker and opens a follow-up screen for the chosen subdepartment.
 * onCreate reads which flow opened the screen, builds both lists and requests the department tree.
 * When the response arrives, V1DepartmentTask stores the tree in allDept, fills the left list and
 * shows the first department's subdepartments on the right. Tapping a left row swaps the right
 * list to that department's subclasses. Tapping a right row calls goToActivity, which for ZXZJ
 * forwards the whole tree plus both checked positions so the next screen can restore the same
 * selection.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.base.DefultAdapter;
import com.jalriza.healthtree.adapter.base.impl.BaseViewHolder;
import com.jalriza.healthtree.controller.MyVolley;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Department;
import com.jalriza.healthtree.domain.Department2;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllDepartMentListActivity extends BaseActivity {
	
    public static final int ZXZJ = 1;//咨询专家
    public static final int JXWD = 2;
    public static final String key = "key";
	private CNavigationBar actionbar;
	private XListView mMainView, mSecondaryView;
	private static final Object TAG_4_DEPARTMENT = "request_department_tag";
	private DefultAdapter<Department> mDepatAdapter;
	private DefultAdapter<Department2> mDepat2Adapter;
	List<Department> allDept; // 所有科室
	/**
	 * Set from the intent's "key" extra, and chooses the target screen in goToActivity.
	 */
	private int wherefrom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			Intent intent = getIntent();
			// Falls back to ZXZJ when the extra is absent.
			wherefrom = intent.getIntExtra(key, ZXZJ);	
		} catch (Exception e) {}
		
		setContentView(R.layout.activity_alldepartment_list);	
		findViews( );
		configView();
		// Must run after configView, because onResponse writes into the adapters created there.
		sendDepartmentRequest();
	}
	
	private void goToActivity(int whereGo,Department2 d){
		Intent intent = new Intent();
 	    switch (whereGo) {
		case ZXZJ:
			intent.setClass(this, AppointmentActivity.class);
			intent.putExtra("key_all_department", (Serializable)allDept);
			// Checked positions count header rows, so the header count is subtracted to get an
			// index into allDept or its subclasses; with one header, checked position 1 becomes
			// index 0.
			intent.putExtra("key_v1_checked_pos",  mMainView.getCheckedItemPosition() - mMainView.getHeaderViewsCount());
			intent.putExtra("key_v2_checked_pos",  mSecondaryView.getCheckedItemPosition() - mSecondaryView.getHeaderViewsCount());
			intent.putExtra("key_for_title", "咨询专家");
			break;

		default:
			// Any other value, JXWD included, returns without starting anything.
			return;
		}
		
		startActivity(intent);
	}

	private void findViews( ) {
		actionbar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		mMainView = (XListView) findViewById(R.id.left_listview);
		mSecondaryView = (XListView) findViewById(R.id.right_listview);
	}

	private void configView() {		
        mDepatAdapter = new DefultAdapter<Department>(this,R.layout.popup_drop_down_list_item) {
            @Override
            protected void convertBeanToView(BaseViewHolder viewHolder, Department bean) {
                ((TextView)viewHolder.getView(R.id.tv_item1)).setText(bean.getName());
            }
        };
        mDepat2Adapter =new DefultAdapter<Department2>(this,R.layout.popup_drop_down_list_item_secondary) {
            @Override
            protected void convertBeanToView(BaseViewHolder viewHolder, Department2 bean) {
                ((TextView)viewHolder.getView(R.id.tv_item1)).setText(bean.getName());
            }
        };
		mMainView.setAdapter(mDepatAdapter);
		mMainView.setPullLoadEnable(false);
		mMainView.setPullRefreshEnable(false);
		mMainView.setHeaderDividersEnabled(false);
		mSecondaryView.setAdapter(mDepat2Adapter);	
		mSecondaryView.setPullLoadEnable(false);
		mSecondaryView.setPullRefreshEnable(false);
		mSecondaryView.setHeaderDividersEnabled(false);
		mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Department department = (Department)parent.getItemAtPosition(position);
				List<Department2> v2Departments = department.getSubclasses();
				// Replacing the right list, scrolling it to the top and clearing its checks keeps
				// a selection made under the previous department from carrying over.
				mDepat2Adapter.replaceAll(v2Departments);
				mSecondaryView.setSelection(0);
				mSecondaryView.clearChoices();
			}
		});
		mSecondaryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Department2 depat2 = (Department2)parent.getItemAtPosition(position);
				goToActivity(wherefrom, depat2);
			}
		});
	}
    
    private void sendDepartmentRequest() {
        requestFactory.raiseRequest(true, new V1DepartmentTask(), 
                TAG_4_DEPARTMENT,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog also cancels the pending request through its tag.
                MyVolley.cancelAll(TAG_4_DEPARTMENT);
            }
        });
    }

	private class V1DepartmentTask extends BaseHttpTask {
		@Override
		public String getUrl( ) {
			return String.format("https://api.service.example/healthtree-patient/doctorSearch/findDep/%s/%s.json", 0, 0);
		}

		@Override
		public Map<String, ? extends Object> getParam( ) {
			HashMap< String, Object > params = new HashMap< String, Object >( );
			params.put("extra", "-1");
			// The key is a fixed string hashed by DeviceUniqueUtil.strToMD5 and lowercased.
			params.put("key", DeviceUniqueUtil.strToMD5( "API_KEY_SALT_PLACEHOLDER" ).toLowerCase());
			return params;
		}

		@Override
		public void onResponse(Object shs) {
			if (shs instanceof ShsResult) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					// The data is read as a map whose "list" entry is turned back into JSON text
					// so Department.parseList can build the typed list.
					String jsonString = JSON.toJSONString(((Map<?, ?>) result.getData()).get("list"));
					List<Department> tmp = Department.parseList(jsonString);
					allDept = tmp;
					// Checks the first left row, offset by the headers, so the highlighted
					// department matches the subdepartments shown on the right.
					mMainView.setItemChecked(0 + mMainView.getHeaderViewsCount(), true);
					mDepatAdapter.replaceAll(tmp);
					// 默认展示第一个一级科室的二级科室
					if (tmp != null && !tmp.isEmpty())
						mDepat2Adapter.replaceAll(tmp.get(0).getSubclasses());	
				}
			}			
		}
	}
	
}
