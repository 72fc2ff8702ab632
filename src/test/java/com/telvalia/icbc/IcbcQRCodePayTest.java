/*
 * Tests the ICBC QR-code order against the gateway stub. A trade number must yield a code once,
 * and a second order with the same number must be refused. A reply verified with the wrong public
 * key must also be refused. The key test puts the wft_rsa platform key into icbcPublicKey in the
 * shared config and restores the original in finally.
 */
package com.telvalia.icbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvalia.config.Config;
import com.telvalia.utils.TradeNoCreator;

import gateway.GatewayStub;

public class IcbcQRCodePayTest {

	@BeforeClass
	public static void startGateway() throws Exception {
		GatewayStub.start();
	}

	private JSONObject pay(String tradeNo) {
		// The caller supplies f_out_trade_no. money is an integer and attach is a nested object.
		JSONObject req = new JSONObject().put("f_filiale", "icbc").put("money", 1050).put("f_out_trade_no", tradeNo)
				.put("attach", new JSONObject().put("f_filiale", "icbc"));
		return new IcbcQRCodePay().getQRCode(req);
	}

	@Test
	public void qrCodeOncePerTradeNo() {
		// TradeNoCreator gives numbers that do not repeat within one millisecond in this JVM, so
		// this order does not clash with another test's.
		String tradeNo = TradeNoCreator.createTradeNo();
		JSONObject rs = pay(tradeNo);
		assertEquals(rs.toString(), 200, rs.getInt("code"));
		assertEquals(tradeNo, rs.getString("f_out_trade_no"));
		assertTrue(rs.getString("url").startsWith("http://"));
		// Repeating the trade number must give 500 with the duplicate-order message.
		rs = pay(tradeNo);
		assertEquals(500, rs.getInt("code"));
		assertEquals("订单号重复", rs.getString("msg"));
	}

	@Test
	public void replyThatDoesNotVerifyIsRefused() {
		JSONObject config = Config.getConfig("icbc");
		String icbcPublicKey = config.getString("icbcPublicKey");
		try {
			// Any RSA public key other than the one matching the reply's signer makes verification
			// fail here, so the wft_rsa platform key is borrowed.
			config.put("icbcPublicKey", Config.getConfig("wft_rsa").getString("platPublicKey"));
			JSONObject rs = pay(TradeNoCreator.createTradeNo());
			assertEquals(500, rs.getInt("code"));
			assertEquals("验签失败", rs.getString("msg"));
		} finally {
			config.put("icbcPublicKey", icbcPublicKey);
		}
	}
}
