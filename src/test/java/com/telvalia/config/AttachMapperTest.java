/*
 * Checks two things about AttachMapper: a stored attach comes back once and then as {}, and
 * entries set concurrently by four threads under distinct keys are all kept.
 */
package com.telvalia.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttachMapperTest {

	@Test
	public void attachIsReadOnce() {
		AttachMapper.setAttach("2026121700001", "{\"fl\":\"wft\"}");
		assertEquals("{\"fl\":\"wft\"}", AttachMapper.getAttach("2026121700001"));
		// A second read of the same key must give {}, so a read is expected to consume the entry.
		assertEquals("{}", AttachMapper.getAttach("2026121700001"));
	}

	@Test
	public void attachSetFromSeveralThreadsIsKept() throws Exception {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "T" + t + "-";
			// Each thread writes 20000 keys with its own prefix, so no two threads share a key and
			// every value equals its key.
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					AttachMapper.setAttach(prefix + i, prefix + i);
				}
			});
			threads[t].start();
		}
		// join makes every write finish, and become visible to this thread, before the reads
		// start.
		for (Thread thread : threads) {
			thread.join();
		}
		for (int t = 0; t < threads.length; t++) {
			for (int i = 0; i < 20000; i++) {
				assertEquals("T" + t + "-" + i, AttachMapper.getAttach("T" + t + "-" + i));
			}
		}
	}
}
