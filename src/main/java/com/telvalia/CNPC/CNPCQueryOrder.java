/*
 * Asks the CNPC gateway for an order's status by posting outTradeNo, payItemType, terminal and
 * unit as a URL query to the branch's queryUrl. On success, toReturnData writes the trade fields
 * into the caller's own input object, which becomes the result with code 200. A false result flag
 * gives 201, a non-200 HTTP status gives 501 and any exception gives 500, none of them with an
 * error text.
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

public class CNPCQueryOrder {
	static Logger log = Logger.getLogger(CNPCQueryOrder.class);

	public JSONObject queryOrder(JSONObject json) {
		JSONObject result = new JSONObject();
		JSONObject config = Config.getConfig(json.getString("f_filiale"));
		try {

			JSONObject send = new JSONObject();
			send.put("outTradeNo", json.get("f_out_trade_no"));
			send.put("payItemType", json.get("f_trade_type"));
			send.put("terminalCode", json.get("f_device_info"));
			send.put("orgUnitId", json.get("f_unit_id"));
			HttpClient httpclient = new SSLClient();
			HttpPost postRequest = new HttpPost(config.getString("queryUrl")
					+ "?" + PayUtil.json2Query(send));
			HttpResponse httpResponse = httpclient.execute(postRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			if (StatusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				JSONObject rs = new JSONObject(EntityUtils.toString(entity,
						"UTF-8"));
				// The code 201 keeps a false result flag from the gateway apart from the HTTP and
				// exception failures, which use 501 and 500.
				if (rs.getBoolean("result")) {
					result = toReturnData(json, rs.getJSONObject("data"));
					result.put("code", 200);
				} else {
					result.put("code", 201);
				}
			} else {
				result.put("code", 501);
				log.debug("----->" + json.toString() + "CNPC查询账单失败，响应码："
						+ StatusCode);
			}
		} catch (Exception e) {
			result.put("code", 500);
			log.debug("----->" + json.toString() + "CNPC查询账单异常，原因"
					+ e.getMessage());
		}
		log.debug("result=" + result);
		return result;
	}

	/**
	 * Mutates and returns the caller's json, so its original fields such as f_filiale stay in the
	 * result and the caller's object changes too. From data, tradeAmount becomes f_cash_fee,
	 * tradeNo becomes f_transaction_id and tradeTime becomes f_time_end.
	 */
	private JSONObject toReturnData(JSONObject json, JSONObject data) {
		json.put("f_out_trade_no", data.get("outTradeNo"));
		json.put("f_cash_fee", data.get("tradeAmount"));
		json.put("f_transaction_id", data.get("tradeNo"));
		json.put("f_time_end", data.get("tradeTime"));
		return json;
	}

}
