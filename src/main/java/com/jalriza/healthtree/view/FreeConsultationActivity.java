/*
 * Collects a free consultation request (description, sex, birth date and up to three photos) and
 * posts it, then opens the chat conversation that the server returns. Each photo picked through
 * PhotoImageUtils arrives in onActivityResult, is added to imgPathList and uploaded on background
 * threads by submitImage. Each successful upload stores its remote URL in imageUrlList under the
 * local path and redraws the thumbnails with setImg. sumbitIfon validates the form, sends the
 * joined URLs with the other fields, and on success starts OnlineChatActivity and finishes. The
 * thumbnail views, picCount and both maps must stay in step, so deletions go through the
 * long-press handler, which updates both maps and then calls setImg.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.PhotoImageUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.toolbox.UploadUtils;
import com.jalriza.healthtree.view.fragment.DoctorDetailsFragment;
import com.jalriza.healthtree.widget.MyDatePicker;
import com.jalriza.widgets.DialogUtils;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FreeConsultationActivity extends BaseActivity implements View.OnClickListener{

	private RadioButton bt_male;
	private RadioButton bt_female;
	/**
	 * Sex code sent to the server: 1 is male, 0 is female, and -1 means not chosen yet, which
	 * blocks submission.
	 */
	private int mSexNo = -1;
	
	private PhotoImageUtils photoUtils;
	private TextView mTakePhoto;
	private ImageView mTakePhotoNew;
	private LinearLayout mTakephoteListView;
	private TextView mSelectAgeBT;
	/**
	 * Number of thumbnails currently drawn; setImg recomputes it, and onClick refuses a fourth
	 * photo once it reaches 3.
	 */
	private int picCount = 0;
	/**
	 * One map per picked photo, each holding only the key "localFilePath"; its order is the order
	 * in which photos were picked.
	 */
	private ArrayList<HashMap<String, String>> imgPathList = new ArrayList<HashMap<String, String>>();
	
	private String mAge = "20";
	private String mAgeType = "岁";
	private String postAge = "";
	
	/**
	 * Remote URL of each uploaded photo, keyed by its local path; only the values are sent, joined
	 * by getUrls.
	 */
	private HashMap<String, String> imageUrlList = new HashMap<String, String>();
	
	private EditText mContentText;
	private Button mSubmitbt;
	
	private RelativeLayout mDefuAddPicViewRl;
	private RelativeLayout mNewAddPicViewRl;
	
	private MyDatePicker datePicker;
	private String from=null;
	/**
	 * Counts successful picks; only the first one swaps the default add-photo area for the compact
	 * add button.
	 */
	private int CUT_VIEW_AMOUNT = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_consult_tation);
		// Passed on unchanged to OnlineChatActivity after a successful submit.
		from=getIntent().getStringExtra(DoctorDetailsFragment.FROM);
		photoUtils = new PhotoImageUtils(FreeConsultationActivity.this);
		postAge = mAge;
		dealLogicBeforeInitView();
		initView();
		dealLogicAfterInitView();
	}
	
	private void dealLogicBeforeInitView() {
		
	}

	private void initView() {
		//具体的界面初始化操作
		try {
			bt_male = (RadioButton)findViewById(R.id.free_weight_male);
			bt_female = (RadioButton)findViewById(R.id.free_weight_female);
			mTakePhoto = (TextView)findViewById(R.id.free_take_photo);
			mTakePhotoNew = (ImageView) findViewById(R.id.add_pic_new_bt);
			mTakephoteListView = (LinearLayout) findViewById(R.id.take_photo_list_view); 
			mSelectAgeBT = (TextView)findViewById(R.id.select_age);
			mSubmitbt = (Button)findViewById(R.id.free_submit_bt);
			mContentText = (EditText)findViewById(R.id.free_text);
			mDefuAddPicViewRl = (RelativeLayout) findViewById(R.id.add_pic_rl_defu);
			mNewAddPicViewRl = (RelativeLayout) findViewById(R.id.add_pic_rl_new);
			// Stops the scrolling parent from taking the touch while the text box is pressed, so a
			// long description can scroll inside it, and releases the parent on ACTION_UP;
			// returning false lets the EditText still handle the event normally.
			mContentText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (v.getId()) {
					case R.id.free_text:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
						}
						break;
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void dealLogicAfterInitView() {
		bt_male.setOnClickListener(this);
		bt_female.setOnClickListener(this);
		mTakePhoto.setOnClickListener(this);
		mSelectAgeBT.setOnClickListener(this);
		mSubmitbt.setOnClickListener(this);
		mTakePhotoNew.setOnClickListener(this);
		
		// Pre-selects sex from the stored user, "1" as male and "0" as female; any other value
		// leaves mSexNo at -1, so the user must pick one.
		if(getUser_2().getSex().equals("1")) {
			bt_male.setChecked(true); 
			mSexNo = 1;
		} else if(getUser_2().getSex().equals("0")) {
			bt_female.setChecked(true);
			mSexNo = 0;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.free_take_photo:
		case R.id.add_pic_new_bt:
			// picCount only counts photos that are already uploaded and drawn, so pending uploads
			// are not counted toward the limit of 3.
			if(picCount < 3) {
				//弹出窗口选择
				photoUtils.showImageDialog();
			} else {
				toast("最多只能选择3张图片！");
			}
			break;
		case R.id.free_weight_male:
			mSexNo = 1;
			break;
		case R.id.free_weight_female:
			mSexNo = 0;
			break;
		case R.id.select_age:
			// The picker is built once and reused; its listener writes the chosen date into the
			// same TextView that sumbitIfon later reads as the birthday.
			if(datePicker==null){
				datePicker = new MyDatePicker(FreeConsultationActivity.this);
				datePicker.setDateChangeListener(new MyDatePicker.OnDateChangeListener() {
					@Override
					public void onDateChange(int year, int month, int day) {
						StringBuilder result=new StringBuilder();
						result.append(year).append("-");
						// Pads month and day to two digits, so month 5 and day 3 become "05" and
						// "03", while month 11 stays "11".
						if(month<=9){
							result.append("0");
						}
						result.append(month).append("-");
						if(day<=9){
							result.append("0");
						}
						result.append(day);
						mSelectAgeBT.setText(result.toString());
					}
				});
			}
			datePicker.showAtLocation((View) findViewById(R.id.cnb_titlebar), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.free_submit_bt:
			sumbitIfon();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts one upload thread for every entry in imgPathList, not only the newest one, and
	 * handles each result back on the UI thread. A null or "0" result is treated as a failure. A
	 * success overwrites the URL stored for that local path and rebuilds the thumbnails.
	 */
	private void submitImage() {
		if(imgPathList.size() > 0) {
			ProgressDialogUtils.showProgressDialog(this);
			for(int i = 0;i<imgPathList.size();i++) {
				final String localPath = imgPathList.get(i).get("localFilePath");
				new Thread() {
					public void run() {
						String url = null;
						try {
							url = UploadUtils.uploadFile(new File(localPath), "https://api.medapp.example/healthtree-patient/resource/uploadimg.json");
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Copied into a final local so the UI-thread Runnable can read the
							// result, which may still be null if the upload threw.
							final String uploadedUrl = url;
							runOnUiThread(new Runnable() {
								public void run() {
									ProgressDialogUtils.dismissProgressDialog();
									if(uploadedUrl == null || "0".equals(uploadedUrl)) {
										toast("上次图片失败,请重新操作");
									} else {
										imageUrlList.put(localPath, uploadedUrl);
										setImg();
									}
								};
							});
						}
					};
				}.start();
			}
			
		} else {
			return;
		}
	}
	

	/**
	 * The checks run in this order and stop at the first failure: description of at least 15
	 * characters, a chosen sex, then a non-empty birthday text. The button stays disabled while
	 * the request runs, so repeated taps cannot send duplicates.
	 */
	private void sumbitIfon() {
		final String content = mContentText.getText().toString();
		final String birthday = mSelectAgeBT.getText().toString();
		if(MethodUtils.isStringNull(content) || content.length()<15){
			toast("问题描述少于15字，请详细描述后再提交");
			mContentText.requestFocus();
			return;
		}
		if(mSexNo == -1){
			toast("请选择性别");
			return;
		}
		if(MethodUtils.isStringNull(birthday)){
			toast("请选择出生日期");
			return;
		}
		mSubmitbt.setEnabled(false);
		
		requestFactory.httpUpload(true,new BaseHttpTask(){
			@Override
			public void onResponse(Object shs) {
				ShsResult result=(ShsResult) shs;
				if(result.isRet()){
					HashMap<String,Object> row=(HashMap<String, Object>) result.getData();
					// Reads the conversation id from the response, falling back to "" if it is
					// missing.
					String gId=MethodUtils.getValueFormMap("targetId", "", row);
					Intent intent=new Intent(FreeConsultationActivity.this,OnlineChatActivity.class);
					HashMap<String,Object> data=new HashMap<String, Object>();
					data.put("isfromFree", "yes");
					data.put("FromType", "2");
					data.put("tId", gId);
					intent.putExtra("data", data);
					intent.putExtra("isFreeConsult", true);
					Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
							.appendPath("conversation").appendPath(RongIMClient.ConversationType.GROUP.getName().toLowerCase())
							.appendQueryParameter("targetId", gId)
							.appendQueryParameter("title", getString(R.string.free_consult))
							.build();
					intent.setData(uri); 
					intent.putExtra(DoctorDetailsFragment.FROM, from);
					startActivity(intent);
					FreeConsultationActivity.this.finish();
				}
				// Also runs after a failed result, so the user can correct the input and retry;
				// onError does the same for network errors.
				mSubmitbt.setEnabled(true);
			};
			
			@Override
			public void onError(VolleyError error) {
				mSubmitbt.setEnabled(true);
				super.onError(error);
			}
			
			public Map<String, ?> getParam() {
				HashMap<String, Object> row=new HashMap<String, Object>();
				row.put("content", content);
				// Only photos whose upload has already succeeded are included; failed or
				// still-running uploads are left out.
				row.put("imageUrls", getUrls(imageUrlList));
				row.put("sex", mSexNo);
				row.put("birthday", birthday);
				return row;
			};
			
			@Override
			public String getUrl() {
				return "http://api.medapp.example/healthtree-patient/problem/addQuestion.json";
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// An empty path means nothing usable came back (cancel or an unrelated request), and then
		// nothing changes.
		String localFilePath = photoUtils.dealOnActivityResultGetImagePath(requestCode,resultCode,intent);
		HashMap<String, String> data = new HashMap<String, String>();
		if(!TextUtils.isEmpty(localFilePath)) { 
			CUT_VIEW_AMOUNT++;
			if(CUT_VIEW_AMOUNT == 1){
				mDefuAddPicViewRl.setVisibility(View.GONE);
				mNewAddPicViewRl.setVisibility(View.VISIBLE);
			}
			data.put("localFilePath", localFilePath);
			imgPathList.add(data);
			submitImage();//上传选择的照片
		}
	}
	
	private void setImg() {
		// Rebuilds the whole strip from imgPathList each time, so the drawn rows and picCount
		// always match the current list.
		mTakephoteListView.removeAllViews();
		if(imgPathList.size() == 0) {
			mTakephoteListView.setVisibility(View.GONE);
		} else {
			mTakephoteListView.setVisibility(View.VISIBLE);
		}
		picCount = 0;
		for(int i = 0 ;i < imgPathList.size();i++) {
			final HashMap<String, String> data = imgPathList.get(i);
			View view = View.inflate(this, R.layout.free_consult_add_pic_item, null);
			ImageView iv = (ImageView) view.findViewById(R.id.ivAttach);
			ImageUtils.loadImage(data.get("localFilePath"), 2, iv, null);
			//单击查看图片
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FreeConsultationActivity.this,ImageShowActivity.class);
					intent.putExtra("imgPath", data.get("localFilePath"));
					startActivity(intent);
				}
			});
			//长按删除图片
			iv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {

					final String path = data.get("localFilePath");
					DialogUtils.showDialogWithDialog(mActivity,"提示",
							"是否要删除该附件","确定","取消", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removes every entry with the confirmed path from both maps;
									// when none remain, the default add-photo area is shown again
									// before the redraw.
									for(int ii = 0;ii < imgPathList.size();ii++){
										if(path != null && path.equals(imgPathList.get(ii).get("localFilePath"))){
											imgPathList.remove(ii);
											imageUrlList.remove(path);
										}
									}
									if(imgPathList.size()<1){
										mDefuAddPicViewRl.setVisibility(View.VISIBLE);
										mNewAddPicViewRl.setVisibility(View.GONE);
									}
									setImg();
								}
								
							}, null);
					return true;
				}
			});
			mTakephoteListView.addView(view);
			picCount++;
		}
	}
	
	//获得以逗号分割的图片地址
	private String getUrls(HashMap<String, String> urls) {
		String resultUrl = "";
		if(urls == null || urls.size() <= 0) {
			return resultUrl;
		} else {
			StringBuilder strUrl = new StringBuilder();
			for(Map.Entry<String, String> path : urls.entrySet()) {
				strUrl.append(path.getValue());
				strUrl.append(",");
			}
			resultUrl = strUrl.deleteCharAt(strUrl.length()-1).toString();
		}
		return resultUrl;
		
	}

}
