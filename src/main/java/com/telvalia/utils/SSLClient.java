/*
 * Creates a DefaultHttpClient whose https scheme on port 443 uses a TLS context. That context is
 * built with a trust manager whose check methods are empty and a hostname verifier that allows
 * every host. Plain http keeps the client's default scheme entry.
 */
package com.telvalia.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 支持https的HttpClient，接受支付平台的证书，http请求照常
 */
@SuppressWarnings("deprecation")
public class SSLClient extends DefaultHttpClient {

	public SSLClient() throws Exception {
		super();
		SSLContext ctx = SSLContext.getInstance("TLS");
		X509TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Passing null key managers means no client certificate is sent, and a null SecureRandom
		// means the default random source is used.
		ctx.init(null, new TrustManager[] { tm }, null);
		SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, ssf));
	}
}
