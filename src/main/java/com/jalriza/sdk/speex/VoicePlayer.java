/*
 * Plays a WAV file's PCM data through an AudioTrack on its own thread, streaming 1024-byte chunks
 * after the header. play starts a thread only for an existing, readable, non-directory file.
 * Calling play while a playback thread is RUNNABLE instead sets the shared stop flag and reports
 * completion, so a second call halts playback. stop and release both set that flag, and the write
 * loop checks it before each chunk.
 */
package com.jalriza.sdk.speex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;

public class VoicePlayer {

	private AudioTrack audioTrack = null;
	
	VoicePlayListener listener;

	private Thread writePCMThread;
	private volatile boolean stop = false;

	public interface VoicePlayListener {
		
		void onPlayComplete(String path);
		
	}
	
	public VoicePlayer() {

		init();
	}

	public void init() {
        
	}

	public void play(final String file) {
		try {
			File f = new File(file);
			if (f.exists() && !f.isDirectory() && f.canRead()) {
				stop = false;
				// The flag is cleared first so a new thread starts unstopped; in the running case
				// it is set again at once.
				if (writePCMThread != null
						&& writePCMThread.getState() == Thread.State.RUNNABLE) {
					stop = true;
					if (listener != null) {
						listener.onPlayComplete(file);
					}
				} else {
					writePCMThread = new Thread(new Runnable() {
						public void run() {
							try {
								initAudioTrack();
								audioTrack.play();

								File wavFile = new File(file);

								FileInputStream fis = new FileInputStream(
										wavFile);
								try {
									// 跳过WAV文件头
									fis.skip(44);

									byte[] buff = new byte[1024];
									int len;
									// The loop ends at end of file or on stop. Either way
									// onPlayComplete fires afterwards, so a stopped playback also
									// reports completion.
									while ((len = fis.read(buff)) >= 0) {
										if (stop)
											break;
										audioTrack.write(buff, 0, len);
									}
								} finally {
									fis.close();
								}
								if (listener != null) {
									listener.onPlayComplete(file);
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (audioTrack != null) {
									audioTrack.release();
								}
							}
							try {
								// release() only sets the stop flag; the AudioTrack itself is
								// released in the finally block above.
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

	public void release() {
		stop = true;
	}

	public void stop() {
		stop = true;
	}

	private void initAudioTrack() {
		// Device capabilities
		int minBufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		System.out.println("minBufferSize = " + minBufferSize);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);

		audioTrack.setStereoVolume(1.0f, 1.0f); // 设置播放音量
		System.out.println("initAudioTrack over");
	}
	
	public void setOnVoicePlayListener(VoicePlayListener listener) {
		this.listener = listener;
	}

}
