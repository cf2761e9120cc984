/*
 * Records mono 16-bit PCM from the microphone on a background thread, writes it to a timestamped
 * .pcm file, then encodes it to a .spx file with Speex. startRecord sets the volatile isRecord
 * flag and starts an AudioRecordThread. stop clears the flag so the read loop ends, and cancel
 * marks the thread's state so the loop deletes both files. The thread's public state field carries
 * the outcome, and the listener gets volume updates while reading and onRecordDone at the end,
 * both on the recording thread. Recording stops on its own after two minutes, and a toast is
 * posted through the main-looper handler.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.jalriza.sdk.speex.Speex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SpeexRecorder {
	/**
	 * Result codes stored in AudioRecordThread.state. RECORD_SPX_OK is set after a non-zero encode
	 * result, and RECORD_CANCEL is written by cancel().
	 */
	public static final int RECORD_IS_OK       = 1;
	public static final int RECORD_TIME_SHORT = 2;
	public static final int RECORD_ERROR       = 3;
	public static final int RECORD_CANCEL = 4;
	public static final int RECORD_SPX_OK = 5;

	/**
	 * At 8000 samples per second, mono, with 2 bytes per sample, the PCM file grows by 16000 bytes
	 * per second.
	 */
	private static int sampleRateInHz = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	private int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * Filled by creatAudioRecord from getMinBufferSize and used as both the AudioRecord buffer
	 * size and the size of each read.
	 */
	private int bufferSizeInBytes = 0;

	/**
	 * Volatile because the caller's thread writes it through startRecord and stop while the
	 * recording loop reads it.
	 */
	private volatile boolean isRecord = false;
	
	public AudioRecordThread recoder = null;
	OnSpeexRecordListener listener;
	Speex speex = null;
	Thread thread = null;
	/**
	 * Directory prefixes taken from FileUtils. getPcmPath and getSpxPath add the current epoch
	 * milliseconds, and they are called separately, so the two names may differ by a millisecond.
	 */
	public String PCM_PATH = "";
	public String SPX_PATH = "";
	
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 is sent only by the recording loop when it passes two minutes. The
				// handler runs on the main looper, so the toast can be shown.
				Toast.makeText(context, "您的录音时间超过2分钟，已停止录音！", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};
	
	Context context;
	public SpeexRecorder(Speex speex,Context context) {
		super();
		this.speex = speex;
		this.context = context;
		PCM_PATH = FileUtils.getVoicePCMFilePath(context);
		SPX_PATH = FileUtils.getVoiceSPXFilePath(context);
	}
	
	public void startRecord(){
		// A stopped thread that is still finishing its file is waited for before a new one starts.
		if (!isRecord && thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// When the previous thread is still RUNNABLE, no new thread starts, and setting the flag
		// again just keeps that recording going.
		isRecord = true;
		if((thread == null || thread.getState() != Thread.State.RUNNABLE)) {
			recoder = new AudioRecordThread(getPcmPath(), getSpxPath());
			thread = new Thread(recoder);
			thread.start();
		}
	}
	
	public String getPcmPath() {
		return PCM_PATH + new Date().getTime()+ ".pcm";
	}
	public String getSpxPath(){
		return SPX_PATH + new Date().getTime()+ ".spx";
	}
	
	/**
	 * Takes effect at the recording loop's next check. Before any recording has started, it does
	 * nothing.
	 */
	public void cancel(){
		if (recoder != null) {
			recoder.state = RECORD_CANCEL;
		}
	}
	/**
	 * The loop finishes its current read and write, then exits. The file is then kept and encoded,
	 * unless it lasted under one second.
	 */
	public void stop(){
		isRecord = false;
	}

	/**
	 * 将pcm音频数据编码成spx格式并写入文件
	 * @param pcmPath 源文件路径
	 * @param spxPath 目标文件路径
	 */
	private void encodeToSpx(String pcmPath,String spxPath){
		File file = new File(spxPath);
		if(file.exists())
			file.delete();
		
		File file1 = new File(SPX_PATH);
		if(!file1.exists())
			file1.mkdirs();
			
		// A non-zero return sets RECORD_SPX_OK. A zero return leaves the state at RECORD_IS_OK.
		int state = speex.encode(pcmPath, spxPath, 1, 16);
		if (state != 0) {
			recoder.state = RECORD_SPX_OK;
		}
	}

	public void setOnSpeexRecordListener(OnSpeexRecordListener listener) {
		this.listener = listener;
	}

	/**
	 * Both callbacks run on the recording thread, not the main thread.
	 */
	public interface OnSpeexRecordListener {
		public void onRecordDone();
		public void onRecordStateChange(float volume);
	}
	
	/**
	 * One instance per recording, with file paths fixed when it is built. state starts at 0, which
	 * matches no result code, until the run sets it. Callers read state and time after
	 * onRecordDone.
	 */
	public class AudioRecordThread implements Runnable {

		private AudioRecord audioRecord;
		public int state;
		private String pcmPath;
		private String spxPath;
		public long time;
		public AudioRecordThread(String pcmPath,String spxPath) {
			this.pcmPath = pcmPath;
			this.spxPath = spxPath;
		}

		private void creatAudioRecord() {
			bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,channelConfig, audioFormat);
			audioRecord = new AudioRecord(audioSource, sampleRateInHz,channelConfig, audioFormat, bufferSizeInBytes);
		}

		@Override
		public void run() {
			creatAudioRecord();

			// When the recorder fails to initialize, it is released and the listener gets
			// onRecordDone with RECORD_ERROR.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				audioRecord = null;
				// recoder is the outer field, which points at this instance unless startRecord has
				// since replaced it.
				recoder.state = RECORD_ERROR;
				if (listener != null) {
					listener.onRecordDone();
				}
				return;
			}

			audioRecord.startRecording();
			writeDateTOFile(pcmPath);
			// Encoding runs only after a normal stop. Too-short, cancelled and failed recordings
			// skip it, but the listener is still told.
			if (recoder.state == RECORD_IS_OK) {
				encodeToSpx(pcmPath,spxPath);
			}
			if (listener != null) {
				listener.onRecordDone();
			}
		}
		public String getPcmPath() {
			return pcmPath;
		}
		public void setPcmPath(String pcmPath) {
			this.pcmPath = pcmPath;
		}
		public String getSpxPath() {
			return spxPath;
		}

		public void setSpxPath(String spxPath) {
			this.spxPath = spxPath;
		}

		/**
		 * 将pcm音频数据写入文件
		 */
		private void writeDateTOFile(String audioPath) {
			long startTime = System.currentTimeMillis();
			byte[] audiodata = new byte[bufferSizeInBytes];
			FileOutputStream fos = null;

			File file = new File(audioPath);
			if (file.exists())
				file.delete();

			try {
				File file1 = new File(PCM_PATH);
				if(!file1.exists())
					file1.mkdirs();
				fos = new FileOutputStream(file);// 建立一个可存取字节的文件

				while (isRecord == true) {
					long afterTime = System.currentTimeMillis();
					// 2 * 60 * 1000 = 120000 ms. After that, stop() clears isRecord, this pass
					// still reads and writes once, and the while check then ends the loop.
					if(afterTime - startTime > 2 * 60 * 1000){
						handler.sendEmptyMessage(1);
						stop();
					}
					// Deletes both files, stops and releases the recorder, then returns early, so
					// state stays RECORD_CANCEL and the release after the finally block is
					// skipped.
					if (recoder.state == RECORD_CANCEL) {
						File file2 = new File(recoder.pcmPath);
						if (file2.exists()) {
							file2.delete();
						}
						File file3 = new File(recoder.spxPath);
						if (file3.exists()) {
							file3.delete();
						}
						
						audioRecord.stop();
						audioRecord.release();
						return;
					}
					int readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
					int v = 0;  
                    // 将 buffer 内容取出，进行平方和运算  
                    for (int i = 0; i < audiodata.length; i++) {  
                        // Squares each signed byte over the whole buffer, not each 16-bit sample
                        // and not just the bytes read, then divides by readsize. For example, 640
                        // bytes each equal to 10 with readsize 640 give 64000 / 640 = 100.
                        v += audiodata[i] * audiodata[i];  
                    }
					if(listener != null && readsize > 0){
						listener.onRecordStateChange(v/(float)readsize);
					}
					if (readsize > 0) {
						fos.write(audiodata, 0, readsize);
					}
				}
				
				// A cancel that arrives after the loop has ended keeps its RECORD_CANCEL state
				// here.
				if (recoder.state != RECORD_CANCEL) {
					recoder.state = RECORD_IS_OK;
				}
				long finishTime = System.currentTimeMillis();
				// Under one second counts as too short, and the PCM file is deleted. For example,
				// 800 ms gives RECORD_TIME_SHORT, while 1500 ms stores time = 1500.
				if(finishTime - startTime <1000){
					recoder.state = RECORD_TIME_SHORT;
					file.delete();
				}else{
					recoder.time = finishTime - startTime;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception during writing marks the run failed, so run() skips encoding.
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
			// 停止并释放录音
			audioRecord.stop();
			// Runs after a normal loop exit or an exception, but not after a cancel, which has
			// already released the recorder.
			audioRecord.release();
		}
	}
}
