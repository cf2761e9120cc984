package com.jalriza.healthtree.net;

import com.jalriza.healthtree.data.BaseHttpTask;

/**
 * 调试钩子: 可在发出网络请求前用本地数据回答请求。本项目没有本地数据, 请求总是发往服务器。
 */
public class DebugHttpFactory {

    /**
     * 已用本地数据处理该请求时返回 true; 没有本地数据, 所以返回 false。
     */
    public static boolean debugParams(BaseHttpTask iTask, RequestFactory factory) {
        return false;
    }
}
