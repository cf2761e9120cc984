/*
 * Static helpers that build and show alert dialogs and popup windows. Each alert method fills a
 * CustomAlertDialog.Builder with a title, a message or view, and buttons, then shows it at once.
 * Unless the caller passes its own listener, the negative button uses the shared cancelLis. Popup
 * methods first size their view, either by measuring it unspecified or by summing list row
 * heights. They then let showPopupDialog build the window, adjust background, focus and touch
 * settings, and show it bottom-centred or as a drop-down. Bottom-anchored popups and
 * showItemPopupWindow dim the window through setAlpha and restore it on dismiss.
 */
package com.jalriza.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovex.demotime.CustomAlertDialog;
import com.velnovex.demotime.CustomDateTimePicker;
import com.velnovex.demotime.R;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.customview.LayoutYMDPicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DialogUtils {
	/**
	 * 默认的取消按钮的dialoginterface
	 */
	public static DialogInterface.OnClickListener cancelLis = new DialogInterface.OnClickListener() {
		// Several builders below install this as the negative button, so pressing it only closes
		// the dialog that owns the button and triggers no further callback.
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	/**
	 * 封装的popwindow，w或h为-1时使用默认尺寸
	 */
	public static PopupWindow showPopupDialog(Activity activity, View view, View locationView, int w, int h, boolean isShowNow,
			boolean isFocusClose) {
		// The defaults are 90% of the window width and 80% of its height. Integer arithmetic
		// truncates, so a 1080 x 1920 window gives 972 x 1536.
		int tw = WindowHelper.getInstance(activity).getWindowWidth() * 9 / 10;
		int th = WindowHelper.getInstance(activity).getWindowHeight() * 4 / 5;
		// Only -1 selects the default size, and -1 is also ViewGroup.LayoutParams.MATCH_PARENT, so
		// match-parent cannot be requested here. WRAP_CONTENT (-2) or any explicit size is passed
		// through unchanged.
		tw = w == -1 ? tw : w;
		th = h == -1 ? th : h;
		PopupWindow popupWindow = new PopupWindow(view, tw, th);
		// A non-null background together with focusability lets outside touches and the back key
		// close the popup. Callers below pass true and later swap in a transparent ColorDrawable.
		if (isFocusClose) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
		}
		popupWindow.setAnimationStyle(R.style.popupwindow_anim);
		if (isShowNow) {
			// The popup is centred with no offset, using locationView only to find the window.
			// When isShowNow is false, the caller must show the returned popup itself.
			popupWindow.showAtLocation(locationView, Gravity.CENTER, 0, 0);
		}
		return popupWindow;
	}

	/**
	 * 封装
	 */
	public static PopupWindow showPopupDialog(Activity activity, View view, int w, int h, boolean isShowNow, boolean isFocusClose) {
		// Sizing follows the overload above, but the content view itself serves as the anchor when
		// showing. The animation style is set only on the deferred path, so a popup shown
		// immediately keeps the default animation.
		int tw = WindowHelper.getInstance(activity).getWindowWidth() * 9 / 10;
		int th = WindowHelper.getInstance(activity).getWindowHeight() * 4 / 5;
		tw = w == -1 ? tw : w;
		th = h == -1 ? th : h;
		PopupWindow popupWindow = new PopupWindow(view, tw, th);
		if (isFocusClose) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
		}
		if (isShowNow) {
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		} else {
			popupWindow.setAnimationStyle(R.style.popupwindow_anim);
		}
		return popupWindow;
	}

	/**
	 * 时间选择dialog
	 */
	public static void showDataTimeDialog(Activity activity, CustomDateTimePicker.DateTimeOnClickListener dateTimeOnClickListener) {
		// Uses the current time as the default and passes the type string unchanged to
		// CustomDateTimePicker.
		showDataTimeDialog(activity, dateTimeOnClickListener, new Date(), "YMDSFM");
	}

	public static void showDataTimeDialog(Activity activity, final CustomDateTimePicker.DateTimeOnClickListener dateTimeOnClickListener, Date defaultDate,
			String type) {
		// The picker is held in a final local so the confirm callback can read its selected time
		// when the positive button is pressed. The negative button only dismisses, through
		// cancelLis.
		final CustomDateTimePicker timePicker = new CustomDateTimePicker(activity);
		showDialog(activity, "设置日期时间", timePicker.showDialog(defaultDate, type), "设置", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dateTimeOnClickListener.onClick(timePicker.getTime());
			}
		});
	}

	/**
	 * 对话框
	 * 
	 * @param title
	 * @param view
	 * @param confirmStr
	 * @param cancelStr
	 * @param confirmLis
	 */
	public static void showDialog(Activity activity, String title, View view, String confirmStr, String cancelStr,
			DialogInterface.OnClickListener confirmLis) {
		// The negative button is always cancelLis and confirmLis handles the positive button. An
		// Activity argument resolves to this overload, while a plain Context picks the next one.
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(title).setPositiveButton(confirmStr, confirmLis).setNegativeButton(cancelStr, cancelLis).setView(view).show();
	}
	public static void showDialog(Context activity, String title, View view, String confirmStr, String cancelStr,
			DialogInterface.OnClickListener confirmLis) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(title).setPositiveButton(confirmStr, confirmLis).setNegativeButton(cancelStr, cancelLis).setView(view).show();
	}
	public static void showDialog(Activity activity, String title, View view, String confirmStr, String cancelStr,
			DialogInterface.OnClickListener cancelLis, DialogInterface.OnClickListener confirmLis) {
		// Unlike the two overloads above, the caller supplies the negative-button listener. That
		// parameter shadows the static cancelLis field inside this method.
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(title).setPositiveButton(confirmStr, confirmLis).setNegativeButton(cancelStr, cancelLis).setView(view).show();
	}

	public static void showDialog(Context context, String title, String message, String okStr, String noStr,
			DialogInterface.OnClickListener okListen, final DialogInterface.OnClickListener noListen) {
		// Delegates to the eight-argument form with the cancelable flag set to true and discards
		// the builder it returns.
		showDialog(context, title, message, okStr, noStr, okListen, noListen, true);
	}

	public static CustomAlertDialog.Builder showDialog(Context context, String title, String message, String okStr, String noStr,
			DialogInterface.OnClickListener okListen, final DialogInterface.OnClickListener noListen, boolean iscance) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		// The cancelable flag is applied before show(). The builder is returned after showing so
		// that callers keep a handle to it.
		builder.setCancelable(iscance);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(okStr, okListen);
		builder.setNegativeButton(noStr, noListen);
		builder.show();
		return builder;
	}

	/**
	 * 日期选择弹出框
	 * 
	 * @param activity
	 * @param onOkClickLis
	 * @return
	 */
	public static PopupWindow showTimePopupWindow(final Activity activity, View locationView, LayoutYMDPicker.onOkClickLis onOkClickLis) {
		// Both measure specs are UNSPECIFIED, so getMeasuredHeight gives the picker's natural
		// height before it is attached. The width is the full window width.
		LayoutYMDPicker timePickerView = new LayoutYMDPicker(activity);
		int width = WindowHelper.getInstance(activity).getWindowWidth();
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		timePickerView.measure(w, h);
		int height = timePickerView.getMeasuredHeight();
		// isShowNow is false so the popup can be reconfigured before it appears. The
		// BitmapDrawable installed by isFocusClose is replaced below by a fully transparent
		// ColorDrawable, because alpha 0x00 means transparent.
		PopupWindow popup = showPopupDialog(activity, timePickerView, width, height, false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Restores full window opacity, undoing the 0.5 dim applied just before showing.
				// It runs on every dismissal, including outside touches.
				DialogUtils.setAlpha(1f, activity);
			}

		});
		// When the callback is null, setOkClickLis is not called at all.
		if (onOkClickLis != null) {
			timePickerView.setOkClickLis(onOkClickLis);
		}
		// The dim is applied before the popup appears. With Gravity.BOTTOM, the y offset of 10
		// places the popup 10 px above the bottom edge.
		setAlpha(0.5f, activity);
		popup.showAtLocation(locationView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		return popup;
	}

	/**
	 * 单选的dialog
	 * 
	 * @param data
	 * @param title
	 * @param defaultIndex
	 * @param listener
	 */
	public static void showSingleDialog(Context context, List<String> data, String title, int defaultIndex, DialogUtils.SingleClickListener listener) {
		// Null or empty data shows nothing, and the listener is never called. A
		// SingleClickListener is an OnClickListener, so it serves directly as the item listener.
		if (data != null && data.size() > 0) {
			DialogUtils.showSingleChoiceDialog(context, title, data, defaultIndex, listener);
		}
	}

	/**
	 * 经过封装的单选dialog
	 * 
	 * @param activity
	 * @param data
	 * @param title
	 * @param defaultIdex
	 * @param onItemLis
	 * @return
	 */
	public static CustomAlertDialog.Builder showSingleChoiceDialog(Context activity, String title, List<String> data, int defaultIdex,
			DialogInterface.OnClickListener onItemLis) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(title);
		// The list is copied into an array in its current order, so data must be non-null here,
		// and showSingleDialog is the guarded entry point. Item taps go to onItemLis, and the only
		// button, 取消, dismisses through cancelLis.
		builder.setSingleChoiceItems(data.toArray(new String[] {}),
				defaultIdex, onItemLis);
		builder.setNegativeButton("取消", cancelLis);
		builder.show();
		return builder;
	}

	/**
	 * 经过封装的dialog
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param okStr
	 * @param noStr
	 * @param okListen
	 * @param noListen
	 * @return
	 */
	public static CustomAlertDialog.Builder showDialogWithDialog(Context context, String title, String message, String okStr, String noStr,
			DialogInterface.OnClickListener okListen, DialogInterface.OnClickListener noListen) {
		// Delegates with the cancelable flag set to true.
		return showDialogWithDialog(context, title, message, okStr, noStr, okListen, noListen, true);
	}

	public static CustomAlertDialog.Builder showDialogWithDialog(Context context, String title, String message, String okStr, String noStr,
			DialogInterface.OnClickListener okListen, DialogInterface.OnClickListener noListen, boolean isCancelable) {
		// Builds the same dialog as the eight-argument showDialog, except that the cancelable flag
		// is applied after the buttons and just before show().
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(okStr, okListen);
		builder.setNegativeButton(noStr, noListen);
		builder.setCancelable(isCancelable);
		builder.show();

		return builder;
	}

	/**
	 * 底部弹出自定义视图
	 * 
	 * @param activity
	 * @param showView
	 * @param locationView
	 * @return
	 */
	public static PopupWindow showPopupWindow(final Activity activity, View showView, View locationView) {
		// Follows the same flow as showTimePopupWindow for any caller-supplied view: measure
		// unspecified, use the full window width, dim, show at the bottom, and restore on dismiss.
		int width = WindowHelper.getInstance(activity).getWindowWidth();
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		showView.measure(w, h);
		int height = showView.getMeasuredHeight();
		PopupWindow popup = showPopupDialog(activity, showView, width, height, false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				DialogUtils.setAlpha(1f, activity);
			}
		});
		setAlpha(0.5f, activity);
		popup.showAtLocation(locationView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);

		return popup;
	}

	public static PopupWindow showBottomPopupWindow(final Activity activity, BaseAdapter adapter, AdapterView.OnItemClickListener listener,
			View locationView) {
		// The ListView is created in code with no parent, so its height comes from
		// getListViewTrueHeight rather than layout. CHOICE_MODE_SINGLE keeps at most one row
		// checked.
		ListView bottomView = new ListView(activity);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The width is the window width minus 20 px, so 1080 gives 1060. Once centred
		// horizontally, this leaves a 10 px margin on each side.
		int w = WindowHelper.getInstance(activity).getWindowWidth() - 20;
		PopupWindow popup = showPopupDialog(activity, bottomView, w, getListViewTrueHeight(bottomView), false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				DialogUtils.setAlpha(1f, activity);
			}

		});
		setAlpha(0.5f, activity);
		popup.showAtLocation(locationView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		// The item listener is attached after the popup is shown. If the listener is null, the
		// list gets no item handler.
		if (listener != null) {
			bottomView.setOnItemClickListener(listener);
		}

		return popup;
	}

	
	/**
	 * 带标题的底部弹出列表
	 * 
	 * @param activity
	 * @param data
	 * @param listener
	 * @param etLocateView
	 * @return
	 */
	public static PopupWindow showBottomPopupWindowWithTitle(final Activity activity, ArrayList<String> data, AdapterView.OnItemClickListener listener,
			final View etLocateView, String titleStr) {
		// The titled layout holds the list (R.id.lv) and a title bar (R.id.ll_title). Both are
		// measured so the popup height covers the title plus all rows.
		View rootView = View.inflate(activity, R.layout.layout_popwindow_title, null);
		PopupListAdapter adapter = new PopupListAdapter(data, activity);
		ListView bottomView = (ListView) rootView.findViewById(R.id.lv);
		TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
		tvTitle.setText(titleStr);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int w = WindowHelper.getInstance(activity).getWindowWidth() - 20;
		PopupWindow popup = showPopupDialog(activity, rootView, w, getListViewTrueHeightWithTitle(bottomView, rootView.findViewById(R.id.ll_title)), false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Focus is cleared only when the anchor is an EditText, while any other anchor
				// keeps its focus. The window alpha is restored in both cases.
				if (etLocateView instanceof EditText) {
					etLocateView.clearFocus();
				}
				DialogUtils.setAlpha(1f, activity);
			}

		});
		setAlpha(0.5f, activity);
		popup.showAtLocation(etLocateView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		if (listener != null) {
			bottomView.setOnItemClickListener(listener);
		}

		return popup;
	}
	
	/**
	 * 底部弹出列表，序号为0的文字为红色
	 * 
	 * @param activity
	 * @param data
	 * @param listener
	 * @param etLocateView
	 * @return
	 */
	public static PopupWindow showBottomPopupWindow(final Activity activity, ArrayList<String> data, AdapterView.OnItemClickListener listener,
			final EditText etLocateView) {
		// Identical to the View overload below, except that dismissing also clears the EditText's
		// focus. BottomPopupAdapter draws row 0 in red.
		BottomPopupAdapter adapter = new BottomPopupAdapter(data, activity);
		ListView bottomView = new ListView(activity);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int w = WindowHelper.getInstance(activity).getWindowWidth() - 20;
		PopupWindow popup = showPopupDialog(activity, bottomView, w, getListViewTrueHeight(bottomView), false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				etLocateView.clearFocus();
				DialogUtils.setAlpha(1f, activity);
			}

		});
		setAlpha(0.5f, activity);
		popup.showAtLocation(etLocateView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		if (listener != null) {
			bottomView.setOnItemClickListener(listener);
		}

		return popup;
	}

	/**
	 * 底部弹出列表，序号为0的文字为红色
	 * 
	 * @param activity
	 * @param data
	 * @param listener
	 * @param locationView
	 * @return
	 */
	public static PopupWindow showBottomPopupWindow(final Activity activity, ArrayList<String> data, AdapterView.OnItemClickListener listener,
			View locationView) {
		// The height is the plain sum of row heights from getListViewTrueHeight, which leaves out
		// dividers.
		BottomPopupAdapter adapter = new BottomPopupAdapter(data, activity);
		ListView bottomView = new ListView(activity);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int w = WindowHelper.getInstance(activity).getWindowWidth() - 20;
		PopupWindow popup = showPopupDialog(activity, bottomView, w, getListViewTrueHeight(bottomView), false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				DialogUtils.setAlpha(1f, activity);
			}

		});
		setAlpha(0.5f, activity);
		popup.showAtLocation(locationView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		if (listener != null) {
			bottomView.setOnItemClickListener(listener);
		}

		return popup;
	}

	/**
	 * 在locationView下方弹出的列表，宽度为屏幕的三分之一
	 * 
	 * @param activity
	 * @param adapter
	 * @param listener
	 * @param locationView
	 * @return
	 */
	public static PopupWindow showPopwindowTop(final Activity activity, BaseAdapter adapter, AdapterView.OnItemClickListener listener, View locationView) {
		PopupWindow mPopupWindow = null;
		ListView listView = null;
		if (mPopupWindow == null) {
			LayoutInflater mLayoutInflater = LayoutInflater.from(activity);
			View rootView = mLayoutInflater.inflate(R.layout.group_list, null);
			listView = (ListView) rootView.findViewById(R.id.lv_group);
			listView.setAdapter(adapter);
			// Only row 0 is built and measured, and its height stands for every row. The adapter
			// therefore needs at least one item, and its rows should share one height.
			View listItem = adapter.getView(0, null, listView);
			listItem.measure(0, 0);
			// Example: 5 rows of 100 px with 2 px dividers gives 500 + 50 + 8 = 558 with no list
			// padding.
			int totalHeight = listItem.getMeasuredHeight() * adapter.getCount() + listItem.getMeasuredHeight() / 2 + listView.getPaddingBottom() + listView.getPaddingTop();
			// Adds one divider between each pair of rows, so a single row adds none.
			totalHeight = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
			// The width is one third of the window, so a 1080 px window gives 360 px.
			mPopupWindow = new PopupWindow(rootView, WindowHelper.getInstance(activity).getWindowWidth() / 3, totalHeight);
		}
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);

		// The popup is shifted right by one sixteenth of the display width; 1080 / 16 = 67 px
		// after truncation.
		int xPos = activity.getWindowManager().getDefaultDisplay().getWidth() / 16;
		mPopupWindow.showAsDropDown(locationView, xPos, 0);
		if (listener != null) {
			listView.setOnItemClickListener(listener);
		}

		return mPopupWindow;
	}

	/**
	 * 在locationView下方弹出的全宽列表
	 * 
	 * @param activity
	 * @param adapter
	 * @param listener
	 * @param locationView
	 * @return
	 */
	public static PopupWindow showPopwindowTop2(final Activity activity, BaseAdapter adapter, AdapterView.OnItemClickListener listener,
			View locationView) {
		// Uses the same height rule as showPopwindowTop. The width is FILL_PARENT, and the
		// drop-down sits directly under locationView with no offset. There is no dimming here, so
		// no dismiss listener restores alpha.
		PopupWindow mPopupWindow = null;
		ListView listView = null;
		if (mPopupWindow == null) {
			LayoutInflater mLayoutInflater = LayoutInflater.from(activity);
			View rootView = mLayoutInflater.inflate(R.layout.group_list, null);
			listView = (ListView) rootView.findViewById(R.id.lv_group);
			listView.setAdapter(adapter);
			View listItem = adapter.getView(0, null, listView);
			listItem.measure(0, 0);
			int totalHeight = listItem.getMeasuredHeight() * adapter.getCount() + listItem.getMeasuredHeight() / 2 + listView.getPaddingBottom() + listView.getPaddingTop();
			totalHeight = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
			mPopupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.FILL_PARENT, totalHeight);
		}
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);

		mPopupWindow.showAsDropDown(locationView, 0, 0);
		if (listener != null) {
			listView.setOnItemClickListener(listener);
		}

		return mPopupWindow;
	}

	/**
	 * 在locationView下方弹出与其同宽的列表
	 */
	public static PopupWindow showItemPopupWindow(final Activity activity, ArrayList<String> data, AdapterView.OnItemClickListener listener, View locationView) {
		BottomPopupAdapter adapter = new BottomPopupAdapter(data, activity);
		ListView bottomView = new ListView(activity);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The width copies the anchor's current width. Before layout getWidth() returns 0, so
		// locationView must already be laid out.
		int w = locationView.getWidth();
		int h = locationView.getHeight();

		PopupWindow popup = showPopupDialog(activity, bottomView, w, getListViewTrueHeight(bottomView), false, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popup.setFocusable(true);
		// Replaces the popupwindow_anim style that showPopupDialog set on its deferred path.
		popup.setAnimationStyle(R.style.person_animationStyle);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				DialogUtils.setAlpha(1f, activity);
			}

		});
		setAlpha(0.5f, activity);
		// Drops the popup one fifth of the anchor's height below it, so a 100 px anchor leaves a
		// 20 px gap.
		popup.showAsDropDown(locationView, 0, h / 5);
		if (listener != null) {
			bottomView.setOnItemClickListener(listener);
		}

		return popup;
	}

	/**
	 * Estimates the height as row 0's height times the count, plus the title, count - 1 dividers
	 * and the list padding. For 4 rows of 80 px, a 60 px title, 1 px dividers and no padding, that
	 * is 320 + 60 + 3 = 383. The adapter must not be empty.
	 */
	public static int getListViewTrueHeightWithTitle(ListView listView, View titleView) {
		int totalHeight = 0;
		// measure(0, 0) is an UNSPECIFIED spec with size 0, which lets the view report its natural
		// size.
		titleView.measure(0, 0);
		ListAdapter listAdapter = listView.getAdapter();
		View listItem = listAdapter.getView(0, null, listView);
		listItem.measure(0, 0);
		totalHeight = listItem.getMeasuredHeight() * listAdapter.getCount() + titleView.getMeasuredHeight();
		return totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + listView.getPaddingBottom() + listView.getPaddingTop();
	}

	/**
	 * Sums each row's own height, with no divider heights. An empty adapter yields only the top and
	 * bottom padding.
	 */
	public static int getListViewTrueHeight(ListView listView) {
		int totalHeight = 0;
		ListAdapter listAdapter = listView.getAdapter();
		// Every row is inflated and measured, so the cost grows with the item count. Three 48 px
		// rows with 8 px top and bottom padding give 144 + 16 = 160.
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		return totalHeight + listView.getPaddingBottom() + listView.getPaddingTop();
	}

	public static void setAlpha(float value, Activity activity) {
		// Changes the opacity of the whole activity window: 0.5f dims it and 1f restores it. The
		// attributes must be written back with setAttributes for the change to take effect.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = value;
		activity.getWindow().setAttributes(lp);

	}

	/**
	 * 带确定和取消按钮的单选dialog
	 * 
	 * @param activity
	 * @param data
	 * @param title
	 * @param defaultIndex
	 * @param onItemLis
	 * @param onBottomLis
	 * @return
	 */
	public static CustomAlertDialog.Builder showSingleChoiceDialog(Context activity, String title, List<String> data, int defaultIndex,
			DialogInterface.OnClickListener onItemLis, DialogInterface.OnClickListener onBottomLis) {
		// Item taps go to onItemLis, while 确定 and 取消 are both bound to onBottomLis. Unlike the
		// five-argument overload, cancelLis is not used here.
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setSingleChoiceItems(data.toArray(new String[] {}), defaultIndex, onItemLis);
		builder.setPositiveButton("确定", onBottomLis);
		builder.setNegativeButton("取消", onBottomLis);
		builder.show();
		return builder;
	}

	/**
	 * Adds a string callback on top of OnClickListener, so one object can act as a dialog item
	 * listener and also receive useOperation.
	 */
	public interface SingleClickListener extends DialogInterface.OnClickListener {
		/**
		 * 使用接口回调
		 */
		void useOperation(String string);
	}

	/**
	 * Supplies rows for the bottom list popups; each item id is simply its position.
	 */
	public static class BottomPopupAdapter extends BaseAdapter {
		private List<String> list;
		private Context context;

		public BottomPopupAdapter(List<String> list, Context context) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored. As a result, the red
			// colour set for position 0 never carries over to another row.
			View view = View.inflate(context, R.layout.phone_consult_item, null);
			TextView tv = (TextView) view.findViewById(R.id.checked_textview);
			if (position == 0) {
				tv.setTextColor(0xFFFF0000);
			}
			tv.setText(list.get(position));
			return view;
		}

	}

	/**
	 * Supplies plain text rows for the titled bottom popup, with no red first row.
	 */
	public static class PopupListAdapter extends BaseAdapter {
		private List<String> list;
		private Context context;

		public PopupListAdapter(List<String> list, Context context) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call, ignoring convertView, and returns the inner
			// TextView as the row view.
			View rootView = View.inflate(context, R.layout.popup_list_item, null);
			TextView tv = (TextView) rootView.findViewById(R.id.tv_item);
			tv.setText(list.get(position));
			return tv;
		}

	}
}
