package com.jalriza.healthtree.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalriza.healthtree.wxpay.WxConstants;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The screen WeChat opens with the result of a pay request. It hands WeChat's errCode (0 when
 * paid) to the listener the pay screen set, then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Told the errCode of each pay result: BaseResp.ErrCode.ERR_OK (0) when paid, negative
     * otherwise.
     */
    public interface WxPayResultListenr {
        void sendPayResult(int result);
    }

    private static WxPayResultListenr wxPayResultListenr;

    private IWXAPI api;

    public static void setWxPayResultListenr(WxPayResultListenr listenr) {
        wxPayResultListenr = listenr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxConstants.APP_ID);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Nothing from WeChat in the intent: there is no result to pass on.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && wxPayResultListenr != null) {
            wxPayResultListenr.sendPayResult(resp.errCode);
        }
        finish();
    }
}
