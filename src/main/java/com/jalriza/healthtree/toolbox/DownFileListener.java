/*
 * Callbacks for download progress in bytes, failures, and completion.
 */
package com.jalriza.healthtree.toolbox;

interface DownFileListener {
	
	public void beingOperate(long fileLength,long fileReadyLen);
	
	public void appearException(Exception e);
	
	public void finishOperate();
}
