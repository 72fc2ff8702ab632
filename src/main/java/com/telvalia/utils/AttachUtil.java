/*
 * Renames JSON keys using a name/alias table read from transkey.xml on the classpath. It also
 * converts JSON to and from a string in which double quotes become asterisks. json2string maps
 * names to aliases and string2Json maps aliases back. If the table fails to load, the map is empty
 * or partial and keys pass through unchanged.
 */
package com.telvalia.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.IteratorUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class AttachUtil {
	static Logger log = Logger.getLogger(AttachUtil.class);

	/**
	 * When isresolve is false the map is name to alias; when true it is alias to name. A repeated
	 * key keeps the last trans element.
	 */
	public static Map<String, String> loadMap(String xmlName, boolean isresolve) {

		Map<String, String> map = new HashMap<String, String>();
		SAXReader saxr = new SAXReader();// 创建解析对象
		InputStream is = null; // 确定路径，创建输入流
		try {
			// 禁止解析外部实体
			saxr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			is = PayUtil.class.getClassLoader().getResourceAsStream(xmlName);

			Document docu = saxr.read(is);// 使用解析对象来读取文档
			Element root = docu.getRootElement();// 获取根节点

			Iterator<Element> it = root.elementIterator("trans");// 获取根节点下的子节点
			while (it.hasNext()) {
				Element ele = it.next();// 获取trans节点
				String name = ele.attributeValue("name"); // 获取trans名字
				String alias = ele.attributeValue("alias"); // 获取trans别名
				if (isresolve)
					map.put(alias, name);
				else
					map.put(name, alias);
			}
		} catch (Exception e) {
			// On a parse error only a debug line is logged; the entries read so far are still
			// returned.
			log.debug("解析" + xmlName + "文件错误");
		}
		return map;
	}

	public static JSONObject transKey(JSONObject json, boolean isresolve) {
		JSONObject result = new JSONObject();
		Iterator<String> it = json.keys();
		ArrayList<String> list = (ArrayList<String>) IteratorUtils.toList(it);
		Map<String, String> map = loadMap("transkey.xml", isresolve);
		for (String k : list) {
			// Keys not in the table are copied as they are; if two keys map to the same target,
			// the one iterated last wins.
			if (map.containsKey(k)) {
				result.put(map.get(k), json.get(k));
			} else {
				result.put(k, json.get(k));
			}
		}
		return result;
	}

	/**
	 * json字符串化
	 * 
	 * @param json
	 * @return
	 */
	public static String json2string(JSONObject json) {
		// For example, {"a":1} with a aliased to b becomes {*b*:1}. A literal * in the data would
		// become a quote in string2Json, so the round trip needs data without *.
		return transKey(json, false).toString().replace('"', '*');
	}

	/**
	 * 把字符串转json
	 * 
	 * @param str
	 * @return
	 */
	public static JSONObject string2Json(String str) {
		str = str.replace('*', '"');
		return transKey(new JSONObject(str), true);
	}

}
