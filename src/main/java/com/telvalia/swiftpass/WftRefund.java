/*
 * Sends a full refund request for one order to the payment gateway and reduces the XML reply to a
 * JSON result with code 200 or 501 and a message. refund builds a parameter map from the caller's
 * data and the branch config, signs it with MD5 and the branch secret key, and posts it as XML
 * through an SSL client. The reply then passes four checks in order: HTTP status, the reply's
 * status field, the reply signature, and result_code. Any exception inside the try is turned into
 * a 501 result carrying the exception message.
 */
package com.telvalia.swiftpass;

import com.telvalia.config.Config;
import com.telvalia.swiftpass.util.MD5;
import com.telvalia.swiftpass.util.SignUtils;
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

/**
 * Spring bean with no instance state, so concurrent refund calls share only the static logger.
 */
@Component
public class WftRefund {

    static Logger log = Logger.getLogger(WftRefund.class);

    public JSONObject refund(JSONObject data) {
        boolean check = false;
        JSONObject result = new JSONObject();
        // The config lookup sits outside the try, so a missing f_filiale key or a failed lookup
        // reaches the caller as an exception rather than as a 501 result.
        JSONObject config = Config.getConfig(data.getString("f_filiale"));
        try {
            Map<String, String> map = new HashMap<>();
            //必需参数
            map.put("service", "unified.trade.refund");
            map.put("mch_id", config.getString("merchId"));
            map.put("op_user_id", config.getString("merchId"));
            map.put("out_trade_no", data.getString("f_out_trade_no"));
            // The refund number reuses the trade number, and both total_fee and refund_fee take
            // the same money value, so each call asks to refund the whole amount.
            map.put("out_refund_no", data.getString("f_out_trade_no"));
            map.put("total_fee", data.getString("money"));
            map.put("refund_fee", data.getString("money"));
            map.put("nonce_str", PayUtil.getRandomString());
            // The signature is computed while the map holds every other parameter but not yet sign
            // itself; the parameter string plus the suffix &key=secretKey goes to MD5.sign.
            map.put("sign", MD5.sign(SignUtils.payParamsToString(map), "&key=" + config.getString("secretKey"), "UTF-8"));
            log.debug("退款：" + map.toString());
            HttpClient httpclient = new SSLClient();
            // The request goes to the URL stored under the closeUrl config key, the same key that
            // WftReverse posts to.
            HttpPost postRequest = new HttpPost(config.getString("closeUrl"));
            log.debug("请求xml:" + XmlUtils.toXml(map));
            postRequest.setEntity(new StringEntity(XmlUtils.toXml(map), "UTF-8"));
            HttpResponse httpResponse = httpclient.execute(postRequest);
            int StatusCode = httpResponse.getStatusLine().getStatusCode();
            result = new JSONObject();
            // A non-200 status returns 501 before the body is read, and the code is copied into
            // the message.
            if (StatusCode != HttpStatus.SC_OK) {
                log.debug("威富通平台连接错误，错误代码:" + StatusCode);
                result.put("code", 501);
                result.put("msg", "威富通平台连接错误，错误代码:" + StatusCode);
                return result;
            }
            HttpEntity entity = httpResponse.getEntity();
            String rs = EntityUtils.toString(entity, "UTF-8");
            Map<String, String> reMap = XmlUtils.toMap(rs.getBytes("UTF-8"), "UTF-8");
            log.debug("status=" + StatusCode + ",同步返回结果：" + reMap);

            // A missing status fails here as well, because "0".equals(null) is false; such replies
            // are reported by their message without a signature check.
            if (!"0".equals(reMap.get("status"))) {
                log.debug("退款请求失败" + reMap.get("message"));
                result.put("code", 501);
                result.put("msg", "退款请求失败，失败原因:" + reMap.get("message"));
                return result;
            }
            //验证签名
            check = SignUtils.checkParam(reMap, config.getString("secretKey"));
            if (!check){
                log.debug("验签失败");
                result.put("code", 501);
                result.put("msg", "验签失败");
                return result;
            }
            // A null or non-"0" result_code means the gateway refused the refund, and its err_msg
            // is passed back.
            if (reMap.get("result_code") == null || !"0".equals(reMap.get("result_code"))) {
                log.debug("退款申请失败："+reMap.get("err_msg"));
                result.put("code", 501);
                result.put("msg", "退款申请失败，错误代码:" +reMap.get("err_msg"));
                return result;
            }
            log.debug("退款申请成功：" + data);
            result.put("code", 200);
            result.put("msg", "退款申请成功");
            return result;
        } catch (Exception e) {
            log.debug("退款异常，异常内容：" + e.getMessage());
            result.put("code", 501);
            result.put("msg", "退款异常，异常内容：" + e.getMessage());
            return result;
        }
    }

}
