/*
 * Records raw 16-bit mono PCM at 8000 Hz from the microphone into a timestamped file while a view
 * is held, and plays such files back through AudioTrack. A press shows a popup and calls
 * startRecord, which launches an AudioRecordThread. Release or cancel only clears the volatile
 * isRecord flag; the thread's loop then ends, settles a RECORD_* result in state and calls
 * OnRecordListener.onRecordDone on that worker thread. Each buffer read also yields a mean power
 * value, posted to the main-thread handler to pick an amplitude drawable.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.widget.RecordPopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceHandlePcmUtils {

	public static final int RECORD_IS_OK = 1; // 录音正常
	public static final int RECORD_TIME_SHORT = 2; // 录音时间太短
	public static final int RECORD_ERROR = 3; // 录音失败
	public static final int RECORD_CANCEL = 4; // 录音取消
	public static final int RECORD_SPX_OK = 5;

	private static int sampleRateInHz = 8000; // 采样频率
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 录音通道，单声道
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 量化精度
	OnRecordListener listener;

	private int audioSource = MediaRecorder.AudioSource.MIC; // 声音源为Mic(麦克风)

	private int bufferSizeInBytes = 0; // 缓存区大小
	/**
	 * Set and cleared on the UI thread; the recording thread's write loop runs only while it is
	 * true.
	 */
	private volatile boolean isRecord = false; // 是否开始录音
	/**
	 * Holds the latest recording runnable. The write loop reads its state and cancel() writes it.
	 */
	public AudioRecordThread recoder = null; // 录音的线程
	Thread thread = null;

	private long startTime;

	private RecordPopupWindow recordPopupWindow;

	private MediaPlayer mMediaPlayer;

	private View enPressView = null;
	private View parentView = null;
	private String voiceFilePath = null;
	private String voiceFileName = null;

	// 构造函数
	public VoiceHandlePcmUtils(Context context, String voiceFilePath,
                               View enPressView, View parentView) {
		this.context = context;
		this.voiceFilePath = voiceFilePath;
		this.enPressView = enPressView;
		this.parentView = parentView;
		player = new VoicePlayer();
		addViewListener();
	}

	public void addViewListener() {
		if (enPressView != null) {
			enPressView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float currentX = event.getX();
					float currentY = event.getY();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startTime = System.currentTimeMillis();
						recordPopupWindow = new RecordPopupWindow(context);
						recordPopupWindow.showAtLocation(parentView,
								Gravity.CENTER, 0, 0);
						recordPopupWindow.record_pop_rightView
								.setVisibility(View.GONE);
						startRecord();
						break;
					// Release and cancel both end recording the same way, through stop(); neither
					// calls cancel().
					case MotionEvent.ACTION_UP:
						recordPopupWindow.dismiss();
						stop();
						break;
					case MotionEvent.ACTION_CANCEL:
						recordPopupWindow.dismiss();
						stop();
						break;
					}
					return false;
				}
			});
		}
	}

	int[] frame = new int[] { R.drawable.amp1, R.drawable.amp2,
			R.drawable.amp3, R.drawable.amp4, R.drawable.amp5, R.drawable.amp6,
			R.drawable.amp7 };

	/**
	 * On the main looper, so the recording thread shows toasts and changes the popup only through
	 * messages.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// Value 1 is posted by the write loop when recording passes one minute, so it
				// shows the time-limit toast.
				case RECORD_IS_OK:
					Toast.makeText(context, "您的录音时间超过1分钟，已停止录音！",
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					int db = (Integer) msg.obj;
					// Volume to drawable index by dividing by 1000 and capping at 6: 3500 gives 3
					// (amp4), 20000 gives 6. The value is a mean of squares, so it is never
					// negative.
					int d = db / 1000;
					if (d > 6)
						d = 6;

					if (recordPopupWindow != null
							&& recordPopupWindow.isShowing()) {
						recordPopupWindow.anim.setBackgroundResource(frame[d]);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Context context;

	/****************************
	 * 语音播放
	 *****************************/
	private VoicePlayer player = null;

	/** 开始录制音频 */
	public void startRecord() {
		// New name per recording: the path prefix, the current milliseconds, then .amr.
		voiceFileName = this.voiceFilePath + System.currentTimeMillis() + ".amr";
		if (thread != null && thread.isAlive()) {
			// Clearing the flag lets the old loop exit. The join waits until its file is closed
			// and its AudioRecord released before the flag is set true again; otherwise the old
			// loop would keep running.
			isRecord = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		isRecord = true;
		// A previous thread is waited for first, so a new thread starts with the new path.
		if (thread == null || thread.getState() != Thread.State.RUNNABLE) {
			recoder = new AudioRecordThread(voiceFileName);
			thread = new Thread(recoder);
			thread.start();
		}
	}

	/** 取消本次录音 */
	public void cancel() {
		// Takes effect inside the writing loop: the file is deleted and the thread returns;
		// onRecordDone gets RECORD_CANCEL.
		if (recoder != null)
			recoder.state = RECORD_CANCEL;
	}

	/** 停止录音 */
	public void stop() {
		// Only clears the flag. The thread finishes its current read and write, checks the length
		// and reports asynchronously.
		isRecord = false;
	}

	/** 录音线程 */
	public class AudioRecordThread implements Runnable {
		private AudioRecord audioRecord; // 声明 AudioRecord 对象
		private String voicePath;
		public int state;
		public long time;

		public AudioRecordThread(String voicePath) {
			this.voicePath = voicePath;
		}

		/**
		 * Minimum buffer for this rate, channel and encoding; the same size is used for the read
		 * buffer in writeDateTOFile.
		 */
		private void creatAudioRecord() {
			// 获得缓冲区字节大小
			bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);
			// 创建AudioRecord对象
			audioRecord = new AudioRecord(audioSource, sampleRateInHz,
					channelConfig, audioFormat, bufferSizeInBytes);
		}

		@Override
		public void run() {
			creatAudioRecord();
			// 1 is AudioRecord.STATE_INITIALIZED. If setup failed, the recorder is released and
			// the thread returns without calling onRecordDone.
			if (audioRecord.getState() != 1) {
				audioRecord.release();
				audioRecord = null;
				return;
			}
			audioRecord.startRecording();
			// 将录制的音频数据写入到pcm文件
			writeDateTOFile(voicePath);
			// The listener gets the RECORD_* result kept in state.
			if (listener != null)
				listener.onRecordDone(state);
		}

		/** 将pcm音频数据写入到文件 */
		private void writeDateTOFile(String pcmPath) {

			// The recording's own clock, used for both the one-minute limit and the one-second
			// minimum.
			long beforTime = System.currentTimeMillis();

			FileOutputStream fos = null;
			File file = null;
			file = new File(pcmPath);
			if (file.exists()) {
				file.delete();
			}
			// new一个byte数组用来存一些字节数据，大小为缓冲区大小
			byte[] audiodata = new byte[bufferSizeInBytes];
			int readsize = 0;
			try {
				fos = new FileOutputStream(file);

				while (isRecord) {
					long time = System.currentTimeMillis();
					// Past 60 s the toast message is posted and stop() clears isRecord, so the
					// loop ends after this pass's read and write.
					if (time - beforTime > 1000 * 60) { // 当大于1分钟的录音的时候，停止录音
						handler.sendEmptyMessage(RECORD_IS_OK);
						stop();
					}
					// 如果录制线程的状态被改变为取消，则删除录音文件，跳出循环
					if (recoder.state == RECORD_CANCEL) {
						// recoder is the outer field, the latest runnable. On cancel the file is
						// removed and the recorder released here, so the stop and release at the
						// end of the method are skipped.
						File delfile = new File(recoder.voicePath);
						if (delfile.exists()) {
							delfile.delete();
						}

						audioRecord.stop();
						audioRecord.release();// 释放资源
						return;
					}

					// 得到声音分析值
					readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
					// Sum of squares over the whole buffer, divided by the bytes read, gives mean
					// power per byte. A full read where every byte is 40 or -40 gives 1600, which
					// maps to index 1.
					long v = 0;
					for (int i = 0; i < audiodata.length; i++) {
						v += audiodata[i] * audiodata[i];
					}
					if (readsize > 0) {
						float all = v / (float) readsize;
						// Sent to the main-thread handler for the popup, and to the listener,
						// which receives it on this recording thread.
						onRecordStateChange(all);
						if (listener != null) {
							listener.onRecordStateChange(all);
						}
					}
					// On an error code the buffer is skipped. Otherwise only the bytes read are
					// written.
					if (readsize > 0) {
						fos.write(audiodata, 0, readsize);
					}
				}

				// Result order: OK unless cancelled, then TIME_SHORT for under one second (file
				// deleted), or RECORD_ERROR if any step threw.
				if (recoder.state != RECORD_CANCEL) {
					recoder.state = RECORD_IS_OK;

				}

				long afterTime = System.currentTimeMillis();

				if ((afterTime - beforTime) < 1000) { // 小于1秒的录音的时候
					recoder.state = RECORD_TIME_SHORT;
					file.delete();
				} else {
					// Length in ms, e.g. 4250 for a 4.25 s recording.
					recoder.time = afterTime - beforTime;
				}

			} catch (Exception e) {
				e.printStackTrace();
				recoder.state = RECORD_ERROR;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			audioRecord.stop();
			audioRecord.release();// 释放资源
		}

	}

	/**
	 * Truncates the volume to int and posts it as message 2 for the amplitude drawable.
	 */
	public void onRecordStateChange(float vol) {
		Message message = new Message();
		message.what = 2;
		message.obj = (int) vol;

		handler.sendMessage(message);
	}

	public void setOnRecordListener(OnRecordListener listener) {
		this.listener = listener;
	}

	public interface OnRecordListener {
		public void onRecordDone(int state);

		public void onRecordStateChange(float vol);
	}

	public void play(String voicePath) {
		player.play(voicePath);
	}

	public String getCurrentVoiceFilePath() {
		return voiceFileName;
	}

	/** 语音播放器 */
	static class VoicePlayer {

		VoicePlayListener listener;
		private Thread writePCMThread;
		AudioTrack audioTrack = null;
		boolean stop = true;

		public VoicePlayer() {
			init();
		}

		public void init() {
		}

		public void play(final String file) {

			try {
				final File f = new File(file);
				// 文件不存在不能播放
				if (f.exists() && !f.isDirectory() && f.canRead()) {
					stop = false;

					// If an earlier playback thread is still runnable, this call stops it and
					// reports completion instead of starting a new one, so a second play acts as a
					// toggle.
					if (writePCMThread != null
							&& writePCMThread.getState() == Thread.State.RUNNABLE) {

						stop = true;

						if (listener != null)
							listener.onPlayComplete(file);
					} else {

						writePCMThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									initAudioTrack();
									audioTrack.play();

									File wavFile = new File(file);

									FileInputStream fis = new FileInputStream(wavFile);

									byte[] buff = new byte[1024];
									int len = 0;
									try {
										// Streams 1024-byte chunks from offset 0 until end of
										// file, or until stop is set by stop(), release() or a
										// second play().
										while ((len = fis.read(buff)) >= 0) {
											if (stop)
												break;
											audioTrack.write(buff, 0, len);
										}
									} finally {
										fis.close();
									}
									// Called on the playback thread, also after an early stop.
									if (listener != null)
										listener.onPlayComplete(file);
									audioTrack.release(); // 释放audiotrack资源
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									release();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						writePCMThread.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean isPalying() {
			return !stop;
		}

		public void release() {
			stop = true;
		}

		public void stop() {
			stop = true;
		}

		/**
		 * 8000 Hz, 16-bit PCM, matching the recording format; the track buffer is the platform
		 * minimum.
		 */
		final void initAudioTrack() {
			int minBufferSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

			System.out.println("minBufferSize = " + minBufferSize);

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT,
					minBufferSize, AudioTrack.MODE_STREAM);

			audioTrack.setStereoVolume(1f, 1f);
			System.out.println("initAudioTrack over");
		}

		public void setOnVoicePlayListener(VoicePlayListener listener) {
			this.listener = listener;
		}

		public interface VoicePlayListener {
			public void onPlayComplete(String path);
		}
	}

}
