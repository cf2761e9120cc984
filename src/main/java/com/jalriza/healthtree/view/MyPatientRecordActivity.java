/*
 * Shows the signed-in patient's medical records in a paged pull-to-refresh list, with search, add,
 * open and delete actions. Every load goes through getMedicalRecords, which asks the list endpoint
 * for page currentPage at 20 rows per page and either replaces or appends to the shared
 * medicalRecords list that the adapter renders directly. currentPage, alreadyLoadNum and totalNum
 * together decide whether the list offers another page, and each path that reloads from scratch
 * resets currentPage to 1 first. Tapping a row fetches its details and opens PatientRecordSubmit;
 * the add button opens the same screen with blank content, and a successful return from either
 * reloads the list.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;
import com.jalriza.widgets.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的病历
 */
public class MyPatientRecordActivity extends BaseActivity implements
OnClickListener{
	/**
	 * Backing list shared by reference with the adapter, so changes here show after
	 * notifyDataSetChanged without handing the adapter a new list.
	 */
	private ArrayList<HashMap<String, Object>> medicalRecords = new ArrayList<HashMap<String,Object>>();
	private MyMedicalRecordsAdapter adapter;
	private XListView lvMyRecord;
	private RelativeLayout rlAddRecord;
	/**
	 * One-based page number sent as pageNum; onLoadMore advances it before the request, and a
	 * failed load-more steps it back.
	 */
	private int currentPage= 1;
	private int alreadyLoadNum = 0;
	/**
	 * Total reported by the server's count field, compared with alreadyLoadNum to decide whether
	 * more pages exist.
	 */
	private int totalNum = 0;
	private LinearLayout ivSearchDoc;
	private EditText etSearchDoc;
	private LinearLayout listEmpty;
	private TextView tvDesc;
	private String searchStr;
	/**
	 * Set only by the search button; while false, each list request sends the current search text
	 * and the empty view shows the no-results message.
	 */
	private Boolean isSearchEmpty = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_patient_record);
		findView();
		addListener();
		initData();
        getMedicalRecords(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Reloads from the first page each time the screen returns to the front, so edits made
        // elsewhere appear.
        currentPage = 1;
        getMedicalRecords(true);
	}
	
	private void initData() {
		lvMyRecord.setPullLoadEnable(true);
		lvMyRecord.setPullRefreshEnable(true);
		lvMyRecord.setAutoLoadOnBottom(true);
		adapter = new MyMedicalRecordsAdapter(medicalRecords);
		lvMyRecord.setAdapter(adapter);
	}

	private void addListener() {
		ivSearchDoc.setOnClickListener(this);
		rlAddRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		lvMyRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are the raw maps from the list response, so caseId and caseType are read by
				// key and cast to String.
				HashMap<String, Object> rawData=(HashMap<String, Object>) parent.getItemAtPosition(position);
                getPatientHealthRecordDetails((String)rawData.get("caseId"),(String)rawData.get("caseType"));
			}
		});
		lvMyRecord.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final HashMap<String, Object> rawData = (HashMap<String, Object>) parent.getItemAtPosition(position);
				// caseType "1": record uploaded by a doctor, may not be deleted
				if("1".equals(rawData.get("caseType"))){
					DialogUtils.showDialog(mActivity, "提示","你不能删除医生上传的病历",
							"确定", "取消", null, null);
				}else {
					DialogUtils.showDialog(mActivity, "提示", "你是否要删除选中病历.",
							"确定", "取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Captured per dialog so the delete callback matches the row
									// that was long-pressed, even if the list reloads in between.
									final String caseId = (String) rawData.get("caseId");
									requestFactory.raiseRequest(MyPatientRecordActivity.this, new BaseHttpTask() {
										@Override
										public void onResponse(Object shs) {
											if (shs instanceof ShsResult) {
												ShsResult result = (ShsResult) shs;
												if (result.isRet()) {
													// Removes only the first entry with the deleted
													// caseId for immediate feedback, then refetches page
													// 1 so paging counts match the server again.
													for (int i = 0; i < medicalRecords.size(); i ++) {
														if (caseId.equals(medicalRecords.get(i).get("caseId"))) {
															medicalRecords.remove(i);
															break;
														}
													}
													adapter.notifyDataSetChanged();
													currentPage = 1;
													getMedicalRecords(true);
												}
											}
										}

										@Override
										public String getUrl() {
											return String
													.format("http://api.service.example/healthtree-patient/patient/member/v2/case/del/%s.json",
															caseId);
										}
									});
								}
							}, null);
				}
				// Returning true consumes the long press so it does not also trigger the item
				// click that opens details.
				return true;
			}
		});

		lvMyRecord.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                getMedicalRecords(true);
            }

            @Override
            public void onLoadMore() {
                // Advanced before the request because getParam reads currentPage when the request
                // is built.
                currentPage ++;
                getMedicalRecords(false);
            }
        });

		rlAddRecord.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyPatientRecordActivity.this,PatientRecordSubmit.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("name", getUser_2().getName());
				data.put("content", "");
				data.put("dpid", getUser_2().getId());
				// Flag plus blank content tells the submit screen it is creating a record from
				// this list; request code 0 makes onActivityResult reload on success.
				data.put("isFromRecordList", true);
				intent.putExtra("data", data);
				startActivityForResult(intent, 0);
			}
		});
	}

	private void findView() {
		lvMyRecord = (XListView) findViewById(R.id.lv_my_record);
	    rlAddRecord = (RelativeLayout) findViewById(R.id.rl_my_record);
	    ivSearchDoc = (LinearLayout) findViewById(R.id.ll_search_doc);
	    etSearchDoc = (EditText) findViewById(R.id.et_search_doc);
	    listEmpty = (LinearLayout) findViewById(R.id.llNoRecordList);
		tvDesc = (TextView) findViewById(R.id.tv_addDoctor);
	 }
	
	private void getMedicalRecords( final boolean refresh){
		requestFactory.raiseRequest(this, new BaseHttpTask() {	
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						// A refresh clears old rows only after a successful response, so a failed
						// refresh keeps the rows already shown.
						if (refresh) {
							medicalRecords.clear();
						}
						if (result.getData() instanceof HashMap) {
							HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
							// count must arrive as a numeric string, for example "45"; it is
							// parsed on every successful page.
							totalNum = Integer.parseInt((String)data.get("count"));
							if (data.get("list") instanceof ArrayList) {
								ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) data.get("list");
								medicalRecords.addAll(list);
								MethodUtils.removeRepeat(medicalRecords, new String[]{});
							}
						}
						// Counts rows held after merging, not rows in this page; with count 45 and
						// pagesize 20, two pages give 40 < 45 so more is offered, and a third
						// gives 45 so paging stops.
						alreadyLoadNum = medicalRecords.size();
						if (medicalRecords.size() == 0) {
							lvMyRecord.setEmptyView(listEmpty);
							// Chooses between the no-records prompt and the no-search-results
							// prompt.
							if(isSearchEmpty){
								tvDesc.setText("您还没有病历，添加病历后，医生可以更好的帮助您");
							}else{
								tvDesc.setText("你好，没有搜索到您要找的内容，请重新查找。");
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
                // A failed load-more undoes the earlier increment, for example page 2 failing
                // returns currentPage to 1 so the next pull asks for page 2 again; refreshes
                // already use page 1.
                if (!refresh && !(shs instanceof ShsResult && ((ShsResult) shs).isRet())) {
                    currentPage --;
                }
                // Stops both the header and footer spinners whatever the outcome, since either
                // gesture may have started this request.
                onLoadCompleted();
                if(alreadyLoadNum <totalNum){
                    lvMyRecord.setHasMore(true);
                }else{
                    lvMyRecord.setHasMore(false);
                }
			}
			
			@Override
			public String getUrl() {
			    return "http://api.service.example/healthtree-patient/patient/member/v2/case/getList.json";
			}
			
			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("pageNum", String.valueOf(currentPage));
				params.put("pagesize", "20");
				// The text is re-read for every request, so after one search, later refreshes and
				// load-mores use whatever the field holds then.
				searchStr = etSearchDoc.getText().toString().trim();
				if(!isSearchEmpty){
					params.put("searchStr", searchStr);
				}
				return params;
			}
		});
	}

    private void onLoadCompleted(){
        lvMyRecord.stopRefresh();
        lvMyRecord.stopLoadMore();
    }

	class MyMedicalRecordsAdapter extends BaseAdapter{
		private ArrayList<HashMap<String, Object>> mediacalRecords;
		
		public MyMedicalRecordsAdapter(ArrayList<HashMap<String, Object>> mediacalRecords) {
			this.mediacalRecords = mediacalRecords;
		}
		@Override
		public int getCount() {
			return mediacalRecords.size();
		}
		@Override
		public Object getItem(int position) {
			return mediacalRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int index, View contentView, ViewGroup viewGroup) {
			Holder holder =null;
			if(contentView==null){
				 holder = new Holder();
				contentView = LayoutInflater.from(
						MyPatientRecordActivity.this).inflate(
								R.layout.item_my_mdia_record, null);
				holder.tvDiagnose = (TextView) contentView
						.findViewById(R.id.tvDiagnose);
				holder.tvDiagnoseTime = (TextView) contentView
						.findViewById(R.id.tvDiagnoseTime);
				holder.tvSubmitStyle = (TextView) contentView.findViewById(R.id.tv_submitStyle);
				contentView.setTag(holder);
			}else{
				holder = (Holder) contentView.getTag();
			}
			// Values are read as strings, matching how ctime, content and caseType are shown as
			// text.
			HashMap<String, String> rawData = (HashMap<String, String>) getItem(index);
			if(!TextUtils.isEmpty(rawData.get("content"))){
				holder.tvDiagnose.setText(Html.fromHtml("<font color='#0099CC'>病历描述：</font>" + rawData.get("content")));
			}else{
				holder.tvDiagnose.setText("");
			}
			if(!TextUtils.isEmpty(rawData.get("ctime"))){
				holder.tvDiagnoseTime.setText(rawData.get("ctime") + " 记录");
			}else{
				holder.tvDiagnoseTime.setText("");
			}
			if(!TextUtils.isEmpty(rawData.get("caseType"))){
				// caseType "1" shows the uploading doctor's name; any other non-empty type is
				// labelled as uploaded by the patient.
				if("1".equals(rawData.get("caseType"))){
					holder.tvSubmitStyle.setText(rawData.get("doctorName") +"上传");
				}else{
					holder.tvSubmitStyle.setText("本人上传");
				}

			}
			return contentView;
		}
		class Holder{
			TextView tvDiagnose;
			TextView tvDiagnoseTime;
			TextView tvSubmitStyle;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the add screen and the detail screen are opened with request code 0, so saving in
		// either triggers a reload from page 1.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK){
			currentPage = 1;
			getMedicalRecords(true);
		}
	}
	
	private void getPatientHealthRecordDetails(final String caseId,final String caseType){
        requestFactory.raiseRequest(this, new BaseHttpTask() {			
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						// Adds the patient name, the list-origin flag and the row's caseType to
						// the detail map before passing it to the submit screen, since the
						// long-press rule and the label depend on caseType.
						HashMap<String, Object> data =(HashMap<String, Object>) result.getData();
                        data.put("name",getUser_2().getName());
                        data.put("isFromRecordList",true);
						data.put("caseType",caseType);
                        Intent intent = new Intent(MyPatientRecordActivity.this,PatientRecordSubmit.class);
                        intent.putExtra("data", data);
                        startActivityForResult(intent,0);
					}
				}
			}			
			
			@Override
			public String getUrl() {
				return String.format("http://api.service.example/healthtree-patient/patient/member/v2/case/info/%s.json",caseId);
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_search_doc:
			// Recomputed on each press; an empty field shows a toast and leaves the current list
			// and paging untouched.
			isSearchEmpty = TextUtils.isEmpty(etSearchDoc.getText().toString().trim());
			if(isSearchEmpty){
				toast("搜索内容不能为空");
			}else{
				currentPage = 1;
				getMedicalRecords(true);
			}
			break;

		default:
			break;
		}
		
	}
}
