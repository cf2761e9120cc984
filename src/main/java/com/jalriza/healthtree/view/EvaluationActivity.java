/*
 * Lets the user rate a doctor and write a comment, then posts both with the doctor and order ids
 * passed in the "data" intent extra. The rating bar shows a prompt text for the chosen score. The
 * submit button sends one request whose parameters come from the current views. Success closes the
 * screen, while a failed result or onError shows a toast and keeps the screen open.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.HashMap;
import java.util.Map;

/** 该类为 提交医生评论 界面 */
public class EvaluationActivity extends BaseActivity {
	private CNavigationBar cnb_titlebar;
	private RatingBar ratingBar;
	private TextView tvComments;
	private EditText etSaySomething;
	private CheckBox cbAnonymous;//是否匿名
	private Button btnSubmit;
	private HashMap<String, String> toMeParams;//接收的参数 包含 医生id，订单id
	/**
	 * Prompt texts indexed by whole star count; init loads them before any rating change can
	 * arrive.
	 */
	private String[] grade_prompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toMeParams = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		if (toMeParams == null) {
			LogUtils.showLog("this activity need a param typed with HashMap<String,String>.");
			finish();
		}
		setContentView(R.layout.evaluation);
		findViews();
		addListeners();
		init();
	}

	/**初始化 数据 */
	private void init() {
		grade_prompt = getResources().getStringArray(R.array.grade_prompt);
	}

	  /** 初始化布局 */
	private void findViews() {
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		tvComments = (TextView) findViewById(R.id.tvComments);
		etSaySomething = (EditText) findViewById(R.id.etSaySomething);
		cbAnonymous = (CheckBox) findViewById(R.id.cbAnonymous);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
	}

		/** 添加 监听 */
	private void addListeners() {
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				//监听评分
				if (fromUser) {//true ,由用户手动改变
					// The rating is truncated to an index, so 3.5 stars picks entry 3. The array
					// needs one entry for each whole value from 0 to the bar's maximum.
					tvComments.setText(grade_prompt[(int) rating]);
				}
			}
		});

			//监听提交按钮
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitEvaluation();
			}
		});
	}

	/**
	 * 提交评论
	 */
	private void submitEvaluation() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public void onResponse(Object tag) {
				// Only a ShsResult is handled; any other response shows nothing.
				if (tag instanceof ShsResult) {
					ShsResult shs = (ShsResult) tag;
					if (shs.isRet()) {
						showToastAtCenter("提交评论成功");
						finish();
					} else {
						showToastAtCenter("提交评论失败");
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.clinic.example/healthtree-patient/evaluate/add/one.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				//被评论者id  docId
				//评论者id    userId
				//评论       comment
				//积分       star
				//订单号      orderId
				//是否匿名    true 匿名
				//评论类型    type
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("reviewedid", toMeParams.get("docId"));
				params.put("discussid", getUser_2().getId());
				params.put("comment", etSaySomething.getText().toString());
				// The float rating is sent as text, so 4 stars becomes "4.0".
				params.put("star", ratingBar.getRating() + "");
				params.put("orderid", toMeParams.get("orderId"));
				// Sent as "true" or "false".
				params.put("anonymous", String.valueOf(cbAnonymous.isChecked()));
				// The type is always sent as an empty string.
				params.put("type", "");
				return params;
			}

			@Override
			public void onError(VolleyError error) {
				showToastAtCenter("提交评论失败");
			}
		});
	}
}
