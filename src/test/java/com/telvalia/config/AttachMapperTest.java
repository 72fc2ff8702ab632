package com.telvalia.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttachMapperTest {

	@Test
	public void attachIsReadOnce() {
		AttachMapper.setAttach("2026121700001", "{\"fl\":\"wft\"}");
		assertEquals("{\"fl\":\"wft\"}", AttachMapper.getAttach("2026121700001"));
		assertEquals("{}", AttachMapper.getAttach("2026121700001"));
	}
}
