/*
 * Application subclass that prepares process-wide services at startup and then holds shared state
 * in static fields. onCreate must run init first, because init stores the context that
 * createFilePath reads; init also starts RongIM and MyVolley before the image loader is
 * configured. Static fields keep storage paths, pay order data, a list of payment screens and a
 * per-launch update prompt flag. An instance list tracks activities so exit can finish them.
 */
package com.jalriza.healthtree.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.FileUtilsShs;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;

import io.rong.imkit.RongIM;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class AppEngine extends Application {
	private static List<Activity> activityPayList = new LinkedList<Activity>();
	private static final String TAG0 = null;
	public static String SAVE_PATH, IMAG_PATH, CROP_IMAG_PATH, WELCOME_PATH,
			 THUMBNAIL_PATH;
	private File singleChooseFile;
	private List<Activity> activityList = new LinkedList<Activity>();
	// 关于支付
	public static String payOrderNo;
	public static String payType;
	private int rongYLoginStatus=-9;
	private static AppEngine instance;
	@Override
	public void onCreate() {
		super.onCreate();
		init();
		createFilePath();
		initImageLoader();
		updateIsPromptThisStart=false;
		instance = this;
	}

	public static AppEngine getInstance() {
		return instance;
	}

	

	public File getSingleChooseFile() {
		return singleChooseFile;
	}

	/**
	 * Passing null deletes the held file from disk if it still exists and clears the reference. A
	 * non-null file replaces the old reference without deleting the old file.
	 */
	public void setSingleChooseFile(File singleChooseFile) {
		if (singleChooseFile == null) {
			if (this.singleChooseFile != null
					&& this.singleChooseFile.exists()) {
				this.singleChooseFile.delete();
			}
			this.singleChooseFile = null;
		} else {
			this.singleChooseFile = singleChooseFile;
		}
	}

	private void initImageLoader() {
		// Sets up the shared ImageLoader singleton with these settings: threads two below normal
		// priority, one cached size per image in memory, MD5 disk file names, a disk cache of 5 *
		// 1024 * 1024 = 5,242,880 bytes, and LIFO order so the newest request loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				AppEngine.this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(5 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	private static boolean updateIsPromptThisStart;

	public static boolean isUpdateIsPromptThisStart() {
		return updateIsPromptThisStart;
	}

	public static void setUpdateIsPromptThisStart(boolean updateIsPromptThisStart) {
		AppEngine.updateIsPromptThisStart = updateIsPromptThisStart;
	}

	
	private static AppEngine mApplicationContext;

	

	private void createFilePath() {
		// Runs only while IMAG_PATH is null, so the paths are built once per process. Example: if
		// getSDPath returns /mnt/sd and the English app name is Tree, the folders are
		// /mnt/sd/Tree/image, /mnt/sd/Tree/image/crop, /mnt/sd/Tree/thumbnail and
		// /mnt/sd/Tree/welcome. Without external storage, the internal files directory is used
		// instead.
		if (IMAG_PATH == null) {
			SAVE_PATH = FileUtilsShs.getSDPath();
			if (SAVE_PATH == null) {
				SAVE_PATH = mApplicationContext.getFilesDir().toString();
			}
			String appName = mApplicationContext
					.getString(R.string.app_english_name);
			SAVE_PATH += File.separator + appName;
			IMAG_PATH = SAVE_PATH + File.separator + "image";
			CROP_IMAG_PATH = SAVE_PATH + File.separator + "image"
					+ File.separator + "crop";
			THUMBNAIL_PATH = SAVE_PATH + File.separator + "thumbnail";
			WELCOME_PATH = SAVE_PATH + File.separator + "welcome";
			if (!FileUtilsShs.isFileExists(IMAG_PATH)) {
				FileUtilsShs.createDirFile(IMAG_PATH);
			}
			if (!FileUtilsShs.isFileExists(THUMBNAIL_PATH)) {
				FileUtilsShs.createDirFile(THUMBNAIL_PATH);
			}
			if (!FileUtilsShs.isFileExists(CROP_IMAG_PATH)) {
				FileUtilsShs.createDirFile(CROP_IMAG_PATH);
			}
			if (!FileUtilsShs.isFileExists(WELCOME_PATH)) {
				FileUtilsShs.createDirFile(WELCOME_PATH);
			}

		}
	}

	private void init() {
		if (mApplicationContext == null) {
			mApplicationContext = this;
		}
		initRongY();
		Log.i("temp", "application created...");
		MyVolley.init(this);
	}
	
	private void initRongY() {
		RongIM.init(this,"YOUR_RONGIM_APP_KEY",R.drawable.ic_launcher);
	}

	/**
	 * 保存Activity
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有Activity
	 */
	public void exit() {
		// Finishes every activity added through addActivity, then ends the whole process with
		// status 0.
		for (Activity activity : activityList) {
			activity.finish();
		}
		System.exit(0);
	}

	public static Context context() {
		return mApplicationContext;
	}

	public static boolean hasLogIn() {
		// Logged in means the stored shstoken preference, read with an empty default, is a
		// non-empty string.
		return !TextUtils
				.isEmpty(String.valueOf(SharedPreferencesHelper.getInstance(
						mApplicationContext).get(
						"shstoken", "")));
	}

	// 关于支付
	public static void setPayOrderNoValue(String value) {
		payOrderNo = value;
	}

	public static void setPayTypeValue(String value) {
		payType = value;
	}

	public static String getPayOrderNoValue() {
		return payOrderNo;
	}

	public static String getPayTypeValue() {
		return payType;
	}

	// 添加支付界面
	public static void addPayActivity(Activity activity) {
		activityPayList.add(activity);
	}

	public static void destroyPayActivity() {
		// Clearing the list after finishing lets the next payment flow start from an empty list.
		for (Activity activity : activityPayList) {
			activity.finish();
		}
		activityPayList.clear();
	}

}
