/*
 * Copies gateway reply parameters into a flat JSON record whose keys start with f_, ready to store
 * as a payment result.
 */
package com.telvalia.swiftpass.util;

import java.util.Map;

import org.json.JSONObject;

public class WftReturnData {

    /**
     * Keys missing from the map give a null value, and org.json's put removes the key for null, so
     * those fields are simply left out.
     */
    public static JSONObject toReturnData(Map<String, String> map) {
        JSONObject result = new JSONObject();
        result.put("f_return_code", map.get("status"));
        result.put("f_return_msg", map.get("message"));
        result.put("f_appid", map.get("sub_appid"));
        result.put("f_mch_id", map.get("mch_id"));
        result.put("f_device_info", map.get("device_info"));
        result.put("f_nonce_str", map.get("nonce_str"));
        result.put("f_sign", map.get("sign"));
        result.put("f_result_code", map.get("result_code"));
        result.put("f_err_code", map.get("err_code"));
        result.put("f_err_code_des", map.get("err_msg"));
        result.put("f_openid", map.get("openid"));
        result.put("f_is_subscribe", map.get("is_subscribe"));
        result.put("f_trade_type", map.get("trade_type"));
        result.put("f_bank_type", map.get("bank_type"));
        // Amount fields are parsed as integers when present and default to 0 when absent; a
        // present but non-numeric value throws NumberFormatException to the caller.
        result.put("f_total_fee", map.containsKey("total_fee") ? Integer.valueOf(map.get("total_fee")) : 0);
        result.put("f_fee_type", map.get("fee_type"));
        result.put("f_cash_fee", map.containsKey("cash_fee") ? Integer.valueOf(map.get("cash_fee")) : 0);
        // f_cash_fee_type is filled from fee_type, the same source as f_fee_type.
        result.put("f_cash_fee_type", map.get("fee_type"));
        result.put("f_coupon_fee", map.containsKey("coupon_fee") ? Integer.valueOf(map.get("coupon_fee")) : 0);
        result.put("f_transaction_id", map.get("transaction_id"));
        result.put("f_out_trade_no", map.get("out_trade_no"));
        result.put("f_attach", map.get("attach"));
        result.put("f_time_end", map.get("time_end"));
        // f_state is set to the same constant whatever status or result_code the map holds.
        result.put("f_state", "是");
        return result;
    }
}
