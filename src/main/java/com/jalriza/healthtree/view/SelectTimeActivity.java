/*
 * Shows the bookable time periods for the "serviceId" passed in the starting intent and returns
 * the one the user taps. getData requests the meal-time endpoint for that id, with a "date"
 * parameter holding the current year and month. Each slot in the reply becomes a label
 * "date日start-end", which is appended to timeList for display and mapped to the slot's id in
 * datas. A tap returns the label as "pickedTimePeroid" and its id as "comboId". If no slots
 * arrive, a toast is shown and the screen closes.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelectTimeActivity extends BaseActivity {

	private ListView lvTime;
	/**
	 * 从服务中获得的时间列表
	 */
	private ArrayList<String> timeList;

	/**
	 * Maps each displayed label to its slot id; a repeated label keeps the last id, while timeList
	 * shows it twice.
	 */
	private HashMap<String, String> datas;

	private String serviceId;

	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		serviceId = getIntent().getStringExtra("serviceId");

		setContentView(R.layout.select_outpatient_time);

		lvTime = (ListView) findViewById(R.id.lvTime);
		datas = new HashMap<String, String>();
		timeList = new ArrayList<String>();

		// The adapter wraps timeList itself, so appending to it and then calling
		// notifyDataSetChanged updates the list.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, timeList);

		lvTime.setAdapter(adapter);

		getData();

		lvTime.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String pickedTimePeroid = (String) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("pickedTimePeroid", pickedTimePeroid);
				intent.putExtra("comboId", datas.get(pickedTimePeroid));
				SelectTimeActivity.this.setResult(RESULT_OK, intent);

				SelectTimeActivity.this.finish();
			}
		});

	}

	private void getData() {
		requestFactory.raiseRequest(this, new BaseHttpTask() {

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet() == true) {
						// The data is cast to a map of key to slot list; labels follow the map's
						// key order, then the order of each list.
						HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
						Set<String> keys = map.keySet();
						ArrayList<Map<String, Object>> list;
						for (String key : keys) {
							list = (ArrayList<Map<String, Object>>) map.get(key);
							String pickedTimeStr;
							for (Map<String, Object> item : list) {
								// A slot with date "15", startTime "09:00" and endTime "10:00"
								// gives "15日09:00-10:00".
								pickedTimeStr = new StringBuilder().append((String) item.get("date")).append("日").append((String) item.get("startTime")).append("-").append((String) item.get("endTime"))
										.toString();
								datas.put(pickedTimeStr, (String) item.get("id"));
								timeList.add(pickedTimeStr);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
				// This check also runs when the reply is not a ShsResult or ret is false, so a
				// failed load closes the screen with the toast.
				if(timeList.size() == 0) {
                    Toast.makeText(SelectTimeActivity.this, "医生未设置空闲时间", Toast.LENGTH_SHORT).show();
                    SelectTimeActivity.this.finish();
				}
			}

			@Override
			public String getUrl() {
				return "http://api.service.example/healthtree-patient/meal/getMealTime/" + serviceId + ".json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> params = new HashMap<String, String>();

				Calendar calendar = Calendar.getInstance();
				// Calendar.MONTH counts from 0, hence the +1; March (index 2) is sent as the year
				// followed by "-03".
				params.put("date", new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-").append(getMonth(calendar.get(Calendar.MONTH) + 1)).toString());

				LogUtil.showLog(params.toString());

				return params;
			}
		});
	}
    //输出月份为:01,02,03,04...12等
    private String getMonth(int month) {
            // Single-digit months get a leading zero, so 3 becomes "03" and 11 stays "11".
            return month < 10 ? "0" + month : String.valueOf(month);
    }

}
