/*
 * Builds the sorted key=value string that gateway replies are signed over, and checks a reply's
 * MD5 sign against it. checkParam goes through payParamsToString, so the check covers exactly the
 * non-empty fields other than sign, in key order.
 */
package com.telvalia.swiftpass.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import com.telvalia.utils.PayUtil;

/**
 * 参数拼接及MD5验签
 */
public class SignUtils {

	/**
	 * 验证返回参数的MD5签名，无sign时返回false
	 * 
	 * @param params
	 * @param secretKey
	 * @return
	 */
	public static boolean checkParam(Map<String, String> params, String secretKey) {
		String sign = params.get("sign");
		// A null or empty sign fails before any hashing.
		if (StringUtils.isEmpty(sign)) {
			return false;
		}
		// MD5.sign returns uppercase hex and equals is case-sensitive, so a lowercase sign never
		// matches.
		return sign.equals(MD5.sign(payParamsToString(params), "&key=" + secretKey, "UTF-8"));
	}

	/**
	 * 按key排序拼接成key=value&key=value，去掉sign和空值
	 * 
	 * @param payParams
	 * @return
	 */
	public static String payParamsToString(Map<String, String> payParams) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : payParams.entrySet()) {
			// Null or empty values are dropped, so {a=1, b=, sign=X} gives a=1.
			if (!"sign".equals(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue())) {
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return PayUtil.json2Query(new JSONObject(map));
	}
}
