/*
 * Plays a sample file on a background thread by writing its bytes to a streaming 8000 Hz 16-bit
 * AudioTrack, after skipping a 44-byte header. The volatile stop flag is shared: play clears it,
 * stop and release set it, and the playback loop checks it before each write.
 */
package com.jalriza.healthtree.toolbox;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;

/**
 * 语音播放器类
 */
public class VoicePlayer {

	public interface VoicePlayListener {
		public void onPlayComplete(String path);
	}

	VoicePlayListener listener;
	private Thread writePCMThread;
	private AudioTrack audioTrack = null;
	private volatile boolean stop = true;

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

				// A play while an earlier thread is runnable stops that playback and reports
				// completion without starting another.
				if (writePCMThread != null
						&& writePCMThread.getState() == Thread.State.RUNNABLE) {

					stop = true;

					if (listener != null)
						listener.onPlayComplete(file);
				} else {

					writePCMThread = new Thread(new Runnable() {
						@Override
						public void run() {
							FileInputStream fis = null;
							try {
								initAudioTrack();
								audioTrack.play();

								File wavFile = new File(file);

								fis = new FileInputStream(wavFile);
								// 44 bytes is the length of a standard WAV header, so header bytes
								// are not played as samples.
								fis.skip(44);

								byte[] buff = new byte[1024];
								int len = 0;
								while ((len = fis.read(buff)) >= 0) {
									if (stop)
										break;
									audioTrack.write(buff, 0, len);
								}
								// Reported on the playback thread, also after an early stop; an
								// exception earlier in the block skips the callback.
								if (listener != null)
									listener.onPlayComplete(file);
								audioTrack.release(); // 释放audiotrack资源
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								// Runs after success or failure, clearing the playing state so
								// isPalying returns false, then closing the stream.
								release();
								if (fis != null)
									fis.close();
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

	private void initAudioTrack() {

		// STREAM_MUSIC,当前播放的音乐或其他声音
		// 固定采样频率 8000
		// 单声道
		// 固定值.表示位深度是16位
		// 固定值.缓冲区大小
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
}
