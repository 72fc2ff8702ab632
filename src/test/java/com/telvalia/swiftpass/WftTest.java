/*
 * Exercises the SwiftPass classes through Beans against the gateway stub. It covers QR codes for
 * wx and ali, queries of unpaid, paid and unknown orders, refund and reverse, and JS pay under
 * branches wft and wft_rsa. It also checks that a reply failing verification is refused. Orders
 * are placed first, and their f_out_trade_no drives the follow-up calls. Adding a number to
 * GatewayStub.PAID makes the query report the order as paid.
 */
package com.telvalia.swiftpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import com.telvalia.Beans;
import com.telvalia.config.Config;

import gateway.GatewayStub;

public class WftTest {

	private JSONObject order(String filiale, String payWay) {
		// money is the string 1050, while the paid query is expected to return f_total_fee as the
		// number 1050.
		return new JSONObject().put("f_filiale", filiale).put("pay_way", payWay).put("money", "1050").put("body", "天然气缴费")
				.put("openid", "oUpF8uMuAJO_M2pxb1Q9zNjWeS6o").put("attach", new JSONObject().put("f_filiale", filiale));
	}

	private JSONObject query(String filiale, String tradeNo) throws Exception {
		return Beans.get(WftOrderQuery.class).query(new JSONObject().put("f_filiale", filiale).put("f_out_trade_no", tradeNo));
	}

	@Test
	public void qrcodeForWxAndAli() throws Exception {
		for (String way : new String[] { "wx", "ali" }) {
			JSONObject rs = Beans.get(WftQRCodePay.class).getqrcode(order("wft", way));
			assertEquals(rs.toString(), 200, rs.getInt("code"));
			assertTrue(rs.getString("url").startsWith("http://"));
		}
		// pay_way card must give 500.
		JSONObject rs = Beans.get(WftQRCodePay.class).getqrcode(order("wft", "card"));
		assertEquals(500, rs.getInt("code"));
	}

	@Test
	public void queryAnswersUnpaidPaidAndUnknown() throws Exception {
		String tradeNo = Beans.get(WftQRCodePay.class).getqrcode(order("wft", "wx")).getString("f_out_trade_no");
		// A fresh order is unpaid and must be answered with 201.
		assertEquals(201, query("wft", tradeNo).getInt("code"));
		GatewayStub.PAID.add(tradeNo);
		JSONObject rs = query("wft", tradeNo);
		assertEquals(rs.toString(), 200, rs.getInt("code"));
		assertEquals(1050, rs.getInt("f_total_fee"));
		assertEquals(tradeNo, rs.getString("f_out_trade_no"));
		assertTrue(rs.has("f_transaction_id") && rs.has("f_time_end"));
		// An unknown trade number must give 501.
		assertEquals(501, query("wft", "nosuchorder").getInt("code"));
	}

	@Test
	public void refundAndReverseActOnKnownOrdersOnly() throws Exception {
		String refunded = Beans.get(WftQRCodePay.class).getqrcode(order("wft", "wx")).getString("f_out_trade_no");
		// One request object is reused with different trade numbers for refund, reverse and the
		// unknown case.
		JSONObject req = new JSONObject().put("f_filiale", "wft").put("f_out_trade_no", refunded).put("money", "1050");
		assertEquals(200, Beans.get(WftRefund.class).refund(req).getInt("code"));
		// After a refund, the query must report msg 转入退款.
		assertEquals("转入退款", query("wft", refunded).getString("msg"));
		String closed = Beans.get(WftQRCodePay.class).getqrcode(order("wft", "ali")).getString("f_out_trade_no");
		assertEquals(200, Beans.get(WftReverse.class).reverse(req.put("f_out_trade_no", closed)).getInt("code"));
		// After a reverse, the query must answer 500.
		assertEquals(500, query("wft", closed).getInt("code"));

		req.put("f_out_trade_no", "nosuchorder");
		assertEquals(501, Beans.get(WftRefund.class).refund(req).getInt("code"));
		assertEquals(501, Beans.get(WftReverse.class).reverse(req).getInt("code"));
	}

	@Test
	public void jspayWithMd5AndRsaSigns() throws Exception {
		for (String filiale : new String[] { "wft", "wft_rsa" }) {
			JSONObject rs = Beans.get(WftJSPay.class).jspay(order(filiale, "wx"));
			assertEquals(rs.toString(), 200, rs.getInt("code"));
			// The reply's appId must equal the branch's configured appId, and each of the five
			// payment fields below must be non-empty.
			assertEquals(Config.getConfig(filiale).getString("appId"), rs.getString("appId"));
			for (String k : new String[] { "timeStamp", "signType", "package", "nonceStr", "paySign" }) {
				assertTrue(k, rs.getString(k).length() > 0);
			}
			// The JS pay order must query as unpaid (201) for both branches.
			assertEquals(201, query(filiale, rs.getString("f_out_trade_no")).getInt("code"));
		}
	}

	@Test
	public void replyThatDoesNotVerifyIsRefused() throws Exception {
		String tradeNo = Beans.get(WftJSPay.class).jspay(order("wft_rsa", "wx")).getString("f_out_trade_no");
		JSONObject config = Config.getConfig("wft_rsa");
		String platPublicKey = config.getString("platPublicKey");
		try {
			// A freshly generated 2048-bit key does not match the key that signed the reply, so
			// the query's signature check must fail with 501 and 验签失败.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			config.put("platPublicKey", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
			JSONObject rs = query("wft_rsa", tradeNo);
			assertEquals(501, rs.getInt("code"));
			assertEquals("验签失败", rs.getString("msg"));
		} finally {
			// The original key is put back so that later tests using wft_rsa still verify.
			config.put("platPublicKey", platPublicKey);
		}
	}
}
