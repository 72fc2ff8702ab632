/*
 * Drives the CNPC payment classes against the gateway stub: prepay for ali and wx, query before
 * and after payment, refund, reverse and close, and a request without a branch. Each test places
 * fresh orders through pay. order copies the fields that later calls need from a prepay reply.
 * Adding a trade number to GatewayStub.PAID is how a test gets a paid answer from the query.
 */
package com.telvalia.CNPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayStub;

public class CnpcTest {

	/**
	 * The stub is started once for the class, before any test sends a request.
	 */
	@BeforeClass
	public static void startGateway() throws Exception {
		GatewayStub.start();
	}

	private JSONObject pay(String tradeType) {
		// The amount is the integer 1050. The query later reports it back as the string 1050 in
		// f_cash_fee.
		JSONObject req = new JSONObject().put("f_filiale", "cnpc").put("f_appid", "DA0001").put("f_total_fee", 1050)
				.put("f_device_info", "POS01").put("f_unit_id", "61010001").put("f_trade_type", tradeType);
		return new CNPCQRcodePay().codeprePay(req);
	}

	private JSONObject order(JSONObject pay) {
		// f_trade_type is copied from the prepay reply, which holds a code rather than the ali or
		// wx passed to pay.
		return new JSONObject().put("f_filiale", "cnpc").put("f_out_trade_no", pay.getString("f_out_trade_no"))
				.put("f_trade_type", pay.get("f_trade_type")).put("f_device_info", "POS01").put("f_unit_id", "61010001");
	}

	@Test
	public void prePayForAliAndWx() {
		JSONObject ali = pay("ali");
		assertEquals(ali.toString(), 200, ali.getInt("code"));
		assertEquals("106507", ali.getString("f_trade_type"));
		assertTrue(ali.getString("url").startsWith("http://") && ali.has("f_out_trade_no"));
		assertEquals("106506", pay("wx").getString("f_trade_type"));
	}

	@Test
	public void queryThenRefundAPaidOrder() {
		JSONObject req = order(pay("wx"));
		// The query must answer 201 while the order is not yet in PAID.
		assertEquals(201, new CNPCQueryOrder().queryOrder(req).getInt("code"));
		GatewayStub.PAID.add(req.getString("f_out_trade_no"));
		JSONObject rs = new CNPCQueryOrder().queryOrder(req);
		assertEquals(200, rs.getInt("code"));
		assertEquals("1050", rs.getString("f_cash_fee"));
		assertTrue(rs.has("f_transaction_id") && rs.has("f_time_end"));

		// Refund needs f_total_fee in addition to the query fields.
		req.put("f_total_fee", 1050);
		assertEquals(200, new CNPCRefund().refund(req).getInt("code"));
		// Reusing the request with an unknown trade number must give 501 and the missing-order
		// error text.
		rs = new CNPCRefund().refund(req.put("f_out_trade_no", "nosuchorder"));
		assertEquals(501, rs.getInt("code"));
		assertEquals("订单不存在", rs.getString("error"));
	}

	@Test
	public void reverseAndCloseActOnKnownOrdersOnly() {
		assertEquals(200, new CNPCReverse().reverse(order(pay("ali"))).getInt("code"));
		assertEquals(200, new CNPCloseOrder().close(order(pay("wx"))).getInt("code"));
		JSONObject unknown = order(pay("wx")).put("f_out_trade_no", "nosuchorder");
		// Reverse and close must both answer 501 for an unknown order, while the known orders
		// above got 200.
		assertEquals(501, new CNPCReverse().reverse(unknown).getInt("code"));
		assertEquals(501, new CNPCloseOrder().close(unknown).getInt("code"));
	}

	/**
	 * The query is expected to throw JSONException, rather than return an error code, when
	 * f_filiale is absent.
	 */
	@Test(expected = JSONException.class)
	public void requestWithoutFilialeThrows() {
		JSONObject req = order(pay("wx"));
		req.remove("f_filiale");
		new CNPCQueryOrder().queryOrder(req);
	}
}
