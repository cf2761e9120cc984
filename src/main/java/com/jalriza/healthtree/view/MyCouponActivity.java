/*
 * Shows the user's coupons in a paged list that supports pull-to-refresh and load-more. Each
 * gesture sets the shared PAGE counter and calls getCouponList, whose response handler either
 * replaces or appends rows in the shared list and then stops the list's indicators. After each
 * page it compares the number of loaded rows with the server's total to decide whether load-more
 * stays on. MyAdapter draws each row from that same list, choosing a background and date text from
 * the coupon's status first and its type second.
 */
package com.jalriza.healthtree.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/******************************************************************************
 *  
 *       显示我的优惠券列表，支持下拉刷新和上拉加载更多。
 ******************************************************************************/
public class MyCouponActivity extends BaseActivity {

	// 标题条
	private CNavigationBar titleBar;
	// 显示空布局
	private RelativeLayout emptyView;
	// 显示内容的 listview
	private XListView lvContent;
	/**
	 * PAGE is the 1-based page the next request asks for; getUrl reads it when the request is
	 * built, so every caller sets or bumps it before calling getCouponList.
	 */
	private int PAGE = 1;
	private static final int PAGE_SIZE = 20;

	/** 滑屏控件的适配器 */
	private MyAdapter adapter;

	/** 原始数据集 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	/**
	 * totalCount holds the server's overall count and numLoaded the rows now in list; comparing
	 * them decides whether load-more stays enabled.
	 */
	private int totalCount = 0;
	private int numLoaded = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycoupon);
		setUpView(); // 初始化 view
		setListener(); // 注册相应事件监听器
		fillData();
	}

	/** 初始化 view */
	private void setUpView() {
		titleBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		emptyView = (RelativeLayout) findViewById(R.id.rl_empty);
		lvContent = (XListView) findViewById(R.id.lv_mycoupon_content);
		// The adapter keeps the same list reference, so clearing or adding to list here changes
		// what it shows once notifyDataSetChanged runs.
		adapter = new MyAdapter(MyCouponActivity.this, list);
		lvContent.setAdapter(adapter);
		lvContent.setPullLoadEnable(true);
		lvContent.setPullRefreshEnable(true);
	}

	/** 注册相应事件监听器 */
	private void setListener() {

		// The click opens CommonWebViewActivity with a usage-instructions page, passing a map with
		// "url" and "title" under the "data" extra.
		titleBar.setOnItemclickListner(4, 2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				Map<String, String> header = BaseHttpTask.getHeaders(MyCouponActivity.this);
				String shsToken = header.get("shstoken");
				String client = header.get("client");
				data.put("url", "http://api.service.example/healthtree-patient/resource/shsapp2/useCoupons.htm");
				data.put("title", "使用说明");
				Intent intent = new Intent(MyCouponActivity.this,CommonWebViewActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			}
		});
		lvContent.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Refresh resets to page 1 and asks getCouponList to replace rows rather than
				// append them.
				PAGE = 1;
				getCouponList(true);
			}

			@Override
			public void onLoadMore() {
				// Load-more advances the page first; if that request fails, the failure paths step
				// PAGE back, so 2 becomes 3 then 2 again and the next pull retries page 3.
				PAGE++;
				getCouponList(false);
			}
		});
	}

	/** 填充视图数据 */
	private void fillData() {
		getCouponList(true);
	}

	/** 获取带有分页功能的 list 集合 */
	private void getCouponList(final boolean isRefresh) {
		// The handler expects a ShsResult whose data map carries a "count" string and a "list" of
		// row maps.
		requestFactory.raiseRequest(true, false, new BaseHttpTask() {

			@Override
			public void onResponse(Object response) {
				try {
					if (response instanceof ShsResult) {
						ShsResult result = (ShsResult) response;
						if (result.isRet()) {
							Object data = result.getData();
							@SuppressWarnings("unchecked")
							HashMap<String, Object> dataMap = (HashMap<String, Object>) data;
							String count = (String) dataMap.get("count");
							// A missing or non-numeric count makes parseInt throw, which lands in
							// the catch below and shows the failed_web_info toast.
							totalCount = Integer.parseInt(count);
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, String>> tempList = (ArrayList<HashMap<String, String>>) dataMap
									.get("list");
							// A count of "0" drops any old rows, attaches the empty view and
							// stops the indicators.
							if ("0".equals(count)) {
								numLoaded = 0;
								list.clear();
								adapter.notifyDataSetChanged();
								lvContent.setEmptyView(emptyView);
								onLoadCompleted();
							} else {
								// A refresh clears old rows first; a load-more keeps them and
								// appends the new page.
								if (isRefresh) {
									numLoaded = 0;
									list.clear();
								}
								list.addAll(tempList);
								// numLoaded is the row count after the append, e.g. 20 after page
								// 1 and 40 after page 2.
								numLoaded = list.size();
								adapter.notifyDataSetChanged();
								onLoadCompleted();
								// With totalCount 45 and pages of 20, rows reach 20 and 40 with
								// more remaining, then 45 and load-more is switched off.
								if(numLoaded < totalCount){
									lvContent.setHasMore(true);
								}else {
									lvContent.setHasMore(false);
								}
							}
						} else {
							// On a server-side failure a load-more undoes its page increment so
							// the same page is asked for again; a refresh leaves PAGE at 1.
							if (!isRefresh) {
								PAGE--;
							}
							onLoadCompleted();
						}
					}
				} catch (Exception e) {
					// Any cast, parse or null error in the handling above ends here; indicators
					// are stopped so the list does not stay in a loading state.
					e.printStackTrace();
					if (!isRefresh) {
						PAGE--;
					}
					onLoadCompleted();
					toast(getResources().getString(R.string.failed_web_info));
				}
			}

			@Override
			public String getUrl() {
				// Page number and then page size go into the request path, e.g. page 2 with size
				// 20.
				return String.format("https://api.service.example/healthtree-patient/coupons/getList/%s/%s.json", PAGE, PAGE_SIZE);
			}
		});
	}

	/**
	 * Both indicators are stopped whichever one was running, so callers need not track which
	 * gesture started the request.
	 */
	private void onLoadCompleted() {
		lvContent.stopRefresh();
		lvContent.stopLoadMore();
	}

	/* 优惠券列表的适配器 */
	class MyAdapter extends BaseAdapter {

		private Context mCtx;
		private List<HashMap<String, String>> list;

		public MyAdapter(Context ctx, List<HashMap<String, String>> list) {
			this.list = list;
			this.mCtx = ctx;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is offered, and its child views
			// are cached in a Holder tag.
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.my_coupon_item, null);
				holder.llBg = (LinearLayout) convertView.findViewById(R.id.ll_coupon_bg);
				holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
				holder.tv_coupon_type = (TextView) convertView.findViewById(R.id.tv_coupon_type);
				holder.tv_coupon_indate = (TextView) convertView.findViewById(R.id.tv_coupon_indate);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Only fee, title, type, status, validityTime and useTime are used for display.
			@SuppressWarnings("unchecked")
			final HashMap<String, Object> rawData = (HashMap<String, Object>) getItem(position);

			final String patientId = (String) rawData.get("patientId");
			final String couponId = (String) rawData.get("couponId");
			final String title = (String) rawData.get("title");
			final String type = (String) rawData.get("type");
			final String validityTime = (String) rawData.get("validityTime");
			final String startTime = (String) rawData.get("startTime");
			final String useTime = (String) rawData.get("useTime");
			final String status = (String) rawData.get("status");
			final String fee = (String) rawData.get("fee");
			// 分离时间
			String splitTime = "";
			String splitUseTime = "";
			// Only the text before the first space is kept, so "date time" shows as just the date.
			// If useTime is null, splitTime is already set and only splitUseTime stays empty; a
			// null validityTime leaves both empty.
			try {
				splitTime = validityTime.split(" ")[0];
				splitUseTime = useTime.split(" ")[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Status is checked before type, so a used, frozen, expired or invalid coupon gets the
			// greyed background whatever its type; only other statuses fall through to the
			// per-type background with an expiry date.
			if (ALREADY_USED_STATUS.equals(status)) {
				holder.llBg.setBackgroundResource(R.drawable.iv_out_date);
				holder.tv_coupon_indate.setText(splitUseTime + " " + "已使用");
			} else if (FREEZE_STATUS.equals(status)) {
				holder.llBg.setBackgroundResource(R.drawable.iv_out_date);
				holder.tv_coupon_indate.setText(splitTime + " " + "已冻结");
			} else if (OUT_DATE_STATUS.equals(status)) {
				holder.llBg.setBackgroundResource(R.drawable.iv_out_date);
				holder.tv_coupon_indate.setText(splitTime + " " + "已过期");
			} else if (RUN_OUT_STATUS.equals(status)) {
				holder.llBg.setBackgroundResource(R.drawable.iv_out_date);
				holder.tv_coupon_indate.setText(splitTime + " " + "已失效");
			} else if (IMAGE_TEXT_TYPE.equals(type)) {
				holder.llBg.setBackgroundResource(R.drawable.iv_image_text);
				holder.tv_coupon_indate.setText("有效期至 " + splitTime);
			} else if (TEL_CONSULT_TYPE.equals(type)) {
				holder.llBg.setBackgroundResource(R.drawable.iv_tel_consult);
				holder.tv_coupon_indate.setText("有效期至 " + splitTime);
			} else if (OUTPATIENT_TYPE.equals(type)) {
				holder.llBg.setBackgroundResource(R.drawable.outpatient_bg);
				holder.tv_coupon_indate.setText("有效期至 " + splitTime);
			}

			holder.tv_money.setText(fee);
			holder.tv_coupon_type.setText(title);

			return convertView;
		}

		// 定义状态
		private static final String NOT_USE_STATUS = "0"; // 未使用
		/**
		 * Status and type codes are compared as strings against the row's "status" and "type"
		 * values.
		 */
		private static final String ALREADY_USED_STATUS = "1"; // 已经用
		private static final String FREEZE_STATUS = "2";// 冻结
		private static final String OUT_DATE_STATUS = "3";// 过期
		private static final String RUN_OUT_STATUS = "4";// 失效

		// 定义类型
		private static final String IMAGE_TEXT_TYPE = "1";  //图文
		private static final String TEL_CONSULT_TYPE = "2"; //电话咨询
		private static final String OUTPATIENT_TYPE = "3";  //挂号

		class Holder {
			TextView tv_money;
			TextView tv_coupon_type;
			TextView tv_coupon_indate;
			LinearLayout llBg;
		}
	}
	
}
