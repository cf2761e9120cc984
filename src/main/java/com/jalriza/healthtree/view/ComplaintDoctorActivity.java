/*
 * Lets the user file a complaint against a doctor. The doctor's name and id and a tId value come
 * from intent extras. The reasons come from the conntentrs_list string array; each is wrapped in a
 * ContentrsBean with a 1-based id and shown in a grid through ContentrsAdapter. submit requires a
 * doctor id and at least one checked reason, joins the checked reason names with commas, and posts
 * them with the typed note to GET_COMPLAINT_SENDCOMPLAINT_URL. A successful result shows a toast
 * and closes the screen.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.ContentrsAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ContentrsBean;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ComplaintDoctorActivity extends  BaseActivity{

	private NoScrollGridView commetnGridview;
	private ContentrsAdapter adapter;
	private EditText editCause;
	private Button btnSubmit;
	private TextView tvDocName;
	private ArrayList<ContentrsBean> optionList = new ArrayList<ContentrsBean>();
	private String infoStr="";//选中的投诉理由
	private String docName,docId,tId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tId = getIntent().getStringExtra("tId");
		docName = getIntent().getStringExtra("docName");
		docId = getIntent().getStringExtra("docId");
		setContentView(R.layout.activity_complaint_docror);
		// The reasons must be loaded before findView so that the adapter is created over a filled
		// optionList.
		addLocalData();
		findView();
	}
	
	
	private void addLocalData(){
		optionList.clear();
		String[] commeInfoList = getResources().getStringArray(R.array.conntentrs_list);
		for (int i = 0; i < commeInfoList.length; i++) {
			// Ids are the array position plus one, so the third entry gets "3"; submit sends the
			// names, not these ids.
			ContentrsBean ct = new ContentrsBean(i+1+"",commeInfoList[i]);
			optionList.add(ct);
		}
		
	}
	
	
	public void findView(){
		commetnGridview = (NoScrollGridView) findViewById(R.id.commetnGridview);
		editCause = (EditText) findViewById(R.id.editCause);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		
		tvDocName = (TextView) findViewById(R.id.tvDocName);
		tvDocName.setText(docName);
		
		adapter = new ContentrsAdapter(this, optionList);
		
		commetnGridview.setAdapter(adapter);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	private void submit(){
		String upInfo="";
		// The note is declared final so the request object can capture it, and an empty note is
		// still sent as an empty string.
		final String CauseStr = editCause.getText().toString().trim();
		
		if(TextUtils.isEmpty(docId)){
			toast("请选择您要投诉的医生");	
			return;
		}
		
		// The checked flag is read from the same optionList instance that the grid adapter was
		// given. Each checked name is appended with a trailing comma, so checking "A" and "C"
		// gives "A,C,".
		for (int i = 0; i < optionList.size(); i++) {
			if(optionList.get(i).isIscheck()){
				upInfo+=optionList.get(i).getName()+",";
			}	
		}
		// Each appended name adds its own comma, so any selection passes the length test unless
		// the only checked names are empty, which leaves "," and is rejected. The substring then
		// drops the final comma, turning "A,C," into "A,C".
		if(!TextUtils.isEmpty(upInfo)&&upInfo.length()>1){
			
			infoStr = upInfo.substring(0, upInfo.length()-1);
		}else{
			Toast.makeText(this, "请选择投诉的理由！", Toast.LENGTH_LONG).show();
			return;
		}
		
		// infoStr is a field read when getParam runs, so the request carries the reasons joined
		// just above.
		requestFactory.raiseRequest(ComplaintDoctorActivity.this, new BaseHttpTask(){

			@Override
			public String getUrl() {
				return ConstantsValue.GET_COMPLAINT_SENDCOMPLAINT_URL;
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> param  = new HashMap<String, String>();
				//投诉类型
				param.put("complaintType", "1");
				// The complaint id is the tId extra passed to this screen, and it is sent even
				// when that extra is absent.
				param.put("complaintId", tId);
				//投诉内容
				param.put("sysContentId", infoStr);
				//投诉对象id
				param.put("defendantId", docId);
				//备注
				param.put("content", CauseStr);
				return param;
			}

			@Override
			public void onResponse(Object shs) {
				// When the result is missing or its flag is false, nothing is shown and the screen
				// stays open.
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						toast("投诉成功");
						finish();
					}
				}
			}
			
		});
	}
}
