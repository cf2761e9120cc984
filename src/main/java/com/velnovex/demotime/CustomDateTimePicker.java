package com.velnovex.demotime;

import android.content.Context;
import android.view.View;

import com.velnovex.hom.woa.widgets.wheelview.OnWheelChangedListener;
import com.velnovex.hom.woa.widgets.wheelview.WheelAdapter;
import com.velnovex.hom.woa.widgets.wheelview.WheelView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time wheels for a dialog. showDialog builds the view, getTime reads the choice.
 */
public class CustomDateTimePicker {
	/** Type with year, month and day only; any other type adds hour (时) and minute (分). */
	private static final String TYPE_YMD = "YMD";
	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	private Context context;
	private boolean withTime;
	private WheelView wvYear;
	private WheelView wvMonth;
	private WheelView wvDay;
	private WheelView wvHour;
	private WheelView wvMinute;

	/**
	 * Gets the chosen time when the dialog is confirmed.
	 */
	public interface DateTimeOnClickListener {
		/**
		 * @param dateTime "yyyy-MM-dd", or "yyyy-MM-dd HH:mm" when the picker shows the time
		 */
		void onClick(String dateTime);
	}

	public CustomDateTimePicker(Context context) {
		this.context = context;
	}

	/**
	 * Builds the wheels set to defaultDate (now when null).
	 *
	 * @param type "YMD" for year, month and day; "YMDSFM" also shows hour and minute
	 * @return the view to put in the dialog
	 */
	public View showDialog(Date defaultDate, String type) {
		withTime = !TYPE_YMD.equals(type);
		Calendar c = Calendar.getInstance();
		if (defaultDate != null) {
			c.setTime(defaultDate);
		}
		View view = View.inflate(context, withTime ? R.layout.woa_time_layout : R.layout.woa_time_layout_ymd, null);

		wvYear = (WheelView) view.findViewById(R.id.year);
		wvYear.setAdapter(new NumberAdapter(START_YEAR, END_YEAR, "%d"));
		wvYear.setLabel("年");
		wvYear.setCurrentItem(c.get(Calendar.YEAR) - START_YEAR);

		wvMonth = (WheelView) view.findViewById(R.id.month);
		wvMonth.setAdapter(new NumberAdapter(1, 12, "%02d"));
		wvMonth.setCyclic(true);
		wvMonth.setLabel("月");
		wvMonth.setCurrentItem(c.get(Calendar.MONTH));

		wvDay = (WheelView) view.findViewById(R.id.day);
		wvDay.setCyclic(true);
		wvDay.setLabel("日");
		updateDays();
		wvDay.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);

		// The day wheel follows the length of the chosen month.
		OnWheelChangedListener dayUpdater = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wvYear.addChangingListener(dayUpdater);
		wvMonth.addChangingListener(dayUpdater);

		if (withTime) {
			wvHour = (WheelView) view.findViewById(R.id.hour);
			wvHour.setAdapter(new NumberAdapter(0, 23, "%02d"));
			wvHour.setCyclic(true);
			wvHour.setLabel("时");
			wvHour.setCurrentItem(c.get(Calendar.HOUR_OF_DAY));

			wvMinute = (WheelView) view.findViewById(R.id.mins);
			wvMinute.setAdapter(new NumberAdapter(0, 59, "%02d"));
			wvMinute.setCyclic(true);
			wvMinute.setLabel("分");
			wvMinute.setCurrentItem(c.get(Calendar.MINUTE));
		}
		return view;
	}

	/**
	 * Sets the day wheel to 1..days of the chosen month; a day past the end moves to the last day.
	 */
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(START_YEAR + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		wvDay.setAdapter(new NumberAdapter(1, days, "%02d"));
	}

	/**
	 * The chosen time, e.g. "2015-03-08" or "2015-03-08 09:05".
	 */
	public String getTime() {
		String date = String.format(Locale.US, "%d-%02d-%02d", START_YEAR + wvYear.getCurrentItem(),
				wvMonth.getCurrentItem() + 1, wvDay.getCurrentItem() + 1);
		if (withTime) {
			date += String.format(Locale.US, " %02d:%02d", wvHour.getCurrentItem(), wvMinute.getCurrentItem());
		}
		return date;
	}

	/**
	 * Whole numbers from min to max, each written with format.
	 */
	private static class NumberAdapter implements WheelAdapter {
		private int min;
		private int max;
		private String format;

		NumberAdapter(int min, int max, String format) {
			this.min = min;
			this.max = max;
			this.format = format;
		}

		@Override
		public String getItem(int index) {
			return String.format(Locale.US, format, min + index);
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public int getMaximumLength() {
			return getItem(getItemsCount() - 1).length();
		}
	}
}
