/*
 * Shows one article category as a paged, pull-to-refresh list, with a banner row on top. The
 * category object arrives through the fragment arguments. Each time the page becomes visible, a
 * delayed lazy load creates the request factory and fetches page 1. ArticleListHttpTask builds its
 * URL from the category id and the shared pageNum, then merges each response into articleList. The
 * adapter holds that same list, so notifyDataSetChanged is enough to show the new rows. On every
 * bind, the adapter's first row requests banner data. Article rows open the detail screen and
 * raise a view count kept only in this fragment.
 */
package com.jalriza.healthtree.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.HealthSaidTitle;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.view.ArticleDetailActivity;
import com.jalriza.healthtree.widget.BannerView;
import com.jalriza.healthtree.widget.listview.SearchListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能：每一个分类的文章列表对应一个HealthSaidContentFragment，healthSaidTitle为此分类对象
 *
 */
public class HealthSaidContentFragment extends Fragment {
	/**
	 * Argument key under which newInstance stores the category and onCreateView reads it back.
	 */
	private static final String HEALTHSAIDTITLE = "healthSaidTitle";

	/**
	 * Number of articles per page, sent as the last path segment of the list URL.
	 */
	private static final int PAGESIZE = 10;

	// 标题
	private HealthSaidTitle healthSaidTitle;
	/**
	 * Created only in lazyLoad, so getArticleList sends nothing before the page has first been
	 * shown with a category.
	 */
	private RequestFactory requestFactory;

	private View rlEmptyView;// 空页
	private SearchListView searchListView;// 列表视图
	private ArrayList<HashMap<String, Object>> articleList = new ArrayList<HashMap<String, Object>>();// 文章列表数据
	private SearchLvAdapter adapter;// 列表适配器
	private Context ctx;
	private int pageNum = 1;// 页码
	private int count;// 文章总条目数
	private boolean isVisible;// 是否可见
	private boolean isCreated;// 是否加载完界面
	private int position;// 视图位置（Pager编号）
	/**
	 * Maps an article uuid to how many times it was opened from this fragment, stored as a decimal
	 * string; that number is added to the server's browseNumber when the count is redrawn.
	 */
	private Map<String, String> map = new HashMap<String, String>();// 文章ID&浏览量
	/**
	 * Set to the list size after each merge and compared with count to decide whether load-more
	 * stays available.
	 */
	private int totalNum;// 已加载的列表条目数

