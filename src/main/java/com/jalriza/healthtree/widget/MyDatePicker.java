/*
 * Shows a popup with year, month and day wheels that start on today's date and report the chosen
 * date to a listener. The constructor sizes the popup and builds its content through getDataPick,
 * which gives each wheel a numeric adapter. The year wheel spans the hundred years up to the
 * current year. One shared scroll listener is attached to all three wheels. When a wheel stops,
 * the listener rebuilds the day range if the year or month moved, then passes year, month and day
 * to the listener if one is set.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.NumericWheelAdapter;
import com.jalriza.healthtree.toolbox.DateUtils;

import java.util.Calendar;

public class MyDatePicker extends PopupWindow {

	private Context context;

	/**
	 * Current year, read once when the content is built; the year wheel's first item is norYear -
	 * 100, so a wheel index plus norYear - 100 gives the year.
	 */
	private int norYear;

	private DatePickerWheelView year;

	private DatePickerWheelView month;

	private DatePickerWheelView day;

	private View contentView;

	private OnDateChangeListener dateChangeListener;

	public interface OnDateChangeListener {

		public abstract void onDateChange(int year, int month, int day);
	}

	public void setDateChangeListener(OnDateChangeListener dateChangeListener) {
		this.dateChangeListener = dateChangeListener;
	}

	public MyDatePicker(Context context) {
		super(context);
		this.context = context;

		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(false);

		contentView = getDataPick();
		setContentView(contentView);

		setAnimationStyle(R.style.popupAnimation);
	}

	private View getDataPick() {
		int curYear, curMonth, curDate;
		Calendar c = Calendar.getInstance();
		norYear = c.get(Calendar.YEAR);
		curYear = norYear;
		// Calendar months are zero-based, so one is added to get 1 to 12 for the month wheel and
		// for DateUtils.getDay.
		curMonth = c.get(Calendar.MONTH) + 1;
		curDate = c.get(Calendar.DATE);

		View view = LayoutInflater.from(context).inflate(
				R.layout.wheel_date_picker, null);
		year = (DatePickerWheelView) view.findViewById(R.id.year);
		// Each init method calls into its wheel field, so it must run after that field is assigned
		// from the inflated view.
		initYear(norYear);
		month = (DatePickerWheelView) view.findViewById(R.id.month);
		initMonth();
		day = (DatePickerWheelView) view.findViewById(R.id.day);
		initDay(curYear, curMonth);
		day.setCyclic(false);
		year.setVisibleItems(7);
		month.setVisibleItems(7);
		day.setVisibleItems(7);
		// The expression reduces to 100, the last index of the year wheel, which is the current
		// year because the adapter runs from norYear - 100 to norYear.
		year.setCurrentItem(curYear - (curYear - 100));
		// Month and day wheels start at 1, so the index is the value minus one; for example, March
		// 5 gives month index 2 and day index 4.
		month.setCurrentItem(curMonth - 1);
		day.setCurrentItem(curDate - 1);
		return view;
	}

	/**
	 * Rebuilds the day wheel to run from 1 to DateUtils.getDay(year, month), shown with two
	 * digits; month is 1-based here.
	 */
	private void initDay(int year, int month) {
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context,
				1, DateUtils.getDay(year, month), "%02d");
		numericWheelAdapter.setLabel("日");
		day.setViewAdapter(numericWheelAdapter);
		day.addScrollingListener(scrollListener);
	}

	private void initYear(int norYear) {
		NumericWheelAdapter yearWheelAdapter = new NumericWheelAdapter(context,
				norYear - 100, norYear);
		yearWheelAdapter.setLabel("年");
		year.setViewAdapter(yearWheelAdapter);
		year.setCyclic(false);
		year.addScrollingListener(scrollListener);
	}

	private void initMonth() {
		NumericWheelAdapter monthWheelAdapter = new NumericWheelAdapter(context,
				1, 12, "%02d");
		monthWheelAdapter.setLabel("月");
		month.setViewAdapter(monthWheelAdapter);
		month.setCyclic(false);
		month.addScrollingListener(scrollListener);
	}

	DatePickerWheelView.OnWheelScrollListener scrollListener = new DatePickerWheelView.OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(DatePickerWheelView wheel) {

		}

		@Override
		public void onScrollingFinished(DatePickerWheelView wheel) {
			// Converts wheel indexes back to values: with norYear 2024, year index 100 gives 2024
			// and month index 0 gives 1.
			int n_year = year.getCurrentItem() + (norYear - 100);
			int n_month = month.getCurrentItem() + 1;

			// Only a year or month change can alter the number of days, so the day adapter is
			// rebuilt just then, and scrolling the day wheel keeps its adapter.
			if (wheel == year || wheel == month) {
				initDay(n_year, n_month);
			}

			StringBuilder dateBuilder = new StringBuilder();
			dateBuilder.append((year.getCurrentItem() + 1950))
					.append("-")
					.append(((month.getCurrentItem() + 1) < 10) ? "0"
							+ (month.getCurrentItem() + 1)
							: (month.getCurrentItem() + 1)).append("-")
					.append(((day.getCurrentItem() + 1) < 10) ? "0"
							+ (day.getCurrentItem() + 1) : (day
							.getCurrentItem() + 1));

			// The day passed on is the day wheel index plus one, read after any rebuild above.
			if (dateChangeListener != null) {
				dateChangeListener.onDateChange(n_year, n_month,
						day.getCurrentItem() + 1);
			}
		}
	};

}
