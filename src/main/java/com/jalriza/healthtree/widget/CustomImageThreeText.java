/*
 * Compound view that inflates an image, two text lines and a right-hand text, plus a root row and
 * a disabling overlay. Constructors call initView before anything else, and the two-argument one
 * reads the texts and an image resource from XML and applies them. setLayoutEnable switches the
 * row between an enabled state and a disabled one, in which the overlay appears and the right text
 * is hidden.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class CustomImageThreeText extends RelativeLayout {
	private static final String TAG = "CustomLayoutText";
	private TextView tvOne, tvTwo, tvLineThree, tvRight;
	private ImageView iv;
	private LinearLayout llRoot, llDisable;
	private String content;
	private String lineThreeText;
	private String firstText, secondText, rightText;
	private int image;

	public void setSecondText(String lineTwoText) {
		tvTwo.setText(lineTwoText);
	}

	public CustomImageThreeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		View.inflate(context, R.layout.custom_image_three_text, this);
		iv = (ImageView) findViewById(R.id.layout_image);
		tvOne = (TextView) findViewById(R.id.tv_first_text);
		tvTwo = (TextView) findViewById(R.id.tv_second_text);
		tvRight = (TextView) findViewById(R.id.tv_right_text);
		llRoot = (LinearLayout) findViewById(R.id.ll_root);
		llDisable = (LinearLayout) findViewById(R.id.ll_disable);
	}

	public CustomImageThreeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		TypedArray typedArray;
		// Errors while reading attributes are only logged. The setters below still run, with null
		// texts and an image id of 0.
		try {
			typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CustomImageThreeText);
			firstText = typedArray.getString(0);
			secondText = typedArray.getString(1);
			rightText = typedArray.getString(2);
			image = typedArray.getResourceId(3, 0);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		setFirstText(firstText);
		setSecondText(secondText);
		setRightText(rightText);
		setImageBackground(image);
	}

	/**
	 * Both branches set all four views, so any sequence of calls leaves a consistent state. When
	 * enabled, the overlay is GONE and the right text is shown; when disabled, it is the reverse.
	 */
	public void setLayoutEnable(boolean isEnable) {
		if (isEnable) {
			iv.setEnabled(true);
			llRoot.setEnabled(true);
			llDisable.setVisibility(View.GONE);
			tvRight.setVisibility(View.VISIBLE);
		} else {
			iv.setEnabled(false);
			llRoot.setEnabled(false);
			llDisable.setVisibility(View.VISIBLE);
			tvRight.setVisibility(View.GONE);
		}
	}
	
	public CustomImageThreeText(Context context) {
		super(context);
		initView(context);
	}

	public void setImageBackground(int imageId) {

		// Here there is no check for 0, so the attribute default of 0 goes straight to
		// setImageResource.
		iv.setImageResource(imageId);

	}

	public void setFirstText(String text) {
		tvOne.setText(text);
	}

	public void setRightText(String text) {
		tvRight.setText(text);
	}

	public String getRightText() {
		// Returns the text currently shown in the right view, whether it came from XML or from
		// setRightText.
		return tvRight.getText().toString();
	}
}
