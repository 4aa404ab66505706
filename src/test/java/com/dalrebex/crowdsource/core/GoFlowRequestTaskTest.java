/*
 * Runs request tasks in pairs on one street: an answerer that listens for requests and an asker
 * that listens for data. Each callback call is recorded with the task's name. The tests check
 * delivery until listening stops, rejection of answers with another class version or an
 * undecodable value, and a request that works after the sender client returns.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrebex.example.GoFlowExample.Noise;
import com.dalrebex.example.GoFlowExample.NoiseRequest;
import com.dalrebex.example.GoFlowExample.Street;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoFlowRequestTaskTest extends GoFlowTestBase {

	/**
	 * Every callback call is queued as "<name> …", so events of two tasks on one street can be
	 * told apart.
	 */
	private GoFlowRequestTask<Noise, NoiseRequest> task(String street, String name) {
		return new GoFlowRequestTask<Noise, NoiseRequest>(Noise.class, new NoiseRequest(street), new GoFlowRequestCallback<Noise, NoiseRequest>() {
			public void updatePull(List<Noise> items, boolean self) {
				events.add(name + " data " + items.get(0).getCrowdSourcedValue().decibels + " " + self);
			}

			public void failedPull() {
				events.add(name + " failed");
			}

			public void receiveRequest(NoiseRequest request, boolean self) {
				events.add(name + " request " + request.getLocationId() + " " + self);
			}

			public void invalidVersion(boolean validLocation, boolean validValue) {
				events.add(name + " invalid " + validLocation + " " + validValue);
			}
		});
	}

	@Test
	public void requestsAndAnswersReachTheListenersUntilTheyStop() throws Exception {
		start();
		String street = street();
		GoFlowRequestTask<Noise, NoiseRequest> answerer = task(street, "answerer"), asker = task(street, "asker");
		answerer.startListeningForRequests();
		asker.startListeningForData();
		// The half-second pause gives the new subscriptions time to be bound before anything is
		// published.
		Thread.sleep(500);
		asker.sendRequest();
		// Both tasks run in this one process, so the request is flagged as its own, self true.
		assertEquals("answerer request " + street + " true", events.poll(5, TimeUnit.SECONDS));
		new GoFlowPushTask<Noise>(street, Noise.class, pushCallback).sendData(new Noise(street, 90));
		assertEquals("asker data 90 true", await("asker"));

		// After stopping, neither task may record anything for the request or for the push, whose
		// success confirms it was sent.
		answerer.stopListeningForRequests();
		asker.stopListeningForData();
		Thread.sleep(500);
		asker.sendRequest();
		new GoFlowPushTask<Noise>(street, Noise.class, pushCallback).sendData(new Noise(street, 91));
		await("success");
		Thread.sleep(1000);
		assertTrue(events.toString(), events.stream().noneMatch(event -> event.startsWith("asker") || event.startsWith("answerer")));
	}

	@Test
	public void anAnswerOfAnotherClassVersionIsInvalid() throws Exception {
		start();
		String street = street();
		GoFlowRequestTask<Noise, NoiseRequest> asker = task(street, "asker");
		asker.startListeningForData();
		Thread.sleep(500);
		// Changing the static version makes the published answer carry version 2, reported as
		// invalid location and valid value; finally restores 1, which other tests expect.
		Street.CLASS_VERSION = 2;
		try {
			new GoFlowPushTask<Noise>(street, Noise.class, pushCallback).sendData(new Noise(street, 95));
			assertEquals("asker invalid false true", await("asker"));
		} finally {
			Street.CLASS_VERSION = 1;
		}
		// an answer whose value does not decode
		goFlow.getSenderClient().publishEvent(System.currentTimeMillis(), street, new Noise().getClassId() + "Response",
				"{\"crowdSourcedValue\":{\"decibels\":\"loud\"}}".getBytes(), asker);
		// The hand-published answer's decibels is text, so decoding fails and the asker reports a
		// failed pull.
		assertEquals("asker failed", await("asker"));
	}

	@Test
	public void aRequestWhosePublisherDidNotStartGoesOutWithTheNextSend() throws Exception {
		start();
		String street = street();
		GoFlowRequestTask<Noise, NoiseRequest> answerer = task(street, "answerer"), asker = task(street, "asker");
		// With the sender client terminated the request fails; disconnect and connect create a new
		// client, and the next request reaches the answerer.
		goFlow.getSenderClient().terminate();
		asker.sendRequest();
		assertEquals("asker failed", events.poll(5, TimeUnit.SECONDS));
		goFlow.disconnect();
		awaitDisabled();
		goFlow.connect();
		await("enabled");
		answerer.startListeningForRequests();
		Thread.sleep(500);
		asker.sendRequest();
		assertEquals("answerer request " + street + " true", await("answerer"));
	}
}
