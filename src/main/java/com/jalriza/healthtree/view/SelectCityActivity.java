/*
 * Lets the user pick a province and then a city from dropdown pop windows, and returns the chosen
 * city to the caller. onCreate loads the province list; picking a different province loads that
 * province's cities, while the "-1" entry labelled "全部" needs no request. Both lists are cleared
 * and refilled in place, so each pop window, built on the first click, keeps the same list
 * objects. OK puts the selected city in the result as "selected_city"; Cancel returns
 * RESULT_CANCELED.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ConditionData;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.view.fragment.SpinerPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择城市
 */
public class SelectCityActivity extends BaseActivity {
	private FrameLayout flProvince;
	private FrameLayout flCity;
	private TextView tvProvince;
	private TextView tvCity;
	private Button btnSelectCityOk;
	private Button btnSelectCityCancel;

	private ArrayList<ConditionData> provinceList;
	private ArrayList<ConditionData> cityList;

	/**
	 * Set by the first successful province load to the "全部" entry; loadData(false) reads its id.
	 */
	private ConditionData selectedProvince;
	private ConditionData selectedCity;

	private SpinerPopWindow popWindowProvince;
	private SpinerPopWindow popWindowCity;

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.flProvince:
				if (popWindowProvince == null) {
					// Built on the first click only; later clicks reuse it with the same
					// provinceList object.
					popWindowProvince = new SpinerPopWindow(SelectCityActivity.this, provinceList, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							ConditionData province = provinceList.get(position);
							// Only a province whose id is not the current one's reloads the city
							// list; picking the same one just closes the pop window.
							if (selectedProvince.getId() != province.getId()) {
								selectedProvince = province;
								tvProvince.setText(selectedProvince.getName());
								popWindowProvince.dismiss();
								loadData(false);
							} else {
								popWindowProvince.dismiss();
							}
						}
					});
				}

				popWindowProvince.setWidth(flProvince.getWidth());
				// Height is taken from the frame's width as well, so the dropdown is square.
				popWindowProvince.setHeight(flProvince.getWidth());
				popWindowProvince.showAsDropDown(flProvince);

				break;

			case R.id.flCity:

				if (popWindowCity == null) {
					popWindowCity = new SpinerPopWindow(SelectCityActivity.this, cityList, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							selectedCity = cityList.get(position);
							tvCity.setText(selectedCity.getName());
							popWindowCity.dismiss();
						}
					});
				}

				popWindowCity.setWidth(flCity.getWidth());
				popWindowCity.setHeight(flCity.getWidth());
				popWindowCity.showAsDropDown(flCity);
				break;

			case R.id.btnSelectCityOk:

				Intent intent = new Intent();
				// Holds whatever was set last: the first city of the last loaded list, or the
				// user's later pick.
				intent.putExtra("selected_city", selectedCity);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;

			case R.id.btnSelectCityCancel:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city);

		provinceList = new ArrayList<ConditionData>();
		cityList = new ArrayList<ConditionData>();

		findViews();
		addListener();
		loadData(true);
	}

	/**
	 * 
	 * 查找控件
	 */
	private void findViews() {
		flCity = (FrameLayout) findViewById(R.id.flCity);
		flProvince = (FrameLayout) findViewById(R.id.flProvince);

		tvProvince = (TextView) findViewById(R.id.tvProvince);
		tvCity = (TextView) findViewById(R.id.tvCity);

		btnSelectCityOk = (Button) findViewById(R.id.btnSelectCityOk);
		btnSelectCityCancel = (Button) findViewById(R.id.btnSelectCityCancel);
	}

	/**
	 * 
	 * 监听
	 */
	private void addListener() {
		flProvince.setOnClickListener(listener);
		flCity.setOnClickListener(listener);

		btnSelectCityOk.setOnClickListener(listener);
		btnSelectCityCancel.setOnClickListener(listener);
	}

	/**
	 * 
	 * 加载地区数据
	 */
	private void loadData(final boolean firstLoad) {
		// The "全部" province sends no request: the city list becomes a single "全部" entry, and that
		// entry is selected.
		if (!firstLoad && selectedProvince.getId().equals("-1")) {
			cityList.clear();
			cityList.add(new ConditionData("-1", "全部"));
			selectedCity = cityList.get(0);
			tvCity.setText(selectedCity.getName());
		} else {
			requestFactory.raiseRequest(this, new BaseHttpTask() {

				@Override
				public void onResponse(Object shs) {
					if (shs instanceof ShsResult) {
						ShsResult result = (ShsResult) shs;
						if (result.isRet()) {
							Object obj = result.getData();
							if (obj instanceof ArrayList) {
								@SuppressWarnings({
										"unchecked", "rawtypes"
								})
								ArrayList<Map<String, Object>> list = (ArrayList) obj;
								// On the first load cityList is emptied and the items go to
								// provinceList; later loads refill cityList with the chosen
								// province's cities.
								cityList.clear();
								for (Map<String, Object> map : list) {
									ConditionData data = new ConditionData();
									data.setId((String) map.get("id"));
									data.setName((String) map.get("name"));
									if (firstLoad) {
										provinceList.add(data);
									} else {
										cityList.add(data);
									}
								}
								if (firstLoad) {
									// Inserting "全部" at index 0 of both lists makes it the default
									// for both province and city.
									provinceList.add(0, new ConditionData("-1", "全部"));

									cityList.add(0, new ConditionData("-1", "全部"));

									selectedProvince = provinceList.get(0);
									tvProvince.setText(selectedProvince.getName());

								}
								// Every successful load resets the city selection to the first
								// entry, "全部" when the province has no cities.
								if (cityList.isEmpty()) {
									cityList.add(new ConditionData("-1", "全部"));
								}
								selectedCity = cityList.get(0);
								tvCity.setText(selectedCity.getName());

							}
						}
					}

				}

				@Override
				public String getUrl() {
					String url;
					if (firstLoad) {
						url = "http://api.patient-service.example/healthtree-patient/address/province.json";
					} else {
						// Example: province id "11" puts 11 into the request path, and getParam
						// also sends pid=11.
						url = "http://api.patient-service.example/healthtree-patient/address/city/" + selectedProvince.getId() + ".json";
					}
					return url;
				}

				@Override
				public Map<String, ? extends Object> getParam() {
					Map<String, String> map = new HashMap<String, String>();
					if (!firstLoad) {
						map.put("pid", String.valueOf(selectedProvince.getId()));
					}
					return map;
				}
			});

		}
	}

}
