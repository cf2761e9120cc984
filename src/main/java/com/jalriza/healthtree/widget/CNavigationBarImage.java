/*
 * Builds a title bar by inflating custom_titlebar_image into this LinearLayout and caching its
 * left and right icons and labels, its center button and its circular center image. The
 * two-argument constructor reads the styled attributes and passes them to private setters. Those
 * setters hide an icon when its resource id is 0, and hide a label when its text is null or empty.
 * Callers then attach click listeners per region with setItemClickLis and may swap the center
 * image at runtime.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class CNavigationBarImage extends LinearLayout {
	private static final String TAG = "CNavigationBar";

	private ImageView ivLeft;
	private ImageView ivRight;
	private CircleImageView civImage;

	private TextView tvLeft;
	private TextView tvRight;

	private LinearLayout llLeft;
	private LinearLayout llRight;
	private Button btnCenter;

	private int leftImage;
	private int rightImage;

	private String leftText;
	private String centerText;
	private String rightText;

	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	public static final int IMAGE = 3;
	public static final int TEXT = 4;

	/**
	 * Only inflates and binds the child views. defStyle is not used and no styled attributes are
	 * read, so every child keeps the state the layout gives it.
	 */
	public CNavigationBarImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		View.inflate(context, R.layout.custom_titlebar_image, this);

		this.ivRight = ((ImageView) findViewById(R.id.iv_titlebar_right));
		this.ivLeft = ((ImageView) findViewById(R.id.iv_titlebar_left));

		this.tvRight = ((TextView) findViewById(R.id.tv_titlebar_right));
		this.tvLeft = ((TextView) findViewById(R.id.tv_titlebar_left));

		this.btnCenter = ((Button) findViewById(R.id.btn_titlebar_center));

		this.llRight = ((LinearLayout) findViewById(R.id.ll_titlebar_right));
		this.llLeft = ((LinearLayout) findViewById(R.id.ll_titlebar_left));

		this.civImage = ((CircleImageView) findViewById(R.id.civ_image));
	}

	public CircleImageView getCenterImage() {
		return civImage;
	}

	/**
	 * A resource id of 0 is ignored, leaving the current image in place.
	 */
	public void setCenterImage(int image) {
		if (image != 0) {
			civImage.setImageResource(image);
		}
	}

	/**
	 * Attributes are read by index: 0 is the left image, 3 the right image, 2 the center text, 1
	 * the left text and 4 the right text, with IMAGE and TEXT reused as index values. Missing
	 * entries default to 0 or null, which the setters turn into hidden views. Any exception is
	 * printed and leaves the bar partly set up.
	 */
	public CNavigationBarImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs,
					R.styleable.CNavigationBarImage);
			this.leftImage = a.getResourceId(0, 0);
			this.rightImage = a.getResourceId(IMAGE, 0);
			this.centerText = a.getString(2);
			this.leftText = a.getString(1);
			this.rightText = a.getString(TEXT);
			// The array is recycled once the values are copied into fields, and the setters below
			// use only those fields.
			a.recycle();
			setCenterText(centerText);
			setRightImage(rightImage);
			setRightText(rightText);

			setLeftImage(leftImage);
			setLeftText(leftText);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ImageView getIvRight() {
		return ivRight;
	}

	/**
	 * Replaces only the stored reference; the icon inflated into the layout stays where it is.
	 */
	public void setIvRight(ImageView ivRight) {
		this.ivRight = ivRight;
	}

	private void setLeftImage(int leftImage) {
		if (leftImage == 0) {
			this.ivLeft.setVisibility(View.GONE);
			return;
		}

		this.ivLeft.setVisibility(View.VISIBLE);
		this.ivLeft.setImageResource(leftImage);
	}

	private void setLeftText(String leftText) {
		if (("".equals(leftText)) || (leftText == null)) {
			this.tvLeft.setVisibility(View.GONE);
			return;
		}

		this.tvLeft.setVisibility(View.VISIBLE);
		this.tvLeft.setText(leftText);
	}

	private void setRightText(String rightText) {
		if (("".equals(rightText)) || (rightText == null)) {
			this.tvRight.setVisibility(View.GONE);
			return;
		}

		this.tvRight.setVisibility(View.VISIBLE);
		this.tvRight.setText(rightText);
	}

	private void setRightImage(int rightImage) {
		if (rightImage == 0) {
			this.ivRight.setVisibility(View.GONE);
			return;
		}

		this.ivRight.setVisibility(View.VISIBLE);
		this.ivRight.setImageResource(rightImage);
	}

	/**
	 * LEFT and RIGHT attach the listener to the whole left or right container, and CENTER attaches
	 * it to the center button. A null listener, or any other value such as IMAGE or TEXT, changes
	 * nothing.
	 */
	public void setItemClickLis(int aligh, View.OnClickListener listner) {
		if (listner == null)
			return;
		switch (aligh) {
		case LEFT:
			this.llLeft.setOnClickListener(listner);
			break;
		case CENTER:
			this.btnCenter.setOnClickListener(listner);
			break;
		case RIGHT:
			this.llRight.setOnClickListener(listner);
			break;
		}
	}

	/**
	 * Always shows the button, even when centerText is null or empty.
	 */
	public void setCenterText(String centerText) {
		this.btnCenter.setVisibility(View.VISIBLE);
		this.btnCenter.setText(centerText);
	}
}
