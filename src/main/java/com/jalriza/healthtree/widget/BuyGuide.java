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
	
	
	public void setText(int where, String text){
		
		switch(where){
		case 1:
			tvFirstText.setText(text);
			break;
		case 2:
			tvSecondText.setText(text);
			break;
		case 3:
			tvThirdText.setText(text);
			break;
		case 4:
			tvForthText.setText(text);
			break;
			
		}
		
	}
	public void setPrompt(int where, String text){
		switch(where){
		case 1:
			if("免费".equals(text)){
				tvFirstPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvFirstPrompt.setText(text);
			break;
		case 2:
			if("免费".equals(text)){
				tvSecondPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvSecondPrompt.setText(text);
			break;
		case 3:
			if("免费".equals(text)){
				tvThirdPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvThirdPrompt.setText(text);
			break;
		case 4:
			if("免费".equals(text)){
				tvForthPrompt.setTextColor(Color.parseColor("#05c417"));
			}
			tvForthPrompt.setText(text);
			break;
		}
		
	}
	
	public void setIconResource(int where, int res){
		switch(where){
		case 1:
			ivFirst.setImageResource(res);
			break;
		case 2:
			ivSecond.setImageResource(res);
			break;
		case 3:
			ivThird.setImageResource(res);
			break;
		case 4:
			ivForth.setImageResource(res);
			break;
			
		}
	}
	
	public void setIconDrawable(int where, Drawable drawable){
		switch(where){
		case 1:
			ivFirst.setImageDrawable(drawable);
			break;
		case 2:
			ivSecond.setImageDrawable(drawable);
			break;
		case 3:
			ivThird.setImageDrawable(drawable);
			break;
		case 4:
			ivForth.setImageDrawable(drawable);
			break;
			
		}
	}
	
	public void setViewOnClickListener(int where, OnClickListener onClickListener){
		
		switch(where){
		case 1:
			ivFirst.setOnClickListener(onClickListener);
			break;
		case 2:
			ivSecond.setOnClickListener(onClickListener);
			break;
		case 3:
			ivThird.setOnClickListener(onClickListener);
			break;
		case 4:
			ivForth.setOnClickListener(onClickListener);
			break;
			
		}
	}

}
