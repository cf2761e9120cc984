/*
 * Shows the account balance, starts a recharge and keeps the server's SMS balance-reminder flag in
 * step with a toggle. getBalance loads the balance and reminder state into the views, and runs
 * again after a recharge that returned RESULT_OK. Flipping the toggle sends the new state to the
 * server. A rejected change flips the toggle back under the revertingReminder guard, so the revert
 * sends no request.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;

public class MyWalletActivity extends BaseActivity {

	private TextView tvBalance;
	private EditText etMoney;
	private Button btnRecharge;
	private ToggleButton tbSmsReminder;
	/**
	 * Raised only while the toggle is being set back after a rejected update, so the change
	 * listener skips sending another request.
	 */
	private boolean revertingReminder;
	/**
	 * Request code that marks the recharge screen's result in onActivityResult.
	 */
	private static final int RECHARGE = 0xFF;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet_activity);
		findViews();
		getBalance();
		addListeners();
	}

	private void addListeners() {
		btnRecharge.setOnClickListener(listener);
		tbSmsReminder
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (!revertingReminder)
							setBalanceReminder(tbSmsReminder.isChecked());
					}
				});
	}

	private void findViews() {
		tvBalance = (TextView) findViewById(R.id.tvBalance);
		etMoney = (EditText) findViewById(R.id.etMoney);
		btnRecharge = (Button) findViewById(R.id.btnRecharge);
		tbSmsReminder = (ToggleButton) findViewById(R.id.tbtog);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.btnRecharge:
				// Amounts that MethodUtils.isNumber rejects only raise a toast. An accepted amount
				// is passed on as String.valueOf of a float, so "50" is sent as "50.0".
				if (MethodUtils.isNumber(etMoney.getText().toString())) {
					float money = Float.parseFloat(etMoney.getText().toString());
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("fee", String.valueOf(money));
					Intent intent = new Intent(MyWalletActivity.this,
							MyWalletReChargeActivity.class);
					intent.putExtra("data", params);
					startActivityForResult(intent, RECHARGE);
				} else {
					toast("请输入正确的充值金额");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a recharge that returned RESULT_OK refreshes the balance.
		if (requestCode == RECHARGE && resultCode == Activity.RESULT_OK)
			getBalance();
	}

	private void getBalance() {
		requestFactory.raiseRequest(this, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (null != shs && shs instanceof ShsResult) {
					ShsResult sr = (ShsResult) shs;
					if (sr.isRet()) {
						HashMap<String, String> data = (HashMap<String, String>) sr
								.getData();
						// Both values arrive as strings; remind is parsed to an int in updateView.
						String balance = data.get("balance");
						String reminder = data.get("remind");
						updateView(balance, reminder);
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.clinic-service.example/healthtree-patient/account/get.json";
			}
		});
	}

	private void updateView(String balance, String reminder) {
		tvBalance.setText(balance);
		// Any positive remind value, e.g. "1", turns the toggle on, and "0" or below turns it off.
		// setChecked notifies an attached change listener whenever the state changes, and
		// revertingReminder is false at this point.
		int rem = Integer.parseInt(reminder);
		if (rem > 0)
			tbSmsReminder.setChecked(true);
		else
			tbSmsReminder.setChecked(false);
	}

	private void setBalanceReminder(final boolean flag) {
		// true selects the path ending in /1.json and false the path ending in /0.json.
		final String url = String.format(
				"https://api.clinic-service.example/healthtree-patient/account/chang/%d.json",
				Integer.valueOf(!flag ? 0 : 1));
		requestFactory.raiseRequest(false, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (null != shs && shs instanceof ShsResult) {
					ShsResult sr = (ShsResult) shs;
					if (!sr.isRet()) {
						// The toggle is reverted without requesting the previous state.
						revertingReminder = true;
						tbSmsReminder.setChecked(!flag);
						revertingReminder = false;
						toast("服务器错误,请重试");
					}
				}
			}

			@Override
			public String getUrl() {
				return url;
			}

		});
	}
}
