/*
 * Builds a title bar from the custom_titlebar layout, with left, center and right slots that can
 * each show text or an image. An element stays at its layout visibility until a setter gets
 * non-null text or a non-zero image, which makes it visible. Click listeners are attached per slot
 * through setOnItemclickListner. It remembers the last type, text or image, for the two-argument
 * form, and wires a slot only if its matching view is visible at that moment, so contents must be
 * set before listeners.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

/**
 * 自定义标题栏
 */
public class CNavigationBar extends LinearLayout {
	private static final String TAG = "CNavigationBar";

	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	public static final int IMAGE = 3;
	public static final int TEXT = 4;

	/**
	 * Slot type reused by the two-argument setOnItemclickListner. It starts as TEXT and changes
	 * only when the four-argument form gets a non-null listener.
	 */
	private int type = TEXT;

	private TextView tvLeft;
	private Button btnCenter;
	private TextView tvRight;
	private LinearLayout llLeft;
	private LinearLayout llRight;

	private ImageView ivLeft;
	private ImageButton ibCenter;
	private ImageView ivRight;

	/**
	 * rightText holds the last non-null right text and backs getRightText and
	 * setRightTextBackground.
	 */
	private String leftText, rightText, centerText;
	private int leftImage, rightImage, centerImage;

	public TextView getTvRight() {
		return tvRight;
	}

	/**
	 * Only replaces the stored reference; the given view is not added to the bar, but later
	 * right-side calls act on it.
	 */
	public void setTvRight(TextView tvRight) {
		this.tvRight = tvRight;
	}


