/*
 * Shows a health-sign report that switches between a chart view (a trend image downloaded from the
 * server plus a text summary of measurement counts) and a list of individual records. The sign
 * kind comes from the "showType" entry of the intent's "data" map, and the time range from the
 * combo box as reporttype "1" to "5"; both are put into every request URL. mFlag records which
 * view is active, so a range change reloads only that view. The chart is streamed into a file
 * named by the current millisecond time, shown through ImageUtils, handed to ImageShowActivity on
 * tap, and deleted before each new download and on destroy. ListDataAdapter fills each row by
 * passing values with a low and high bound to SignDetailsShowActivity.setItemViewData.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.HttpRequestUtils;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.MyCombox;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Acts as the click listener for both view toggle buttons and for the chart image, and onClick
 * dispatches on the view id.
 */
public class ReportActivity extends BaseActivity  implements View.OnClickListener{
	
	private CNavigationBar cnb_titlebar;
	private LinearLayout scroll;
	private LinearLayout mylist;
	private TextView myComboxtext;
	private Button showListButton;
	private Button showImageButton;
	private ImageView report_show_imageview;
	private TextView image_scorll_txt;
	private XListView report_show_listview;
	/**
	 * Built around listData, which is changed in place before each notifyDataSetChanged call.
	 */
	private ListDataAdapter listAdapter;
	/**
	 * Rows of the list view, one map per record. loadData empties it so that the next intoBpList
	 * call sees size 0 and fetches rows for the current range.
	 */
	private ArrayList<HashMap<String, Object>> listData;
	private TextView title1, title2, title3;
	
	
	
	MyCombox spinnerView;
	/**
	 * Labels of the range combo box; a label's index plus one becomes reporttype, so index 0 gives
	 * "1" and index 4 gives "5".
	 */
	private final String ComboxString[] = { "最近一周", "最近一月", "最近三月", "最近半年", "最近一年" };
	
	/**
	 * Map passed in by the caller; only its "showType" entry is read here.
	 */
	HashMap<String, Object> data = null;
	//1 血压心率  4 体重  9 运动  10 血糖  11 血氧  12 体温
	public  int showType = 0;
	
