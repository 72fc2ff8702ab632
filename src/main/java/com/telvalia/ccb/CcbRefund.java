/*
 * Submits a refund for a paid order and reports the outcome as JSON. It loads the branch
 * configuration, builds a request with the amount converted to fen, signs and posts it, then maps
 * the bank's respCode to a "status" of ok or nok, with a "message" on failure. When the bank
 * answers "02" (result unclear), a signed refund query is sent at once and its XML reply decides
 * the status. bankPayBack is synchronized because the configuration lives in a field shared with
 * getPayBackDataMap.
 */
package com.telvalia.ccb;

import com.telvalia.ccb.util.HttpClientUtil;
import com.telvalia.ccb.util.ParseXML;
import com.telvalia.ccb.util.Tool;
import com.telvalia.config.Config;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class CcbRefund {

	/**
	 * 日志
	 */
	static Logger log = Logger.getLogger(CcbRefund.class);

	/**
	 * Set on each refund call and read by getPayBackDataMap, so that helper must only run after
	 * bankPayBack has loaded it.
	 */
	JSONObject config = null;

	/**
	 * 退款 payBack
	 */
	public synchronized JSONObject bankPayBack(JSONObject obj) {
		config = Config.getConfig(obj.getString("f_filiale"));
		JSONObject result = null;
		String response = null;
		try {
			log.debug("申请退款payback传入参数：" + obj);
			// JSONObject.getString throws when a key is missing; because response is still null at
			// that point, the handler below turns this into HTTP 400.
			String orderNumber = obj.getString("f_out_trade_no");
			String qid = obj.getString("f_transaction_id");
			String refAmount = obj.getString("f_total_fee");
			// 退款结果
			result = new JSONObject();
			//退款数据map
			Map<String, String> map = getPayBackDataMap(orderNumber,qid,refAmount);
			//签名
			map = Tool.addSign(map, config.getString("signkey"));
			log.debug("发起申请退款请求参数map：" + map.toString());
			//发送http请求
			response = HttpClientUtil.httpPost(config.getString("refundUrl"), map, "UTF-8");
			if (StringUtils.isNotBlank(response)) {
				Map<String, String> responseMap = Maps.newHashMap();
				Tool.convertRetToMap(response, responseMap);
				// A respCode other than "00", "01" or "02" returns a result with no status key at
				// all.
				if ("00".equals(responseMap.get("respCode"))) {
					//申请退款成功
					result.put("status", "ok");
					log.debug("退款响应报文" + response);
					log.debug("退款结果" + responseMap);
				} else if("01".equals(responseMap.get("respCode"))) {
					result.put("status", "nok");
					result.put("message", "申请退款请求失败,原因:" + responseMap.get("respMsg"));
					log.debug("商户订单号" + orderNumber + "申请退款请求失败！,原因：" + responseMap.get("respMsg"));
				}else if("02".equals(responseMap.get("respCode"))){
					//退款结果不明确，查询退款结果
					Map<String,String> httpMap = Maps.newTreeMap();
					httpMap.put("version", "2.0");
					httpMap.put("charset", "UTF-8");
					httpMap.put("signMethod", "MD5");
					httpMap.put("transType", "02");//传固定值
					httpMap.put("merId", config.getString("merchId"));
					httpMap.put("orderTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
					httpMap.put("orderNumber", orderNumber);
					httpMap.put("qid", qid);
					httpMap = Tool.addSign(httpMap, config.getString("signkey"));
					String httpPost = HttpClientUtil.httpPost(config.getString("refundQueryUrl"), httpMap, "UTF-8");
					// The raw query reply is passed with the signing key, method and charset to
					// Tool.readStringXml, and the XML it returns is parsed into a map.
					String xml = Tool.readStringXml(httpPost, config.getString("signkey"), "MD5","UTF-8");
					Map<String, String> resultMap = ParseXML.xmlToMap(xml);
					if("00".equals(resultMap.get("respCode"))){
						//退款成功
						result.put("status", "ok");	
					}else{
						result.put("status", "nok");
						result.put("message", "申请退款请求失败,原因：" + resultMap.get("respMsg"));
						log.debug("商户订单号" + orderNumber + "申请退款请求失败,原因：" + resultMap.get("respMsg"));
					}
				}
			} else {
				// An empty reply is reported as nok rather than thrown, so the caller receives a
				// normal result.
				result.put("status", "nok");
				result.put("message", "银行未响应！");
				log.debug("商户订单号" + orderNumber + "发起申请退款请求银行未响应");

			}
		        
		        return result;
		} catch (Exception e) {
			// Before the refund request is answered (bad input, signing) this is HTTP 400. Afterwards,
			// for instance when the refund query fails, the refund may be submitted: HTTP 500.
			log.error("商户订单号" + obj.opt("f_out_trade_no") + "申请退款异常", e);
			throw new WebApplicationException(e, response == null ? 400 : 500);
		}

	}
	

	/**
	 * 获得退款map
	 * @param refAmount 
	 * @param qid 
	 * @param orderNumber 
	 * @return
	 */
	private Map<String, String> getPayBackDataMap(String orderNumber, String qid, String refAmount) {
		Map<String,String> map = Maps.newTreeMap();
		try {
			String version = "2.0";// 版本号
			String charset = "UTF-8";// 字符编码
			String signMethod = "MD5";// 签名方法
			String transType = "02";// 交易类型
			String merId = config.getString("merchId");// 商户代码
			String orderTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());// 交易日期
			// The yuan amount is scaled to fen and rounded half-up to a whole number, so "12.34"
			// becomes 1234. A double product that falls slightly short, such as
			// 1233.9999999999998, still rounds to 1234.
			BigDecimal orderAmount = new BigDecimal(Double.parseDouble(refAmount)*100+"").setScale(0, BigDecimal.ROUND_HALF_UP);
			String refAmountNew = orderAmount.toString();// 退款金额-转为分单位
			String orderCurrency = "156";//退款币种-人民币
			String backEndUrl = config.getString("backEndUrl");// 支付结果通知地址-异步通知
			map.put("version", version);
			map.put("charset", charset);
			map.put("signMethod", signMethod);
			map.put("transType", transType);
			map.put("merId", merId);
			map.put("orderTime", orderTime);
			map.put("orderNumber", orderNumber);// 商户订单号
			map.put("qid", qid);// 交易流水号
			map.put("refAmount", refAmountNew);
			map.put("orderCurrency", orderCurrency);
			map.put("backEndUrl", backEndUrl);
		} catch (Exception e) {
			log.debug("getPayBackDataMap错误:" + e.getMessage());
			// Any failure here, such as a non-numeric amount or a missing config key, is rethrown
			// without its cause. bankPayBack then maps it to HTTP 400, because no response exists
			// yet.
			throw new RuntimeException("getPayBackMap():获取退款Map出错");
		}
		return map;
	}
}
