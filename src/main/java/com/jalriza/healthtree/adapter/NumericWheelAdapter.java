package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriza.healthtree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel items for the whole numbers from minValue to maxValue inclusive, each shown with the
 * format (plain number when it is null) followed by the label, e.g. "%02d" and "月" give "03月".
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private Context context;

	private int minValue;

	private int maxValue;

	private String format;

	private String label = "";

	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/**
	 * Sets the text put after every number and tells the registered wheels to redraw.
	 */
	public void setLabel(String label) {
		this.label = label == null ? "" : label;
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
			observer.onChanged();
		}
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	/**
	 * Returns null for an index outside 0..getItemsCount() - 1.
	 */
	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		String text = format != null ? String.format(format, value) : Integer.toString(value);
		TextView view = getTextView(cachedView);
		view.setText(text + label);
		return view;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView view = getTextView(cachedView);
		view.setText("");
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Reuses cachedView when it is a TextView, otherwise makes a centred one.
	 */
	private TextView getTextView(View cachedView) {
		if (cachedView instanceof TextView) {
			return (TextView) cachedView;
		}
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(context.getResources().getColor(R.color.black));
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(R.dimen.wheelviewtextsize));
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		view.setPadding(0, padding, 0, padding);
		return view;
	}
}
