/*
 * Shared payment helpers: build and parse the unencoded query string that signatures are computed
 * over, make random nonces, give the previous day's bill date, and convert fen to yuan. One static
 * Random instance serves all callers.
 */
package com.telvalia.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * 支付公用方法
 */
public class PayUtil {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static Random random = new Random();

	/**
	 * json转成key=value&key=value格式，key按字母排序，value不做URL编码
	 * 
	 * @param json
	 * @return
	 */
	public static String json2Query(JSONObject json) {
		StringBuilder sb = new StringBuilder();
		// TreeSet orders keys by String.compareTo, so uppercase keys come before lowercase ones.
		// For example, {b:2, a:1} gives a=1&b=2.
		for (String key : new TreeSet<String>(json.keySet())) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key).append("=").append(json.get(key).toString());
		}
		return sb.toString();
	}

	/**
	 * key=value&key=value格式转成json，每对在第一个=处分开
	 * 
	 * @param query
	 * @return
	 */
	public static JSONObject Query2json(String query) {
		JSONObject json = new JSONObject();
		for (String pair : query.split("&")) {
			// Pairs without = or with an empty key (index 0) are skipped. a=b=c gives key a with
			// value b=c, and a repeated key keeps its last value.
			int i = pair.indexOf('=');
			if (i > 0) {
				json.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return json;
	}

	/**
	 * 32位随机字符串
	 * 
	 * @return
	 */
	public static String getRandomString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			// Each of the 32 characters is drawn from the 62 letters and digits.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 对账日期：昨天，格式yyyyMMdd
	 * 
	 * @return
	 */
	public static String tradesDate() {
		Calendar calendar = Calendar.getInstance();
		// Calendar uses the default time zone, so the date is yesterday in local time.
		calendar.add(Calendar.DATE, -1);
		return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
	}

	/**
	 * 分转元，保留两位小数，1050 转为 "10.50"
	 * 
	 * @param fen
	 * @return
	 */
	public static String fenToYuan(Object fen) {
		// 5 gives 0.05. A fen value with more than two decimal places throws ArithmeticException
		// because setScale does not round, and a non-numeric value throws NumberFormatException.
		return new BigDecimal(fen.toString()).movePointLeft(2).setScale(2).toString();
	}
}
