/*
 * Shows one shared loading dialog and counts overlapping requests, so the dialog closes only after
 * as many dismiss calls as show calls. The dialog and counter are static, so all callers share
 * them. For example, two shows followed by one dismiss leave the dialog up with count 1, and a
 * second dismiss brings the count to 0 and closes it. A user cancel, or dismissProgressDialogNow,
 * clears both at once.
 */
package com.jalriza.healthtree.toolbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.jalriza.healthtree.R;

import java.util.concurrent.atomic.AtomicInteger;

public class ProgressDialogUtils {
	private static ProgressDialog mProgressDialog; // loading框
	public static final boolean isCancelable = true;
	private static AtomicInteger count = new AtomicInteger(0);//计数器

	public static void showProgressDialog(Activity activity, CharSequence message,
			final DialogInterface.OnCancelListener cancelLis) {
		if(activity != null){
			try {
				// A null or blank message falls back to a default text.
				if (message == null || message.toString().trim().equals("")) {
					message = "正在加载...";
				}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					count.incrementAndGet();//提交了多次请求，只显示一个加载框，count增加
				} else {
					// The count is reset rather than incremented, so a stale count from an earlier
					// dialog is discarded.
					count.set(1);
					mProgressDialog = ProgressDialog.show(activity, "", message, true, true,
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									try {
										// Clears the shared state before forwarding, so a later
										// show builds a new dialog.
										mProgressDialog = null;
										count.set(0);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (cancelLis != null) {
										cancelLis.onCancel(dialog);
									}
								}
							});
					mProgressDialog.setCancelable(isCancelable);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void showProgressDialog(Activity activity,final DialogInterface.OnCancelListener cancelLis){
		if(activity != null){
			try {
				// The message text comes from R.string.loading.
				String loading = activity.getResources().getString(R.string.loading);
				showProgressDialog(activity, loading, cancelLis);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void showProgressDialog(Activity activity){
		if(activity != null){
			try {
				String loading = activity.getResources().getString(R.string.loading);
				showProgressDialog(activity, loading, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				count.decrementAndGet();
				// Using <= 0 also covers extra dismiss calls that push the count below zero.
				if(count.intValue() <= 0){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dismissProgressDialogNow() {
		try {
			if (mProgressDialog != null) {
				count.set(0);
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
