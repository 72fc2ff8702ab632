/*
 * Makes 20-digit merchant order numbers: the current time to the millisecond, followed by a
 * three-digit counter that resets whenever the millisecond changes.
 */
package com.telvalia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 商户订单号生成
 */
public class TradeNoCreator {

	/**
	 * 上一个订单号的毫秒数
	 */
	private static long lastTime = 0;

	/**
	 * 同一毫秒内的序号
	 */
	private static int seq = 0;

	/**
	 * 生成订单号：yyyyMMddHHmmssSSS加三位序号，同一毫秒内序号递增，保证进程内不重复
	 * 
	 * @return
	 */
	public synchronized static String createTradeNo() {
		long now = System.currentTimeMillis();
		// Calls in the same millisecond get 000, 001, and so on. A 1001st call within one
		// millisecond gets a four-digit suffix.
		seq = (now == lastTime) ? seq + 1 : 0;
		lastTime = now;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now)) + String.format("%03d", seq);
	}
}
