package com.jalriza.healthtree.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.RecoverAdapter;
import com.jalriza.healthtree.widget.pull.PullToRefreshLayout;
import com.jalriza.healthtree.widget.pull.PullableListView;

import java.util.List;

/**
 * Full-width drop-down with a single-choice list that can be pulled to refresh or to load more.
 * Each row shows its item's toString(). Picking a row checks it, tells the item click listener
 * and closes the popup.
 *
 * @param <T> 列表数据类型
 */
public class SingleChoiceListPop<T> extends PopupWindow {

	private PullToRefreshLayout mRefreshView;
	private PullableListView mListView;
	private ChoiceAdapter<T> mAdapter;
	private AdapterView.OnItemClickListener mItemClickLis;

	public SingleChoiceListPop(Context ctx) {
		super(ctx);
		View contentView = View.inflate(ctx, R.layout.pop_single_choice_list, null);
		// The area below the list belongs to the content view, so a tap there closes the popup.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// 如果不设置PopupWindow的背景，点击外部部分无响应
		setBackgroundDrawable(new ColorDrawable(0x00000000));

		mRefreshView = (PullToRefreshLayout) contentView.findViewById(R.id.refresh_view);
		mListView = (PullableListView) contentView.findViewById(R.id.lv);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapter = new ChoiceAdapter<T>(ctx);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mItemClickLis != null) {
					mItemClickLis.onItemClick(parent, view, position, id);
				}
				dismiss();
			}
		});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener lis) {
		mItemClickLis = lis;
	}

	public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener lis) {
		mRefreshView.setOnRefreshListener(lis);
	}

	public void setCheckedItem(int position, boolean checked) {
		mListView.setItemChecked(position, checked);
	}

	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}

	/**
	 * Replaces the rows with datas.
	 */
	public void update(List<T> datas) {
		mAdapter.update(datas);
	}

	/**
	 * Appends the items of datas not yet in the list; datas loses the ones already there.
	 */
	public void addUniq(List<T> datas) {
		mAdapter.addUniq(datas);
	}

	/**
	 * 刷新/加载完成后，必须调用
	 */
	public void setLoadCompleted() {
		// 0 reports success, as in the other users of PullToRefreshLayout.
		mRefreshView.refreshFinish(0);
		mRefreshView.loadmoreFinish(0);
	}

	private static class ChoiceAdapter<T> extends RecoverAdapter<T> {

		public ChoiceAdapter(Context ctx) {
			super(ctx);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.popup_list_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_item);
			tv.setText(getItem(position).toString());
			return convertView;
		}
	}
}
