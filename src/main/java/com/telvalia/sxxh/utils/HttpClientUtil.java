/*
 * Sends a JSON string as an application/json POST in the given charset and returns the reply body
 * decoded with that charset. Each call builds and closes its own client. Any failure is logged at
 * debug and yields an empty string, whereas the form-posting HttpClientUtil yields null.
 */
package com.telvalia.sxxh.utils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 信合http请求
 */
public class HttpClientUtil {
	static Logger log = Logger.getLogger(HttpClientUtil.class);

	/**
	 * 以application/json方式post报文，返回响应内容，银行无法连接时返回""
	 * 
	 * @param url
	 * @param body
	 * @param charset
	 * @return
	 */
	public static String httpPost(String url, String body, String charset) {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(body, ContentType.create("application/json", charset)));
			try (CloseableHttpResponse response = client.execute(post)) {
				// Bodies of non-2xx replies are returned unchanged, so callers must judge success
				// from the content.
				return EntityUtils.toString(response.getEntity(), charset);
			}
		} catch (Exception e) {
			log.debug("请求" + url + "失败：" + e.getMessage());
			return "";
		}
	}
}
