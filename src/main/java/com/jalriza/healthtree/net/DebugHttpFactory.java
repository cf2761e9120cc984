package com.jalriza.healthtree.net;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 调试钩子: 只在 ConstantsValue.DEBUG 打开时起作用。若保存目录下 debug/ 中有该请求地址对应的
 * 响应文件(文件名为 task.getUrl() 的 MD5 小写十六进制 + ".json"), 就把文件内容作为测试数据交给
 * RequestFactory 处理, 不再发出网络请求。
 */
public class DebugHttpFactory {
    private static final String DEBUG_DIR = "debug";

    /**
     * 已用本地响应文件处理该请求时返回 true; 调试关闭或没有对应文件时返回 false。
     */
    public static boolean debugParams(BaseHttpTask iTask, RequestFactory factory) {
        if (!ConstantsValue.DEBUG || AppEngine.SAVE_PATH == null) {
            return false;
        }
        File file = new File(AppEngine.SAVE_PATH + File.separator + DEBUG_DIR,
                DeviceUniqueUtil.strToMD5(iTask.getUrl()).toLowerCase() + ".json");
        if (!file.isFile()) {
            return false;
        }
        String result;
        try {
            result = read(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        factory.response(result, iTask, 0);
        return true;
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
