package com.jalriza.healthtree.adapter.base.impl;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one inflated row and caches its child views by id, so each findViewById runs once per
 * row. The holder is stored as the row view's tag.
 */
public class BaseViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();

	private final View convertView;

	private BaseViewHolder(Context context, ViewGroup parent, int layoutId) {
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	/**
	 * Returns the holder of a recycled row, or inflates layoutId into a new row when convertView is
	 * null. The list only hands back rows of the same view type, so a recycled row already has the
	 * layout for this position.
	 */
	public static BaseViewHolder getHolder(Context context, View convertView, ViewGroup parent,
			int layoutId, int position) {
		if (convertView == null) {
			return new BaseViewHolder(context, parent, layoutId);
		}
		return (BaseViewHolder) convertView.getTag();
	}

	/**
	 * Finds a child of the row by id, caching it for the next bind.
	 */
	public View getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return view;
	}

	public View getConvertView() {
		return convertView;
	}
}
