/*
 * Places a native QR-code order for WeChat or Alipay through the payment platform and returns the
 * code URL to display. `pay_way` selects the service name, and `setTimeout` derives an expiry 45
 * seconds after the start time. The map is signed by MD5 over the parameter string with `&key=`
 * and the secret key appended, then posted as XML. The reply passes a status check, an MD5
 * signature check with the same secret and a `result_code` check before `code_url` is returned.
 * All failures use code 500.
 */
package com.telvalia.swiftpass;

import com.telvalia.config.Config;
import com.telvalia.swiftpass.util.MD5;
import com.telvalia.swiftpass.util.SignUtils;
import com.telvalia.swiftpass.util.XmlUtils;
import com.telvalia.utils.AttachUtil;
import com.telvalia.utils.PayUtil;
import com.telvalia.utils.SSLClient;
import com.telvalia.utils.TradeNoCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
public class WftQRCodePay {
	static Logger log = Logger.getLogger(WftQRCodePay.class);
	
	
	/**
	 * The service names sent for the two supported `pay_way` values.
	 */
	private static String WX_PAY_SERVICE = "pay.weixin.native";
	private static String AL_PAY_SERVICE = "pay.alipay.native";
	
	public JSONObject getqrcode(JSONObject data) {
		boolean check = false;
		JSONObject result = new JSONObject();
		String service = "";
		
		// 前台的公司名称
    	String companyName = data.getString("f_filiale");
    	// 获取支付需要的参数
    	JSONObject config = Config.getConfig(companyName);

		try {
			// 支付方式：wx 微信，"ali" 支付宝
			String way = data.getString("pay_way");
			// Any `pay_way` other than "wx" or "ali" leaves `service` as the empty string it was
			// initialised with, and the request is sent with that.
			if("wx".equals(way))
			{
				service = WX_PAY_SERVICE;
			}
			else if("ali".equals(way))
			{
				service = AL_PAY_SERVICE;
			}

			// 请求参数
			Map<String, String> map = new HashMap<String, String>();
			// 调用接口名称
			map.put("service", service);
			// 商户id
			map.put("mch_id", config.getString("merchId"));
			// 订单号
			String out_trade_no = data.has("f_out_trade_no") ? data.getString("f_out_trade_no") : TradeNoCreator.createTradeNo();
			// A caller-supplied `f_out_trade_no` is reused; otherwise a new one is generated, and
			// it is echoed back on success.
			map.put("out_trade_no", out_trade_no);
			// 附加数据
			JSONObject attachJson = data.getJSONObject("attach");
			// `getJSONObject` throws if `attach` is missing or not an object, so here it is
			// required and must be JSON. The request then ends with code 500 through the catch.
			String attach = AttachUtil.json2string(attachJson);
			map.put("attach", attach);
			// 总金额,以分为单位,不允许包含任何字、符号 
			map.put("total_fee", String.valueOf(data.getInt("money")));
			// 订单生成时间
			String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			// The same `now` string is passed to `setTimeout`, so `time_start` and `time_expire`
			// come from one clock reading.
			map.put("time_start", now);
			// 订单超时时间
			map.put("time_expire", setTimeout(now));
			// 回调地址
			map.put("notify_url", config.getString("backUrl"));
			// 随机字符串
			map.put("nonce_str", PayUtil.getRandomString());
			// 设备类型：pos 机POS刷卡收款
			map.put("device_info", "pos");
			// 商品描述
			map.put("body", data.getString("body"));
			// 终端IP
			map.put("mch_create_ip", "127.0.0.1");
            // 签名
            map.put("sign", MD5.sign(SignUtils.payParamsToString(map), "&key=" + config.getString("secretKey"), "UTF-8"));
			
			// `sign` was computed from every entry put above it, so a new parameter must be added
			// before that line to be covered.
			log.debug("下单信息：" + map.toString());
			HttpClient httpclient = new SSLClient();
			HttpPost postRequest = new HttpPost(config.getString("payUrl"));
			log.debug("请求xml:" + XmlUtils.toXml(map));
			postRequest.setEntity(new StringEntity(XmlUtils.toXml(map), "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(postRequest);
			
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			result = new JSONObject();
			if (StatusCode != HttpStatus.SC_OK) {
				log.debug("威富通平台连接错误，错误代码:" + StatusCode);
				
				// An HTTP failure returns 500, like every other failure in this method.
				result.put("code", 500);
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
				log.debug("下单请求失败" + reMap.get("message"));

				result.put("code", 500);
				result.put("msg", "下单请求失败，失败原因:" + reMap.get("message"));
				return result;
			}

			// 验签
			check = SignUtils.checkParam(reMap, config.getString("secretKey"));

			// 验签失败
			if (!check) {
				// `checkParam` checks the reply with only the secret key, matching the MD5 scheme
				// used to sign the request.
				log.debug("验签失败");

				result.put("code", 500);
				result.put("msg", "验签失败");
				return result;
			}

			// 下单失败
			if (reMap.get("result_code") == null || !"0".equals(reMap.get("result_code"))) {
				log.debug("下单申请失败：" + reMap.get("err_msg"));

				result.put("code", 500);
				result.put("msg", "下单申请失败，失败原因:" + reMap.get("err_msg"));
				return result;
			}
			result.put("code", 200);
			result.put("msg", "ok");
			result.put("f_out_trade_no", out_trade_no);
			// `url` is taken directly from the reply's `code_url`.
			result.put("url", reMap.get("code_url"));
		} catch (Exception e) {
			log.debug("下单异常，异常内容：" + e.getMessage());
			
			result.put("code", 500);
			result.put("msg", "下单异常，异常内容：" + e.getMessage());
		}
		return result;
	}

	/**
	 * 设置订单失效时间
	 * @param now
	 * @return
	 */
	private String setTimeout(String now) {
		// Stays empty if parsing fails. Because `now` was produced with the same pattern just
		// before, the parse is expected to succeed.
		String timeOut = "";
		try {
			Date nowdate = new SimpleDateFormat("yyyyMMddHHmmss").parse(now);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(nowdate);
			// 45秒后失效
			calendar.add(Calendar.SECOND, 45);
			// `Calendar` carries the 45 seconds across minute, hour and day boundaries. For
			// example, a start ending 12:59:30 gives an expiry ending 13:00:15.
			timeOut = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
		} catch (ParseException e) {
			log.debug("设置订单失效时间失败");
		}
		return timeOut;
	}
}
