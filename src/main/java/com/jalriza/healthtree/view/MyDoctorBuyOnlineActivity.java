/*
 * Shows the price of a doctor's online consultation and how it splits between account balance and
 * the rest, following a checkbox. onCreate needs a "data" extra map with "balance" and "mprice"
 * keys, else it finishes at once; otherwise it binds views, parses values and adds listeners in
 * that order. Confirming opens the payment screen with the order parameters, or, when the user's
 * birthday, name or sex is empty, a dialog leading to the profile collection screen.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.HashMap;

public class MyDoctorBuyOnlineActivity extends BaseActivity {
	private CNavigationBar cnb_titlebar;
	private TextView tvPrice, tvBalance, tvPayMoney;
	private CheckBox cbUseBalance;
	private Button btnConfirmPay;
	private HashMap<String, Object> toMeData;// 参数: 1,余额;2,服务价格;3,服务id;4,医生姓名;5,医生编号
	/**
	 * Both come from string values in the incoming map, parsed by initViewData with parseFloat,
	 * which throws on non-numeric text.
	 */
	private float balance;
	private float price;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toMeData = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
		if (toMeData != null
				&& toMeData.containsKey("balance")
				&& toMeData.containsKey("mprice")) {
			LogUtils.showLog(toMeData.toString());
			setContentView(R.layout.my_doctor_buy_online);
			findViews();
			initViewData();
			addListener();
		} else {
			LogUtils.showLog("this activity need a param typed with HashMap<String,Object>.");
			finish();
		}
	}

	private void initViewData() {
		balance = Float.parseFloat((String) toMeData.get("balance"));
		price = Float.parseFloat((String) toMeData.get("mprice"));
		tvPrice.setText(String.format(getString(R.string.xx_yuan), price));
		// The first display assumes the balance is used; later changes come only from the checkbox
		// listener.
		updatePayMoneyText(true);
	}

	private void findViews() {
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		cbUseBalance = (CheckBox) findViewById(R.id.cbUseBalance);
		tvBalance = (TextView) findViewById(R.id.tvBalance);
		tvPayMoney = (TextView) findViewById(R.id.tvPayMoney);
		btnConfirmPay = (Button) findViewById(R.id.btnConfirmPay);
	}

	/**
	 * The balance covers as much of the price as it can and the rest goes to Alipay: with balance
	 * 30 and price 50 the split is 30 and 20; with balance 80 it is 50 and 0; unchecked it is 0
	 * and 50.
	 */
	private void updatePayMoneyText(boolean useBalance) {
		float moneyPayByBanlance = 0;
		float moneyPayByAlipay = 0;
		if (useBalance) {
			if (balance >= price) {
				// 余额支付price元,剩余0元用支付宝支付
				moneyPayByBanlance = price;
				moneyPayByAlipay = 0;
			} else {
				// 余额不足价格,使用余额全额支付,不足部分用支付宝支付
				moneyPayByBanlance = balance;
				moneyPayByAlipay = price - balance;
			}
		} else {
			moneyPayByAlipay = price;
		}
		tvBalance.setText(String.format(getString(R.string.pay_by_balance),
				moneyPayByBanlance));
		tvPayMoney.setText(String.format(getString(R.string.xx_yuan),
				moneyPayByAlipay));
	}

	private void addListener() {
		cbUseBalance
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						updatePayMoneyText(isChecked);
					}
				});
		// Payment starts only when birthday, name and sex are all non-empty; any empty one shows
		// the collection dialog instead.
		btnConfirmPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 确认,进入支付页面
				/*
				 * 1.判断是否已经填写了必要的用户信息、
				 * 2.如果需要收集就弹出收集对话框、 3,如果不需要收集,则直接进入支付
				 */
				if (!TextUtils.isEmpty(getUser_2().getBirthday()) && !TextUtils.isEmpty(getUser_2().getName())
						&& !TextUtils.isEmpty(getUser_2().getSex())) {
					// 已经填写用户信息,开始进入支付页面
					startPayPage();
				}else {
					// The dialog's confirm button opens the collection screen and its cancel
					// button only dismisses.
					showCollectionDataDialog();
				}
			}
		});
	}





	private void showCollectionDataDialog() {
		DialogUtils
				.showDialog(
						this,
						"请完善个人信息",
						"购买服务之前，您需要先完善您的基本资料，以便医生准确分析您的病情。",
						"确定",
						"取消",
						new DialogInterface.OnClickListener() { // 点击确定,进入信息收集界面

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										MyDoctorBuyOnlineActivity.this,
										LoginDataCollection.class);
								intent.putExtra("beforeBuy", true);
								// The collection screen is started for a result with request code
								// 0 and a "beforeBuy" flag of true.
								startActivityForResult(intent, 0);

							}

						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
	}

	/*
	 * 开始进入支付界面
	 */
	private void startPayPage() {
		// The next screen gets string values only: "fee" is the full mprice string, not the split
		// shown here, and "balance" is "true" or "false" from the checkbox.
		Intent intent = new Intent(MyDoctorBuyOnlineActivity.this, MyDoctorBuyService.class);
		HashMap<String, String> params = new HashMap<String, String>();
		//subject       医生姓名--在线咨询服务
		params.put("subject", (String) toMeData.get("dname") + "--" + "在线咨询服务");
		//itemid        服务id
		params.put("itemid", (String) toMeData.get("mid"));
		//fee           服务价格
		params.put("fee", (String) toMeData.get("mprice"));
		//type          服务的类型
		params.put("type", "telereference");
		//balance       是否使用余额true or false
		params.put("balance", String.valueOf(cbUseBalance.isChecked()));
		//doctorId      医生编号
		params.put("doctorId", (String) toMeData.get("doctorId"));
		// The order map travels under the "buy_service_pay_page" extra key.
		intent.putExtra("buy_service_pay_page", params);
		startActivity(intent);
	}

}
