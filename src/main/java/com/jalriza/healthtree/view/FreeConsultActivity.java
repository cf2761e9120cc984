/*
 * Collects a quick consultation question (the doctor's province and city, a two-level department,
 * patient sex and age, a description, and at most one image and one voice clip) and uploads it. On
 * success it opens a group chat for the target id the server returns. Picker data comes from
 * chained HTTP tasks: the province task loads provinces and then starts a city task for the first
 * one, which opens a two-list popup; the root-department task likewise starts an inner-department
 * task that opens its popup. Later left-list taps start tasks that only refresh the right list.
 * Every choice is kept in activity fields, and submit reads them to build the upload parameters.
 */
package com.jalriza.healthtree.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.CCity;
import com.jalriza.healthtree.domain.CFirstRoom;
import com.jalriza.healthtree.domain.CProvince;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.PhotoImageUtils;
import com.jalriza.healthtree.toolbox.ViewUtils;
import com.jalriza.healthtree.toolbox.VoiceHandleAmrUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.CustomSinnperView;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 快速提问（直接问大众医生)
 */
public class FreeConsultActivity extends BaseActivity implements View.OnClickListener
{
	private TextView csValue;
	private View parentView;
	
	private TextView free_picture;
	private TextView free_voice;
	private TextView ks_value;
	private TextView free_text;
	
	private LinearLayout free_fujian;
	private LinearLayout free_sex_man;
	private LinearLayout free_sex_woman;
	
	private CheckBox cbSexMan;
	private CheckBox cbSexWoman;
	
	private int pressed_color = Color.parseColor("#2fa0f5");
	private int normal_color = Color.parseColor("#d9d9d9");
	private PhotoImageUtils photoUtils;
	/**
	 * An empty string means no attachment: addFuJianView sets these paths, the long-press delete
	 * resets them to empty, and submit attaches a file only when its path is non-empty.
	 */
	private String currentImagePath="";
	private String currentVoicePath="";
	private String currentVoicelen="";
	/**
	 * Holds the string form of the index last passed to setSex ("1" male, "0" female) and is sent
	 * as is.
	 */
	private String sex="";
	private LinearLayout yz_cs;
	private CNavigationBar cnb_titlebar;
	private VoiceHandleAmrUtils utils ;
	
	private ArrayList<CFirstRoom> outListBig; //科室
	/**
	 * The right-hand list of the department popup. InnerDepartmentTask clears and refills this
	 * same instance, so an adapter built over it shows new entries after notifyDataSetChanged.
	 */
	private ArrayList<CFirstRoom> innerDepartmenList=new ArrayList<CFirstRoom>();
	private CFirstRoom currentDepartment=null;
	private String condition=null;
	
	/**
	 * leftMsg and leftMsgId are the chosen outer department's name and id; sId is the inner
	 * department's id. Submit requires both ids.
	 */
	private String leftMsg="";
	private String leftMsgId="";
	private String sId;
	
	/**
	 * City names kept index for index with requestListCity, so a right-list position in the city
	 * popup picks the matching CCity.
	 */
	private ArrayList<String> citylList = new ArrayList<String>(); //根据省份获得城市名字
	private ArrayList<CCity> requestListCity;
	private CCity currentCity = null;
	
	private CProvince currentProvince = null;
	private ArrayList<CProvince> requestListPro;
	
	private int curLoadPage = 1;
	private PopupListAdapter provinceAdapter;
	private PopupListAdapter cityAdapter;
	
	private CustomSinnperView free_age;
	
