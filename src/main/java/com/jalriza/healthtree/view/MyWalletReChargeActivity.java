package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.LogUtil;
import com.jalriza.healthtree.widget.CNavigationBar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet recharge. The amount comes from MyWalletActivity as "fee" in the "data" extra; like the
 * Alipay branch of MyDoctorBuyService it posts it to the back end's recharge page
 * (ConstantsValue.MY_WALLENT_RECHARGE), which takes the payment and answers through postSysData.
 * A recharged wallet returns RESULT_OK so the caller reloads the balance.
 */
public class MyWalletReChargeActivity extends PayPageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		postToPayPage(ConstantsValue.MY_WALLENT_RECHARGE, (HashMap<String, String>) getIntent().getSerializableExtra("data"));
		((CNavigationBar) findViewById(R.id.cnb_titlebar)).setCenterText("充值");
	}

	/**
	 * Called by the recharge page with {"result":bool,"message":str}.
	 */
	@JavascriptInterface
	public void postSysData(final String message) {
		LogUtil.showLog(message);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jobj = new JSONObject(message);
					if (jobj.getBoolean("result")) {
						toast("充值成功");
						setResult(RESULT_OK);
					} else {
						toast(jobj.getString("message"));
					}
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
