package com.dalrebex.revent.client;

/**
 * Told by EventPublisherClient.publishEvent whether the event went out.
 */
public interface CallbackPublisher {
	public void eventPublicatonSucceeded();

	public void eventPublicatonFailed();
}
