/*
 * Runs the library end to end under Robolectric: it starts crowdsourcing, reports a connected
 * Wi-Fi network, pushes two noise readings, lets one request task answer another's request by
 * pushing a third, then reads the stored data and a dump before terminating. The manager, push and
 * request callbacks add strings to one shared queue, and step blocks until the awaited string
 * arrives, so each phase starts only after the previous one's callback has fired.
 */
package com.dalrebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowInterface;
import com.dalrebex.crowdsource.core.GoFlowManagerCallback;
import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;
import com.dalrebex.crowdsource.core.GoFlowRequestCallback;
import com.dalrebex.crowdsource.core.GoFlowRequestTask;
import com.dalrebex.crowdsource.core.Incentives;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowRequest;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.incentive.core.IncentiveCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: what an app does with the library, here with Robolectric as the app's
 * host, against RabbitMQ and the GoFlow server stand-in. It crowd-sources street noise levels and
 * prints what comes back at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class GoFlowExample {

	/** the location of a noise level */
	public static class Street implements GoFlowLocation {
		/**
		 * Public, static and not final, as GoFlowLocation asks; GoFlowExclusionStrategy keeps this
		 * one static field in the JSON.
		 */
		public static Integer CLASS_VERSION = 1;
		String id;

		/**
		 * GoFlowLocation asks for a public no-argument constructor.
		 */
		public Street() {
		}

		public Street(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			// The id is the channel the datum travels on.
			return id;
		}
	}

	/** the value */
	public static class Level implements GoFlowValue {
		public static Integer CLASS_VERSION = 1;
		public int decibels;
	}

	/** the crowd-sourced datum */
	public static class Noise extends GoFlowData<Street, Level> {
		public Noise() {
		}

		/**
		 * The value object must be set before decibels is written, or getCrowdSourcedValue returns
		 * null and the next line fails.
		 */
		public Noise(String street, int decibels) {
			setCrowdSourcedLocation(new Street(street));
			setCrowdSourcedValue(new Level());
			getCrowdSourcedValue().decibels = decibels;
		}
	}

	/** a request for the noise level of a street */
	public static class NoiseRequest extends GoFlowRequest {
		String street;

		/**
		 * GoFlowRequest asks for a public no-argument constructor.
		 */
		public NoiseRequest() {
		}

		public NoiseRequest(String street) {
			this.street = street;
		}

		/**
		 * The street is the channel the request is sent on, so asker and answerer meet only when
		 * they name the same street.
		 */
		@Override
		public String getLocationId() {
			return street;
		}
	}

	/**
	 * Callbacks add to it from other threads while step takes from it; the unbounded blocking
	 * queue lets both sides proceed without extra locking.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/** prints the events until the one that starts with what, which must come */
	private void step(String what) throws InterruptedException {
		// Reads at most 10 events, each waited for up to 30 s, printing and dropping the ones that
		// do not match; with left at 10, the tenth read takes --left to 0 and ends the loop.
		String event;
		int left = 10;
		do {
			event = events.poll(30, TimeUnit.SECONDS);
			System.out.println(what + ": " + event);
		} while (event != null && !event.startsWith(what) && --left > 0);
		// Reached on a timeout (null) or after 10 events without a match.
		if (event == null || !event.startsWith(what))
			throw new AssertionError("no " + what);
	}

	@Test
	public void crowdsourceNoise() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GoFlowInterface goFlow = GoFlowFactory.getSingleton();
		// Context array: the application, the manager callback and the incentive type.
		goFlow.initCrowdsourcing(new Object[] { app, new GoFlowManagerCallback() {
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
				// Incentives.FUN gives this callback to FunIncentiveManager, which calls it with
				// the running count after each published datum.
				return count -> System.out.println("contributions so far: " + count);
			}
		}, Incentives.FUN }, true);
		// Network setup waits until crowdsourcing is enabled.
		step("enabled");

		// the host tells of its network
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// The shadow makes getActiveNetworkInfo report a connected Wi-Fi network, which is what
		// NetworkStateReceiver checks.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so it must be idled before
		// hasNetworkConnectivity can reflect it.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("network: " + goFlow.hasNetworkConnectivity());

		// A time-stamped street gives each run a channel of its own, so stored data of earlier
		// runs does not mix in.
		String street = "street" + System.currentTimeMillis();
		GoFlowPushTask<Noise> push = new GoFlowPushTask<Noise>(street, Noise.class, new GoFlowPushCallback<Noise>() {
			public void successPush(long requestId) {
				events.add("pushed " + requestId);
			}

			public void failedPush(long requestId) {
				events.add("failed " + requestId);
			}

			public void delayedPush(long requestId) {
				events.add("delayed " + requestId);
			}
		});
		push.sendData(new Noise(street, 42));
		// Waiting after each push keeps the two readings and their callbacks in order.
		step("pushed");
		push.sendData(new Noise(street, 57));
		step("pushed");

		// one app answers requests for the street's noise by pushing a value, another asks
		GoFlowRequestTask<Noise, NoiseRequest> answerer = new GoFlowRequestTask<Noise, NoiseRequest>(Noise.class,
				new NoiseRequest(street), new Requests() {
					// Answers by pushing a 63 dB reading on the same street; a failure becomes an
					// event instead of an exception on the task's thread.
					public void receiveRequest(NoiseRequest request, boolean self) {
						events.add("request for " + request.getLocationId());
						try {
							push.sendData(new Noise(street, 63));
						} catch (Exception e) {
							events.add("answer failed: " + e);
						}
					}
				});
		GoFlowRequestTask<Noise, NoiseRequest> asker = new GoFlowRequestTask<Noise, NoiseRequest>(Noise.class,
				new NoiseRequest(street), new Requests() {
					public void updatePull(List<Noise> items, boolean self) {
						// Reports the first item's decibels, e.g. "answer 63 dB".
						events.add("answer " + items.get(0).getCrowdSourcedValue().decibels + " dB");
					}
				});
		answerer.startListeningForRequests();
		asker.startListeningForData();
		Thread.sleep(1000); // both subscribe on threads of their own
		asker.sendRequest();
		step("answer");
		// Both listeners stop once the answer is in, before terminating the library.
		answerer.stopListeningForRequests();
		asker.stopListeningForData();

		Thread.sleep(500); // the server takes the last answer from the broker
		// The returned objects are cast to Noise, the class passed in.
		for (Object noise : goFlow.getMonitoredData(street, false, 3600, Noise.class))
			System.out.println("stored: " + ((Noise) noise).getCrowdSourcedValue().decibels + " dB");
		// The dump comes back as a URL, opened and read whole.
		String dump = goFlow.getCSDataDumpSync(street, false, 3600, Noise.class);
		try (InputStream in = new URL(dump).openStream()) {
			System.out.println("dump " + dump + ": " + new String(in.readAllBytes()));
		}

		goFlow.terminateCrowdsourcing();
		// The disabled event confirms that termination finished.
		step("disabled");
	}

	/** a request callback that prints what it is not given to do */
	private class Requests implements GoFlowRequestCallback<Noise, NoiseRequest> {
		/**
		 * Empty so that each task overrides only the method it needs.
		 */
		public void updatePull(List<Noise> items, boolean self) {
		}

		public void failedPull() {
			events.add("pull failed");
		}

		public void receiveRequest(NoiseRequest request, boolean self) {
		}

		/**
		 * Neither "pull failed" nor "invalid version" matches what step waits for, so they are
		 * printed and skipped.
		 */
		public void invalidVersion(boolean validLocation, boolean validValue) {
			events.add("invalid version");
		}
	}
}
