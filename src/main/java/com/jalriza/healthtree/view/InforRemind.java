/*
 * Settings screen with one switch for message reminders. On open it asks the server for the
 * current state and draws the switch. A tap asks for confirmation in a dialog, sends the requested
 * state, and flips the switch only if the server reports success.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DialogUtils;

import java.util.HashMap;
import java.util.Map;

/** 设置信息提醒 */
public class InforRemind extends BaseActivity {
	/**
	 * Mirrors the switch as drawn: true until the server answers, then set only through setGround.
	 */
	private boolean btnState = true;
	private LinearLayout llBtn;
	private ImageView btn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infor_remind);
		llBtn = (LinearLayout)this.findViewById(R.id.ll_btn);
		btn = (ImageView)this.findViewById(R.id.btn);
		
		llBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each change needs confirmation; the dialog's cancel button does nothing.
				if (btnState) {
					DialogUtils.showDialog(InforRemind.this, "提示",
							"消息提醒关闭后将不再收到消息推送", "确定", "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setBalanceReminder(false);
								}
							}, null);
				}
				else {
					DialogUtils.showDialog(InforRemind.this, "提示",
							"消息提醒打开后将收到消息推送", "确定", "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setBalanceReminder(true);
								}
							}, null);
				}
			}
		});
		initData();
	}
	
	/**
	 * 获取当前用户是否开启余额提醒功能
	 */
	private void initData() {
		requestFactory.raiseRequest(this, new BaseHttpTask() {
			@Override
			public String getUrl() {
				return ConstantsValue.GET_BD_STATUS;
			}
			
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult)shs;
					String state = (String)result.getData();

					// The server reports "0" for on; any other value, or a network error, draws
					// the switch as off.
					if ("0".equals(state)) {// 状态为"0"时显示为开启
						setGround(btn,true);
					}
					else {
						setGround(btn,false);
					}
				}

			}

			@Override
			public void onError(VolleyError error) {
				super.onError(error);
				setGround(btn,false);
			}
		});
	}
	
	/** 设置开启关闭背景图片以及记录改变状态 */ 
	private void setGround(ImageView btn,boolean state){
		if (state) {
			btn.setBackground(getResources().getDrawable(R.drawable.switch_on));
			btnState = true;
		}else {
			btn.setBackground(getResources().getDrawable(R.drawable.switch_off));
			btnState = false;
		}
	}
	
	
	
	/** 
	 * 修改消息提醒状态，成功后切换开关显示
	 */
	private void setBalanceReminder(final boolean flag){
		// The status sent is the opposite of the current state, which matches flag. Example: while
		// on (btnState true), turning it off sends "1", which initData reads back as off.
		requestFactory.raiseRequest(new BaseHttpTask() {
			@Override
			public String getUrl() {
				return ConstantsValue.SET_BD_STATUS;
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> param = new HashMap<>();
				param.put("status",btnState?"1":"0");
				return param;
			}

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult)shs;
					if (result.isRet()) {
						// The switch changes only when the result reports success; otherwise it
						// keeps showing the old state.
						setGround(btn,flag);
					}
				}
			}
		});
	}
}
