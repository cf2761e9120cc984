/*
 * Runs a search screen that queries either doctors or disease questions from a remote service and
 * keeps a local history of search terms. A popup sets flag to pick the mode; submitting a term
 * stores it in the searchhistory SQLite table and then requests page 1 for that mode, while
 * focusing the input reloads the history into a list shown over the results. Each mode keeps its
 * own page, total and loaded counters. Each XListView's pull refresh goes back to page 1, and load
 * more asks for the next page, both using the last term held in string. On open it shows the
 * doctor list and requests page 1 with an empty term.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.DoctorListAdapter;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DpUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.SearchOpenHelper;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoctorAndSickSearch extends BaseActivity implements View.OnClickListener {

	Activity activity;
	private XListView lvSearchDoctor;
	private XListView lvSearchSick;

	private SickAdapter sickAdapter;
	private LinearLayout llSearchDocAndSic;
	private EditText etSearchDocAndSic;
	private ImageView ivDelet;

	/**
	 * Backing list shared with sickAdapter; the sick request clears or appends to this same list
	 * and then notifies the adapter, so it must not be replaced by a new list.
	 */
	private ArrayList<HashMap<String, Object>> searchSickInfo;
	private RelativeLayout rlEmpty;

	private DoctorListAdapter adapterDoc;
	private RelativeLayout rlSearchDocAndSic;
	private LinearLayout ivllSearchDocAndSic;
	private List<String> conditionList;
	private TextView tvSearchDocAndSic;
	private PopupWindow popupWindow;
	private ListView searchHistory;
	/**
	 * Terms shown newest first, followed by one extra label entry when the list has terms; item
	 * clicks treat the last position as that label.
	 */
	private List<String> searchHistoryList;
	private SearchHistoryAdapter searchHistoryAdapter = new SearchHistoryAdapter();
	private SearchOpenHelper helper;

	private String searchType = "0";

	/**
	 * Total reported by the server's "count" field, compared with numLoadedDoc to decide whether
	 * the list may load more.
	 */
	private int totalCountDoc = 0;
	/**
	 * One-based page number sent in the request URL; reset to 1 for each new search or refresh and
	 * pre-incremented by load more.
	 */
	private int curLoadPageDoc = 1;
	private int numLoadedDoc = 0;

	private int totalCountSic = 0;
	private int curLoadPageSic = 1;
	private int numLoadedSic = 0;

	/**
	 * Set only by the mode popup: position 0 gives "0" (doctors) and any other position gives "1".
	 */
	private String flag = "0";// 标示 0 代表搜的是医生，1代表搜的是病种

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctorandsick_search);
		activity = this;
		findViews();

		initData();

		addLis();
	}

	/**
	 * Last submitted term, read by both lists' refresh and load-more listeners so paging keeps
	 * querying the same term; it starts empty, matching the first request.
	 */
	private String string = "";

	/**
	 * Expects findViews to have run, since it uses searchHistory and both list views.
	 */
	private void initData() {

		searchHistoryList = new ArrayList<String>();
		helper = new SearchOpenHelper(activity, "searchhistory", null, 1);
		conditionList = new ArrayList<String>();
		conditionList.add(getResources().getString(R.string.search_condition_doctor));
		conditionList.add(getResources().getString(R.string.search_condition_sick));
		SQLiteDatabase db = helper.getReadableDatabase();
		// Rows are prepended one by one, so the last row the query returns ends up first in the
		// list.
		Cursor cursor = db.query("searchhistory", new String[] { "_id,searchData" }, null, null, null, null, null);
		searchHistoryList.clear();
		while (cursor.moveToNext()) {
			String searchHistoryItem = cursor.getString(cursor.getColumnIndex("searchData"));
			searchHistoryList.add(0, searchHistoryItem);
		}
		cursor.close();
		// The label is appended only when history exists, so an empty table gives an empty list
		// with no label row.
		if (searchHistoryList.size() > 0) {
			searchHistoryList.add(getResources().getString(R.string.search_history_add));
		}
		searchHistory.setAdapter(searchHistoryAdapter);

		// 搜索医生
		adapterDoc = new DoctorListAdapter(this);
		lvSearchDoctor.setPullLoadEnable(true);
		lvSearchDoctor.setPullRefreshEnable(true);
		lvSearchDoctor.setAutoLoadOnBottom(true);
		lvSearchDoctor.setAdapter(adapterDoc);
		// Refresh restarts at page 1 and clears old rows in the response handler; load more moves
		// the page counter forward before the call, so page 1 then 2 then 3 are requested in turn.
		lvSearchDoctor.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				curLoadPageDoc = 1;
				upData(curLoadPageDoc, true, false, string);
			}

			@Override
			public void onLoadMore() {
				upData(++curLoadPageDoc, false, false, string);
			}
		});

		// 搜索病症
		searchSickInfo = new ArrayList<HashMap<String, Object>>();
		sickAdapter = new SickAdapter(searchSickInfo);
		lvSearchSick.setPullLoadEnable(true);
		lvSearchSick.setPullRefreshEnable(true);
		lvSearchSick.setAutoLoadOnBottom(true);
		lvSearchSick.setAdapter(sickAdapter);
		lvSearchSick.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				curLoadPageSic = 1;
				upDataSic(curLoadPageSic, true, false, string);
			}

			@Override
			public void onLoadMore() {
				upDataSic(++curLoadPageSic, false, false, string);
			}
		});

		// 默认显示当前搜索结果
		searchHistory.setVisibility(View.GONE);
		lvSearchDoctor.setVisibility(View.VISIBLE);
		// Starts the doctor mode with an empty term; the true third argument is the one used for
		// new searches, while the pull listeners pass false.
		upData(curLoadPageDoc, true, true, "");
	}

	private void addLis() {
		rlSearchDocAndSic.setOnClickListener(this);
		ivllSearchDocAndSic.setOnClickListener(this);
		ivDelet.setOnClickListener(this);
		// 输入框获得焦点时显示搜索历史
		etSearchDocAndSic.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Rereads the table on every focus gain, so terms saved by keepAndUp since the
				// last read appear, in the same newest-first order as in initData.
				if (hasFocus) {
					searchHistory.setVisibility(View.VISIBLE);
					SQLiteDatabase db = helper.getReadableDatabase();
					Cursor cursor = db.query("searchhistory", new String[] { "_id,searchData" }, null, null, null, null, null);
					searchHistoryList.clear();
					while (cursor.moveToNext()) {
						String searchHistoryItem = cursor.getString(cursor.getColumnIndex("searchData"));
						searchHistoryList.add(0, searchHistoryItem);
					}
					cursor.close();
					if (searchHistoryList.size() > 0) {
						searchHistoryList.add(getResources().getString(R.string.search_history_add));
					}
					searchHistoryAdapter.notifyDataSetChanged();
				}
			}
		});

		// 搜索历史记录的点击监听
		searchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last position is the label row added after the terms, so tapping it empties
				// the table and the list. With an empty list, size minus one is -1 and never
				// matches.
				if (position == searchHistoryList.size() - 1) {
					helper.getWritableDatabase().delete("searchhistory", null, null);
					searchHistoryList.clear();
					searchHistoryAdapter.notifyDataSetChanged();
				} else {
					String searchHistoryItem = (String) parent.getItemAtPosition(position);
					// Storing the term in string lets later pull refresh and load more reuse it.
					string = searchHistoryItem;
					etSearchDocAndSic.setText(searchHistoryItem);
					searchHistory.setVisibility(View.GONE);
					// 如果是搜索医生则走这条路；如果是病种则走另一条路
					if ("0".equals(flag)) {
						// 请求数据
						searchHistory.setVisibility(View.GONE);
						lvSearchDoctor.setVisibility(View.VISIBLE);
						curLoadPageDoc = 1;
						upData(curLoadPageDoc, true, true, searchHistoryItem);
					} else {
						searchHistory.setVisibility(View.GONE);
						lvSearchDoctor.setVisibility(View.GONE);
						lvSearchSick.setVisibility(View.VISIBLE);
						curLoadPageSic = 1;
						upDataSic(curLoadPageSic, true, true, searchHistoryItem);
					}
				}

			}
		});
		// 点击医生进入到医生详情
		lvSearchDoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is read from the parent, so the position is looked up the same way
				// the list indexes it.
				Doctor doc = (Doctor) parent.getAdapter().getItem(position);
				Intent intent = new Intent(DoctorAndSickSearch.this, DoctorDetailsActivity.class);
				intent.putExtra("docId", String.valueOf(doc.getId()));
				startActivity(intent);
			}
		});
		// 点击相关疾病进入与该疾病相关的互动页面
		lvSearchSick.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are the raw maps from the sick response; "pId" and "type" are cast to
				// String and passed on, with "typeMedicine" fixed to "2".
				HashMap<String, Object> sickInfo = (HashMap<String, Object>) parent.getItemAtPosition(position);
				String pid = (String) sickInfo.get("pId");
				String type = (String) sickInfo.get("type");
				Intent intent = new Intent(DoctorAndSickSearch.this, ChatActivity.class);
				intent.putExtra("pid", pid);
				intent.putExtra("type", type);
				intent.putExtra("typeMedicine", "2");
				startActivity(intent);
			}
		});

	}

	private void findViews() {
		rlSearchDocAndSic = (RelativeLayout) findViewById(R.id.rl_search_doctorandsick);
		tvSearchDocAndSic = (TextView) findViewById(R.id.tv_search_doctorandsick);
		llSearchDocAndSic = (LinearLayout) findViewById(R.id.ll_search_doctor_sick);
		searchHistory = (ListView) findViewById(R.id.lv_search_history);
		ivllSearchDocAndSic = (LinearLayout) findViewById(R.id.ll_search_sick);
		etSearchDocAndSic = (EditText) findViewById(R.id.et_search_doctorandsick);
		lvSearchDoctor = (XListView) findViewById(R.id.lv_search_doctor_doctor);
		lvSearchSick = (XListView) findViewById(R.id.lv_search_sick_sick);
		ivDelet = (ImageView) findViewById(R.id.iv_delet_et);
		rlEmpty = (RelativeLayout) findViewById(R.id.rl_search_doctor_empty);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The mode selector opens the popup; the search trigger reads the input and refuses empty
		// text before saving and searching.
		case R.id.rl_search_doctorandsick:
			showPopupWindow(v);
			break;
		case R.id.iv_delet_et:
			etSearchDocAndSic.setText("");
			break;
		case R.id.ll_search_sick:
			// Saving the text into string here keeps later paging on the term just submitted.
			string = etSearchDocAndSic.getText().toString();
			if (TextUtils.isEmpty(string)) {
				toast("搜索内容不能为空");
			} else {
				keepAndUp(string);
			}
			break;
		}

	}

	// 医生搜索调接口
	private void upData(final int page, final boolean refresh, boolean theFirst, final String string) {
		requestFactory.raiseRequest(theFirst, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
					totalCountDoc = Integer.parseInt((String) map.get("count"));
					Object obj = map.get("list");
					if (obj instanceof ArrayList<?>) {
						String jsonString = JSON.toJSONString(obj);
						List<Doctor> docs = Doctor.parseList(jsonString);
						// An empty page hides both result lists and returns before the refresh
						// clear, so earlier rows stay in the adapter while hidden.
						if (docs.size() == 0) {
							lvSearchDoctor.setVisibility(View.GONE);
							lvSearchSick.setVisibility(View.GONE);
							onLoadCompleted();
							return;
						}
						if (refresh) {
							// On refresh the old rows go first so page 1 replaces them instead of
							// appending.
							numLoadedDoc = 0;
							adapterDoc.clear();
						}
						adapterDoc.addAllUniq(docs);
						// The count is taken from the adapter after addAllUniq, not from the page
						// size. For example, with a total of 45, two pages give 40 and more can
						// load, and a third page brings it to 45 and stops further loading.
						numLoadedDoc = adapterDoc.getDataSize();
						if (numLoadedDoc < totalCountDoc) {
							lvSearchDoctor.setHasMore(true);
						} else {
							lvSearchDoctor.setHasMore(false);
						}
					}
				}
				// Reached on every non-early path, including a response that is not an ShsResult
				// or a "list" that is not an ArrayList, so the header and footer spinners always
				// stop.
				onLoadCompleted();
			}

			@Override
			public String getUrl() {
				String url = "https://api.medsearch.example/healthtree-patient/doctorSearch/list/%s/%s.json";
				// The page number and a fixed page size of 20 fill the two placeholders.
				return String.format(url, page, 20);
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("searchType", "0");
				param.put("searchStr", string);
				return param;
			}
		});
	}

	// 病种搜索调接口
	@SuppressWarnings("unchecked")
	private void upDataSic(final int page, final boolean refresh, boolean theFirst, final String string) {
		requestFactory.raiseRequest(theFirst, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
					totalCountSic = Integer.parseInt((String) map.get("count"));
					Object obj = map.get("list");
					if (obj instanceof ArrayList<?>) {
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) obj;
						if (list.size() == 0) {
							lvSearchSick.setVisibility(View.GONE);
							onLoadCompletedSic();
							return;
						}
						if (refresh) {
							numLoadedSic = 0;
							searchSickInfo.clear();
						}
						searchSickInfo.addAll(list);
						MethodUtils.removeRepeat(searchSickInfo, null);
						// Read after MethodUtils.removeRepeat, so the loaded count reflects what
						// the list holds after that call when compared with totalCountSic.
						numLoadedSic = searchSickInfo.size();
						sickAdapter.notifyDataSetChanged();
						if (numLoadedSic < totalCountSic) {
							lvSearchSick.setHasMore(true);
						} else {
							lvSearchSick.setHasMore(false);
						}
					}

				}
				onLoadCompletedSic();
			}

			@Override
			public String getUrl() {
				String url = "https://api.medsearch.example/healthtree-patient/problem/get/list/quality/%s/%s.json";
				return String.format(url, page, 20);
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> param = new HashMap<String, String>();
				// Appending "" turns a null term into the text "null" instead of a null value.
				param.put("searchStr", string + "");
				return param;
			}
		});
	}

	/**
	 * Saves the term and then runs the search for the current mode. The caller has already
	 * rejected empty input.
	 */
	private void keepAndUp(String string) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Equality with NOCASE matches a whole stored term, ignoring ASCII case. A % or _ typed by
		// the user is matched literally.
		Cursor cursor = db.query("searchhistory", new String[] { "_id,searchData" }, "searchData = ? COLLATE NOCASE", new String[] { string }, null, null, null);
		// When the term already exists it is deleted and inserted again, so it becomes a new row;
		// since the history readers prepend rows in query order, this normally moves it to the top
		// rather than adding a duplicate.
		if (cursor.moveToNext()) {
			db.delete("searchhistory", "searchData = ? COLLATE NOCASE", new String[] { string });
			// 把最新的内容插入到表中
			ContentValues values = new ContentValues();
			values.put("searchData", string);
			db.insert("searchhistory", null, values);
		} else {
			ContentValues values = new ContentValues();
			values.put("searchData", string);
			db.insert("searchhistory", null, values);
		}
		cursor.close();
		// Each branch hides the history and the other mode's list and resets its own page to 1
		// before requesting, so a new term never continues an earlier term's paging.
		if ("0".equals(flag)) {
			// 请求数据
			searchHistory.setVisibility(View.GONE);
			lvSearchSick.setVisibility(View.GONE);
			lvSearchDoctor.setVisibility(View.VISIBLE);
			curLoadPageDoc = 1;
			upData(curLoadPageDoc, true, true, string);
		} else {
			searchHistory.setVisibility(View.GONE);
			lvSearchDoctor.setVisibility(View.GONE);
			lvSearchSick.setVisibility(View.VISIBLE);
			curLoadPageSic = 1;
			upDataSic(curLoadPageSic, true, true, string);
		}
	}

	/**
	 * Builds a new popup each time from conditionList, whose order (doctor, then sick) defines
	 * which position sets which flag value; the local popupWindow hides the field of the same
	 * name.
	 */
	private void showPopupWindow(View view) {
		View contentView = LayoutInflater.from(activity).inflate(R.layout.item_pop_search_doctor_sick, null);
		ListView listView = (ListView) contentView.findViewById(R.id.lv_search_doctor_sick);
		listView.setAdapter(new PopAdapter());
		// Width is 100 dp converted to pixels; the final true makes the popup focusable so it can
		// take touches and the back key.
		final PopupWindow popupWindow = new PopupWindow(contentView, DpUtils.dip2px(activity, 100), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String string = (String) parent.getItemAtPosition(position);
				if (position == 0) {
					flag = "0";
					// Changing mode only updates the flag, hint and label; no search runs until
					// the user submits again.
					etSearchDocAndSic.setHint(getString(R.string.search_doctorandsick_doc_hint));
				} else {
					flag = "1";
					etSearchDocAndSic.setHint(getString(R.string.search_doctorandsick_sic_hint));
				}
				tvSearchDocAndSic.setText(string);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				System.out.println();
			}
		});

		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("searchpop", "onTouch : ");

				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});
		// 如果不设置PopupWindow的背景，有些版本就会出现一个问题：无论是点击外部区域还是Back键都无法dismiss弹框
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// 设置好参数之后再show
		popupWindow.showAsDropDown(llSearchDocAndSic, 0, 5);
	}

	/**
	 * Stops both indicators, since the same handler ends a refresh or a load more.
	 */
	private void onLoadCompleted() {
		lvSearchDoctor.stopRefresh();
		lvSearchDoctor.stopLoadMore();
	}

	private void onLoadCompletedSic() {
		lvSearchSick.stopRefresh();
		lvSearchSick.stopLoadMore();
	}

	private class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return conditionList.size();
		}

		@Override
		public Object getItem(int position) {
			return conditionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call because convertView is ignored, which is fine
			// for the two-entry list.
			View view = View.inflate(activity, R.layout.item_tv_search_doctor_sick, null);
			TextView tv = (TextView) view.findViewById(R.id.tv_search_doctor);
			tv.setText(conditionList.get(position));
			return view;
		}
	}

	/**
	 * Displays the disease question maps, each with "content", "time" and a "doctorInfos" list of
	 * maps holding "dIcon", "dName" and "dId".
	 */
	private class SickAdapter extends MyBaseAdapter {
		public SickAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int index, View contentView, ViewGroup arg2) {
			Holder sicHolder = null;
			// Recycled rows carry their Holder in the tag, so the finds run only when a row is
			// first inflated.
			if (contentView == null) {
				sicHolder = new Holder();
				contentView = View.inflate(activity, R.layout.relevant_issues_item_layout, null);
				sicHolder.content = (TextView) contentView.findViewById(R.id.rele_content);
				sicHolder.time = (TextView) contentView.findViewById(R.id.rele_time);
				sicHolder.typeImg = (ImageView) contentView.findViewById(R.id.rele_type_image);
				sicHolder.mDocInfoll = (LinearLayout) contentView.findViewById(R.id.doc_ifolist_ll);
				contentView.setTag(sicHolder);
			} else {
				sicHolder = (Holder) contentView.getTag();
			}
			HashMap<String, Object> sicInfo = (HashMap<String, Object>) getItem(index);
			sicHolder.content.setText((String) sicInfo.get("content"));
			sicHolder.time.setText((String) sicInfo.get("time"));
			ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) sicInfo.get("doctorInfos");
			// The doctor list is cast without a null check, so each row map must contain
			// "doctorInfos".
			if (list.size() > 0) {
				// 复用的行可能之前被隐藏
				sicHolder.mDocInfoll.setVisibility(View.VISIBLE);
				sicHolder.mDocInfoll.removeAllViews();// 防止重复添加
				for (int i = 0; i < list.size(); i++) {
					final HashMap<String, String> docInfo = list.get(i);
					LinearLayout docInfoItem = (LinearLayout) View.inflate(activity, R.layout.relevant_issues_docinfo_item, null);
					ImageView docIcon = (ImageView) docInfoItem.findViewById(R.id.rele_imge);
					TextView docName = (TextView) docInfoItem.findViewById(R.id.rele_docname);
					ImageUtils.loadImage(docIcon, docInfo.get("dIcon"), R.drawable.doctor);
					docName.setText(docInfo.get("dName"));
					// Each doctor entry captures its own map, so a tap opens the detail screen for
					// that doctor's "dId" even after the row is recycled, because the children are
					// rebuilt on every bind.
					docInfoItem.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String docId = (String) docInfo.get("dId");
							Intent intent = new Intent(DoctorAndSickSearch.this, DoctorDetailsActivity.class);
							intent.putExtra("docId", docId);
							startActivity(intent);
						}
					});
					sicHolder.mDocInfoll.addView(docInfoItem);
				}
			} else {
				// Hidden for rows with no doctors; the visible branch turns it back on when the
				// row view is reused.
				sicHolder.mDocInfoll.setVisibility(View.GONE);
			}

			return contentView;
		}

		class Holder {
			TextView content;
			TextView time;
			ImageView typeImg;
			LinearLayout mDocInfoll;
		}

	}

	/**
	 * Uses two row layouts: stored terms use the left layout and the final label row uses the
	 * center layout.
	 */
	private class SearchHistoryAdapter extends BaseAdapter {
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;

		@Override
		public int getCount() {
			return searchHistoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchHistoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Only the last position is the label type; with one term plus the label, position 0
			// is TYPE_1 and position 1 is TYPE_2.
			if (position != searchHistoryList.size() - 1) {
				return TYPE_1;
			} else {
				return TYPE_2;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Two declared types let the ListView hand back only a view of the same type, so the
			// holder's field for that type is set when reused.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_1:
					convertView = View.inflate(activity, R.layout.item_search_history_left, null);
					holder.itemSearch1 = (TextView) convertView.findViewById(R.id.tv_search_history_left);
					break;
				case TYPE_2:
					convertView = View.inflate(activity, R.layout.item_search_history_center, null);
					holder.itemSearch2 = (TextView) convertView.findViewById(R.id.tv_search_history_center);
					break;
				}
				// The holder keeps only the TextView for its own type; the other field stays null,
				// which is why the bind switch below checks the type again.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			switch (type) {
			case TYPE_1:
				holder.itemSearch1.setText(searchHistoryList.get(position));
				break;
			case TYPE_2:
				holder.itemSearch2.setText(searchHistoryList.get(position));
				break;

			}

			return convertView;

		}

		public class ViewHolder {
			public TextView itemSearch1;
			public TextView itemSearch2;
		}
	}

}
