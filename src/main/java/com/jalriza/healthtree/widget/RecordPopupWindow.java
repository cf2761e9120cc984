/*
 * Builds a full-width popup from the record_pop layout and exposes its left panel, right image and
 * animation image as public fields for the caller to wire up. The animation image's background is
 * kept as an AnimationDrawable in animDrawable; nothing in this class starts or stops it.
 */
package com.jalriza.healthtree.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalriza.healthtree.R;

public class RecordPopupWindow extends PopupWindow {

	public View mMenuView;
	public RelativeLayout record_pop_leftView;
	public ImageView record_pop_rightView,anim;
	AnimationDrawable animDrawable;

	@SuppressLint("InflateParams")
	public RecordPopupWindow(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.record_pop, null);
		record_pop_rightView = (ImageView) mMenuView
				.findViewById(R.id.record_pop_rightimage);
		record_pop_leftView = (RelativeLayout) mMenuView
				.findViewById(R.id.record_pop_left);
		anim = (ImageView) mMenuView
				.findViewById(R.id.voice_anim);
		// The cast requires the voice_anim view's background in the layout to be an
		// AnimationDrawable; any other type throws ClassCastException here.
		animDrawable=(AnimationDrawable) anim.getBackground();
		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// Alpha 0 makes the popup background fully transparent, so only the inflated layout draws.
		ColorDrawable dw = new ColorDrawable(Color.argb(0, 0, 0, 0));
		this.setBackgroundDrawable(dw);
	}
}
