/*
 * Sends a map of parameters as a URL-encoded form POST to a bank endpoint and returns the response
 * body, decoded with the given charset. Each call creates and closes its own client, so calls
 * share no connection state. Any failure inside the try is logged at debug and returned as null,
 * so callers must check for null.
 */
package com.telvalia.ccb.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 银行http请求
 */
public class HttpClientUtil {
	static Logger log = Logger.getLogger(HttpClientUtil.class);

	/**
	 * 以表单方式post参数，返回响应内容，银行无法连接时返回null
	 * 
	 * @param url
	 * @param params
	 * @param charset
	 * @return
	 */
	public static String httpPost(String url, Map<String, String> params, String charset) {
		// Map entries become form pairs in the map's iteration order. This loop runs outside the
		// try, so a null params map throws NullPointerException instead of returning null.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(list, charset));
			try (CloseableHttpResponse response = client.execute(post)) {
				// The body is read before the response is closed. A non-2xx reply still returns
				// its body rather than null.
				return EntityUtils.toString(response.getEntity(), charset);
			}
		} catch (Exception e) {
			log.debug("请求" + url + "失败：" + e.getMessage());
			return null;
		}
	}
}
