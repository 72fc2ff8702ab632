/*
 * Tests the CCB refund and bill-download components from Beans, against the gateway stub and, for
 * an unclear answer, a local HttpServer. Tests change refundUrl, refundQueryUrl and accountFileUrl
 * in the ccb config object and restore them in finally blocks. Config hands every caller the same
 * cached object, so these changes are visible to every other test. Each refund uses a fresh qid
 * from System.nanoTime, so earlier refunds held by the stub do not interfere.
 */
package com.telvalia.ccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.WebApplicationException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.Beans;
import com.telvalia.config.Config;

public class CcbTest {

	/**
	 * Today in yyyyMMdd, computed once when the class loads and used as the billDate of the bill
	 * notice.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	private JSONObject refund(String qid, String yuan) throws Exception {
		// f_out_trade_no is qid prefixed with O, and the amount is passed as a yuan string such as
		// 10.50.
		JSONObject req = new JSONObject().put("f_filiale", "ccb").put("f_out_trade_no", "O" + qid).put("f_transaction_id", qid)
				.put("f_total_fee", yuan);
		return Beans.get(CcbRefund.class).bankPayBack(req);
	}

	@Test
	public void refundOnceThenRefused() throws Exception {
		String qid = "Q" + System.nanoTime();
		// The first refund of a qid must succeed. Repeating it must be refused with the stub's
		// already-refunded message.
		assertEquals("ok", refund(qid, "10.50").getString("status"));
		JSONObject again = refund(qid, "10.50");
		assertEquals("nok", again.getString("status"));
		assertTrue(again.getString("message").contains("该交易已退款"));
	}

	@Test
	public void unclearAnswerIsSettledByTheRefundQuery() throws Exception {
		String refunded = "Q" + System.nanoTime();
		// This refund goes to the stub and succeeds, so the stub's refund query later knows this
		// qid as refunded.
		refund(refunded, "1.00");
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer unclear = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		unclear.createContext("/", ex -> {
			// Every request to this server gets respCode 02, which this test uses as the unclear
			// answer.
			byte[] body = "{\"respCode\":\"02\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		unclear.start();
		JSONObject config = Config.getConfig("ccb");
		String refundUrl = config.getString("refundUrl");
		String refundQueryUrl = config.getString("refundQueryUrl");
		try {
			// Only refundUrl points at the unclear server, so the refund query still reaches the
			// stub. The qid refunded earlier must come out ok, and a new qid must come out nok.
			config.put("refundUrl", "http://127.0.0.1:" + unclear.getAddress().getPort() + "/refund");
			assertEquals("ok", refund(refunded, "1.00").getString("status"));
			assertEquals("nok", refund("Q" + System.nanoTime(), "1.00").getString("status"));
			// With the refund query also pointed at the unclear server, the query is unclear too,
			// and refund must throw WebApplicationException with status 500.
			config.put("refundQueryUrl", config.getString("refundUrl"));
			try {
				refund(refunded, "1.00");
				throw new AssertionError("WebApplicationException expected");
			} catch (WebApplicationException e) {
				assertEquals(500, e.getResponse().getStatus());
			}
		} finally {
			// Restoring both URLs matters because the config object is shared with every other
			// test in the JVM.
			config.put("refundQueryUrl", refundQueryUrl);
			config.put("refundUrl", refundUrl);
			unclear.stop(0);
		}
	}

	@Test
	public void amountThatIsNoNumberEndsInHttp400() throws Exception {
		// A non-numeric amount must raise WebApplicationException with status 400. If refund
		// returns normally, control reaches the AssertionError after the catch.
		try {
			refund("Q" + System.nanoTime(), "abc");
		} catch (WebApplicationException e) {
			assertEquals(400, e.getResponse().getStatus());
			return;
		}
		throw new AssertionError("WebApplicationException expected");
	}

	@Test
	public void billIsDownloadedStoredOnceAndKeptInItsFolder() throws Exception {
		String qid = "Q" + System.nanoTime();
		// This refund must show up in the refund bill with 12.34 given as 1234 in refAmount.
		refund(qid, "12.34");
		// Bills are written into a fresh temporary folder by pointing accountFileUrl at it.
		File dir = Files.createTempDirectory("ccb").toFile();
		JSONObject config = Config.getConfig("ccb");
		String accountFileUrl = config.getString("accountFileUrl");
		CcbDownLoadAccount account = Beans.get(CcbDownLoadAccount.class);
		// One notice object is built here and then changed in place for each later step.
		JSONObject notice = new JSONObject().put("f_filiale", "ccb").put("fileStatus", "1").put("billDate", TODAY)
				.put("billType", "03").put("fileName", "refund_" + qid + ".json");
		StringWriter logged = new StringWriter();
		// The appender captures the component's log4j output so the refund-bill message can be
		// checked.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
		Logger.getLogger(CcbDownLoadAccount.class).addAppender(appender);
		try {
			config.put("accountFileUrl", dir.getPath());
			account.buildFileAsynResponse(notice);
			assertTrue(logged.toString(), logged.toString().contains("refund_" + qid + ".json：为退款对账单"));
			File bill = new File(dir, "refund_" + qid + ".json");
			String content = new String(Files.readAllBytes(bill.toPath()), "UTF-8");
			boolean found = false;
			// The stored bill must be a JSON array that holds this qid with refAmount 1234.
			for (Object record : new JSONArray(content)) {
				found |= qid.equals(((JSONObject) record).getString("qid")) && "1234".equals(((JSONObject) record).getString("refAmount"));
			}
			assertTrue(content, found);

			// Another refund is made before the same notice is sent again. The file must stay
			// byte-for-byte the same, showing that a stored bill is not fetched again.
			refund("Q" + System.nanoTime(), "1.00");
			account.buildFileAsynResponse(notice);
			assertEquals(content, new String(Files.readAllBytes(bill.toPath()), "UTF-8"));

			// With fileStatus 0, no file may be written.
			account.buildFileAsynResponse(notice.put("fileStatus", "0").put("fileName", "other.json"));
			assertFalse(new File(dir, "other.json").exists());

			// A fileName beginning with ../ must not create a file in the parent folder, and the
			// temporary folder must still hold only the one bill.
			account.buildFileAsynResponse(notice.put("fileStatus", "1").put("fileName", "../x" + qid));
			assertFalse(new File(dir.getParentFile(), "x" + qid).exists());
			assertEquals(1, dir.list().length);
		} finally {
			Logger.getLogger(CcbDownLoadAccount.class).removeAppender(appender);
			config.put("accountFileUrl", accountFileUrl);
		}
	}
}
