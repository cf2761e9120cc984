/*
 * A year, month and day wheel picker that starts on today's date and, when its OK button is
 * tapped, passes the chosen date to the listener as "yyyy-MM-dd" text. Both constructors inflate
 * the layout, then initData gives each wheel a NumberAdapter. A change of year or month calls
 * updateDays, which gives the day wheel a new adapter sized to that month. Each index maps to its
 * value by a fixed offset (year = START_YEAR + index, month and day = index + 1), and getTime
 * reads the wheels back the same way.
 */
package com.jalriza.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velnovex.demotime.R;
import com.jalriza.widgets.OnYingWheelChangedListener;
import com.jalriza.widgets.WheelAdapter;
import com.jalriza.widgets.YingWheelView;

import java.util.Calendar;
import java.util.Locale;

/**
 * @des 年月日选择器，初始为当天，点确定时回调 "yyyy-MM-dd"
 */
public class LayoutYMDPicker extends RelativeLayout implements View.OnClickListener {
    private YingWheelView wv_year;
    private YingWheelView wv_month;
    private YingWheelView wv_day;
    private Button btnOk;

    // 开始年份
    private static final int START_YEAR = 1900;
    // 结束年份
    private static final int END_YEAR = 2100;

    private onOkClickLis okClickLis;

    public void setOkClickLis(onOkClickLis okClickLis) {
        this.okClickLis = okClickLis;
    }

    public interface onOkClickLis {
        public void onOkClicked(String time);
    }

    public LayoutYMDPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LayoutYMDPicker(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.layout_time_ymd, this);
        wv_year = (YingWheelView) findViewById(R.id.year);
        wv_month = (YingWheelView) findViewById(R.id.month);
        wv_day = (YingWheelView) findViewById(R.id.day);
        btnOk = (Button) findViewById(R.id.btn_ok);
        initData();
        btnOk.setOnClickListener(this);
    }

    /**
     * 初始化数据，默认今天
     */
    private void initData() {
        Calendar c = Calendar.getInstance();

        wv_year.setAdapter(new NumberAdapter(START_YEAR, END_YEAR, "%d"));
        wv_year.setLabel("年");
        // Index 0 is 1900 and index 200 is 2100, so a current year of 2000 becomes index 100.
        wv_year.setCurrentItem(c.get(Calendar.YEAR) - START_YEAR);

        wv_month.setAdapter(new NumberAdapter(1, 12, "%02d"));
        wv_month.setCyclic(true);
        wv_month.setLabel("月");
        // Calendar.MONTH counts from 0, the same as this wheel's index, so March is index 2 and
        // shows "03".
        wv_month.setCurrentItem(c.get(Calendar.MONTH));

        wv_day.setCyclic(true);
        wv_day.setLabel("日");
        // The day wheel first gets an adapter inside updateDays, so that call comes before
        // setCurrentItem; DAY_OF_MONTH counts from 1, hence the minus one.
        updateDays();
        wv_day.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);

        // The day wheel follows the length of the chosen month.
        OnYingWheelChangedListener dayUpdater = new OnYingWheelChangedListener() {
            public void onChanged(YingWheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        wv_year.addChangingListener(dayUpdater);
        wv_month.addChangingListener(dayUpdater);
    }

    /**
     * Sets the day wheel to 1..days of the chosen month; a day past the end moves to the last day.
     */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields and the day is fixed at 1, so the date is valid
        // for any month before getActualMaximum reads its length, e.g. year index 100 (2000) with
        // month index 1 gives 29 days.
        c.clear();
        c.set(START_YEAR + wv_year.getCurrentItem(), wv_month.getCurrentItem(), 1);
        wv_day.setAdapter(new NumberAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
    }

    @Override
    public void onClick(View v) {
        if (v == btnOk && okClickLis != null) {
            okClickLis.onOkClicked(getTime());
        }
    }

    /**
     * The chosen date, e.g. "2015-03-08".
     */
    private String getTime() {
        // Locale.US keeps the digits ASCII whatever the device language; indexes 115, 2 and 7 give
        // the example above.
        return String.format(Locale.US, "%d-%02d-%02d", START_YEAR + wv_year.getCurrentItem(),
                wv_month.getCurrentItem() + 1, wv_day.getCurrentItem() + 1);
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

        public int getItemsCount() {
            // Both ends count, so 1900..2100 gives 201 items.
            return max - min + 1;
        }

        public String getItem(int index) {
            return String.format(Locale.US, format, min + index);
        }

        public int getMaximumLength() {
            // The length of the last formatted item, e.g. 4 for "2100".
            return getItem(getItemsCount() - 1).length();
        }
    }
}
