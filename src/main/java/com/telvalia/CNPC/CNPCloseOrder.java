/*
 * Closes a CNPC order: close posts outTradeNo, payItemType, terminal and unit as a URL query to
 * the branch's closeUrl. It returns only a code: 200 when the gateway's result flag is true, 501
 * when it is false or the HTTP status is not 200, and 500 on any exception.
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

public class CNPCloseOrder {
	static Logger log = Logger.getLogger(CNPCloseOrder.class);

	public JSONObject close(JSONObject json) {
		JSONObject result = new JSONObject();
		JSONObject config = Config.getConfig(json.getString("f_filiale"));
		try {

			JSONObject send = new JSONObject();
			send.put("outTradeNo", json.get("f_out_trade_no"));
			// f_trade_type is forwarded as is, so it must already be the gateway's payItemType
			// code, such as the value CNPCQRcodePay returns in f_trade_type.
			send.put("payItemType", json.get("f_trade_type"));
			send.put("terminalCode", json.get("f_device_info"));
			send.put("orgUnitId", json.get("f_unit_id"));
			HttpClient httpclient = new SSLClient();
			HttpPost postRequest = new HttpPost(config.getString("closeUrl")
					+ "?" + PayUtil.json2Query(send));
			HttpResponse httpResponse = httpclient.execute(postRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			if (StatusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				JSONObject rs = new JSONObject(EntityUtils.toString(entity,
						"UTF-8"));
				// Both outcomes log the whole request json at debug level, after the status text.
				if (rs.getBoolean("result")) {
					result.put("code", 200);
					log.debug("----->CNPC关闭账单成功：" + json.toString());
				} else {
					result.put("code", 501);
					log.debug("----->CNPC关闭账单失败：" + json.toString());
				}
			} else {
				result.put("code", 501);
				log.debug("----->CNPC关闭账单失败，响应码：" + StatusCode + "----"
						+ json.toString());
			}
		} catch (Exception e) {
			result.put("code", 500);
			log.debug("---->CNPC关闭账单异常，原因" + e.getMessage() + "----"
					+ json.toString());
		}
		log.debug("result=" + result);
		return result;
	}
}
