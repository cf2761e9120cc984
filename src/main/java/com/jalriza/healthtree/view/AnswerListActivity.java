/*
 * Lists questions and answers for one department in a paged, pull-to-refresh list and opens a chat
 * screen for the tapped item. onCreate takes the first-level department from the intent, loads the
 * first page and fetches its subdepartments. The title bar button toggles FlowLayoutDialog and
 * fetches subdepartments first if none are cached. Picking one stores it in v2Department and
 * reloads from page 1, and every page request sends departmentV1 plus that subdepartment id when
 * set. Pages build up in docList, which MyAdapter shares by reference, while curLoadPage,
 * numLoaded and totalCount decide whether more pages are offered.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Department;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.FlowLayoutDialog;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问答列表
 */
public class AnswerListActivity extends BaseActivity{

	private XListView lvDoctor;
	public static final String KEY_DEPARTMENT = "key_department";
	private MyAdapter adapter;// 适配器
	/**
	 * Total item count reported by the server's "count" field, compared with numLoaded to decide
	 * whether more pages exist.
	 */
	private int totalCount = 0;
	/**
	 * Last page requested, starting at 1.
	 */
	private int curLoadPage = 1;
	private int numLoaded = 0;
	private CNavigationBar cnb_titlebar;

	/**
	 * The same list object is handed to MyAdapter, so clearing or appending here changes what the
	 * adapter shows.
	 */
	private ArrayList<HashMap<String, Object>> docList;
	private Department mV1Department = null;
	private boolean okShowPopup = false;
	/**
	 * Cached subdepartments; while empty, a button tap fetches them instead of opening the dialog.
	 */
	private List<Department> mV2DepartmentList = new ArrayList<Department>();
	private FlowLayoutDialog mFlowDialog;
	private AdapterView.OnItemClickListener mDelegateOnItemClickListener;
	private LinearLayout	empty;
	/**
	 * Read by every page request's getParam as the departmentId parameter.
	 */
	private static String departmentV1;
	private Department v2Department = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_listtable);
		docList = new ArrayList<HashMap<String, Object>>();
		lvDoctor = (XListView) findViewById(R.id.lvDoctor);// 查找控件
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		empty = (LinearLayout) findViewById(R.id.empty);
		// The button closes the dialog if it is open, fetches subdepartments with showPopup set if
		// none are cached, and otherwise opens the dialog.
		cnb_titlebar.setOnItemclickListner(4, 2, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mFlowDialog != null && mFlowDialog.isShowing()) {
					closePopupMenu();
				} else if (mV2DepartmentList.size() == 0) {
					getV2DepartmentData(true);
				} else {
					showPopupMenu();
				}
			}
		});
		
		// 重新设置标题
		try {
			mV1Department = (Department)getIntent().getSerializableExtra(KEY_DEPARTMENT);
			if (mV1Department != null && !"".equals(mV1Department.getName()))
				cnb_titlebar.setCenterText(mV1Department.getName()+"问答");
			departmentV1 = mV1Department.getId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		adapter = new MyAdapter(getApplicationContext(), docList);// 创建适配器并传入数据
		lvDoctor.setPullLoadEnable(true);
		lvDoctor.setPullRefreshEnable(true);
		lvDoctor.setAutoLoadOnBottom(true);
		lvDoctor.setAdapter(adapter);
		mFlowDialog = new FlowLayoutDialog(this);
		lvDoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mDelegateOnItemClickListener != null)
					mDelegateOnItemClickListener.onItemClick(parent, view, position, id);
				// Each row is a raw response map; its "pId" and "type" entries are passed on to
				// ChatActivity.
				HashMap<String,Object> rawData = (HashMap<String,Object>)parent.getItemAtPosition(position);
				String pid = (String)rawData.get("pId");
				String type = (String)rawData.get("type");
				getParamsToActivity(pid,type);
			}
		});
		lvDoctor.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh restarts at page 1 and replaces the list contents.
				curLoadPage = 1;
				loadData(curLoadPage, true);
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request so getUrl asks for the next one.
				curLoadPage++;
				loadData(curLoadPage, false);
			}
		});
		// Only this first load and a subdepartment change pass true as raiseRequest's first
		// argument; refreshes and load-mores pass false.
		loadData(curLoadPage, true,true);
		getV2DepartmentData(false);
		mFlowDialog.setOnItemCheckedListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The chosen Department is read from the checked radio button's tag.
				v2Department = (Department)group.findViewById(checkedId).getTag();
				curLoadPage = 1;
				// Reloads page 1 as a refresh so results filtered by the new subdepartment replace
				// the old list.
				loadData(1, true,true);
				if (v2Department != null && !"".equals(v2Department.getName())) 
					cnb_titlebar.setCenterText(v2Department.getName()+"问答");
			}
		});
		
	}
	
	//页面数据传递
	private void getParamsToActivity(String id,String type){
		Intent intent = new Intent(getApplicationContext(),ChatActivity.class);
		intent.putExtra("pid", id);
		intent.putExtra("type", type);
		intent.putExtra("typeMedicine", "2");
		startActivity(intent);
	}
	
	/**
	 * Does nothing when no first-level department was passed in.
	 */
	private void getV2DepartmentData(boolean showPopup){
		if (mV1Department!=null)
			requestFactory.raiseRequest(mActivity,
	                 new SecondDepartmentTask(mV1Department.getId(), showPopup));
	}
	
	private void closePopupMenu() {
		if (mFlowDialog != null && mFlowDialog.isShowing())
			mFlowDialog.dismiss();
	}
	// 展示弹出的下拉菜单
	private void showPopupMenu() {
		if (mFlowDialog == null)
			mFlowDialog = new FlowLayoutDialog(this);
		mFlowDialog.show();
	}

	// 获取数据加载完成
	private void onLoadCompleted() {
		lvDoctor.stopRefresh();
		lvDoctor.stopLoadMore();
	}
	// 加载的具体方法
	private void loadData(int pageNum, final boolean refresh){
		loadData(pageNum, refresh,false);
	}
	
	// 加载的具体方法
	private void loadData(int pageNum, final boolean refresh,boolean theFirstTime) {
		// Each request sends departmentId and, once a subdepartment has been chosen,
		// departmentDetailId.
		requestFactory.raiseRequest(theFirstTime, new BaseHttpTask() {
			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("departmentId", departmentV1);
				if (v2Department != null && v2Department.getId() != null)
					map.put("departmentDetailId", v2Department.getId());
				return map;
			}
			@SuppressWarnings({ "unchecked"})
			@Override
			public void onResponse(Object shs) {
				boolean loaded = false;
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						loaded = true;
						HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
						// The count arrives as a string and is parsed to an int.
						totalCount = Integer.parseInt((String) map.get("count"));
						Object obj = map.get("list");// 获取json中的数据集合
						ArrayList<HashMap<String, Object>> Answerlist = (ArrayList<HashMap<String, Object>>) obj;
						// On a refresh the list is cleared first, so page 1 replaces rather than
						// appends.
						if (refresh) { 
							numLoaded = 0;
							docList.clear();
						}
						docList.addAll(Answerlist);
						MethodUtils.removeRepeat(docList,null);
						if(docList.size() == 0){
							// The list is hidden when no items remain.
							lvDoctor.setVisibility(View.GONE);
						}else{
							lvDoctor.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
						numLoaded = docList.size();
						// With 20 items per page and a total of 45, page 2 leaves numLoaded at 40,
						// so more is offered; page 3 brings it to 45, which ends paging.
						if (numLoaded < totalCount) {
							lvDoctor.setHasMore(true);
						} else{ // 全部加载完成
							lvDoctor.setHasMore(false);
						}
					}
				}
				// A failed load-more gives its page back, so the next load-more asks for it again.
				if (!loaded && !refresh && curLoadPage == pageNum)
					curLoadPage--;
				// Both refresh and load-more indicators are stopped whether or not the load
				// succeeded.
				onLoadCompleted();
			}

			@Override
			public String getUrl() {
				// The page number and a page size of 20 are placed in the URL path.
				return String.format("https://api.service.example/healthtree-patient/problem/get/list/quality/%s/%s.json", String.valueOf(pageNum),String.valueOf(20));
			}
		});
	}

	// 适配器
	class MyAdapter extends BaseAdapter {
		private Context context;// 上下文
		private LayoutInflater inflater;
		private List<String[]> list;
		private ArrayList<HashMap<String, Object>> docList;
		/**
		 * Holds the row's views so recycled rows skip repeated findViewById lookups.
		 */
		class ViewHolder {
			TextView question;
			TextView time_text;
			LinearLayout mDocInfoll;/*相关医生容器*/
		}
		public MyAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;
			this.docList = data;
		}
		@Override
		public int getCount() {
			return docList.size();
		}
		@Override
		public Object getItem(int index) {
			return docList.get(index);
		}
		@Override
		public long getItemId(int index) {
			return index;
		}
		@SuppressWarnings("unchecked")
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.question_andanswer, null);
				holder = new ViewHolder();
				// 获取界面上的控件
				holder.question = (TextView) convertView.findViewById(R.id.text_question);
				holder.time_text = (TextView) convertView.findViewById(R.id.time_text);
				holder.mDocInfoll = (LinearLayout) convertView.findViewById(R.id.mine_ifolist_ll);
				// 存入缓存
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置各个界面控件的内容
			HashMap<String, Object> rawdata = (HashMap<String, Object>) getItem(index);
			holder.question.setText(replaceSpace((String)rawdata.get("content")));
			holder.time_text.setText((String) rawdata.get("time"));
			
			ArrayList<HashMap<String, Object>> answer_list = (ArrayList<HashMap<String, Object>>) rawdata.get("doctorInfos");
			// Recycled rows still hold the previous item's doctor entries, so they are removed
			// before new ones are added.
			holder.mDocInfoll.removeAllViews();
			if(answer_list==null||answer_list.size()<=0){
				return convertView;
			}else{
				// Adds one inflated entry per doctor, loading the icon with R.drawable.doctor as
				// the fallback and shortening the name with MethodUtils.getCutName.
				for (HashMap<String, Object> hashMap : answer_list) {
					LinearLayout docInfoItem = (LinearLayout) getLayoutInflater().inflate(R.layout.relevant_issues_docinfo_item, null);
					ImageView docIcon = (ImageView) docInfoItem.findViewById(R.id.rele_imge);
					TextView docName = (TextView) docInfoItem.findViewById(R.id.rele_docname);

					ImageUtils.loadImage(docIcon, (String) hashMap.get("dIcon"), R.drawable.doctor);
					String name = (String) hashMap.get("dName");
					docName.setText(MethodUtils.getCutName(name));
					holder.mDocInfoll.addView(docInfoItem);
				}
				return convertView;
			}
			
		}
	}

	public class SecondDepartmentTask extends BaseHttpTask {
		/**
		 * okShowPopup decides whether the dialog opens when results arrive; it is true only when
		 * the title button asked for the fetch.
		 */
		String pid;boolean okShowPopup = false;	
		public SecondDepartmentTask(String pid,boolean showPopup) {
			this.pid = pid;
			okShowPopup = showPopup;
		}
		@Override
		public String getUrl( ) {
			// The department id is appended after "v2/" in the path.
			return String.format("https://api.service.example/healthtree-patient/department/departments/%s.json", "v2/"+pid);
		}
		@Override
		public Map<String, ? extends Object> getParam( ) {
			HashMap< String, Object > params = new HashMap< String, Object >( );
			params.put("extra", "-1");
			// The key hashes a fixed string joined with the department id and lowercases the
			// result.
			params.put("key", DeviceUniqueUtil.strToMD5( "API_KEY_SALT_PLACEHOLDER" + pid).toLowerCase());
			return params;
		}
		@SuppressLint("NewApi")
		@Override
		public void onResponse(Object shs) {
			if (shs instanceof ShsResult) {
				ShsResult result = (ShsResult) shs;
				if (result.isRet()) {
					@SuppressWarnings("unchecked")
					ArrayList<Map<String, Object>> secondDepartmentData = (ArrayList<Map<String, Object>>)result.getData();
		 			String jsonString = JSON.toJSONString(secondDepartmentData);
		 			List<Department> tmpList = JSON.parseArray(jsonString, Department.class);
		 			// Clearing and refilling keeps the same list object, whose size the title
		 			// button checks.
		 			mV2DepartmentList.clear();
					mV2DepartmentList.addAll(tmpList);
					// The dialog's choices are rebuilt from the fresh list on every successful
					// response.
					mFlowDialog.updateFlowItem(mV2DepartmentList);

					if(okShowPopup)
						showPopupMenu();					
				}
			}
		}
	}
	public String replaceSpace(String text){
		// Every whitespace character is stripped, including the spaces between words in the
		// question text.
		return text.replaceAll("\\s*|\t|\r|\n", "");
		
	}
}
