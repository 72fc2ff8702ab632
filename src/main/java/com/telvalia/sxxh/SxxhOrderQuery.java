/*
 * Queries the gateway for the status of one merchant order and returns the order and gateway
 * transaction numbers when it counts as complete. queryOrder signs the query-string parameters
 * with the branch's PFX private key, posts them as JSON, and expects back a JSON object whose
 * transData field is itself a query string. It returns code 200, 500 or 501, and failure messages
 * sit under msg or erro depending on which check failed.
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

@Component
public class SxxhOrderQuery {

    static Logger log = Logger.getLogger(SxxhOrderQuery.class);

    public JSONObject queryOrder(JSONObject data) {
        JSONObject result = new JSONObject();
        // Outside the try, so a missing f_filiale propagates as an exception.
        JSONObject config = Config.getConfig(data.getString("f_filiale"));
        try {
            JSONObject transJson = new JSONObject();
            transJson.put("versionNo", "1.0.0");
            // merchDate is always today's date in yyyyMMdd form, taken when the query is made.
            transJson.put("merchDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            // orderType defaults to 01 when the caller does not give one.
            String orderType = data.has("orderType") ? data.getString("orderType") : "01";
            transJson.put("orderType", orderType);
            transJson.put("merchOrderId", data.getString("f_out_trade_no"));
            transJson.put("merchId", config.getString("merchId"));
            String transData = PayUtil.json2Query(transJson);
            //进行签名
            String signature = Base64.encodeBase64String(SecureUtil.signBySoft(CertUtil.getSignCertPrivateKeyByStoreMap(config.getString("pfxUrl"), config.getString("pfxPwd")), transData.getBytes()));
            JSONObject sendData = new JSONObject();
            sendData.put("transData", transData);
            sendData.put("signature", signature);
            log.debug("查询订单请求报文" + sendData.toString());
            String rs = HttpClientUtil.httpPost(config.getString("queryUrl"), sendData.toString(), "UTF-8");
            // An empty reply, or one not starting with '{', cannot be parsed as JSON and is
            // reported under msg with code 500.
            if ("".equals(rs) || !rs.startsWith("{")) {
                result.put("code", 500);
                result.put("msg", "查询订单请求失败:" + rs);
                return result;
            }
            JSONObject json = new JSONObject(rs);
            // A JSON reply lacking transData is reported under the key erro, not msg.
            if (!json.has("transData")) {
                result.put("code", 500);
                result.put("erro", "查询订单请求失败:" + rs);
                return result;
            }
            // The reply's transData is a query string, so it is parsed back into JSON before its
            // fields are read.
            JSONObject ret = PayUtil.Query2json(json.getString("transData"));
            log.debug(ret.toString());
            // Both retCode 000000 and txnStat 02 are required for success; if either key is
            // absent, getString throws and the catch turns it into code 500.
            if (!"000000".equals(ret.getString("retCode")) || !"02".equals(ret.getString("txnStat"))) {
                result.put("code", 501);
                result.put("erro", "查询订单结果:" + ret.getString("retMsg"));
                return result;
            }
            // On success the caller gets the merchant order number, the gateway's txnSeq, and the
            // full raw reply under msg.
            result.put("f_out_trade_no", ret.getString("merchOrderId"));
            result.put("f_transaction_id", ret.getString("txnSeq"));
            result.put("code", 200);
            result.put("msg", rs);
        } catch (Exception e) {
            result.put("code", 500);
            result.put("erro", "查询订单请求异常:" + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }
}
