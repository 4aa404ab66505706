/*
 * Checks the local parts the jobs build on, each without a broker. The pending-entry database
 * keeps entries and lists them by age. The data JSON drops statics and transients but keeps
 * CLASS_VERSION. The connectivity receiver notifies only registered listeners. The incentive count
 * survives a new manager.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dalrebex.crowdsource.storage.CSDatabase;
import com.dalrebex.example.GoFlowExample.Street;
import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveException;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.lang.reflect.Modifier;

/**
 * The rules the jobs rest on: the pending entries' database, the JSON of the data, the network
 * state, the incentive count.
 */
public class CoreRulesTest extends GoFlowTestBase {

	@Test
	public void databaseAddsGetsDeletesAndTellsTheOlderIds() throws Exception {
		CSDatabase db = new CSDatabase(app);
		db.open();
		db.addEntry("1", "street1", "noiseResponse", "{\"a\":1}");
		// The 5 ms sleeps on both sides make entry 1's time fall strictly before between and entry
		// 2's after it, so only "1" is older than between.
		Thread.sleep(5);
		long between = System.currentTimeMillis();
		Thread.sleep(5);
		db.addEntry("2", "street2", "noiseResponse", "{\"a\":2}");

		CSEntry entry = db.getEntry("1");
		assertEquals("1 street1 noiseResponse {\"a\":1}",
				entry.getUid() + " " + entry.getChannel() + " " + entry.getTopic() + " " + entry.getContent());
		assertArrayEquals(new String[] { "1" }, db.getOlderIDs(between));
		// The +1 ms bound also covers an entry stamped in the current millisecond.
		assertArrayEquals(new String[] { "1", "2" }, db.getOlderIDs(System.currentTimeMillis() + 1));
		db.delEntry("1");
		assertNull(db.getEntry("1"));
		assertArrayEquals(new String[] { "2" }, db.getOlderIDs(System.currentTimeMillis() + 1));
		db.close();
	}

	/**
	 * One field of each kind: the CLASS_VERSION static that must appear, another static and a
	 * transient that must not, and a plain field that must appear.
	 */
	public static class Versioned {
		public static Integer CLASS_VERSION = 3;
		static String cache = "not sent";
		transient String local = "not sent";
		String id = "a";
	}

	@Test
	public void theDataJsonKeepsClassVersionButNoOtherStatic() {
		// excludeFieldsWithModifiers replaces Gson's default of skipping static and transient
		// fields, so with only TRANSIENT given, GoFlowExclusionStrategy alone must drop statics
		// and keep CLASS_VERSION.
		String json = new GsonBuilder().addSerializationExclusionStrategy(new GoFlowExclusionStrategy())
				.excludeFieldsWithModifiers(Modifier.TRANSIENT).create().toJson(new Versioned());
		assertTrue(json, json.contains("\"CLASS_VERSION\":3") && json.contains("\"id\":\"a\""));
		assertFalse(json, json.contains("not sent"));
		// Street serialises to nothing but its CLASS_VERSION, which must be 1; the request test
		// restores that value after changing it.
		assertEquals("{\"CLASS_VERSION\":1}", new GsonBuilder().addSerializationExclusionStrategy(new GoFlowExclusionStrategy())
				.excludeFieldsWithModifiers(Modifier.TRANSIENT).create().toJson(new Street()));
	}

	@Test
	public void theReceiverTellsItsListenersOfTheNetwork() {
		NetworkStateReceiver receiver = new NetworkStateReceiver();
		NetworkStateReceiver.NetworkStateReceiverListener listener = new NetworkStateReceiver.NetworkStateReceiverListener() {
			public void networkAvailable() {
				events.add("available");
			}

			public void networkUnavailable() {
				events.add("unavailable");
			}
		};
		receiver.addListener(listener);
		// network() sends CONNECTIVITY_ACTION broadcasts, which reach the receiver once it is
		// registered.
		app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		network(true);
		network(false);
		// Once the listener is removed, the third broadcast adds nothing, leaving exactly two
		// events.
		receiver.removeListener(listener);
		network(true);
		assertArrayEquals(new Object[] { "available", "unavailable" }, events.toArray());
	}

	@Test
	public void theIncentiveCountGoesOnOnTheDevice() throws Exception {
		FunIncentiveManager first = new FunIncentiveManager(app);
		first.initialize(callback.getIncentiveCallback());
		first.newCrowdsourcingInfo();
		first.newCrowdsourcingInfo();
		FunIncentiveManager next = new FunIncentiveManager(app);
		next.initialize(callback.getIncentiveCallback());
		// The second manager's first contribution is 3, so the count of 2 is kept on the device,
		// not in the manager object.
		next.newCrowdsourcingInfo();
		assertArrayEquals(new Object[] { "contributions 1", "contributions 2", "contributions 3" }, events.toArray());
		try {
			// A null callback must be refused with an IncentiveException.
			next.initialize(null);
			fail("no IncentiveException");
		} catch (IncentiveException e) {
		}
	}
}
