/*
 * Keeps a list of subscriptions to the broker's topic exchange and delivers each message on them
 * to a callback. Each subscription gets a fresh server-named queue bound with appId.channel.topic.
 * Each delivery is split back into channel and topic and passed on with its message id and whether
 * its sourceId header equals this client's own. setUserCredentials reconnects and consumes every
 * stored subscription again. All public methods are synchronized, so the list and the inherited
 * channel are changed by one thread at a time.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subscribes to events of the broker's topic exchange: each subscription has its own queue, bound
 * with {@code <appId>.<channel>.<topic>}, so that a topic "*" takes every topic of the channel.
 */
public class EventSubscriberClient extends EventClient {

	/**
	 * Compared with each delivery's "sourceId" header to set the callback's self flag.
	 */
	private final String sourceId;
	/**
	 * Holds only subscriptions whose first consume succeeded; they are replayed on every
	 * reconnect.
	 */
	private final List<Subscription> subscriptions = new ArrayList<Subscription>();

	private class Subscription {
		final String channelName, topic;
		final CallbackSubscriber callback;
		/**
		 * Overwritten by each consume, so a cancel always targets the consumer on the current
		 * channel.
		 */
		String consumerTag;

		Subscription(String channelName, String topic, CallbackSubscriber callback) {
			this.channelName = channelName;
			this.topic = topic;
			this.callback = callback;
		}

		void consume() throws Exception {
			// queueDeclare() with no arguments makes a new server-named, exclusive, auto-delete
			// queue, so each consume, including a replay, binds a queue of its own.
			String queue = channel.queueDeclare().getQueue();
			channel.queueBind(queue, EXCHANGE, appId + "." + channelName + "." + topic);
			// With autoAck true a message counts as handled on arrival, so one the callback
			// rejects is not delivered again.
			consumerTag = channel.basicConsume(queue, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
					// With limit 3, "app.street1.noiseResponse" gives app, street1 and
					// noiseResponse, and any further dots stay in the topic part.
					String[] key = envelope.getRoutingKey().split("\\.", 3);
					// Without headers the source is null, and String.valueOf turns it into the
					// text "null" before the comparison.
					Object source = properties.getHeaders() == null ? null : properties.getHeaders().get("sourceId");
					try {
						// A missing or non-numeric message id, or a key with fewer than three
						// parts, throws a RuntimeException that is caught below, and the event is
						// dropped.
						callback.eventPublished(key[1], key[2], Long.parseLong(properties.getMessageId()),
								sourceId.equals(String.valueOf(source)), body);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public EventSubscriberClient(String sourceId, String goFlowServerUrl, String appId, String user, String pwd) throws GoFlowException {
		super(goFlowServerUrl);
		this.sourceId = sourceId;
		setUserCredentials(appId, user, pwd);
	}

	/**
	 * Takes the credentials and connects to the broker again with them, keeping the
	 * subscriptions.
	 */
	@Override
	public synchronized void setUserCredentials(String appId, String user, String pwd) throws GoFlowException {
		// Credentials are stored first so that connectBroker uses them, and the replay below needs
		// the new channel.
		super.setUserCredentials(appId, user, pwd);
		connectBroker();
		try {
			for (Subscription subscription : subscriptions)
				subscription.consume();
		} catch (Exception e) {
			// A failure stops the replay partway: earlier subscriptions are consuming again, later
			// ones keep their old tags.
			throw new GoFlowException(604, "Cannot subscribe again: " + e);
		}
	}

	/**
	 * consume runs before add, so a subscription that fails is not kept; the same pair registered
	 * twice makes two consumers, and both get each event.
	 */
	public synchronized void registerSubscriber(String channelName, String topic, CallbackSubscriber callback) throws GoFlowException {
		Subscription subscription = new Subscription(channelName, topic, callback);
		try {
			subscription.consume();
		} catch (Exception e) {
			throw new GoFlowException(604, "Cannot subscribe to " + channelName + "." + topic + ": " + e);
		}
		subscriptions.add(subscription);
	}

	public synchronized void unregisterSubscriber(String channelName, String topic) throws GoFlowException {
		try {
			for (Iterator<Subscription> i = subscriptions.iterator(); i.hasNext();) {
				Subscription subscription = i.next();
				// Every matching subscription is removed, duplicates included; the iterator's
				// remove avoids a ConcurrentModificationException.
				if (subscription.channelName.equals(channelName) && subscription.topic.equals(topic)) {
					i.remove();
					// The entry is removed before the cancel, so if basicCancel throws it is
					// already gone and later matches stay in the list.
					channel.basicCancel(subscription.consumerTag);
				}
			}
		} catch (Exception e) {
			throw new GoFlowException(604, "Cannot unsubscribe from " + channelName + "." + topic + ": " + e);
		}
	}

	@Override
	public synchronized void terminate() throws GoFlowException {
		// Clearing first means a later setUserCredentials has nothing to replay.
		subscriptions.clear();
		super.terminate();
	}
}
