package com.jalriza.healthtree.wxpay;

import android.content.Context;

import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * Hands a WeChat pay order to the WeChat app. The order (its prepay id) comes from the back end's
 * pay page (ConstantsValue.WXPAY_URL), which passes it to the app as the "message" of its result;
 * WeChat's answer arrives later in wxapi.WXPayEntryActivity.
 */
public class WxPayServise {

    private IWXAPI api;

    public WxPayServise(Context context) {
        api = WXAPIFactory.createWXAPI(context, WxConstants.APP_ID);
        api.registerApp(WxConstants.APP_ID);
    }

    /**
     * Whether WeChat is installed and its API level can pay.
     */
    public boolean isSupportPay() {
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    /**
     * Builds and signs the pay request for prepayId and sends it to WeChat. Returns false when
     * WeChat did not take the request.
     */
    public boolean sendWxPay(String prepayId) {
        PayReq req = new PayReq();
        req.appId = WxConstants.APP_ID;
        req.partnerId = WxConstants.MCH_ID;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = DeviceUniqueUtil.strToMD5(UUID.randomUUID().toString());
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.sign = genSign(req);
        return api.sendReq(req);
    }

    /**
     * WeChat's app pay sign: the fields sorted by name as key=value joined with "&", then
     * "&key=" + API_KEY, MD5 in upper-case hex.
     */
    private String genSign(PayReq req) {
        StringBuilder sb = new StringBuilder();
        sb.append("appid=").append(req.appId)
                .append("&noncestr=").append(req.nonceStr)
                .append("&package=").append(req.packageValue)
                .append("&partnerid=").append(req.partnerId)
                .append("&prepayid=").append(req.prepayId)
                .append("&timestamp=").append(req.timeStamp)
                .append("&key=").append(WxConstants.API_KEY);
        return DeviceUniqueUtil.strToMD5(sb.toString());
    }
}
