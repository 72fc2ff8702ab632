package com.telvalia.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 各个缓存类
 *
 */
public class AttachMapper {
	/**
	 * 多余传参Map，key为订单号字符串，value为多余参数
	 */
	private static Map<String,String> attachMap = new HashMap<String,String>();
	
	/**
	 * 取attach
	 * map中取出对应的attach
	 * @param tradeNo
	 * @return
	 */
	public synchronized static String getAttach(String tradeNo){
		// Unknown trade numbers yield the text {}; a found entry is removed, so reading the same
		// number again also yields {}.
		String value = "{}";
		if(attachMap.containsKey(tradeNo)){
			value = attachMap.get(tradeNo).toString();
			// 一次性
			attachMap.remove(tradeNo);
		}
		return value;
	}
	
	/**
	 * 设置attach
	 * 增加订单号与attach对应关系
	 * @param tradeNo
	 * @param attach
	 */
	public synchronized static void setAttach(String tradeNo, String attach){
		attachMap.put(tradeNo, attach);
	}
}
