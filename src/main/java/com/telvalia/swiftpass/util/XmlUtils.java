/*
 * Converts between flat maps and an <xml> envelope. toXml writes each entry as a child element
 * with its value wrapped in CDATA. toMap reads only the direct children of the root back into a
 * map, so deeper nesting is not walked.
 */
package com.telvalia.swiftpass.util;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * xml与Map互转
 */
public class XmlUtils {

	/**
	 * Map转xml，值放在CDATA中
	 * 
	 * @param params
	 * @return
	 */
	public static String toXml(Map<String, String> params) {
		// Keys are written unescaped as tag names, in the map's iteration order. A null value is
		// appended as the text null.
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append("<").append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
					.append("]]></").append(entry.getKey()).append(">");
		}
		return sb.append("</xml>").toString();
	}

	/**
	 * xml转Map，取根节点下的子节点名称及内容
	 * 
	 * @param xmlBytes
	 * @param charset
	 * @return
	 */
	public static Map<String, String> toMap(byte[] xmlBytes, String charset) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		SAXReader saxr = new SAXReader();
		// 禁止解析外部实体
		saxr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxr.setEncoding(charset);
		Document docu = saxr.read(new ByteArrayInputStream(xmlBytes));
		Iterator<Element> it = docu.getRootElement().elementIterator();
		while (it.hasNext()) {
			Element ele = it.next();
			// When a name repeats, only the last element's text is kept. getText gives an
			// element's own text, not the text of nested children.
			map.put(ele.getName(), ele.getText());
		}
		return map;
	}
}
