/*
 * Reads config.json from the class path on the first call and caches it. Each branch's settings
 * are served from that cached object. Because the method is synchronized, the file is read only
 * once.
 */
package com.telvalia.config;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 各分公司支付配置缓存
 *
 */
public class Config {
	/**
	 * config.json内容，key为分公司名称(f_filiale)，value为该分公司的支付参数
	 */
	private static JSONObject configs = null;

	/**
	 * 取分公司的支付参数
	 * 首次调用时从类路径读取config.json并缓存，未配置的分公司抛出异常
	 * @param filiale
	 * @return
	 */
	public synchronized static JSONObject getConfig(String filiale) {
		if (configs == null) {
			InputStream is = Config.class.getClassLoader().getResourceAsStream("config.json");
			// The \\A delimiter makes next() return the whole stream as one token. A missing
			// config.json leaves is null, which makes the Scanner constructor throw.
			Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
			configs = new JSONObject(scanner.next());
			scanner.close();
		}
		return configs.getJSONObject(filiale);
	}
}
