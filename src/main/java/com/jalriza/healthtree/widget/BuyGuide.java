/*
 * Presents a four-slot guide inflated from the buy_guide layout, where each slot has an icon, a
 * text line and a prompt line. Every setter takes a slot constant from FIRST to FORTH and routes
 * the value to that slot's view; any other number is silently ignored. The views are looked up
 * once at construction, so the setters rely on the layout providing all twelve ids.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class BuyGuide extends LinearLayout {
	
	/**
	 * Slot numbers accepted by every setter; they start at 1, not 0.
	 */
	public static final int FIRST = 1;
	public static final int SECOND = 2;
	public static final int THIRD = 3;
	public static final int FORTH = 4;
	
	private ImageView ivFirst;
	private TextView tvFirstText;
	private TextView tvFirstPrompt;
	private ImageView ivSecond;
	private TextView tvSecondText;
	private TextView tvSecondPrompt;
	private ImageView ivThird;
	private TextView tvThirdText;
	private TextView tvThirdPrompt;
	private ImageView ivForth;
	private TextView tvForthText;
	private TextView tvForthPrompt;


	public BuyGuide(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		// Inflating with this widget as the root attaches the layout's views to it, so lookups on
		// the returned view search this widget.
		View view = View.inflate(context, R.layout.buy_guide, this);
		ivFirst = (ImageView)view.findViewById(R.id.ivFirst);
		ivSecond = (ImageView)view.findViewById(R.id.ivSecond);
		ivThird = (ImageView)view.findViewById(R.id.ivThird);
		ivForth = (ImageView)view.findViewById(R.id.ivForth);
		
		tvFirstText = (TextView)view.findViewById(R.id.tvFirstText);
		tvSecondText = (TextView)view.findViewById(R.id.tvSecondText);
		tvThirdText = (TextView)view.findViewById(R.id.tvThirdText);
		tvForthText = (TextView)view.findViewById(R.id.tvForthText);
		
		tvFirstPrompt = (TextView)view.findViewById(R.id.tvFirstPrompt);
		tvSecondPrompt = (TextView)view.findViewById(R.id.tvSecondPrompt);
		tvThirdPrompt = (TextView)view.findViewById(R.id.tvThirdPrompt);
		tvForthPrompt = (TextView)view.findViewById(R.id.tvForthPrompt);

	}
	
	
	/**
	 * A slot number outside 1 to 4 matches no case and leaves all four text lines unchanged.
	 */
	public void setText(int where, String text){
		
		switch(where){
		case FIRST:
			tvFirstText.setText(text);
			break;
		case SECOND:
			tvSecondText.setText(text);
			break;
		case THIRD:
			tvThirdText.setText(text);
			break;
		case FORTH:
			tvForthText.setText(text);
			break;
			
		}
		
	}
	/**
	 * Prompt text equal to 免费 is first given the color #05c417. The color is never reset for other
	 * text, so a slot keeps it if its prompt later changes. A null text skips the color check and
	 * goes straight to setText.
	 */
	public void setPrompt(int where, String text){
		switch(where){
		case FIRST:
			if("免费".equals(text)){
				tvFirstPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvFirstPrompt.setText(text);
			break;
		case SECOND:
			if("免费".equals(text)){
				tvSecondPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvSecondPrompt.setText(text);
			break;
		case THIRD:
			if("免费".equals(text)){
				tvThirdPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvThirdPrompt.setText(text);
			break;
		case FORTH:
			if("免费".equals(text)){
				tvForthPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvForthPrompt.setText(text);
			break;
		}
		
	}
	
	/**
	 * Takes a drawable resource id; the Drawable overload below does the same for an already built
	 * image.
	 */
	public void setIconResource(int where, int res){
		switch(where){
		case FIRST:
			ivFirst.setImageResource(res);
			break;
		case SECOND:
			ivSecond.setImageResource(res);
			break;
		case THIRD:
			ivThird.setImageResource(res);
			break;
		case FORTH:
			ivForth.setImageResource(res);
			break;
			
		}
	}
	
	public void setIconDrawable(int where, Drawable drawable){
		switch(where){
		case FIRST:
			ivFirst.setImageDrawable(drawable);
			break;
		case SECOND:
			ivSecond.setImageDrawable(drawable);
			break;
		case THIRD:
			ivThird.setImageDrawable(drawable);
			break;
		case FORTH:
			ivForth.setImageDrawable(drawable);
			break;
			
		}
	}
	
	/**
	 * Only the slot's icon becomes clickable, not its text or prompt lines.
	 */
	public void setViewOnClickListener(int where, OnClickListener onClickListener){
		
		switch(where){
		case FIRST:
			ivFirst.setOnClickListener(onClickListener);
			break;
		case SECOND:
			ivSecond.setOnClickListener(onClickListener);
			break;
		case THIRD:
			ivThird.setOnClickListener(onClickListener);
			break;
		case FORTH:
			ivForth.setOnClickListener(onClickListener);
			break;
			
		}
	}

}
