/*
 * Reads channel from pay.properties and timeout through getHttpProperties, and expects swiftpass
 * and 30000.
 */
package com.telvalia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyUtilTest {

	@Test
	public void readsKeysOfPropertiesFilesOnTheClasspath() throws Exception {
		assertEquals("swiftpass", PropertyUtil.getProperties("pay.properties", "channel"));
		assertEquals("30000", PropertyUtil.getHttpProperties("timeout"));
	}
}
