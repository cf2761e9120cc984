/*
 * Stand-in for the Rong IM kit voice handler: records AMR voice notes into a folder and plays
 * audio back.
 */
package io.rong.imkit.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public interface IVoiceHandler {

	/** Starts recording into a new file of the folder. */
	void startRec() throws IOException;

	/**
	 * Stops recording. With keep the file's uri is returned; otherwise, or when nothing usable was
	 * recorded, the file is deleted and null is returned.
	 */
	Uri stopRec(boolean keep);

	/** Plays the audio at uri, stopping anything playing before. */
	void play(Uri uri) throws IOException;

	/** Stops playback. */
	void stop();

	/** Input level of the running recording, 0 (silence) to about 50; 0 when not recording. */
	int getCurrentDb();

	class VoiceHandler implements IVoiceHandler {

		private final Context context;
		private final File folder;
		private MediaRecorder recorder;
		private File recording;
		private MediaPlayer player;

		public VoiceHandler(Context context, File folder) {
			this.context = context;
			this.folder = folder;
		}

		@Override
		public void startRec() throws IOException {
			if (recorder != null) {
				stopRec(false);
			}
			if (!folder.exists()) {
				folder.mkdirs();
			}
			recording = new File(folder, System.currentTimeMillis() + ".amr");
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recording.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		}

		@Override
		public Uri stopRec(boolean keep) {
			if (recorder == null) {
				return null;
			}
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop fails when no audio was captured; the file is then unusable
				keep = false;
			}
			recorder.release();
			recorder = null;
			File file = recording;
			recording = null;
			if (keep && file.exists()) {
				return Uri.fromFile(file);
			}
			file.delete();
			return null;
		}

		@Override
		public void play(Uri uri) throws IOException {
			stop();
			final MediaPlayer mp = new MediaPlayer();
			player = mp;
			mp.setDataSource(context, uri);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer m) {
					m.release();
					if (player == m) {
						player = null;
					}
				}
			});
			mp.prepare();
			mp.start();
		}

		@Override
		public void stop() {
			if (player != null) {
				MediaPlayer mp = player;
				player = null;
				try {
					mp.stop();
				} catch (IllegalStateException e) {
					// not started yet
				}
				mp.release();
			}
		}

		@Override
		public int getCurrentDb() {
			if (recorder == null) {
				return 0;
			}
			int amplitude = recorder.getMaxAmplitude();
			if (amplitude <= 1) {
				return 0;
			}
			// 20*log10 of the peak amplitude (up to ~90), less a 40 dB floor for room noise
			return Math.max(0, (int) (20 * Math.log10(amplitude)) - 40);
		}
	}
}
