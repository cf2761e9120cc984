/*
 * Shows one doctor's details and lets the user give a star rating, tick any of eight preset issue
 * boxes and type a comment, then posts the evaluation and returns RESULT_OK on success. onCreate
 * binds all views through autoLoad_activity_evaluation_release, which also defaults the rating to
 * five and wires the listeners, and only then fills the doctor fields from the intent map. Each
 * issue checkbox adds or removes its fixed id in issueIdList, which the submit click joins into a
 * comma-separated string before sendEvaluationToServer builds the request.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EvaluationReleaseActivity extends BaseActivity {
	private LinearLayout ll_top;
	private CNavigationBar cnb_titlebar;
	private CircleImageView ivDocPhoto;
	private LinearLayout ll_top_list;
	private TextView tvDocName;
	private TextView tvDocProfessional;	
	private ImageView ivRegDoc;
	private TextView tvDepartment;
	private TextView tvDocHospital;
	private TextView text_hide;
	private RatingBar rbStar;
	private CheckBox cbEvaRele1, cbEvaRele2, cbEvaRele3, cbEvaRele4, cbEvaRele5, cbEvaRele6, cbEvaRele7, cbEvaRele8;
	private EditText etCause;
	private Button btnSubmit;
	/**
	 * Doctor id from the intent's docId extra, sent as doctorId; it is read apart from the display
	 * map.
	 */
	private String dId;//点哪一个医生
	/**
	 * Ids of the ticked issue boxes, in the order they were ticked; the eight checkbox listeners
	 * are the only code that changes it.
	 */
	private ArrayList<String> issueIdList = new ArrayList<String>();
	
	/**
	 * Display-only doctor details; when the extra is missing the header fields are left as the
	 * layout defines them.
	 */
	private HashMap<String, Object> data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluation_release);
		// Views must be bound before the intent data is written into them below.
		autoLoad_activity_evaluation_release();
		data = (HashMap<String, Object>) getIntent().getSerializableExtra("datainfolist");
		dId = getIntent().getStringExtra("docId");
		if(data != null){
			ImageUtils.loadImage((String)data.get("portrait"), ivDocPhoto);
			tvDocName.setText((String)data.get("name"));
			tvDocProfessional.setText((String)data.get("professional"));
			tvDepartment.setText((String) data.get("departmentDetail"));
			tvDocHospital.setText((String) data.get("hospital"));
		}
	}
	
	/**
	 * 初始化各种控件
	 */
	public void autoLoad_activity_evaluation_release(){
		ll_top = (LinearLayout) findViewById(R.id.ll_top);
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		ivDocPhoto = (CircleImageView) findViewById(R.id.ivDocPhoto);
		ll_top_list = (LinearLayout) findViewById(R.id.ll_top_list);
		tvDocName = (TextView) findViewById(R.id.tvDocName);
		tvDocProfessional = (TextView) findViewById(R.id.tvDocProfessional);
		ivRegDoc = (ImageView) findViewById(R.id.ivRegDoc);
		tvDepartment = (TextView) findViewById(R.id.tvDepartment);
		tvDocHospital = (TextView) findViewById(R.id.tvDocHospital);
		text_hide = (TextView) findViewById(R.id.text_hide);
		rbStar = (RatingBar) findViewById(R.id.rbStar);
		cbEvaRele1 = (CheckBox) findViewById(R.id.cbEvaRele1);
		cbEvaRele2 = (CheckBox) findViewById(R.id.cbEvaRele2);
		cbEvaRele3 = (CheckBox) findViewById(R.id.cbEvaRele3);
		cbEvaRele4 = (CheckBox) findViewById(R.id.cbEvaRele4);
		cbEvaRele5 = (CheckBox) findViewById(R.id.cbEvaRele5);
		cbEvaRele6 = (CheckBox) findViewById(R.id.cbEvaRele6);
		cbEvaRele7 = (CheckBox) findViewById(R.id.cbEvaRele7);
		cbEvaRele8 = (CheckBox) findViewById(R.id.cbEvaRele8);
		etCause = (EditText) findViewById(R.id.etCause);
		// The submit button is the view with id btnLogIn in this layout.
		btnSubmit = (Button) findViewById(R.id.btnLogIn);
		
		//设置按钮监听
		rbStar.setRating(5);
		setOnClickListener();
	}

	/**
	 *设置按钮监听 
	 */
	private void setOnClickListener(){
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StringBuffer cIdsSB = new StringBuffer();
				String cIds ="";
				// Ticking 3 then 1 gives "3,1,"; the trailing comma is cut below to give "3,1".
				for(int i=0;i<issueIdList.size();i++){
					Log.i("111111", issueIdList.get(i));
					cIdsSB.append(issueIdList.get(i));
					cIdsSB.append(",");
				}
				// With no box ticked the buffer is empty and cIds stays "", so the request still
				// goes out with empty contentIds.
				if(cIdsSB.length()>1&&issueIdList.size()>0){
					cIds = cIdsSB.toString().substring(0, cIdsSB.length()-1);
				} 
				// The listener below only lifts user changes, so this check still blocks a rating
				// under one that reached the bar another way.
				if(rbStar.getRating() < 1) {
					toast(R.string.evaluate_no_rating_waring);
					return;
				}
				sendEvaluationToServer(rbStar.getRating(), cIds);
			}
		});
		
		//设置点击星星最小值为1
		rbStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
				// A user tap or drag below one star is pushed back to one; this setRating call
				// reports fromUser as false, so it does not loop.
				if(fromUser && rating < 1) ratingBar.setRating(1);
			}
		});
		
		// Each of the eight boxes follows this pattern with its own id "1" to "8"; remove(Object)
		// drops the matching string by equals, so unticking works whatever the tick order.
		cbEvaRele1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					issueIdList.add("1");
				}else {
					issueIdList.remove("1");
				}
			}
		});
		
		cbEvaRele2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							issueIdList.add("2");
						}else {
							issueIdList.remove("2");
						}
					}
				});	
		
		cbEvaRele3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							issueIdList.add("3");
						}else {
							issueIdList.remove("3");
						}
					}
				});	
		
		cbEvaRele4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							issueIdList.add("4");
						}else {
							issueIdList.remove("4");
						}
					}
				});	
		
		cbEvaRele5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							issueIdList.add("5");
						}else {
							issueIdList.remove("5");
						}
					}
				});	
		
		cbEvaRele6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							issueIdList.add("6");
						}else {
							issueIdList.remove("6");
						}
					}
				});	
		
		cbEvaRele7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							issueIdList.add("7");
						}else {
							issueIdList.remove("7");
						}
					}
				});	
		
		cbEvaRele8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							issueIdList.add("8");
						}else {
							issueIdList.remove("8");
						}
					}
				});	
	}
	
	/**
	 * grade and contentIds are final so the anonymous task can read them when it builds its
	 * parameters.
	 */
	private void sendEvaluationToServer(final float grade, final String contentIds) {
		requestFactory.raiseRequest(new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						// On success the server's data is shown, RESULT_OK tells the caller the
						// evaluation went through, and the screen closes; a failed or
						// non-ShsResult response leaves the screen open with no message.
						EvaluationReleaseActivity.this.toast(result.getData());
						EvaluationReleaseActivity.this.setResult(RESULT_OK);
						EvaluationReleaseActivity.this.finish();
					}
				}
			}
			
			@Override
			public String getUrl() {
				return ConstantsValue.EVALUATE_DOCTOR_V3;
			}
			

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("doctorId", dId);
				// The float is sent as text, so five stars becomes "5.0".
				params.put("star", String.valueOf(grade));
				// The comment is read when the parameters are built and sent as typed, without
				// trimming.
				params.put("comment", etCause.getText().toString());
				params.put("contentIds", contentIds);
				return params;
			}
		});
	}
}
