/*
 * Tests the sxxh QR-code payment, order query, refund and statement download beans one after
 * another. Each test makes a new trade number with TradeNoCreator and places a 1050 order through
 * pay(). It then runs another bean against that order and checks the code field of the JSON it
 * returns. The order is paid only in queryUnpaidThenPaid, which adds the trade number to
 * GatewayStub.PAID. The certificate test writes a wrong pfxPwd into the object from
 * Config.getConfig and puts the old value back in finally, even when an assertion fails.
 */
package com.telvalia.sxxh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

import com.telvalia.Beans;
import com.telvalia.config.Config;
import com.telvalia.utils.TradeNoCreator;

import gateway.GatewayStub;

public class SxxhTest {

	/**
	 * The download test expects this money of 1050 to appear as 10.5 in the statement line, and it
	 * expects the refund amount to be the same 1050.
	 */
	private JSONObject pay(String tradeNo) throws Exception {
		JSONObject req = new JSONObject().put("f_filiale", "sxxh").put("money", 1050).put("f_out_trade_no", tradeNo)
				.put("attach", new JSONObject().put("fl", "sxxh"));
		return Beans.get(SxxhQRCodePay.class).getQrCode(req);
	}

	private JSONObject query(String tradeNo) throws Exception {
		return Beans.get(SxxhOrderQuery.class).queryOrder(new JSONObject().put("f_filiale", "sxxh").put("f_out_trade_no", tradeNo));
	}

	/**
	 * refundKnownOrderOnly passes f_time_end as yyyy-MM-dd HH:mm:ss and expects code 500 when the
	 * time is written with slashes instead.
	 */
	private JSONObject refund(String tradeNo, String timeEnd) throws Exception {
		JSONObject req = new JSONObject().put("f_filiale", "sxxh").put("f_out_trade_no", tradeNo).put("money", 1050).put("f_time_end", timeEnd);
		return Beans.get(SxxhRefund.class).refund(req);
	}

	@Test
	public void qrCodeOncePerTradeNo() throws Exception {
		String tradeNo = TradeNoCreator.createTradeNo();
		JSONObject rs = pay(tradeNo);
		assertEquals(rs.toString(), 200, rs.getInt("code"));
		assertEquals(tradeNo, rs.getString("f_out_trade_no"));
		assertTrue(rs.getString("url").startsWith("http://"));
		// A second pay with the same trade number must return code 500, so each trade number can
		// be ordered only once.
		assertEquals(500, pay(tradeNo).getInt("code"));
	}

	@Test
	public void queryUnpaidThenPaid() throws Exception {
		String tradeNo = pay(TradeNoCreator.createTradeNo()).getString("f_out_trade_no");
		JSONObject rs = query(tradeNo);
		// Before payment the query must return 501, with an erro text that starts with the
		// query-result prefix, instead of 200.
		assertEquals(501, rs.getInt("code"));
		assertTrue(rs.getString("erro").startsWith("查询订单结果"));
		// This line is the only step between the two queries, so the change from 501 to 200 comes
		// only from marking the order as paid.
		GatewayStub.PAID.add(tradeNo);
		rs = query(tradeNo);
		assertEquals(200, rs.getInt("code"));
		assertEquals(tradeNo, rs.getString("f_out_trade_no"));
		assertTrue(rs.getString("f_transaction_id").length() > 0);
	}

	@Test
	public void refundKnownOrderOnly() throws Exception {
		String tradeNo = pay(TradeNoCreator.createTradeNo()).getString("f_out_trade_no");
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		assertEquals(200, refund(tradeNo, now).getInt("code"));
		// An unknown order number must give 501, and a known order with a badly formatted time
		// must give 500, so the test keeps the two failure codes apart.
		assertEquals(501, refund("nosuchorder", now).getInt("code"));
		assertEquals(500, refund(tradeNo, "2026/12/17").getInt("code"));
	}

	@Test
	public void downloadListsTheDaysOrders() throws Exception {
		String tradeNo = pay(TradeNoCreator.createTradeNo()).getString("f_out_trade_no");
		// chkDate is today's date as yyyyMMdd, and the statement must contain the new order as
		// "tradeNo|10.5|".
		JSONObject req = new JSONObject().put("f_filiale", "sxxh").put("chkDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		assertTrue(Beans.get(SxxhDownLoadAccount.class).download(req).getString("msg").contains(tradeNo + "|10.5|"));
	}

	@Test
	public void wrongCertificatePasswordEndsIn500() throws Exception {
		JSONObject config = Config.getConfig("sxxh");
		String pfxPwd = config.getString("pfxPwd");
		try {
			// With the wrong certificate password, pay must end in code 500 with a msg that starts
			// with the order-request-exception text.
			config.put("pfxPwd", "wrong");
			JSONObject rs = pay(TradeNoCreator.createTradeNo());
			assertEquals(500, rs.getInt("code"));
			assertTrue(rs.getString("msg"), rs.getString("msg").startsWith("下单请求异常"));
		} finally {
			config.put("pfxPwd", pfxPwd);
		}
	}
}
