/*
 * Divider row with a prompt text and an optional icon, configured from XML. Its only constructor
 * takes an AttributeSet, so it is built from layouts rather than from a bare Context.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class CutOffLine extends FrameLayout {

	private TextView tv;
	private ImageView icon;
	
	public CutOffLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.cut_off_line);
		String text = ta.getString(0);
		Drawable drawable = ta.getDrawable(1);
		// The attributes are read and recycled before inflating; the text and drawable stay in
		// locals until the children exist.
		ta.recycle();
		LayoutInflater.from(context).inflate(R.layout.cut_off_line, this);
		tv=(TextView) findViewById(R.id.tvPrompt);
		icon=(ImageView) findViewById(R.id.ivIcon);
		tv.setText(text);
		// When the icon attribute is absent, the image defined by the layout stays in place.
		if (drawable!=null) {
			icon.setImageDrawable(drawable);
		}
	}
	public void setTextPrompt(String str) {
		tv.setText(str);
	}
	
}
