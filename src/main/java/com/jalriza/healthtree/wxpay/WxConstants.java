/*
 * Holds the WeChat payment identifiers as string constants, which AppRegister reads for APP_ID.
 */
package com.jalriza.healthtree.wxpay;

public class WxConstants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID"; //绑定应用的APP_ID

    public static final String MCH_ID = "YOUR_MCH_ID"; //商户号

    public static final String API_KEY = "YOUR_API_KEY"; // 这个很重要，不能泄露出去


}
