package com.jalriza.healthtree.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.ChatAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ChatBean;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.view.fragment.DoctorDetailsFragment;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.xlistview.XListView;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseActivity {

	private List<ChatBean> mList = new ArrayList<ChatBean>();

	private ChatAdapter chatAdapter;

	private RelativeLayout rlAsk;
	private XListView lvContent;
	private CNavigationBar cNavigationBar;


	/**
	 * PAGE and PAGE_SIZE fill the two path segments of the request URL; for example, page 2
	 * requests .../quality/2/20.json.
	 */
	private static final int PAGE_SIZE = 20;
	private int PAGE = 1;
	private String pid;
	private String type;
	private String typeMedicine;



	private String currentGroupId = null;

	private String from;

	/**
	 * Not changed in this class; sent to RelevantIssuesActivity as the "chat_key" extra.
	 */
	private Boolean CHAT_PAGE = true;



	private Boolean second_in_chat = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		pid = getIntent().getStringExtra("pid");
		type = getIntent().getStringExtra("type");
		typeMedicine=getIntent().getStringExtra("typeMedicine");
		second_in_chat = getIntent().getBooleanExtra("second_in_chat", false);
		from = getIntent().getStringExtra(DoctorDetailsFragment.FROM);

		PAGE=1;
		setUpView();

		setListener();

		fillData();
		if(second_in_chat){
			cNavigationBar.setRightDisable();
		}else{
			cNavigationBar.setOnItemclickListner(4, 2, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ChatActivity.this, RelevantIssuesActivity.class);
					intent.putExtra("tid", pid);
					intent.putExtra("type", type);
					intent.putExtra("typeMedicine", typeMedicine);
					intent.putExtra("chat_key", CHAT_PAGE);
					startActivity(intent);

				}
			});
		}
	}

	private void setUpView() {
		cNavigationBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);

		cNavigationBar.setCenterText(getResources().getString(R.string.SinglePostDetail));
		rlAsk = (RelativeLayout) findViewById(R.id.bt_chat_ask);
		lvContent = (XListView) findViewById(R.id.lv_chat_content);
		lvContent.setPullLoadEnable(true);
		lvContent.setPullRefreshEnable(true);
	}

	private void setListener() {
		lvContent.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				PAGE = 1;
				getQuestionDetail(true);


			}

			@Override
			public void onLoadMore() {
				PAGE++;
				getQuestionDetail(false);

			}
		});


		rlAsk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasLogIn()) {
					Intent intent = new Intent(ChatActivity.this, FreeConsultationActivity.class);

					Uri uri = Uri.parse("rong://" + ChatActivity.this.getApplicationInfo().packageName).buildUpon()
							.appendPath("conversation").appendPath(RongIMClient.ConversationType.GROUP.getName().toLowerCase())
							.appendQueryParameter("targetId", getCurrentGroupId())
							.appendQueryParameter("title", getString(R.string.free_consult))
							.build();

					intent.setData(uri);
					intent.putExtra(DoctorDetailsFragment.FROM, from);
					startActivity(intent);
				} else {
					jumpToLogInPage();
				}
			}
		});

		// Dims the background to alpha 133 while pressed and restores 255 on up or cancel.
		// Returning false lets the click listener above still fire.
		rlAsk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(133);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(255);
				} else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		});
	}



	/**
	 * Counts as logged in when the stored "shstoken" is non-empty; "" is the default passed for a
	 * missing key.
	 */
	private boolean hasLogIn() {
		return !String.valueOf(sharedHelper.get("shstoken", "")).equals("");
	}
	private void jumpToLogInPage() {
		Intent intent = new Intent(ChatActivity.this, LogInActivity.class);
		startActivity(intent);
	}

	private void fillData() {

		chatAdapter = new ChatAdapter(this, mList);
		lvContent.setAdapter(chatAdapter);


		getQuestionDetail(true);

	}

	/**
	 * 获取单个问题的详细内容 PAGE：第几页 PAGE_SIZE：每页数量
	 * isRefresh:true 代表重新刷新第一页
	 */
	public void getQuestionDetail(boolean isRefresh) {

		requestFactory.raiseRequest(true, false, new QuestionDetail(isRefresh));
	}

	/**
	 * 判断此问题是否存在
	 */
	private void isProblemExit() {
		// On a successful result, opens the same conversation URI as the ask button, but without
		// passing on the FROM extra.
		try {

			requestFactory.raiseRequest(new BaseHttpTask() {

				@Override
				public void onResponse(Object shs) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						Intent intent = new Intent(ChatActivity.this, FreeConsultationActivity.class);

						Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
								.appendPath("conversation").appendPath(RongIMClient.ConversationType.GROUP.getName().toLowerCase())
								.appendQueryParameter("targetId", getCurrentGroupId())
								.appendQueryParameter("title", getString(R.string.free_consult))
								.build();

						intent.setData(uri);
						startActivity(intent);
					}
				}

				@Override
				public String getUrl() {
					return "http://api.health-service.example/healthtree-patient/problem/isProblemExist.json";
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private class QuestionDetail extends BaseHttpTask {

		/**
		 * Decides whether a successful response replaces mList or is appended to it.
		 */
		private boolean isRefresh;

		public QuestionDetail(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		public String getUrl() {
			// PAGE is read when the URL is built, so it reflects any change the listener made
			// before raising the request.
			return String.format("http://api.health-service.example/healthtree-patient/problem/get/info/quality/%d/%d.json", PAGE, PAGE_SIZE);
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public Map<String, ? extends Object> getParam() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("pid", pid);
			params.put("type", type);
			return params;
		}

		@Override
		public void onResponse(Object shs) {
			try {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					ArrayList<Map<String, Object>> innerDepartmentData = (ArrayList<Map<String, Object>>) result
							.getData();
					// The raw maps are serialised back to JSON and re-parsed so that fastjson can
					// map them onto ChatBean fields.
					String jsonString = JSON.toJSONString(innerDepartmentData);
					ArrayList<ChatBean> tempList = (ArrayList<ChatBean>) JSON
							.parseArray(jsonString, ChatBean.class);
					// A refresh sets PAGE back to 1 and clears the list first; for example, after
					// pages 1 to 3 have loaded, a refresh leaves only page 1's items.
					if (isRefresh) {
						PAGE=1;
						mList.clear();
					}
					mList.addAll(tempList);

					chatAdapter.notifyDataSetChanged();

				} else if (!isRefresh) {
					PAGE--;
				}

			} finally {
				// Runs in finally so the list's loading state is ended even if a cast or the JSON
				// parse throws.
				lvContent.loadCompleted();
			}
		}

	}

	public String getCurrentGroupId() {
		// Assigns the same fixed group id on every call before returning it.
		currentGroupId="1419917547564";
		if(!(currentGroupId!=null&&!"".equals(currentGroupId))){
			currentGroupId = System.currentTimeMillis() + "";

		}
		return currentGroupId;
	}
}
