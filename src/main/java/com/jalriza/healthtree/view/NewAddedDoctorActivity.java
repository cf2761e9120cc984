/*
 * Lists the doctors the patient has applied to add, fetched page by page from the server. Each row
 * shows the doctor's details and whether the request was accepted, declined or is still pending.
 * onResume and pull-to-refresh reset curLoadPage to 1 and replace the list, while reaching the
 * bottom increments it and appends the next page. The callback in getNewDoctorList merges each
 * response into docList, keeps numLoaded and totalCount in step, and updates the footer and
 * empty-state view. Tapping a row opens DoctorDetailsActivity with that doctor's id.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewAddedDoctorActivity extends BaseActivity {

	private XListView lvMyNewDoctor;
	private FrameLayout flNoData;
	private ArrayList<HashMap<String, Object>> docList;
	private MyAdapter adapter;
	/**
	 * Total reported by the server's count field; compared with numLoaded to decide whether more
	 * pages exist.
	 */
	private int totalCount = 0;
	private int curLoadPage = 1;
	/**
	 * Size of docList after the last successful load, so it counts rows kept after
	 * MethodUtils.removeRepeat rather than rows received.
	 */
	private int numLoaded = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_doctor);
		findViewsById();
		docList = new ArrayList<HashMap<String, Object>>();
		adapter = new MyAdapter(docList);
		lvMyNewDoctor.setPullLoadEnable(true);
		lvMyNewDoctor.setPullRefreshEnable(true);
		lvMyNewDoctor.setAutoLoadOnBottom(true);
		lvMyNewDoctor.setAdapter(adapter);
		lvMyNewDoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> curData = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				String docId = (String) curData.get("doctorId");
				getDoctorDetails(docId);
			}
		});
		lvMyNewDoctor.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				curLoadPage = 1;
				getNewDoctorList(true, false);
			}

			@Override
			public void onLoadMore() {
				// The page number is bumped before the request is raised because getUrl builds the
				// URL from the current curLoadPage value.
				curLoadPage++;
				getNewDoctorList(false, false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen always reloads from the first page, replacing earlier rows,
		// with the loading progress shown.
		curLoadPage = 1;
		getNewDoctorList(true, true);
	}

	private void findViewsById() {
		lvMyNewDoctor = (XListView) findViewById(R.id.lvMyNewDoctor);
		flNoData = (FrameLayout) findViewById(R.id.flNoData);
	}

	private void getDoctorDetails(String doctorId) {
		Intent intent = new Intent(this, DoctorDetailsActivity.class);
		intent.putExtra("docId", doctorId);
		startActivity(intent);
	}

	private void getNewDoctorList(final boolean needRefreshList,
			boolean showLoadingProgress) {
		requestFactory.raiseRequest(showLoadingProgress, new BaseHttpTask() {

			@Override
			public void onResponse(Object obj) {
				boolean loaded = false;
				if (obj instanceof ShsResult) {
					ShsResult result = (ShsResult) obj;
					if (result.isRet()) {
						HashMap<String, Object> dataMap = (HashMap<String, Object>) result
								.getData();
						// Integer.parseInt throws NumberFormatException if count is missing or not
						// numeric; totalCount is updated even when list turns out not to be a
						// List.
						totalCount = Integer.parseInt((String) dataMap
								.get("count"));
						Object o = dataMap.get("list");
						if (o instanceof List) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) o;
							loaded = true;
							// A refresh replaces the rows while a load-more appends them; a failed
							// refresh leaves the old rows and numLoaded untouched.
							if (needRefreshList) {
								docList.clear();
								numLoaded = 0;
							}
							docList.addAll(list);

							MethodUtils.removeRepeat(docList);
							numLoaded = docList.size();
						}
					}
				}

				// A failed load-more gives its page back.
				if (!loaded && !needRefreshList)
					curLoadPage--;
				adapter.notifyDataSetChanged();
				onLoadCompleted();

				// With 20 rows per page and a count of 45, the footer stays enabled after pages 1
				// and 2 (20 and 40 loaded) and is switched off after page 3 reaches 45.
				if (numLoaded < totalCount) {
					lvMyNewDoctor.setHasMore(true);
				} else {
					lvMyNewDoctor.setHasMore(false);
				}

				// The empty-state frame shows whenever nothing is loaded, including after a failed
				// first load.
				if (numLoaded == 0) {
					flNoData.setVisibility(View.VISIBLE);
				} else {
					flNoData.setVisibility(View.GONE);
				}
			}

			@Override
			public String getUrl() {
				return String
						.format("https://api.healthapp.example/healthtree-patient/patient/apply/get/all/%s/%s.json",
								curLoadPage, 20);
			}
		});
	}

	private void onLoadCompleted() {
		lvMyNewDoctor.stopRefresh();
		lvMyNewDoctor.stopLoadMore();
	}

	class MyAdapter extends MyBaseAdapter {

		public MyAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row inflates doctor_list_item and caches its views in a
			// Holder tag, and a reused row reads that Holder back.
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater
						.from(NewAddedDoctorActivity.this).inflate(R.layout.doctor_list_item,
								null);
				holder.ivDocPhoto = (ImageView) convertView
						.findViewById(R.id.ivDocPhoto);
				holder.tvDocName = (TextView) convertView
						.findViewById(R.id.tvDocName);
				holder.tvDocLevel = (TextView) convertView
						.findViewById(R.id.tvDocLevel);
				holder.tvDocHospital = (TextView) convertView
						.findViewById(R.id.tvDocLocation);
				holder.tvDocDepartment = (TextView) convertView
						.findViewById(R.id.tvDocDepartment);
				holder.tvDocSex = (TextView) convertView.findViewById(R.id.tvDocSex);
				holder.tvDocAge = (TextView) convertView.findViewById(R.id.tvDocAge);
				holder.tvDocStatus = (TextView) convertView.findViewById(R.id.tvDocStatus);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			HashMap<String, Object> docItem = (HashMap<String, Object>) getItem(position);
			
			String name = (String) docItem.get("doctorName");
			// Names longer than 10 characters are cut to the first 10 plus an ellipsis, so a
			// 12-character name shows 10 characters followed by "...".
			if(name.length()>10){
				name = name.substring(0, 10) + "...";
			}
			holder.tvDocName.setText(name);
			holder.tvDocLevel.setText((String) docItem
					.get("doctorProfessionalTitle"));
			// Gender "0" shows the Chinese for female and "1" the Chinese for male; any other
			// value leaves it blank, and every branch loads the portrait the same way with
			// R.drawable.doctor.
			if (((String) docItem.get("doctorGender")).equals("0")) {
				holder.tvDocSex.setText("女");
				ImageUtils.loadImage(holder.ivDocPhoto,
						(String) docItem.get("doctorPortrait"), R.drawable.doctor);
			} else if (((String) docItem.get("doctorGender")).equals("1")) {
				holder.tvDocSex.setText("男");
				ImageUtils.loadImage(holder.ivDocPhoto,
						(String) docItem.get("doctorPortrait"), R.drawable.doctor);
			} else {
				holder.tvDocSex.setText("");
				ImageUtils.loadImage(holder.ivDocPhoto,
						(String) docItem.get("doctorPortrait"), R.drawable.doctor);
			}
			// The age suffix is only appended when an age is present, so an empty age never shows
			// as a bare unit.
			if (!TextUtils.isEmpty((String) docItem.get("doctorAge")))
				holder.tvDocAge.setText((String) docItem.get("doctorAge") + "岁");
			else 
				holder.tvDocAge.setText("");
			holder.tvDocHospital.setText((String) docItem.get("doctorHospital"));
			holder.tvDocDepartment.setText((String) docItem
					.get("doctorDepartmentDetail"));
			holder.tvDocStatus.setVisibility(View.VISIBLE);
			// Status "1" means the doctor accepted and "2" that they declined; any other value is
			// shown as waiting for approval.
			if (((String) docItem.get("status")).equals("1")) {
				holder.tvDocStatus.setText("添加成功");
			} else if(((String) docItem.get("status")).equals("2")) {
				holder.tvDocStatus.setText("对方拒绝");
			} else {
				holder.tvDocStatus.setText("等待通过");
			}
			return convertView;
		}

		class Holder {
			ImageView ivDocPhoto;
			TextView tvDocName;
			TextView tvDocLevel;
			TextView tvDocSex;
			TextView tvDocHospital;
			TextView tvDocAge;
			TextView tvDocDepartment;
			TextView tvDocStatus;
		}
	}
}
