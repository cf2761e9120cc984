/*
 * Lets a patient buy a phone consultation with one doctor. The doctor, price and balance come in
 * the intent extra "data". The screen shows how the price splits between balance and the remaining
 * payment, and collects a callback number, an illness description and up to five photos. The
 * static lists pathList and mSelectPath and the map tempWebImgUrlMap are shared by the grid, the
 * picker/camera round trip and the upload threads. While uploads run, isUpdateImg blocks the
 * submit button and grid taps. A valid submit forwards everything, including the uploaded image
 * URLs, to MyPayDetailsActivity.
 */
package com.jalriza.healthtree.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.demotime.CustomAlertDialog;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.EmojiUtil;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.toolbox.UploadUtils;
import com.jalriza.healthtree.widget.CircleImageView;
import com.jalriza.healthtree.widget.NoScrollGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONObject;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 购买电话咨询服务
 */
public class MyDoctorBuyTelActivity extends BaseActivity {
	/**
	 * Every value read from here is cast to String; keys used are balance, mprice, dname,
	 * doctorId, docIcon and mid.
	 */
	private HashMap<String, Object> toMeData;// 上个页面传入的数据
	/**
	 * balance and price are parsed with Float.parseFloat in initViewData, so both extras must be
	 * numeric strings.
	 */
	private float balance;// 余额
	private float price;// 价格

	private CircleImageView cvHead; // 头像
	private TextView tvDName; // 姓名
	
