/*
 * Makes a Button into a drop-down picker: clicking it shows a PopupWindow with a ListView of the
 * strings passed to setItems, as wide as the button. Picking a row closes the popup and passes the
 * click to the OnTitleListItemClick listener. Any dismissal switches the background from the open
 * style back to the closed one. The width is taken in onLayout, so the popup matches the button
 * only after the first layout pass.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalriza.healthtree.R;

public class MyCombox extends Button {
	private Context context;
	private PopupWindow mPopupWindow;
	private ListView listView;
	private String[] items = null;
	private boolean showPop;
	int width;
	/**
	 * Hex color for the button text.
	 */
	public static String text_deep_Color = "#2d584f";

	public MyCombox(Context v, AttributeSet attrs) {
		super(v, attrs);
		context = v;
		init();
	}

	public void setPopWidth(int pop) {
		mPopupWindow.setWidth(pop);
	}

	public void init() {
		this.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		setBackgroundResource(R.drawable.selecttop1);
		setTextColor(Color.parseColor(text_deep_Color));

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (showPop)
					setBackgroundResource(R.drawable.selecttop1);
				else
					setBackgroundResource(R.drawable.selecttop2);
			}
		});
		initPopupWindow(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses first, then calls listLinsener with no null check, so setListLinsener
				// must be called before any row can be tapped.
				mPopupWindow.dismiss();
				listLinsener.onItemClick(parent, view, position, id);
			}
		});

	}

	@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Saved on every layout so each click sizes the popup to the button's latest width.
			width = this.getWidth();
			
		}
	public void initPopupWindow(AdapterView.OnItemClickListener listener) {
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The open background is set before showing, and the dismiss listener below sets
				// the closed one back.
				setBackgroundResource(R.drawable.selecttop2);
				mPopupWindow.setWidth(width);
				MyCombox.this.mPopupWindow.showAsDropDown(MyCombox.this, 0, 0);
			}
		});
		mPopupWindow = new PopupWindow(context);
		mPopupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		// 设置弹框的高
		mPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		/*
		 * 设置弹框的动画
		 */
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(
				R.color.white));

		FrameLayout linearLayout = new FrameLayout(context);
		linearLayout.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.selecttop_down));
		// One pixel of padding on the left and right leaves the frame's drawable visible beside
		// the list.
		linearLayout.setPadding(1, 0, 1, 0);

		listView = new ListView(context);

		listView.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		listView.setEnabled(true);
		if (listener != null)
			listView.setOnItemClickListener(listener);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				MyCombox.this.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.selecttop1));
			}
		});

		linearLayout.addView(listView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mPopupWindow.setContentView(linearLayout);
		// Focusable so the list gets touches and key events while the popup is open.
		mPopupWindow.setFocusable(true);

	}

	public void setItems(String items[]) {
		this.items = items;
		if (items != null)
			setTextColor(Color.parseColor(text_deep_Color));
		// Null items give an adapter over an empty array, and each string is shown in a
		// tile_list_view row; the text color is set again only when items are given.
		listView.setAdapter(new ArrayAdapter(context,
				R.layout.tile_list_view, items != null ? items : new String[0]));
	}

	OnTitleListItemClick listLinsener = null;

	public interface OnTitleListItemClick {
		public abstract void onItemClick(AdapterView<?> parent, View view,
				int position, long id);
	}

	public void setListLinsener(OnTitleListItemClick onTitleListItemClick) {
		this.listLinsener = onTitleListItemClick;
	}

}
