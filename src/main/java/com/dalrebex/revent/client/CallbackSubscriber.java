package com.dalrebex.revent.client;

/**
 * Receives the events of a subscription made with EventSubscriberClient.registerSubscriber.
 */
public interface CallbackSubscriber {

	/**
	 * @param channel the channel of the event
	 * @param topic its bare topic, without application and channel
	 * @param requestId the id its publisher gave it
	 * @param own whether this process's own client published it
	 * @param data its content
	 */
	public void eventPublished(String channel, String topic, long requestId, boolean own, byte[] data);
}
