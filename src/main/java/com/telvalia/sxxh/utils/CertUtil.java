/*
 * Loads a PKCS#12 file once per path and keeps the KeyStore in a static map. It returns the
 * private key stored under the store's first alias. The method is synchronized, so the shared map
 * is read and filled under one lock.
 */
package com.telvalia.sxxh.utils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

/**
 * 签名证书
 */
public class CertUtil {

	/**
	 * 已加载的证书库，key为证书路径
	 */
	private static Map<String, KeyStore> keyStoreMap = new HashMap<String, KeyStore>();

	/**
	 * 取pfx证书的私钥，证书库按路径缓存
	 * 
	 * @param pfxPath 证书路径
	 * @param pfxPwd 证书密码
	 * @return
	 */
	public synchronized static PrivateKey getSignCertPrivateKeyByStoreMap(String pfxPath, String pfxPwd) throws Exception {
		KeyStore keyStore = keyStoreMap.get(pfxPath);
		if (keyStore == null) {
			keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream fis = new FileInputStream(pfxPath)) {
				// A wrong password or an unreadable file throws here, before anything is cached,
				// so the next call tries the load again.
				keyStore.load(fis, pfxPwd.toCharArray());
			}
			keyStoreMap.put(pfxPath, keyStore);
		}
		// Only the first alias is used, and pfxPwd opens both the store and the key. An empty
		// store throws NoSuchElementException.
		String alias = keyStore.aliases().nextElement();
		return (PrivateKey) keyStore.getKey(alias, pfxPwd.toCharArray());
	}
}
