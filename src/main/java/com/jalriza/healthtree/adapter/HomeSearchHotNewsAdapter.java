/*
 * Backs a list of article rows from a list of string-keyed maps. Each row shows a thumbnail,
 * title, introduction and browse count, and tapping the row opens ArticleDetailActivity with that
 * article's uuid, url and title. getView recycles rows through a holder stored as the view's tag,
 * so findViewById runs only when a row is first inflated. The constructor stores the caller's list
 * itself in a field, so later changes to that list show up in getCount, getItem and getView.
 */
package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.view.ArticleDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeSearchHotNewsAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> articleList;
	
	public HomeSearchHotNewsAdapter(Context context,
			ArrayList<HashMap<String, Object>> articleList) {
		this.ctx = context;
		this.articleList = articleList;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return articleList.size();
	}

	@Override
	public Object getItem(int position) {
		return articleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HealthSaidViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.search_lv_articlelist_item, null);
			holder = new HealthSaidViewHolder();
			holder.rlArticleItem = (RelativeLayout) convertView .findViewById(R.id.rlArticleItem);
			holder.ivIcon = (ImageView) convertView
					.findViewById(R.id.ivIcon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			holder.tvScanNum = (TextView) convertView
					.findViewById(R.id.tvScanNum);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder attached with setTag when it was first
			// inflated.
			holder = (HealthSaidViewHolder) convertView.getTag();
		}

		final HashMap<String, Object> articleMap = articleList.get(position);
		// Every value read from the map is cast to String, so a non-String value under one of
		// these keys throws ClassCastException during binding.
		ImageUtils.loadImage(holder.ivIcon, (String) articleMap.get("titleChart"), R.drawable.default_picture);
		holder.tvTitle.setText((String) articleMap.get("title"));
		holder.tvContent.setText((String) articleMap.get("introduction"));
		// A missing browseNumber concatenates as the text "null" followed by the 浏览 suffix.
		holder.tvScanNum
				.setText((String) articleMap.get("browseNumber") + "浏览");
		
		// The listener is replaced on every bind so that a recycled row opens the article now at
		// this position, captured through the final articleMap, rather than the one it showed
		// before.
		holder.rlArticleItem.setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ctx, ArticleDetailActivity.class);
				
				intent.putExtra("uuid", (String)articleMap.get("uuid"));
				intent.putExtra("url", (String)articleMap.get("url"));
				intent.putExtra("title", (String)articleMap.get("title"));
				
				ctx.startActivity(intent);
			}
			
		});
		
		return convertView;
	}

	class HealthSaidViewHolder {
		RelativeLayout rlArticleItem;
		ImageView ivIcon;
		TextView tvTitle, tvContent, tvScanNum;
		RelativeLayout bottomBar;
	}

}
