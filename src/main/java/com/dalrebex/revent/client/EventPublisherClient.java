package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.rabbitmq.client.AMQP;

import java.util.Collections;

/**
 * Publishes events on the broker's topic exchange, with the routing key
 * {@code <appId>.<channel>.<topic>}, the request id as message id and this client's source id.
 */
public class EventPublisherClient extends EventClient {

	private final String sourceId;

	public EventPublisherClient(String sourceId, String goFlowServerUrl, String appId, String user, String pwd) throws GoFlowException {
		super(goFlowServerUrl);
		this.sourceId = sourceId;
		setUserCredentials(appId, user, pwd);
	}

	/**
	 * Takes the credentials and connects to the broker again with them.
	 */
	@Override
	public synchronized void setUserCredentials(String appId, String user, String pwd) throws GoFlowException {
		super.setUserCredentials(appId, user, pwd);
		connectBroker();
	}

	/**
	 * Makes sure that events can be published on the channel.
	 */
	public void startPublisher(String channelName) throws GoFlowException {
		if (channel == null || !channel.isOpen())
			throw new GoFlowException(604, "Publisher not connected for channel " + channelName);
	}

	public void publishEvent(long requestId, String channelName, String topic, byte[] data, CallbackPublisher callback) throws GoFlowException {
		AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().messageId(String.valueOf(requestId))
				.headers(Collections.<String, Object> singletonMap("sourceId", sourceId)).build();
		try {
			synchronized (this) {
				channel.basicPublish(EXCHANGE, appId + "." + channelName + "." + topic, properties, data);
			}
		} catch (Exception e) {
			callback.eventPublicatonFailed();
			throw new GoFlowException(604, "Cannot publish on " + channelName + "." + topic + ": " + e);
		}
		callback.eventPublicatonSucceeded();
	}

	@Override
	public synchronized void terminate() throws GoFlowException {
		super.terminate();
	}
}
