/*
 * Collects the patient's gender, age and message, plus a phone number or one photo depending on
 * the consultation type, and uploads them to complete a bought consultation. onCreate reads the
 * "buy_success" map and an optional existing consultation from the Intent, binds the rows,
 * prefills them, and only then attaches the shared click listener. The dialogs write into the
 * gender, age, leaveMessage and mobile fields, and the camera or gallery result sets
 * currentSelectedImagePath and currentSelectedBitmap. submitQuestion reads all of these when it
 * builds the upload parameters. On success, a telereference purchase opens the chat screen, and an
 * appointment_diagnosis purchase either returns RESULT_OK or fetches and opens the consultation
 * details.
 */
package com.jalriza.healthtree.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.OutpatientConsultation;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.DpUtils;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.ImageResizeUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtil;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.healthtree.widget.CLayoutTwoTextNext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyDoctorSubmitQuestionActivity extends BaseActivity{
	
	/**
	 * Purchase data from the Intent; the code reads "type", "conId", "doctorId" and "doctorName"
	 * from it, and submitQuestion adds the chat keys to this same map before forwarding it.
	 */
	private HashMap<String, String> params;
	private CLayoutTwoTextNext clttn_setup_gender;
	private CLayoutTwoTextNext clttn_setup_age;
	private CLayoutTwoTextNext clttn_setup_leaveMssage;
	private CLayoutTwoTextNext clttn_setup_updatePhoto;
	private ImageButton ibSubmitQuestion;
	private CLayoutTwoTextNext clttn_setup_phone;
	/**
	 * The four values below stay null until a dialog or the prefill sets them, and getParam sends
	 * only the non-null ones.
	 */
	private String gender;
	private String age;
	private String leaveMessage;
	private String mobile;
	private static final int DIALOG_AGE = 1;
	private static final int DIALOG_MESSAGE = 2;
	private static final int DIALOG_PHONE = 3;
	private static final String TAG = "MyDoctorSubmitQuestionActivity";
	private Bitmap cropBitmap,currentSelectedBitmap;
	/**
	 * currentSelectedImagePath is the image to upload; imageCopyPath is set only when this screen
	 * wrote a compressed copy, so only that file is ever deleted here.
	 */
	private String currentSelectedImagePath, cropPath, imageCopyPath;
	private ImageResizeUtils imageResizeUtils;
	private OutpatientConsultation outpatientConsultation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		params = (HashMap<String, String>) getIntent().getSerializableExtra("buy_success");
		outpatientConsultation = (OutpatientConsultation) getIntent().getSerializableExtra("consultation");
		setContentView(R.layout.buy_remote_success);
		imageResizeUtils = new ImageResizeUtils(this);
		// Screen size is kept as the bound for compressing large picked images in
		// onActivityResult.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		LogUtils.showLog("screenHeight : " + screenHeight + "screenWidth : " + screenWidth);
		// findViews must run before initViewData and addListener, because both dereference the row
		// fields it assigns.
		findViews();
		initViewData();
		addListener();
	}

	private void initViewData() {
		if(params != null){
			// "type" must be present in the map, since equals is called on it directly.
			if(params.get("type").equals("appointment_diagnosis")){
				clttn_setup_phone.setVisibility(View.VISIBLE);
				clttn_setup_updatePhoto.setVisibility(View.GONE);
			}else if(params.get("type").equals("telereference")){
				clttn_setup_phone.setVisibility(View.GONE);
				clttn_setup_updatePhoto.setVisibility(View.VISIBLE);
			}
		}
		// An existing consultation hides the phone row even for appointment_diagnosis and prefills
		// the other rows; this runs after the type check, so it wins.
		if(outpatientConsultation != null){
			clttn_setup_phone.setVisibility(View.GONE);
			if(!TextUtils.isEmpty(outpatientConsultation.getPatientGender())){
				// Stored code "0" maps to the first dialog option and any other code to the
				// second, matching the items in showGenderChoiceDialog and the reverse mapping in
				// getParam.
				gender = outpatientConsultation.getPatientGender().equals("0") ? "女" : "男";
				clttn_setup_gender.setRightText(gender);
			}
			if(!TextUtils.isEmpty(outpatientConsultation.getPatientAge())){
				age = outpatientConsultation.getPatientAge();
				clttn_setup_age.setRightText(age);
			}
			if(!TextUtils.isEmpty(outpatientConsultation.getPatientDescription())){
				leaveMessage = outpatientConsultation.getPatientDescription();
				clttn_setup_leaveMssage.setRightText(leaveMessage);
			}
		}
	}
	private void findViews() {
		clttn_setup_gender = (CLayoutTwoTextNext) findViewById(R.id.clttn_setup_name);
		clttn_setup_age = (CLayoutTwoTextNext) findViewById(R.id.clttn_setup_age);
		clttn_setup_leaveMssage = (CLayoutTwoTextNext) findViewById(R.id.clttn_setup_leaveMssage);
		clttn_setup_updatePhoto = (CLayoutTwoTextNext) findViewById(R.id.clttn_setup_updatePhoto);
		ibSubmitQuestion = (ImageButton) findViewById(R.id.ibSubmitQuestion);
		clttn_setup_phone = (CLayoutTwoTextNext) findViewById(R.id.clttn_setup_phone);
	}

	private int screenHeight;
	private int screenWidth;

	private void addListener() {
		clttn_setup_gender.setOnClickListener(listener);
		clttn_setup_age.setOnClickListener(listener);
		clttn_setup_leaveMssage.setOnClickListener(listener);
		clttn_setup_updatePhoto.setOnClickListener(listener);
		clttn_setup_phone.setOnClickListener(listener);
		ibSubmitQuestion.setOnClickListener(listener);
	}
	
	/**
	 * One listener serves every row and dispatches on the view id. The gender row's id is
	 * clttn_setup_name.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.clttn_setup_name:
				showGenderChoiceDialog();
				break;
			case R.id.clttn_setup_age:
				showInputDialog(DIALOG_AGE);
				break;
			case R.id.clttn_setup_phone:
				showInputDialog(DIALOG_PHONE);
				break;
			case R.id.clttn_setup_leaveMssage:
				showInputDialog(DIALOG_MESSAGE);
				break;
			case R.id.clttn_setup_updatePhoto:
				showUploadPathChoiceDialog();
				break;
			case R.id.ibSubmitQuestion:
				submitQuestion();
				break;
			}
		}
	};
	
	private void showGenderChoiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] items = { "女", "男" };
		// -1 leaves no option checked; otherwise the index of the current gender is preselected.
		int checkButton = -1;
		if (!TextUtils.isEmpty(gender)) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(gender)) {
					checkButton = i;
				}
			}
		}
		// Picking an option closes the dialog at once, and the choice is stored in both the row
		// text and the field.
		builder.setSingleChoiceItems(items, checkButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				clttn_setup_gender.setRightText(items[arg1]);
				gender = items[arg1];
			}
		}).show();
	}
	
	/**
	 * Builds one EditText dialog whose input type, length limit and initial text depend on type,
	 * and on confirm validates and stores the text in the matching field.
	 */
	private void showInputDialog(final int type) {
		String title = null;
		View view = View.inflate(this, R.layout.dialog_edittext, null);
		final EditText et = (EditText) view.findViewById(R.id.dialog_et);
		switch (type) {
		case DIALOG_AGE:
			title = "请输入年龄";
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The length filter caps age at 3 characters; the phone and message cases cap at 11
			// and 100.
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
			et.setSingleLine(true);
			et.setText(age);
			break;
		case DIALOG_MESSAGE:
			title = "请输入留言";
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setSingleLine(false);
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
			et.setText(leaveMessage);
			break;
		
		case DIALOG_PHONE:
			title = "请输入手机号码";
			et.setInputType(InputType.TYPE_CLASS_PHONE);
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
			et.setSingleLine(true);
			et.setText(mobile);
			break;
		}
		// Blank or whitespace-only input is ignored. An invalid age or phone shows a toast and
		// keeps the previous value.
		DialogUtils.showDialog(this, title, view, "确定", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = et.getText().toString();
				if(!"".equals(text.trim())){
					switch (type) {
					case DIALOG_AGE:
						if (MethodUtils.isAge(text)) {
							clttn_setup_age.setRightText(text);
							age = text;
						} else {
							toast("请输入合法的年龄");
						}
						break;
					case DIALOG_MESSAGE:
						clttn_setup_leaveMssage.setRightText(text);
						leaveMessage = text;
						break;
					case DIALOG_PHONE:
						if (MethodUtils.isPhone(text)) {
							clttn_setup_phone.setRightText(text);
							mobile = text;
						} else {
							toast("请输入合法的手机号码");
						}
						break;
					}	
				}
			}
		});
	}
	
	/**
	 * Only telereference requires gender, age and message; appointment_diagnosis submits with
	 * whatever has been set.
	 */
	private void submitQuestion() {
		final String conType = params.get("type");
		if (conType.equals("telereference") && (gender == null || age == null || leaveMessage == null)) {
			Toast.makeText(this, "性别,年龄,留言为必填项", Toast.LENGTH_SHORT).show();
		} else {
			// The phone is read from the row's displayed text, which may be a placeholder that
			// getParam filters out.
			final String phone = clttn_setup_phone.getRightText();
			requestFactory.httpUpload(true, new BaseHttpTask() {
				
				@Override
				public void onResponse(Object shs) {
					if (shs instanceof ShsResult) {
						ShsResult result = (ShsResult) shs;
						if (result.isRet()) {
							if (conType.equals("telereference")) {
								Intent intent = new Intent(MyDoctorSubmitQuestionActivity.this, OnlineChatActivity.class);
								// The chat screen reads its partner and consultation from these
								// keys, so they are copied from the purchase keys under the names
								// it expects.
								params.put("oppositeId", params.get("doctorId"));
								params.put("id", params.get("conId"));
								params.put("oppositeName", params.get("doctorName"));
								params.put("fromType", "4");

								Object ob = result.getData();
								if(ob instanceof Map){
									@SuppressWarnings("unchecked")
									HashMap<String,String> row = (HashMap<String, String>) ob;
									String id1 = MethodUtils.getValueFormMap(row, "msgIdText", "");
									String id2 = MethodUtils.getValueFormMap(row, "msgIdImg", "");
									// Join the sent message ids, dropping the separator when one of them is empty
									String id = id1 +"," + id2;
									// For example "12" and "" give "12," and become "12"; "" and
									// "34" give ",34" and become "34"; both empty gives "," and
									// ends as an empty sendList.
									if(!id.trim().equals("")){
										if(id.startsWith(",")){
											id = id2;
										}
										if(id.endsWith(",")){
											id = id1;
										}
										params.put("sendList", id);
									}
								}
								
								intent.putExtra("data", params);
								// REQ_OTHER makes onActivityResult pass the chat result back to
								// this screen's caller and finish.
								startActivityForResult(intent, REQ_OTHER);
							} else if (conType.equals("appointment_diagnosis")) {
								// When the screen was opened with a consultation, returning
								// RESULT_OK is enough; otherwise the details are fetched and
								// shown.
								if (outpatientConsultation != null) {
									setResult(RESULT_OK);
									finish();
								} else {
									getOutpatientConDetails(params.get("conId"));
								}
							}
						}
					}
				}

				@Override
				public String getUrl() {
					// The endpoint depends on the purchase type: one commit URL for telereference,
					// another for everything else.
					return conType.equals("telereference") ? "https://api.doctor-app.example/healthtree-patient/meal/commitTFMeal.json" : "https://api.doctor-app.example/healthtree-patient/meal/commitADMeal.json";
				}

				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					SharedPreferencesHelper shared = SharedPreferencesHelper.getInstance(MyDoctorSubmitQuestionActivity.this);
					// The token and client id come from shared preferences, with an empty string
					// as the default.
					headers.put("shstoken", "" + shared.get("shstoken", ""));
					headers.put("client", "" + shared.get("client", ""));
					return headers;
				}

				@Override
				public Map<String, ? extends Object> getParam() {
					// Named params_1 so it does not hide the outer params map, which is still read
					// for conId and doctorId.
					HashMap<String, Object> params_1 = new HashMap<String, Object>();
					
					params_1.put("mealTypeId", params.get("conId"));
					LogUtil.showLog("conType", conType);
					if (conType.equals("telereference")) {
						params_1.put("doctorId", params.get("doctorId"));
						if(currentSelectedImagePath != null){
							params_1.put("file", new File(currentSelectedImagePath));
							// attachInfo holds "width|height" of the resized 80dp preview bitmap,
							// not the full image that is uploaded.
							params_1.put("attachInfo", currentSelectedBitmap.getWidth() + "|" + currentSelectedBitmap.getHeight());
						}
					} else if (conType.equals("appointment_diagnosis")){
						// The phone is skipped when it is empty or equals the row's unset
						// placeholder text.
						if(!TextUtils.isEmpty(phone) && !phone.equals("未设置"))
							params_1.put("mobile", phone);
					}
					
					if(gender != null)
						params_1.put("sex", gender.equals("女") ? "0" : "1");
					if(age != null)
						params_1.put("age", age);
					if(leaveMessage != null)
						params_1.put("addition", leaveMessage);
					return params_1;
				}
			});
		}
	}
	
	/**
	 * Loads the consultation by id, copies the response map into a new OutpatientConsultation, and
	 * opens the details screen with it.
	 */
	private void getOutpatientConDetails(final String conId) {
		requestFactory.raiseRequest(this, new BaseHttpTask() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						HashMap<String, String> map = (HashMap<String, String>) result.getData();
						OutpatientConsultation outpatientConsultation = new OutpatientConsultation();
						outpatientConsultation.setId(conId);
						outpatientConsultation.getDoctor().setId(map.get("doctorId"));
						outpatientConsultation.getDoctor().setName(map.get("opcName"));
						outpatientConsultation.getDoctor().setHospital(map.get("opcHospital"));
						outpatientConsultation.getDoctor().setBigDepartment(map.get("opcDepartment"));
						outpatientConsultation.getDoctor().setSmallDepartment(map.get("opcDepartmentDetail"));
						outpatientConsultation.getDoctor().setPhoto(map.get("opcPortrait"));
						outpatientConsultation.getDoctor().setProfessionalTitle(map.get("opcDoctorProfessionalTitle"));
						outpatientConsultation.setPatientGender(map.get("sex"));
						outpatientConsultation.setPatientMobile(map.get("opcMobile"));
						outpatientConsultation.setPatientDescription(map.get("opcLeaveMsg"));
						outpatientConsultation.setStatus(map.get("opcStatus"));
						outpatientConsultation.setPatientAge(map.get("age"));
						String date = map.get("opcDate");
						// Start and end times are stored as the shared date plus a space plus each
						// time string.
						outpatientConsultation.setStartTime(date + " " + map.get("opcStartTime"));
						outpatientConsultation.setEndTime(date + " " + map.get("opcEndTime"));
						Intent intent = new Intent(MyDoctorSubmitQuestionActivity.this, OutpatientConsultationDetailsActivity.class);
						intent.putExtra("consultation", outpatientConsultation);
						startActivityForResult(intent, MyDoctorSubmitQuestionActivity.REQ_OTHER);
						// finish runs right after the launch, so this screen closes instead of
						// waiting for the REQ_OTHER result.
						finish();
					}
				}
			}

			@Override
			public String getUrl() {
				return String.format("https://api.doctor-app.example/healthtree-patient/appointment/diagnosis/get/detail/%s.json", conId);
			}
		});
	}
	
	/**
	 * Recycles only a live bitmap, so it is harmless to call with null or with a bitmap that is
	 * already recycled.
	 */
	private void destoryBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from the chat or details screen are forwarded unchanged, and this screen closes
		// whatever the result code.
		if (REQ_OTHER == requestCode) {
			setResult(resultCode);
			finish();
		} else if (resultCode == RESULT_OK) {
			// The gallery result is a content Uri, which is resolved to a file path before sizing.
			if (REQ_CHOOSE == requestCode && resultCode == RESULT_OK) {
				Uri uri = data.getData();
				currentSelectedImagePath = imageResizeUtils.getBitmapPathFormUri(uri);
			} else if (400 == requestCode && resultCode == RESULT_OK) {
				Log.i(TAG, "mCameraImagePath---" + mCameraImagePath);
				afterOpenCamera();
				currentSelectedImagePath = cropPath;
			}
			// The previous copy path is kept so that its file can be deleted once the new
			// selection is in place.
			String oldCopyPath = imageCopyPath;
			try {
				// Images larger than 100 KB are compressed into a temporary copy
				if(new File(currentSelectedImagePath).length() > 100 * 1024){
					// For example, a 300 KB image is 307200 bytes, which is more than 102400, so
					// it is compressed within the screen size into a new file named after the
					// current time.
					imageCopyPath = FileUtils.getImageFilesPath(this) + System.currentTimeMillis() + ".jpg";
					imageResizeUtils.compressBitmap(currentSelectedImagePath, imageCopyPath, screenWidth, screenHeight, false);
					currentSelectedImagePath = imageCopyPath;
				}else{
					imageCopyPath = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The old preview is recycled only after the row shows the new one, so the view never
			// holds a recycled bitmap.
			Bitmap oldBitmap = currentSelectedBitmap;
			currentSelectedBitmap = imageResizeUtils.getResizeImage(currentSelectedImagePath, DpUtils.dip2px(this, 80), DpUtils.dip2px(this, 80));
			
			clttn_setup_updatePhoto.setRightImg(currentSelectedBitmap);
			destoryBitmap(oldBitmap);
			deleteDestFile(oldCopyPath);
		}else{
			Log.i(TAG, "2222222");
		}
	}
	
	/**
	 * REQ_CAMERA is declared with the others, but the camera branch in onActivityResult checks for
	 * 400.
	 */
	private final static int REQ_OTHER = 255, REQ_CHOOSE = 254, REQ_CAMERA = 253;
	/**
	 * Static, so the camera output path set by getImageFromCamera is shared by all instances of
	 * this screen.
	 */
	private static String mCameraImagePath;
	public static String imagePath;
		
	protected void getImageFromCamera() {
		mCameraImagePath = ImageUtils.takePicture(this);
	}
	private void afterOpenCamera() {
		// Scales the captured photo to the window size and saves it to the crop directory;
		// cropPath is then read as the selection.
		cropBitmap = ImageUtils.shsDealPic(mCameraImagePath, WindowHelper.getInstance(mActivity).getWindowWidth(), WindowHelper.getInstance(mActivity).getWindowHeight());
		cropPath = ImageUtils.savePhotoToSDCard(cropBitmap, ImageUtils.SD_CROP_IMAGE_PATH, null);
	}
	protected final void showUploadPathChoiceDialog() {
		final String[] selectPicTypeStr = { "相机", "相册" };
		// Index 0 opens the camera after a storage check, and index 1 opens a gallery picker
		// through a chooser.
		new AlertDialog.Builder(this).setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (checkSDcard()) {
						getImageFromCamera();
					} else {
						showToastAtCenter("SD卡不存在,请插入SD卡后,再使用此功能");
					}
					break;
				case 1:
					Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
					String IMAGE_UNSPECIFIED = "image/jpg;image/png";
					innerIntent.setType(IMAGE_UNSPECIFIED);
					Intent wrapperIntent = Intent.createChooser(innerIntent, null);
					startActivityForResult(wrapperIntent, REQ_CHOOSE);
					break;
				default:
					break;
				}
			}
		}).show();
	}
	
	/**
	 * Returns true only when external storage is mounted, and shows its own toast otherwise.
	 */
	public final boolean checkSDcard() {
		boolean flag = false;
		String str = Environment.getExternalStorageState();
		if (str.equals(android.os.Environment.MEDIA_MOUNTED)) {
			flag = true;
		} else {
			Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the preview and removes any compressed copy this screen created; picked or
		// captured source files are left in place.
		destoryBitmap(currentSelectedBitmap);
		deleteDestFile(imageCopyPath);
	}
	/**
	 * A null path is skipped, and a failed delete is only printed.
	 */
	private void deleteDestFile(final String path){
		if (path != null) {
			try {
				new File(path).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
