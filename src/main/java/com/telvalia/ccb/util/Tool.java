/*
 * Signs CCB request maps, checks signatures on XML replies, copies a JSON reply's top level into a
 * map, and reads a bill file as a JSON array. addSign and readStringXml share the private sign
 * routine, so requests and replies follow the same rule. That rule takes all fields except
 * signature, sorts them by key through PayUtil.json2Query, appends &key= and the secret, and takes
 * the lowercase hex MD5 of the result.
 */
package com.telvalia.ccb.util;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import com.telvalia.utils.PayUtil;

/**
 * 建行签名、报文转换及对账单读取
 */
public class Tool {
	static Logger log = Logger.getLogger(Tool.class);

	/**
	 * 加签：参数按key排序拼成key=value&key=value，拼接"&key=" + 密钥后取MD5，小写十六进制，放入signature
	 * 
	 * @param map
	 * @param signkey
	 * @return
	 */
	public static Map<String, String> addSign(Map<String, String> map, String signkey) {
		// The caller's map is changed in place and returned. Any earlier signature value is left
		// out of the signed text and then overwritten.
		map.put("signature", sign(map, signkey, "UTF-8"));
		return map;
	}

	/**
	 * 签名，不含signature本身
	 */
	private static String sign(Map<String, String> map, String signkey, String charset) {
		// Copying into a JSONObject keeps the caller's map intact when signature is removed. For
		// {b=2, a=1, signature=x} and key k, the hashed text is a=1&b=2&key=k.
		JSONObject json = new JSONObject(map);
		json.remove("signature");
		return DigestUtils.md5Hex((PayUtil.json2Query(json) + "&key=" + signkey).getBytes(Charset.forName(charset)));
	}

	/**
	 * json报文的第一层内容转入map，值转为字符串
	 * 
	 * @param json
	 * @param map
	 */
	public static void convertRetToMap(String json, Map<String, String> map) {
		JSONObject obj = new JSONObject(json);
		for (String key : obj.keySet()) {
			// Nested objects and arrays are stored as their JSON text, and keys already in map are
			// overwritten.
			map.put(key, obj.get(key).toString());
		}
	}

	/**
	 * 验证xml报文的签名，成功返回xml，失败返回null
	 * 
	 * @param reply 银行返回的xml
	 * @param signkey 密钥
	 * @param signMethod 签名方法，MD5
	 * @param charset 编码
	 * @return
	 */
	public static String readStringXml(String reply, String signkey, String signMethod, String charset) throws Exception {
		Map<String, String> map = ParseXML.xmlToMap(reply);
		String signature = map.get("signature");
		// A reply without a signature element fails. The comparison is exact, so an uppercase hex
		// signature never matches the lowercase digest.
		if (signature != null && signature.equals(sign(map, signkey, charset))) {
			return reply;
		}
		log.debug("验签失败：" + reply);
		return null;
	}

	/**
	 * 读取对账单文件，内容为json数组，读取或解析失败返回null
	 * 
	 * @param path
	 * @return
	 */
	public static JSONArray readFileToJSON(String path) {
		try {
			// The whole file is read into memory as UTF-8 and must hold one JSON array. A missing
			// file or a top-level object gives null.
			return new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
		} catch (Exception e) {
			log.debug("读取对账单" + path + "失败：" + e.getMessage());
			return null;
		}
	}
}
