/*
 * Requests the gateway records for one check date for the branch's merchant account. It builds
 * query-string parameters, signs them with the private key from the branch's PFX store, and posts
 * them as JSON. The raw response text is handed back without parsing.
 */
package com.telvalia.sxxh;

import com.telvalia.config.Config;
import com.telvalia.sxxh.utils.CertUtil;
import com.telvalia.sxxh.utils.HttpClientUtil;
import com.telvalia.sxxh.utils.SecureUtil;
import com.telvalia.utils.PayUtil;
import com.telvalia.utils.TradeNoCreator;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SxxhDownLoadAccount {

    static Logger log = Logger.getLogger(SxxhDownLoadAccount.class);

    public JSONObject download(JSONObject data) {
        JSONObject result = new JSONObject();
        // The branch lookup happens before the try, so its failures are not caught here.
        JSONObject config = Config.getConfig(data.getString("f_filiale"));
        try {
            JSONObject transJson = new JSONObject();
            transJson.put("versionNo", "1.0.0");
            transJson.put("merchId", config.getString("merchId"));
            // Without a chkDate from the caller, the date comes from PayUtil.tradesDate().
            String chkDate = data.has("chkDate") ? data.getString("chkDate") : PayUtil.tradesDate();
            transJson.put("chkDate", chkDate);
            // A new merchant sequence number is generated on every call.
            transJson.put("merchSeq", TradeNoCreator.createTradeNo());
            String transData = PayUtil.json2Query(transJson);
            //进行签名
            String signature = Base64.encodeBase64String(SecureUtil.signBySoft(CertUtil.getSignCertPrivateKeyByStoreMap(config.getString("pfxUrl"), config.getString("pfxPwd")), transData.getBytes()));
            JSONObject sendData = new JSONObject();
            sendData.put("transData", transData);
            sendData.put("signature", signature);
            log.debug("查询订单请求报文" + sendData.toString());
            String rs = HttpClientUtil.httpPost(config.getString("downloadUrl"), sendData.toString(), "UTF-8");
            log.debug("查询订单请求返回->>>>>" + rs);
            // Success returns only msg with the raw response and no code, so callers must inspect
            // msg themselves.
            result.put("msg", rs);
        } catch (Exception e) {
            // Failures use the key erro for the message, together with code 500.
            result.put("code", 500);
            result.put("erro", "查询订单请求异常:" + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }
}
