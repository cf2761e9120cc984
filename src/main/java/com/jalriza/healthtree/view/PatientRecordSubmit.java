/*
 * Shows a patient's medical record (name, date, text and picture or voice attachments) and saves
 * it to the server, in one of two modes fixed at start. With no "caseId" in the incoming "data"
 * map, attachments are queued in imgPathList and drawn by setImg; saveHealthRecordsFirst creates
 * the case, then uploads each queued file with the returned id, and upLoadOver counts the finished
 * uploads before leaving. With a "caseId", each new file is uploaded at once, added to
 * appendixList and redrawn by updateAttachments, and saveHealthRecords sends the record with the
 * joined appendix ids. A local SQLite table, attach_sound, maps voice appendix ids to local files
 * so a recording is downloaded at most once.
 */
package com.jalriza.healthtree.view;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.HealthRecordSQLiteOpenHelper;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.PhotoImageUtils;
import com.jalriza.healthtree.toolbox.VoiceHandleAmrUtils;
import com.jalriza.healthtree.toolbox.VoiceHandleAmrUtils.VoiceListener;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.widgets.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PatientRecordSubmit extends BaseActivity implements
		OnClickListener {
	private TextView tvPatientName;
	private TextView tvPatientTime;
	private TextView tvPatientNext;
	private LinearLayout llPatientPic;
	private LinearLayout llPatientSound;
	private LinearLayout llPatientNext;
	private LinearLayout llButtonGroup;
	private LinearLayout llSelectDate;
	private LinearLayout viewParent;
	private Button btnAddPic;
	private Button btnAddSound;
	private EditText etpatientContent;
	private CNavigationBar titleBar;
	/**
	 * Map passed in as the "data" extra; read for caseId, caseType, name, caseDate, ctime,
	 * content, dpid, appendixList and isFromRecordList, and written with "caseId" after a
	 * successful saveHealthRecords so later uploads reuse it.
	 */
	private HashMap<String, Object> toMeData;
	private PhotoImageUtils photoUtils;
	private VoiceHandleAmrUtils utils;
	/**
	 * Counts from the last redraw of the attachment rows; every redraw resets them to zero and
	 * recounts, and they cap pictures at three and voice recordings at one.
	 */
	private int picCount = 0;
	private int soundCount = 0;
	/**
	 * Successful uploads in new-record mode; upLoadOver compares it with the size of imgPathList.
	 */
	private int appenedCount = 0;
	private HealthRecordSQLiteOpenHelper helper;
	/**
	 * True when opened from the record list; it hides the link to the login screen and, after a
	 * finished upload, makes upLoadOver close this screen instead of opening login.
	 */
	private boolean isFromRecordList;
	/**
	 * Set once in initViewData to whether the map lacked "caseId" and not reassigned afterwards,
	 * so new-record mode stays on even after a caseId is later stored in toMeData.
	 */
	private Boolean isFirstBui = false;
	/**
	 * Parsed case date; stays null when there is none or parsing fails.
	 */
	private Date time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_record_submit);
		photoUtils = new PhotoImageUtils(this);
		toMeData = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"data");
		if (toMeData != null) {
			Log.i("sb", toMeData.toString());
		} else {
			// Without the data map there is nothing to show, so the activity closes and returns
			// before any view lookup.
			finish();
			return;
		}
		// The order matters: init sets isFromRecordList, which findview reads, and initViewData
		// and addListener need the views that findview looks up.
		init();
		findview();
		initViewData();
		addListener();
	}

	/**
	 * Attachments already on the server for an existing record; each map holds type, appendixId
	 * and filePath, plus "location" for pictures or "second" for voice, and its ids go into every
	 * save request.
	 */
	private ArrayList<HashMap<String, Object>> appendixList = new ArrayList<HashMap<String, Object>>();

	private void init() {
		isFromRecordList = (Boolean) toMeData.get("isFromRecordList");
	}

	private void initViewData() {
		// The record counts as new exactly when no case id came in.
		isFirstBui = !toMeData.containsKey("caseId");
		// A caseType other than "2" makes the screen read-only: the buttons and the save action
		// are hidden and the date row stops taking clicks; a missing caseType leaves it editable.
		if (toMeData.containsKey("caseType")
				&& !"2".equals(toMeData.get("caseType"))) {
			llButtonGroup.setVisibility(View.GONE);
			titleBar.getTvRight().setVisibility(View.GONE);
			llSelectDate.setEnabled(false);
			llSelectDate.setFocusable(false);
		}

		tvPatientName.setText("姓名:" + (String) toMeData.get("name"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The stored date carries a time of day; an empty caseDate falls back to ctime, and the
		// text is shortened to its year-month-day part when it parses, or shown unchanged when it
		// does not.
		if (toMeData.containsKey("caseDate")) {
			String timeData = (String) toMeData.get("caseDate");
			if (TextUtils.isEmpty(timeData)
					&& toMeData.containsKey("ctime")) {
				timeData = (String) toMeData.get("ctime");
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				time = sdf2.parse(timeData);

			} catch (ParseException e) {

				e.printStackTrace();
			}
			if (time != null) {
				timeData = sdf.format(time);
			}
			tvPatientTime.setText(timeData);
		} else {
			// New records default to today's date.
			Calendar c = Calendar.getInstance();
			tvPatientTime.setText(sdf.format(c.getTime()));
		}

		if (toMeData.containsKey("content")) {
			etpatientContent.setText((String) toMeData.get("content"));
		}
		// The helper must exist before constructAppendixList, which queries it for cached voice
		// files.
		helper = new HealthRecordSQLiteOpenHelper(this);
		constructAppendixList();
		updateAttachments();
	}

	private void addListener() {
		titleBar.getTvRight().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation and path differ by entry point: from the record list, a new record
				// needs 10 to 1000 characters and goes through saveHealthRecordsFirst only when
				// attachments are queued, else saveHealthRecords(null), which closes on success;
				// from elsewhere any non-empty text goes through saveHealthRecordsFirst.
				String content = etpatientContent.getText().toString().trim();
				if (isFromRecordList) {
					if (isFirstBui && content.length() < 10) {
						toast("病历描述不能少于10个字");
					} else if (isFirstBui && content.length() > 1000) {
						toast("病例描述不能超过1000个字");
					} else if (isFirstBui && imgPathList.size() > 0) {
						saveHealthRecordsFirst(imgPathList);
					} else {
						saveHealthRecords(null);
					}
				} else {
					if (TextUtils.isEmpty(etpatientContent.getText().toString()
							.trim())) {
						toast("病历描述不能为空");
					} else {
						saveHealthRecordsFirst(imgPathList);
					}
				}
			}
		});
		// The recorder writes into the voice files folder and is driven through the add-sound
		// button and the parent layout.
		utils = new VoiceHandleAmrUtils(this, FileUtils.getVoiceFilesPath(this),
				btnAddSound, viewParent);
		utils.setVoiceListener(new VoiceListener() {
			// 录音完毕时执行的方法
			@Override
			public void voiceCompleted(int lenth, Uri uri) {
				// A recording without a file path is dropped.
				if (uri == null || uri.getPath() == null) {
					return;
				}
				String seconds = lenth + "";
				String filePath = uri.getPath();

				// The flag is true when the recorded file exists on disk; only then is it uploaded
				// or queued.
				Boolean isEmpty = new File(filePath).exists();

				// An existing record uploads the recording at once under its case id; soundCount
				// from the last redraw limits it to one recording.
				if (toMeData.containsKey("caseId")) {
					if (soundCount < 1) {
						if (isEmpty) {
							uploadVoiceFile(seconds, filePath,
									(String) toMeData.get("caseId"));
						}
					} else {
						toast("只能上传一个声音附件吆~");
					}
				} else { // 第一次进来新建时

					// A new record only queues the recording as a type "2" entry; it is uploaded
					// after the case is created.
					if (soundCount < 1) {
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("type", "2");
						data.put("seconds", seconds);
						data.put("filePath", filePath);
						if (isEmpty) {
							imgPathList.add(data);
							setImg();
						}
					} else {
						toast("只能上传一个声音附件吆~");
					}
				}
			}
		});
		tvPatientNext.setOnClickListener(this);
		btnAddPic.setOnClickListener(this);
		btnAddSound.setOnClickListener(this);
		llSelectDate.setOnClickListener(this);
	}

	/** 通过ID找到View */
	private void findview() {
		viewParent = (LinearLayout) findViewById(R.id.ll_parent);
		titleBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		tvPatientName = (TextView) findViewById(R.id.tv_record_patient_name);
		tvPatientTime = (TextView) findViewById(R.id.tv_record_patient_time);
		tvPatientNext = (TextView) findViewById(R.id.tv_record_line);
		// Draws the link text underlined.
		tvPatientNext.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		etpatientContent = (EditText) findViewById(R.id.et_record_patient_content);
		llPatientPic = (LinearLayout) findViewById(R.id.ll_record_patient_pci);
		llPatientSound = (LinearLayout) findViewById(R.id.ll_record_patient_sound);
		btnAddPic = (Button) findViewById(R.id.btn_record_pic);
		btnAddSound = (Button) findViewById(R.id.btn_record_sound);
		llPatientNext = (LinearLayout) findViewById(R.id.ll_record_line);
		llButtonGroup = (LinearLayout) findViewById(R.id.ll_button_group);
		llSelectDate = (LinearLayout) findViewById(R.id.ll_select_date);
		// 判断是第几次进来
		if (isFromRecordList) {
			llPatientNext.setVisibility(View.GONE);
		}
	}

	/**
	 * Files queued for a record not yet created: type "1" entries carry localFilePath, type "2"
	 * entries carry seconds and filePath.
	 */
	private ArrayList<HashMap<String, String>> imgPathList = new ArrayList<HashMap<String, String>>();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The picker answers through onActivityResult with the SELECT_DATE request code and a
		// "selectDate" extra.
		case R.id.ll_select_date:
			Intent intent = new Intent(this, MediaSelectDate.class);
			startActivityForResult(intent, SELECT_DATE);
			break;

		case R.id.tv_record_line:
			runMainView();
			break;
		case R.id.btn_record_pic:
			// picCount comes from the last redraw, so a fourth picture is refused.
			if (picCount < 3) {
				photoUtils.showImageDialog();
			} else {
				toast("只能上传三张图片附件吆~");
			}
			break;
		}
	}

	/**
	 * Request code that tells the date picker's result apart from the photo results handled by
	 * photoUtils.
	 */
	private int SELECT_DATE = 111;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_DATE) {
			if (resultCode == RESULT_OK) {
				String text = data.getStringExtra("selectDate");
				tvPatientTime.setText(text);
			}
		} else {
			// Any other request code is handed to photoUtils, which yields the chosen image path
			// or an empty value when there is none.
			String localFilePath = photoUtils.dealOnActivityResultGetImagePath(
					requestCode, resultCode, data);
			HashMap<String, String> data1 = new HashMap<String, String>();

			if (!TextUtils.isEmpty(localFilePath)) {
				data1.put("localFilePath", localFilePath);
				data1.put("type", "1");
				// A new record queues the picture; an existing record is saved again first and the
				// picture is uploaded with the case id the save returns.
				if (isFirstBui) { // 需要新建一个病历的情况下
					imgPathList.add(data1);
					setImg();
				} else {
					saveHealthRecords(data1);
				}
			}
		}
	}

	/**
	 * Saves the record; with data null it closes on success, otherwise it stores the returned case
	 * id in toMeData and uploads the one attachment in data by its type.
	 */
	private void saveHealthRecords(final HashMap<String, String> data) {
		// The save action stays disabled while the request runs so it cannot be sent twice, and is
		// enabled again on any response or error.
		titleBar.getTvRight().setEnabled(false);
		requestFactory.raiseRequest(this, new BaseHttpTask() {

			@Override
			public void onResponse(Object result_) {
				if (result_ instanceof ShsResult) {
					ShsResult result = (ShsResult) result_;
					if (result.isRet()) {
						toast("保存病历成功");
						setResult(RESULT_OK);

						if (data == null) {
							finish();
							return;
						} else {
							Log.i("sb", result.getData().toString());
							// On success the server's data is the case id.
							String caseId = (String) result.getData();
							toMeData.put("caseId", caseId);

							if (data != null && data.get("type").equals("2")) {
								uploadVoiceFile(data.get("seconds"),
										data.get("filePath"), caseId);
							} else if (data != null
									&& data.get("type").equals("1")) {
								uploadPicFile(data.get("localFilePath"), caseId);
							}
						}
					}
				}
				titleBar.getTvRight().setEnabled(true);
			}

			@Override
			public void onError(VolleyError error) {
				titleBar.getTvRight().setEnabled(true);
				super.onError(error);
			}

			@Override
			public String getUrl() {
				return "https://api.patient-service.example/healthtree-patient/patient/member/v2/case/case/save.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (toMeData.containsKey("caseId")) {
					params.put("caseId", toMeData.get("caseId"));
				}
				if (toMeData.containsKey("dpid")) {
					params.put("dpid", toMeData.get("dpid"));
				}
				params.put("content", etpatientContent.getText().toString());
				params.put("caseDate", tvPatientTime.getText().toString());
				// Each request gets a fresh random client id.
				params.put("clientid", UUID.randomUUID().toString());

				// Joins the ids with commas and drops the last one, so ids a and b give "a,b"; an
				// empty list sends an empty string.
				StringBuilder sb = new StringBuilder();
				for (HashMap<String, Object> map : appendixList) {
					sb.append((String) map.get("appendixId")).append(",");
				}
				if (appendixList.size() != 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				params.put("appendixIds", sb.toString());
				params.put("caseType", "2");
				return params;
			}
		});

	}

	private void uploadVoiceFile(final String seconds, final String filePath,
			final String caseId) {
		// Multipart upload: the File under "file" carries the recording, with its length in
		// seconds.
		requestFactory.httpUpload(this, true, true, new BaseHttpTask() {

			@Override
			public void onResponse(Object result_) {
				if (result_ instanceof ShsResult) {
					ShsResult result = (ShsResult) result_;
					if (result.isRet()) {
						// New-record uploads only count toward upLoadOver; an existing record adds
						// the attachment to the screen at once.
						if (isFirstBui) {
							upLoadOver();
						} else {
							String appendixId = ((HashMap<String, String>) result
									.getData()).get("appendixId");

							HashMap<String, Object> one = new HashMap<String, Object>();
							one.put("filePath", filePath);
							one.put("second", seconds);
							one.put("type", "2");
							one.put("appendixId", appendixId);

							// Remembers which local file belongs to this appendix id so playback
							// can skip the download.
							ContentValues contentValues = new ContentValues();
							contentValues.put("attach_id", appendixId);
							contentValues.put("local_file", filePath);
							insertDatabaseOneLocalAttach(contentValues);
							appendixList.add(one);
							updateAttachments();
						}
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.patient-service.example/healthtree-patient/patient/member/v2/case/appendix/save.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The case id in toMeData wins; in new-record mode it is absent there and the id
				// from the save response is used.
				params.put(
						"caseId",
						TextUtils.isEmpty((String) toMeData.get("caseId")) ? caseId
								: (String) toMeData.get("caseId"));
				params.put("type", "2");
				params.put("second", seconds);
				params.put("clientid", UUID.randomUUID().toString());
				params.put("file", new File(filePath));
				return params;
			}
		});
	}

	// 上传图片文件
	private void uploadPicFile(final String localFilePath, final String caseId) {
		requestFactory.httpUpload(true, new BaseHttpTask() {

			@Override
			public void onResponse(Object result_) {
				if (result_ instanceof ShsResult) {
					ShsResult result = (ShsResult) result_;
					if (result.isRet()) {
						if (isFirstBui) {
							upLoadOver();
						} else {
							HashMap<String, String> data = (HashMap<String, String>) result
									.getData();

							HashMap<String, Object> one = new HashMap<String, Object>();
							one.put("filePath", localFilePath);
							one.put("location", "local");
							one.put("type", "1");
							one.put("appendixId", data.get("appendixId"));

							appendixList.add(one);
							updateAttachments();
						}
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.patient-service.example/healthtree-patient/patient/member/v2/case/appendix/save.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put(
						"caseId",
						TextUtils.isEmpty((String) toMeData.get("caseId")) ? caseId
								: (String) toMeData.get("caseId"));
				params.put("type", "1");
				params.put("clientid", UUID.randomUUID().toString());
				params.put("file", new File(localFilePath));
				return params;
			}

		});
	}

	@SuppressWarnings("unchecked")
	private void constructAppendixList() {
		appendixList.clear();
		if (toMeData.containsKey("appendixList")) {
			ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) toMeData
					.get("appendixList");
			for (int i = 0, listLength = list.size(); i < listLength; i++) {
				HashMap<String, Object> one = new HashMap<String, Object>();
				HashMap<String, Object> oneData = list.get(i);
				String type = (String) oneData.get("type");
				one.put("type", type);
				if (type.equals("2")) {
					String localFilePath = queryDatabaseForLocalFilePath((String) oneData
							.get("appendixId"));
					if (localFilePath == null) {
						localFilePath = (String) oneData.get("filePath");
					}
					one.put("filePath", localFilePath);
					one.put("second", (String) oneData.get("second"));
				} else if (type.equals("1")) {
					one.put("filePath", (String) oneData.get("filePath"));
					one.put("location", "net");
				}

				one.put("appendixId", (String) oneData.get("appendixId"));
				appendixList.add(one);
			}
		}
	}

	/**
	 * Looks up the attach_sound row for one appendix id and returns its local_file, or null when
	 * there is no row or the file no longer exists, so the caller can fall back to the server
	 * path.
	 */
	private String queryDatabaseForLocalFilePath(String attachId) {
		String localFilePath = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("attach_sound", null, "attach_id=?",
				new String[] { attachId }, null, null, null);
		if (cursor.moveToFirst()) {
			localFilePath = cursor.getString(cursor.getColumnIndex("local_file"));
		}
		cursor.close();
		// The database handle is closed after each lookup.
		db.close();
		if (localFilePath != null && !new File(localFilePath).exists()) {
			localFilePath = null;
		}
		return localFilePath;
	}

	/**
	 * Redraws both attachment rows from appendixList and recounts picCount and soundCount.
	 */
	private void updateAttachments() {
		picCount = 0;
		soundCount = 0;
		llPatientPic.removeAllViews();
		llPatientSound.removeAllViews();
		for (HashMap<String, Object> attachment : appendixList) {
			// Each row's listeners use a copy of its entry, so a later change to the entry, such
			// as a new filePath after download, reaches them only through another redraw.
			final HashMap<String, Object> data = new HashMap<String, Object>();
			data.putAll(attachment);
			View view;
			switch (Integer.parseInt((String) data.get("type"))) {
			case 1:
				view = View.inflate(this,
						R.layout.activity_edit_medical_record_attachment_picture,
						null);
				ImageView iv = (ImageView) view.findViewById(R.id.ivAttach);
				// Server pictures and just-uploaded local pictures are loaded through different
				// loadImage overloads.
				if (((String) data.get("location")).equals("net")) {
					ImageUtils.loadImage(
							(String) data.get("filePath"), iv);
				} else if (((String) data.get("location")).equals("local")) {
					ImageUtils.loadImage((String) data.get("filePath"),
							2, iv, null);
				}

				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PatientRecordSubmit.this,
								ImageShowActivity.class);
						intent.putExtra("imgPath",
								(String) data.get("filePath"));
						intent.putExtra("location",
								(String) data.get("location"));
						startActivity(intent);
					}
				});
				iv.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Records of caseType "1" only show a notice on long press; the others ask
						// for confirmation and delete through the server.
						if ("1".equals(toMeData.get("caseType"))) {
							DialogUtils.showDialog(mActivity, "提示",
									"医生上传病历不能修改", "确定", "取消", null, null);
						} else {
							DialogUtils.showDialog(mActivity, "提示",
							"是否删除选中的附件", "确定", "取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											delAttach((String) data
													.get("appendixId"));
										}
									}, null);
						}
						return true;
					}
				});
				llPatientPic.addView(view);
				picCount++;
				break;

			case 2:
				view = View
						.inflate(
								this,
								R.layout.activity_edit_medical_record_attachment_sound,
								null);
				TextView tvDuration = (TextView) view
						.findViewById(R.id.tvDuration);
				tvDuration.setText(getDurationString(Integer.parseInt((String) data
						.get("second"))));
				LinearLayout llPlayAttach = (LinearLayout) view
						.findViewById(R.id.llPlayAttach);
				final ProgressBar pbDownload = (ProgressBar) view
						.findViewById(R.id.pbDownload);
				llPlayAttach.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadAndPlay(data, pbDownload);
					}
				});

				ImageView ivDelAttach = (ImageView) view
						.findViewById(R.id.ivDelAttach);
				ivDelAttach.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Playback is stopped before the recording's attachment is deleted.
						utils.stop();
						delAttach((String) data.get("appendixId"));
					}
				});
				llPatientSound.addView(view);
				soundCount++;
				break;
			}
		}
	}

	/**
	 * Formats seconds as minutes and seconds: 75 gives 1'15", 42 gives 42", and 120 gives 2'0".
	 */
	private String getDurationString(int duration) {
		StringBuilder sb = new StringBuilder();
		if (duration / 60 != 0) {
			sb.append(duration / 60).append("'");
		}
		sb.append(duration % 60).append("\"");
		return sb.toString();
	}

	/**
	 * Plays a recording at once when its path exists on disk; otherwise the path is taken as the
	 * server path, which is downloaded into the app's files folder under a name with slashes
	 * turned into underscores, so a/b/c.amr becomes a_b_c.amr.
	 */
	private void downloadAndPlay(final HashMap<String, Object> data,
			final ProgressBar pb) {
		String fileAddr = (String) data.get("filePath");

		if (new File(fileAddr).exists()) {
			utils.play(fileAddr);
		} else { // 本地文件已不存在，需要下载
			String filePath = getFilesDir().getAbsolutePath() + "/"
					+ fileAddr.replaceAll("/", "_");
			String fileUrl = "http://api.patient-service.example/healthtree-patient/resource/getAttachment/2.json?attachmentPath="
					+ fileAddr;
			DownLoadSoundFileTask task = new DownLoadSoundFileTask(pb);
			task.execute(fileUrl, filePath, (String) data.get("appendixId"));
		}
	}

	/**
	 * 单个录音附件信息插入本地数据库
	 * 
	 * @param contentValues
	 *            附件ID与录音附件本地路径
	 */
	private boolean insertDatabaseOneLocalAttach(ContentValues contentValues) {
		SQLiteDatabase database = helper.getWritableDatabase();
		long rawId = database.insertWithOnConflict("attach_sound", null,
				contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		database.close();
		return rawId > 0;
	}

	/**
	 * Downloads one recording off the main thread; the constructor shows the progress bar, and on
	 * success onPostExecute caches the path, points the matching entry at it, redraws and plays
	 * it.
	 */
	class DownLoadSoundFileTask extends AsyncTask<String, Integer, String> {
		ProgressBar pb;
		String appendixId;

		DownLoadSoundFileTask(ProgressBar pb) {
			this.pb = pb;
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String fileUrl = params[0];
			String filePath = params[1];
			appendixId = params[2];
			return downLoad(fileUrl, filePath);
		}

		@Override
		protected void onPostExecute(String localFilePath) {
			super.onPostExecute(localFilePath);
			// A failed download returns null, so nothing is saved and the bar stays as it is.
			if (localFilePath != null) {
				pb.setVisibility(View.GONE);
				ContentValues contentValues = new ContentValues();
				contentValues.put("attach_id", appendixId);
				contentValues.put("local_file", localFilePath);
				insertDatabaseOneLocalAttach(contentValues);
				// Only the first entry with this appendix id is updated; the redraw then hands the
				// new path to the row's listeners.
				for (HashMap<String, Object> one : appendixList) {
					if (((String) one.get("appendixId")).equals(appendixId)) {
						one.put("filePath", localFilePath);
						break;
					}
				}
				updateAttachments();
				utils.play(localFilePath);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			pb.setProgress(values[0]);
		}

		/**
		 * Sends a GET with a five-second connect timeout and accepts only status 200, copying the
		 * body in 1 KB chunks; it returns the saved path, or null on another status or any
		 * exception.
		 */
		private String downLoad(String serverPath, String savedPath) {
			try {
				Log.i("sb", "serverPath = " + serverPath);
				URL url = new URL(serverPath);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5 * 1000);
				if (conn.getResponseCode() == 200) {
					int length = conn.getContentLength();
					Log.i("sb", "length = " + conn.getContentLength());
					InputStream is = conn.getInputStream();
					FileOutputStream fos = null;
					try {
						File file = new File(savedPath);
						if (!file.exists()) {
							file.createNewFile();
						}
						fos = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						int total = 0;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							total += len;
							// Progress is the percent of the announced length, so 512 of 2048
							// bytes publishes 25.
							publishProgress(total * 100 / length);
							Thread.sleep(20);
						}
						fos.flush();
						return file.getPath();
					} finally {
						// The nested finally closes the input stream and the connection even when
						// closing the output stream throws.
						try {
							if (fos != null) {
								fos.close();
							}
						} finally {
							is.close();
							conn.disconnect();
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Deletes one attachment on the server by the id in the request path; on success the first
	 * entry with that id is removed and the rows redrawn.
	 */
	private void delAttach(final String appendixId) {
		requestFactory.raiseRequest(PatientRecordSubmit.this,
				new BaseHttpTask() {
					@Override
					public void onResponse(Object result_) {
						if (result_ instanceof ShsResult) {
							ShsResult result = (ShsResult) result_;
							if (result.isRet()) {
								HashMap<String, Object> one;
								for (int i = 0; i < appendixList.size(); i++) {
									one = appendixList.get(i);
									if (appendixId.equals((String) one
											.get("appendixId"))) {
										appendixList.remove(i);
										break;
									}
								}
								updateAttachments();
							}
						}
					}

					@Override
					public String getUrl() {
						return String.format(
								"http://api.patient-service.example/healthtree-patient/patient/member/v2/case/delappendix/%s.json",
								appendixId);
					}
				});
	}

	/**
	 * Used after a new record is done, instead of closing this screen.
	 */
	private void runMainView() {
		// 跳转至登陆页面，清空登陆页面堆栈
		Intent mIntent = new Intent(PatientRecordSubmit.this,
				LogInActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
	}

	/**
	 * Draws the queued attachments of a new record the same way updateAttachments draws server
	 * ones, except that deleting only removes entries from imgPathList and sends no request.
	 */
	private void setImg() {
		llPatientPic.removeAllViews();
		llPatientSound.removeAllViews();
		picCount = 0;
		soundCount = 0;
		for (int i = 0; i < imgPathList.size(); i++) {
			final HashMap<String, String> data = imgPathList.get(i);
			View view;
			switch (Integer.parseInt(data.get("type"))) {
			case 1:
				view = View.inflate(this,
						R.layout.activity_edit_medical_record_attachment_picture,
						null);
				ImageView iv = (ImageView) view.findViewById(R.id.ivAttach);
				ImageUtils.loadImage(data.get("localFilePath"),
						2, iv, null);
				// The listeners here hold the queued map itself rather than a copy.
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PatientRecordSubmit.this,
								ImageShowActivity.class);
						intent.putExtra("imgPath",
								(String) data.get("localFilePath"));
						startActivity(intent);
					}
				});
				iv.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final String path = (String) data.get("localFilePath");
						DialogUtils.showDialogWithDialog(mActivity, "提示",
								"是否要删除该附件", "确定", "取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Removes queued pictures whose local path matches the one
										// pressed, then redraws.
										for (int ii = 0; ii < imgPathList
												.size(); ii++) {
											if (path != null
													&& path.equals(imgPathList
															.get(ii).get(
																	"localFilePath"))) {
												imgPathList.remove(ii);
											}
										}
										setImg();
									}
								}, null);
						return true;
					}
				});
				llPatientPic.addView(view);
				picCount++;
				break;
			case 2:
				view = View
						.inflate(
								this,
								R.layout.activity_edit_medical_record_attachment_sound,
								null);

				TextView tvDuration = (TextView) view
						.findViewById(R.id.tvDuration);
				tvDuration.setText(getDurationString(Integer.parseInt((String) data
						.get("seconds"))));
				LinearLayout llPlayAttach = (LinearLayout) view
						.findViewById(R.id.llPlayAttach);
				final ProgressBar pbDownload = (ProgressBar) view
						.findViewById(R.id.pbDownload);
				llPlayAttach.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadAndPlay1(data, pbDownload);
					}
				});

				ImageView ivDelAttach = (ImageView) view
						.findViewById(R.id.ivDelAttach);
				ivDelAttach.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String path = data.get("filePath");
						DialogUtils.showDialogWithDialog(mActivity, "提示",
								"是否要删除该附件", "确定", "取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Playback is stopped before the queued recording is
										// removed.
										utils.stop();
										for (int ii = 0; ii < imgPathList
												.size(); ii++) {
											if (path != null
													&& path.equals(imgPathList
															.get(ii).get(
																	"filePath"))) {
												imgPathList.remove(ii);
											}
										}
										soundCount = soundCount - 1;
										setImg();
									}
								}, null);
					}
				});
				llPatientSound.addView(view);
				soundCount++;
				break;
			}
		}
	}

	/**
	 * Queued recordings exist only on this device, so there is nothing to download: the file plays
	 * only when it is still there.
	 */
	private void downloadAndPlay1(final HashMap<String, String> data,
			final ProgressBar pb) {
		String fileAddr = data.get("filePath");
		if (new File(fileAddr).exists()) {
			utils.play(fileAddr);
		}
	}

	/**
	 * Creates the case, then uploads every queued attachment with the returned id, each success
	 * reaching upLoadOver; with nothing queued it goes straight to the login screen.
	 */
	private void saveHealthRecordsFirst(
			final ArrayList<HashMap<String, String>> imgPathListFirst) {
		titleBar.getTvRight().setEnabled(false);
		requestFactory.raiseRequest(this, new BaseHttpTask() {

			@Override
			public void onResponse(Object result_) {
				if (result_ instanceof ShsResult) {
					ShsResult result = (ShsResult) result_;
					if (result.isRet()) {
						// The returned id is passed to the uploads but not stored in toMeData.
						String caseId = (String) result.getData();
						if (imgPathListFirst.size() > 0) {
							for (int i = 0; i < imgPathListFirst.size(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map = imgPathListFirst.get(i);
								if (map != null && map.get("type").equals("2")) {
									uploadVoiceFile(map.get("seconds"),
											map.get("filePath"), caseId);
								} else if (map != null
										&& map.get("type").equals("1")) {
									uploadPicFile(map.get("localFilePath"),
											caseId);
								}
							}
						} else {
							toast("上传成功");
							runMainView();
						}
					}
				}
				titleBar.getTvRight().setEnabled(true);
			}

			@Override
			public void onError(VolleyError error) {
				titleBar.getTvRight().setEnabled(true);
				super.onError(error);
			}

			@Override
			public String getUrl() {
				return "https://api.patient-service.example/healthtree-patient/patient/member/v2/case/case/save.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (toMeData.containsKey("caseId")) {
					params.put("caseId", toMeData.get("caseId"));
				}
				if (toMeData.containsKey("dpid")) {
					params.put("dpid", toMeData.get("dpid"));
				}
				params.put("content", etpatientContent.getText().toString());
				params.put("caseDate", tvPatientTime.getText().toString());
				params.put("clientid", UUID.randomUUID().toString());

				StringBuilder sb = new StringBuilder();
				for (HashMap<String, Object> map : appendixList) {
					sb.append((String) map.get("appendixId")).append(",");
				}
				if (appendixList.size() != 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				params.put("appendixIds", sb.toString());
				params.put("caseType", "2");
				return params;
			}

		});

	}

	/**
	 * Counts one finished upload; when the count reaches the number of queued files, for example
	 * the third success with two pictures and one recording queued, the screen closes or opens
	 * login. A failed upload never calls this, so the count then stays short.
	 */
	private void upLoadOver() {
		appenedCount++;
		if (appenedCount == imgPathList.size()) {
			toast("上传完毕");
			if (isFromRecordList) {
				this.finish();
			} else {
				runMainView();
			}
		}
	}
}
