/*
 * Queries the payment platform for the state of a merchant order and turns that state into a
 * result code. The request is signed, posted as XML to `queryUrl` and answered in XML. The reply
 * passes the same status, signature and `result_code` checks as order placement. `trade_state`
 * then selects one of three outcomes: 200 with reply details for a paid order, 201 for an order
 * still awaiting payment, or 500 for any other state. `errorMap` supplies the message text for
 * each state, and every transport, validation or exception failure returns 501.
 */
package com.telvalia.swiftpass;

import com.telvalia.config.Config;
import com.telvalia.swiftpass.util.SignUtil;
import com.telvalia.swiftpass.util.SignUtils;
import com.telvalia.swiftpass.util.WftReturnData;
import com.telvalia.swiftpass.util.XmlUtils;
import com.telvalia.utils.PayUtil;
import com.telvalia.utils.SSLClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class WftOrderQuery {
	static Logger log = Logger.getLogger(WftOrderQuery.class);
	
	// 支付成功
	private static final String SUCCESS = "SUCCESS";
	// 转入退款
	private static final String REFUND = "REFUND";
	// 未支付
	private static final String NOTPAY = "NOTPAY";
	// 已关闭
	private static final String CLOSED = "CLOSED";
	// 已冲正
	private static final String REVERSE = "REVERSE";
	// 已撤销
	private static final String REVOK = "REVOK";
	// 支付失败
	private static final String PAYERROR = "PAYERROR";
	
	/**
	 * 返回码说明
	 */
	public static final HashMap<String, String> errorMap = new HashMap<String, String>();

	static {
		// Filled once in the static initialiser; `getErrorMsg` only reads it.
		errorMap.put(SUCCESS, "支付成功");
		errorMap.put(REFUND, "转入退款");
		errorMap.put(NOTPAY, "未支付");
		errorMap.put(CLOSED, "已关闭");
		errorMap.put(REVERSE, "已冲正");
		errorMap.put(REVOK, "已撤销");
		errorMap.put(PAYERROR, "支付失败");
	}
	
	/**
	 * 状态说明
	 */
	private String getErrorMsg(String str) {
		// A known state such as "REFUND" maps to its description; an unrecognised state returns
		// the generic unknown-status text instead of null.
		if (errorMap.containsKey(str)) {
			return errorMap.get(str);
		}
		return "未知状态";
	}
	
	/**
	 * 订单查询接口
	 * 
	 * @param data
	 *            查询信息，需含公司名称及商户订单号
	 * @return 查询结果
	 */
	public JSONObject query(JSONObject data) {
		// Set only by `verifySign` further down; its false initial value is never read before
		// that.
		boolean check = false;
		JSONObject result = new JSONObject();

		// 前台的公司名称
    	String companyName = data.getString("f_filiale");
    	// 获取支付需要的参数
    	JSONObject config = Config.getConfig(companyName);
		
		// `f_out_trade_no` is read inside the try, so a missing order number becomes a 501 result
		// rather than an exception.
		try {
			// 支付状态
			String trade_state = "";
			// 返回码
			int status = 501;
			// 返回内容
			String message = "";
			
			// 请求参数
			Map<String, String> map = new HashMap<String, String>();
			// 调用接口名称
			map.put("service", "unified.trade.query");
			// 商户id
			map.put("mch_id", config.getString("merchId"));
			// 订单号
			map.put("out_trade_no", data.getString("f_out_trade_no"));
			// 随机字符串
			map.put("nonce_str", PayUtil.getRandomString());
			// 签名类型
			String sign_type = config.getString("sign_type");
			// `sign_type` is put before signing, so the signature covers it.
			map.put("sign_type", sign_type);
            // 签名
            String signStr = SignUtil.getSign(sign_type, SignUtils.payParamsToString(map), config.getString("mchPrivateKey"), config.getString("secretKey"));
            // 签名
            map.put("sign", signStr);

			log.debug("查询订单：" + map.toString());
			HttpClient httpclient = new SSLClient();
			// The query goes to `queryUrl`, a separate config entry from the `payUrl` used for
			// placing orders.
			HttpPost postRequest = new HttpPost(config.getString("queryUrl"));
			// `toXml` runs twice, once for this log line and once for the request body, so both
			// show the same map contents.
			log.debug("请求xml:" + XmlUtils.toXml(map));
			postRequest.setEntity(new StringEntity(XmlUtils.toXml(map), "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(postRequest);
			
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			result = new JSONObject();
			if (StatusCode != HttpStatus.SC_OK) {
				log.debug("威富通平台连接错误，错误代码:" + StatusCode);
				
				// An HTTP failure is reported as 501 here, whereas `WftJSPay` passes the HTTP code
				// through.
				result.put("code", 501);
				result.put("msg", "威富通平台连接错误，错误代码:" + StatusCode);
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();
			String rs = EntityUtils.toString(entity, "UTF-8");
			// 返回结果
			Map<String, String> reMap = XmlUtils.toMap(rs.getBytes("UTF-8"), "UTF-8");
			log.debug("status=" + StatusCode + ",同步返回结果：" + reMap);

			// 查询失败
			if (!"0".equals(reMap.get("status"))) {
				log.debug("查询订单请求失败" + reMap.get("message"));

				result.put("code", 501);
				result.put("msg", "查询订单请求失败，失败原因:" + reMap.get("message"));
				return result;
			}

			// 验签
			check = SignUtil.verifySign(reMap.get("sign"), reMap.get("sign_type"), reMap, config.getString("platPublicKey"), config.getString("secretKey"));

			// 验签失败
			if (!check) {
				log.debug("验签失败");

				result.put("code", 501);
				result.put("msg", "验签失败");
				return result;
			}

			// 查询失败
			if (reMap.get("result_code") == null || !"0".equals(reMap.get("result_code"))) {
				log.debug("查询订单申请失败：" + reMap.get("err_msg"));

				result.put("code", 501);
				result.put("msg", "查询订单申请失败，失败原因:" + reMap.get("err_msg"));
				return result;
			}

			// 处理支付状态
			trade_state = reMap.get("trade_state").toUpperCase();
			if (SUCCESS.equals(trade_state)) {
				// Only the paid branch replaces `result` with the object built from the whole
				// reply, so only a 200 carries order details alongside `code` and `msg`.
				result = WftReturnData.toReturnData(reMap);
				status = 200;
				message = getErrorMsg(trade_state);
				
				result.put("code", status);
				result.put("msg", message);
				return result;
			}
			// 订单等待支付
			else if (NOTPAY.equals(trade_state) || PAYERROR.equals(trade_state)) {
				// `PAYERROR` is grouped with `NOTPAY` as 201, so the caller treats a failed
				// attempt as an order still open for payment.
				status = 201;
				message = getErrorMsg(trade_state);
				
				result.put("code", status);
				result.put("msg", message);
				return result;
			}
			// 订单失败
			else {
				// `REFUND`, `CLOSED`, `REVERSE`, `REVOK` and any unrecognised state all end here
				// with 500.
				status = 500;
				message = getErrorMsg(trade_state);
				
				result.put("code", status);
				result.put("msg", message);
				return result;
			}
		} catch (Exception e) {
			log.debug("查询订单异常，异常内容：" + e.getMessage());
			
			// Any exception ends with 501 and its message, matching the code of the other
			// non-state failures.
			result.put("code", 501);
			result.put("msg", "查询订单异常，异常内容：" + e.getMessage());
			return result;
		}
	}
}
