package com.jalriza.healthtree.adapter.base.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of beans. Subclasses supply the holder for a row and bind one bean to
 * it. With a MultiSupport the view types and layouts come from it; otherwise every row is
 * layoutResId.
 */
public abstract class BaseDefultAdapter<T, H extends BaseViewHolder> extends BaseAdapter {

	protected Context context;

	protected List<T> data;

	protected int layoutResId;

	protected MultiSupport<T> mMultiItemSupport;

	public BaseDefultAdapter(Context context, int layoutResId) {
		this(null, context, layoutResId);
	}

	/**
	 * The items are copied, so later changes through this adapter leave the given list as it is.
	 */
	public BaseDefultAdapter(List<T> data, Context context, int layoutResId) {
		this.context = context;
		this.layoutResId = layoutResId;
		this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
	}

	public BaseDefultAdapter(Context context, ArrayList<T> data, MultiSupport<T> multiItemSupport) {
		this.context = context;
		this.mMultiItemSupport = multiItemSupport;
		this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return mMultiItemSupport != null ? mMultiItemSupport.getViewTypeCount() : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return mMultiItemSupport != null
				? mMultiItemSupport.getItemViewType(position, data.get(position)) : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		H holder = getViewHolder(position, convertView, parent);
		convertBeanToView(holder, getItem(position));
		return holder.getConvertView();
	}

	/**
	 * Returns the holder for this row, reusing convertView when it is not null.
	 */
	protected abstract H getViewHolder(int position, View convertView, ViewGroup parent);

	/**
	 * Fills the row's views from one bean.
	 */
	protected abstract void convertBeanToView(H viewHolder, T bean);

	/**
	 * Replaces every item with elems. A null list just empties the adapter.
	 */
	public void replaceAll(List<T> elems) {
		data.clear();
		if (elems != null) {
			data.addAll(elems);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends the items that are not in the adapter yet, compared with equals. Items repeated
	 * inside elems are added once.
	 */
	public void addAllUniq(List<T> elems) {
		for (T elem : elems) {
			if (!data.contains(elem)) {
				data.add(elem);
			}
		}
		notifyDataSetChanged();
	}
}
