/*
 * Shows a banner image above a grid of root departments. The Intent's int extra picks a mode, ZXZJ
 * by default or any other value, which sets the banner request's type ("3" or "2") and where
 * tapping a department leads. loadImage and loadData send two separate requests. loadData refills
 * docList, the same list the adapter holds, and notifies it to redraw. A banner tap is ignored
 * until loadImage has stored the first advert map, whose type and UUID build the article page
 * opened in CommonWebViewActivity.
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
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Department;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.gridview.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 科室列表展示
 */
public class AllDepartMentActivity extends BaseActivity implements View.OnClickListener{
	private CNavigationBar actionbar;
	private MyGridView mygridview;
	private ArrayList<HashMap<String, Object>> docList;
	private GridViewAdapter adapter;
	private ImageView bigimage;
	public static final String key="key";
	/**
	 * Stays ZXZJ when the extra is absent; any value other than ZXZJ is handled as the other mode.
	 */
	private int wherefrom;
	public static final int ZXZJ=1;
	public static final int JXWD=2;
	/**
	 * Stays null until loadImage receives a non-empty advert list; the banner click checks this.
	 */
	private Map<String, Object>  jpgurlmap=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		try {
			wherefrom=getIntent().getIntExtra(key, ZXZJ);
		} catch (Exception e) {
		}
		setContentView(R.layout.activity_alldepartment);
		findViews();
		loadImage();
		loadData();
		bigimage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 广告数据尚未加载时无法跳转
				if(jpgurlmap==null){
					return;
				}
				Intent intent=new Intent(AllDepartMentActivity.this,CommonWebViewActivity.class);
				
				HashMap<String, Object> data=new HashMap<String, Object>();
				// The shstoken and client header values go into the page URL's query, so the web
				// page gets the same session values that the API requests send.
				Map<String, String> header=BaseHttpTask.getHeaders(AllDepartMentActivity.this);
				String shstoken=header.get("shstoken");
				String client=header.get("client");
				String url=String.format("https://api.clinic-service.example/healthtree-patient/resource/shsapp2/pushPatientArticleList.htm?shstoken=%s&client=%s&type=%s",shstoken,client,jpgurlmap.get("type"));
				data.put("url", url);
				data.put("title","健康资讯");
				data.put("showShareButton", "true");
				// The share id is the advert's "UUID" entry, passed through unchanged.
				data.put("uuid", jpgurlmap.get("UUID"));
				intent.putExtra("data", data);
				startActivity(intent);
			}
		});

		docList=new ArrayList<HashMap<String,Object>>();
		getIntent().getStringExtra("id");
		adapter=new GridViewAdapter(getApplicationContext(), docList);
		mygridview.setAdapter(adapter);
		mygridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position,
					long arg3) {
				@SuppressWarnings("rawtypes")
				HashMap<String, Object>  rawData=(HashMap) adapter.getItemAtPosition(position);
				// 跳转到所有科室的tree结构中
				if(wherefrom==ZXZJ){
					Department d=new Department();
					d.setId((String) rawData.get("id"));
					d.setName((String) rawData.get("name"));
					Intent intent = new Intent(AllDepartMentActivity.this, DoctorsZXZJActivity.class);
					intent.putExtra("key_department", d);
			        startActivity(intent);
				}else{
					String departmentname=(String) rawData.get("name");
					String departmentId=(String) rawData.get("id");
					//组装department传递
					Department d=new Department();
					d.setId(departmentId);
					d.setName(departmentname);
					getParamsToActivity(d);
				}
			}
		});
	}
	
	private void loadImage() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			// Stays null when the result fails or the list is empty, and ImageUtils.loadImage is
			// still called with it.
			private String url;
			@Override
			public String getUrl() {
				return "http://api.clinic-service.example/healthtree-patient/advert/getList.json";
			}
			@Override
			public void onResponse(Object paramResult) {
				if (paramResult instanceof ShsResult) {
					  ShsResult result = (ShsResult) paramResult;
					  if(result.isRet()){
						  @SuppressWarnings({ "unchecked" })
						List<HashMap<String,Object>> list= (ArrayList<HashMap<String,Object>>)result.getData();
						// 获取大图地址和类别
						if(!list.isEmpty()){
						jpgurlmap = list.get(0);
						url=(String) jpgurlmap.get("content");
						}
					  }
					ImageUtils.loadImage(bigimage, url, 0);
				}
			}
			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, Object> param = new HashMap<String, Object>();
				// ZXZJ asks for advert type "3"; every other mode asks for "2".
				if(wherefrom==ZXZJ){
					param.put("type", "3");
				}else{
					param.put("type", "2");
				}
				
				return param;
			}

		});
	}

	/**
	 * Holds the same list instance as the activity, so the grid shows whatever loadData last put
	 * in that list once notifyDataSetChanged is called.
	 */
	class GridViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<HashMap<String, Object>> docList;
		@SuppressWarnings("rawtypes")
		private HashMap rawData;

		public GridViewAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
			this.context = context;
			this.docList = data;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return docList.size();
		}

		@Override
		public Object getItem(int position) {
			return docList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View viewTemp, ViewGroup arg2) {
			Holder hodler;
			// A row is inflated only when none is offered for reuse; reused rows bring their view
			// lookups back through the tag.
			if (viewTemp == null) {
				viewTemp = inflater.inflate(R.layout.department_item, null);
				hodler = new Holder();
				hodler.myimageview = (ImageView) viewTemp.findViewById(R.id.imageview);
				hodler.mytextview = (TextView) viewTemp.findViewById(R.id.mytextview);
				viewTemp.setTag(hodler);

			} else {
				hodler = (Holder) viewTemp.getTag();
			}
			 rawData = (HashMap<String, Object>) getItem(position);
			String nameString=(String) rawData.get("name");
			String s=(String) rawData.get("id");
			// The name is passed through MethodUtils.getCutName before display; the icon uses
			// "smallImage", with the default department drawable as the placeholder.
			hodler.mytextview.setText(MethodUtils.getCutName(nameString));
			ImageUtils.loadImage(hodler.myimageview, (String) rawData.get("smallImage"), R.drawable.ic_department_default);
			return viewTemp;
		}
		

		class Holder {
			ImageView myimageview;
			TextView mytextview;
		}
	
	}
	
	/**
	 * 跳转到图文问下面的doctors界面
	 * @param d 选中的科室
	 */
	private void getParamsToActivity(Department d) {
		// Used only for the non-ZXZJ mode; the receiving screen reads the department under
		// "key_department".
		Intent intent = new Intent(getApplicationContext(),AnswerListActivity.class);
		intent.putExtra("key_department", d);
		startActivity(intent);
	}
	private void loadData() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			
			@Override
			public String getUrl() {
				return "http://api.clinic-service.example/healthtree-patient/department/rootdepartments.json";
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object paramResult) {
				if (paramResult instanceof ShsResult) {
					  ShsResult result = (ShsResult) paramResult;
					  if(result.isRet()){
						   List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) result.getData();
						   // Clearing before adding replaces the contents, so a repeated load does
						   // not duplicate departments.
						   docList.clear();
						   docList.addAll(list);
						   // 然后更新ui
						   adapter.notifyDataSetChanged();
					  }
					}
			}
		});
	}


	private void findViews() {
		actionbar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		bigimage = (ImageView) findViewById(R.id.myimageview);
		mygridview=(MyGridView) findViewById(R.id.mygridview);
	}

	@Override
	public void onClick(View v) {}

}
