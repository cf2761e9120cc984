/*
 * Downloads a URL into a local file with several threads that use HTTP Range requests. downFile
 * resets the shared state and deletes any old file. A setup thread then reads the content length,
 * splits it into equal ranges and starts one DownloadThread per range, each writing at its own
 * offset in the file. When a listener is given, a monitor thread sums the workers' progress until
 * every worker has bumped isStopSize, then checks the file size. pause, resume and stopDownFile
 * set flags that workers check between buffers.
 */
package com.jalriza.healthtree.toolbox;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *	文件下载
 */
public class FileDownloadUtils {
	/**
	 * 120000 ms is two minutes. It is the read timeout of the length probe and the connect timeout
	 * of each worker.
	 */
	private static final int NET_TIME = 120000;
	private String savePath;
	private boolean isCancelNow = false,isStopNow=false;
	
	/**
	 * The flag is set even before workers exist, and the setup thread checks it when creating
	 * workers, so an early pause still takes effect.
	 */
	public void pause(){
		
		isStopNow = true;
		Log.i("download", "AppUpgradeUtil:pause");
		if(workers == null){
			return;
		}
		for (DownloadThread downloadThread : workers) {
			if(downloadThread != null){
				downloadThread.pause();
			}
		}
	}
	
	public boolean isStopNow()
	{
		return isStopNow;
	}
	
	public void resume(){
		
		isStopNow = false;
		Log.i("download", "AppUpgradeUtil:resume");
		if(workers == null){
			return;
		}
		for (DownloadThread downloadThread : workers) {
			if(downloadThread != null){
				downloadThread.resumed();
			}
		}
	}
	
