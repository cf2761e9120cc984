/*
 * Records 8 kHz mono 16-bit PCM from the microphone on a worker thread. It writes the audio into
 * the SpeexLocal cache under a timestamp id and encodes it to Speex when recording ends normally.
 * startRecord sets the shared isRecord flag and starts an AudioRecordThread. stop clears that
 * flag, cancel sets the thread's state to RECORD_CANCEL, and the write loop polls both once per
 * buffer. The listener gets a level after each read and one onRecordDone carrying the final state
 * code.
 */
package com.jalriza.sdk.speex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SpeexRecorder {
	public interface OnSpeexRecordListener {
		void onRecordStateChange(float rms);
		void onRecordDone(int state);
	}

	private static int sampleRateInHz = 8000;// 设置采样频率
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;// 设置录音的声道，单声道
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public static final int RECORD_IS_OK = 1;
	public static final int RECORD_TIME_SHORT = 2;
	public static final int RECORD_ERROR = 3;
	public static final int RECORD_CANCEL = 4;
	public static final int RECORD_SPX_OK = 5;
	OnSpeexRecordListener listener;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int bufferSizeInBytes = 0;
	private volatile boolean isRecord = false;// 标记录音是否正在进行中
	public SpeexRecorder.AudioRecordThread recoder = null;
	SpeexLocal speexLocal;
	Thread thread = null;

	public SpeexRecorder(String cacheDir) {
		File file = new File(cacheDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		speexLocal = SpeexLocal.openSpeexCahce(cacheDir);
	}

	public void startRecord() {
		isRecord = true;
		// A new thread starts only when no earlier one is RUNNABLE. While one still runs, only
		// isRecord is set and recoder keeps pointing at that thread.
		if (thread == null || thread.getState() != Thread.State.RUNNABLE) {
			recoder = new AudioRecordThread(speexLocal.getNowTimeId());
			thread = new Thread(recoder);
			thread.start();
		}
	}

	/**
	 * Cancel only marks the current thread. The loop sees the mark on its next pass, then deletes
	 * the files and stops the recorder.
	 */
	public void cancel() {
		if (recoder != null) {
			recoder.state = RECORD_CANCEL;
		}
	}

	public void stop() {
		isRecord = false;
	}

	public void setNdkPath(String ndkPath){
		speexLocal.setNdkPath(ndkPath);
	}

	public void setOnSpeexRecordListener(OnSpeexRecordListener listener) {
		this.listener = listener;
	}

	public class AudioRecordThread implements Runnable {

		private AudioRecord audioRecord;
		/**
		 * Volatile, so the loop sees a cancel written from the caller's thread.
		 */
		public volatile int state;
		public long time;
		private String id;

		public AudioRecordThread(String id) {
			this.id = id;
		}

		/**
		 * The buffer is the platform minimum for this format, and each read fills at most that
		 * many bytes.
		 */
		private void creatAudioRecord() {
			// 获得缓冲区字节大小
			bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);
			// 创建AudioRecord对象
			audioRecord = new AudioRecord(audioSource, sampleRateInHz,
					channelConfig, audioFormat, bufferSizeInBytes);
		}

		public void run() {
			creatAudioRecord();
			// If initialization fails, the listener gets onRecordDone with RECORD_ERROR.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)// 初始化失败
			{
				audioRecord.release();// 释放audioRecord资源
				audioRecord = null;// 置空audioRecord 避免出现空指针
				recoder.state = RECORD_ERROR;
				if (listener != null) {
					listener.onRecordDone(recoder.state);
				}
			} else {
				// 初始化成功，开始录音并写文件
				audioRecord.startRecording();// 开始录音
				writeDateTOFile();// 将录音写入到文件
				// Only a normal stop after at least one second reaches RECORD_IS_OK and gets
				// encoded. Short, canceled and failed recordings skip encoding but still report
				// their state.
				if (SpeexRecorder.this.recoder.state == RECORD_IS_OK) {
					encodeToSpx(id);
				}
				if (listener != null) {
					listener.onRecordDone(recoder.state);
				}
			}
		}

		private void encodeToSpx(String id) {
			int state = speexLocal.encodeToSpx(id);
			// A non-zero return from the native encoder turns the state into RECORD_SPX_OK, while
			// zero leaves RECORD_IS_OK.
			if (state != 0) {
				recoder.state = RECORD_SPX_OK;
			}
		}

		/**
		 * 这里就是将采样写入到本地文件的方法啦
		 */
		private void writeDateTOFile() {
			long beforTime = System.currentTimeMillis();
			long afterTime;
			// 转存PCM文件
			byte[] audiodata = new byte[bufferSizeInBytes];
			OutputStream fos = null;
			// 取消时录音已在循环内释放
			boolean canceled = false;
			try {
				fos = speexLocal.getPcmOutput(id);
				while (true) {
					// After stop, the state becomes RECORD_IS_OK and time holds the length in
					// milliseconds. Under 1000 ms it becomes RECORD_TIME_SHORT and the files are
					// deleted instead; stopping after 600 ms, for example, yields
					// RECORD_TIME_SHORT.
					if (!isRecord && recoder.state != RECORD_CANCEL) {
						if (recoder.state != RECORD_CANCEL) {
							recoder.state = RECORD_IS_OK;
						}
						afterTime = System.currentTimeMillis();
						if (afterTime - beforTime < 1000) {
							recoder.state = RECORD_TIME_SHORT;
							speexLocal.delete(id);
						} else {
							recoder.time = afterTime - beforTime;
						}
						break;
					}
					afterTime = System.currentTimeMillis();
					// After 120000 ms the loop calls stop itself, so the next pass ends the
					// recording as a normal stop.
					if (afterTime - beforTime > 2 * 60 * 1000) {
						stop();
					}
					if (recoder.state == RECORD_CANCEL) {
						speexLocal.delete(id);
						audioRecord.stop();
						audioRecord.release();// 释放资源
						canceled = true;
						break;
					}
					int readsize = audioRecord
							.read(audiodata, 0, bufferSizeInBytes);// 读取数据
					int db = 0;
					// The squares are summed over the whole buffer. The level is reported only
					// when readsize is positive.
					for (int i = 0; i < audiodata.length; i++) {
						db = db + audiodata[i] * audiodata[i];
					}
					if (listener != null && readsize > 0) {
						listener.onRecordStateChange((float) db / (float) readsize);
					}
					// Error and empty reads are skipped; otherwise only the bytes read are
					// written.
					if (readsize > 0) {
						fos.write(audiodata, 0, readsize);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				recoder.state = RECORD_ERROR;
			} finally {
				if (fos != null) {
					try {
						fos.close();// 关闭写入流
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Otherwise, including after an exception, the recorder is stopped and released here.
			if (!canceled) {
				audioRecord.stop();
				audioRecord.release();// 释放资源
			}
		}
	}
}
