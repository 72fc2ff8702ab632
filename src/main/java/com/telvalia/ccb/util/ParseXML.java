/*
 * Encodes a bank XML reply as UTF-8 and passes it to XmlUtils.toMap, so bank replies are parsed
 * with the same reader settings.
 */
package com.telvalia.ccb.util;

import java.util.Map;

import com.telvalia.swiftpass.util.XmlUtils;

/**
 * 解析银行返回的xml
 */
public class ParseXML {

	/**
	 * xml转Map，取根节点下的子节点名称及内容
	 * 
	 * @param xml
	 * @return
	 */
	public static Map<String, String> xmlToMap(String xml) throws Exception {
		return XmlUtils.toMap(xml.getBytes("UTF-8"), "UTF-8");
	}
}
