/*
 * Shows the details of one telephone consultation order passed in as a serialized map under the
 * "data" extra, and lets the patient cancel it, rate the doctor or view attached images. onCreate
 * binds the views once, then initViewData copies the map into the doctor card, text fields and
 * image grid, and changeStatusTo shows the buttons that fit the numeric order status. For statuses
 * 3 to 5 it asks the server for the doctor's service packages and appends a BuyGuide row for each,
 * opening a purchase screen on tap. onNewIntent reuses the bound views: it swaps the map, drops
 * any old BuyGuide, then fills the screen again.
 */
package com.jalriza.healthtree.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DpUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.BuyGuide;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.ConDetailDocInfo;
import com.jalriza.healthtree.widget.NoScrollGridView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TelConsultationDetailsActivity extends BaseActivity{
	
	private CNavigationBar cnb_titlebar;
	private LinearLayout llContent;
	private BuyGuide buyGuide;
	private ConDetailDocInfo docInfo;
	private Button btnGiveUp, btnEvaluation, btnBookingOtherTime, bookingOtherTime, btnRequestRefund, requestRefund;
	private TextView tvContactPhone, tvSpeakTime, tvServiceCharge, tvServiceStatus, tvOrderName, tvOrderGender, tvOrderIll, tvOrderNo, tvUpdateTime;
	private FrameLayout flRefundButtons;
	private LinearLayout llBookingOtherOrRequestRefund, llGiveUp;
	private LinearLayout bottomMargin;
	/**
	 * Reused map of doctor fields handed to the doctor info card; each refresh overwrites the same
	 * five keys, so values from an earlier order are replaced.
	 */
	private HashMap<String,Object> toOtherData = new HashMap<String, Object>();
	/**
	 * Order data for the shown consultation; every value read from it is cast to String, so
	 * numeric fields such as "status" or "price" must arrive as strings.
	 */
	private HashMap<String,Object> toMeData;
	private NoScrollGridView ngImg;
	/**
	 * Full-size and thumbnail image URLs, split from comma-joined strings; the grid shows
	 * thumbnails and a tap opens the full-size list at the same position, so both lists must list
	 * images in the same order.
	 */
	private String[] imgBigUrls,imgThumUrls;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the map nothing can be shown, so the activity logs and closes before any layout
		// is inflated.
		toMeData = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
		if(toMeData==null){
			LogUtils.showLog("this activity need a param typed with HashMap<String,String>.");
			finish();
			return;
		}else{
			LogUtils.showLog(toMeData.toString());
		}
		// Views must be found before initViewData and addListener, which both use the fields that
		// findViews sets.
		setContentView(R.layout.tel_consultation_details);
		findViews();
		initViewData();
		addListener();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in line with the order now shown.
		setIntent(intent);
		toMeData = (HashMap<String, Object>) intent.getSerializableExtra("data");
		// The old buy guide is removed first, because a status of 3 to 5 in the new order adds a
		// fresh one to the same container.
		removeBuyGuide();
		initViewData();
		addListener();
	}

	private void initViewData() {
		toOtherData.put("docName", (String)toMeData.get("tcDoctorName"));
		toOtherData.put("docPortrait", (String)toMeData.get("tcDoctorPortrait"));
		toOtherData.put("docProfessionalTitle", (String)toMeData.get("tcDoctorProfessionalTitle"));
		toOtherData.put("docDepartmentDetail", (String)toMeData.get("tcDoctorDepartmentDetail"));
		toOtherData.put("docHospital", (String)toMeData.get("tcDHospitalPT"));
		docInfo.setDoctor(toOtherData);
		tvSpeakTime.setText((String)toMeData.get("tcStartTime"));
		tvContactPhone.setText((String)toMeData.get("tcPateintPhone"));
		// The price string is put into a format resource, e.g. "50" gives the localized "50 yuan"
		// text.
		tvServiceCharge.setText(String.format(getString(R.string.xx_yuan), (String)toMeData.get("price")));
		// Throws if "status" is missing or not an integer string; the parsed value picks which
		// action buttons appear.
		int status = Integer.parseInt((String)toMeData.get("status"));
		changeStatusTo(status);
		tvOrderName.setText((String)toMeData.get("pName"));
		// Sex code "1" shows 男 (male); any other value, including a missing one, shows 女 (female).
		tvOrderGender.setText("1".equals((String)toMeData.get("pSex"))?"男":"女");
		tvOrderIll.setText((String)toMeData.get("addition"));
		tvOrderNo.setText((String)toMeData.get("tcTradeNo"));
		tvUpdateTime.setText((String)toMeData.get("tcOrderTime"));
		String imageBigUrl = (String) toMeData.get("imageBigUrls");
		String imageThumUrl = (String) toMeData.get("imageThumUrls");
		// Images are shown only when both URL strings are non-empty; otherwise the grid gets an
		// empty adapter so images from a previous order disappear.
		if(!TextUtils.isEmpty(imageBigUrl) && !TextUtils.isEmpty(imageThumUrl)){
			imgBigUrls = imageBigUrl.split(",");
			imgThumUrls = imageThumUrl.split(",");
			PicShowAdapter adapter = new PicShowAdapter(this, imgThumUrls);
			ngImg.setAdapter(adapter);
		}else{
			imgBigUrls = null;
			imgThumUrls = null;
			ngImg.setAdapter(new PicShowAdapter(this, null));
		}
	}
	
	/**
	 * Grid adapter over thumbnail URLs; a null array yields zero items, so getItem and getView are
	 * never called with it.
	 */
	class PicShowAdapter extends BaseAdapter {
		private Context ctx;
		private String[] imageUrls;

		public PicShowAdapter(Context ctx, String[] pathList) {
			this.ctx = ctx;
			imageUrls = pathList;
		}

		@Override
		public int getCount() {
			return imageUrls==null?0:imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return imageUrls[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on every call and convertView is ignored, so each cell
			// is built from scratch.
			View view = View.inflate(ctx, R.layout.item_gridview, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
			// The stored path is turned into a loadable URL first; the same placeholder drawable
			// is passed for both image slots.
			ImageUtils.loadImage(ImageUtils.getImgUrl(imageUrls[position]), 1, imageView, R.drawable.default_pic_pic, R.drawable.default_pic_pic);
			return view;
		}
	}
	
	/**
	 * Sets the status label from the telStatus lookup keyed by the status as a string, then shows
	 * the cancel row, the booking or refund row, or neither.
	 */
	private void changeStatusTo(int status) {
		tvServiceStatus.setText(ConstantsValue.telStatus.get(status+""));
		switch (status) {
		case 0:
			llBookingOtherOrRequestRefund.setVisibility(View.GONE);
			llGiveUp.setVisibility(View.VISIBLE);
			btnEvaluation.setVisibility(View.GONE);
			break;
		case 1:
			llBookingOtherOrRequestRefund.setVisibility(View.GONE);
			llGiveUp.setVisibility(View.VISIBLE);
			btnEvaluation.setVisibility(View.GONE);
			// An order is cancellable only while its appointment is at least two hours away;
			// closer or already past appointments disable the cancel button.
			if(isInTwoHours((String)toMeData.get("tcDate"))){
				btnGiveUp.setEnabled(false);
			}else{
				btnGiveUp.setEnabled(true);
			}
			break;
		case 2:
			llBookingOtherOrRequestRefund.setVisibility(View.VISIBLE);
			llGiveUp.setVisibility(View.GONE);
			btnEvaluation.setVisibility(View.GONE);
			break;
		// Statuses 3, 4 and 5 hide every action row and instead load the doctor's purchasable
		// services below the details.
		case 3:
			llBookingOtherOrRequestRefund.setVisibility(View.GONE);
			llGiveUp.setVisibility(View.GONE);
			btnEvaluation.setVisibility(View.GONE);
			loadBuyGuide();
			break;
		case 4:
			llBookingOtherOrRequestRefund.setVisibility(View.GONE);
			llGiveUp.setVisibility(View.GONE);
			btnEvaluation.setVisibility(View.GONE);
			loadBuyGuide();
			break;
		case 5:
			llBookingOtherOrRequestRefund.setVisibility(View.GONE);
			llGiveUp.setVisibility(View.GONE);
			btnEvaluation.setVisibility(View.GONE);
			loadBuyGuide();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true when the given time is before now plus two hours, which also covers times
	 * already past; a null or unparsable time returns false.
	 */
	private boolean isInTwoHours(String time){
		boolean flag = false;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(time==null){
			return false;
		}
		try {
			Date date = sf.parse(time);
			Date now = new Date();
			// Two hours in milliseconds: 60 × 60 × 2 × 1000 = 7,200,000.
			long l = 60 * 60 * 2 * 1000L;
			// Example: an appointment 90 minutes ahead lies 5,400,000 ms after now, below now +
			// 7,200,000, so the result is true.
			if((now.getTime()+l)>date.getTime()){
				flag = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Wires the button clicks and the image grid taps; called again after onNewIntent so the
	 * handlers read the current order map.
	 */
	private void addListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnGiveUp:
					// Sends status "3" for this consultation id; on success the screen closes with
					// RESULT_OK.
					changeStatus((String)toMeData.get("tcId"),"3");//取消服务
					break;
				case R.id.btnEvaluation:
					// The rating screen is opened by class name with the doctor id and the trade
					// number as the order id.
					HashMap<String, String> order = new HashMap<String, String>();
					order.put("docId", (String) toMeData.get("doctorId"));
					order.put("orderId", (String) toMeData.get("tcTradeNo"));
					startActivity("EvaluationActivity", order);//去评价
					break;
				default:
					break;
				}
			}
		};
		btnGiveUp.setOnClickListener(listener);
		btnEvaluation.setOnClickListener(listener);
		btnBookingOtherTime.setOnClickListener(listener);
		btnRequestRefund.setOnClickListener(listener);
		ngImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity, ImagePagerActivity.class);
				ArrayList<String> urls = new ArrayList<String>();
				// Every full-size path becomes a loadable URL, and the tapped position becomes the
				// starting page in the pager.
				for(String url:imgBigUrls){
					urls.add(ImageUtils.getImgUrl(url));
				}
				// image url list
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				startActivity(intent);
			}
		});
	}

	/**
	 * Binds the layout views to fields; the refund and booking buttons are found here but no
	 * action is attached to them in addListener.
	 */
	private void findViews() {
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		llContent = (LinearLayout) findViewById(R.id.llContent);
		docInfo = (ConDetailDocInfo) findViewById(R.id.docInfo);
		tvContactPhone = (TextView) findViewById(R.id.tvContactPhone);
		tvSpeakTime = (TextView) findViewById(R.id.tvSpeakTime);
		tvServiceCharge = (TextView) findViewById(R.id.tvServiceCharge);
		tvServiceStatus = (TextView) findViewById(R.id.tvServiceStatus);
		
		btnEvaluation = (Button) findViewById(R.id.btnEvaluation);
		
		llBookingOtherOrRequestRefund = (LinearLayout) findViewById(R.id.llBookingOtherOrRequestRefund);
		btnBookingOtherTime = (Button) findViewById(R.id.btnBookingOtherTime);
		btnRequestRefund = (Button) findViewById(R.id.btnRequestRefund);
		
		llGiveUp = (LinearLayout) findViewById(R.id.llGiveUp);
		btnGiveUp = (Button) findViewById(R.id.btnGiveUp);
		
		tvOrderName = (TextView) findViewById(R.id.tvOrderName);
		tvOrderGender = (TextView) findViewById(R.id.tvOrderGender);
		tvOrderIll = (TextView) findViewById(R.id.tvOrderIll);
		tvOrderNo = (TextView) findViewById(R.id.tvOrderNo);
		tvUpdateTime = (TextView) findViewById(R.id.tvUpdateTime);
		ngImg = (NoScrollGridView) findViewById(R.id.ngImg);
	}
	
	/**
	 * Starts an activity by simple class name, resolved as the app package plus ".view." plus that
	 * name, e.g. "Foo" becomes "<package>.view.Foo".
	 */
	private void startActivityForResult(String className,int requestCode){
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(
				getPackageName(),
				new StringBuilder(String.valueOf(getPackageName())).append(".view.").append(className).toString());
		intent.setComponent(comp);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 修改状态
	 */
	private void changeStatus(final String id,final String status) {
		// Posts the status change; the path carries the id and then the new status.
		final BaseHttpTask task = new BaseHttpTask() {
			
			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				// Only a successful result shows a toast, sets RESULT_OK and finishes; a failed
				// result leaves the screen open with no message.
				if(result.isRet()){
					toast("取消成功");
					setResult(RESULT_OK);
					finish();
				}
			}
			
			@Override
			public String getUrl() {
				return String.format("https://api.clinic-service.example/healthtree-patient/telecounsel/status/change/%s/%s.json",id,status);
			}
		};
		requestFactory.raiseRequest(true, task);
	}
	
	/**
	 * Fetches the doctor's service packages and builds one BuyGuide row per known type, in the
	 * fixed order 3 (remote), 2 (online), 0 (telephone), 1 (outpatient), then appends it plus a
	 * 30dp spacer to the content.
	 */
	private void loadBuyGuide() {
		final BaseHttpTask task = new BaseHttpTask() {
			
			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult){
					ShsResult result = (ShsResult) shs;
					if(result.isRet()){
						Object data = result.getData();
						// Any payload that is not a list is ignored, so no guide is added.
						if(data instanceof List){
							ArrayList<HashMap<String, String>> services = (ArrayList<HashMap<String, String>>) result.getData();
							// An empty list returns before the guide is created, so removeBuyGuide
							// later finds nothing to remove.
							if(services.size()==0){
								return;
							}
							// Services keyed by their numeric type; if two entries share a type,
							// the later one wins.
							HashMap<Integer,Object> canBuyService = new HashMap<Integer, Object>(); 
							int index = 0;
							buyGuide = new BuyGuide(TelConsultationDetailsActivity.this);
							for(HashMap<String, String> data1 : services){
								int type = Integer.parseInt(data1.get("type"));
								canBuyService.put(type, data1);
							}
							// Row numbers come from index, which only grows for types present, so
							// rows stay 1, 2, … with no gaps; e.g. only types 0 and 1 give
							// telephone row 1 and outpatient row 2.
							if(canBuyService.containsKey(3)) {
								buyGuide.setIconResource(++index, R.drawable.online_icon);
								buyGuide.setText(index, getString(R.string.remote_service));
								HashMap<String,String> canBuy = (HashMap<String, String>) canBuyService.get(3);
								// A positive purchase count shows "already purchased" and leaves
								// the row without a click handler.
								if(Integer.parseInt(canBuy.get("countBuy"))>0) {
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								} else {
									String p = canBuy.get("price");
									// The price stays -1 when it isn't a plain integer, e.g.
									// "12.5", which keeps the "￥12.5/unit" label instead of the
									// free label.
									int pv = -1;
									try{
										pv = Integer.valueOf(p);
									}
									catch(Exception e){
										e.printStackTrace();
									}
									String price = "￥"+p+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									// A price of exactly 0 shows 免费 (free) with the unit, e.g. "0"
									// gives "免费/" plus the unit text.
									if(pv==0) {
										price = "免费"+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									}
									buyGuide.setPrompt(index, price);
									// Copied into a final local so the click handler can read this
									// service after the loop.
									final HashMap<String,String> map = canBuy;
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(TelConsultationDetailsActivity.this, MyDoctorBuyRemoteActivity.class);
											intent.putExtra("doctor_service_id", Integer.parseInt(map.get("id")));
											startActivity(intent);
										}
									});
								}
							}
							//在线
							if(canBuyService.containsKey(2)) {
								buyGuide.setIconResource(++index, R.drawable.online_icon);
								buyGuide.setText(index, getString(R.string.online_service));
								HashMap<String,String> canBuy = (HashMap<String, String>) canBuyService.get(2);
								if(Integer.parseInt(canBuy.get("countBuy"))>0) {
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								} else {
									String p = canBuy.get("price");
									int pv = -1;
									try{
										pv = Integer.valueOf(p);
									}
									catch(Exception e){
										e.printStackTrace();
									}
									String price = "￥"+p+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									if(pv==0) {
										price = "免费"+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									}
									buyGuide.setPrompt(index, price);
									final HashMap<String,String> map = canBuy;
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											buyService(MyDoctorBuyOnlineActivity.class, map);
										}
									});
								}
							}
							if(canBuyService.containsKey(0)) {
								buyGuide.setIconResource(++index, R.drawable.tel_icon);
								buyGuide.setText(index, getString(R.string.tel_service));
								HashMap<String,String> canBuy = (HashMap<String, String>) canBuyService.get(0);
								if(Integer.parseInt(canBuy.get("countBuy"))>0) {
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								} else {
									String p = canBuy.get("price");
									int pv = -1;
									try{
										pv = Integer.valueOf(p);
									}
									catch(Exception e){
										e.printStackTrace();
									}
									String price = "￥"+p+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									if(pv==0) {
										price = "免费"+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									}
									buyGuide.setPrompt(index, price);
									final HashMap<String,String> map = canBuy;
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// The telephone purchase screen keeps its picked
											// images and paths in static fields, so they are
											// cleared before it opens to avoid carrying over an
											// earlier selection.
											MyDoctorBuyTelActivity.pathList.clear();
											MyDoctorBuyTelActivity.mSelectPath.clear();
											MyDoctorBuyTelActivity.photeImagePath = null;
											MyDoctorBuyTelActivity.tempWebImgUrlMap.clear();
											buyService(MyDoctorBuyTelActivity.class, map);
										}
									});
								}
							}
							if(canBuyService.containsKey(1)) {
								buyGuide.setIconResource(++index, R.drawable.outpatient_icon);
								buyGuide.setText(index, getString(R.string.outpatient_service));
								HashMap<String,String> canBuy = (HashMap<String, String>) canBuyService.get(1);
								if(Integer.parseInt(canBuy.get("countBuy"))>0) {
									buyGuide.setPrompt(index, getString(R.string.already_purchase));
								} else {
									String p = canBuy.get("price");
									int pv = -1;
									try{
										pv = Integer.valueOf(p);
									}
									catch(Exception e){
										e.printStackTrace();
									}
									String price = "￥"+p+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									if(pv==0) {
										price = "免费"+"/"+MethodUtils.getUnit(canBuy.get("unit"));
									}
									buyGuide.setPrompt(index, price);
									final HashMap<String,String> map = canBuy;
									buyGuide.setViewOnClickListener(index, new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											buyService(MyDoctorBuyOutpatientActivity.class, map);
										}
									});
								}
							}
							// Lets the rows inside the guide take focus before the guide itself.
							buyGuide.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
							llContent.addView(buyGuide);
							// An empty 30dp spacer added after the guide; it is tracked so
							// removeBuyGuide can take it out together with the guide.
							bottomMargin = new LinearLayout(TelConsultationDetailsActivity.this);
							LinearLayout.LayoutParams bottomLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpUtils.dip2px(TelConsultationDetailsActivity.this, 30.0F));
							llContent.addView(bottomMargin, bottomLP);
						}
					}
				}
			}
			
			@Override
			public String getUrl() {
					// The package list is requested by the doctor id from the order map.
					return "https://api.clinic-service.example/healthtree-patient/meal/get/list/" + toMeData.get("doctorId") + ".json";
			}
		};
		requestFactory.raiseRequest(true, task);
	}
	
	/** 购买这次咨询的医生的服务 */
	private void buyService(Class<?> buyActivity, HashMap<String, String> service) {
		// Passes this consultation's doctor name, id and portrait with the chosen service, and -1
		// as the last argument.
		startBuyService(buyActivity, (String) toMeData.get("tcDoctorName"), (String) toMeData.get("doctorId"),
				(String) toMeData.get("tcDoctorPortrait"), service, -1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Replaces the guide: removes any current one and reloads only when the cancel row is hidden.
	 */
	private void addBuyGuide(){
		removeBuyGuide();
		if(llGiveUp.getVisibility()==View.GONE){
			loadBuyGuide();
		}
	}

	private void removeBuyGuide() {
		if(buyGuide!=null){
			llContent.removeView(buyGuide);
			buyGuide = null;
			// The spacer is removed only while a guide exists, since both are added together in
			// loadBuyGuide.
			if(bottomMargin!=null){
				llContent.removeView(bottomMargin);
				bottomMargin = null;
			}
		}
	}
	
}
