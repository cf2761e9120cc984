/*
 * Section divider that shows one text label, taken from XML or set in code. Each constructor first
 * inflates the layout and finds the text view. The two-argument constructor then reads the first
 * styled attribute and shows it.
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

/**
 * 带有文字分隔标示的自定义控件
 */
public class CustomTextDivider extends RelativeLayout{
	private static final String TAG = "CustomLayoutText";
	private TextView tvText, tvLineTwo, tvLineThree;
	private ImageView iv;
	private String content;
	private String lineThreeText;
	private String lineTwoText;
	private String lineOneText;
	private int image;
	
	private void initView(Context context) {
		View.inflate(context, R.layout.custom_text_divider, this);
		tvText = (TextView) findViewById(R.id.tv);
	}
	
	public CustomTextDivider(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	
	public CustomTextDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		TypedArray typedArray;
		// Errors while reading are only logged. The label is then set from a null field, which
		// leaves the text view empty.
		try {
			typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CustomTextDivider);
			lineOneText = typedArray.getString(0);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setLineOneText(lineOneText);
	}
	
	public CustomTextDivider(Context context) {
		super(context);
		initView(context);
	}
	
	public void setLineOneText(String title) {
		tvText.setText(title);
	}
	
}
