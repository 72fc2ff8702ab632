/*
 * Requests a refund of a CNPC order: refund posts the order and transaction identifiers with the
 * amount to the branch's refundUrl as a URL query and reduces the reply to a code and an error
 * text. Code 200 with an empty error means success; 501 carries the gateway msg or the HTTP
 * status, and 500 carries the exception message.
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

public class CNPCRefund {
	static Logger log = Logger.getLogger(CNPCRefund.class);

	public JSONObject refund(JSONObject json) {
		JSONObject result = new JSONObject();
		JSONObject config = Config.getConfig(json.getString("f_filiale"));
		try {

			JSONObject send = new JSONObject();
			send.put("outTradeNo", json.get("f_out_trade_no"));
			send.put("tradeNo", json.get("f_transaction_id"));
			// f_total_fee fills both refundAmount and payAmount, so the whole paid amount is
			// refunded: a total of 1000 is sent as refundAmount=1000 and payAmount=1000.
			send.put("refundAmount", json.get("f_total_fee"));
			send.put("payAmount", json.get("f_total_fee"));
			send.put("payItemType", json.get("f_trade_type"));
			// refundNo reuses the same f_transaction_id value that is also sent as tradeNo.
			send.put("refundNo", json.get("f_transaction_id"));
			send.put("terminalCode", json.get("f_device_info"));
			send.put("orgUnitId", json.get("f_unit_id"));
			HttpClient httpclient = new SSLClient();
			HttpPost postRequest = new HttpPost(config.getString("refundUrl")
					+ "?" + PayUtil.json2Query(send));
			HttpResponse httpResponse = httpclient.execute(postRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			if (StatusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				JSONObject rs = new JSONObject(EntityUtils.toString(entity,
						"UTF-8"));
				if (rs.getBoolean("result")) {
					result.put("code", 200);
					result.put("error", "");
				} else {
					result.put("code", 501);
					result.put("error", rs.get("msg"));
					log.debug("----->" + json.toString() + "CNPC退款失败");
				}
			} else {
				result.put("code", 501);
				result.put("error", "CNPC退款失败，响应码：" + StatusCode);
				log.debug("----->" + json.toString() + "CNPC退款失败，响应码：" + StatusCode);
			}
		} catch (Exception e) {
			result.put("code", 500);
			result.put("error", "CNPC退款异常，原因" + e.getMessage());
			log.debug("---->" + json.toString() + "CNPC退款异常，原因" + e.getMessage());
		}
		log.debug("result=" + result);
		return result;
	}
}
