/*
 * Base list adapter whose getViewHolder gets a BaseViewHolder for each row. The row uses either
 * one fixed layout or a layout chosen per position by a MultiSupport strategy, which is passed to
 * the third constructor.
 */
package com.jalriza.healthtree.adapter.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalriza.healthtree.adapter.base.impl.BaseDefultAdapter;
import com.jalriza.healthtree.adapter.base.impl.BaseViewHolder;
import com.jalriza.healthtree.adapter.base.impl.MultiSupport;

import java.util.ArrayList;
import java.util.List;

public abstract class DefultAdapter<T> extends
		BaseDefultAdapter<T, BaseViewHolder> {

	public DefultAdapter(Context context, int layoutResId) {
		super(context, layoutResId);
	}

	public DefultAdapter(List<T> data, Context context,int layoutid) {
		super(data, context,layoutid);
	}

	public DefultAdapter(
			Context context,
			ArrayList<T> data,
			MultiSupport<T> multiItemSupport) {
		super(context,data,multiItemSupport);
	}

	@Override
	protected BaseViewHolder getViewHolder(int position, View convertView,
			ViewGroup parent) {
		// When a MultiSupport is present it takes priority, and the layout comes from getLayoutId
		// for the item at that position, so data must hold an element at position. Otherwise every
		// row uses layoutResId.
		return mMultiItemSupport != null ? BaseViewHolder.getHolder(context,
				convertView, parent,
				mMultiItemSupport.getLayoutId(position, data.get(position)),
				position) : BaseViewHolder.getHolder(context, convertView,
				parent, layoutResId, position);
	}

}
