/*
 * Drives press-to-talk voice capture through an IVoiceHandler bound to one file, with a separate
 * MediaRecorder AMR path in startRecord and stopAudio. Pressing the view opens a RecordPopupWindow
 * and calls startRec. Releasing stores the held time in whole seconds, and 500 ms later the
 * main-thread handler stops the recording and passes the URI to the VoiceListener, or warns that
 * it was too short. While a popup shows, a self-rescheduling message maps the current level to one
 * of seven amplitude drawables.
 */
package com.jalriza.healthtree.toolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.widget.RecordPopupWindow;

import io.rong.imkit.common.IVoiceHandler;

import java.io.File;
import java.io.IOException;

public class VoiceHandleAmrUtils {

	public final static int HANDLER_ANIM = 2;
	public final static int HANDLER_CLOSE = 3;

	private MediaRecorder recorder = null;
	private long startTime = 0;
	private View enPressView = null;
	private RecordPopupWindow recordPopupWindow;

	private View parentView;
	private Context context = null;
	private int voiceLen = 0;
	private IVoiceHandler mVoiceHandler = null;
	private Uri currentVoiceUri = null;
	private VoiceListener voiceListener = null;
	private boolean isEnable = true;

	// 构造函数
	public VoiceHandleAmrUtils(Context context, String voiceFilePath,
                               View enPressView, View parentView) {
		this.enPressView = enPressView;
		this.context = context;
		this.enPressView = enPressView;
		this.parentView = parentView;
		mVoiceHandler = new IVoiceHandler.VoiceHandler(context, new File(voiceFilePath));
		addViewListener();
	}

	private void addViewListener() {
		if (enPressView != null) {
			enPressView.setOnTouchListener(new View.OnTouchListener() {
				// Kept across touch events. lastTime is the last release time, used to ignore
				// quick re-presses; started tells ACTION_UP whether startRec succeeded.
				Long lastTime = 0L;
				boolean started = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.e("my", "ACTION_DOWN");
						Long currTime = System.currentTimeMillis();
						started = false;
						// A press within 1000 ms of the previous release starts no popup and no
						// recording, and started stays false.
						if (currTime - lastTime <= 1000) {
							return false;
						}

						recordPopupWindow = new RecordPopupWindow(context);
						recordPopupWindow.showAtLocation(parentView,
								Gravity.CENTER, 0, 0);
						recordPopupWindow.record_pop_rightView
								.setVisibility(View.GONE);
						// The level animation is queued before startRec. If startRec throws, only
						// the popup is dismissed; the handler then skips drawable updates because
						// no popup is showing.
						handler.sendEmptyMessage(HANDLER_ANIM);
						startTime = System.currentTimeMillis();
						try {
							mVoiceHandler.startRec();
							started = true;
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("haha", "我又抓住你了");
							recordPopupWindow.dismiss();
							Toast.makeText(context, "录音失败,请重试!",
									Toast.LENGTH_SHORT).show();
						}
						break;
					case MotionEvent.ACTION_UP:
						Log.e("my", "ACTION_UP");
						recordPopupWindow.dismiss();
						// Set on every release, started or not, so the one-second guard counts
						// from here.
						lastTime = System.currentTimeMillis();
						if (!started) {
							break;
						}
						started = false;
						// Whole seconds by integer division: held 1900 ms gives 1, held 900 ms
						// gives 0, which HANDLER_CLOSE reports as too short.
						voiceLen = (int) ((System.currentTimeMillis() - startTime) / 1000);
						handler.sendEmptyMessageDelayed(HANDLER_CLOSE, 500);
						break;
					case MotionEvent.ACTION_CANCEL:
						Log.e("my", "ACTION_CANCEL");
						// A cancelled gesture stops with false and no listener call, but the
						// returned URI is still kept.
						currentVoiceUri = mVoiceHandler.stopRec(false);
						recordPopupWindow.dismiss();
						break;
					}
					return false;
				}
			});
		}
	}

	public void play(Uri voiceUri) {
		try {
			mVoiceHandler.play(voiceUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void play(String voicePath) {
		try {
			if (voicePath != null && !voicePath.equals(""))
				mVoiceHandler.play(Uri.fromFile(new File(voicePath)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			mVoiceHandler.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public VoiceListener getVoiceListener() {
		return voiceListener;
	}

	public void setVoiceListener(VoiceListener voiceListener) {
		this.voiceListener = voiceListener;
	}

	public long getVoiceLen() {
		return voiceLen;
	}

	public Uri getCurrentVoiceUri() {
		return currentVoiceUri;
	}

	// 开始录制
	public boolean startRecord(String path) {
		// An earlier MediaRecorder is stopped and released first, which blocks for the 500 ms wait
		// in stopAudio.
		if (recorder != null) {
			stopAudio();
		}
		recorder = new MediaRecorder();
		// MediaRecorder needs source, then output format, then encoder and output file, before
		// prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		try {
			startTime = System.currentTimeMillis();
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 停止录制
	public void stopAudio() {
		try {
			if (recorder != null) {
				Thread.sleep(500);
				try {
					recorder.stop();
				} finally {
					// Release runs even if stop throws, and the field is cleared so the next
					// startRecord builds a new recorder.
					recorder.release();
					recorder = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int[] frame = new int[] { R.drawable.amp1, R.drawable.amp2,
			R.drawable.amp3, R.drawable.amp4, R.drawable.amp5, R.drawable.amp6,
			R.drawable.amp7 };

	/**
	 * Bound to the main looper, so popup changes and toasts here run on the UI thread; an
	 * exception in a message is printed and dropped.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HANDLER_ANIM:
					// Rescheduled first, every 150 ms, so the loop continues even if reading the
					// level below throws.
					handler.sendMessageDelayed(
							handler.obtainMessage(HANDLER_ANIM), 150);
					int arr = mVoiceHandler.getCurrentDb();
					// Level divided by 7, then clamped to 0..6: 30 gives 4 (amp5), 60 gives 8
					// clamped to 6 (amp7), a negative value gives 0.
					int i = arr / 7;
					if (i > 6) {
						i = 6;
					}
					if (i < 0) {
						i = 0;
					}
					if (recordPopupWindow != null
							&& recordPopupWindow.isShowing()) {
						recordPopupWindow.anim.setBackgroundResource(frame[i]);
					}
					break;
				case HANDLER_CLOSE:
					// The URI is kept for getCurrentVoiceUri in both branches; only a voiceLen of
					// 1 or more reaches the listener.
					currentVoiceUri = mVoiceHandler.stopRec(true);
					if (voiceLen < 1) {
						Toast.makeText(context, "录音时间太短,请重试!",
								Toast.LENGTH_SHORT).show();
					} else {
						if (voiceListener != null) {
							voiceListener.voiceCompleted(voiceLen,
									currentVoiceUri);
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public interface VoiceListener {
		/** 语音完成的回调函数 */
		public void voiceCompleted(int voiceLen, Uri currentVoiceUri);
	}
}