	public CNavigationBar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		try {
			// Indexes 0 to 2 are read as left, center and right text, and 3 to 5 as image resource
			// ids. The setters run inside the try, so a failure while reading skips all of them
			// and only prints the error.
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CNavigationBar);
			leftText = typedArray
					.getString(0);
			leftImage = typedArray
					.getResourceId(3, 0);
			centerText = typedArray
					.getString(1);
			centerImage = typedArray
					.getResourceId(4, 0);
			rightText = typedArray
					.getString(2);
			rightImage = typedArray
					.getResourceId(5, 0);
			typedArray.recycle();
			setLeftText(leftText);
			setRightText(rightText);
			setCenterText(centerText);
			setLeftImage(leftImage);
			setRightImage(rightImage);
			setCenterImage(centerImage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the layout only; neither the attribute set nor defStyle is applied here.
	 */
	public CNavigationBar(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * 初始化页面
	 */
	private void initView(final Context context) {
		View.inflate(context, R.layout.custom_titlebar, this);
		tvLeft = (TextView) findViewById(R.id.tv_titlebar_left);
		btnCenter = (Button) findViewById(R.id.btn_titlebar_center);
		tvRight = (TextView) findViewById(R.id.tv_titlebar_right);
		ivLeft = (ImageView) findViewById(R.id.iv_titlebar_left);
		ibCenter = (ImageButton) findViewById(R.id.ib_titlebar_center);
		ivRight = (ImageView) findViewById(R.id.iv_titlebar_right);
		llLeft = (LinearLayout) findViewById(R.id.ll_left);
		llRight = (LinearLayout) findViewById(R.id.ll_right);
	}

	/**
	 * 初始化所有的item监听事件
	 * 
	 * @param type
	 * @param aligh
	 * @param listner
	 */
	public void setOnItemclickListner(int type, int aligh,
			View.OnClickListener listner) {

		// A null listener leaves both the stored type and the slots unchanged.
		if (listner != null) {
			this.type = type;
			setDetalLis(type, aligh, listner);
		}
	}

	private void setDetalLis(int type, int aligh,
			View.OnClickListener listner) {

		// Left and right listeners go on the surrounding containers, while the center listener
		// goes on the button or image button itself. A slot whose view is not visible gets no
		// listener, and an unknown type or alignment does nothing.
		if (type == TEXT) {
			switch (aligh) {
			case LEFT:
				if (tvLeft.getVisibility() == VISIBLE)
					llLeft.setOnClickListener(listner);
				break;
			case CENTER:
				if (btnCenter.getVisibility() == VISIBLE)
					btnCenter.setOnClickListener(listner);
				break;
			case RIGHT:
				if (tvRight.getVisibility() == VISIBLE)
					llRight.setOnClickListener(listner);
				break;
			}
		} else if (type == IMAGE) {
			switch (aligh) {
			case LEFT:
				if (ivLeft.getVisibility() == VISIBLE)
					llLeft.setOnClickListener(listner);
				break;
			case CENTER:
				if (ibCenter.getVisibility() == VISIBLE)
					ibCenter.setOnClickListener(listner);
				break;
			case RIGHT:
				if (ivRight.getVisibility() == VISIBLE)
					llRight.setOnClickListener(listner);
				break;
			}
		}
	}

	/**
	 * 根据类型初始化所有的item监听事件
	 * 
	 * @param aligh
	 * @param listner
	 */
	public void setOnItemclickListner(int aligh, View.OnClickListener listner) {
		if (listner != null)
			setDetalLis(type, aligh, listner);
	}

	/**
	 * 设置左边图片
	 * 
	 * @param leftImage
	 */
	private void setLeftImage(int leftImage) {
		if (leftImage != 0) {
			Log.i(TAG, "leftImage--->" + leftImage);
			ivLeft.setVisibility(View.VISIBLE);
			ivLeft.setImageResource(leftImage);
		}
	}

	/**
	 * 设置右边图片
	 * 
	 * @param rightImage
	 */
	public void setRightImage(int rightImage) {
		// Unlike the left and center image setters, 0 here actively hides the right image.
		if (rightImage == 0) {
			ivRight.setVisibility(View.GONE);
		} else {
			Log.i(TAG, rightImage + "");
			ivRight.setVisibility(View.VISIBLE);
			ivRight.setImageResource(rightImage);
		}
	}

	/**
	 * 设置中间图片
	 * 
	 * @param centerImage
	 */
	private void setCenterImage(int centerImage) {
		if (centerImage != 0) {
			ibCenter.setVisibility(View.VISIBLE);
			ibCenter.setImageResource(centerImage);
		}
	}

	/**
	 * 根据参数初始化左侧文本
	 * 
	 * @param leftText
	 */
	public void setLeftText(String leftText) {
		if (leftText != null) {
			tvLeft.setVisibility(View.VISIBLE);
			Log.i(TAG, "leftText--->" + leftText);
			tvLeft.setText(leftText);
		}
	}

	/**
	 * 初始化右侧文本
	 * 
	 * @param rightText
	 */
	public void setRightText(String rightText) {
		if (rightText != null) {
			this.rightText = rightText;
			tvRight.setVisibility(View.VISIBLE);
			Log.i(TAG, "rightText--->" + rightText);
			tvRight.setText(rightText);
		}
	}

	/**
	 * 初始化中间文本
	 * 
	 * @param textId
	 */
	public void setCenterText(int textId) {
		// Resolves a string resource id and hands the text to the String overload.
		setCenterText(getContext().getString(textId));
	}

	/**
	 * 初始化中间文本
	 * 
	 * @param centerText
	 */
	public void setCenterText(String centerText) {
		if (centerText != null) {
			btnCenter.setVisibility(View.VISIBLE);
			Log.i(TAG, "centerText--->" + centerText);
			btnCenter.setText(centerText);
			// Fake bold draws the title heavier without needing a bold typeface.
			btnCenter.getPaint().setFakeBoldText(true);
		}
	}
	
	public void setRightStatus(boolean isable){
		// Enables or disables all three right-side views together without changing their
		// visibility.
		tvRight.setEnabled(isable);
		ivRight.setEnabled(isable);
		llRight.setEnabled(isable);
	}
	
	/**
	 * 置空右侧控件
	 */
	public void setRightDisable(){
		// Hides the right text and image and clears the container's listener; llRight itself stays
		// visible and enabled.
		tvRight.setVisibility(View.GONE);
		ivRight.setVisibility(View.GONE);
		llRight.setOnClickListener(null);	
	}
	
	public String getRightText() {
		return rightText;
	}

	public LinearLayout getLlRight() {
		return llRight;
	}
	
	/**
	 * 设置右侧字符背景
	 * 
	 * @param draw
	 */
	public void setRightTextBackground(Drawable draw) {
		// Applies only after a right text has been set through setRightText or the attributes.
		if (rightText != null) {
			tvRight.setVisibility(View.VISIBLE);
			Log.i(TAG, "rightText--->" + rightText);
			tvRight.setBackgroundDrawable(draw);
		}
	}
	/**
	 * 设置右侧字符有下划线
	 * @param isOpen
	 */
	public void setRightTextUnderLine(Boolean isOpen)
	{
		if(isOpen && isOpen)
		{
			tvRight.setVisibility(View.VISIBLE);
			// setFlags replaces every paint flag with the underline flag, which clears
			// anti-aliasing, so the next line turns it back on.
			tvRight.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线 ;   
			tvRight.getPaint().setAntiAlias(true);//抗锯齿
		}
	}
}
