/*
 * Places a WeChat JSAPI order through the platform settings configured for the request's company.
 * It returns the fields the front end needs to start payment. A parameter map is signed using the
 * configured `sign_type`, serialised to XML and posted over `SSLClient`. The XML reply is then
 * checked in three steps: transport `status`, the reply's signature, then `result_code`. Only
 * after all three pass is `pay_info` unpacked into the result. Any exception inside the try
 * becomes code 500, while protocol-level rejections use 501.
 */
package com.telvalia.swiftpass;

import com.telvalia.config.Config;
import com.telvalia.swiftpass.util.SignUtil;
import com.telvalia.swiftpass.util.SignUtils;
import com.telvalia.swiftpass.util.XmlUtils;
import com.telvalia.utils.PayUtil;
import com.telvalia.utils.SSLClient;
import com.telvalia.utils.TradeNoCreator;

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
public class WftJSPay {
	static Logger log = Logger.getLogger(WftJSPay.class);
	
	/**
	 * 微信第一步:调下单接口
	 * 
	 * @param data
	 *            下单信息
	 * @return 下单结果及调起支付所需参数
	 */
	public JSONObject jspay(JSONObject data) {
		// Holds the reply signature check; it stays false unless `verifySign` runs and succeeds.
		boolean check = false;
		JSONObject result = new JSONObject();
		
		// 前台的公司名称
    	String companyName = data.getString("f_filiale");
    	// 获取支付需要的参数
    	JSONObject config = Config.getConfig(companyName);

		try {
			// 请求参数
			Map<String, String> map = new HashMap<String, String>();
			// 调用接口名称
			map.put("service", "pay.weixin.jspay");
			// 商户id
			map.put("mch_id", config.getString("merchId"));
			// 订单号
			String out_trade_no = data.has("f_out_trade_no") ? data.getString("f_out_trade_no") : TradeNoCreator.createTradeNo();
			// A caller-supplied `f_out_trade_no` is reused; otherwise a new one is generated, and
			// either way it is echoed back on success.
			map.put("out_trade_no", out_trade_no);
			// 是否返回原始请求参数
			map.put("is_raw", "1");
			// 用户子标识
			map.put("sub_openid", data.getString("openid"));
			// 公众号ID
			map.put("sub_appid", config.getString("appId"));
			// 附加数据
			map.put("attach", data.get("attach").toString());
			// 总金额,以分为单位,不允许包含任何字、符号 
			map.put("total_fee", data.getString("money"));
			// 回调地址
			map.put("notify_url", config.getString("backUrl"));
			// 随机字符串
			map.put("nonce_str", PayUtil.getRandomString());
			// 商品描述
			map.put("body", data.getString("body"));
			// 终端IP
			map.put("mch_create_ip", "127.0.0.1");
			// 签名类型
			String sign_type = config.getString("sign_type");
			// `sign_type` goes into the map before signing, so it is covered by the signature;
			// `sign` itself is put only afterwards.
			map.put("sign_type", sign_type);
            // 签名
            String signStr = SignUtil.getSign(sign_type, SignUtils.payParamsToString(map), config.getString("mchPrivateKey"), config.getString("secretKey"));
            // 签名
            map.put("sign", signStr);
			
			log.debug("下单信息：" + map.toString());
			HttpClient httpclient = new SSLClient();
			HttpPost postRequest = new HttpPost(config.getString("payUrl"));
			postRequest.setEntity(new StringEntity(XmlUtils.toXml(map), "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(postRequest);
			
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			// `result` is rebuilt here, so every later branch starts from an empty object.
			result = new JSONObject();
			if (StatusCode != HttpStatus.SC_OK) {
				log.debug("威富通平台连接错误，错误代码:" + StatusCode);
				
				// A non-200 HTTP status is passed through as the code itself: a 404 response
				// yields code 404, unlike the fixed 501 used below.
				result.put("code", StatusCode);
				result.put("msg", "威富通平台连接错误，错误代码:" + StatusCode);
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();
			String rs = EntityUtils.toString(entity, "UTF-8");
			// 返回结果
			Map<String, String> reMap = XmlUtils.toMap(rs.getBytes("UTF-8"), "UTF-8");
			log.debug("status=" + StatusCode + ",同步返回结果：" + reMap);

			// 下单失败
			if (!"0".equals(reMap.get("status"))) {
				// The transport `status` is checked before the signature, so a failed request
				// returns 501 without verification.
				log.debug("下单请求失败" + reMap.get("message"));

				result.put("code", 501);
				result.put("msg", "下单请求失败，失败原因:" + reMap.get("message"));
				return result;
			}

			// 验签
			check = SignUtil.verifySign(reMap.get("sign"), reMap.get("sign_type"), reMap, config.getString("platPublicKey"), config.getString("secretKey"));

			// 验签失败
			if (!check) {
				// `verifySign` receives the reply's own `sign` and `sign_type`, plus both the
				// platform public key and the secret key from config.
				log.debug("验签失败");

				result.put("code", 501);
				result.put("msg", "验签失败");
				return result;
			}

			// 下单失败
			if (reMap.get("result_code") == null || !"0".equals(reMap.get("result_code"))) {
				// A missing `result_code` counts as failure, the same as any value other than "0".
				log.debug("下单申请失败：" + reMap.get("err_msg"));

				result.put("code", 501);
				result.put("msg", "下单申请失败，失败原因:" + reMap.get("err_msg"));
				return result;
			}
			
			result.put("code", 200);
			result.put("msg", "SUCCESS");
			result.put("f_out_trade_no", out_trade_no);
			
			// `pay_info` is parsed as JSON text, with `is_raw` set to "1" in the request. If any
			// key is missing, `getString` throws. The catch then overwrites `code` and `msg` with
			// 500, but `f_out_trade_no` and any fields already copied remain in the result.
			JSONObject payInfo = new JSONObject(reMap.get("pay_info"));
			result.put("appId", payInfo.getString("appId"));
			result.put("timeStamp", payInfo.getString("timeStamp"));
			result.put("signType", payInfo.getString("signType"));
			result.put("package", payInfo.getString("package"));
			result.put("nonceStr", payInfo.getString("nonceStr"));
            result.put("paySign", payInfo.getString("paySign"));
		} catch (Exception e) {
			log.debug("下单异常，异常内容：" + e.getMessage());
			result.put("code", 500);
			result.put("msg", "下单异常，异常内容：" + e.getMessage());
		}
		return result;
	}
	
}
