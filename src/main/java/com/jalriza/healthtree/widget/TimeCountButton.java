/*
 * Button that, once startCount is called, disables itself and counts down in its text one second
 * at a time, then restores the saved text and re-enables itself; endCount cuts this short. Ticks
 * run on the handler created in the constructor.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 倒计时按钮
 */
public class TimeCountButton extends Button {

	private int timeLen = 0; // 时间长度
	private Handler handler = null; // 处理定时信息的handler
	public String oldStr = ""; // 动态修改前的文本

	public static final int START_WHAT = 100; // 开始
	public static final int END_WHAT = 101; // 结束

	/**
	 * 带参数的构造函数，在此处创建handler，完成定时的功能。
	 */
	public TimeCountButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case START_WHAT:
					if (timeLen > 0) {
						// Shows the value, then decrements it, so startCount(3) shows "3", "2",
						// "1" one second apart and restores the text one second after "1".
						setText(timeLen-- + ""); // 设置按钮文字
						
						handler.sendEmptyMessageDelayed(START_WHAT, 1000); // 通过handler发送延迟信息，一秒后继续倒计时
					} else {
						setEnabled(true); // 设置可点击
						setText(oldStr);
					}
					break;
				}
			}
		};

	}

	/**
	 * 开始倒计时，按钮在倒计时期间不可点击。
	 * 
	 * @param z_Time 倒计时长度（秒）
	 */
	public void startCount(int z_Time) {
		timeLen = z_Time;
		oldStr = this.getText().toString();
		this.setEnabled(false);

		handler.sendEmptyMessage(START_WHAT);
	}
	
	public void endCount() {
		// Removing the pending tick ends the chain of delayed messages before the text is
		// restored.
		handler.removeMessages(START_WHAT);
		setText(oldStr);
		this.setEnabled(true); 
	}
}
