/*
 * Shows one doctor's average rating, total comment count and a paged list of comments, using
 * values passed in the "data" intent extra. onCreate reads the extra, fills the header and binds
 * the adapter to the shared commentsList. The first load, each pull-to-refresh and each load-more
 * go through loadCommentsDetails, which advances currentPage and asks for 20 comments of that
 * page. Results are appended to commentsList with duplicates removed, and the list's "has more"
 * flag comes from comparing the loaded size with the server's total. A response that is not a
 * successful ShsResult rolls the page number back, so the same page is asked for again.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 该类为 医生的评论详情
 */
public class DoctorEvaluationDetailsActivity extends BaseActivity {
	private CNavigationBar cnb_titlebar;
	private String docId;
	private RatingBar ratingBar;
	private TextView tvCommentsNum;
	private XListView lvComments;
	/**
	 * Number of the page last requested. It starts at 0 because loadCommentsDetails increments it
	 * before building the URL, so the first request asks for page 1.
	 */
	private int currentPage = 0;
	private MyCommentsAdapter listAdapter;
	/**
	 * Size of commentsList after the last successful load. It is compared against the server's
	 * total to decide whether more pages exist.
	 */
	private int numLoad = 0;//已加载成功和评论条数
	/**
	 * Backing list shared with listAdapter; each entry is the field map of one comment.
	 */
	private ArrayList<HashMap<String, Object>> commentsList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_evaluation_details);
		@SuppressWarnings("unchecked")
		HashMap<String, String> data = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		if (data == null) {
			finish();
			return;
		}
		docId = data.get("docId");
		String name = data.get("docName");
		String count = data.get("count");
		// avgStar must be present and numeric, or parseFloat throws here before any view is set
		// up.
		float avgStar = Float.parseFloat(data.get("avgStar"));
		// For example, 3.8 becomes 3, so the bar shows whole stars only.
		int avgStarInt = (int) Math.floor(avgStar);//医生综合评价＝总积分/总人数，去尾（向下取整）
		findViews();
		cnb_titlebar.setCenterText(String.format(getString(R.string.docotr_s_comments_details), name));
		ratingBar.setRating(avgStarInt);
		tvCommentsNum.setText(String.format(getString(R.string.total_comments_number), count));
		listAdapter = new MyCommentsAdapter(commentsList);
		lvComments.setAdapter(listAdapter);
		lvComments.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// 刷新
				currentPage = 0;
				loadCommentsDetails();
			}
			@Override
			public void onLoadMore() {
				// 加载
				loadCommentsDetails();
			}});
		lvComments.setPullLoadEnable(true);
		lvComments.setPullRefreshEnable(true);
		loadCommentsDetails();
	}


	/**加载评论 详情*/
	private void loadCommentsDetails() {
		// Incremented before the request so that getUrl sees the page being fetched; it is rolled
		// back below when the response fails.
		currentPage++;
		requestFactory.raiseRequest(this, new BaseHttpTask() {
			@Override
			public String getUrl() {
				return String.format("http://api.clinic.example/healthtree-patient/evaluate/get/comment/%s/%d/%d.json", docId,
						currentPage, 20);
			}

			@Override
			public void onResponse(Object tag) {
				if (tag instanceof ShsResult) {
					ShsResult shs = (ShsResult) tag;
					if (shs.isRet()) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> shsData = (HashMap<String, Object>) shs.getData();
						// The server sends count as a string; parseInt throws if it is missing or
						// not numeric.
						int count = Integer.parseInt((String) shsData.get("count"));//总数据
						Object list = shsData.get("list");//评论数据
						if (list != null && list instanceof ArrayList) {
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, Object>> appointmentsList = (ArrayList<HashMap<String, Object>>) list;
							commentsList.addAll(appointmentsList);
							MethodUtils.removeRepeat(commentsList);//检测多次加载，评论有重复
							numLoad = commentsList.size();// 记录加载成功的 评论条数
							listAdapter.notifyDataSetChanged();
						}
						onLoad();// 停止刷新
			            // For example, a count of 45 with 40 comments loaded keeps load-more on;
			            // once a later page brings the total to 45, it is turned off.
			            if (numLoad < count) {//加载的数据小于总数据时
			            	lvComments.setHasMore(true);//重置加载更多为可显示
			            } else {
			            	lvComments.setHasMore(false);//没有更多数据
			            }
			            return;
					}
				}
				// Reached when the response is not a ShsResult or reports failure. Undoing the
				// increment makes the next load-more retry the same page.
				currentPage--;
				onLoad();
			}
		});
	}

	//停止刷新
	private void onLoad() {
		// Both are stopped because this one call ends whichever of refresh or load-more started
		// the request.
		lvComments.stopRefresh();
		lvComments.stopLoadMore();
	}

	private void findViews() {
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		tvCommentsNum = (TextView) findViewById(R.id.tvCommentsNum);
		lvComments = (XListView) findViewById(R.id.lvComments);

	}

	/**
	 * Binds each comment map to a recycled row, using the Holder pattern.
	 */
	class MyCommentsAdapter extends MyBaseAdapter {

		public MyCommentsAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			// A row is inflated only when no recycled view is given; its three TextViews are
			// cached in a Holder stored as the view's tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(DoctorEvaluationDetailsActivity.this).inflate(R.layout.comments_details_list_item,
						null);
				holder.tvCommentsContent = (TextView) convertView.findViewById(R.id.tvCommentsContent);
				holder.tvCommentsTime = (TextView) convertView.findViewById(R.id.tvCommentsTime);
				holder.tvPatientMobile = (TextView) convertView.findViewById(R.id.tvPatientMobile);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Clearing these first keeps a recycled row from showing the previous comment's mobile
			// or time if a step below throws.
			holder.tvPatientMobile.setText("");
			holder.tvCommentsTime.setText("");
			// Any failure here, such as a bad cast, a null mobile or an unparsable date, is
			// printed, and the row keeps whatever was set before the exception.
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) getItem(position);
				holder.tvCommentsContent.setText(map.get("comment"));
				String mobile = map.get("mobile");
				// Keeps the first three characters, then seven asterisks, then the last character.
				// For example, 13812345678 shows as 138*******8. Fewer than three characters makes
				// substring throw.
				holder.tvPatientMobile.setText(new StringBuilder(mobile.substring(0, 3)).append("*******")
						.append(mobile.substring(mobile.length() - 1)).toString());
				// date must be text that Date(String) can parse; otherwise the time is left blank.
				holder.tvCommentsTime.setText(DateUtils.date2String(new Date(map.get("date")), "yyyy-MM-dd HH:mm"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class Holder {
			TextView tvCommentsContent;
			TextView tvPatientMobile;
			TextView tvCommentsTime;

		}
	}

}
