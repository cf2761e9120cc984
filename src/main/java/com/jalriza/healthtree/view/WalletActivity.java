/*
 * Shows the wallet balance and lets the user open the bill list or call customer service. onCreate
 * sends both clickable rows to this activity and fires one request to the account endpoint. The
 * callback stores the returned balance in yuan and writes it into wallet_hb. Clicks go through
 * click, which either starts the bill screen or asks for confirmation before placing a phone call.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.widgets.DialogUtils;

import java.util.HashMap;

public class WalletActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Last known balance text, "0.0" until a successful account response replaces it.
	 */
	private String yuan = "0.0";
	private TextView wallet_hb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		View wallet_bill = findViewById(R.id.wallet_bill);
		wallet_bill.setOnClickListener(this);
		wallet_hb = (TextView) findViewById(R.id.wallet_hb);
		findViewById(R.id.ll_commit).setOnClickListener(this);
		getBalance();
	}

	private void getBalance() {
		requestFactory.raiseRequest(true, false, new BaseHttpTask() {

			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object shs) {
				// The text view is only updated for a ShsResult whose isRet is true; any other
				// response leaves the previous text in place.
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						HashMap<String, String> resultMap = (HashMap<String, String>) result
								.getData();
						// A missing balance key gives null, which string concatenation renders as
						// "null元".
						String balance = resultMap.get("balance");
						String remind = resultMap.get("remind");
						yuan = balance;
						wallet_hb.setText(yuan + "元");
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.clinic-service.example/healthtree-patient/account/get.json";
			}
		});
	}

	@Override
	public void onClick(View v) {
		click(v);
	}

	public void click(View v) {
		// Only the bill row sets intent, so the call button and any other id start no activity
		// here.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.wallet_bill:
			intent = new Intent(WalletActivity.this, WalletBillActivity.class);
			break;

		case R.id.ll_commit:
			call("4000123456");
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	public void call(String num) {
		// A number that MethodUtils.isStringNull rejects shows no dialog at all.
		if (!MethodUtils.isStringNull(num)) {
			String content = "您是否要直接拨打客服电话" + num + "?";
			// The same listener is passed for both buttons, so it checks which one was pressed;
			// the negative button takes no action here.
			DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// ACTION_CALL places the call directly rather than opening the dialer,
						// which needs the CALL_PHONE permission on the device.
						Uri uri = Uri.parse("tel:" + num);
						Intent callIntent = new Intent();
						callIntent.setAction(Intent.ACTION_CALL);
						callIntent.setData(uri);
						startActivity(callIntent);
					}
				}
			};
			DialogUtils.showDialog(WalletActivity.this, "", content, "直接拨打",
					"取消", lis, lis);
		}
	}
}
