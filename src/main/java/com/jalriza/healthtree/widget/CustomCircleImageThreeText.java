/*
 * Compound view that inflates a layout holding a circular image, text views and a line, and fills
 * them from XML attributes or from setters. Each constructor calls initView first, so the child
 * references exist before any setter runs. The two-argument constructor then reads the styled
 * attributes into fields and pushes them into the children.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class CustomCircleImageThreeText extends RelativeLayout {
	private static final String TAG = "CustomCircleImageThreeText";
	private TextView tvOne, tvTwo, tvLineThree, tvBottom, tvDivider;
	private CircleImageView iv;
	private View vLine;
	private LinearLayout llDivider;
	private String content;
	private String lineThreeText;
	private String firstText, secondText, bottomText, dividerText;
	private int image;

	private void setLineThreeText(String lineThreeText) {

		tvLineThree.setText(lineThreeText);
	}

	public void setSecondText(String lineTwoText) {
		tvTwo.setText(lineTwoText);
	}

	public CustomCircleImageThreeText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// Inflating with this view as the root attaches the layout's children under this
		// RelativeLayout, which is why the findViewById calls on this view can find them.
		View.inflate(context, R.layout.custom_circle_image_three_text, this);
		iv = (CircleImageView) findViewById(R.id.layout_image);
		tvOne = (TextView) findViewById(R.id.tv_first_text);
		tvTwo = (TextView) findViewById(R.id.tv_second_text);
		tvBottom = (TextView) findViewById(R.id.tv_bottom_text);
		vLine = findViewById(R.id.v_line);
	}

	public CustomCircleImageThreeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		TypedArray typedArray;
		// A failure while reading the attributes is only logged. The fields then keep null and 0,
		// and the setters below still run with those values.
		try {
			typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CustomCircleImageThreeText);
			firstText = typedArray.getString(0);
			secondText = typedArray.getString(1);
			bottomText = typedArray.getString(2);
			dividerText = typedArray.getString(3);
			image = typedArray.getResourceId(3, 0);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		setFirstText(firstText);
		setSecondText(secondText);
		setBottomText(bottomText);
		setImageBackground(image);
	}

	public CircleImageView getIv() {
		return iv;
	}

	/**
	 * Only the stored reference changes; the inflated view stays in the layout, and
	 * setImageBackground then acts on the new reference.
	 */
	public void setIv(CircleImageView iv) {
		this.iv = iv;
	}

	public CustomCircleImageThreeText(Context context) {
		super(context);
		initView(context);
	}

	public void setImageBackground(int imageId) {
		// 0 is the attribute default when no image is given, so in that case the image defined by
		// the layout is left in place.
		if (0 != imageId) {
			iv.setImageResource(imageId);
		}
	}

	public void setFirstText(String text) {
		tvOne.setText(text);
	}

	public void setBottomText(String text) {
		tvBottom.setText(text);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden line also gives up its space in the layout.
	 */
	public void setDividerVisible(boolean isVisible) {
		if (isVisible) {
			vLine.setVisibility(View.VISIBLE);
		} else {
			vLine.setVisibility(View.GONE);
		}
	}
}
