package com.jalriza.healthtree.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collection;

/**
 * ArrayAdapter base class that applies the view-holder pattern. getView builds the item view and
 * its holder through abstract hooks only when no recycled view is given, stores the holder in the
 * view's tag, and then calls onBindItemViewHolder on every call. The add, addAll and remove
 * overloads let the caller choose whether the change notifies the list. A state value drawn from
 * the STATE_ constants is only stored and returned here.
 */
public abstract class ListBaseAdapter extends ArrayAdapter<Object> {

	 public static final int STATE_EMPTY_ITEM = 0;
	 public static final int STATE_LOAD_MORE = 1;
	 public static final int STATE_NO_MORE = 2;
	 public static final int STATE_NO_DATA = 3;
	 public static final int STATE_LESS_ONE_PAGE = 4;
	 public static final int STATE_NETWORK_ERROR = 5;

	 public static abstract class ViewHolder {
	 }
	 /**
	  * Defaults to STATE_LESS_ONE_PAGE; this class only stores and returns it.
	  */
	 private int state = STATE_LESS_ONE_PAGE;
	 public ListBaseAdapter(Context ctx, int layoutResId) {
		 super(ctx, layoutResId);
	 }

	 public void add(Object data, boolean notifyOnChange) {
		 // ArrayAdapter keeps this flag for later changes until notifyDataSetChanged sets it back
		 // to true, so passing false also silences later adds and removes until then.
		 setNotifyOnChange(notifyOnChange);
		 super.add(data);
	 }
	@SuppressLint("NewApi")
	 public void addAll(Collection<? extends Object> collection, boolean notifyOnChange) {
		setNotifyOnChange(notifyOnChange);
		// ArrayAdapter.addAll(Collection) exists only from API 11. Older versions add items one by
		// one with notification off, then notify once at the end if notification was asked for.
		if(Build.VERSION.SDK_INT < 11) {
			setNotifyOnChange(false);
			for(Object item : collection)
				super.add(item);
			if(notifyOnChange) notifyDataSetChanged();
		}
		else {
			super.addAll(collection);
		}
	 }
	 public void remove(Object data, boolean notifyOnChange){
		 setNotifyOnChange(notifyOnChange);
		 super.remove(data);
	 }

	 public int getState() {
		 return state;
	 }

	 public void setState(int state) {
		 this.state = state;
	 }

	 public int getDataCount() {
		 return getCount();
	 }
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if(convertView == null) {
			convertView = onCreateItemView(parent, position);
			mHolder = onCreateItemViewHolder(convertView, position);
			convertView.setTag(mHolder);
		}else {
			// Relies on the holder stored in the tag when this view was first created.
			mHolder = ((ViewHolder) convertView.getTag());
		}
		onBindItemViewHolder(mHolder, position);
		return convertView;
	}
	
	/**
     * 创建Item子View，由子类实现
     *
     * @see ArrayAdapter#getView(int, View, ViewGroup)
     */
    protected abstract View onCreateItemView(ViewGroup parent, int position);

    /**
     * 初始化ItemViewHolder，由子类实现
     *
     * @see ArrayAdapter#getView(int, View, ViewGroup)
     */
    protected abstract ViewHolder onCreateItemViewHolder(View convertView, int position);

    /**
     * 绑定Item数据，由子类实现
     *
     * @see ArrayAdapter#getView(int, View, ViewGroup)
     */
    protected void onBindItemViewHolder(ViewHolder holder, int position) {
    }
}
