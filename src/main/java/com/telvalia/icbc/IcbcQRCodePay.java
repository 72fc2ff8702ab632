/*
 * Places an ICBC QR-code payment order for the company named in the request and returns the QR
 * content. It builds the business fields into `biz`, then wraps them as `biz_content` in the outer
 * request map. It signs the URL path plus the query string with the merchant private key, posts
 * the map and checks the raw reply text. It then verifies the reply's signature with the ICBC
 * public key before reading `return_code`. Failures come back as a JSON object with code 500 and a
 * message, not as exceptions.
 */
package com.telvalia.icbc;

import com.telvalia.ccb.util.HttpClientUtil;
import com.telvalia.config.Config;
import com.telvalia.swiftpass.util.SignUtil;
import com.telvalia.utils.AttachUtil;
import com.telvalia.utils.PayUtil;
import com.telvalia.utils.TradeNoCreator;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class IcbcQRCodePay {
static Logger log = Logger.getLogger(IcbcQRCodePay.class);
	
	public JSONObject getQRCode(JSONObject data) {
		// Only errors thrown inside the try are turned into a 500 result; a missing `f_filiale`
		// throws out of the method, because `getString` runs before the try.
		JSONObject result = new JSONObject();
		
		// 前台的公司名称
    	String companyName = data.getString("f_filiale");
    	// 获取支付需要的参数
    	JSONObject config = Config.getConfig(companyName);
    	
    	try {
			// 商户的私钥,用于签名
			String privateKey = config.getString("privateKey");
			//工行自己的公钥,用于验签
			String icbcPublicKey = config.getString("icbcPublicKey");
			// 订单号
			String out_trade_no = data.has("f_out_trade_no") ? data.getString("f_out_trade_no") : TradeNoCreator.createTradeNo();
			// One `Date` feeds `trade_date`, `trade_time` and `timestamp`, so all three describe
			// the same moment.
			Date now = new Date();
			// 业务参数
			JSONObject biz = new JSONObject();
			biz.put("mer_id", config.getString("merchId"));
			biz.put("out_trade_no", out_trade_no);
			// 金额,以分为单位
			biz.put("order_amt", String.valueOf(data.getInt("money")));
			biz.put("trade_date", new SimpleDateFormat("yyyyMMdd").format(now));
			biz.put("trade_time", new SimpleDateFormat("HHmmss").format(now));
			// 附加数据
			biz.put("attach", data.has("attach") ? AttachUtil.json2string(data.getJSONObject("attach")) : "");
			// 二维码有效期,单位秒
			biz.put("pay_expire", "1200");
			// 回调地址
			biz.put("notify_url", config.getString("backUrl"));
			biz.put("tporder_create_ip", "127.0.0.1");
			// `pay_expire` of 1200 seconds keeps the QR code valid for 20 minutes.
			biz.put("notify_flag", "1");
			// 请求参数
			Map<String, String> map = new HashMap<String, String>();
			map.put("app_id", config.getString("appId"));
			// `msg_id` gets its own freshly generated number, separate from `out_trade_no`, even
			// when the caller supplied `f_out_trade_no`.
			map.put("msg_id", TradeNoCreator.createTradeNo());
			map.put("format", "json");
			map.put("charset", "UTF-8");
			map.put("sign_type", "RSA2");
			map.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
			// `biz_content` is the business object serialised to a JSON string, so it is signed as
			// text alongside the other parameters.
			map.put("biz_content", biz.toString());
			// 签名：地址的路径加"?"加按参数名排序的参数
			String payUrl = config.getString("payUrl");
			// `sign` is added only after the signed string is built, so it is not part of its own
			// input.
			map.put("sign", SignUtil.getSign("RSA_1_256", new URL(payUrl).getPath() + "?" + PayUtil.json2Query(new JSONObject(map)), privateKey, null));
			log.debug("下单信息：" + map.toString());
			String rs = HttpClientUtil.httpPost(payUrl, map, "UTF-8");
			log.debug("下单请求返回->>>>>" + rs);
			// A null or non-JSON reply is rejected before any substring search, which would
			// otherwise fail on missing markers.
			if (rs == null || !rs.startsWith("{")) {
				result.put("code", 500);
				result.put("msg", "下单请求失败:" + rs);
				return result;
			}
			// 验签：签名针对应答中response_biz_content的原文
			String content = rs.substring(rs.indexOf("{", rs.indexOf("\"response_biz_content\"")), rs.lastIndexOf(",\"sign\""));
			// The substring keeps the reply's exact bytes. For example, for
			// `{"response_biz_content":{"return_code":0},"sign":"x"}` it takes
			// `{"return_code":0}`, which is what is verified and then parsed.
			if (!SignUtil.rsaVerify(content, new JSONObject(rs).getString("sign"), icbcPublicKey)) {
				log.debug("验签失败");
				result.put("code", 500);
				result.put("msg", "验签失败");
				return result;
			}
			JSONObject ret = new JSONObject(content);
			// Comparing through `toString` accepts `return_code` whether the reply sends it as the
			// number 0 or the string "0".
			if ("0".equals(ret.get("return_code").toString())) {
				result.put("code", 200);
				result.put("msg", "ok");
				result.put("url", ret.getString("qrcode"));
				result.put("f_out_trade_no", out_trade_no);
			} else {
				log.debug("下单申请失败：" + ret.get("return_msg"));
				result.put("code", 500);
				result.put("msg", ret.get("return_msg"));
			}
		} catch (Exception e) {
			log.debug("下单异常，异常内容：" + e.getMessage());
			result.put("code", 500);
			result.put("msg", "下单异常，异常内容：" + e.getMessage());
		}
		
		return result;
	}
}
