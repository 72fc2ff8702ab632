/*
 * Cancels a CNPC order by posting outTradeNo, payItemType, terminal and unit to the branch's
 * closeUrl, the same endpoint and parameters CNPCloseOrder uses; the two differ only in log text.
 * The result holds just a code: 200 when the gateway's result flag is true, 501 when it is false
 * or the HTTP status is not 200, and 500 on any exception.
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

public class CNPCReverse {
	static Logger log = Logger.getLogger(CNPCReverse.class);

	public JSONObject reverse(JSONObject json) {
		JSONObject result = new JSONObject();
		// This lookup sits outside the try, so a missing f_filiale throws to the caller rather
		// than returning 500.
		JSONObject config = Config.getConfig(json.getString("f_filiale"));
		try {

			JSONObject send = new JSONObject();
			send.put("outTradeNo", json.get("f_out_trade_no"));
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
				// getBoolean throws if result is absent from the body, which lands in the catch as
				// code 500.
				if (rs.getBoolean("result")) {
					result.put("code", 200);
				} else {
					result.put("code", 501);
					log.debug("----->" + json.toString() + "CNPC撤销账单失败");
				}
			} else {
				result.put("code", 501);
				log.debug("----->" + json.toString() + "CNPC撤销账单失败，响应码："
						+ StatusCode);
			}
		} catch (Exception e) {
			result.put("code", 500);
			log.debug("---->" + json.toString() + "CNPC撤销账单失败，原因"
					+ e.getMessage());
		}
		log.debug("result=" + result);
		return result;
	}
}
