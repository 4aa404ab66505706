package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalrebex.example.GoFlowExample.Noise;
import com.dalrebex.incentive.core.IncentiveCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, as in the README's example: the application context, a manager callback that
 * records what it is told, the connectivity broadcasts. Each test is a new process: the manager
 * opens its database again, and is terminated after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GoFlowTestBase {

	protected final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	protected Application app;
	protected final GoFlowInterface goFlow = GoFlowFactory.getSingleton();

	protected final GoFlowManagerCallback callback = new GoFlowManagerCallback() {
		public void crowdsourcingEnabled() {
			events.add("enabled");
		}

		public void crowdsourcingDisabled() {
			events.add("disabled");
		}

		public void crowdsourcingNetworkPending() {
			events.add("pending");
		}

		public IncentiveCallback getIncentiveCallback() {
			return count -> events.add("contributions " + count);
		}
	};

	protected final GoFlowPushCallback<Noise> pushCallback = new GoFlowPushCallback<Noise>() {
		public void successPush(long requestId) {
			events.add("success " + requestId);
		}

		public void failedPush(long requestId) {
			events.add("failed " + requestId);
		}

		public void delayedPush(long requestId) {
			events.add("delayed " + requestId);
		}
	};

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		if (GoFlowManager.getSingleton().entryDB != null)
			GoFlowManager.getSingleton().entryDB.close();
		GoFlowManager.getSingleton().persistencyDB = null;
	}

	/** initialises with Incentives.FUN, waits for the connection and reports the network up */
	protected void start() throws Exception {
		assertTrue(goFlow.initCrowdsourcing(new Object[] { app, callback, Incentives.FUN }, true));
		await("enabled");
		network(true);
	}

	@After
	public void terminate() throws Exception {
		if (!GoFlowManagerCore.isInit)
			return;
		while (GoFlowManager.getSingleton().isFlushOngoing)
			Thread.sleep(10);
		goFlow.terminateCrowdsourcing();
		awaitDisabled();
	}

	/**
	 * Waits for crowdsourcingDisabled, then for the clients to be cleared and the receiver
	 * unregistered, which come after it.
	 */
	protected void awaitDisabled() throws InterruptedException {
		await("disabled");
		while (GoFlowManager.getSingleton().srvClient != null)
			Thread.sleep(10);
		Thread.sleep(100);
	}

	protected void network(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the next event that starts with what, skipping others; fails after 20 s without */
	protected String await(String what) throws InterruptedException {
		for (String event; (event = events.poll(20, TimeUnit.SECONDS)) != null;)
			if (event.startsWith(what))
				return event;
		fail("no event " + what);
		return null;
	}

	protected interface Call {
		void run() throws GoFlowException;
	}

	/** fails unless the call throws a GoFlowException with the code */
	protected static GoFlowException expect(int code, Call call) {
		try {
			call.run();
		} catch (GoFlowException e) {
			assertEquals(code, e.getCode());
			return e;
		}
		throw new AssertionError("no GoFlowException " + code);
	}

	/** a location id of its own for each test */
	protected static String street() {
		return "street" + System.nanoTime();
	}
}
