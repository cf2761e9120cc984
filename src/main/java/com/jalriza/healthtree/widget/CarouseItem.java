/*
 * Shows one home-screen message entry: it inflates home_msg_item and keeps the head image and four
 * text views, and fillData copies a NewMsg's portrait, doctor name, professional title, relative
 * time and content into them.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.domain.NewMsg;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 首页轮播文本控件
 */
public class CarouseItem extends LinearLayout {

	private CircleImageView ivHead;
	private TextView tvName;
	private TextView tvTitle;
	private TextView tvTime;
	private TextView tvMsg;

	public CarouseItem(Context context) {
		this(context, null);
	}

	public CarouseItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context ct) {
		View.inflate(ct, R.layout.home_msg_item, this);
		ivHead = (CircleImageView) findViewById(R.id.iv_home_msg_item_headimg);
		tvName = (TextView) findViewById(R.id.tv_home_msg_item_name);
		tvTitle = (TextView) findViewById(R.id.tv_home_msg_item_title);
		tvTime = (TextView) findViewById(R.id.tv_home_msg_item_time);
		tvMsg = (TextView) findViewById(R.id.tv_home_msg_item_msg);

	}

	/**
	 * The steps run in order inside one try, so a failure such as a null msg or an unparsable time
	 * is printed and skips every step after it. For example, a bad lastTime leaves tvMsg
	 * unchanged.
	 */
	public void fillData(NewMsg msg) {
		try {
			ImageUtils.loadImage(ivHead, msg.getPortrait(),
					R.drawable.doctor);
			tvName.setText(msg.getDoctorName());
			tvTitle.setText(msg.getProfessional());
			// An empty or null lastTime leaves tvTime with whatever text it already held.
			if (!TextUtils.isEmpty(msg.getLastTime())) {
				// The string must match this pattern, and DateUtils.friendlyTime then turns the
				// parsed Date into the displayed text.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = format.parse(msg.getLastTime());
				tvTime.setText(DateUtils.friendlyTime(date));
			}
			tvMsg.setText(msg.getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
