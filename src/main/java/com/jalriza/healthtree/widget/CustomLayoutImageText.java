/*
 * Frame layout that inflates a card with a background frame and three text lines. The two-argument
 * constructor reads a background resource and three strings from XML, then applies them after
 * initView has found the children. setHasNewMsg reuses the third line as a counter and overwrites
 * whatever text it held.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class CustomLayoutImageText extends FrameLayout {
	private static final String TAG = "CustomLayoutText";
	private TextView tvLineOne, tvLineTwo, tvLineThree;
	private String lineOneText, lineTwoText, lineThreeText;
	private int image;
	private FrameLayout mainView;

	public CustomLayoutImageText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CustomLayoutImageText(Context context) {
		super(context);
		initView(context);
	}

	public CustomLayoutImageText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		
		TypedArray typedArray;
		try {
			typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CustomLayoutImageText);
			// Index 3 holds the background resource, with 0 when it is absent; indices 0 to 2 hold
			// the three lines.
			image = typedArray.getResourceId(3, 0);
			lineOneText = typedArray.getString(0);
			lineTwoText = typedArray.getString(1);
			lineThreeText = typedArray.getString(2);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even when reading the attributes failed, in which case image is still 0.
		mainView.setBackgroundResource(image);
		setLineOneText(lineOneText);
		setLineTwoText(lineTwoText);
		setLineThreeText(lineThreeText);
	}

	private void initView(Context context) {
		View.inflate(context, R.layout.custom_list_item_image_textview, this);
		mainView = (FrameLayout) findViewById(R.id.mainView);
		tvLineOne = (TextView) findViewById(R.id.msg_layout_line_one);
		tvLineTwo = (TextView) findViewById(R.id.msg_layout_line_two);
		tvLineThree = (TextView) findViewById(R.id.msg_layout_line_three);
	}

	public void setLineOneText(String title) {
		tvLineOne.setText(title);
	}

	public void setLineTwoText(String lineTwoText) {
		tvLineTwo.setText(lineTwoText);
	}

	public void setLineThreeText(String lineThreeText) {
		tvLineThree.setText(lineThreeText);
	}

	public void setHasNewMsg(int newMsgNumber) {
		// For example, 5 shows "5" and makes the line visible. 0 or a negative count hides the
		// line but leaves its previous text in place.
		if (newMsgNumber > 0) {
			tvLineThree.setText(newMsgNumber + "");
			tvLineThree.setVisibility(View.VISIBLE);
		} else {
			tvLineThree.setVisibility(View.GONE);
		}
	}
}
