package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

import com.jalriza.healthtree.R;

import java.util.Locale;

/**
 * Picks the date of a medical record. Tapping a day returns it as "selectDate" (yyyy-MM-dd) with
 * RESULT_OK; Back returns nothing.
 */
public class MediaSelectDate extends BaseActivity {

	private CalendarView calendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_select_date);
		calendar = (CalendarView) findViewById(R.id.calendar);
		calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				// month is 0-based here.
				Intent data = new Intent();
				data.putExtra("selectDate", String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
