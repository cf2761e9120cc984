/*
 * Builds a row by inflating a fixed layout with one image and three text lines into itself. Only
 * the XML constructor reads attributes; the other constructors leave the row empty until the
 * setters are called.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class LayoutPersonalCenter extends RelativeLayout {
	private TextView tvRed, tvGray, tvBlack;
	private String lineOneText,lineTwoText,lineRedText;
	private ImageView iv;
	private int image;
	private String content;
	private static final String TAG = "LayoutPersonalCenter";
	
	public LayoutPersonalCenter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	private void initView(Context context) {
		View.inflate(context, R.layout.layout_personal_center, this);
		iv=(ImageView)findViewById(R.id.layout_image);
		tvBlack=(TextView)findViewById(R.id.layout_black_text);
		tvGray=(TextView)findViewById(R.id.layout_gray_text);
		tvRed=(TextView)findViewById(R.id.layout_red_text);
	}
	
	public LayoutPersonalCenter(Context context,AttributeSet attrs){
		super(context, attrs);
		initView(context);
		try {
			// Attributes are read by styleable index: 3 is the image resource (0 when absent), 1
			// the first line, 2 the second line and 0 the red third line.
			TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.LayoutPersonItem);
			image = typedArray.getResourceId(3, 0);
			lineOneText = typedArray.getString(1);
			lineTwoText = typedArray.getString(2);
			lineRedText=typedArray.getString(0);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setLineOneText(lineOneText);
		setLineTwoText(lineTwoText);
		setLineThreeText(lineRedText);
		setImageBackground(image);
	}
	
	private void setLineThreeText(String text) {
		tvRed.setText(text);
	}
	
	private void setLineTwoText(String text) {
		tvGray.setText(text);
	}
	
	public LayoutPersonalCenter(Context context) {
		super(context);
		initView(context);
	}
	
	public void setImageBackground(int src){
		iv.setImageResource(src);
	}
	
	/**
	 * setContent and setLineOneText both write the black first line, so whichever runs last is
	 * shown.
	 */
	public void setContent(String text){
		tvBlack.setText(text);
	}
	
	public void setLineOneText(String title){
		tvBlack.setText(title);
	}
}
