package com.jalriza.healthtree.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter over a list the caller owns. The list is kept by reference, so the caller changes
 * it and then calls notifyDataSetChanged. Subclasses only write getView.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

	private List<?> listData;

	public MyBaseAdapter(List<?> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
