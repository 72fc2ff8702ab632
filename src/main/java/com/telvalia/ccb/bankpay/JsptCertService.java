package com.telvalia.ccb.bankpay;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>JSPT证书签名加密实现</p>
 */
public class JsptCertService {
    
    protected static Logger logger = LoggerFactory.getLogger(JsptCertService.class);



    /**
     * 支付参数进行加密
     * @param data String 需要签名加密的字符串
     * @param encoding String 编码方式
     * @return String
     */ 
    
    public static String encryptData(String data, String encoding){
        // Encryption and verification both use the encryption certificate's public key. Decryption
        // uses the signing certificate's private key.
        return JsptCertUtil.encryptData(data, encoding, JsptCertInit.getEncryptCertPublicKey());
    }
    
    /** 
     * 支付密码进行解密
     * @param encryptedData String 返回报文中的密码域
     * @param charsetName String 加密使用的编码字符集
     * @return String
     */
    public static String decryptedData(String encryptedData, String charsetName){
        return  JsptCertUtil.decryptedData(encryptedData, charsetName, JsptCertInit.getSignCertPrivateKey());
    }
    
    
	/**
	 * 返回请求报文map进行签名
	 * @param reqData 请求报文Map
	 * @param encoding 编码格式
	 * @return
	 */
    public static String sign(Map<String, String> reqData,String encoding){
        return JsptCertUtil.sign(reqData,encoding);
    }
    
    
    /**
     * 验签方法
     * @param rspData 返回报文数据
     * @param encoding 编码格式
     * @return
     */
    public static boolean validate(Map<String, String> rspData,String encoding){
        logger.info("验签处理开始");
        // A null or empty encoding falls back to UTF-8. sign() passes its encoding on unchanged.
        if(StringUtils.isEmpty(encoding)){
            encoding="UTF-8";
        }
        
        // The sign value is taken from the same map that is flattened into the checked string.
        String stringSign = rspData.get("sign");
        String stringData = JsptCertUtil.coverMap2String(rspData);
        
        logger.info("待验签返回报文串：["+stringData+"]");
        try {
            return JsptCertUtil.validateSignBySoft(JsptCertInit.getEncryptCertPublicKey(), JsptCertUtil.base64Decode(stringSign.getBytes(encoding)),
                    JsptCertUtil.sha1X16(stringData,encoding));
        } catch (Exception e) {
            // Any failure, such as a missing sign (null) or a bad key, is logged and reported as
            // false, never thrown.
            logger.error(e.getMessage(),e);
        }
        return false;
    }
    
    /**
     * 验签方法
     * @param rspData 返回报文数据
     * @param sign 签名
     * @param encoding 编码格式
     * @return
     */
    public static boolean validate(String rspData,String sign,String encoding){
        logger.info("验签处理开始");
        if(StringUtils.isEmpty(encoding)){
            encoding="UTF-8";
        }
        
        logger.info("待验签返回报文串：["+rspData+"]");
        try {
            // The signature is Base64-decoded and checked against sha1X16 of rspData exactly as
            // given.
            return JsptCertUtil.validateSignBySoft(JsptCertInit.getEncryptCertPublicKey(), JsptCertUtil.base64Decode(sign.getBytes(encoding)),
                    JsptCertUtil.sha1X16(rspData,encoding));
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return false;
    }
}
