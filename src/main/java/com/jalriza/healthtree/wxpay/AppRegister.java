/*
 * Registers the app with the WeChat SDK each time this receiver gets a broadcast. It builds a
 * fresh IWXAPI from the receiver's context and WxConstants.APP_ID.
 */
package com.jalriza.healthtree.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 将该app注册到微信
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(WxConstants.APP_ID);
    }
}