	/**
	 * With a null listener no monitor thread starts, so nothing reports progress or completion. A
	 * threadSize of 0 makes the split below throw, and the setup thread reports that through
	 * appearException.
	 */
	public void downFile(final String filePath,final String savaPath,final int threadSize,final DownFileListener listener){

		try {
			Log.i("download", "downFile开始");
			downFileListener = listener;
			isStopSize = new AtomicInteger(0);
			isCancelNow = false;
			isStopNow = false;
			savePath = savaPath;

			File file = new File(savaPath);
			// The old file is removed so that bytes from an earlier download cannot remain past
			// the new content.
			if(file.exists()){
				file.delete();
			}

			new Thread(){
				public void run() {
					try{
						URL url = new URL(filePath);
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setReadTimeout(NET_TIME);
						connection.setRequestMethod("GET");
						connection.setRequestProperty("Charset", "UTF-8");
						// The connection is used only to read Content-Length and is closed before
						// any body is read.
						fileLength = connection.getContentLength();
						connection.disconnect();

						//长度未知时返回-1
						if(fileLength == -1){
							fileLength = Integer.MAX_VALUE;
						}

						// Zero length starts no workers; the monitor reports finish at once.
						if(fileLength<=0){
							isStopSize.set(threadSize);
							return;
						}

						// For example, 1000 bytes over 2 threads gives tempFileLen 500 and readlen
						// 501, so the workers start at offsets 0 and 501.
						long tempFileLen = fileLength/threadSize;//每个文件实际长度
						long readlen = tempFileLen+1;//带读的文件长度

						// Opening in "rw" mode and closing again creates the file empty before the
						// workers write into it.
						RandomAccessFile file = new RandomAccessFile(savaPath,"rw");
						file.close();
						workers = new DownloadThread[threadSize];
						for (int i = 0; i < threadSize; i++) {
							long start = readlen*i;
							workers[i] = new DownloadThread(filePath,savaPath, start, readlen);
							if(isStopNow){
								workers[i].pause();
							}
							workers[i].start();
						}
					}catch(Exception e){

						if(downFileListener != null){
							downFileListener.appearException(e);
						}

						e.printStackTrace();
					}
				};
			}.start();

			if(downFileListener != null){
				new Thread(){
					public void run() {
						try{
							// Polls continuously without sleeping, reporting summed progress on
							// every pass until all workers have finished.
							for(;;){
								try
								{
									if(isStopSize.intValue() == threadSize){
										File file = new File(savePath);

										long nowLong = file.length();
										// A download that wrote nothing leaves no empty file
										// behind.
										if(nowLong == 0){
											file.delete();
										}

										// Unknown length counts as success once any bytes arrived.
										if(nowLong == fileLength || (fileLength == Integer.MAX_VALUE && nowLong > 0)){
											downFileListener.finishOperate();
										}else{
											downFileListener.appearException(null);
										}

										return;
									}

									long readyLength=0;

									if(workers != null){
										for (DownloadThread downloadThread :workers) {
											if(downloadThread!=null){
												readyLength += downloadThread.getReadyLength();
											}
										}
										downFileListener.beingOperate(fileLength, readyLength);
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}catch(Exception e){

							if(downFileListener != null){
								downFileListener.appearException(e);
							}
							e.printStackTrace();
						}
					};
				}.start();
			}

		}catch(Exception e){

			if(downFileListener != null){
				downFileListener.appearException(e);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Workers stop at their next buffer and still count as finished, so the monitor then reports
	 * appearException unless the file length already matches.
	 */
	public void stopDownFile(){
		isCancelNow = true;
	}
	
	/**
	 * Uses two threads and no listener, so progress and completion are never reported.
	 */
	public void downFile(final String filePath,final String savaPath){
		downFile(filePath, savaPath, 2, null);
	}

	/**
	 * Counts finished workers; the monitor compares it with threadSize to know when all of them
	 * are done.
	 */
	private AtomicInteger isStopSize;
	private long fileLength = 0;

	private DownloadThread[] workers;
	private DownFileListener downFileListener;
	class DownloadThread extends Thread{
		private long startPost;
		private long readLen;
		private String inPath;
		private long readyLength = 0;
		private String savaPath;
		private boolean isPause = false;
		
		public DownloadThread(String inPath,String savaPath,long start,long read){
			this.inPath = inPath;
			this.savaPath = savaPath;
			this.startPost = start;
			this.readLen = read;
		}

		public long getReadyLength() {
			return readyLength;
		}
		
		/**
		 * The pause takes effect only when the worker's current read returns.
		 */
		public void pause(){
			this.isPause = true;
		}
		
		public void resumed(){
			synchronized (this) {
				isPause = false;
				this.notify(); 
			}
		}

		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			RandomAccessFile randomFile = null;
			try
			{
				Log.i("download", "DownloadThread线程："+this.getName()+",开始");
				URL url = new URL(inPath);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setConnectTimeout(NET_TIME);
				// The range is open-ended and the loop checks readLen only before each read, so
				// the last write can run past readLen by less than one buffer.
				conn.setRequestProperty("Range", "bytes="+startPost+"-");

				is = conn.getInputStream();
				randomFile = new RandomAccessFile(savaPath, "rw");
				randomFile.seek(startPost);

				int len=0;
				byte[] by = new byte[1024];
				while(readyLength < readLen && (len=is.read(by)) != -1){

					if(isCancelNow){
						break;
					}

					if(isPause){
						Log.i("download", "this.wait()前");
						synchronized (this) {
							// Waiting in a loop under the lock guards against spurious wakeups;
							// resumed() clears the flag under the same lock before notify.
							while(isPause){
								this.wait();
							}
						}
						Log.i("download", "this.wait()后");
					}
					
					// A buffer read before the pause is written after resume, so no data is lost
					// across a pause.
					randomFile.write(by, 0, len);
					readyLength+=len;
				}


			}catch(Exception e){
				e.printStackTrace();
			}finally{
				FileUtils.closeQuietly(randomFile);
				FileUtils.closeQuietly(is);
				if(conn != null){
					conn.disconnect();
				}
				// Also counted after a cancel or an error, so the monitor can end.
				isStopSize.incrementAndGet();
			}
		};
	}

}
