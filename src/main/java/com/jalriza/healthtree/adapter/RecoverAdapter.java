package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the shown list plus one saved snapshot, so the shown items can be replaced and later
 * restored with recoverData.
 */
public abstract class RecoverAdapter<T> extends BaseAdapter {
	/**
	 * Guards both lists. Notifications are sent outside the lock.
	 */
	private final byte[] mLock = new byte[0];
	private List<T> mObjects = new ArrayList<T>();
	private List<T> mSavedObjects = new ArrayList<T>();

	private boolean mNotifyOnChange = true;

	protected LayoutInflater mInflater;

	private Context mCtx;

	public RecoverAdapter(Context context) {
		mCtx = context;
		mInflater = (LayoutInflater) mCtx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected Context getContext() {
		return mCtx;
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return mObjects.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	public T getItem(int position) {
		return mObjects.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, View, ViewGroup)
	 */
	public abstract View getView(int position, View convertView, ViewGroup parent);


	/**
	 * Removes all of the elements from this list. The list will be empty after
	 * this call returns.
	 */
	public void clear() {
		synchronized (mLock) {
			mObjects.clear();
		}
		if (mNotifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes all elements from the saved data
	 */
	public void clearSavedData() {
		// There is no notify here because the view only shows mObjects.
		synchronized (mLock) {
			mSavedObjects.clear();
		}
	}

	/**
	 * Empty the current data, as well as the saved data
	 */
	public void clearAll() {
		// clear notifies first. The snapshot is then dropped without a second notify.
		clear();
		clearSavedData();
	}

	/**
	 * Replaces the current data with the given items.
	 * 
	 * @param datas
	 *            the new contents of this list
	 * 
	 */
	public void update(Collection<? extends T> datas) {
		synchronized (mLock) {
			mObjects.clear();
			mObjects.addAll(datas);
		}
		if (mNotifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends to the end of the list those items that are not already in it.
	 * Items already present are removed from the given collection.
	 * 
	 * @param datas
	 *            Datas that you need to append
	 */
	public void addUniq(Collection<? extends T> datas) {
		synchronized (mLock) {
			// This changes the caller's collection, so it must support removeAll. Duplicates
			// within datas itself are kept. Example: a list [a, b] with datas [b, c] leaves datas
			// as [c] and the list as [a, b, c].
			datas.removeAll(mObjects);
			mObjects.addAll(datas);
		}
		if (mNotifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Save current data
	 */
	public void saveData() {
		synchronized (mLock) {
			// Copies the element references, so later changes to mObjects leave the snapshot
			// unchanged. The snapshot survives recoverData and can be restored again.
			mSavedObjects.clear();
			mSavedObjects.addAll(mObjects);
		}
	}

	/**
	 * recover saved data
	 */
	public void recoverData() {
		synchronized (mLock) {
			mObjects.clear();
			mObjects.addAll(mSavedObjects);
		}
		if (mNotifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Control whether methods that change the list ({@link #clear},
	 * {@link #update}, {@link #addUniq}, {@link #recoverData}) automatically
	 * call {@link #notifyDataSetChanged}. If set to false, caller must manually
	 * call notifyDataSetChanged() to have the changes reflected in the attached
	 * view. The default is true, and calling notifyDataSetChanged() resets the
	 * flag to true.
	 * 
	 * @param notifyOnChange
	 *            if true, modifications to the list will automatically call
	 *            {@link #notifyDataSetChanged}
	 */
	public void setNotifyOnChange(boolean notifyOnChange) {
		mNotifyOnChange = notifyOnChange;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Any notify, manual or automatic, turns auto-notify back on. So setNotifyOnChange(false)
		// only covers changes up to the next notify.
		mNotifyOnChange = true;
	}
}