	/**
	 * Stays null until ProvinceTask succeeds; loadPandCity uses this to decide whether provinces
	 * must be fetched again.
	 */
	private ArrayList<String> provinceList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_consult);
		photoUtils = new PhotoImageUtils(this);
		// initView must run before the voice helper is built, because the helper is handed
		// free_voice and parentView, which initView looks up.
		initView();
		
		//初始化语音助手
		utils = new VoiceHandleAmrUtils(this, FileUtils.getVoiceFilesPath(this), free_voice, parentView);
    	// When a recording finishes, its file becomes a voice attachment with its length in
    	// seconds; a null uri or path is ignored.
    	utils.setVoiceListener(new VoiceHandleAmrUtils.VoiceListener() {
			@Override
			public void voiceCompleted(int len, Uri uri) {
				if(uri==null || uri.getPath()==null) return;
				addFuJianView(uri.getPath(),2,len);
			}
		});
	}
	
	
	
	private void initView() {
		yz_cs = (LinearLayout) findViewById(R.id.yz_cs);
		csValue = (TextView) findViewById(R.id.cs_value);
		parentView = findViewById(R.id.parentView);
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		
		ks_value = (TextView) findViewById(R.id.ks_value);
		free_text = (TextView) findViewById(R.id.free_text);
		
		free_sex_man = (LinearLayout) findViewById(R.id.free_sex_man);
		free_sex_woman = (LinearLayout) findViewById(R.id.free_sex_woman);
		free_age = (CustomSinnperView) findViewById(R.id.free_age);
		free_voice = (TextView) findViewById(R.id.free_voice);
		free_picture = (TextView) findViewById(R.id.free_picture);
		free_fujian = (LinearLayout) findViewById(R.id.free_fujian);
		
		cbSexMan = (CheckBox) findViewById(R.id.cbSexMan);
		cbSexWoman = (CheckBox) findViewById(R.id.cbSexWoman);
		
		// Shows the stored user age if there is one, otherwise the placeholder "年龄". That
		// placeholder fails the isNumber check in submit, so the user must pick an age.
		free_age.setAdapterData(ConstantsValue.AgeList);
		if(!TextUtils.isEmpty(getUser_2().getAge()))
		{
			free_age.setText(getUser_2().getAge());
		}else
		{
			free_age.setText("年龄");
		}
		
		

		free_sex_man.setOnClickListener(this);
		free_sex_woman.setOnClickListener(this);
		free_picture.setOnClickListener(this);
		yz_cs.setOnClickListener(this);
		ks_value.setOnClickListener(this);
		
		// Only "0" or "1" from the profile is trusted; any other value, including empty,
		// preselects male (1).
		String sexStr = getUser_2().getSex();
		if(!TextUtils.isEmpty(sexStr) && (sexStr.equals("0") || sexStr.equals("1")))
		{
			setSex(Integer.parseInt(sexStr));
		}else
		{
			setSex(1);
		}
		
		// Tapping this title-bar item runs the full validation and upload in submit.
		cnb_titlebar.setOnItemclickListner(4, 2, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//把数据提交
				submit();
			}
		});
		
	}
	@Override
	public void onReturn() {
		// Stops the voice helper before the base class handles the return.
		utils.stop();
		super.onReturn();
	}
	/**
	 * 提交数据到后台服务器
	 */
	public void submit()
	{
		// The checks run in order (city, department, description length, age), and the first
		// failing one shows its toast and stops. For example, a 9-character description is
		// rejected, while 10 or 200 characters pass.
		final String age=free_age.getText().toString();
		final String content =free_text.getText().toString();
		
		if (currentCity==null) {
			toast("请选择医生所在的城市");
		}
		else if(MethodUtils.isStringNull(new StringBuilder(String.valueOf(currentCity.getId())).toString())) 
		{
			toast("请选择医生所在的城市");
		}
		else if (MethodUtils.isStringNull(leftMsgId) || MethodUtils.isStringNull(sId)) 
		{
			toast("请选择科室");
		}
		else if (MethodUtils.isStringNull(content) || content.length()<10 || content.length()>200)
		{
			toast("描述字数请介于10~200字之间");
			free_text.requestFocus();
		}
		else if (!MethodUtils.isNumber(age)) 
		{
			toast("请选择病人年龄");
		}
		else {
			requestFactory.httpUpload(true, new BaseHttpTask()
			{
				@Override
				public void onResponse(Object shs)
				{
					ShsResult result=(ShsResult)shs;
					// If the result is not ret, nothing happens and the form stays as filled.
					if(result.isRet())
					{
						@SuppressWarnings("unchecked")
						HashMap<String, Object> map=(HashMap<String, Object>) result.getData();
						// The data map's "targetId" (default "") is the group id for the chat.
						String gId=MethodUtils.getValueFormMap("targetId", "", map);
						
						// 跳转到群组会话
						Intent intent = new Intent(FreeConsultActivity.this,OnlineChatActivity.class);
						HashMap<String, Object> infoMap=new HashMap<String, Object>();
						infoMap.put("FromType", "2");
						infoMap.put("tId", gId);
						intent.putExtra("data", infoMap);
						Uri uri = Uri
								.parse("rong://" + getApplicationInfo().packageName)
								.buildUpon()
								.appendPath("conversation")
								.appendPath(RongIMClient.ConversationType.GROUP.getName().toLowerCase())
								.appendQueryParameter("targetId", gId)
								.appendQueryParameter("title", getString(R.string.free_consult)).build();
						intent.setData(uri);
						startActivity(intent);
						// Finishing removes the filled form from the back stack once the chat
						// opens.
						finish();
					}
				}
				
				
				@Override
				public Map<String, ? extends Object> getParam()
				{
					// The image and voice are sent as File objects only when their paths are set;
					// the voice length is sent only together with the voice.
					Map<String, Object> params=new HashMap<String, Object>();
					
					params.put("departmentId", leftMsgId);
					params.put("departmentDetailId", sId);
					params.put("content", content);
					params.put("sex", sex);
					params.put("age", age);
					params.put("age", age);
					
					if(!MethodUtils.isStringNull(currentImagePath)) 
					{
						File file=new File(currentImagePath);
						params.put("imageBigUrl", file);
					}
					if(!MethodUtils.isStringNull(currentVoicePath)) 
					{
						File file=new File(currentVoicePath);
						params.put("voice", file);
						params.put("voiceLenth", currentVoicelen);
					}	
					
					// The province id falls back to an empty string when none is chosen. The city
					// is always set at this point, because submit checked it before uploading.
					String proveStr="";
					if(currentProvince!=null) 
					{
						proveStr = currentProvince.getId();
					}
					params.put("province", proveStr);
					
					String cityStr="";
					if(currentCity!=null) 
					{
						cityStr=new StringBuilder(String.valueOf(currentCity.getId())).toString();
					}
					params.put("city", cityStr);
					
					return params;
				}
				
				@Override
				public String getUrl()
				{
					return "https://api.consult-service.example/healthtree-patient/problem/addQuestion.json";
				}
			});
		}
	}
	
	/**
	 * 设置选择的性别
	 * @param index 1男 0女
	 */
	public void setSex(int index) 
	{
		// The raw index is stored, but the UI treats any value other than 1 as female. For
		// example, setSex(2) stores "2" and checks the woman box.
		sex=new StringBuilder(String.valueOf(index)).toString();
		if(index==1)
		{
			cbSexWoman.setChecked(false);
			cbSexMan.setChecked(true);
			free_sex_man.setBackgroundColor(getResources().getColor(R.color.ash_blue_normal));
			free_sex_woman.setBackgroundColor(getResources().getColor(R.color.white));
		}
		else
		{
			cbSexWoman.setChecked(true);
			cbSexMan.setChecked(false);
			free_sex_man.setBackgroundColor(getResources().getColor(R.color.white));
			free_sex_woman.setBackgroundColor(getResources().getColor(R.color.ash_blue_normal));
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.yz_cs:
			loadPandCity();
			break;
		case R.id.ks_value:
			//科室
			loadSectionOffice();
			break;
			
		case R.id.free_sex_man:
			setSex(1);
			break;
		case R.id.free_sex_woman:
			setSex(0);
			break;
			
		case R.id.free_picture:
			// Only one image is allowed at a time. While one is set, this shows a toast instead of
			// the picker; the image is removed by long-pressing its row.
			if(currentImagePath!=null && !currentImagePath.equals("")) 
			{
				toast("每次最多上次一张图片,您可以长按删除重新设置图片!");
			}
			else 
			{
				photoUtils.showImageDialog();
			}
			break;

		default:
			break;
		}
	}
	
	private void loadSectionOffice() 
	{
		requestFactory.raiseRequest(new OuterDepartmentTask());
	}

	private void loadPandCity() {
		
		// Provinces are fetched when nothing is cached. Otherwise the first province becomes
		// current again and its cities are requested with the popup shown, so a reopened picker
		// always starts at index 0.
		if (requestListPro == null || requestListPro.size()<=0 || provinceList==null) 
		{
			requestFactory.raiseRequest(new ProvinceTask());
		}
		else{
			currentProvince = requestListPro.get(0);
			requestFactory.raiseRequest(new CityTask(provinceList,currentProvince.getId()));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// photoUtils turns the activity result into an image path; a null or empty path means no
		// image was produced, and nothing is added.
		final String imagePath=photoUtils.dealOnActivityResultGetImagePath(requestCode, resultCode, intent);
		if(imagePath!=null && !imagePath.equals("")) 
		{
			addFuJianView(imagePath, 1);
		}
	}

	/**
	 * 添加附件
	 * @param path 附件路径
	 * @param type 1表示图片,2表示语音
	 * @param len 语音长度
	 */
	public void addFuJianView(final String path,final int type,int... len) 
	{
		// A null or empty path returns without touching any state or view.
		if (path==null) {
			return;
		}
		else if(path.equals("")) 
		{
			return;
		}
		
		View vView = null;
		
		// Type 1 is an image; any other type is handled as voice and reads len[0], so voice
		// callers must pass a length.
		if (type==1) {
			currentImagePath=path;
			vView=View.inflate(this, R.layout.free_fujian_item_image, null);
			ImageView imageView=(ImageView) vView.findViewById(R.id.free_item_image);
			// The bitmap is decoded to fit a square of the image-size dimension, keeping the row
			// small.
			int nw =getResources().getDimensionPixelOffset(R.dimen.free_item_image_w_h);
			imageView.setImageBitmap(ImageUtils.getBitmapFile(path, nw, nw));
			vView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent=new Intent(FreeConsultActivity.this, ImageShowActivity.class);
					intent.putExtra("imgPath", path);
					startActivity(intent);
				}
			});
		}
		else {
			currentVoicelen=new StringBuilder(String.valueOf(len[0])).toString();
			currentVoicePath=path;
			vView=View.inflate(this, R.layout.free_fujian_item_voice,null);
			TextView textView=(TextView) vView.findViewById(R.id.free_item_voice);
			textView.setText("语音:"+currentVoicelen+"s");
			vView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					utils.play(currentVoicePath);
				}
			});
			// Disabling the voice button limits the form to one clip; deleting the clip re-enables
			// it.
			free_voice.setEnabled(false);
		}
		
		if(vView!=null) 
		{
			final View tempV=vView;
			// The same listener serves both dialog buttons; only BUTTON_POSITIVE deletes. Deletion
			// removes the row, deletes the file on disk and clears the stored path, so submit no
			// longer sends it.
			vView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) 
				{
					DialogInterface.OnClickListener okListen =new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(which==DialogInterface.BUTTON_POSITIVE) 
							{
								if (type==1) 
								{
									free_fujian.removeView(tempV);
									FileUtils.delFile(currentImagePath);
									currentImagePath="";
								}
								else {
									free_fujian.removeView(tempV);
									FileUtils.delFile(currentVoicePath);
									currentVoicelen="";
									currentVoicePath="";
									free_voice.setEnabled(true);
								}
							}
						}
					};
					DialogUtils.showDialog(FreeConsultActivity.this, "提示", "是否确认删除该附件?", "删除", "取消", okListen, okListen);
					return true;
				}
			});
			
			// Every row gets full width, a fixed height and a top margin, which spaces it from the
			// row above.
			int w_h=getResources().getDimensionPixelOffset(R.dimen.free_item_h);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, w_h);
			int dh=getResources().getDimensionPixelOffset(R.dimen.free_item_jiange_h);
			params.setMargins(0, dh, 0, 0);
			vView.setLayoutParams(params);
			free_fujian.addView(vView);
		}
	}
	
	public void showDepartmentPopwindow(final ArrayList<CFirstRoom> outerDepatmentList) 
	{
		// The outer adapter wraps the given root list. The inner adapter wraps the shared
		// innerDepartmenList, so later refills of that list show up in this popup.
		outerAdapter = new IdNamePopupAdapter(outerDepatmentList,mActivity);
		innerAdapter = new IdNamePopupAdapter(innerDepartmenList,mActivity);

		ViewUtils.showBottomPopupWindowTwoList(mActivity, outerAdapter, innerAdapter,
				new ViewUtils.OnLeftItemClickLis() 
		{

			@Override
			public void onLeftItemClicked(int position,ListView rightLv)
			{
				outerAdapter.getItem(position);
				
				// A left tap requests the inner list with show false, which refreshes the open
				// popup rather than opening another. The outer name and id are recorded at once,
				// before any inner choice.
				requestFactory.raiseRequest(mActivity,new InnerDepartmentTask(outerDepatmentList.get(position).getId()));
				leftMsg = outerDepatmentList.get(position).getName();
				leftMsgId = outerDepatmentList.get(position).getId();
				
			}
		}, new ViewUtils.OnRightItemClickLis() {

			@Override
			public void onRightItemClicked(int leftPos,int rightPos) {
				curLoadPage = 1;
				
				
				// A right tap takes the inner department at the same position from the shared
				// list. The label becomes "outer-inner" and sId is set, which completes the
				// department check in submit.
				currentDepartment = innerDepartmenList.get(rightPos);
				String depatmentName = currentDepartment.getName();
				ks_value.setText(leftMsg+"-"+depatmentName);
				
				sId = currentDepartment.getId();	
				innerAdapter = null;
			}
		}, "科室");
	}
	
	private IdNamePopupAdapter outerAdapter;
	private IdNamePopupAdapter innerAdapter;
	
	public void showHospitalPopwindow(ArrayList<String> provinceList) 
	{
		// The city adapter wraps the shared citylList, which CityTask refills in place.
		provinceAdapter = new PopupListAdapter(provinceList,mActivity);
		cityAdapter = new PopupListAdapter(citylList,mActivity);

		ViewUtils.showBottomPopupWindowTwoList(mActivity, provinceAdapter, cityAdapter,
				new ViewUtils.OnLeftItemClickLis() {

					@Override
					public void onLeftItemClicked(int position,ListView rightLv) {
						try {
							// The position maps straight into requestListPro, because provinceList
							// was built from it in the same order. Cities are then requested with
							// show false, so only the right list refreshes; any exception is
							// printed and ignored.
							currentProvince = requestListPro.get(position);
							
							requestFactory.raiseRequest(new CityTask(currentProvince.getId()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new ViewUtils.OnRightItemClickLis() {

					@Override
					public void onRightItemClicked(int leftPos,int rightPos) {
						try {
							curLoadPage = 1;
							// The position maps into requestListCity, which runs parallel to
							// citylList. The label becomes "province-city", which satisfies the
							// city check in submit.
							currentCity = requestListCity.get(rightPos);
							csValue.setText(currentProvince.getName() + "-"
									+ currentCity.getName());
							cityAdapter=null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, "省-市");
	}
	
	
	/**
	 * 获取省份数据
	 */
	public class ProvinceTask extends BaseHttpTask
	{
		@Override
		public Map<String, ? extends Object> getParam()
		{
			Map<String, String> map=new HashMap<>();
			map.put("extra", "-1");
			return map;
		}

		@Override
		public String getUrl()
		{
			return "https://api.consult-service.example/healthtree-patient/address/province.json";
		}

		@Override
		public void onResponse(Object shs) 
		{
			if (!(shs instanceof ShsResult))
				return;
			ShsResult result = (ShsResult) shs;
			if (!result.isRet()) {
				return;
			}
			// The returned maps are serialized to JSON and parsed back with fastjson into
			// CProvince objects.
			ArrayList<Map<String, Object>> provinceData = (ArrayList<Map<String, Object>>) result.getData();
			requestListPro = new ArrayList<CProvince>();
			String jsonString = JSON.toJSONString(provinceData);
			requestListPro = (ArrayList<CProvince>) JSON.parseArray(
					jsonString, CProvince.class);
			
			// Province names are built in the same order as requestListPro, which keeps left-list
			// positions aligned with the objects.
			provinceList=new ArrayList<String>();
			for(CProvince cProvince : requestListPro)
			{
				provinceList.add(cProvince.getName());
			}
			
			// With at least one province, the first is selected and its cities are requested with
			// the popup shown; an empty result opens nothing.
			if (requestListPro != null && requestListPro.size() > 0) 
			{
				currentProvince = requestListPro.get(0);
				requestFactory.raiseRequest(new CityTask(provinceList,currentProvince.getId()));
			}
		}
	}
	
	
	/**
	 * 获取城市数据
	 */
	public class CityTask extends BaseHttpTask
	{
		/**
		 * The two constructors set show, which decides whether a successful response opens the
		 * province-city popup or only refreshes the city list of one already open.
		 */
		private String province; //省份id
		private ArrayList<String> provinceList;
		private boolean show; //是否显示popwindow
		
		/**
		 * 显示popwindow的构造函数
		 * @param provinceList 省份集合
		 * @param province 省份id
		 */
		public CityTask(ArrayList<String> provinceList,String province)
		{
			this.province = province;
			this.provinceList = provinceList;
			this.show = true;
		}
		
		/**
		 * 不显示popwindow的构造函数
		 */
		public CityTask(String province)
		{
			this.province = province;
			this.show = false;
		}
		
		@Override
		public String getUrl()
		{
			// The province id is placed in the URL path and also sent as the "pid" parameter.
			return "https://api.consult-service.example/healthtree-patient/address/city/" + province + ".json";
		}

		@Override
		public Map<String, ? extends Object> getParam() 
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("pid",province);
			params.put("extra", "-1");
			return params;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(Object shs) 
		{
			if (!(shs instanceof ShsResult)) {
				return;
			}
			ShsResult result = (ShsResult) shs;
			if (result.isRet()) 
			{
				Object obj = ((ShsResult) shs).getData();
				// Data that is not a list is ignored, and the current city list is left as it was.
				if (obj instanceof List<?>) 
				{
					List<Object> list = (List<Object>) obj;
					String jsonString = JSON.toJSONString(list);
					requestListCity = (ArrayList<CCity>) JSON.parseArray(jsonString, CCity.class);
					// The list is cleared in place rather than replaced, because cityAdapter holds
					// this same instance.
					citylList.clear();
					for (CCity cHospital : requestListCity) 
					{
						citylList.add(cHospital.getName());
					}
					
					if(show)
					{
						showHospitalPopwindow(provinceList);
					}
					else 
					{
						cityAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    
	
    /**
     * Loads the child departments of one outer department id into the shared inner list. It then
     * opens the department popup (list constructor) or refreshes the open one (id-only
     * constructor).
     */
    public class InnerDepartmentTask extends BaseHttpTask	//任务：获取内部科室
    {
    	String pid;
    	private boolean show;
    	private ArrayList<CFirstRoom> outListBigInSmall;
    	
		@Override
		public Map<String, ? extends Object> getParam() 
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("extra","-1");
			return map;
		}
		
		public InnerDepartmentTask(String pid) 
		{
			super();
			this.pid = pid;
			show=false;
		}
		
		public InnerDepartmentTask(ArrayList<CFirstRoom> outList,String pid) 
		{
			super();
			this.pid = pid;
			this.outListBigInSmall = outList;
			show=true;
		}

		@Override
		public String getUrl() 
		{
			// The %s receives "v2/" followed by the outer department id.
			return String.format(
					"https://api.consult-service.example/healthtree-patient/department/departments/%s.json","v2/" + pid);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(Object shs) 
		{

			if (!(shs instanceof ShsResult)) {
				return;
			}
			ShsResult result = (ShsResult) shs;
			if (!result.isRet()) {
				return;
			}
			ArrayList<Map<String, Object>> innerDepartmentData = (ArrayList<Map<String, Object>>) result.getData();
			String jsonString = JSON.toJSONString(innerDepartmentData);
			// The shared list is cleared and refilled rather than replaced, so the inner adapter,
			// which holds this instance, stays in sync.
			innerDepartmenList.clear();
			ArrayList<CFirstRoom> tempList = (ArrayList<CFirstRoom>) JSON.parseArray(jsonString, CFirstRoom.class);
			
			for(CFirstRoom cfirst : tempList)
			{
				innerDepartmenList.add(cfirst);
			}
			// With show true, the popup is built over the outer list passed to the constructor;
			// with show false, the inner list of the open popup is refreshed.
			if(show)
			{
				showDepartmentPopwindow(outListBigInSmall);
			}
			else 
			{
				innerAdapter.notifyDataSetChanged();
			}
		}
    }
    
    
	
	 /**
	  * Loads the root departments and preselects the first one as the outer choice. It then chains
	  * an InnerDepartmentTask with show true, which opens the department popup once the children
	  * arrive.
	  */
	 public class OuterDepartmentTask extends BaseHttpTask	//任务：获取外部科室
	    {
			@Override
			public Map<String, ? extends Object> getParam() 
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("extra","-1");
				return map;
			}

			@Override
			public String getUrl() 
			{
				return "https://api.consult-service.example/healthtree-patient/department/rootdepartments/v2.json";
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) 
			{
				if (!(shs instanceof ShsResult))
					return;
				ShsResult result = (ShsResult) shs;
				if (!result.isRet()) {
					return;
				}
				// Like the province list, the data is round-tripped through JSON into CFirstRoom
				// objects.
				ArrayList<Map<String, Object>> provinceData = (ArrayList<Map<String, Object>>) result.getData();
				outListBig = new ArrayList<CFirstRoom>();
				
				String jsonString = JSON.toJSONString(provinceData);
				outListBig = (ArrayList<CFirstRoom>) JSON.parseArray(
						jsonString, CFirstRoom.class);
				
				ArrayList<String> outNameList=new ArrayList<String>();
				for(CFirstRoom cFirstRoom : outListBig)
				{
					outNameList.add(cFirstRoom.getName());
				}
				
				// An empty result sets no outer choice and opens no popup.
				if (outListBig != null && outListBig.size() > 0) 
				{
					requestFactory.raiseRequest(mActivity,new InnerDepartmentTask(outListBig,outListBig.get(0).getId()));
					leftMsg = outListBig.get(0).getName();
					leftMsgId = outListBig.get(0).getId();
				}
			}
	    }
	 	 
	 
	 /**
	  * Lists the names of CFirstRoom items. It keeps the caller's list reference, so in-place
	  * changes appear after notifyDataSetChanged.
	  */
	 public class IdNamePopupAdapter extends BaseAdapter
	 {
			private ArrayList<CFirstRoom> list;
			private Context context;
			
			
			public IdNamePopupAdapter(ArrayList<CFirstRoom> list,Context context) {
				this.list=list;
				this.context = context;
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public CFirstRoom getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call without reusing convertView, and the item
				// TextView inside it is returned.
				View view=View.inflate(context, R.layout.popup_list_item, null);
				TextView tv=(TextView)view.findViewById(R.id.tv_item);
				tv.setText(list.get(position).getName());
				return tv;
			}
			
		}
	 
	 
	 
	 
	 /**
	  * The plain-string counterpart of IdNamePopupAdapter, used for province and city names; it
	  * also keeps the caller's list reference.
	  */
	 public class PopupListAdapter extends BaseAdapter
		{
			private ArrayList<String> list;
			private Context context;
			
			public PopupListAdapter(ArrayList<String> list,Context context) {
				this.list=list;
				this.context = context;
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public String getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view=View.inflate(context, R.layout.popup_list_item, null);
				TextView tv=(TextView)view.findViewById(R.id.tv_item);
				tv.setText(list.get(position));
				return tv;
			}
			
		}
}
