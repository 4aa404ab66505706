/*
 * Checks GoFlowPushTask with the live broker. Each sendData returns a request id that comes back
 * in a success, delayed or failed event. Other tests cover contributions counted per item, order
 * kept, delay when the network or sender client is missing, and argument checks. Buffered items go
 * with the next send, and pending database entries are published and deleted on reconnect.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.example.GoFlowExample.Noise;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoFlowPushTaskTest extends GoFlowTestBase {

	@Test
	public void sentDataIsPublishedAndCounted() throws Exception {
		start();
		String street = street();
		GoFlowPushTask<Noise> push = new GoFlowPushTask<Noise>(street, Noise.class, pushCallback);
		assertEquals("success " + push.sendData(new Noise(street, 40)), await("success"));
		// The event "contributions 7" splits to 7, the count after the first item; round n must
		// then report 7 + n.
		int count = Integer.parseInt(await("contributions").split(" ")[1]);
		// each next item goes as soon as the count for the last one arrives
		for (int round = 1; round <= 40; round++) {
			assertEquals("success " + push.sendData(new Noise(street, 40 + round)), await("success"));
			assertEquals("contributions " + (count + round), await("contributions"));
		}
	}

	@Test
	public void quickSendsComeBackInTheOrderSent() throws Exception {
		start();
		String street = street();
		GoFlowPushTask<Noise> push = new GoFlowPushTask<Noise>(street, Noise.class, pushCallback);
		List<String> sent = new ArrayList<String>(), pushed = new ArrayList<String>();
		for (int i = 0; i < 20; i++)
			sent.add("success " + push.sendData(new Noise(street, 20 + i)));
		// Collects one success per send; comparing the lists checks that the ids arrive in the
		// order sent.
		while (pushed.size() < sent.size())
			pushed.add(await("success"));
		assertEquals(sent, pushed);
	}

	@Test
	public void withoutNetworkThePushIsDelayedUntilItReturns() throws Exception {
		start();
		// With the network down the push is reported delayed under the same id, then succeeds once
		// it returns.
		network(false);
		String street = street();
		long id = new GoFlowPushTask<Noise>(street, Noise.class, pushCallback).sendData(new Noise(street, 50));
		assertEquals("delayed " + id, events.poll(5, TimeUnit.SECONDS));
		network(true);
		assertEquals("success " + id, await("success"));
	}

	@Test
	public void aPublishWithoutASenderClientIsDelayedAndRetriedOnceItIsBack() throws Exception {
		start();
		// Without a sender client the push is delayed and is sent after connect creates one.
		goFlow.disconnect();
		awaitDisabled();
		String street = street();
		long id = new GoFlowPushTask<Noise>(street, Noise.class, pushCallback).sendData(new Noise(street, 65));
		assertEquals("delayed " + id, await("delayed"));
		goFlow.connect();
		await("enabled");
		assertEquals("success " + id, await("success"));
	}

	@Test
	public void withoutSetRetryAFailedPublishIsReported() throws Exception {
		start();
		String street = street();
		// With CLEAR_CACHE in place of a retry, a push after terminate is reported failed, not
		// delayed.
		GoFlowPushTask<Noise> push = new GoFlowPushTask<Noise>(street, Noise.class, GoFlowPushTask.CLEAR_CACHE, pushCallback);
		push.terminate(); // closes the sender client
		assertEquals("failed " + push.sendData(new Noise(street, 60)), await("failed"));
	}

	@Test
	public void invalidParametersAndDataAre400() throws Exception {
		start();
		String street = street();
		Object[][] tasks = { { null, Noise.class, pushCallback, "Invalid location ID" }, { street, null, pushCallback, "Invalid CS class" },
				{ street, GoFlowData.class, pushCallback, "Invalid CS class" },
				{ street, Noise.class, null, "Invalid callback" } };
		// Each row holds a location, class and callback plus the expected message; GoFlowData
		// itself is refused as a class.
		for (Object[] task : tasks)
			assertEquals(task[3], expect(400,
					() -> new GoFlowPushTask<Noise>((String) task[0], (Class<Noise>) task[1], (GoFlowPushCallback<Noise>) task[2])).getMessage());
		GoFlowPushTask<Noise> push = new GoFlowPushTask<Noise>(street, Noise.class, pushCallback);
		Noise withoutValue = new Noise(street, 0);
		withoutValue.setCrowdSourcedValue(null);
		// Refused with 400: no item, an empty item, an item without a value, and an item for
		// another street.
		for (Noise invalid : new Noise[] { null, new Noise(), withoutValue, new Noise(street(), 1) })
			expect(400, () -> push.sendData(invalid));
	}

	@Test
	public void bufferedDataGoesWithTheNextSend() throws Exception {
		start();
		String street = street();
		GoFlowPushTask<Noise> push = new GoFlowPushTask<Noise>(street, Noise.class, pushCallback);
		// bufferData returns an id but sends nothing, so no event comes within 1 s.
		long buffered = push.bufferData(new Noise(street, 70));
		assertNull(events.poll(1, TimeUnit.SECONDS));
		long sent = push.sendData(new Noise(street, 71));
		// The buffered item's success arrives before that of the send that carried it.
		assertEquals("success " + buffered, await("success"));
		assertEquals("success " + sent, await("success"));
	}

	@Test
	public void pendingEntriesArePublishedOnTheNextConnectionAndDeleted() throws Exception {
		start();
		String street = street(), id = String.valueOf(System.nanoTime());
		Noise noise = new Noise(street, 80);
		noise.setUID();
		// Same Gson setup as the data JSON check, giving the form a pending entry is stored in.
		String json = new GsonBuilder().addSerializationExclusionStrategy(new GoFlowExclusionStrategy())
				.excludeFieldsWithModifiers(Modifier.TRANSIENT).create().toJson(noise);
		// The topic is the class id plus "Response", the form answers are published under.
		goFlow.pendingDataSend(id, street, noise.getClassId() + "Response", json);
		goFlow.disconnect();
		awaitDisabled();
		goFlow.connect();
		await("enabled");
		// Waits up to 100 × 50 ms = 5 s for the reconnect to publish and delete the entry.
		for (int i = 0; i < 100 && GoFlowManager.getSingleton().entryDB.getEntry(id) != null; i++)
			Thread.sleep(50);
		assertNull(GoFlowManager.getSingleton().entryDB.getEntry(id));
		// Gives the server half a second to store the item, so that the latest value read back is
		// 80.
		Thread.sleep(500);
		assertEquals(80, ((Noise) goFlow.getMonitoredData(street, Noise.class)[0]).getCrowdSourcedValue().decibels);
	}
}
