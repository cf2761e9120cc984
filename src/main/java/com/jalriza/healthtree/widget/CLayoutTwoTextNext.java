/*
 * Builds a settings-style row from the custom_two_text_next layout: a left label, a right value
 * that is either text or an image, and a trailing arrow. The XML constructor applies styled
 * attributes after inflating. The other constructors leave the row empty for the caller to fill
 * through the setters.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class CLayoutTwoTextNext extends RelativeLayout {

	private static final String TAG = "CustomLayoutText";

	private String leftText, rightText;
	private int color;
	private TextView tvLineOne;
	private TextView tvLineTwo;
	private ImageView ivNext;
	private LinearLayout llRightText;
	private LinearLayout llRightImg;
	private ImageView ivRightImg;
	
	public CLayoutTwoTextNext(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CLayoutTwoTextNext(final Context context) {
		super(context);
		initView(context);
	}

	/**
	 * 初始化页面
	 */
	private void initView(final Context context) {
		View.inflate(context, R.layout.custom_two_text_next, this);
		tvLineOne = (TextView) findViewById(R.id.msg_layout_line_one);
		tvLineTwo = (TextView) findViewById(R.id.msg_layout_line_two);
		ivNext = (ImageView) findViewById(R.id.iv_next);
		
		llRightText = (LinearLayout) findViewById(R.id.llRightText);
		llRightImg = (LinearLayout) findViewById(R.id.llRightImg);
		ivRightImg = (ImageView) findViewById(R.id.ivRightImg);
	}

	/**
	 * Styleable indexes 0, 1 and 2 are read as the left text, right text and a color resource id.
	 * If reading fails, the error is printed and the fields keep null and 0, which the setters
	 * then apply.
	 */
	public CLayoutTwoTextNext(final Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		try {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CLayoutTwoTextNext);
			leftText = typedArray.getString(0);
			rightText = typedArray.getString(1);
			color = typedArray.getResourceId(2, 0);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		setLeftText(leftText);
		setRightText(rightText);
		setRightTextColor(color);
	}

	/**
	 * 右侧文字颜色
	 * @param textColor
	 */
	public void setRightTextColor(int textColor){
		// Takes a color resource id, not a color value; 0 means none and leaves the layout's own
		// color.
		if(textColor != 0) {
			tvLineTwo.setTextColor(getResources().getColor(textColor));
		}
	}
	
	public void setRightText(String lineTwoText) {
		tvLineTwo.setText(lineTwoText);
	}
	
	
	/**
	 * Returns what the view currently shows, so it reflects both the attribute text and later
	 * setter calls.
	 */
	public String getLeftText(){
		return tvLineOne.getText().toString();
	}
	
	public String getRightText(){
		return tvLineTwo.getText().toString();
	}
	
	public void setLeftText(String title) {
		tvLineOne.setText(title);
	}
	
	public void setNextImageGone(boolean isGone) {
		if (isGone) {
			ivNext.setVisibility(View.GONE);
		}else{
			ivNext.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 最右侧显示图形而不是文字
	 */
	
	public void setRightImg(Bitmap bitmap) {
		// Hides the right text container and shows the image container. Nothing in this class
		// switches back, so the row stays in image mode.
		llRightText.setVisibility(View.GONE);
		ivRightImg.setImageBitmap(bitmap);
		llRightImg.setVisibility(View.VISIBLE);
	}
	public void setRightImg(Drawable drawable) {
		llRightText.setVisibility(View.GONE);
		ivRightImg.setImageDrawable(drawable);
		llRightImg.setVisibility(View.VISIBLE);
	}
}
