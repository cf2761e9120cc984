/*
 * Lets the user pick one doctor from a list passed in the launching intent, tick one or more
 * preset reasons and add free text, then posts a complaint and closes on success. onCreate reads
 * the intent and builds the reason list from a string-array resource. findView then binds the
 * reason grid, the submit button and one checkbox row per doctor. The doctor checkboxes share
 * cbList and the isUserOp flag so that only one stays checked, and the checked row's id is kept in
 * docId for submit to read.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.ContentrsAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ContentrsBean;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.widget.CircleImageView;
import com.jalriza.healthtree.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ComplaintDoctorGroupActivity extends BaseActivity {
	
	private LinearLayout LvDoctorInfo;
	
	private NoScrollGridView commetnGridview;
	private EditText editCause;
	private Button btnSubmit;
	/**
	 * Reason options, filled from resources before the adapter is built; submit reads each
	 * option's isIscheck state from here.
	 */
	private ArrayList<ContentrsBean> optionList = new ArrayList<ContentrsBean>();
	private ContentrsAdapter adapter;
	/**
	 * One checkbox per doctor row, in data order; changerView walks it to enforce single
	 * selection.
	 */
	private ArrayList<CheckBox> cbList;
	private ArrayList<HashMap<String, Object>> data;
	private String docId, tId;
	/**
	 * While false, the doctor checkbox listeners ignore changes; setCheckButton clears it around
	 * programmatic setChecked calls so they neither change docId nor re-enter changerView.
	 */
	boolean isUserOp = true;
	private String infoStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint_docror_group);
		data = (ArrayList<HashMap<String, Object>>)getIntent().getSerializableExtra("data");
		tId = getIntent().getStringExtra("tid");
		// Without the doctor list there is nothing to show, so the screen closes before
		// addLocalData and findView touch data.
		if(data == null) {finish(); return;}
		addLocalData();
		findView();
	}
	/**
	 * 初始化投诉评价理由
	 */
	private void addLocalData() {
		optionList.clear();
		String[] commeInfoList = getResources().getStringArray(R.array.conntentrs_list);
		for(int i =0;i<commeInfoList.length;i++){
			// (i+1)+"" gives ids "1", "2", ... matching each array entry's position counted from
			// one.
			ContentrsBean ct = new ContentrsBean( i+1+"" , commeInfoList[i]);
			optionList.add(ct);
		}
	}
	public void findView(){
		LvDoctorInfo = (LinearLayout) findViewById(R.id.LvDoctorInfo);
		commetnGridview = (NoScrollGridView) findViewById(R.id.commetnGridview);
		editCause = (EditText) findViewById(R.id.editCause);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		
		adapter = new ContentrsAdapter(ComplaintDoctorGroupActivity.this, optionList);
		commetnGridview.setAdapter(adapter);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		inListViewData();
	}
	private void inListViewData() {
		cbList = new ArrayList<CheckBox>();
		LvDoctorInfo.removeAllViews();
		cbList.clear();
		for(final HashMap<String, Object> dataItem : data) {
			View item = getLayoutInflater().inflate(R.layout.complaint_docror_item, null);
			CircleImageView ivDocPhoto = (CircleImageView) item.findViewById(R.id.ivDocPhoto);
			TextView tvDocName = (TextView) item.findViewById(R.id.tvDocName);
			CheckBox cbSelect = (CheckBox) item.findViewById(R.id.cbSelect);
			ImageUtils.loadImage(ivDocPhoto, (String)dataItem.get("portrait"), R.drawable.doctor);
			tvDocName.setText((String)dataItem.get("name"));
			cbList.add(cbSelect);
			cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// A user tick makes this row the only checked one and records its id; a user
					// untick clears docId, so submit then asks for a doctor again.
					if(isUserOp) {
						if(isChecked) {
							changerView((CheckBox) buttonView);
							docId = (String) dataItem.get("id");
						} else {
							docId = "";
						}
						
					}
				}
			});
			LvDoctorInfo.addView(item);
		}
	}
	/**
	 * 防止选择是死循环
	 * @param cb
	 * @param check
	 */
	private void setCheckButton(CheckBox cb,boolean check) {
		isUserOp = false;
		cb.setChecked(check);
		isUserOp = true;
	}
	/**
	 * 选中当前复选框，取消其他复选框
	 * @param checkBox
	 */
	private void changerView(CheckBox checkBox) {
		if(cbList != null){
			for(int i = 0;i<cbList.size();i++){
				// Compared by reference, since each row owns its own CheckBox instance.
				if(cbList.get(i) != checkBox){
					setCheckButton(cbList.get(i), false);
				} else {
					setCheckButton(cbList.get(i), true);
				}
			}
		}else
			return;
	}
	/**
	 * 提交投诉
	 */
	private void submit() {
		String upInfo = "";
		final String CauseStr = editCause.getText().toString().trim();
		if(TextUtils.isEmpty(docId)) {
			toast("请选择您要投诉的医生");
			return;
		}
		// Joins the names, not ids, of ticked options with a trailing comma, e.g. names A and B
		// give "A,B,".
		for(int i = 0;i<optionList.size();i++){
			if(optionList.get(i).isIscheck()){
				upInfo = upInfo + optionList.get(i).getName() +",";
			}
		}
		// An empty string means nothing was ticked; a lone "," from a single empty name is also
		// rejected by the length check.
		if(TextUtils.isEmpty(upInfo) || upInfo.length()<=1){
			Toast.makeText(ComplaintDoctorGroupActivity.this, "请选择投诉的理由！", Toast.LENGTH_LONG).show();
			return ;
		}
		// Drops the trailing comma, so "A,B," becomes "A,B"; kept in a field so getParam can read
		// it when the request is built.
		infoStr = upInfo.substring(0, upInfo.length()-1);
		requestFactory.raiseRequest(this, new BaseHttpTask() {
			
			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if(result.isRet()) {
						toast("投诉成功");
						finish();
					}
				}
				
			}
			
			@Override
			public String getUrl() {
				return ConstantsValue.GET_COMPLAINT_SENDCOMPLAINT_URL;
			}
			
			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> param = new HashMap<String, String>();
				// Complaint type "2" is a fixed value; the other fields come from the intent's
				// tid, the joined reason names, the chosen doctor and the trimmed free text.
				param.put("complaintType", "2");
				param.put("complaintId", tId);
				param.put("sysContentId", infoStr);
				param.put("defendantId", docId);
				param.put("content", CauseStr);
				return param;
			}
		});
	}
}
