/*
 * Downloads an APK over HTTP into a local file while a progress dialog shows the percentage, then
 * optionally opens the system installer on it. One shared instance holds the activity, dialog,
 * target path and install flag, and each showUpgradeAppDialog call overwrites them before it shows
 * the dialog and starts the download. AppUpgradeUtil probes the URL and splits the file across
 * worker threads that write into a preallocated file. A monitor thread sums their progress into
 * beingOperate and reports the result through finishOperate. Cancelling the dialog pauses the
 * workers and asks whether to stop or resume.
 */
package com.jalriza.healthtree.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomAppUpgradeDialog {
	
	private boolean isInstall=true;
	
	
	private Activity activity;
	ProgressDialog progressDialog;
	private TextView titleView;
	private TextView valueView;
	private ProgressBar progressBar;
	private String titleContent;
	private String savePath;
	/**
	 * Created lazily by getInstance under a class lock, and checked again inside the lock so that
	 * concurrent first calls create one instance.
	 */
	private static CustomAppUpgradeDialog thisDialog;
	private boolean isCancelable;
	
	
	public static CustomAppUpgradeDialog getInstance(){
		if(null==thisDialog){
			synchronized (CustomAppUpgradeDialog.class) {
				if(null==thisDialog){
					thisDialog=new CustomAppUpgradeDialog();
				}
			}
		}
		return thisDialog;
	}
	
	private CustomAppUpgradeDialog(){}
	
	public void showUpgradeAppDialog(Activity activity,String filePath){
		showUpgradeAppDialog(activity, filePath, true);
	}
	/**
	 * Installs afterwards, with no custom title. The file is saved in the app download directory,
	 * named with the current time in milliseconds plus .apk, so each call writes a fresh file
	 * name.
	 */
	public void showUpgradeAppDialog(Activity activity,String filePath,boolean isCancelable){
		showUpgradeAppDialog(activity, filePath, true, null, FileUtils.getAppDownloadPath(activity) + System.currentTimeMillis() + ".apk",isCancelable);
	}
	/**
	 * 显示自定义dialog
	 * @param activity
	 * @param filePath 应用下载路径
	 * @param isInstall 是否下载完后进入安装界面
	 * @param title 标题内容(例如：下载最新版本)
	 * @param saveFileName 保存文件名称 (例如：/mnt/sdcard/save.apk)
	 * @param isCancelable 是否可取消
	 */
	public void showUpgradeAppDialog(Activity activity,String filePath,boolean isInstall,String title,String saveFileName,boolean isCancelable){
		// Fields are assigned before show runs because show reads titleContent, and the download
		// listener later reads activity, isInstall and savePath. Any exception is printed and
		// nothing else happens.
		try {
			this.isInstall=isInstall;
			titleContent=title;
			this.activity=activity;
			this.isCancelable=isCancelable;
			this.savePath = saveFileName;
			show(activity,isCancelable);
			downloadApp(filePath, savePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Builds a new ProgressDialog on each call, so after a cancel and resume the view fields point
	 * at the fresh layout that updateProgress writes to.
	 */
	private void show(final Activity activity,final boolean isCancelable) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(isCancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		if(isCancelable){
			// Cancelling pauses every worker first, so no bytes are written while the confirm
			// dialog is up. The positive button stops the upgrade. Any other button resumes the
			// workers and opens a new progress dialog, because the old one was cancelled.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.i("download", "onCancel,time:"
							+ System.currentTimeMillis());
					
					download.pause();
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								stopUpgrade();
							} else {
								download.resume();
								show(activity,isCancelable);
							}
						}
					};
					Log.i("download", "showDialog前,time:"
							+ System.currentTimeMillis());
					DialogUtils.showDialog(activity, "退出更新", "是否现在退出更新?",
							"确定", "取消", listener, listener);
					Log.i("download", "showDialog后,time:"
							+ System.currentTimeMillis());
				}
			});
	
		}
		progressDialog.show();
		View view = activity.getLayoutInflater().inflate(R.layout.custom_app_update_layout, null);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) LinearLayout.LayoutParams.MATCH_PARENT,
				(int) LinearLayout.LayoutParams.WRAP_CONTENT);
		// The custom layout replaces the dialog's own content, and the title keeps the layout's
		// text when no title was supplied.
		progressDialog.setContentView(view, params);

		titleView = (TextView) view.findViewById(R.id.custom_update_title);
		valueView = (TextView) view
				.findViewById(R.id.custom_update_progressbar_value);
		progressBar = (ProgressBar) view
				.findViewById(R.id.custom_update_progressbar);
		if(null!=titleContent){
			titleView.setText(titleContent);
		}
		
	}

	private float lastProgressValue=0;

	private void updateProgress(final float vs) {
		// Skips an update unless it is exactly 100 or at least one point away from the last shown
		// value, and skips every update while paused. For example, with 12.0 shown, 12.6 is
		// skipped and 13.2 is posted. A skipped call off the main thread sleeps 100 ms, which
		// paces the monitor thread's polling loop.
		if(vs!=100.0f&&(Math.abs(vs-lastProgressValue)<1.0f||download.isStopNow())){
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		valueView.post(new Runnable() {
			@Override
			public void run() {
				float value = vs;
				// Workers may read slightly past their slice, so the value can exceed 100 and is
				// clamped here. The pattern "##0.00" renders 13.2 as 13.20, and the bar gets the
				// truncated 13.
				if (value > 100.0f) {
					value = 100.0f;
				}
				lastProgressValue=vs;
				String v = new DecimalFormat("##0.00").format(value);
				Log.i("download", "updateProgress--post ,值：" + v);
				valueView.setText(v + "%");
				progressBar.setProgress((int) value);
			}
		});
	}

	private AppUpgradeUtil download = new AppUpgradeUtil();


	/**AppUpgradeUtil 
	 * 下载资源工具类
	 */
	class AppUpgradeUtil {
		/**
		 * Milliseconds (120 seconds), used as the probe's read timeout and as each worker's
		 * connect timeout.
		 */
		public static final int SOCKET_OUT_TIME = 120000;
		private long fileLength = 0;
		/**
		 * isStopNow marks a user pause and isCancelNow a stop. Both are volatile because worker,
		 * monitor and UI threads read them.
		 */
		private volatile boolean isCancelNow = false, isStopNow = false;

		private int defthreadSize = 1;

		/**
		 * Counts the workers that have ended and is raised in each worker's finally block. The
		 * monitor loop waits until it equals the thread count.
		 */
		private AtomicInteger isStopSize;
		private DownloadThread[] workers;
		private DownFileListener downFileListener =null;

		public void pause() {
			isStopNow = true;
			Log.i("download", "AppUpgradeUtil:pause");
			if (workers != null) {
				for (DownloadThread worker : workers) {
					worker.pause();
				}
			}
		}
		
		public boolean isStopNow(){
			return isStopNow;
		}

		public void resume() {
			isStopNow = false;
			Log.i("download", "AppUpgradeUtil:resume");
			if (workers != null) {
				for (DownloadThread worker : workers) {
					worker.resumed();
				}
			}
		}

		public void downFile(final String filePath, final String savaPath) {
			downFile(filePath, savaPath, defthreadSize, null);
		}

		/**
		 * 下载文件
		 * 
		 * @param filePath
		 *            下载路径
		 * @param savaPath
		 *            保存地址
		 * @param downFileListener
		 *            监听接口
		 */
		public void downFile(final String filePath, final String savaPath,
				final DownFileListener downFileListener) {
			downFile(filePath, savaPath, defthreadSize, downFileListener);

		}

		/**
		 * 下载文件
		 * 
		 * @param filePath
		 *            下载路径
		 * @param savaPath
		 *            保存地址
		 * @param defthreadSize
		 *            下载线程数
		 * @param downFileListener
		 *            监听接口
		 */
		public void downFile(final String filePath, final String savaPath,
				final int defthreadSize,
				final DownFileListener downFileListener) {
			try {
				Log.i("download", "downFile开始");
				this.downFileListener = downFileListener;
				// Resetting every flag and the counter lets the same instance run another download
				// after a stop.
				this.isStopSize = new AtomicInteger(0);
				this.isCancelNow = false;
				this.isStopNow = false;
				this.workers = null;
				this.defthreadSize = defthreadSize;
				File file = new File(savaPath);
				if (file.exists()) {
					file.delete();
				}
				if (this.downFileListener != null) {
					new Thread() {
						@Override
						public void run() {
							try {
								// The thread count is reread on each pass because the probe thread
								// may lower it to 1 after this loop starts. Before the workers
								// exist, a cancel ends the loop; otherwise the loop sleeps 100 ms.
								// Once the workers exist, it sums each worker's readyLength and
								// calls beingOperate.
								while (isStopSize.intValue() != AppUpgradeUtil.this.defthreadSize) {
									if (workers == null && isCancelNow) {
										break;
									}
									long readLength = 0;
									if (workers != null) {
										for (DownloadThread worker : workers) {
											if (worker != null) {
												readLength += worker
														.getReadyLength();
											}
										}
										downFileListener.beingOperate(
												fileLength, readLength);
									} else {
										Thread.sleep(100);
									}
								}
								File file = new File(savePath);
								long nowLong = file.length();
								long doneLength = 0;
								if (workers != null) {
									for (DownloadThread worker : workers) {
										if (worker != null) {
											doneLength += worker.getReadyLength();
										}
									}
								}
								// Success needs no cancel, created workers, and both the file
								// length and the summed bytes at least fileLength. For example,
								// with fileLength 1000, workers that read 600 and 400 give true.
								// When the probe fails, appearException leads to stopUpgrade,
								// whose cancel ends the loop with workers null, so false is
								// reported.
								if (fileLength <= nowLong && !isCancelNow
										&& workers != null && fileLength <= doneLength) {
									downFileListener.finishOperate(true);
								} else {
									downFileListener.finishOperate(false);
								}

							} catch (Exception e) {
								if (downFileListener != null) {
									downFileListener.appearException(e);
								}
								e.printStackTrace();
							}
						}
					}.start();
				}
	
				new Thread() {
					@Override
					public void run() {
						try {
							URL url = new URL(filePath);
							HttpURLConnection connection = (HttpURLConnection) url
									.openConnection();
	
							connection.setReadTimeout(AppUpgradeUtil.SOCKET_OUT_TIME);
							connection.setRequestMethod("GET");
							connection.setRequestProperty("Charset", "UTF-8");
	
							fileLength = connection.getContentLength();
							String ranges = connection
									.getHeaderField("Accept-Ranges");
							// Without byte-range support, the download falls back to one thread
							// covering the whole file.
							if (ranges != null && "bytes".equals(ranges)) {
	
							} else {
								AppUpgradeUtil.this.defthreadSize = 1;
							}
							connection.disconnect();
							// 每条线程下载大小
							long readlen = fileLength
									/ AppUpgradeUtil.this.defthreadSize + 1;
							// readlen gives each slice one extra byte so the slices still cover
							// the file after integer division; for example, 1000 bytes over 3
							// threads gives 334, with starts at 0, 334 and 668. Setting the file
							// length up front lets each worker seek to its offset and write in any
							// order.
							RandomAccessFile file = new RandomAccessFile(
									savaPath, "rw");
							file.setLength(fileLength);
							file.close();
							workers = new DownloadThread[AppUpgradeUtil.this.defthreadSize];
							// 开始分开线程下载
							for (int i = 0; i < AppUpgradeUtil.this.defthreadSize; i++) {
								long start = i * readlen;
								workers[i] = new DownloadThread(filePath,
										savaPath, start, readlen);
								workers[i].start();
							}
						} catch (Exception e) {
							if (downFileListener != null) {
								downFileListener.appearException(e);
							}
							e.printStackTrace();
						}
					}
				}.start();
	
			} catch (Exception e) {
				/**	出现异常时直接告知监听者处理 */
				if (downFileListener != null) {
					downFileListener.appearException(e);
				}
				e.printStackTrace();
			}
		}

		/**
		 * 停止下载文件
		 */
		public void stopDownFile() {
			// The flag is set before the workers are woken, so a worker waiting in pause sees the
			// cancel when it wakes and breaks out.
			isCancelNow = true;
			if (workers != null) {
				for (DownloadThread worker : workers) {
					if (worker != null) {
						worker.resumed();
					}
				}
			}
		}

		/**
		 * 下载文件异步线程
		 */
		class DownloadThread extends Thread {
			private long readyLength = 0;
			private String inPath;
			private String savaPath;
			private long startPost;
			private long readLen;
			private volatile boolean isPause = false;

			/**
			 * 文件下载异步线程
			 * 
			 * @param inPath
			 *            文件路径
			 * @param savaPath
			 *            文件保存路径
			 * @param start
			 *            下载开始位置
			 * @param read
			 *            下载长度
			 */
			public DownloadThread(String inPath, String savaPath, long start,
					long read) {
				super();
				this.inPath = inPath;
				this.savaPath = savaPath;
				startPost = start;
				readLen = read;
			}

			/**
			 * 获取已经下载长度
			 */
			public long getReadyLength() {
				return this.readyLength;
			}

			public void pause() {
				isPause = true;
			}

			public void resumed() {
				synchronized (this) {
					isPause = false;
					notify();
				}
			}

			@Override
			public void run() {
				InputStream is = null;
				RandomAccessFile randomFile = null;
				try {
					Log.i("download", "DownloadThread线程：" + getName() + ",开始");
					URL url = new URL(inPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setConnectTimeout(SOCKET_OUT_TIME);
					// The range is open-ended, so the server may keep sending past this slice. The
					// loop stops once readyLength reaches readLen, which can overshoot by less
					// than one 1024-byte buffer covering offsets the next slice also writes.
					conn.setRequestProperty("Range", "bytes=" + startPost + "-");// 设置获取实体数据的范围
					is = conn.getInputStream();
					randomFile = new RandomAccessFile(savaPath,
							"rw");
					randomFile.seek(startPost);
					byte[] by = new byte[1024];
					int len;
					while (readyLength < readLen) {
						len = is.read(by);
						if (len == -1 || isCancelNow) {
							break;
						}
						// Pause is checked only after a read returns, so the chunk already in the
						// buffer is written once the worker resumes. The wait loop also exits on
						// cancel, so stopDownFile can end a paused worker.
						if (isPause) {
							Log.i("download", "this.wait()前");
							synchronized (this) {
								while (isPause && !isCancelNow) {
									wait();
								}
							}
							Log.i("download", "this.wait()后");
							if (isCancelNow) {
								break;
							}
						}
						randomFile.write(by, 0, len);
						readyLength += len;
					}
					randomFile.close();
					is.close();
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FileUtils.closeQuietly(randomFile);
					FileUtils.closeQuietly(is);
					// Counted in finally so that a worker failing with an exception still lets the
					// monitor loop finish.
					isStopSize.incrementAndGet();
				}
			}
		}
	}

	interface DownFileListener {

		public void finishOperate(boolean isFinish);

		public void beingOperate(long zongLength, long readLength);

		public void appearException(Exception exception);
	}

	private void downloadApp(String filePath, String savaPath) {
		download.downFile(filePath, savaPath, new DownFileListener() {
			@Override
			public void finishOperate(boolean isFinish) {
				final boolean isOver = isFinish;
				// Runs on the UI thread because it dismisses the dialog and may show a toast or
				// start the installer. The dialog reference is cleared after dismiss.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						progressDialog=null;
						if (!isOver) {
							Toast.makeText(activity, "更新包下载失败,请重试",
									Toast.LENGTH_SHORT).show();
						}else{
							if(isOver&&isInstall){
								installApp();
							}
						}
					}
				});

			}
			@Override
			public void beingOperate(long zongLength,
					long readLength) {
				// Percentage of the total; for example, 512 of 2048 bytes gives 25.0.
				float value=(readLength+0.0f)/zongLength*100.0f;
				updateProgress(value);
			}
			@Override
			public void appearException(Exception exception) {
				Log.i("download","出现异常");
				// Any download exception stops the upgrade, which also ends a monitor loop still
				// waiting for workers that were never created.
				stopUpgrade();
			}

		});

	}
	/**停止下载
	 * 
	 */
	public void dismiss() {
		stopUpgrade();
	}

	/**
	 * 停止下载更新
	 */
	public void stopUpgrade() {
		download.stopDownFile();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Pushes 0 through the same throttle, so it is skipped while paused or when the last shown
		// value is below 1.
		updateProgress(0.0f);
	}

	/**
	 * 安装app
	 */
	public void installApp() {
		// Opens the saved APK with the package-archive MIME type so the system installer can
		// handle it. savePath is the path given by the most recent showUpgradeAppDialog call.
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(new File(savePath)),
				"application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

}
