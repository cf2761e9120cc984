/*
 * Manages a cache directory of recordings keyed by an id. Raw PCM goes to cache/pcm/id.pcm and
 * encoded Speex goes to cache/spx/id.spx. Construction creates the cache directory and opens a
 * Speex codec. Callers write PCM through getPcmOutput, then encodeToSpx hands both paths to the
 * native encoder. close releases the native codec, after which encode and decode calls go to a
 * closed codec.
 */
package com.jalriza.sdk.speex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SpeexLocal {
	
	public static final String WAV_FILE_SUFFIX = ".wav";
	
	public static final String SPX_FILE_SUFFIX = ".spx";

	public static final String PCM_FILE_SUFFIX = ".pcm";
	
	Speex speex ;
	
	public void setNdkPath(String ndkPath){
		this.ndkSpeexPath = ndkPath;
	}
	
	public void close(){
		speex.close();
	}
	
	String pcmPath;

	String speexPath;
	
	String ndkSpeexPath;

	public SpeexLocal(String cachePath) {
		File file = new File(cachePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		pcmPath = cachePath + "/pcm";
		speexPath = cachePath + "/spx";
		// ndkSpeexPath starts as speexPath with a trailing separator, and setNdkPath may later replace it.
		ndkSpeexPath = cachePath + "/spx/";
		speex = new Speex(true);
	}
	
	public String getNowTimeId() {
		return String.valueOf(System.currentTimeMillis());
	}

	public void delete(String id) {
		File pcmFile = new File(getPcmPath(id));
		if (pcmFile.exists()) {
			pcmFile.delete();
		}
		File spxFile = new File(getSpxPath(id));
		if (spxFile.exists()) {
			spxFile.delete();
		}
	}
	
	public static SpeexLocal openSpeexCahce(String cachePath){
		return new SpeexLocal(cachePath);
	}
	
	private String getPcmPath(String id) {
		return this.pcmPath + "/" + id + PCM_FILE_SUFFIX;
	}

	private String getSpxPath(String id) {
		return speexPath + "/" + id + SPX_FILE_SUFFIX;
	}
	
	public OutputStream getPcmOutput(String id) throws FileNotFoundException {
		File file = new File(pcmPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new FileOutputStream(getPcmPath(id));
	}
	
	/**
	 * The decoded output sits beside the input with .wav appended, e.g. cache/spx/42.spx.wav.
	 */
	public int decodeSpx(String id) {
		String speexPath = getSpxPath(id);
		return this.speex.decode(speexPath, speexPath+WAV_FILE_SUFFIX);
	}

	/**
	 * An existing .spx for this id is removed first, and the spx directory is recreated if it is
	 * missing.
	 */
	public int encodeToSpx(String id) {
		String speexPath = getSpxPath(id);
		File file = new File(speexPath);
		if (file.exists()) {
			file.delete();
		}
		file = new File(this.speexPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Only the file name is kept and prefixed with ndkSpeexPath. With id 42 and the default
		// prefix the target is cache/spx/42.spx. The prefix is concatenated directly, so a path
		// set through setNdkPath needs its trailing separator.
		String tmp = speexPath.substring(speexPath.lastIndexOf("/")+1);
		speexPath = this.ndkSpeexPath+tmp;
		return speex.encode(getPcmPath(id), speexPath, 1,
				16);
	}

}
