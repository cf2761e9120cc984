package com.jalriza.healthtree.toolbox;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 服务端在 "upgrade-info" 头中发送的升级说明为 UTF-8 文本的 Base64 编码。
 */
public class Code64 {

	/**
	 * Base64 解码为 UTF-8 文本
	 */
	public static String decrypt(String str) throws UnsupportedEncodingException {
		return new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
	}
}
