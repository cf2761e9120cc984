/*
 * Shows the patient's doctors as a paged, searchable list fetched over HTTP. From the list the
 * user can open a doctor's details, remove a doctor with a long press, or open the scan and add
 * screens. onCreateView finds the views and wires the listeners, and it must run before onStart,
 * because onStart rebuilds the list and adapter on lvDocList and then requests page 1. Every fetch
 * goes through loadData: pull refresh, load more, search, cancel search, and a RESULT_OK return
 * for request code 3. The fields curLoadPage, numLoaded and totalCount are shared by these paths
 * and decide whether more pages remain.
 */
package com.jalriza.healthtree.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.view.AddDoctorActivity;
import com.jalriza.healthtree.view.AppointmentActivity;
import com.jalriza.healthtree.view.CodeActivity;
import com.jalriza.healthtree.view.DoctorDetailsActivity;
import com.jalriza.healthtree.view.NewAddedDoctorActivity;
import com.jalriza.healthtree.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDoctorFragment extends Fragment {
	//总数
	private int totalCount = 0;
	//当前加载的页数索引
	private int curLoadPage = 1;
	//加载的数量
	private int numLoaded = 0;
	
	private RequestFactory requestFactory;
	/**
	 * Read from the fragment arguments and used once in onResume.
	 */
	private boolean isAddDoctor = false;
	private HashMap<String, String> toOtherData = new HashMap<String, String>();
	/**
	 * Current search text; null means getParam sends no condition parameter.
	 */
	private String condition = null;
	
	private EditText etSearch;
	private ImageView ivSearch;
	private TextView tvCancelSearch;
	private ImageView ivSao;
	private ImageView tvAdd;
	private LinearLayout llNoDoctor;
	
	private XListView lvDocList;
	/**
	 * Backing list shared with adapter; initListData replaces both together.
	 */
	private ArrayList<HashMap<String, Object>> docList;
	private MyAdapter adapter;
	
	private ImageButton ibAddDoctor;//添加医生按钮
	private TextView btnAddDoctor;//添加医生按钮
	private RelativeLayout rlNewDoctor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			isAddDoctor = bundle.getBoolean("isAddDoctor", false);
		}
		// One RequestFactory per fragment, bound to the hosting activity.
		requestFactory = new RequestFactory(getActivity());
	}

	@Override
	public void onStart() {
		// Every start resets to page 1 and rebuilds the list, so pages loaded earlier are
		// discarded.
		curLoadPage = 1;
		initListData();
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		if (isAddDoctor) {
			// The flag is cleared before launching, so a later resume does not open the add screen
			// again.
			isAddDoctor = false;
			Intent intent = new Intent(getActivity(), AddDoctorActivity.class);
			startActivityForResult(intent, 3);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mydoctor, container, false);
		((TextView) view.findViewById(R.id.tv_mydoc_title)).getPaint().setFakeBoldText(true);
		// findViews must come first, because addListeners uses the views it assigns.
		findViews(view);
		addListeners();
		return view;
	}

	/**
	 * Creates a fresh list and adapter so no stale rows survive. It then attaches the click,
	 * refresh and long-press handlers and requests the current page with the progress indicator
	 * shown.
	 */
	private void initListData() {
		docList = new ArrayList<HashMap<String, Object>>();
		adapter = new MyAdapter(docList);
		lvDocList.setPullLoadEnable(true);
		lvDocList.setPullRefreshEnable(true);
		lvDocList.setAutoLoadOnBottom(true);
		lvDocList.setAdapter(adapter);
		lvDocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int index, long id) {
				// Rows are maps from the server response, and doctorId is cast to String.
				HashMap<String, Object> hashMap = (HashMap<String, Object>) parent.getItemAtPosition(index);
				getDoctorDetails((String) hashMap.get("doctorId"));
			}
		});
		lvDocList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				curLoadPage = 1;
				// The three-argument overload shows no progress indicator, since the pull header
				// already shows progress; isToReload true clears the list first.
				loadData(curLoadPage, true, condition);

			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request, and loadData moves it back if the
				// response does not carry a list.
				curLoadPage++;
				loadData(curLoadPage, false, condition);

			}
		});
		lvDocList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// doctorId is final so the response handler and getUrl can both use it.
				final String doctorId = (String) ((HashMap<String, Object>)parent.getItemAtPosition(position)).get("doctorId");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("提示");
				builder.setMessage("你确认要删除该医生吗?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is changed only when the server reports success; on failure the
						// rows stay as they were.
						requestFactory.raiseRequest(true, new BaseHttpTask() {
							
							@Override
							public void onResponse(Object object) {
								if (object instanceof ShsResult) {
									ShsResult shsResult = (ShsResult)object;
									if (shsResult.isRet()) {
										HashMap<String, Object> hashMap2 = new HashMap<String, Object>();
										for (int i = 0; i < docList.size(); i++) {
											HashMap<String, Object> hashMap = (HashMap<String, Object>)docList.get(i);
											Object itemId = hashMap.get("doctorId");
											// Null-safe comparison, so a row with no doctorId
											// matches only when the deleted id is also null.
											if (doctorId == null ? itemId == null : doctorId.equals(itemId)) {
												docList.remove(i);
											}
										}
										adapter.notifyDataSetChanged();
										// totalCount is left unchanged; numLoaded is recounted so
										// the empty placeholder appears when the last doctor is
										// removed.
										numLoaded = docList.size();
										llNoDoctor.setVisibility(numLoaded == 0 ? View.VISIBLE : View.GONE);
										
									}
								}
							}
							
							@Override
							public String getUrl() {
								return "https://api.patient-portal.example/healthtree-patient/doctor/patient/relieve/" + doctorId + ".json";
							}
						});
						// The dialog closes at once, without waiting for the server response.
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog2 = builder.create();
				dialog2.show();
				// Returning true consumes the long press, so the item click does not also open the
				// details screen.
				return true;
			}
		});
		loadData(curLoadPage, true, true, condition);
	}
	
	
	private void getDoctorDetails(String docId) {
		Intent intent = new Intent(getActivity(), DoctorDetailsActivity.class);
		// DoctorDetailsActivity receives the id under the "docId" extra.
		intent.putExtra("docId", docId);
		startActivity(intent);
	}
	
	private void findViews(View view) {
		ivSao = (ImageView) view.findViewById(R.id.ivSao);
		tvAdd = (ImageView) view.findViewById(R.id.tvAdd);
		etSearch=(EditText) view.findViewById(R.id.etSearch);
		ivSearch=(ImageView) view.findViewById(R.id.ivSearch);
		tvCancelSearch=(TextView) view.findViewById(R.id.tvCancelSearch);
		
		llNoDoctor=(LinearLayout) view.findViewById(R.id.llNoDoctor);
		lvDocList=(XListView) view.findViewById(R.id.lvDoctor);
		
		ibAddDoctor=(ImageButton) view.findViewById(R.id.ibAddDoctor);
		btnAddDoctor=(TextView) view.findViewById(R.id.btnAddDoctor);
		rlNewDoctor =(RelativeLayout) view.findViewById(R.id.rlNewDoctor);
		btnAddDoctor.setClickable(true);
		btnAddDoctor.setFocusable(true);
		
	}

	private void addListeners() {
		ivSao.setOnClickListener(listener);
		tvAdd.setOnClickListener(listener);
		ivSearch.setOnClickListener(listener);
		tvCancelSearch.setOnClickListener(listener);
		ibAddDoctor.setOnClickListener(listener);
		btnAddDoctor.setOnClickListener(listener);
		rlNewDoctor.setOnClickListener(listener);
		etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Matching only ACTION_DOWN runs the search once per Enter press rather than again
                // on key up; returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					condition = etSearch.getText().toString().trim();
					curLoadPage=1;
					loadData(curLoadPage, true,true, condition);
                    return true;
                }
                return false;
            }
        });
	}
 

	/**
	 * A single listener shared by all clickable views, dispatching on the view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivSao://扫一扫
				Intent intent = new Intent(getActivity(), CodeActivity.class);
				intent.putExtra("fromHomePage", true);
				// Request code 3 makes onActivityResult reload the list when the scan screen
				// returns RESULT_OK.
				startActivityForResult(intent, 3);
				
				break;
			case R.id.tvAdd://添加
				changePageMethod();
				break;

			case R.id.ivSearch://搜索
				// An empty search box yields an empty string rather than null, so the condition
				// parameter is still sent.
				condition = etSearch.getText().toString().trim();
				curLoadPage=1;
				loadData(curLoadPage, true, true, condition);
				break;
			case R.id.tvCancelSearch://取消搜索
				etSearch.setText("");
				// Setting condition to null removes the filter entirely from later requests,
				// including refresh and load more.
				condition = null;
				curLoadPage=1;
				loadData(curLoadPage, true,true, condition);
				break;
			case R.id.ibAddDoctor://添加医生按钮
			case R.id.btnAddDoctor://添加医生按钮
				changePageMethod();
				break;
			case R.id.rlNewDoctor://新添加的医生
				Intent newDocIntent = new Intent(getActivity(), NewAddedDoctorActivity.class);
				startActivity(newDocIntent);
				break;
				
			default:
				break;
			}
		}
		
		// Opens AppointmentActivity with a title extra, under the same request code 3, so a
		// successful return reloads the list.
		public void changePageMethod() {
			Intent intent = new Intent(getActivity(), AppointmentActivity.class);
			String title = "添加私人医生";
			intent.putExtra("key_for_title", title);
			startActivityForResult(intent, 3);
		}
	};

	/**
	 * Convenience form without the progress indicator, used by pull refresh and load more.
	 */
	private void loadData(int page, final boolean isToReload, final String condition) {
		loadData(page, isToReload, false, condition);
	}
	/**
	 * Merges one page into docList: a reload clears the list first, then the page is appended,
	 * duplicates are removed and the adapter is notified. The hasMore flag follows numLoaded
	 * against totalCount; for example, with totalCount 45, page 2 gives 40 rows, so more remain,
	 * and page 3 gives 45, so loading more is disabled.
	 */
	private void loadData(final int page, final boolean isToReload, boolean shouldShowSpot, final String condition) {
		requestFactory.raiseRequest(shouldShowSpot, new BaseHttpTask() {
			
			@Override
			public void onResponse(Object object) {
				boolean loaded = false;
				if (object instanceof ShsResult) {
					ShsResult shsResult = (ShsResult)object;
					if (shsResult.isRet()) {
						HashMap<String, Object> hashMap = (HashMap<String, Object>) shsResult.getData();
						// count arrives as a String; Integer.parseInt throws NumberFormatException
						// if it is missing or not numeric.
						totalCount = Integer.parseInt((String) hashMap.get("count"));
						Object object2 = hashMap.get("list");
						if (object2 instanceof ArrayList<?>) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) object2;
							if (isToReload) {
								numLoaded = 0;
								docList.clear();
							}
							docList.addAll(list);
							MethodUtils.removeRepeat(docList, null);
							numLoaded = docList.size();
							adapter.notifyDataSetChanged();
							onLoadCompleted();
							loaded = true;
							if (numLoaded < totalCount) {
								lvDocList.setHasMore(true);
							} else {
								lvDocList.setHasMore(false);
							}
						}
					}
					// This runs for any ShsResult, even a failed one, so the placeholder reflects
					// the last known numLoaded.
					if (numLoaded==0) {
						llNoDoctor.setVisibility(View.VISIBLE);
					}else {
						llNoDoctor.setVisibility(View.GONE);
					}
				}
				if (!loaded) {
					onLoadCompleted();
					// The page is rolled back only for load more and only if curLoadPage still
					// equals this request's page, so a refresh that already reset it to 1 is not
					// undone. For example, a failed page 3 sets curLoadPage back to 2, and the
					// next load more asks for 3 again.
					if (!isToReload && curLoadPage == page && page > 1) {
						curLoadPage--;
					}
				}
			}
			
			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("pageNum", String.valueOf(page));
				// Page size 20 also appears in getUrl, and the two must stay equal.
				param.put("pageSize", String.valueOf(20));
				param.put("status", "-1");
				if (condition != null) {
					param.put("condition", condition);
				}
				return param;
			}
			
			@Override
			public int getHttpId() {
				return 32;
			}
			
			@Override
			public String getUrl() {
				return "https://api.patient-portal.example/healthtree-patient/doctor/patient/get/doctors/" + page + "/" + "20" + ".json";
			}
		});
	}
	
	/**
	 * Stops both the refresh and the load-more indicators, whichever one started the request.
	 */
	private void onLoadCompleted() {
		lvDocList.stopRefresh();
		lvDocList.stopLoadMore();
	}
	
	/**
	 * Holder pattern: each recycled row keeps its child views in its tag, so they are looked up
	 * only when the row is first inflated.
	 */
	class MyAdapter extends MyBaseAdapter {

		public MyAdapter(List<HashMap<String, Object>> list) {
			super(list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.doctor_list_item, null);
				holder.ivDocPhoto = (ImageView) convertView.findViewById(R.id.ivDocPhoto);
				holder.tvDocName = (TextView) convertView.findViewById(R.id.tvDocName);
				holder.tvDocLevel = (TextView) convertView.findViewById(R.id.tvDocLevel);
				holder.tvDocHospital = (TextView) convertView.findViewById(R.id.tvDocLocation);
				holder.tvDocDepartment = (TextView) convertView.findViewById(R.id.tvDocDepartment);
				holder.vRegisted = convertView.findViewById(R.id.ivRegisted);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			HashMap<String, Object> hashMap = (HashMap<String, Object>) getItem(position);
			// status is compared as the string "1"; a row without status throws
			// NullPointerException here.
			boolean isResisted = hashMap.get("status").equals("1");
			holder.vRegisted.setVisibility(isResisted?View.VISIBLE:View.GONE);
			
			String docName = (String) hashMap.get("doctorName");
			holder.tvDocName.setText(docName);
			holder.tvDocLevel.setText((String) hashMap.get("doctorProfessionalTitle"));
		
			// doctorGender is cast to String and compared, so a row without it throws
			// NullPointerException.
			if (((String) hashMap.get("doctorGender")).equals("0") 
			    ) {
				ImageUtils.loadImage(holder.ivDocPhoto,(String) hashMap.get("doctorPortrait"), R.drawable.doctor);
			} else if (((String) hashMap.get("doctorGender")).equals("1")) {
				ImageUtils.loadImage(holder.ivDocPhoto,(String) hashMap.get("doctorPortrait"), R.drawable.doctor);
			} else {
				ImageUtils.loadImage(holder.ivDocPhoto,(String) hashMap.get("doctorPortrait"), R.drawable.doctor);
			}
			holder.tvDocHospital.setText((String) hashMap.get("doctorHospital"));
			holder.tvDocDepartment.setText((String) hashMap.get("doctorDepartmentDetail"));

			return convertView;
		}

		class Holder {
			TextView tvDocName;
			TextView tvDocLevel;
			TextView tvDocSex;
			TextView tvDocHospital;
			TextView tvDocDepartment;
			TextView tvDocAge;
			ImageView ivDocPhoto;
			View vRegisted;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Scan, add-doctor and appointment screens all use request code 3; a RESULT_OK return
		// reloads page 1 with the current condition and the progress indicator shown.
		switch (requestCode) {
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				//重新加载界面
				curLoadPage = 1;
				loadData(curLoadPage, true,true, condition);
			}
			break;

		default:
			break;
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
}
