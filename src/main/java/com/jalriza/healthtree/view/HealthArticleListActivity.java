/*
 * Shows articles matching a search keyword. The keyword arrives in the launching intent and is
 * posted as the "query" parameter of a request. The returned list is parsed into HealthArticle
 * objects and bound to the ListView through the inner adapter, which colours each occurrence of
 * the keyword in a title with shs_font_redcolor. A new search typed into the SearchView repeats
 * the request with the new text and appends it to the '&'-joined search_record preference string
 * that the history screen splits back apart. Tapping a row opens ArticleDetailActivity with that
 * article's uuid, url and title.
 */
package com.jalriza.healthtree.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.HealthArticle;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.toolbox.ViewUtils;
import com.jalriza.healthtree.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 搜索结果界面
 */
public class HealthArticleListActivity extends BaseActivity implements View.OnClickListener, SearchView.OnSearchListener, AdapterView.OnItemClickListener {
	public static final String KEY_SEARCH_WORD = "search_keyword";
	private SearchView searchView;
	private TextView tvCancel;
	private ListView lvHealthInfoResult;
	private TextView tvResultCount;
	private int articleId;
	/**
	 * Keyword of the latest search; it starts as the intent extra (or "" when absent) and is
	 * replaced by onSearch.
	 */
	private String searchKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_informationsearch_result);
		// initData must run before findViews, because findViews copies searchKeyword into the
		// search box; listeners are attached before the first request so the list can be clicked
		// as soon as results arrive.
		initData();
		findViews();
		addListeners();
		searchArticle(articleId, searchKeyword);
	}
	private void initData() {
		// A missing extra becomes "", so later code can call contains and isEmpty on the keyword
		// without a null check, and the adapter then highlights nothing.
		searchKeyword = getIntent().getStringExtra(KEY_SEARCH_WORD);
		if (searchKeyword == null) {
			searchKeyword = "";
		}
		articleId = getIntent().getIntExtra("articleId", 1);
	}

	/**
	 * 搜索健康资讯
	 */
	private void searchArticle(final int articleId, final String searchKeyword) {
		// The anonymous task supplies the endpoint, a single "query" parameter and the response
		// handler that rebuilds the list.
		requestFactory.raiseRequest(true, true, new BaseHttpTask() {
					public String getUrl() {
						return "http://api.healthapp.example/healthtree-patient/article/getArticleListWithQuery.json";
					}

					public Map<String, ? extends Object> getParam() {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("query", searchKeyword);
						return params;
					}

					@Override
					public void onResponse(Object shs) {
						ShsResult result = (ShsResult) shs;
						// When ret is false nothing is touched, so the list and count from the
						// previous search stay on screen.
						if (result.isRet()) {
							HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
							// data.list arrives as generic maps; serializing it back to JSON and
							// parsing with HealthArticle.class gives typed objects whose getters
							// the adapter and click handler rely on.
							ArrayList<Map<String, Object>> mapList = (ArrayList<Map<String, Object>>) data.get("list");
							String jsonString = JSON.toJSONString(mapList);// 解析成HealthArticle对象list 
							List<HealthArticle> tmpList = JSON.parseArray(jsonString, HealthArticle.class);
							// A fresh adapter is built for each response and carries this
							// request's keyword, so highlighting matches the results shown; an
							// empty list leaves the empty view visible and the count reads 0条搜索结果.
							HealthResultAdapter healthResultAdapter = new HealthResultAdapter(HealthArticleListActivity.this, tmpList, searchKeyword);
							lvHealthInfoResult.setAdapter(healthResultAdapter);
							tvResultCount.setText(tmpList.size() + "条搜索结果");
						}
					}
				});
	}

	private void addListeners() {
		tvCancel.setOnClickListener(this);
		searchView.setOnSearchListener(this);
		lvHealthInfoResult.setOnItemClickListener(this);
	}

	private void findViews() {
		searchView = (SearchView) findViewById(R.id.health_info_result_searchview);
		// Pre-fills the search box with the keyword that opened this screen.
		searchView.setSearchContent(searchKeyword);
		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		lvHealthInfoResult = (ListView) findViewById(R.id.lv_health_info_result);
		tvResultCount = (TextView) findViewById(R.id.tv_result_count);
		//设置listview在没有数据的时候显示emptyView
		View emptyView = findViewById(R.id.emptyView);
		lvHealthInfoResult.setEmptyView(emptyView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onSearch(String content) {
		ViewUtils.hideSoftInput(this);
		// The field is updated to track the text now in the box; the adapter for this search
		// receives content directly through searchArticle.
		searchKeyword = content;

		searchArticle(articleId, content);
		// History is saved right after the request is raised, whether or not the request later
		// succeeds.
		saveSearchHistory(content);
	}

	private void saveSearchHistory(String keyword) {
		String searchRecord = (String) SharedPreferencesHelper.getInstance(this).get(
				"search_record", "");
		// contains tests the whole joined string, not single entries: 'cold' is not added if
		// 'common cold' is stored, and an empty keyword is never added because every string
		// contains "". On the first save the value becomes "&keyword", whose leading empty field
		// the history screen skips.
		if (!searchRecord.contains(keyword)) {
			StringBuilder sb = new StringBuilder();
			sb.append(searchRecord).append("&").append(keyword);
			SharedPreferencesHelper.getInstance(HealthArticleListActivity.this).put("search_record",
					sb.toString());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_health_info_result:
			// The adapter's getItem returns the HealthArticle at that position, so the cast holds
			// for every row of this list.
			HealthArticle healthArticle = (HealthArticle) parent.getItemAtPosition(position);
			Intent intent = new Intent(this, ArticleDetailActivity.class);
			intent.putExtra("uuid", healthArticle.getUuid());
			intent.putExtra("url", healthArticle.getUrl());
			intent.putExtra("title", healthArticle.getTitle());
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * 搜索结果listview的adpter
	 */
	private class HealthResultAdapter extends BaseAdapter {
		private Context context;

		public void setSearchKeyword(String searchKeyword) {
			this.keyword = searchKeyword;
		}

		private List<HealthArticle> datas;
		private String keyword;

		public HealthResultAdapter(Context context, List<HealthArticle> data, String keyword) {
			this.datas = data;
			this.keyword = keyword;
			this.context = context;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
			// only when convertView is null; otherwise the cached holder is reused and only its
			// contents are reset.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(HealthArticleListActivity.this, R.layout.health_info_result_item, null);
				holder = new ViewHolder();
				holder.ivArticleIcon = (ImageView) convertView.findViewById(R.id.iv_article_icon);
				holder.tvArticleDescription = (TextView) convertView.findViewById(R.id.tv_article_description);
				holder.tvArticleName = (TextView) convertView.findViewById(R.id.tv_article_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HealthArticle item = (HealthArticle) getItem(position);
			holder.tvArticleDescription.setText(item.getIntroduction());
			holder.tvArticleName.setText(setKeywordHighlight(item.getTitle(), keyword));
			//加载图片
			ImageUtils.loadImage(holder.ivArticleIcon, item.getTitleChart(), R.drawable.default_picture);
			return convertView;
		}

		private CharSequence setKeywordHighlight(String content, String searchKeyword) {
			// an empty keyword matches nothing worth highlighting
			if (TextUtils.isEmpty(searchKeyword)) {
				return content;
			}
			// Pattern.quote makes the keyword literal, so a search such as 'C++' or 'a.b' matches
			// those characters instead of acting as a regex.
			Pattern p = Pattern.compile(Pattern.quote(searchKeyword));
			Matcher m = p.matcher(content);
			SpannableString ss = new SpannableString(content);
			int startIndex = 0;
			// Each find resumes at the end of the previous match, so matches never overlap: for
			// the title 感冒与感冒药 and the keyword 感冒 the spans cover [0,2) and [3,5).
			while (m.find(startIndex)) {
					ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.shs_font_redcolor)), m.start() & 0xffffffff,
							m.end() & 0xffffffff, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				startIndex = m.end();
			}
			return ss;
		}

		class ViewHolder {
			private ImageView ivArticleIcon;
			private TextView tvArticleDescription;
			private TextView tvArticleName;
		}
	}
}
