/*
 * Shows one consultation passed in the "data" extra and lets the user cancel it. onCreate finishes
 * at once when the extra is missing. Otherwise it binds the views, and initViewData chooses the
 * bottom bar and hint from opcStatus and fills in the fields. Pressing fq sends status 3 through
 * changeStatus. On success it sets RESULT_OK and finishes, which makes the list screen reload page
 * 1.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CLayoutTwoTextNext;
import com.jalriza.healthtree.widget.CircleImageView;

import java.io.Serializable;
import java.util.HashMap;

public class OrderConsultInfoActivity extends BaseActivity implements View.OnClickListener{
	
	private CLayoutTwoTextNext timeView;
	private CLayoutTwoTextNext numberView;
	private CLayoutTwoTextNext message;
	private CircleImageView photoImage;
	private TextView department_info;
	private TextView department;
	private TextView docName;
	private TextView bottom_ts;
	private TextView online_time;
	private LinearLayout ll_bottom;
	private Button fq;
	/**
	 * Detail fields merged with the list row, including the "time" key that the list adapter
	 * computed.
	 */
	private HashMap<String, String> data = null;
	
	/**
	 * Filled from opcId in initViewData and used by the cancel request.
	 */
	String id = ""; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only printed, which can leave the screen partly bound.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.order_consult_info);
			
			Serializable ob = getIntent().getSerializableExtra("data");
			if(ob == null)
				finish();
			else
			{
			
				data = (HashMap<String, String>) ob;
				
				timeView = (CLayoutTwoTextNext)findViewById(R.id.phone_time);
				numberView = (CLayoutTwoTextNext)findViewById(R.id.phone_number);
				message = (CLayoutTwoTextNext)findViewById(R.id.message);
				photoImage = (CircleImageView)findViewById(R.id.doc_photo);
				timeView.setNextImageGone(false);
				docName = (TextView)findViewById(R.id.online_docName);
				department = (TextView)findViewById(R.id.online_department);
				department_info = (TextView)findViewById(R.id.online_department_info);
				online_time = (TextView)findViewById(R.id.online_time);
				ll_bottom = (LinearLayout)findViewById(R.id.ll_bottom);
				bottom_ts = (TextView)findViewById(R.id.bottom_ts);
				fq = (Button)findViewById(R.id.botton_button_fq);
				fq.setOnClickListener(this);
				
				message.setVisibility(View.VISIBLE);
				timeView.setNextImageGone(true);
				numberView.setNextImageGone(true);
				message.setNextImageGone(true);
				
				initViewData();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViewData()
	{
		// A missing or empty opcStatus keeps -1, so the default branch leaves the bottom views as
		// the layout defines them.
		int status = -1;
		
		Object ob = data.get("opcStatus");
		if(ob != null && !ob.equals(""))
		{
			status = Integer.valueOf(data.get("opcStatus") + "");
		}
		switch (status) {
		case 0:
			ll_bottom.setVisibility(View.GONE);
			bottom_ts.setVisibility(View.VISIBLE);
			bottom_ts.setText(getString(R.string.consult_status_0));
			break;
		case 1:
			ll_bottom.setVisibility(View.GONE);
			bottom_ts.setVisibility(View.VISIBLE);
			bottom_ts.setText(getString(R.string.consult_status_1));
			break;
		case 2:
			// For status 2, when DateUtils.isTimeout returns true for this time, the bar stays
			// visible with a hint but fq is disabled; otherwise the bar is shown without a hint.
			String time = data.get("time");
			
			if(DateUtils.isTimeout(time)){
				ll_bottom.setVisibility(View.VISIBLE);
				bottom_ts.setVisibility(View.VISIBLE);
				bottom_ts.setText(getString(R.string.consult_status_2));
				fq.setEnabled(false);
			}
			else{
				ll_bottom.setVisibility(View.VISIBLE);
				bottom_ts.setVisibility(View.GONE);
			}
			break;
		case 3:
			ll_bottom.setVisibility(View.GONE);
			bottom_ts.setVisibility(View.VISIBLE);
			bottom_ts.setText(getString(R.string.consult_status_3));
			break;
		case 4:
			ll_bottom.setVisibility(View.GONE);
			bottom_ts.setVisibility(View.VISIBLE);
			bottom_ts.setText(getString(R.string.consult_status_4));
			break;
		default:
			break;
		}
		
		ImageUtils.loadImage(data.get("opcPortrait") + "", photoImage);
		// String concatenation turns a missing opcId into the text "null".
		id = data.get("opcId") + "";
		timeView.setRightText(DateUtils.date2String(MethodUtils.getValueFormMap(data, "time", ""), "yyyy-MM-dd HH:mm", "MM-dd HH:mm"));
		numberView.setRightText(MethodUtils.getValueFormMap(data, "opcMobile", ""));
		message.setRightText(MethodUtils.getValueFormMap(data, "opcLeaveMsg", ""));
		docName.setText(data.get("opcName") + "");
		department.setText(data.get("opcDepartment") + "");
		department_info.setText(data.get("opcDepartment") + " " + data.get("opcDepartmentDetail"));
		online_time.setText(DateUtils.getDateTsStr(data.get("time"), "yyyy-MM-dd HH:mm"));
	}
	
	/**
	 * The id and new status go into the URL path; the result only matters when isRet is true.
	 */
	private void changeStatus(String id, String status){
		requestFactory.raiseRequest(this, new BaseHttpTask() {
			
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				if(result.isRet()){
					toast("状态已修改");
					// RESULT_OK is what makes OrderConsultActivity reload its list.
					setResult(RESULT_OK);
					finish();
				}
			}
			
			@Override
			public String getUrl() {
				return String.format("https://api.consult.example/healthtree-patient/appointment/diagnosis/status/change/%s/%s.json", id, status);	
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(fq == v)
		{
			// Status "3" is the id that the list screen's statusMap labels as 用户取消.
			changeStatus(id, "3");
		}
	}

}
