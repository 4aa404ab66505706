/*
 * Reads the server URL, application and user from goflow.properties when the class loads, then
 * opens real subscriber and publisher clients against that server. Every delivered event is
 * written as one string into a queue, and the tests check delivery, filtering by channel and
 * topic, the own flag and unregistration by polling that queue with timeouts. Each client made
 * through client(...) is kept in a list so the @After method terminates it after the test, whether
 * the test passed or failed. Every test builds its channel name from System.nanoTime, so events
 * from earlier runs on a shared broker don't match.
 */
package com.dalrebex.revent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalrebex.crowdsource.core.GoFlowException;

import org.junit.After;
import org.junit.Test;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventClientsTest {

	private static final Properties goflow = new Properties();
	static {
		// The path is relative to the working directory. If the file is missing or can't be
		// loaded, the static initializer throws, the class fails to load and no test runs.
		try (FileInputStream in = new FileInputStream("src/main/assets/goflow.properties")) {
			goflow.load(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * getProperty gives null for a key the file lacks, and that null is passed straight to the
	 * client constructors.
	 */
	private static final String URL = goflow.getProperty("GOFLOW_URL"), APP = goflow.getProperty("GF_APPID"),
			USER = goflow.getProperty("GF_USERID"), PWD = goflow.getProperty("GF_USERPWD");

	/**
	 * Both callbacks ignore the outcome, so the tests judge a publication only by what the
	 * subscriber receives.
	 */
	private static final CallbackPublisher published = new CallbackPublisher() {
		public void eventPublicatonSucceeded() {
		}

		public void eventPublicatonFailed() {
		}
	};

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Each event becomes "channel topic requestId own data". For example, channel "chan5", topic
	 * "noise", id 11, own true and data "40" give "chan5 noise 11 true 40", which is the form the
	 * assertions compare.
	 */
	private final CallbackSubscriber subscriber = (channel, topic, requestId, own, data) -> events
			.add(channel + " " + topic + " " + requestId + " " + own + " " + new String(data));
	/**
	 * JUnit 4 makes a new instance for each test method, so this list and the queue start empty in
	 * every test.
	 */
	private final List<EventClient> clients = new ArrayList<EventClient>();

	/**
	 * Returns the argument typed as passed, so a caller keeps the concrete client type while the
	 * client is registered for teardown.
	 */
	private <C extends EventClient> C client(C client) {
		clients.add(client);
		return client;
	}

	@After
	public void terminate() throws GoFlowException {
		for (EventClient client : clients)
			client.terminate();
	}

	@Test
	public void eventsReachTheirSubscriptionsWithIdAndOwnFlagUntilUnregistered() throws Exception {
		String channel = "chan" + System.nanoTime();
		EventSubscriberClient sub = client(new EventSubscriberClient("SRC_A", URL, APP, USER, PWD));
		// This publisher shares the source "SRC_A" with the subscriber, so its events are expected
		// with own true, while "SRC_B" events arrive with own false.
		EventPublisherClient own = client(new EventPublisherClient("SRC_A", URL, APP, USER, PWD));
		EventPublisherClient other = client(new EventPublisherClient("SRC_B", URL, APP, USER, PWD));
		sub.registerSubscriber(channel, "noise", subscriber);
		own.publishEvent(11, channel, "noise", "40".getBytes(), published);
		// The channel differs from the subscribed one, so this event must never be queued, and the
		// next string polled must be the one for id 13.
		other.publishEvent(12, channel + "x", "noise", "41".getBytes(), published);
		other.publishEvent(13, channel, "noise", "42".getBytes(), published);
		// The two assertions expect id 11 to arrive before id 13, even though the two events come
		// from different publishers.
		assertEquals(channel + " noise 11 true 40", events.poll(5, TimeUnit.SECONDS));
		assertEquals(channel + " noise 13 false 42", events.poll(5, TimeUnit.SECONDS));
		sub.unregisterSubscriber(channel, "noise");
		own.publishEvent(14, channel, "noise", "43".getBytes(), published);
		// One second is enough here because the test passes only if nothing arrives within that
		// wait.
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aStarTopicTakesEveryTopicOfTheChannel() throws Exception {
		String channel = "chan" + System.nanoTime();
		EventSubscriberClient sub = client(new EventSubscriberClient("SRC_A", URL, APP, USER, PWD));
		EventPublisherClient pub = client(new EventPublisherClient("SRC_B", URL, APP, USER, PWD));
		// "*" subscribes to every topic of the channel, so both "noiseRequest" and "noiseResponse"
		// are expected, in publication order.
		sub.registerSubscriber(channel, "*", subscriber);
		pub.publishEvent(21, channel, "noiseRequest", "a".getBytes(), published);
		pub.publishEvent(22, channel, "noiseResponse", "b".getBytes(), published);
		assertEquals(channel + " noiseRequest 21 false a", events.poll(5, TimeUnit.SECONDS));
		assertEquals(channel + " noiseResponse 22 false b", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aRefusedLoginIs605AndAnInvalidIdIs400() {
		// Each row holds appId, userId, password and the expected error code. A wrong password and
		// an unknown user both give 605, and the appId "ab" gives 400.
		String[][] calls = { { APP, USER, "not" + PWD, "605" }, { APP, "nobody" + System.nanoTime(), PWD, "605" }, { "ab", USER, PWD, "400" } };
		for (String[] call : calls)
			try {
				// The constructor itself is expected to log in and throw. Reaching fail means no
				// GoFlowException was raised.
				new ServerManagerClient(URL, call[0], call[1], call[2]);
				fail("no GoFlowException " + call[3]);
			} catch (GoFlowException e) {
				assertEquals(Integer.parseInt(call[3]), e.getCode());
			}
		try {
			// A user id containing a space is expected to make the constructor throw with code
			// 400. If it throws, client(...) never receives the object, so nothing is added for
			// teardown.
			client(new EventSubscriberClient("SRC_A", URL, APP, "bad user", PWD));
			fail("no GoFlowException 400");
		} catch (GoFlowException e) {
			assertEquals(400, e.getCode());
		}
	}
}
