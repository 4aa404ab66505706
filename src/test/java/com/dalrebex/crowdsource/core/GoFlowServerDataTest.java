/*
 * Reads pushed items back from the server: latest, fresh, in date ranges, asynchronously, as JSON
 * dumps with and without filters, and through GoFlowServerTask. pushTwo stores two values on a new
 * street and waits until the server has both. The asynchronous answers come on the main looper,
 * which awaitServer runs by hand.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.example.GoFlowExample.Noise;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.Date;
import java.util.Vector;

public class GoFlowServerDataTest extends GoFlowTestBase {

	/**
	 * Both are set by pushTwo; before lies 1 ms before the first push, so both items fall in any
	 * range that starts there.
	 */
	private String street;
	private long before;

	/** pushes 42 then 57 dB and waits until the server has both */
	private void pushTwo() throws Exception {
		start();
		street = street();
		before = System.currentTimeMillis() - 1;
		GoFlowPushTask<Noise> push = new GoFlowPushTask<Noise>(street, Noise.class, pushCallback);
		push.sendData(new Noise(street, 42));
		await("success");
		push.sendData(new Noise(street, 57));
		await("success");
		// Polls up to 5 s until both items are readable within the last 3600 s.
		for (int i = 0; i < 100 && goFlow.getMonitoredData(street, false, 3600, Noise.class).length < 2; i++)
			Thread.sleep(50);
	}

	private static int decibels(Object noise) {
		return ((Noise) noise).getCrowdSourcedValue().decibels;
	}

	/** the size of the dump at the URL */
	private static int dumpSize(String url) throws Exception {
		// A dump is given as a URL; its body is a JSON array with one element per item.
		try (InputStream in = new URL(url).openStream()) {
			return JsonParser.parseString(new String(in.readAllBytes())).getAsJsonArray().size();
		}
	}

	/** the server callback's answer, which comes on the main looper */
	private String awaitServer() throws InterruptedException {
		// Stale events are cleared, then the main looper is run by hand for up to 200 × 50 ms = 10
		// s, since the callback is posted there; returns null if none came.
		events.clear();
		for (int i = 0; i < 200 && events.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return events.poll();
	}

	private final GoFlowServerCallback<Noise> serverCallback = new GoFlowServerCallback<Noise>() {
		public void successServer(Object[] data) {
			// Records the count and the last item's decibels, e.g. "server 2 57" for both pushes.
			events.add("server " + data.length + " " + decibels(data[data.length - 1]));
		}

		public void failedServer() {
			events.add("server failed");
		}
	};

	@Test
	public void monitoredDataLatestFreshDatedAndAsync() throws Exception {
		pushTwo();
		// Without a range only the latest item, 57, is returned.
		Object[] latest = goFlow.getMonitoredData(street, Noise.class);
		assertEquals(1, latest.length);
		assertEquals(57, decibels(latest[0]));
		assertEquals(2, goFlow.getMonitoredData(street, true, 3600, Noise.class).length);
		GoFlowManager manager = GoFlowManager.getSingleton();
		assertEquals(2, manager.getMonitoredData(street, true, new Date(before), new Date(), Noise.class).length);
		// The range from epoch to before ends ahead of both pushes, so it is empty.
		assertEquals(0, manager.getMonitoredData(street, false, new Date(0), new Date(before), Noise.class).length);
		goFlow.getMonitoredDataAsync(street, Noise.class, serverCallback);
		assertEquals("server 1 57", awaitServer());
	}

	@Test
	public void dataDumps() throws Exception {
		pushTwo();
		assertEquals(2, dumpSize(goFlow.getCSDataDumpSync(street, false, 3600, Noise.class)));
		assertEquals(2, dumpSize(goFlow.getCSDataDumpSync(street, true, before, System.currentTimeMillis(), Noise.class)));
		assertEquals(0, dumpSize(goFlow.getCSDataDumpSync(street, false, 0, before, Noise.class)));
		String from = Instant.ofEpochMilli(before).toString(), to = Instant.now().toString();
		assertEquals(2, dumpSize(goFlow.getCSDataDumpSync(street, false, from, to, Noise.class)));
		Vector<FilterOp> filters = new Vector<FilterOp>();
		// Only the 57 dB item passes decibels > 50.
		filters.add(new FilterOp("crowdSourcedValue.decibels", ">", "50"));
		assertEquals(1, dumpSize(goFlow.getCSDataDumpSync(street, false, from, to, filters, Noise.class)));
		// The async dump call also returns a URL, which is read at once.
		assertEquals(2, dumpSize(goFlow.getCSDataDumpAsync(street, false, from, to, Noise.class, serverCallback)));
	}

	@Test
	public void serverTaskExecuteAndExecuteAsync() throws Exception {
		pushTwo();
		GoFlowServerTask<Noise> task = new GoFlowServerTask<Noise>(Noise.class, street, 3600) {
		};
		// execute returns both items in the last hour; executeAsync reports the same through the
		// callback.
		assertEquals(2, task.execute().length);
		task.executeAsync(serverCallback);
		assertEquals("server 2 57", awaitServer());
	}
}