	private EditText etReceivePhone;
	private TextView tvServicePrice;
	private CheckBox cbUseBalance;
	private TextView tvBalance;
	private TextView tvPayMoney;
	private Button btnConfirmPay;
	private String dname;
	private String docIcon;
	private String doctorId;
	private String receivePhone;
	private NoScrollGridView gridView;
	private  ArrayList<String> pathListCopy = new ArrayList<String>();
	/**
	 * Local paths shown in the grid, always ending in a single null that stands for the "add
	 * photo" tile; the adapter holds this same list object.
	 */
	public static ArrayList<String> pathList = new ArrayList<String>();
	private static final int REQUEST_IMAGE = 2;
	/**
	 * Current photo selection; failed uploads are removed from it, and it is the source pathList
	 * is rebuilt from after uploads.
	 */
	public static ArrayList<String> mSelectPath = new ArrayList<String>();
	private EditText etIllDes;
	public static final int REQ_CAMERA = 1002;
	/**
	 * Camera output path set in openCarcme and read back in onActivityResult after the camera
	 * returns.
	 */
	public static String photeImagePath = null;
	private Uri cameraUri;
	private PicShowAdapter picAdapter;
	/**
	 * Maps a local path to a one-entry map of uploaded original URL to thumbnail URL; upload
	 * threads write it under a lock on the map itself.
	 */
	public static Map<String, Map<String, String>> tempWebImgUrlMap = new HashMap<String, Map<String, String>>();
	/**
	 * True from the start of an upload batch until the upload threads pass their barrier.
	 */
	private boolean isUpdateImg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toMeData = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"data");
		// Only a present balance key and a non-empty mprice let the screen build; otherwise it
		// finishes without a layout.
		if (toMeData != null && toMeData.containsKey("balance")&&!TextUtils.isEmpty((String) toMeData.get("mprice"))) {
			AppEngine.addPayActivity(this);
			setContentView(R.layout.my_doctor_buy_tel);
			// Views must exist before initViewData writes into them, and listeners come last.
			findViews();
			initViewData();
			addListeners();
		} else {
			LogUtils.showLog("this activity need a param typed with HashMap<String,Object>.");
			finish();
		}
	}

	private void initViewData() {
		// The callback number defaults to the logged-in user's mobile.
		receivePhone = getUser_2().getMobile();
		etReceivePhone.setText(receivePhone);
		dname = (String) toMeData.get("dname");
		tvDName.setText(dname + " 医生");
		doctorId = (String) toMeData.get("doctorId");
		docIcon = (String) toMeData.get("docIcon");
		ImageUtils.loadImage(cvHead, docIcon, R.drawable.doctor);
		balance = Float.parseFloat((String) toMeData.get("balance"));
		price = Float.parseFloat((String) toMeData.get("mprice"));
		tvServicePrice.setText(String.format(getString(R.string.xx_yuan), price));
		// Initial text assumes the balance is used; the checkbox listener recomputes it on every
		// toggle.
		updatePayMoneyText(true);
	}

	/**
	 * Splits the price between balance and the rest: balance 30, price 50 gives 30 by balance and
	 * 20 remaining; balance 80 gives 50 and 0; useBalance false gives 0 and 50.
	 */
	private void updatePayMoneyText(boolean useBalance) {
		float moneyPayByBanlance = 0;
		float moneyPayByAlipay = 0;
		if (useBalance) {//使用余额支付
			if (balance >= price) {//余额大于等于价格
				moneyPayByBanlance = price;
				moneyPayByAlipay = 0;
			} else {//余额小于价格
				moneyPayByBanlance = balance;
				moneyPayByAlipay = price - balance;
			}
		} else {//不适用余额支付
			moneyPayByAlipay = price;
		}
		tvBalance.setText(String.format(
				getString(R.string.pay_by_balance),
				moneyPayByBanlance));
		tvPayMoney.setText(String.format(
				getString(R.string.xx_yuan),
				moneyPayByAlipay));
	}

	private void findViews() {
		cvHead = (CircleImageView) findViewById(R.id.person_head);
		tvDName = (TextView) findViewById(R.id.tv_my_doctor_buy_tel_name);
		etReceivePhone = (EditText) findViewById(R.id.etReceivePhone);
		tvServicePrice = (TextView) findViewById(R.id.tvServicePrice);
		cbUseBalance = (CheckBox) findViewById(R.id.cbUseBalance);
		tvBalance = (TextView) findViewById(R.id.tvBalance);
		tvPayMoney = (TextView) findViewById(R.id.tvPayMoney);
		btnConfirmPay = (Button) findViewById(R.id.btnConfirmPay);
		
		gridView = (NoScrollGridView) findViewById(R.id.send_dicuss_gv);
		//多行文本
		etIllDes = (EditText) this.findViewById(R.id.et_ill_description);
		// The adapter wraps the static pathList itself, so changing the list and calling
		// notifyDataSetChanged refreshes the grid.
		picAdapter = new PicShowAdapter(this, pathList);
		// Static state outlives the activity, so the map and grid list are reset and the grid
		// starts with only the add tile.
		tempWebImgUrlMap.clear();
    	pathList.clear();
    	pathList.add(null);
    	gridView.setAdapter(picAdapter);
	}

	private void addListeners() {
		// While a finger is on the description box the parent is told not to intercept, so the box
		// scrolls its own text; up or cancel hands scrolling back. Returning false lets the
		// EditText still handle the event.
		etIllDes.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (v.getId()) {//首先获取当前触摸事件发生的View对象，并判断该对象是否为Editext
				case R.id.et_ill_description:
					v.getParent().requestDisallowInterceptTouchEvent(true);//通知禁止整个屏幕上滑操作
					switch (event.getAction() & MotionEvent.ACTION_MASK) {//获取触摸动作：如果是输入法操作则不通知取消上滑动作，获取event参数，通过event.getAction() & MotionEvent.ACTION_MASK方法获取动作信息
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.getParent()
								.requestDisallowInterceptTouchEvent(false);//触摸结束后继续通知整个屏幕取消输入框的上滑操作
						break;
					}
					break;
				}
				return false;
			}
		});
		cbUseBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updatePayMoneyText(isChecked);
			}
		});
		findViewById(R.id.tv_modify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etReceivePhone.setText("");
			}
		});
		btnConfirmPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submitting mid-upload would send an incomplete URL list, so it is refused.
				if(isUpdateImg){
					toast("正在上传照片,请稍后");
					return;
				}
				receivePhone = etReceivePhone.getText().toString().trim();
				// Checks run in order: phone format, description of at least 10 characters after
				// trimming, profile birthday/name/sex, then emoji; the first failure stops the
				// rest.
				if (!MethodUtils.isPhone(receivePhone)) {
					toast("接听电话号码不符合规则,请重新填写");
				}else if(TextUtils.isEmpty(etIllDes.getText().toString().trim())){
					toast("病情描述少于10个字，请详细描述后再提交");
				}else if(etIllDes.getText().toString().trim().length()<10){
					toast("病情描述少于10个字，请详细描述后再提交");
				} else if (TextUtils.isEmpty(getUser_2().getBirthday())||TextUtils.isEmpty(getUser_2().getName())||TextUtils.isEmpty(getUser_2().getSex())) {
					//个人资料不完整，先去完善
					showCollectionDataDialog();
				}else {
					if (EmojiUtil.containsEmoji(etIllDes.getText().toString().trim())) {
						toast("暂不支持表情输入，请删除后重试");
						return;
					}
					// Missing source keys are forwarded as empty strings.
					HashMap<String, Object> toOtherData = new HashMap<String, Object>();
					toOtherData.put("dname",toMeData.get("dname")==null?"":toMeData.get("dname"));
					toOtherData.put("docIcon",toMeData.get("docIcon")==null?"":toMeData.get("docIcon"));
					toOtherData.put("doctorId",toMeData.get("doctorId")==null?"":toMeData.get("doctorId"));
					toOtherData.put("balance",toMeData.get("balance")==null?"":toMeData.get("balance"));
					toOtherData.put("mprice",toMeData.get("mprice")==null?"":toMeData.get("mprice"));
					toOtherData.put("mid",toMeData.get("mid")==null?"":toMeData.get("mid"));
					// Each entry adds one original and one thumbnail in the same loop step, so
					// both lists line up by index: two photos give "o1,o2" and "t1,t2". Order
					// follows HashMap iteration, not grid order.
					if(tempWebImgUrlMap!=null&&tempWebImgUrlMap.size()>0){
						System.out.println("+++++++++++++++++tempWebImgUrlMap.size()+++++++++++++++++++"+tempWebImgUrlMap.size());
						StringBuilder originalSb = new StringBuilder();
						StringBuilder thumSb = new StringBuilder();
						for(Map.Entry<String, Map<String, String>> entryMap:tempWebImgUrlMap.entrySet()){
							Map<String,String> valueMap = entryMap.getValue();
							for(Map.Entry<String, String> entry:valueMap.entrySet()){
								originalSb.append(entry.getKey()+",");
								thumSb.append(entry.getValue()+",");
							}
						}
						// Each inner map holds exactly one entry, so at least one trailing comma
						// exists to delete here.
						originalSb.deleteCharAt(originalSb.length()-1);
						thumSb.deleteCharAt(thumSb.length()-1);
						toOtherData.put("imageBigUrls",originalSb.toString());
						toOtherData.put("imageThumUrls",thumSb.toString());
					}else{
						toOtherData.put("imageBigUrls","");
						toOtherData.put("imageThumUrls","");
					}
					toOtherData.put("diseaseDesc",etIllDes.getText().toString().trim());
					toOtherData.put("mobile",etReceivePhone.getText().toString().trim());
					Intent intent = new Intent(MyDoctorBuyTelActivity.this,MyPayDetailsActivity.class);
					intent.putExtra("data", toOtherData);
					intent.putExtra("isFromType", 1);
				
					startActivity(intent);
				}
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
		    @Override  
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		    	if(isUpdateImg){
		    		toast("正在加载图片，请稍等");
		    	}else{
			    	 // With pathList [a, b, null], tapping position 2 opens the picker dialog and
			    	 // tapping 0 opens a preview. With five photos plus the null (size 6), the
			    	 // tile matches neither branch and does nothing.
			    	 if(position==pathList.size() -1&&pathList.get(position)==null && pathList.size() !=6){
				        	showImageDialog();
				        } else if(pathList.get(position)!=null || pathList.size() !=6){
						   Intent intent = new Intent(mActivity, ImagePagerActivity.class);
							pathListCopy.clear();
							pathListCopy.addAll(pathList);
							// Drops the trailing placeholder so image_urls holds only real paths
							// and the tapped position still indexes them.
							pathListCopy.remove(pathListCopy.size()-1);
							intent.putExtra("image_urls",   
							pathListCopy);   
							intent.putExtra("image_index",   
							                      position);   
							intent.putExtra("isLocal",   
						                      true);
							startActivity(intent);
						}
		    	}
		    }   
		});  
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				if(isUpdateImg){
		    		toast("正在加载图片，请稍等");
		    	}else{
					// Only real photos can be deleted; the add tile is ignored. Deleting removes
					// the path from all three collections, so its uploaded URLs are no longer
					// submitted.
					if (pathList.get(position) != null) {
						DialogUtils.showDialog(MyDoctorBuyTelActivity.this, "提示", "是否要删除该照片", "确定", "取消", new DialogInterface.OnClickListener() {
	 
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									tempWebImgUrlMap.remove(pathList.get(position));
									mSelectPath.remove(pathList.get(position));
									pathList.remove(position);
									System.out.println("=============pathList.size()===onItemLongClick==============="+pathList.size());
									picAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, null);
					}
		    	}
				// Consuming the long press keeps the item click from also firing.
				return true;
			}
		});
	
	}
	/**请完善您的基本资料*/
	private void showCollectionDataDialog(){
		DialogUtils.showDialog(this,"请完善个人信息", "购买服务之前，您需要先完善您的基本资料，以便医生准确分析您的病情。", "确定", "取消",    
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0,  int arg1) {
				Intent intent = new Intent(MyDoctorBuyTelActivity.this,LoginDataCollection.class);  
				intent.putExtra("beforeBuy", true);
				startActivityForResult(intent, 0);
			}

		},new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0,  int arg1) {
				arg0.dismiss();
			}

		});
	}
	/**
	 * Builds the pay-page parameters: subject is "<dname>--电话咨询服务", fee is mprice, and balance is
	 * "true" or "false" from the checkbox.
	 */
	private void startPayPage() {
		Intent intent = new Intent(this, MyDoctorBuyService.class);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("subject", toMeData.get("dname") + "--" + "电话咨询服务");
		params.put("itemid", (String) toMeData.get("mid"));
		params.put("fee", (String) toMeData.get("mprice"));
		params.put("type", "telecounsel");
		params.put("balance", String.valueOf(cbUseBalance.isChecked()));
		params.put("mobile", receivePhone);
		params.put("doctorId", (String) toMeData.get("doctorId"));
		intent.putExtra("buy_service_pay_page", params);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try{
			Iterator<String> it=pathList.iterator();
			while(it.hasNext()){
				String value=it.next();
				System.out.println("============="+value+"\n");
				if(value==null){
					it.remove();
				}
			}
			pathList.add(null);
			System.out.println("=============pathList.size()===onActivityResult==============="+pathList.size());
			picAdapter.notifyDataSetChanged();
			// The picker was seeded with the current paths, so its result is the whole selection
			// and replaces mSelectPath; updateImg then uploads only new paths.
			if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
				ArrayList<String> tempPathList = data.getStringArrayListExtra("select_result");
				mSelectPath.clear();
				mSelectPath.addAll(tempPathList);
				isUpdateImg = true;
				ProgressDialogUtils.showProgressDialog(this);
				updateImg(mSelectPath);
			} else if (requestCode == REQ_CAMERA && resultCode == RESULT_OK) {
				System.out.println("=============pathList.size()===REQ_CAMERA==============="+pathList.size());
				System.out.println("=============photeImagePath==============="+photeImagePath);
				mSelectPath.add(photeImagePath);
				isUpdateImg = true;
				ProgressDialogUtils.showProgressDialog(this);
				CyclicBarrier barrier = new CyclicBarrier(1);
				new Thread(new UpdateImgRunnable(photeImagePath, barrier)).start();
			}else{
				isUpdateImg = false;
			}
		}catch (Exception e) {
			e.printStackTrace();
			isUpdateImg = false;
		}
	}
	/**
	 * getCount reads imageUrls while getView reads pathList; both are the same list here.
	 */
	class PicShowAdapter extends BaseAdapter {
		private ArrayList<String> imageUrls;
		private Context ctx;
		public PicShowAdapter(Context ctx, List<String> pathList) {
			this.ctx = ctx;
			this.imageUrls = (ArrayList<String>) pathList;
		}

		@Override
		public int getCount() {
			return imageUrls == null ? 0 : imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(ctx, R.layout.item_gridview, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
			// The null cell shows the upload icon only below six entries, so with five photos it
			// stays blank.
			if (pathList.get(position) == null) {
				if(pathList.size() < 6){ 
					imageView.setImageResource(R.drawable.up_pic);
				}
			} else {
				ImageUtils.loadImage(pathList.get(position), 2, imageView, R.drawable.default_pic_pic, R.drawable.default_pic_pic);
			}
			return view;
		}
	}
	
	/**
	 * 上传尚未在列表中的已选图片
	 * @param mSelectPath
	 */
	private void updateImg(ArrayList<String> mSelectPath) {
		// With pathList [a, b, null] and selection [b, c], the placeholder goes, c alone is
		// uploaded, and a's URLs are dropped by the retainAll below. Paths already in the grid are
		// treated as already uploaded.
		ArrayList<String> needUpdateImgList = new ArrayList<String>();
		// Removes the first null only, through the Object overload of remove.
		pathList.remove(null);
		boolean isEqual = false;
		int i;
		for(i = 0; i< mSelectPath.size(); i++){
			int index = i;
			for(int j = 0; j < pathList.size(); j++){
				if(mSelectPath.get(i).equals(pathList.get(j))){
					isEqual = true;
					break;
				}else{
					isEqual = false;
				}
				
			}
			if(!isEqual){
				needUpdateImgList.add(mSelectPath.get(index));
			}
			
		}
		// Removing keys from the key set removes their entries, so deselected photos lose their
		// uploaded URLs.
		tempWebImgUrlMap.keySet().retainAll(mSelectPath);
		// With nothing new to upload, the grid is rebuilt at once and no thread starts.
		if(needUpdateImgList.size() == 0){
			isUpdateImg = false;
			pathList.clear();
			pathList.addAll(mSelectPath);
			pathList.add(null);
			picAdapter.notifyDataSetChanged();
			ProgressDialogUtils.dismissProgressDialog();
			return;
		}
		// One thread per new path, all sharing a barrier sized to their count; each waits until
		// all have finished, then each posts the same grid rebuild.
		CyclicBarrier barrier = new CyclicBarrier(needUpdateImgList.size());
		for(i = 0; i < needUpdateImgList.size(); i++){
			new Thread(new UpdateImgRunnable(needUpdateImgList.get(i), barrier)).start();
		}
	}
	/**
	 * 上传照片子线程
	 */
	private class UpdateImgRunnable implements Runnable{
		private String imgUrl;
		private CyclicBarrier barrier;
		public UpdateImgRunnable(String imgUrl, CyclicBarrier barrier){
			this.imgUrl = imgUrl;
			this.barrier = barrier;
		}
		@Override
		public void run() {
			try {
				// A JSONObject reply must hold originPath and thumbnailPath; a missing key throws
				// JSONException and lands in the catch.
				Object webPathData = UploadUtils.newUploadFile(new File(imgUrl), "https://api.upload.example/healthtree-patient/resource/upload/image.json");
				if(webPathData!=null&&webPathData instanceof JSONObject){
					JSONObject obj = (JSONObject) webPathData;
					String originPath = obj.getString("originPath");
					String thumnailPath = obj.getString("thumbnailPath");
					Map<String, String> map = new HashMap<String, String>();
					map.put(originPath, thumnailPath);
					synchronized (tempWebImgUrlMap) {
						tempWebImgUrlMap.put(imgUrl, map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed path leaves the selection, so it disappears from the grid at the
				// rebuild.
				synchronized (mSelectPath) {
					mSelectPath.remove(imgUrl);
				}
				
			}finally{
				try {
					// Waiting in finally makes a failed upload still count toward the barrier, so
					// the other threads are released.
					barrier.await();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			isUpdateImg = false;
			// The grid list is touched only on the UI thread: it is rebuilt from mSelectPath plus
			// the trailing placeholder.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					pathList.clear();    
					pathList.addAll(mSelectPath);    
					System.out.println("=============pathList.size()===UpdateImgRunnable==============="+pathList.size());
					pathList.add(null);
					picAdapter.notifyDataSetChanged();
					ProgressDialogUtils.dismissProgressDialog();
				}
			});
			
		}

	}
	/** 
	 * 加载本地图片 
	 * @param file 
	 * @return 
	 */  
	public static Bitmap getLoacalBitmap(File file) { 
		Bitmap bitmap = null;
	     try {  
	          FileInputStream fis = new FileInputStream(file);  
	          try {
	              bitmap = BitmapFactory.decodeStream(fis);  
	          } finally {
	              FileUtils.closeQuietly(fis);
	          }
	       } catch (FileNotFoundException e) {  
	           e.printStackTrace();  
	           bitmap= null;
	      } 
	     return bitmap;
	}
    /**
     * 显示选择图片的dialog
     */
    public void showImageDialog() {
    	// No preset camera path, so openCarcme generates one.
    	showImageDialog(null,true);
    }
    /**
     * 显示选择图片的dialog
     * @param photoImagePath：照相上传图片路径
     * @param isCrop:是否剪切
     */
    public void showImageDialog(final String photoImagePath, final boolean isCrop) {

        // List order fixes the item indexes: 0 is the album and 1 is the camera.
        List<String> list = new ArrayList<String>();
        list.add("相册");
        list.add("相机");

        DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
        	// One listener serves both items and buttons. Item clicks pass 0 or 1 and only record
        	// the choice; the button constants are negative, so they never clash with item
        	// indexes.
        	int currentIndex = 0;
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                switch (arg1) {
                    case DialogInterface.BUTTON_POSITIVE:
                        arg0.dismiss();
                        if(currentIndex == 0){//进入相册
                        	Intent intent = new Intent(MyDoctorBuyTelActivity.this, MultiImageSelectorActivity.class);
		            		intent.putExtra("show_camera", false);
		            		intent.putExtra("show_text", false);
		            		// Five photos plus the add tile make up the grid's six cells.
		            		intent.putExtra("max_select_count", 5);
		            		// Removes the trailing placeholder so the picker receives only real
		            		// paths as its preselection; onActivityResult appends it again.
		            		pathList.remove(pathList.size()-1);
		            		intent.putExtra("default_list", pathList);
		            		intent.putExtra("select_count_mode", 1);
		            		startActivityForResult(intent, REQUEST_IMAGE);
                        }else{//去拍照
                        	// The placeholder is removed here too and restored when the camera
                        	// result arrives.
                        	pathList.remove(pathList.size()-1);
                        	System.out.println("======去拍照=========="+pathList.size());
                        	openCarcme(photoImagePath);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        arg0.dismiss();
                        break;
                    case 0://item 选中：相册
                    case 1://item 选中：相机
                    	currentIndex = arg1;
                    	break;
                }
            }
        };
        // Default index 0 matches the listener's initial currentIndex, so confirming without
        // tapping an item opens the album.
        DialogUtils.showSingleChoiceDialog(this, "图片选择", list, 0, listen, listen);
    }

    /**
     * 显示单选Dialog
     * @param activity
     * @param title
     * @param data
     * @param defaultIndex
     * @param onItemLis:ListView监听事件
     * @param onBottomLis：底部按钮监听事件
     * @return
     */
	public static CustomAlertDialog.Builder showSingleChoiceDialog(
			Context activity, String title, List<String> data,
			int defaultIndex, DialogInterface.OnClickListener onItemLis,
			DialogInterface.OnClickListener onBottomLis) {
		// Item clicks go to onItemLis and both buttons share onBottomLis, which tells them apart
		// by the which argument. The dialog is shown before the builder is returned.
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
				activity);
		builder.setTitle(title);
		builder.setSingleChoiceItems(data.toArray(new String[] {}), defaultIndex, onItemLis);
		builder.setPositiveButton("确定", onBottomLis);
		builder.setNegativeButton("取消", onBottomLis);
		builder.show();
		
		return builder;
	}
	private void openCarcme(String path) {
		try{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Without a given path the file is named from the current time in the app's image
			// folder.
			if (path == null || "".equals(path)) {
				path = FileUtils.getImageFilesPath(this)+ System.currentTimeMillis() + ".jpg";
			}
			photeImagePath = path;
			System.out.println("========photeImagePath==========="+photeImagePath);
			File vFile = new File(path);
			// Missing parent folders are created; an existing file is deleted so the camera writes
			// a fresh one.
			if (!vFile.exists()) {
				File vDirPath = vFile.getParentFile();
				vDirPath.mkdirs();
			} else {
				if (vFile.exists()) {
					vFile.delete();
				}
			}
			// A file URI passed as EXTRA_OUTPUT makes the camera write to photeImagePath.
			cameraUri = Uri.fromFile(vFile);
			System.out.println("========cameraUri==========="+cameraUri);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, REQ_CAMERA);
		}catch (Exception e) {
			e.printStackTrace();
			// No result will arrive on failure, so the placeholder removed before the camera
			// opened is restored here.
			pathList.add(null);
			picAdapter.notifyDataSetChanged();
		}
	}

}
