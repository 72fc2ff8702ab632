/*
 * Signs raw bytes with SHA256withRSA using the caller's private key. It returns the raw signature
 * bytes and leaves any text encoding to the caller.
 */
package com.telvalia.sxxh.utils;

import java.security.PrivateKey;
import java.security.Signature;

/**
 * 软签名
 */
public class SecureUtil {

	/**
	 * SHA256withRSA签名
	 * 
	 * @param privateKey
	 * @param data
	 * @return
	 */
	public static byte[] signBySoft(PrivateKey privateKey, byte[] data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}
}
