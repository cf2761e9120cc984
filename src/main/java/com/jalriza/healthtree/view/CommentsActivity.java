/*
 * Shows a paged list of remarks for the item named by the "comment_uuid" extra and lets a
 * logged-in user post one. loadData fetches pages of 20 into comment_list. A refresh resets to
 * page 1 and replaces the list. Load-more advances curLoadPage and appends. Comparing the loaded
 * size with the server count toggles more-loading. Posting validates the text, submits it, sets
 * RESULT_OK and reloads page 1. Myadapter renders the same comment_list object that loadData
 * mutates.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsActivity extends BaseActivity {
	private XListView lvDoctor;
	private Myadapter adapter;
	private LinearLayout no_comment_content;
	private EditText etContent;
	/**
	 * totalCount comes from the server's "count"; numLoaded is the list size after each response.
	 */
	private int totalCount = 0;
	private int curLoadPage = 1;
	private int numLoaded = 0;
	/**
	 * Request code used when sending a logged-out user to LogInActivity.
	 */
	private int OPEN_LOGIN = 111;
	private List<Map<String, Object>> comment_list;
	private String uuid;
	private Button comment_send;
	private CNavigationBar actionbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		comment_list = new ArrayList<Map<String, Object>>();
		uuid = getIntent().getStringExtra("comment_uuid");
		loadData(1, true, true);
		this.setContentView(R.layout.comment_list_layout);
		actionbar = (CNavigationBar) findViewById(R.id.cnb_titlebar);

		lvDoctor = (XListView) findViewById(R.id.lvComment);
		no_comment_content = (LinearLayout) findViewById(R.id.no_comment_content);

		etContent = (EditText) findViewById(R.id.comment_send_content);
		comment_send = (Button) findViewById(R.id.comment_send);
		comment_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppEngine.hasLogIn()) {
					articleComment();
				} else {
					Intent intent = new Intent(CommentsActivity.this,
							LogInActivity.class);
					startActivityForResult(intent, OPEN_LOGIN);
				}
			}
		});
		lvDoctor.setPullLoadEnable(true);
		lvDoctor.setPullRefreshEnable(true);
		lvDoctor.setAutoLoadOnBottom(true);
		adapter = new Myadapter(getApplicationContext(), comment_list);
		lvDoctor.setAdapter(adapter);
		lvDoctor.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh always restarts at page 1; loadData then clears the list before adding
				// results.
				curLoadPage = 1;
				loadData(curLoadPage, true);
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request; onResponse steps it back if that page
				// fails.
				loadData(++curLoadPage, false);
			}
		});
	}

	private void loadData(int pageSet, boolean isRefresh) {
		loadData(pageSet, isRefresh, false);
	}

	/**
	 * isFisrtTime is passed only as the first argument to raiseRequest. The initial load and the
	 * post-submit reload pass true, and pull actions pass false.
	 */
	private void loadData(final int pageSet, final boolean isRefresh,
			boolean isFisrtTime) {
		BaseHttpTask helper = new BaseHttpTask() {
			@Override
			public void onResponse(Object raw) {
				if (raw instanceof ShsResult) {
					ShsResult result = (ShsResult) raw;
					if (result.isRet()) {
						@SuppressWarnings("unchecked")
						Map<String, Object> data = (Map<String, Object>) result
								.getData();

						// The count arrives as a string; a non-numeric value makes parseInt throw.
						totalCount = Integer.parseInt((String) data
								.get("count"));
						// With zero remarks the empty view replaces the list and the indicators
						// stop early. The list is still cleared and updated below.
						if (totalCount == 0) {
							no_comment_content.setVisibility(View.VISIBLE);
							lvDoctor.setVisibility(View.GONE);
							onLoadCompleted();
						} else {
							no_comment_content.setVisibility(View.INVISIBLE);
							lvDoctor.setVisibility(View.VISIBLE);
						}

						if (isRefresh) {
							numLoaded = 0;
							comment_list.clear();
						}
						comment_list
								.addAll((List<Map<String, Object>>) data
										.get("list"));
						adapter.notifyDataSetChanged();
						JSON.toJSONString(comment_list);
						// For example, with count 45, pages 1 and 2 give 40, which is below 45, so
						// more stays on. Page 3 adds 5 to reach 45 and turns it off.
						numLoaded = comment_list.size();

						if (numLoaded < totalCount) {
							lvDoctor.setHasMore(true);

						} else {

							lvDoctor.setHasMore(false);

						}

					} else if (!isRefresh && curLoadPage == pageSet) {
						// Only a failed load-more that still matches the current page rolls back.
						// A failed page 3 returns curLoadPage to 2, so the next load-more requests
						// page 3 again.
						curLoadPage--;
					}
				}
				// Runs for every response, including ones that are not a ShsResult, so the pull
				// indicators always stop.
				onLoadCompleted();
			}

			@Override
			public String getUrl() {
				// Path segments are the uuid, the page number and the fixed page size 20.
				String urlTemplate = "http://api.clinic.example/healthtree-patient/article/getRemarkList/%s/%s/%s.json";
				return String.format(urlTemplate, uuid, String.valueOf(pageSet),
						String.valueOf(20));
			}

		};

		requestFactory.raiseRequest(isFisrtTime, helper);
	}

	/**
	 * Text is trimmed first, so whitespace-only input counts as empty. More than 100 characters
	 * after trimming (101 or more) is rejected with a toast.
	 */
	private void articleComment() {
		String content = etContent.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			toast(getResources().getString(R.string.comment_null));
		} else if (content.length() > 100) {
			toast(getResources().getString(R.string.comment_max));
		} else
			submitComment(content);
	}

	/**
	 * Sends uuid, the current user's id and the text. On success it sets RESULT_OK, toasts the
	 * server's data string, clears the input and reloads page 1 as a refresh.
	 */
	private void submitComment(final String content) {

		BaseHttpTask helper = new BaseHttpTask() {

			@Override
			public String getUrl() {
				return "http://api.clinic.example/healthtree-patient/article/publishArticle.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uuid", uuid);
				map.put("uid", getUser_2().getId());
				map.put("content", content);
				return map;
			}

			@Override
			public void onResponse(Object raw) {
				if (raw instanceof ShsResult) {
					ShsResult result = (ShsResult) raw;
					if (result.isRet()) {

						CommentsActivity.this.setResult(Activity.RESULT_OK);
						toast((String) result.getData());
						etContent.setText("");
						loadData(1, true, true);
						adapter.notifyDataSetChanged();
					}
				}

			}

		};

		requestFactory.raiseRequest(this, helper);
	}

	/**
	 * Stops both the refresh and the load-more indicators, whichever is running.
	 */
	private void onLoadCompleted() {
		lvDoctor.stopRefresh();
		lvDoctor.stopLoadMore();
	}

	/**
	 * Holds a reference to comment_list rather than a copy, so notifyDataSetChanged after
	 * loadData's changes is enough to redraw.
	 */
	class Myadapter extends BaseAdapter {
		private List<Map<String, Object>> doclist;
		private LayoutInflater inflater;
		private Context context;

		public Myadapter(Context ct, List<Map<String, Object>> list) {
			inflater = LayoutInflater.from(ct);
			context = ct;
			doclist = list;
		}

		@Override
		public int getCount() {
			return doclist.size();
		}

		@Override
		public Object getItem(int position) {
			return doclist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change when the list is refreshed.
			return position;
		}

		@Override
		public View getView(int position, View ConvertView, ViewGroup parent) {
			ViewHolder vholder = null;
			// Inflates and caches child views only for new rows; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (ConvertView == null) {
				ConvertView = inflater.inflate(R.layout.comments_layout, null);
				vholder = new ViewHolder();
				vholder.comment_icon = (ImageView) ConvertView
						.findViewById(R.id.comment_icon);
				vholder.comment_name = (TextView) ConvertView
						.findViewById(R.id.comment_name);
				vholder.comment_time = (TextView) ConvertView
						.findViewById(R.id.comment_time);

				vholder.comment_content = (TextView) ConvertView
						.findViewById(R.id.comment_content);
				ConvertView.setTag(vholder);
			} else {
				vholder = (ViewHolder) ConvertView.getTag();
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> rawdata = (Map<String, Object>) getItem(position);
			vholder.comment_name.setText((CharSequence) rawdata.get("user"));
			vholder.comment_time.setText((CharSequence) rawdata.get("createTime"));

			vholder.comment_content.setText((CharSequence) rawdata.get("content"));
			// The avatar URL comes from "portrait", passed along with R.drawable.doctor.
			ImageUtils.loadImage(vholder.comment_icon,
					(String) rawdata.get("portrait"), R.drawable.doctor);
			return ConvertView;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView comment_icon;
		TextView comment_name;
		TextView comment_time;
		TextView comment_content;
	}

}
