/*
 * Places a QR-code payment order with the gateway and returns the payment URL it issues. getQrCode
 * fills the order fields from the caller's data and the branch config, converts the amount, signs
 * the query-string form with the branch's PFX private key, and posts it as JSON. Code 200 is
 * returned only when the reply is a JSON object containing url; other replies and exceptions give
 * code 500.
 */
package com.telvalia.sxxh;

import com.telvalia.config.Config;
import com.telvalia.sxxh.utils.CertUtil;
import com.telvalia.sxxh.utils.HttpClientUtil;
import com.telvalia.sxxh.utils.SecureUtil;
import com.telvalia.utils.AttachUtil;
import com.telvalia.utils.PayUtil;
import com.telvalia.utils.TradeNoCreator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SxxhQRCodePay {

    static Logger log = Logger.getLogger(SxxhQRCodePay.class);

    public JSONObject getQrCode(JSONObject data) {
        JSONObject result = new JSONObject();
        // Evaluated before the try, so a missing f_filiale throws to the caller instead of
        // returning 500.
        JSONObject config = Config.getConfig(data.getString("f_filiale"));
        try {
            JSONObject transJson = new JSONObject();
            transJson.put("versionNo", "1.0.0");
            // orderTime carries millisecond precision, and merchDate below holds only the day.
            transJson.put("orderTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            transJson.put("frontURL", "http://127.0.0.1");
            transJson.put("merchDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            transJson.put("ccy", "CNY");
            transJson.put("qrpCodeFlag", "02");
            transJson.put("orderSysCode", "01");
            transJson.put("merchId", config.getString("merchId"));
            // backURL comes from branch config; frontURL above is a fixed value.
            transJson.put("backURL", config.getString("backUrl"));
            // When the caller gives no trade number, a new one is generated; it is returned as
            // f_out_trade_no so a later order query can use it.
            String out_trade_no=data.has("f_out_trade_no")?data.getString("f_out_trade_no"):TradeNoCreator.createTradeNo();
            // The default text is used both as orderName and orderRemark when no body is given.
            String body=data.has("body")?data.getString("body"):"天然气缴费";
            // money is passed through PayUtil.fenToYuan and the returned string is parsed to a
            // double, so txnAmt is sent as a number rather than as text.
            double money = Double.parseDouble(PayUtil.fenToYuan(data.get("money")));
            transJson.put("merchOrderId", out_trade_no);
            transJson.put("orderName", body);
            transJson.put("txnAmt", money);
            transJson.put("orderRemark", body);
            // attach is required: getJSONObject throws when it is missing, and the catch reports
            // code 500.
            transJson.put("merchReserved", AttachUtil.transKey(data.getJSONObject("attach"), true));
            String transData = PayUtil.json2Query(transJson);
            //进行签名
            String signature = Base64.encodeBase64String(SecureUtil.signBySoft(CertUtil.getSignCertPrivateKeyByStoreMap(config.getString("pfxUrl"), config.getString("pfxPwd")), transData.getBytes("utf-8")));
            JSONObject sendData = new JSONObject();
            sendData.put("transData", transData);
            sendData.put("signature", signature);
            log.debug("下单请求报文" + sendData.toString());
            String rs = HttpClientUtil.httpPost(config.getString("payUrl"), sendData.toString(), "UTF-8");
            log.debug("下单请求返回->>>>>" + rs);
            // A reply that is empty or not a JSON object is returned raw in the message with code
            // 500.
            if ("".equals(rs) || !rs.startsWith("{")) {
                result.put("code", 500);
                result.put("msg", "下单请求失败:" + rs);
                return result;
            }
            JSONObject ret = new JSONObject(rs);
            // Only the presence of url decides success; any other JSON reply is returned raw with
            // code 500.
            if (ret.has("url")) {
                result.put("code", 200);
                result.put("url", ret.getString("url"));
                result.put("f_out_trade_no", out_trade_no);
                result.put("msg", "ok");
            } else {
                result.put("code", 500);
                result.put("msg", "下单请求失败:" + rs);
            }
        } catch (Exception e) {
            result.put("code", 500);
            result.put("msg", "下单请求异常:" + e.getMessage());
        }
        return result;
    }
}
