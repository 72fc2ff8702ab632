package com.telvalia.swiftpass.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * 按签名类型签名及验签：MD5或RSA_1_256
 */
public class SignUtil {
	static Logger log = Logger.getLogger(SignUtil.class);

	private static final String RSA_1_256 = "RSA_1_256";

	/**
	 * 签名
	 * 
	 * @param signType 签名类型
	 * @param preStr 待签名字符串
	 * @param mchPrivateKey 商户私钥(Base64 PKCS#8)，RSA_1_256时使用
	 * @param secretKey 商户密钥，MD5时使用
	 * @return
	 */
	public static String getSign(String signType, String preStr, String mchPrivateKey, String secretKey) throws Exception {
		if (RSA_1_256.equals(signType)) {
			return rsaSign(preStr, mchPrivateKey);
		}
		return MD5.sign(preStr, "&key=" + secretKey, "UTF-8");
	}

	/**
	 * 验签，无sign或验签出错时返回false
	 * 
	 * @param sign 返回的签名
	 * @param signType 签名类型
	 * @param params 返回参数
	 * @param platPublicKey 平台公钥(Base64 X.509)，RSA_1_256时使用
	 * @param secretKey 商户密钥，MD5时使用
	 * @return
	 */
	public static boolean verifySign(String sign, String signType, Map<String, String> params, String platPublicKey, String secretKey) {
		try {
			if (sign == null) {
				return false;
			}
			if (RSA_1_256.equals(signType)) {
				return rsaVerify(SignUtils.payParamsToString(params), sign, platPublicKey);
			}
			return SignUtils.checkParam(params, secretKey);
		} catch (Exception e) {
			log.debug("验签异常：" + e.getMessage());
			return false;
		}
	}

	/**
	 * SHA256withRSA签名，结果Base64
	 * 
	 * @param text 待签名字符串
	 * @param privateKey 私钥(Base64 PKCS#8)
	 * @return
	 */
	private static String rsaSign(String text, String privateKey) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey)));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(text.getBytes("UTF-8"));
		return Base64.encodeBase64String(signature.sign());
	}

	/**
	 * SHA256withRSA验签
	 * 
	 * @param text 签名的字符串
	 * @param sign 签名(Base64)
	 * @param publicKey 公钥(Base64 X.509)
	 * @return
	 */
	public static boolean rsaVerify(String text, String sign, String publicKey) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(key);
		signature.update(text.getBytes("UTF-8"));
		return signature.verify(Base64.decodeBase64(sign));
	}
}
