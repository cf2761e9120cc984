/*
 * Shows rows of department and name with a toggle per row, and tells the server when the user
 * flips one. onCreate sets up the XListView with pull refresh and load-more turned off, binds
 * HideAdapter over the shared hideData list, then calls loadData. loadData appends ten locally
 * built rows, then asks the server for more and appends any list it returns to the same list
 * before notifying the adapter. Rows read and write the HashMap items of that list directly, so a
 * toggled "visit" value is still there when the row is bound again.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OwnRecordHideActivity extends BaseActivity implements View.OnClickListener {

	private XListView hide_list;
	/**
	 * Shared by reference with HideAdapter; this class only appends to it, so each loadData call
	 * adds to the rows already shown.
	 */
	private List<HashMap<String, Object>> hideData = new ArrayList<HashMap<String, Object>>();
	private HideAdapter hideAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_own_record_hide);

		hide_list = (XListView) findViewById(R.id.hide_list);
		// With both pull gestures off, rows come only from loadData.
		hide_list.setPullLoadEnable(false);
		hide_list.setPullRefreshEnable(false);

		hideAdapter = new HideAdapter(hideData);
		hide_list.setAdapter(hideAdapter);

		loadData();
	}

	public void loadData() {
		// Rows are labelled with the index, e.g. i = 3 gives department "科室3" and dname "姓名3";
		// they carry no "visit" or "did" key.
		for (int i = 0; i < 10; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("department", "科室" + i);
			item.put("dname", "姓名" + i);
			hideData.add(item);
		}
		// The response arrives later, so server rows always follow the ten local ones.
		requestFactory.raiseRequest(new BaseHttpTask() {

			@Override
			public String getUrl() {
				return "https://api.patientapp.example/healthtree-patient/doctor/patient/visit/caseprocess.json";
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				try {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						Object data = result.getData();
						// Only an ArrayList payload is taken; any other data shape leaves the list
						// as it was.
						if (data instanceof ArrayList) {
							ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>>) data;
							if (temp != null) {
								hideData.addAll(temp);
								hideAdapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
					// A failed cast or a null result is printed and swallowed rather than ending
					// the screen.
					e.printStackTrace();
				} finally {
					// Runs on success and failure alike, so the list's loading state is always
					// ended.
					hide_list.loadCompleted();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The fields are static, so they hold the views of whichever row was bound last; getView uses
	 * them only within one call, and the toggle listener captures item rather than these fields.
	 */
	public static class HideHolder {
		public static ToggleButton hide_status;
		public static TextView hide_name, hide_ks;
	}

	public class HideAdapter extends MyBaseAdapter {

		public HideAdapter(List<HashMap<String, Object>> listDate) {
			super(listDate);
		}

		@Override
		public View getView(int index, View contentView, ViewGroup parent) {
			final HashMap<String, Object> item = (HashMap<String, Object>) getItem(index);
			// A new row view is inflated on every call; contentView is not reused.
			View convertView = View.inflate(OwnRecordHideActivity.this, R.layout.custom_record_hide_item, null);
			new HideHolder();
			HideHolder.hide_status = (ToggleButton) convertView.findViewById(R.id.hide_status);
			HideHolder.hide_ks = (TextView) convertView.findViewById(R.id.hide_ks);
			HideHolder.hide_name = (TextView) convertView.findViewById(R.id.hide_name);

			HideHolder.hide_ks.setText(MethodUtils.getValueFormMap("department", "", item));
			HideHolder.hide_name.setText(MethodUtils.getValueFormMap("dname", "", item));
			String status = MethodUtils.getValueFormMap("visit", "1", item);
			// The state is shown before the listener is attached, so binding a row sends nothing;
			// only the user's toggle switches the doctor's visibility on the server.
			HideHolder.hide_status.setChecked("1".equals(status) ? true : false);
			HideHolder.hide_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The map entry changes before any request, so a rebound row shows the new
					// state whether or not the request is sent or succeeds.
					item.put("visit", isChecked ? "1" : "0");
					final String dId = MethodUtils.getValueFormMap("did", "", item);
					// Rows without a doctor id only change locally; no request is made.
					if (!dId.equals("")) {
						// The response is ignored here, so the toggle stays as the user left it
						// whatever the server answers.
						requestFactory.raiseRequest(false, new BaseHttpTask() {

							@Override
							public String getUrl() {
								return String.format(
										"https://api.patientapp.example/healthtree-patient/patient/case/process/v2/visible/%s.json",
										dId);
							}

							@Override
							public void onResponse(Object shs) {
							}
						});
					}
				}
			});
			return convertView;
		}

	}
}