	/**
	 * 工厂静态方法,根据分类对象创建Fragment
	 * 
	 * @param healthSaidTitle
	 *            分类对象
	 */
	public static HealthSaidContentFragment newInstance(HealthSaidTitle healthSaidTitle) {
		// The category goes into the arguments bundle, which the platform keeps when it recreates
		// the fragment; a constructor argument would be lost.
		HealthSaidContentFragment fragment = new HealthSaidContentFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(HEALTHSAIDTITLE, healthSaidTitle);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page is swiped into view, the list reloads from page 1 after 500 ms;
		// lazyLoad does nothing if onCreateView has not yet read the category.
		if (isVisibleToUser) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pageNum = 1;
					lazyLoad();
				}
			}, 500);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 创建视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requires the arguments set by newInstance, the only code here that supplies the
		// category.
		healthSaidTitle = (HealthSaidTitle) getArguments().getParcelable(HEALTHSAIDTITLE);
		pageNum = 1;
		return inflater.inflate(R.layout.fragment_healthsaid_item, null);
	}

	/**
	 * 初始化列表视图
	 * 
	 * @param view
	 * @param savedInstanceState
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		rlEmptyView = view.findViewById(R.id.rlEmptyView);
		// 空页
		searchListView = (SearchListView) view.findViewById(R.id.searchListView);
		// Both gestures start enabled; an empty category response turns them off and a non-empty
		// one turns them back on.
		searchListView.setPullRefreshEnable(true);
		searchListView.setPullLoadEnable(true);
		adapter = new SearchLvAdapter(getActivity(), articleList);

		searchListView.setAdapter(adapter);

		// Refresh restarts at page 1 and replaces the list. Load-more raises pageNum before the
		// request so that getUrl asks for the next page; the response handler steps pageNum back
		// if that request fails.
		searchListView.setXListViewListener(new SearchListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				pageNum = 1;
				getArticleList(true);
			}

			@Override
			public void onLoadMore() {
				pageNum++;
				getArticleList(false);
			}
		});
		rlEmptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retrying from the empty page keeps the current pageNum but asks for a replacing
				// load.
				getArticleList(true);

			}
		});
	}

	/**
	 * 懒人加载
	 */
	private void lazyLoad() {
		if (healthSaidTitle != null) {
			requestFactory = new RequestFactory(getActivity());
			getArticleList(true);
		}
	}

	/**
	 * 文章列表网络请求
	 * 
	 * @param isRefresh
	 *            true：刷新， false:加载
	 */
	private void getArticleList(boolean isRefresh) {
		ArticleListHttpTask articleListHttpTask = new ArticleListHttpTask(isRefresh);
		articleListHttpTask.setCache(true);
		// Until lazyLoad has run, pull gestures and the retry tap send no request because no
		// factory exists yet.
		if(requestFactory != null){
			requestFactory.raiseRequest(true, false,
					articleListHttpTask);
		}
	}

	/**
	 * 轮播图网络请求
	 * 
	 */
	private void getBannerView(final BannerView bannerView) {
		BannerViewHttpTask bannerViewHttpTask = new BannerViewHttpTask(bannerView);
		bannerViewHttpTask.setCache(true);

		requestFactory.raiseRequest(false, false, bannerViewHttpTask);
	}

	/**
	 * 轮播图数据请求类
	 *
	 */
	class BannerViewHttpTask extends BaseHttpTask {
		private BannerView bannerView;

		public BannerViewHttpTask(BannerView bannerView) {
			this.bannerView = bannerView;
		}

		@Override
		public String getUrl() {
			// The id is read when the request asks for its URL, from the category set in
			// onCreateView.
			return String.format("https://api.healthtree.example/healthtree-patient/article/getImages/%s.json",
					healthSaidTitle.getId());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(Object shs) {

			if (shs instanceof ShsResult) {
				ShsResult ret = (ShsResult) shs;
				if (ret.isRet()) {
					// The result's data is taken as a map and handed to the BannerView as is.
					HashMap<String, Object> bannerViewMap = (HashMap<String, Object>) ret.getData();
					bannerView.setData(bannerViewMap);
				}
			}
		}
	}

	/**
	 * 文章列表数据请求类
	 *
	 */
	class ArticleListHttpTask extends BaseHttpTask {
		private boolean isRefresh;// 标记是否是刷新操作

		public ArticleListHttpTask(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		public String getUrl() {
			// Uses the shared pageNum as it stands when the URL is built; for example, page 3 of
			// category id 7 ends in /7/3/10.json.
			return String.format("https://api.healthtree.example/healthtree-patient/article/getArticleList/%s/%s/%s.json",
					healthSaidTitle.getId(), pageNum, PAGESIZE);
		}

		@Override
		public void onResponse(Object shs) {

			if (shs instanceof ShsResult) {
				ShsResult ret = (ShsResult) shs;
				if (ret.isRet()) {

					HashMap<String, Object> articleMap = (HashMap<String, Object>) ret.getData();
					// count arrives as a string; when it is missing or empty, count keeps its
					// value from the previous response.
					String countStr = (String) articleMap.get("count");
					ArrayList<HashMap<String, Object>> tempArticleList = (ArrayList<HashMap<String, Object>>) articleMap
							.get("list");

					if (!TextUtils.isEmpty(countStr)) {
						count = Integer.parseInt(countStr);
					}

					// An empty category turns off both pull gestures, clears the list and shows the
					// empty page. The early return stops the spinners itself.
					if (count == 0) {

						searchListView.setPullRefreshEnable(false);
						searchListView.setPullLoadEnable(false);
						searchListView.setEmptyView(rlEmptyView);
						totalNum = 0;
						articleList.clear();
						adapter.notifyDataSetChanged();
						searchListView.stopLoadMore();
						searchListView.stopRefresh();
						return;
					}
					searchListView.setPullRefreshEnable(true);
					searchListView.setPullLoadEnable(true);
					// Refresh drops the old rows before appending; load-more appends the new page
					// after the rows already shown.
					if (isRefresh) {
						totalNum = 0;
						articleList.clear();
					}

					articleList.addAll(tempArticleList);

					//去掉重复的数据
					MethodUtils.removeRepeat(articleList);

					// Counted after duplicates are removed, so pages that overlap on the server do
					// not inflate the total.
					totalNum = articleList.size();
					adapter.notifyDataSetChanged();
				} else if (!isRefresh) {
					// A failed load-more rolls pageNum back, so the next pull asks for the same
					// page again; a failed refresh leaves it at 1.
					pageNum--;
				}
			}

			// Also runs after a failed or non-ShsResult response, using the last known values. For
			// example, count 25 with 20 rows loaded keeps load-more on; at 25 rows it turns off.
			if (totalNum >= count) {
				searchListView.setHasMore(false);
			} else {
				searchListView.setHasMore(true);
			}
			// 停止刷新
			searchListView.stopLoadMore();
			searchListView.stopRefresh();
		}
	}

	/**
	 * ListView的适配器
	 *
	 */
	class SearchLvAdapter extends BaseAdapter {

		/**
		 * Row 0 is the banner; rows from 1 on are articles.
		 */
		private static final int VIEWPAGER = 0;
		private static final int ARTICLE_LIST = 1;
		private static final int TYPECOUNT = 2;

		private Context ctx;
		private ArrayList<HashMap<String, Object>> articleList;// 文章列表集合
		private LayoutInflater inflater;

		public SearchLvAdapter(Context context, ArrayList<HashMap<String, Object>> articleList) {
			this.ctx = context;
			this.articleList = articleList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// The banner row exists only while there are articles, so 10 articles give 11 rows and
			// an empty list gives none.
			return articleList.size() == 0 ? 0 : articleList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int type;

			if (position == 0) {
				type = VIEWPAGER;

			} else {
				type = ARTICLE_LIST;
			}

			return type;
		}

		@Override
		public int getViewTypeCount() {
			return TYPECOUNT;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			HealthSaidViewHolder holder;

			if (convertView == null) {
				holder = new HealthSaidViewHolder();

				switch (type) {
				case VIEWPAGER:
					convertView = inflater.inflate(R.layout.search_lv_viewpager_item, null);
					holder.bannerView = (BannerView) convertView.findViewById(R.id.bannerView);
					holder.bottomBar = (RelativeLayout) convertView.findViewById(R.id.template101_bottom);

					break;

				case ARTICLE_LIST:
					convertView = inflater.inflate(R.layout.search_lv_articlelist_item, null);
					holder.rlArticleItem = (RelativeLayout) convertView.findViewById(R.id.rlArticleItem);
					holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
					holder.tvScanNum = (TextView) convertView.findViewById(R.id.tvScanNum);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (HealthSaidViewHolder) convertView.getTag();
			}

			switch (type) {
			case VIEWPAGER:
				// Every bind of row 0, including when it scrolls back into view, sends a new
				// banner request into this holder's BannerView.
				getBannerView(holder.bannerView);// 请求网络，装载数据
				break;

			case ARTICLE_LIST:
				final int index = position - 1;// 索引减一是因为第0项为轮播图
				final HashMap<String, Object> articleMap = articleList.get(index);
				// A final copy of the holder lets the click listener redraw this row's own
				// view-count label.
				final HealthSaidViewHolder holder1 = holder;
				ImageUtils.loadImage(holder.ivIcon, (String) articleMap.get("titleChart"),
						R.drawable.default_picture);

				holder.tvTitle.setText((String) articleMap.get("title"));
				holder.tvContent.setText((String) articleMap.get("introduction"));
				holder.tvScanNum.setText((String) articleMap.get("browseNumber") + "浏览");

				holder.rlArticleItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Number of times this article was already opened here, before this click.
						String browseNumStr = map.get(articleMap.get("uuid"));

						Intent intent = new Intent();
						intent.setClass(ctx, ArticleDetailActivity.class);
						intent.putExtra("uuid", (String) articleMap.get("uuid"));
						intent.putExtra("url", (String) articleMap.get("url"));
						intent.putExtra("title", (String) articleMap.get("title"));

						startActivity(intent);

						// The first click stores "1", and later clicks add one. For example,
						// browseNumber "120" opened twice shows 122浏览.
						if (TextUtils.isEmpty(browseNumStr)) {
							map.put((String) articleMap.get("uuid"), "1");
						} else {
							int num = Integer.parseInt(browseNumStr);
							num++;
							map.put((String) articleMap.get("uuid"), num + "");
						}

						String browseNumberStr = (String) articleMap.get("browseNumber");

						// The raised number is only written to the label. Rebinding the row shows
						// the plain server value again, and if the server sent no browseNumber the
						// label is left unchanged.
						if (!TextUtils.isEmpty(browseNumberStr)) {
							int browserNum = Integer.parseInt(browseNumberStr);
							holder1.tvScanNum.setText((Integer.parseInt(map.get(articleMap.get("uuid"))) + browserNum)
									+ "浏览");
						}

					}
				});
				break;
			}

			return convertView;
		}

		class HealthSaidViewHolder {
			// banner
			BannerView bannerView;
			RelativeLayout bottomBar;

			// 文章列表
			RelativeLayout rlArticleItem;
			ImageView ivIcon;
			TextView tvTitle;
			TextView tvContent;
			TextView tvScanNum;

		}

	}
}
