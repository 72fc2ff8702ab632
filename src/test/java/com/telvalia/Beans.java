/*
 * Gives tests beans from one lazily built Spring context that scans com.telvalia. Every call
 * starts the gateway stub before the lookup.
 */
package com.telvalia;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import gateway.GatewayStub;

/**
 * 测试用：启动替身网关，按调用方的方式扫描 com.telvalia 取组件
 */
public class Beans {

	private static AnnotationConfigApplicationContext context;

	public static synchronized <T> T get(Class<T> type) throws Exception {
		GatewayStub.start();
		if (context == null) {
			context = new AnnotationConfigApplicationContext("com.telvalia");
		}
		return context.getBean(type);
	}
}
