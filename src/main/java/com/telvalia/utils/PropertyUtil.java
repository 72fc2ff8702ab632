/*
 * Reads one value from a classpath properties file by turning the resource into a file-system path
 * and loading it.
 */
package com.telvalia.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyUtil {

	/**
	 * Keeps the resource path whole and decodes only %20. A missing resource throws
	 * NullPointerException.
	 */
	public static String getProperties(String name, String key) throws IOException {
		Properties pro = new Properties();
		// The resource must be a plain file; a path inside a jar cannot be opened with
		// FileInputStream.
		String path = PayUtil.class.getClassLoader().getResource(name).getPath();
		String res = path.replace("%20", " ");
		FileInputStream fis = new FileInputStream(res);
		pro.load(fis);
		// getProperty returns null when the key is absent.
		String prop = pro.getProperty(key);
		fis.close();
		return prop;
	}
	/**
	 * 从http.properties中，根据key读取相应属性值
	 * 
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public static String getHttpProperties(String key) throws IOException {
		// Same steps as getProperties, with the file name fixed to http.properties.
		Properties pro = new Properties();
		String path = PayUtil.class.getClassLoader().getResource("http.properties").getPath();
		String res = path.replace("%20", " ");
		FileInputStream fis = new FileInputStream(res);
		pro.load(fis);
		String prop = pro.getProperty(key);
		fis.close();
		return prop;
	}
}
