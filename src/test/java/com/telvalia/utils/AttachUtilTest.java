/*
 * Checks that json2string replaces f_filiale with fl and f_out_trade_no with otn, keeps other keys
 * such as userid, and that string2Json rebuilds an equal object.
 */
package com.telvalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AttachUtilTest {

	@Test
	public void attachKeysAreShortenedAndRestored() {
		JSONObject attach = new JSONObject().put("f_filiale", "wft").put("f_out_trade_no", "1001").put("userid", 7);
		String str = AttachUtil.json2string(attach);
		// The test turns * back into double quotes before parsing the string json2string returns.
		JSONObject shortened = new JSONObject(str.replace('*', '"'));
		assertEquals("wft", shortened.getString("fl"));
		assertEquals("1001", shortened.getString("otn"));
		assertFalse(shortened.has("f_filiale"));
		assertEquals(7, shortened.getInt("userid"));

		assertTrue(attach.similar(AttachUtil.string2Json(str)));
	}
}
