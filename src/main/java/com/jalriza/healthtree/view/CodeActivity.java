/*
 * Hosts a barcode-scanning fragment and turns a scanned or album-picked QR code into a doctor id,
 * then opens DoctorDetailsActivity and finishes. Scan content reaches the ScanCallBack. Content
 * containing WEIXIN is sent whole with type "1". Other content is cut after its last "did=" and
 * sent with type "0". Content with neither shows the illegal-code dialog. getDocId asks the server
 * for "doctorId". Every failure path ends in a toast or dialog that calls reScan, which resets the
 * hint and restarts the fragment. The `type` field is shared between the scan callback and the
 * request's getParam, so it must be set before getDocId runs.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.barcode.BarCodeFragment;
import com.barcode.ScanCallBack;
import com.barcode.ScanResult;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.MyVolley;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.PhotoImageUtils;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.HashMap;
import java.util.Map;

public class CodeActivity extends FragmentActivity {

	/**
	 * Values for the "type" request parameter; the scan callback picks one per scan.
	 */
	private static final String APP_TWO_DIMENSION_CODE = "0";
	private static final String WEIXIN_TWO_DIMENSION_CODE = "1";
	/**
	 * Tested with contains, not as a prefix, so content holding this text anywhere takes the
	 * WEIXIN branch.
	 */
	private static final String WEIXIN = "http://weixin.qq.com";
	private CNavigationBar cnb_titlebar;

	private String type;
	private BarCodeFragment fragment;
	private PhotoImageUtils photoUtils;
	private TextView mTvHint;
	/**
	 * Tag attached to the decrypt request in getDoctorDetails so mTaskCancelLis can cancel it by
	 * name.
	 */
	private static final String TAG_DECODE_DOC_ID = "tag_decode_doc_id";
	/**
	 * The doctor id is everything after the last occurrence. For example, "x?a=1&did=ABC" yields
	 * "ABC", and "x?did=ABC&b=2" yields "ABC&b=2".
	 */
	private static final String FLAG_DOC_ID = "did=";
	private String mStrTitlePrompt;
	private String mStrPromptMsg;
	private String mStrOk;
	private RequestFactory requestFactory;
	/**
	 * Collects doctor fields for AddDoctorVerifyActivity: changeKeyOfDocInfo clears and refills
	 * it, and getDoctorVeriQuestion merges server data into it.
	 */
	private HashMap<String, Object> toOtherData = new HashMap<String, Object>();
	private boolean fromHomePage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing);

		// Must run before any dialog is shown, since showDialog4IllegaQRCode reads these strings.
		initStr();

		fromHomePage = getIntent().getBooleanExtra("fromHomePage", false);

		photoUtils = new PhotoImageUtils(this);
		requestFactory = new RequestFactory(this);

		mTvHint = (TextView) findViewById(R.id.result_textview);
		// Kept in a field because reScan and onActivityResult call back into the same fragment
		// instance.
		fragment = new BarCodeFragment();
		fragment.setScanCallBack(new ScanCallBack() {

			@Override
			public void onSuccess(ScanResult scanResult) {
				// Any exception, such as null content, is only printed; no dialog is shown and the
				// scanner is not restarted.
				try {
					String rawResult = scanResult.content;
					String docId = null;
					if (rawResult.contains(WEIXIN)) {
						type = WEIXIN_TWO_DIMENSION_CODE;
						docId = rawResult;
					} else {
						int indexDocId = rawResult.lastIndexOf(FLAG_DOC_ID);
						if (indexDocId < 0) {// 说明该二维码中不包含 医生Id
							showDialog4IllegaQRCode(mStrPromptMsg);
							return;
						} else {
							type = APP_TWO_DIMENSION_CODE;
							docId = rawResult
									.substring(indexDocId + FLAG_DOC_ID.length());
						}
					}
					// getParam reads the `type` field when the request is built, so it sees the
					// value just chosen above.
					getDocId(docId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String reason) {
				// Only the hint text changes here; the fragment is not restarted from this path.
				mTvHint.setText(R.string.zxing_scan_fail);
			}
		});
		replaceFragment(fragment);
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		cnb_titlebar.setRightTextBackground(getResources().getDrawable(
				R.drawable.shs_no_padding_item_bg_selector));
		// Opens the photo album from the title bar item chosen by these arguments; the picked
		// image comes back through onActivityResult.
		cnb_titlebar.setOnItemclickListner(4, 2, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoUtils.seclectPicFromAlbum();
			}
		});
	}

	/**
	 * Sends the extracted id and current type to the server and expects a map holding "doctorId".
	 * A non-empty id opens the detail screen. An empty or missing id, or a failed result, shows a
	 * toast and rescans. A response that is not a ShsResult does nothing.
	 */
	private void getDocId(final String docId) {
		BaseHttpTask helper = new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> data = (HashMap<String, Object>) result
								.getData();
						// A missing key yields null, which TextUtils.isEmpty treats as empty, so
						// it falls to the retry branch.
						String docId = (String) data.get("doctorId");
						if (!TextUtils.isEmpty(docId)) {
							gotoDocDetailActivity(docId);
						} else {
							Toast.makeText(getApplicationContext(),
									"获取信息失败，请重试", Toast.LENGTH_LONG).show();
							reScan();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								result.getErrmsg(), Toast.LENGTH_LONG)
								.show();
						reScan();
					}
				}

			}

			@Override
			public String getUrl() {
				return "http://api.clinic.example/healthtree-patient/doctor/getDoctorQrcode.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", docId);
				map.put("type", type);
				return map;
			}
		};

		requestFactory.raiseRequest(true, false, helper);

	}

	private void initStr() {
		mStrTitlePrompt = getString(R.string.title_prompt);
		mStrPromptMsg = getString(R.string.zxing_illegal_qr_code);
		mStrOk = getString(R.string.zxing_repeat_to_scan);
	}

	/**
	 * Puts the scanner fragment into R.id.container, replacing whatever is there.
	 */
	private void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.container, fragment);
		transaction.commit();

	}

	/**
	 * Binds the doctor through the relationship endpoint, sending the id as "did". The data is
	 * parsed as an integer; a non-numeric value makes parseInt throw. A positive count sets
	 * RESULT_OK and fetches details. Zero or less sets RESULT_OK, shows a toast and finishes. A
	 * failed result toasts the server message and rescans.
	 */
	private void addDoctor(final String docId) {
		BaseHttpTask helper = new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {

				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						// a positive count means the doctor was newly bound
						if (Integer.parseInt((String) result.getData()) > 0) {
							setResult(Activity.RESULT_OK);
							getDoctorDetails(docId);
						} else {
							Toast.makeText(getApplicationContext(),
									  "该医生已经在您的医生列表中,请不要重复添加", Toast.LENGTH_LONG)
									.show();
							setResult(Activity.RESULT_OK);
							finish();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								result.getErrmsg(), Toast.LENGTH_LONG)
								.show();
						reScan();
					}
				}
			}

			@Override
			public String getUrl() {
				return "http://api.clinic.example/healthtree-patient/doctor/patient/build/relationship/qrcode.json";
			}

			@Override
			public int getHttpId() {
				return 22;
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("did", docId);
				return map;
			}
		};

		requestFactory.raiseRequest(true, false, helper);
	}

	/**
	 * Puts the id both in the URL path and in the "id" parameter. The request is tagged so that
	 * cancelling its dialog runs MyVolley.cancelAll. A successful result carries "ok": true opens
	 * the details screen with "docId", and false shows the server's "msg". Every other outcome
	 * shows the default illegal-code message.
	 */
	private void getDoctorDetails(final String detId4BarCode) {
		BaseHttpTask helper = new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> map = (HashMap<String, Object>) result
								.getData();
						// Unboxing the Boolean throws if "ok" is absent from the map.
						boolean isOk = (Boolean) map.get("ok");

						if (isOk) {// 医生二维码 是 良性
							String docId = (String) map.get("docId");
							gotoDocDetailActivity(docId);
						} else// 医生二维码 有问题
						{
							String msg = (String) map.get("msg");
							// A null msg falls back to mStrPromptMsg inside
							// showDialog4IllegaQRCode.
							showDialog4IllegaQRCode(msg);
						}
					} else {
						showDialog4IllegaQRCode(mStrPromptMsg);
					}
				} else {
					showDialog4IllegaQRCode(mStrPromptMsg);
				}
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", detId4BarCode);
				return map;
			}

			@Override
			public String getUrl() {
				String url = "http://api.clinic.example/healthtree-patient/resource/decryptNoErrCode/%s.json";
				return String.format(url, detId4BarCode);
			}

		};
		requestFactory.raiseRequest(true, helper, TAG_DECODE_DOC_ID,
				mTaskCancelLis);
	}

	/**
	 * An empty id does nothing, so the activity stays open with the scanner in its current state.
	 */
	private void gotoDocDetailActivity(String docId) {
		if (!TextUtils.isEmpty(docId)) {
			Intent intent = new Intent(CodeActivity.this,
					DoctorDetailsActivity.class);
			intent.putExtra("docId", docId);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * The OK button of the illegal-code dialog restarts scanning.
	 */
	DialogInterface.OnClickListener mDialogOKLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			reScan();
		}

	};
	DialogInterface.OnCancelListener mTaskCancelLis = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

			MyVolley.cancelAll(TAG_DECODE_DOC_ID);

		}
	};
	/**
	 * Cancelling the dialog also restarts scanning; dismissing it does nothing extra.
	 */
	DialogUtils.DialogListener mDialogLis = new DialogUtils.DialogListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {

		}

		@Override
		public void onCancel(DialogInterface dialog) {
			reScan();
		}
	};

	private void showDialog4IllegaQRCode(String msg) {
		if (msg == null) {
			msg = mStrPromptMsg;
		}
		// The positive button uses mStrOk and mDialogOKLis; the true flag and mDialogLis set how
		// the dialog is cancelled.
		DialogUtils.showDialog(CodeActivity.this, mStrTitlePrompt, msg,
				mStrOk, null, mDialogOKLis, null, true, mDialogLis);
	}

	/**
	 * Resets the hint text before restarting the fragment so a prior failure message is cleared.
	 */
	private void reScan() {
		mTvHint.setText(R.string.zxing_hint);
		fragment.reScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result goes through photoUtils, and the path it returns is handed
		// straight to the fragment for decoding.
		String imgPath = photoUtils.dealOnActivityResultGetImagePath(
				requestCode, resultCode, data);
		fragment.scanningImage(imgPath);
	}

	/**
	 * Copies server doctor fields under "doc"-prefixed keys. It clears first so values from an
	 * earlier doctor do not remain. "id" is copied without a String cast, so it keeps its original
	 * type.
	 */
	private void changeKeyOfDocInfo(HashMap<String, Object> datas) {
		toOtherData.clear();
		toOtherData.put("docPortrait", (String) datas.get("portrait"));
		toOtherData.put("docName", (String) datas.get("name"));
		toOtherData.put("docProfessionalTitle", (String) datas
				.get("professional"));
		toOtherData.put("docDepartmentDetail", (String) datas
				.get("departmentDetail"));
		toOtherData.put("docHospital", (String) datas.get("hospital"));
		toOtherData.put("docId", datas.get("id"));
		toOtherData.put("docSex", (String) datas.get("sex"));
	}

	/**
	 * Sends toOtherData as the "data" extra; this activity is not finished afterwards.
	 */
	private void jumpToAddDoctorVerifyActivity() {
		LogUtils.showLog(toOtherData.toString());
		Intent i = new Intent(this, AddDoctorVerifyActivity.class);
		i.putExtra("data", toOtherData);
		startActivity(i);
	}

	/**
	 * Fetches the verification question list, with the id placed in the URL path. On success the
	 * returned map is merged into toOtherData, replacing values under equal keys, and the verify
	 * screen opens. On failure nothing happens.
	 */
	private void getDoctorVeriQuestion(final String id) {

		BaseHttpTask helper = new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;

					if (result.isRet()) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> map = (HashMap<String, Object>) result
								.getData();
						toOtherData.putAll(map);
						jumpToAddDoctorVerifyActivity();
					}
				}
			}

			@Override
			public String getUrl() {
				String url = "http://api.clinic.example/healthtree-patient/question/get/list/" + "%s"
						+ ".json";

				String keyWord = id;
				return String.format(url, keyWord);
			}

			@Override
			public int getHttpId() {
				return 21;
			}
		};

		requestFactory.raiseRequest(helper);

	}

}
