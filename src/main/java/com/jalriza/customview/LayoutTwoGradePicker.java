/*
 * A two-wheel picker where the first wheel lists provinces and the second lists the cities of the
 * chosen province. initView inflates the layout and finds the wheels and button, then initData
 * loads the province and city JSON from the asset province_city.txt into CProvince objects, and
 * then initLis wires the button. Turning the first wheel gives the second wheel a new city
 * adapter. Pressing OK hands a "province-city" string built by getTime to the listener set through
 * setOkClickLis.
 */
package com.jalriza.customview;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.velnovex.demotime.R;
import com.jalriza.healthtree.domain.CProvince;
import com.jalriza.widgets.CityAdapter;
import com.jalriza.widgets.OnYingWheelChangedListener;
import com.jalriza.widgets.ProCityAdapter;
import com.jalriza.widgets.YingWheelView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * @des 省市两级联动选择器
 */
public class LayoutTwoGradePicker extends RelativeLayout implements View.OnClickListener {
    private YingWheelView wv_grade_one;// 第一级
    private YingWheelView wv_grade_two;// 第二级
    private Button btnOk;
    /**
     * initLis gives the OK button this id so that onClick can recognize it; it replaces the id the
     * button had in the layout.
     */
    private static final int ID_OK = 0x01F4;

    private static final String TAG = "LayoutTwoGradePicker";
    private static final String[] ARRAY = {"a", "b", "c", "d"};
    // 结束年份
    private static int END_YEAR = 2100;

    private ProCityAdapter proCityAdapter;
    /**
     * Stays null until setOkClickLis is called, and while it is null OK clicks do nothing.
     */
    private onOkClickLis okClickLis;
    /**
     * Last string built by getTime; it stays null if the asset could not be read, and a click then
     * passes null.
     */
    private String selectedTime;
    private Context mContext;
    public void setOkClickLis(
            onOkClickLis okClickLiss) {
        this.okClickLis = okClickLiss;
    }

    public interface onOkClickLis {
        public void onOkClicked(String time);
    }

    public LayoutTwoGradePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView(context);
    }

    public LayoutTwoGradePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LayoutTwoGradePicker(Context context) {
        super(context);
        mContext = context;
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this picker as root attaches the layout's children to it, so the
        // findViewById lookups below can find them; initData in turn needs the wheels before it
        // sets their adapters.
        inflate(context, R.layout.layout_two_grade, this);
        wv_grade_one = (YingWheelView) findViewById(R.id.grade_one);
        wv_grade_two = (YingWheelView) findViewById(R.id.grade_two);
        btnOk = (Button) findViewById(R.id.btn_ok);
        initData();
        initLis();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.i(TAG, heightMeasureSpec+"");
    }

    private void initLis() {
        btnOk.setOnClickListener(this);
        btnOk.setId(ID_OK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_OK:
                // Passes the current wheel selection via getTime once initData has set up the
                // provinces; otherwise the last stored selectedTime.
                if (okClickLis != null) {
                    okClickLis.onOkClicked(proCityAdapter != null ? getTime() : selectedTime);
                }
                break;
        }

    }

    /**
     * Needs initData to have read the asset, because the provinces are set up there. Example:
     * 广东 and its city 深圳 give "广东-深圳".
     */
    public String getTime() {
        // The first wheel's index picks the province and the second wheel's index picks a city of
        // that province; this holds because the first wheel's change listener swaps in the
        // matching city adapter.
        CProvince province = proCityAdapter.getCProvince(wv_grade_one.getCurrentItem());
        selectedTime = province.getName() + "-"
                + province.getCities().get(wv_grade_two.getCurrentItem()).getName();
        return selectedTime;
    }

    /**
     * 获取存在/assets目录下的文本文件，返回String
     *
     * @param fileName
     * @return
     */
    private String getStringFromAssetsFile(String fileName)
    {
        String result = null;

        // The whole asset is read into memory in 1024-byte chunks and decoded as UTF-8 only once
        // at the end, so a multi-byte character split across two chunks still decodes correctly.
        AssetManager am = getResources().getAssets();
        InputStream is = null;
        try
        {
            is = am.open(fileName);
            byte[] b = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true)
            {
                int length = is.read(b);
                if (length == -1)
                {
                    break;
                }
                bytes.write(b, 0, length);
            }
            is.close();
            result = new String(bytes.toByteArray(), "UTF-8");
            Log.i(TAG, result);
        } catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(getContext(), "读取文件失败", Toast.LENGTH_SHORT).show();
        } finally
        {
            // The finally block closes the stream whether open or read succeeded or threw.
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * 初始化数据
     */
    private void initData() {
        String proCity = getStringFromAssetsFile("province_city.txt");
        if (proCity != null) {
            // Each element of the JSON array becomes a CProvince; the cast relies on the returned
            // list being an ArrayList.
            ArrayList<CProvince> proCities = (ArrayList<CProvince>) JSON.parseArray(proCity, CProvince.class);
            Log.i(TAG, proCities.toString());
            ArrayList<String> gradeOne = new ArrayList<String>();// 第一级目录
            proCityAdapter = new ProCityAdapter(proCities);

            wv_grade_one.setAdapter(proCityAdapter);
            // Cyclic wheels wrap from the last item back to the first.
            wv_grade_one.setCyclic(true);
            wv_grade_one.setLabel("");
            wv_grade_one.setCurrentItem(0);

            // The first wheel starts at province 0, so the city wheel starts with that province's
            // cities; this needs a non-empty province list.
            wv_grade_two.setAdapter(new CityAdapter(proCities.get(0)));
            wv_grade_two.setCyclic(true);
            wv_grade_two.setLabel("");
            // The second city is preselected, so if the first province's cities are [A, B, C] the
            // string built below ends in "-B"; the first province needs at least two cities for
            // that call.
            wv_grade_two.setCurrentItem(1);

            // Called only to fill selectedTime with the initial selection; the returned string is
            // not used here.
            getTime();

            OnYingWheelChangedListener wheelListener_grade_one = new OnYingWheelChangedListener() {

                public void onChanged(YingWheelView wheel, int oldValue,
                                      int newValue) {
                    CProvince cProvince = proCityAdapter.getCProvince(newValue);
                    wv_grade_two.setAdapter(new CityAdapter(cProvince));
                    // Resetting to city 0 keeps the index inside the new province's list, for
                    // example when moving from city 15 of a large province to a province with only
                    // 3 cities.
                    wv_grade_two.setCurrentItem(0);
                    Log.i(TAG, "--oldValue---newValue---"+oldValue + "--" + newValue);
                }
            };

            wv_grade_one.addChangingListener(wheelListener_grade_one);
            wv_grade_two.TEXT_SIZE = 50;
            wv_grade_one.TEXT_SIZE = 50;

        }
    }
}
