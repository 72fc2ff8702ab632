package com.telvalia.swiftpass.util;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5签名
 */
public class MD5 {

	/**
	 * 签名：text拼接key后取MD5，大写十六进制
	 * 
	 * @param text 待签名字符串
	 * @param key 密钥，调用方传"&key=" + 密钥
	 * @param charset 编码
	 * @return
	 */
	public static String sign(String text, String key, String charset) {
		return DigestUtils.md5Hex((text + key).getBytes(Charset.forName(charset))).toUpperCase();
	}
}
