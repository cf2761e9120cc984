/*
 * Builds popup windows: a bottom two-list picker, a drop-down list sized to its rows, and a
 * full-screen translucent popup. It also has helpers that dim the window and hide the keyboard.
 * The picker keeps its left and right selection in static fields shared across the class, dims the
 * activity to half alpha while shown, and restores it on dismiss. A right-list tap reports both
 * positions and closes the popup. The height helpers measure row 0 with unspecified specs and
 * multiply by the item count, so they assume equal row heights and need at least one item.
 */
package com.jalriza.healthtree.toolbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovex.demotime.DensityUtil;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.healthtree.R;
import com.jalriza.widgets.DialogUtils;

public class ViewUtils {

	public static PopupWindow showBottomPopupWindowTwoList(final Activity activity, final BaseAdapter leftAdapter, final BaseAdapter rightAdapter, final OnLeftItemClickLis onLeftItemLis, final OnRightItemClickLis onRightItemLis, String titleStr) {
		View view = View.inflate(activity, R.layout.layout_pop_window_two_list, null);
		final Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		final ListView leftLv = (ListView) view.findViewById(R.id.lv_left);
		tvTitle.setText(titleStr);

		leftLv.setAdapter(leftAdapter);
		final ListView rightLv = (ListView) view.findViewById(R.id.lv_right);
		rightLv.setAdapter(rightAdapter);
		rightLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 设置单选模式

		leftLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 设置单选模式

		// Item 0 of the left list starts checked, matching the leftPos reset below.
		leftLv.setItemChecked(0, true);

		/* 创建弹窗 */
		final PopupWindow popup;
		// Width is the window width minus 20 px. Height comes from the left list plus its title
		// bar, capped at 96% of the window height.
		int w = WindowHelper.getInstance(activity).getWindowWidth() - 20;
		popup = DialogUtils.showPopupDialog(activity, view, w, getListViewTrueHeightWithTitle(leftLv, view.findViewById(R.id.ll_title), activity), true, true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		// 0xffffff has a zero alpha byte, so this background is fully transparent.
		popup.setBackgroundDrawable(new ColorDrawable(0xffffff));
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// 恢复透明度
				setAlpha(1f, activity);
				// Clears the static reference so the next picker does not restyle a row from this
				// one.
				leftSelectedItem = null;
			}
		});

		// 改变透明度
		setAlpha(.5f, activity);

		// 显示弹窗
		popup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);

		// leftPos and leftSelectedItem are static and shared by every picker. Both are reset on
		// each show, and leftSelectedItem is cleared again when the popup closes.
		leftPos = 0;
		leftSelectedItem = null;

		// Without a left listener, left taps never update leftPos, so right taps report left
		// position 0.
		if (onLeftItemLis != null) {
			leftLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The callback gets the right ListView so the caller can swap its adapter for
					// the tapped left item. The tapped row gets the shs_bg color, and the previous
					// row is set back to white.
					onLeftItemLis.onLeftItemClicked(position, rightLv);
					view.setSelected(true);
					leftPos = position;
					if (leftSelectedItem != null) {
						leftSelectedItem.setBackgroundColor(Color.WHITE);
					}
					leftSelectedItem = view;
					leftSelectedItem.setBackgroundColor(activity.getResources().getColor(R.color.shs_bg));

				}
			});
		}

		rightLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(true);
				rightPos = position;
				// Without a right listener, a right tap only marks the row and the popup stays
				// open.
				if (onRightItemLis != null) {
					onRightItemLis.onRightItemClicked(leftPos, rightPos);
					popup.dismiss();
				}

			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		return popup;
	}

	/**
	 * Static, so only one two-list picker's state can be held at a time.
	 */
	protected static View leftSelectedItem = null;

	private static int leftPos;
	private static int rightPos;

	public interface OnLeftItemClickLis {
		public void onLeftItemClicked(int pos, ListView mRightLv);
	}

	public interface OnRightItemClickLis {
		public void onRightItemClicked(int leftPos, int rightPos);
	}

	public interface OnFinishClickLis {
		public void onFinishClicked(int leftPos, int rightPos);
	}

	/**
	 * 显示一个向下的PopupWindow
	 * 
	 * @param adapter
	 */
	public static PopupWindow showVerifyWindowDrop(Activity activity, BaseAdapter adapter, AdapterView.OnItemClickListener listener, View view) {
		// Requires at least one item, since row 0 is measured and every row is assumed to share
		// its height. For example, 100 px rows, 5 items, 2 px dividers and no list padding
		// give 100*5 + 50 + 0 + 2*4 = 558 px. The result is then capped at 60% of the window
		// height.
		View mPopWindow = null;
		ListView lv_groups = null;
		PopupWindow mPopupWindow = null;
		if (mPopWindow == null) {
			LayoutInflater lay = LayoutInflater.from(activity);
			mPopWindow = lay.inflate(R.layout.layout_verify_drop_window, null);
			lv_groups = (ListView) mPopWindow.findViewById(R.id.lv_group);
			lv_groups.setAdapter(adapter);
			View temp = adapter.getView(0, null, lv_groups);
			temp.measure(0, 0);
			int height = temp.getMeasuredHeight() * adapter.getCount() + temp.getMeasuredHeight() / 2 + lv_groups.getPaddingBottom() + lv_groups.getPaddingTop();
			height += lv_groups.getDividerHeight() * (adapter.getCount() - 1);
			if (height > WindowHelper.getInstance(activity).getWindowHeight()) {
				height = WindowHelper.getInstance(activity).getWindowHeight();
			}
			// The window-height cap above is always looser than this one, so the 60% limit decides
			// whenever either applies.
			if (height > WindowHelper.getInstance(activity).getWindowHeight() * 0.6) {
				// 防止超出屏幕中线
				height = (int) (WindowHelper.getInstance(activity).getWindowHeight() * 0.6);
			}

			view.measure(0, 0);
			view.getMeasuredWidth();
			// Width is the window width minus twice DensityUtil.dip2px(activity, 20). For example,
			// if that call returns 60, a 1080 px window gives 1080 - 120 = 960.
			mPopupWindow = new PopupWindow(mPopWindow, WindowHelper.getInstance(activity).getWindowWidth()-DensityUtil.dip2px(activity, 20)*2, height);
		}
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		// Shown directly below the anchor view with no offset. The item listener is attached only
		// after it is showing.
		mPopupWindow.showAsDropDown(view, 0, 0);
		if (listener != null) {
			lv_groups.setOnItemClickListener(listener);
		}
		return mPopupWindow;
	}

	public static PopupWindow genaratePopupWindow(View contentView) {
		// Fills its parent in both directions and is not shown here, so the caller picks where to
		// show it and the content view lays out any visible panel.
		PopupWindow popW = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popW.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0x0f000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		popW.setBackgroundDrawable(dw);
		popW.setOutsideTouchable(true);
		return popW;
	}

	/**
	 * 动态获取listview的真实高度，包括标题和分割线
	 * 
	 * @param listView
	 * @param titleView
	 */
	public static int getListViewTrueHeightWithTitle(ListView listView,View titleView, Context context) {

		// For example, a 2000 px window caps at 1920. Ten 120 px rows, a 100 px title, 1 px
		// dividers and no padding give 1200 + 100 + 9 = 1309, which is under the cap.
		int maxHeight = (int) (WindowHelper.getInstance(context).getWindowHeight() * 0.96);
		titleView.measure(0, 0);
		ListAdapter listAdapter = listView.getAdapter();
		// Row 0 is measured, so an empty adapter cannot be measured here.
		View temp = listAdapter.getView(0, null, listView);
		temp.measure(0, 0);
		int totalHeight = temp.getMeasuredHeight() * listAdapter.getCount() + titleView.getMeasuredHeight();
		totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1) + listView.getPaddingBottom() + listView.getPaddingTop();
		if (totalHeight > maxHeight) {
			totalHeight = maxHeight;
		}
		return totalHeight;
	}

	/** 设置窗口透明度 */
	public static void setAlpha(float value, Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Applies to the whole activity window. 1f is opaque, and the picker uses .5f while it is
		// open.
		lp.alpha = value;
		activity.getWindow().setAttributes(lp);
	}

	/** 如果键盘开启，则关闭软键盘 */
	public static void hideSoftInput(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			// Only an Activity provides a window token here. For other contexts the keyboard is
			// toggled with SHOW_IMPLICIT and HIDE_NOT_ALWAYS instead.
			if (context instanceof Activity) {
				imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
			} else {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

}
