/*
 * Places a QR-code payment order with the CNPC gateway: codeprePay maps the caller's f_ fields to
 * gateway parameter names, posts them as a URL query to the branch's payUrl, and on success passes
 * them with the returned outTradeNo and qrCodeUrl to toReturnData, which maps the names back. Code
 * 200 means success, 501 a gateway rejection or a non-200 HTTP status, and 500 any exception.
 */
package com.telvalia.CNPC;

import com.telvalia.config.Config;
import com.telvalia.utils.PayUtil;
import com.telvalia.utils.SSLClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CNPCQRcodePay {
	static Logger log = Logger.getLogger(CNPCQRcodePay.class);
	private static String PAY_TYPE_ALI = "106507";// 支付方式：支付宝支付
	private static String PAY_TYPE_WX = "106506";// 支付方式：微信支付

	public JSONObject codeprePay(JSONObject json) {
		JSONObject result = new JSONObject();
		// This lookup runs outside the try, so a missing f_filiale throws to the caller instead of
		// yielding code 500.
		JSONObject config = Config.getConfig(json.getString("f_filiale"));
		try {

			JSONObject send = new JSONObject();
			send.put("daId", json.get("f_appid"));
			send.put("payAmount", json.get("f_total_fee"));
			send.put("terminalCode", json.get("f_device_info"));
			send.put("orgUnitId", json.get("f_unit_id"));
			// Only the exact string "ali" selects PAY_TYPE_ALI; any other value falls through to
			// PAY_TYPE_WX.
			if ("ali".equals(json.getString("f_trade_type"))) {
				send.put("payItemType", PAY_TYPE_ALI);
			} else {
				send.put("payItemType", PAY_TYPE_WX);
			}
			HttpClient httpclient = new SSLClient();
			HttpPost postRequest = new HttpPost(config.getString("payUrl")
					+ "?" + PayUtil.json2Query(send));
			HttpResponse httpResponse = httpclient.execute(postRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			if (StatusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				JSONObject rs = new JSONObject(EntityUtils.toString(entity,
						"UTF-8"));
				// A 200 status with result false still yields 501, carrying the gateway's msg.
				if (rs.getBoolean("result")) {
					send.put("outTradeNo", rs.getJSONObject("data")
							.getString("outTradeNo"));
					send.put("qrCodeUrl",
							rs.getJSONObject("data").getString("qrCodeUrl"));
					result = toReturnData(send);
					// opt gives null for a missing f_attach, and put with null drops the key, so
					// attach is then absent.
					result.put("attach", json.opt("f_attach"));
					result.put("f_filiale", json.get("f_filiale"));
					result.put("code", 200);
					result.put("error", "");
				} else {
					result.put("code", 501);
					result.put("error", rs.get("msg"));
				}
			} else {
				result.put("code", 501);
				result.put("error", "CNPC下单失败，响应码：" + StatusCode);
				log.debug("----->" + json.toString() + "CNPC下单失败，响应码：" + StatusCode);
			}
		} catch (Exception e) {
			result.put("code", 500);
			result.put("error", "CNPC下单异常，原因" + e.getMessage());
			log.debug("CNPC下单异常，原因" + e.getMessage());
		}
		log.debug("result=" + result);
		return result;
	}

	private JSONObject toReturnData(JSONObject json) {
		JSONObject result = new JSONObject();
		result.put("f_total_fee", json.get("payAmount"));
		result.put("f_appid", json.get("daId"));
		// Returns the payItemType code, not the caller's value: input "ali" comes back as
		// "106507".
		result.put("f_trade_type", json.get("payItemType"));
		result.put("f_device_info", json.get("terminalCode"));
		result.put("f_unit_id", json.get("orgUnitId"));
		result.put("f_out_trade_no", json.get("outTradeNo"));
		result.put("url", json.get("qrCodeUrl"));
		return result;
	}
}
