package com.telvalia.icbc;

import com.telvalia.config.Config;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class IcbcQRCodePay {
static Logger log = Logger.getLogger(IcbcQRCodePay.class);
	
	/**
	 * Reads f_filiale before the try block, so a request without it throws out of this method
	 * instead of returning a result.
	 */
	public JSONObject getQRCode(JSONObject data) {
		JSONObject result = new JSONObject();
		
		// 前台的公司名称
    	String companyName = data.getString("f_filiale");
    	// 获取支付需要的参数
    	JSONObject config = Config.getConfig(companyName);
    	
    	try {
			// 商户的私钥,用于签名
			String privateKey = "";
			//工行自己的公钥,用于验签
			String s = "";
		} catch (Exception e) {
			
		}
		
		return result;
	}
}
