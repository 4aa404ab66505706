/*
 * Covers the manager's life cycle against a live broker and server. It checks init arguments,
 * missing properties, terminate racing a flush, disconnect and connect, credential changes,
 * waiting on the network, and device info. Most tests start through the base class and wait for
 * its callback events, which are enabled, disabled and pending.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.dalrebex.example.GoFlowExample.Noise;
import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.platform.PlatformInfo;
import com.dalrebex.revent.client.EventClient;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class GoFlowManagerTest extends GoFlowTestBase {

	@Test
	public void initCrowdsourcingWithAndWithoutIncentive() throws Exception {
		start();
		assertTrue(goFlow.getIncentiveManager() instanceof FunIncentiveManager);
		terminate();
		// The two-element form, without the incentive element, still initialises and reports
		// enabled.
		assertTrue(goFlow.initCrowdsourcing(new Object[] { app, callback }, true));
		await("enabled");
	}

	@Test
	public void initCrowdsourcingRefusesBadArgumentsAndThenStillStarts() throws Exception {
		// Null, empty or one-element arguments and a null fourth element give 400, while a third
		// element that is not an Incentives value gives 604, whether it is 99 or the text "FUN".
		expect(400, () -> goFlow.initCrowdsourcing(null, true));
		expect(400, () -> goFlow.initCrowdsourcing(new Object[0], true));
		expect(400, () -> goFlow.initCrowdsourcing(new Object[] { app }, true));
		expect(400, () -> goFlow.initCrowdsourcing(new Object[] { app, callback, Incentives.FUN, null }, true));
		expect(604, () -> goFlow.initCrowdsourcing(new Object[] { app, callback, 99 }, true));
		expect(604, () -> goFlow.initCrowdsourcing(new Object[] { app, callback, "FUN" }, true));
		// The refused calls must leave nothing that stops a normal start.
		start();
	}

	@Test
	public void initCrowdsourcingWithoutPropertiesIsDisabledAndCanBeRetried() throws Exception {
		// Serving the system's assets in place of the app's hides the properties, so init returns
		// false and reports disabled, and a later start still works.
		ContextWrapper withoutProperties = new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets();
			}
		};
		assertFalse(goFlow.initCrowdsourcing(new Object[] { withoutProperties, callback }, true));
		awaitDisabled();
		start();
	}

	@Test
	public void terminateDisablesAndDataCallsThen620() throws Exception {
		start();
		assertTrue(goFlow.terminateCrowdsourcing());
		awaitDisabled();
		// Once terminated, data calls fail with 620.
		expect(620, () -> goFlow.getMonitoredData(street(), Noise.class));
	}

	@Test
	public void anInitReleasesATerminateThatWaitsForAFlush() throws Exception {
		CountDownLatch flushing = new CountDownLatch(1), release = new CountDownLatch(1);
		// Its getOlderIDs signals through flushing that a flush has begun, then blocks on release,
		// holding the flush open.
		GoFlowManager.getSingleton().persistencyDB = new GoFlowPersistency() {
			public void addEntry(String id, String channel, String topic, String content) {
			}

			public void delEntry(String id) {
			}

			public String[] getOlderIDs(long time) {
				flushing.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return null;
			}

			public CSEntry getEntry(String id) {
				return null;
			}
		};
		try {
			start();
			assertTrue(flushing.await(5, TimeUnit.SECONDS));
			FutureTask<Boolean> terminate = new FutureTask<Boolean>(goFlow::terminateCrowdsourcing);
			new Thread(terminate).start();
			// Polls until terminate is blocked waiting for the held flush.
			while (!GoFlowManager.getSingleton().terminateWaiting)
				Thread.sleep(10);
			FutureTask<Boolean> init = new FutureTask<Boolean>(() -> goFlow.initCrowdsourcing(new Object[] { app, callback }, true));
			new Thread(init).start();
			// The init must complete within 5 s while the flush is still held, and the waiting
			// terminate must then return true as well.
			assertTrue(init.get(5, TimeUnit.SECONDS));
			assertTrue(terminate.get(5, TimeUnit.SECONDS));
		} finally {
			// Releases the blocked flush even when an assertion fails, so the thread is not left
			// stuck.
			release.countDown();
		}
	}

	@Test
	public void disconnectAndConnect() throws Exception {
		start();
		goFlow.disconnect();
		awaitDisabled();
		// Disconnect clears the sender client; connect creates both clients again.
		assertNull(goFlow.getSenderClient());
		goFlow.connect();
		await("enabled");
		assertNotNull(goFlow.getSenderClient());
		assertNotNull(goFlow.getReceiverClient());

		// an attempt that fails after the connect is retried
		String appId = EventClient.appId, user = EventClient.user, pwd = EventClient.pwd;
		// A wrong password makes the connection attempt fail, which is reported as pending.
		goFlow.setUserCredentials(appId, user, "not" + pwd);
		assertEquals("pending", events.poll(5, TimeUnit.SECONDS));
		goFlow.setUserCredentials(appId, user, pwd);
		await("enabled");
		Thread.sleep(2500); // the retries end with a successful connection too
	}

	@Test
	public void setUserCredentialsRefusesInvalidIdsAndReconnectsAsTheNewUser() throws Exception {
		start();
		String appId = EventClient.appId, user = "user" + System.nanoTime();
		// An invalid app id, an invalid user id and an empty password each give 400.
		for (String[] invalid : new String[][] { { "bad app!", user, "pwd" }, { appId, "bad user!", "pwd" }, { appId, user, "" } })
			expect(400, () -> goFlow.setUserCredentials(invalid[0], invalid[1], invalid[2]));
		assertEquals(200, goFlow.registerUser(user, "someone@example.org", "secret" + user));
		// The user must be registered and added to the app before it can connect.
		goFlow.applicationAddUser(user);
		goFlow.setUserCredentials(appId, user, "secret" + user);
		await("enabled");
		// The static EventClient.user now names the new user.
		assertEquals(user, EventClient.user);
	}

	@Test
	public void waitsForTheNetworkAndReconnectsWhenItReturns() throws Exception {
		start();
		String appId = EventClient.appId, user = EventClient.user, pwd = EventClient.pwd;
		network(false);
		assertFalse(goFlow.hasNetworkConnectivity());
		Thread waiting = new Thread(goFlow::waitNetworkConnectivity);
		waiting.start();

		goFlow.setUserCredentials(appId, user, "not" + pwd); // this attempt fails
		// While the network is down the failed attempt is not retried, and waitNetworkConnectivity
		// keeps blocking.
		assertNull("no retry while the network is down", events.poll(1, TimeUnit.SECONDS));
		assertTrue(waiting.isAlive());

		network(true);
		// When the network returns, the retry reports pending and the waiting thread ends within 5
		// s.
		assertEquals("pending", events.poll(5, TimeUnit.SECONDS));
		waiting.join(5000);
		assertFalse(waiting.isAlive());
		assertTrue(goFlow.hasNetworkConnectivity());

		goFlow.setUserCredentials(appId, user, pwd);
		await("enabled");
		Thread.sleep(2500); // the retries end with a successful connection too
	}

	@Test
	public void deviceInfoComesFromTheDevice() throws Exception {
		start();
		assertEquals(Build.MANUFACTURER, goFlow.getDeviceInfo().getDeviceMaker());
		assertEquals(Build.MODEL, goFlow.getDeviceInfo().getDeviceModel());
		assertTrue(goFlow.getDeviceInfo().getDeviceOS().contains(Build.VERSION.RELEASE));
		// A fresh PlatformInfo gives the same UID, so the UID is stable across instances.
		assertEquals(new PlatformInfo(app).getDeviceUID(), goFlow.getDeviceInfo().getDeviceUID());
	}
}
