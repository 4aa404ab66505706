/*
 * Stand-in for com.rabbitmq.client.impl.FrameHandlerFactory.setDefaultCiphers of a patched RabbitMQ
 * client that no registry serves: com.rabbitmq:amqp-client 3.2.4, which the build uses, has no class
 * of this name. It keeps the cipher suites it is given and nothing reads them.
 */
package com.rabbitmq.client.impl;

public class FrameHandlerFactory {

	private static String[] defaultCiphers;

	public static void setDefaultCiphers(String[] ciphers) {
		defaultCiphers = ciphers.clone();
	}
}
