/*
 * Probes whether the device can record audio by making a short test recording on external storage.
 * getIsSupportVoice sets up a MediaRecorder with default source, format and encoder, records about
 * 100 ms into recordtest/rongmedia under the path from getSDPath, and returns true or false. The
 * recorder is released in the finally block whichever way the method exits.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class MediaRecorderError {
	/**
	 * A single static recorder that each call replaces with a new instance.
	 */
	private static MediaRecorder myRecorder;
	private Context mContext;
	
	// 手机是否支持获取MediaRecord 返回true表示支持 false 表示不支持
	public static Boolean getIsSupportVoice(){
		myRecorder=new MediaRecorder();
		String path = getSDPath(); 
		try {
			myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			// When no storage is mounted, only the setters run and the method still returns true
			// without recording.
			if (path != null) {
				File dir = new File(path + "/recordtest");
				if (!dir.exists())
					dir.mkdir();
				path = dir + "/rongmedia";
				myRecorder.setOutputFile(path);
				// prepare, start and stop must run in this order; an exception from any of them
				// lands in the catch block, which returns false.
				myRecorder.prepare();
				myRecorder.start();
				Thread.sleep(100);
				myRecorder.stop();
				Log.e("hahahahahahaha", "可以录制语音");
				
			} 
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("hahahahahahaha", "不能录制语音");
			return false;
		} finally {
			myRecorder.release();
		}
	}
	
	

	// 获取SD卡路径
	public static String getSDPath() {
		File sdDir = null;
		// A null path results whenever the storage state is anything other than MEDIA_MOUNTED.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
			return sdDir.toString();
		}
		return null;
	}

}