	/**
	 * Starts at "1" to match the first combo label, which initView shows at startup.
	 */
	private String reporttype = "1";
	/**
	 * Either "img" or "list"; only onClick changes it, and the range listener reads it to decide
	 * what to reload.
	 */
	private String mFlag = "img";
	/**
	 * Text colour of the inactive toggle button, while pressed is used for the active one.
	 */
	int normal = Color.parseColor("#ffffff");
	int pressed = Color.parseColor("#666666");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bpreport);
		// initData must run first because initView's header switch and its loadData call both
		// depend on showType.
		initData();
		initView();
	}
	
	private void initData() {
		data = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
		try {
			// A missing key yields the default "0", and a non-numeric value is caught, so either
			// case leaves showType at 0.
			showType = Integer.valueOf(MethodUtils.getValueFormMap("showType", "0", data));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// finish() only asks the activity to close, so onCreate still continues into initView
		// afterwards.
		if(showType == 0){
			finish();
		}
	}
	
	
	public void initView() {
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		
		scroll = (LinearLayout) findViewById(R.id.myimage);
		mylist = (LinearLayout) findViewById(R.id.mylist);
		
		myComboxtext = (TextView) findViewById(R.id.MyComboxtext);
		myComboxtext.setText(ComboxString[0]);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		spinnerView = (MyCombox) findViewById(R.id.bpreport_spinner);
		// Popup is half the screen width minus 13 dp; for example 1080 px at density 3 gives 540 -
		// 39 = 501 px.
		spinnerView.setPopWidth(metric.widthPixels/2-(int)(metric.density*13));
		spinnerView.setItems(ComboxString);
		spinnerView.setListLinsener(new MyCombox.OnTitleListItemClick() {
					
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						myComboxtext.setText(ComboxString[position]);
						// Position 0 to 4 becomes "1" to "5"; this value is the first path segment
						// of every request.
						reporttype = (position+1)+"";
						if(mFlag.equals("img")){
							loadData();
						}
						// In list mode this starts a request, and intoBpList may start a second
						// one if listData is still empty; the list is then cleared so old rows
						// disappear until a response fills it again.
						if(mFlag.equals("list")){
							loadListData();
							intoBpList();
							listData.clear();
							listAdapter.notifyDataSetChanged();
						}
			}
		});
		
		showListButton = (Button) findViewById(R.id.button_bpreport_showlist);
		showImageButton = (Button) findViewById(R.id.button_bpreport_showimage);
		
		showListButton.setOnClickListener(this);
		showImageButton.setOnClickListener(this);
		
		report_show_imageview = (ImageView) findViewById(R.id.report_show_imageview);
		report_show_imageview.setOnClickListener(this);
		image_scorll_txt = (TextView) findViewById(R.id.image_scorll_txt);
		image_scorll_txt.setText("");
		
		report_show_listview = (XListView) findViewById(R.id.report_show_listview);
		// Pull refresh and pull loading are off, so the list is filled only by loadListData.
		report_show_listview.setPullLoadEnable(false);
		report_show_listview.setPullRefreshEnable(false);
		
		title1 = (TextView) findViewById(R.id.title1);
		title2 = (TextView) findViewById(R.id.title2);
		title3 = (TextView) findViewById(R.id.title3);
		
		listData = new ArrayList<HashMap<String,Object>>();
		listAdapter = new ListDataAdapter(listData);
		report_show_listview.setAdapter(listAdapter);
		
		report_show_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row map is changed in place: "showType" is added so SignDetailsShowActivity
				// knows which sign it is showing.
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Intent intent = new Intent(ReportActivity.this, SignDetailsShowActivity.class);
				//设置详情展示界面的显示信息
				item.put("showType", showType+"");
				intent.putExtra("data", item);
				startActivity(intent);
			}
		});
		// Sets the column headers and screen title for each sign; a case that sets no text for a
		// header leaves that header as the layout defines it.
		switch (showType) {
		
		case 1://血压心率
			title1.setText("收缩压");
			title2.setText("舒张压");
			title3.setText("心率");
			cnb_titlebar.setCenterText("血压心率综合");
			break;
		case 4://体重
			title1.setText("体重");
			title2.setText("BMI");
			title3.setText("脂肪率");
			cnb_titlebar.setCenterText("体重体成分");
			break;
		case 9://运动
			title1.setText("运动步数");
			title3.setText("消耗热量");
			cnb_titlebar.setCenterText("运动报告");
			break;
		case 10://血糖
			title1.setText("测量方式");
			title3.setText("测量结果");
			cnb_titlebar.setCenterText("血糖报告");
			break;
		case 11://血氧
			title2.setText("血氧浓度");
			cnb_titlebar.setCenterText("血氧报告");
			break;
		case 12://体温
			title1.setText("测量方式");
			title3.setText("测量结果");
			cnb_titlebar.setCenterText("体温报告");
			break;

		default:
			break;
		}
		// The first load always uses the chart view, which matches the initial mFlag of "img".
		loadData();
	}
	/**
	 * 加载数据
	 */
	public void loadData(){
		// Starts the image download and the summary request, switches to the chart view, and
		// empties listData so the list is fetched again later.
		loadReportImage();
		loadHealthReport();
		intoBpImage();
		listData.clear();
	}
	
	
	
	/**
	 * 加载折线图生成的图片，和图片底部统计的信息
	 */
	public void loadImageTextData(){
		loadReportImage();
		loadHealthReport();
	}
	
	/**
	 * 加载底部的数值统计
	 */
	public void loadHealthReport(){
		// Builds the summary under the chart. Blood pressure responses use the "alltotal" and
		// "allresults" maps keyed "1" for blood pressure and "2" for heart rate; all other types
		// use "total" and a "results" map of counts per category key.
		requestFactory.raiseRequest(false, new BaseHttpTask() {
			
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult)shs;
				if(result.isRet()){
					String str = "";
					@SuppressWarnings("unchecked")
					HashMap<String, Object> row = (HashMap<String, Object>) result.getData();
					// Example: alltotal {"1":"6","2":"4"} with allresults "1" = {"1":5,"2":1}
					// gives the 6 and 4 totals line followed by one line per category key present;
					// keys that are absent add nothing.
					if (showType==1) {
						//血压  心率  信息展示
						HashMap<String, Object> alltotal = (HashMap<String, Object>) row.get("alltotal");
						if (alltotal!=null&&alltotal.size()>0) {
							String size1 = MethodUtils.getValueFormMap("1", "0", alltotal);
							String size2 = MethodUtils.getValueFormMap("2", "0", alltotal);
							int count1 = 0;
							int count2 = 0;
							// If size1 fails to parse, the exception skips the parsing of size2,
							// so both counts stay 0 and the no-data message is shown.
							try {
								count1 = Integer.valueOf(size1);
								count2 = Integer.valueOf(size2);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (count1==0&&count2==0) {
								str = "\n本段时间您没有测量数据，请每周至少测量五次。";
							}else {
								@SuppressWarnings("unchecked")
								HashMap<String, Object> allresults = (HashMap<String, Object>) row.get("allresults");
								str = "本段时间您总共测量了"+count1+"次血压,"+count2+"次心率。";
								StringBuffer stringBuffer = new StringBuffer();
								if (count1>0) {
									@SuppressWarnings("unchecked")
									HashMap<String, Object> xyResult = (HashMap<String, Object>)allresults.get("1");
									if (xyResult!=null) {
										if (xyResult.containsKey("1")) {
											stringBuffer.append("\n血压正常:"+xyResult.get("1")+"次");
										}
										if (xyResult.containsKey("2")) {
											stringBuffer.append("\n血压轻度高:"+xyResult.get("2")+"次");
										}
										if (xyResult.containsKey("3")) {
											stringBuffer.append("\n血压中度高:"+xyResult.get("3")+"次");
										}
										if (xyResult.containsKey("4")) {
											stringBuffer.append("\n血压重度高:"+xyResult.get("4")+"次");
										}
										if (xyResult.containsKey("5")) {
											stringBuffer.append("\n低血压:"+xyResult.get("5")+"次");
										}
									}
								}
								if (count2>0) {
									@SuppressWarnings("unchecked")
									HashMap<String, Object> xlResult = (HashMap<String, Object>)allresults.get("2");
									if (xlResult!=null) {
										if (xlResult.containsKey("1")) {
											stringBuffer.append("\n心率慢:"+xlResult.get("1")+"次");
										}
										if (xlResult.containsKey("2")) {
											stringBuffer.append("\n心率正常:"+xlResult.get("2")+"次");
										}
										if (xlResult.containsKey("3")) {
											stringBuffer.append("\n心率快:"+xlResult.get("3")+"次");
										}
									}
								}
								str += "其中:"+stringBuffer.toString();
							}
						}else {
							str = "\n本段时间您没有测量数据，请每周至少测量五次。";
						}
					}else if(showType==10){
						// The category keys checked differ by type; glucose checks "1", "5" and
						// "4", and the lines follow the order of the code, not the key order.
						String tzSize = MethodUtils.getValueFormMap("total", "0", row);
						int tzCount = 0;
						try {
							tzCount = Integer.valueOf(tzSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tzCount<=0) {
							str = "\n本段时间您没有测量血糖，请每周至少测量五次。";
						}else {
							StringBuffer stringBuffer = new StringBuffer();
							@SuppressWarnings("unchecked")
							HashMap<String, Object> tzResult = (HashMap<String, Object>)row.get("results");
							// When "results" is absent, str stays empty even if the total is
							// positive.
							if (tzResult!=null) {
								if (tzResult.containsKey("1")) {
									stringBuffer.append("\n血糖正常:"+tzResult.get("1")+"次");
								}
								if (tzResult.containsKey("5")) {
									stringBuffer.append("\n血糖较低:"+tzResult.get("5")+"次");
								}
								if (tzResult.containsKey("4")) {
									stringBuffer.append("\n血糖很高:"+tzResult.get("4")+"次");
								}
								str += "\n本段时间您总共测量了"+tzCount+"次血糖，其中："+stringBuffer.toString();
							}
						}
					}else if (showType==11) {
						String tzSize = MethodUtils.getValueFormMap("total", "0", row);
						int tzCount = 0;
						try {
							tzCount = Integer.valueOf(tzSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tzCount<=0) {
							str = "\n本段时间您没有测量血氧，请每周至少测量五次。";
						}else {
							StringBuffer stringBuffer = new StringBuffer();
							@SuppressWarnings("unchecked")
							HashMap<String, Object> tzResult = (HashMap<String, Object>)row.get("results");
							if (tzResult!=null) {
								if (tzResult.containsKey("1")) {
									stringBuffer.append("\n血氧正常:"+tzResult.get("1")+"次");
								}
								if (tzResult.containsKey("2")) {
									stringBuffer.append("\n血氧偏低:"+tzResult.get("2")+"次");
								}
								if (tzResult.containsKey("3")) {
									stringBuffer.append("\n血氧过低:"+tzResult.get("3")+"次");
								}
								str += "\n本段时间您总共测量了"+tzCount+"次血氧，其中："+stringBuffer.toString();
							}
						}
					}else if (showType==9) {
						String tzSize = MethodUtils.getValueFormMap("total", "0", row);
						int tzCount = 0;
						try {
							tzCount = Integer.valueOf(tzSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tzCount<=0) {
							str = "\n本段时间您没有运动，请每周至少测量五次。";
						}else {
							StringBuffer stringBuffer = new StringBuffer();
							@SuppressWarnings("unchecked")
							HashMap<String, Object> tzResult = (HashMap<String, Object>)row.get("results");
							if (tzResult!=null) {
								if (tzResult.containsKey("1")) {
									stringBuffer.append("\n运动正常:"+tzResult.get("1")+"次");
								}
								if (tzResult.containsKey("2")) {
									stringBuffer.append("\n运动较少:"+tzResult.get("2")+"次");
								}
								if (tzResult.containsKey("3")) {
									stringBuffer.append("\n运动很少:"+tzResult.get("3")+"次");
								}
								if (tzResult.containsKey("4")) {
									stringBuffer.append("\n基本不运动:"+tzResult.get("4")+"次");
								}
								str += "\n本段时间您总共测量了"+tzCount+"次运动，其中："+stringBuffer.toString();
							}
						}
					}else if (showType==12) {
						String tzSize = MethodUtils.getValueFormMap("total", "0", row);
						int tzCount = 0;
						try {
							tzCount = Integer.valueOf(tzSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tzCount<=0) {
							str = "\n本段时间您没有测量体温，请每周至少测量五次。";
						}else {
							StringBuffer stringBuffer = new StringBuffer();
							@SuppressWarnings("unchecked")
							HashMap<String, Object> tzResult = (HashMap<String, Object>)row.get("results");
							if (tzResult!=null) {
								if (tzResult.containsKey("1")) {
									stringBuffer.append("\n体温正常:"+tzResult.get("1")+"次");
								}
								if (tzResult.containsKey("2")) {
									stringBuffer.append("\n体温偏低:"+tzResult.get("2")+"次");
								}
								if (tzResult.containsKey("3")) {
									stringBuffer.append("\n体温偏高:"+tzResult.get("3")+"次");
								}
								str += "\n本段时间您总共测量了"+tzCount+"次体温，其中："+stringBuffer.toString();
							}
						}
					}else{
						//默认是体重
						String tzSize = MethodUtils.getValueFormMap("total", "0", row);
						int tzCount = 0;
						try {
							tzCount = Integer.valueOf(tzSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tzCount<=0) {
							str = "\n本段时间您没有测量体重，请每周至少测量五次。";
						}else {
							StringBuffer stringBuffer = new StringBuffer();
							@SuppressWarnings("unchecked")
							HashMap<String, Object> tzResult = (HashMap<String, Object>)row.get("results");
							if (tzResult!=null) {
								if (tzResult.containsKey("1")) {
									stringBuffer.append("\n体重过轻:"+tzResult.get("1")+"次");
								}
								if (tzResult.containsKey("2")) {
									stringBuffer.append("\n体重正常:"+tzResult.get("2")+"次");
								}
								if (tzResult.containsKey("3")) {
									stringBuffer.append("\n体重超重:"+tzResult.get("3")+"次");
								}
								if (tzResult.containsKey("4")) {
									stringBuffer.append("\n身体肥胖:"+tzResult.get("4")+"次");
								}
								str += "\n本段时间您总共测量了"+tzCount+"次体重，其中："+stringBuffer.toString();
							}
						}
					}
					// Runs only when the result has ret set; otherwise the previous summary text
					// stays.
					image_scorll_txt.setText(str);
				}
			}
			@Override
			public String getUrl() {
				return String.format("http://api.service.example/healthtree-patient/signs/report/%s/%s.json", reporttype,showType);
			}
		});
	}
	/**
	 * Path of the most recently downloaded chart file; it is null until the first download, and
	 * both the background thread and the UI thread read it.
	 */
	private String imageOutPath;
	/**
	 * 加载折线图生成的图片
	 */
	public void loadReportImage(){
		// The progress dialog is shown in onPreExecute and dismissed in onPostExecute, so it stays
		// up for the whole download.
		AsyncTask<Object, Integer, Bitmap> task = new AsyncTask<Object, Integer, Bitmap>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				ProgressDialogUtils.showProgressDialog(ReportActivity.this);
			}
			
			@Override
			protected Bitmap doInBackground(Object... params) {
				String temType = showType+"";
				// For showType 1 the trend request uses "21" in place of the type number; every
				// other type sends its own number.
				if(showType==1){
					temType = "21";
				}
				String url = RequestFactory.ip+String.format("http://api.service.example/healthtree-patient/signs/trend/%s/%s.json", reporttype,temType);
				HttpEntity entity = HttpRequestUtils.sendPostGetEntity(url, null, BaseHttpTask.getHeaders(getApplicationContext()));
				if(entity!=null){
					try {
						InputStream in = entity.getContent();
						if(in!=null){
							// The old file is deleted before imageOutPath is pointed at a new
							// file, so only one chart file is kept.
							deleteImageFile();
							imageOutPath = FileUtils.getImageFilesPath(getApplicationContext());
							imageOutPath = imageOutPath+System.currentTimeMillis()+".jpg";
							FileOutputStream os = new FileOutputStream(imageOutPath);
							FileUtils.inputStream2OutputStream(in, os);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The return value is always null; onPostExecute reads the file at imageOutPath
				// instead.
				return null;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				ProgressDialogUtils.dismissProgressDialog();
				// If the request returned no entity, imageOutPath still names the earlier file,
				// which was not deleted, so that image is shown again; if the path is null or the
				// file is missing, nothing is loaded.
				if(!TextUtils.isEmpty(imageOutPath)){
					if(new File(imageOutPath).exists()){
						ImageUtils.loadImage(report_show_imageview,Uri.fromFile(new File(imageOutPath)).toString(), R.drawable.imageloading_def);
					}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Deletes the file named by imageOutPath, if any, but keeps the path string; onPostExecute and
	 * the image tap still read the path afterwards.
	 */
	public void deleteImageFile(){
		if(imageOutPath!=null){
			File file = new File(imageOutPath);
			if(file.exists()){
				file.delete();
			}
		}
	}
	
	
	/**
	 * 加载数据列表
	 */
	public void loadListData(){
		// Sends an empty parameter map and replaces listData only when the payload is an
		// ArrayList; any other payload leaves the rows as they were.
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public Map<String, ? extends Object> getParam() {
				return new HashMap<String, Object>();
			}
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult)shs;
				if (result.isRet()) {
					if (result.getData() instanceof ArrayList) {
						listData.clear();
						listData.addAll((Collection<? extends HashMap<String, Object>>) result.getData());
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			
			@Override
			public String getUrl() {
				// Path segments are range, showType, and two trailing segments fixed at 0.
				return String.format("http://api.service.example/healthtree-patient/signs/data/%s/%s/%s/%s.json", reporttype,showType+"",0,0);
			}
		});
	}
	/**
	 * 显示列表
	 */
	public void intoBpList(){
		showListButton.setBackgroundResource(R.drawable.report_button_bg_press);
		showListButton.setTextColor(pressed);
		showImageButton.setBackgroundResource(R.drawable.report_button_bg_normal);
		showImageButton.setTextColor(normal);
		
		scroll.setVisibility(View.GONE);
		mylist.setVisibility(View.VISIBLE);
		
		if(listData.size()<=0){
			loadListData();
		}
	}
	/**
	 * Changes only the visuals and loads nothing; the callers call loadData for fresh content.
	 */
	public void intoBpImage(){
		showImageButton.setBackgroundResource(R.drawable.report_button_bg_press);
		showImageButton.setTextColor(pressed);
		showListButton.setBackgroundResource(R.drawable.report_button_bg_normal);
		showListButton.setTextColor(normal);
		
		
		mylist.setVisibility(View.GONE);
		scroll.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.button_bpreport_showlist:
				mFlag = "list";
				intoBpList();
				break;
			case R.id.button_bpreport_showimage:
				mFlag = "img";
				intoBpImage();
				// Choosing the chart view always downloads the image and summary again and empties
				// the list.
				loadData();
				break;
			case R.id.report_show_imageview:
				Intent intent = new Intent(this,ImageShowActivity.class);
				// imageOutPath is null if no chart has been downloaded yet.
				intent.putExtra("imgPath", imageOutPath);
				startActivity(intent);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the last chart file so that files do not pile up after the screen is closed.
		deleteImageFile();
	}
	
	/**
	 * Holds the four text views of a row layout, stored as the row's tag so a recycled row skips
	 * findViewById.
	 */
	public static class Holder{
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
	}
	/**
	 * Binds records to health_data_item rows; which columns are filled, and the bounds passed for
	 * each value, depend on showType.
	 */
	class ListDataAdapter extends MyBaseAdapter {

		public ListDataAdapter(List<HashMap<String, Object>> listData) {
			super(listData);
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A recycled view already carries its Holder in its tag; a new view is inflated and
			// its views are looked up once.
			if(convertView !=null){
				holder = (Holder) convertView.getTag();
			}else{
				convertView = LayoutInflater.from(ReportActivity.this).inflate(R.layout.health_data_item, null);
				holder = new Holder();
				holder.text1 = (TextView) convertView.findViewById(R.id.timetext);
				holder.text2 = (TextView) convertView.findViewById(R.id.health_info1);
				holder.text3 = (TextView) convertView.findViewById(R.id.health_info2);
				holder.text4 = (TextView) convertView.findViewById(R.id.health_info3);
			}
			HashMap<String, Object> row = (HashMap<String, Object>) getItem(index);
			try {
				//显示测量时间
				String time = MethodUtils.getValueFormMap("measureTime", "", row);
				holder.text1.setText(time);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Weight fills all three value columns, glucose fills columns 1 and 3, steps fills
			// columns 1 and 3, oxygen fills only column 2, and the default branch (blood pressure)
			// fills all three.
			if (showType==4) {//体重
				//显示体重
				SignDetailsShowActivity.setItemViewData(holder.text2, "weight", 56.7f, 76.3f, row);
				//显示BMI
				SignDetailsShowActivity.setItemViewData(holder.text3, "bmi", 18.5f, 24.9f, row);
				//显示BFR
				SignDetailsShowActivity.setItemViewData(holder.text4, "bfr", 0.0f, 200.0f, row);
			}else if (showType==10) {//血糖
				String mType = MethodUtils.getValueFormMap("mealType", "", row);
				String mTypeMsg = "";
				// Only "after_meal" and "limosis" get a label; any other mealType shows an empty
				// label.
				if ("after_meal".equals(mType)) {
					mTypeMsg = "餐后血糖";
				}
				if ("limosis".equals(mType)) {
					mTypeMsg = "空腹血糖";
				}
				holder.text2.setText(mTypeMsg);
				SignDetailsShowActivity.setItemViewData(holder.text4, "bgValue", 3.9f, 6.09f, row);
			}else if (showType==9) {//运动
				//显示步数 
				SignDetailsShowActivity.setItemViewData(holder.text2, "stepCount", 6000.0f, 1000000.0f, row);
				//显示卡路里
				SignDetailsShowActivity.setItemViewData(holder.text4, "consumeHeat", 0.0f, 100000.0f, row);
			}else if (showType==12) {//体温 
				String mType = MethodUtils.getValueFormMap("btType", "", row);
				String mTypeMsg = "";
				// The normal range passed depends on how the temperature was taken; an unknown
				// btType sets the label to empty and does not set the value column.
				if ("MDC_TEMP_ORAL".equals(mType)) {
					mTypeMsg = "口腔体温";
					SignDetailsShowActivity.setItemViewData(holder.text4, "btValue", 36.3f, 37.2f, row);
				}
				if ("MDC_TEMP_RECT".equals(mType)) {
					mTypeMsg = "直肠体温";
					SignDetailsShowActivity.setItemViewData(holder.text4, "btValue", 36.5f, 37.7f, row);
				}
				if ("MDC_TEMP_BODY".equals(mType)) {
					mTypeMsg = "腋下体温";
					SignDetailsShowActivity.setItemViewData(holder.text4, "btValue", 36.0f, 37.0f, row);
				}
				holder.text2.setText(mTypeMsg);
			}else if (showType==11) {//血氧 
				// Oxygen fills only the middle column, which matches the single header set for
				// showType 11.
				SignDetailsShowActivity.setItemViewData(holder.text3, "spo2", 94f, 100f, row);
			}else {
				
				//显示收缩压 
				SignDetailsShowActivity.setItemViewData(holder.text2, "systolic", 90.0f, 139.0f, row);
				//显示舒张压
				SignDetailsShowActivity.setItemViewData(holder.text3, "diastolic", 60.0f, 89.0f, row);
				//显示心率
				SignDetailsShowActivity.setItemViewData(holder.text4, "heartRate", 60.0f, 100.0f, row);
			}
			// The tag is set again on every call, which also covers newly inflated views.
			convertView.setTag(holder);
			return convertView;
		}

	}
}
