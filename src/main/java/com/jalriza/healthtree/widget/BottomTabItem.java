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
 * One tab of the bottom bar: an icon over a text, each with a selected and an unselected look
 * taken from the tabText, tabImage* and tabTextColor* attributes, and a red point for unread
 * news. A tab starts unselected.
 */
public class BottomTabItem extends RelativeLayout {
	private ImageView ivIcon;
	private TextView tvText;
	private ImageView ivRedPoint;

	private int imageUnSelected;
	private int imageSelected;
	private int textColorUnSelected;
	private int textColorSelected;

	public BottomTabItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.bottom_tab_item, this);
		ivIcon = (ImageView) findViewById(R.id.iv_tab_icon);
		tvText = (TextView) findViewById(R.id.tv_tab_text);
		ivRedPoint = (ImageView) findViewById(R.id.iv_red_point);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BottomTabItem);
		tvText.setText(typedArray.getString(R.styleable.BottomTabItem_tabText));
		imageUnSelected = typedArray.getResourceId(R.styleable.BottomTabItem_tabImageUnSelected, 0);
		imageSelected = typedArray.getResourceId(R.styleable.BottomTabItem_tabImageSelected, imageUnSelected);
		int defColor = tvText.getCurrentTextColor();
		textColorUnSelected = typedArray.getColor(R.styleable.BottomTabItem_tabTextColorUnSelected, defColor);
		textColorSelected = typedArray.getColor(R.styleable.BottomTabItem_tabTextColorSelected, textColorUnSelected);
		typedArray.recycle();

		setTabSelected(false);
	}

	/**
	 * Shows the selected or the unselected icon and text colour.
	 */
	public void setTabSelected(boolean selected) {
		int image = selected ? imageSelected : imageUnSelected;
		if (image != 0) {
			ivIcon.setImageResource(image);
		}
		tvText.setTextColor(selected ? textColorSelected : textColorUnSelected);
		setSelected(selected);
	}

	public void showRedPoint() {
		ivRedPoint.setVisibility(View.VISIBLE);
	}

	public void hidenRedPoint() {
		ivRedPoint.setVisibility(View.GONE);
	}
}
