/*
 * Sends a card-payment refund request and turns the bank's reply into a result object with a
 * numeric code. The settings come from Config, keyed by the order's f_filiale. The request fields
 * are built in a JSONObject, flattened to key=value text by PayUtil.json2Query, and signed with
 * the private key from the configured pfx file. The reply's transData is turned back into JSON. A
 * refund counts as done only when retCode is 000000 and txnStat is 02.
 */
package com.telvalia.sxxh;

import com.telvalia.config.Config;
import com.telvalia.sxxh.utils.CertUtil;
import com.telvalia.sxxh.utils.HttpClientUtil;
import com.telvalia.sxxh.utils.SecureUtil;
import com.telvalia.utils.PayUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 陕西信合刷卡退款
 */
@Component
public class SxxhRefund {

	static Logger log = Logger.getLogger(SxxhRefund.class);

	/**
	 * 退款请求
	 */
	public JSONObject refund(JSONObject data) {

		JSONObject result = new JSONObject();
		// 获取当前单位的配置信息
		JSONObject config = Config.getConfig(data.getString("f_filiale"));
		// Any exception in this block is returned as code 500 with its message: a bad date, a
		// missing key, a signing error or an HTTP failure.
		try {
			JSONObject transJson = new JSONObject();
			// 版本号
			transJson.put("versionNo", "1.0.0");
			// 商户日期时间
			transJson.put("merchTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// 商户日期
			transJson.put("merchDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
			// 交易币种CNY人民币
			transJson.put("ccy", "CNY");
			// 商户号
			transJson.put("merchId",config.getString("merchId"));
			// 通知地址
			transJson.put("backURL", config.getString("backUrl"));
			// 订单号
			String out_trade_no = data.getString("f_out_trade_no");
			// 金额由分转为元
			double money = Double.parseDouble(PayUtil.fenToYuan(data.get("money")));
			// 原交易订单号
			transJson.put("primMerchOrderId", out_trade_no);
			// 原交易日期 采用系统收单日期
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.getString("f_time_end"));
			// f_time_end must match yyyy-MM-dd HH:mm:ss; only the date part is kept, as yyyyMMdd.
			transJson.put("primMerchOrderDate", new SimpleDateFormat("yyyyMMdd").format(d));
			// The same amount goes into txnAmt and refundAmt, so each request refunds the whole
			// original amount.
			transJson.put("txnAmt", money);
			transJson.put("refundAmt", money);
			// 退款订单号
			transJson.put("refundMerchOrderId", out_trade_no);
			// 格式化成key=value
			String transData = PayUtil.json2Query(transJson);
			// 加签
			String signature = Base64.encodeBase64String(SecureUtil.signBySoft(
				CertUtil.getSignCertPrivateKeyByStoreMap(
						config.getString("pfxUrl"),
						config.getString("pfxPwd")),
				transData.getBytes("utf-8")));
			// The signature covers the UTF-8 bytes of this exact transData string, so the string
			// must be sent unchanged.
			JSONObject sendData = new JSONObject();
			sendData.put("transData", transData);
			sendData.put("signature", signature);

			log.debug("退款请求报文" + sendData.toString());
			String rs = HttpClientUtil.httpPost(config.getString("refundUrl"), sendData.toString(), "UTF-8");
			log.debug("退款请求返回->>>>>" + rs);
			// An empty reply or one not starting with { cannot be parsed, so the raw text goes
			// back under code 500.
			if ("".equals(rs) || !rs.startsWith("{")) {
				result.put("code", 500);
				result.put("msg", "退款请求失败:" + rs);
				return result;
			}
			JSONObject json = new JSONObject(rs);
			// This failure puts its text under the key erro, not msg.
			if (!json.has("transData")) {
				result.put("code", 500);
				result.put("erro", "退款请求失败:" + rs);
				return result;
			}
			// The reply's transData is in key=value form, like the request.
			JSONObject ret = PayUtil.Query2json(json.getString("transData"));
			log.debug(ret.toString());
			// Success returns the order id, the bank's txnSeq and the whole raw reply as msg; any
			// other status gives code 501 with retMsg.
			if ("000000".equals(ret.getString("retCode")) && "02".equals(ret.getString("txnStat"))) {
				result.put("f_out_trade_no", ret.getString("merchOrderId"));
				result.put("f_transaction_id", ret.getString("txnSeq"));
				result.put("code", 200);
				result.put("msg", rs);
				return result;
			} else {
				result.put("code", 501);
				result.put("erro", "查询订单结果:" + ret.getString("retMsg"));
				return result;
			}
		} catch (Exception e) {
			result.put("code", 500);
			result.put("msg", "退款请求异常:" + e.getMessage());
			return result;
		}

	}
}
