/*
 * Connects an application to a remote event service and holds the local state of that link. init
 * reads settings from the subclass's loadProperties and starts a CSConnectionInit thread. That
 * thread creates or re-credentials four clients (server, app manager, subscriber, publisher) and
 * retries on failure by starting a new thread. On success it starts FlushPendingData, which
 * republishes messages kept in persistencyDB; CSConnectionTerminate stops retries, wakes waiting
 * threads and drops the clients. The management and query methods delegate to those clients, so
 * they depend on a connection thread having created them, and the clients are written by
 * background threads while caller threads read them.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.AppManagerClient;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.EventClient;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public abstract class GoFlowManagerCore implements GoFlowInterface {

	static String Tag = "GoFlow";

	/**
	 * Serves only as a monitor: it guards isFlushOngoing and is notified when a flush ends. Each
	 * lock field here is a separate object created with new Boolean, so the locks never share a
	 * monitor.
	 */
	static Boolean pendingOperation = new Boolean(true);
	/**
	 * Static, so it is shared by every instance in the JVM: once any instance has initialised,
	 * init on another instance returns true at once without reading its own properties.
	 */
	static boolean isInit = false;

	/**
	 * Passed to EventClient.setHeartbeats on each connection attempt unless setHeartbeats has
	 * replaced the value.
	 */
	private static int DEFAULT_HEARTBEATS = 10;

	/**
	 * These four clients stay null until a CSConnectionInit run succeeds, and they are nulled
	 * again on a failed attempt or on terminate; callers of the management and query methods need
	 * a completed connection first.
	 */
	EventPublisherClient sndClient = null;
	EventSubscriberClient rcvClient = null;
	AppManagerClient appClient = null;
	ServerManagerClient srvClient = null;

	private GoFlowManagerCallback callback = null;

	protected GoFlowPersistency persistencyDB = null;

	private String appId, user, pwd, gfURL;

	private Gson gson;
	private int heartbeats = DEFAULT_HEARTBEATS;

	private long startingTime;

	protected boolean terminateWaiting = false;
	protected boolean isFlushOngoing = false;
	protected boolean isInitDone = false;
	protected Boolean barrierTerminate = new Boolean(true);

	/**
	 * Counts the init calls on this instance that pass the isInit check; init appends it to
	 * sourceId, for example "SRCID_<millis>_1" on the first call.
	 */
	int cpt = 0;
	String sourceId = "SRCID_" + System.currentTimeMillis();

	protected IncentiveManager mIncentiveManager = null;

	/**
	 * Cleared by CSConnectionTerminate to end the chain of reconnection threads; connect and init
	 * set it again.
	 */
	Boolean retryConnection = new Boolean(true);
	Boolean retryConnectionLock = new Boolean(true);
	Boolean waitConnectivityLock = new Boolean(true);
	/**
	 * Nothing in this class sets this flag; while it is false, a failed connection attempt waits
	 * on isNetworkActiveLock until another thread notifies it.
	 */
	protected boolean isNetworkActive = false;
	protected Boolean isNetworkActiveLock = new Boolean(true);
	
	// device info
	protected DeviceInfo deviceInfo = null;

	/**
	 * startingTime is always 0 when the constructor runs, so it always records the construction
	 * time.
	 */
	protected GoFlowManagerCore() {
		if (startingTime == 0)
			startingTime = System.currentTimeMillis();
	}

	protected abstract void registerNetworkReceiver();

	protected abstract void unregisterNetworkReceiver();

	/**
	 * Returns false without connecting when the properties are null (after calling
	 * callback.crowdsourcingDisabled, so callback must be non-null) or when the app id, user or
	 * password is missing or empty; GOFLOW_URL is not checked.
	 */
	protected boolean init(GoFlowManagerCallback callback,
			boolean startConnection) {

		if (isInit)
			return true;

		// suffix the source id with a counter so each instance gets a distinct name
		cpt++;
		sourceId = "SRCID_" + System.currentTimeMillis() + "_" + cpt;

		try {
			// Dates are written in the form yyyy-MM-ddTHH:mm:ss.SSS with a literal Z suffix; this
			// instance parses the server's wrapper response.
			gson = new GsonBuilder().setDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		} catch (NumberFormatException e) {
		}

		this.callback = callback;

		// init CS
		Properties props = loadProperties();

		if (props == null) {
			callback.crowdsourcingDisabled();
			return false;
		}

		// set parameters
		gfURL = props.getProperty("GOFLOW_URL");
		appId = props.getProperty("GF_APPID");
		user = props.getProperty("GF_USERID");
		pwd = props.getProperty("GF_USERPWD");

		// check mandatory parameters
		if ((appId == null) || (appId.equals("")))
			return false;
		if ((user == null) || (user.equals("")))
			return false;
		if ((pwd == null) || (pwd.equals("")))
			return false;

		// The connection runs on its own thread, so true means configured, not connected. A
		// terminate before has cleared retryConnection.
		retryConnection = true;
		// With startConnection false, no client exists until connect or setUserCredentials starts
		// a connection thread.
		if (startConnection)
			(new CSConnectionInit()).start();

		isInit = true;

		return true;
	}

	/**
	 * isInit is cleared at once while the clients are torn down on the background thread, so later
	 * query calls fail with code 620 even before teardown finishes.
	 */
	protected boolean terminate() {

		if (!isInit)
			return true;
		// reset the lastLogin to force reconnection to broker
		EventClient.lastLogin = 0;
		(new CSConnectionTerminate()).start();
		isInit = false;
		return true;
	}

	@Override
	public void connect() {
		// Set before starting the thread so that a previous disconnect does not stop the new
		// thread's retry loop; isInit is not checked or changed.
		retryConnection = true;
		(new CSConnectionInit()).start();
	}

	@Override
	public void disconnect() {
		(new CSConnectionTerminate()).start();
	}

	@Override
	public DeviceInfo getDeviceInfo(){
		return deviceInfo;
	}
	

	// /////////////////////////////////
	// Management API //
	// /////////////////////////////////

	@Override
	public void registerApp(String appid, String name, String description,
			String pwd) throws GoFlowException {

		// Throws NullPointerException if no connection thread has yet created appClient.
		appClient.registerNewApp(appid, name, description, pwd);
	}

	@Override
	public void unregisterApp(String appid) throws GoFlowException {

		appClient.unregisterApp(appid);
	}

	@Override
	public int registerUser(String userid, String email, String pwd)
			throws GoFlowException {
		return appClient.registerUser(userid, email, pwd);
	}

	@Override
	public void unregisterUser(String userid) throws GoFlowException {

		appClient.unregisterUser(userid);
	}

	@Override
	public void applicationAddOwner(String userid) throws GoFlowException {

		// The role methods below pass the action strings "add" or "delete" to the app manager
		// client.
		appClient.assignOwner(userid, "add");
	}

	@Override
	public void applicationRemoveOwner(String userid) throws GoFlowException {

		appClient.assignOwner(userid, "delete");
	}

	@Override
	public void applicationAddDeveloper(String userid) throws GoFlowException {

		appClient.assignDeveloper(userid, "add");
	}

	@Override
	public void applicationRemoveDeveloper(String userid)
			throws GoFlowException {

		appClient.assignDeveloper(userid, "delete");
	}

	@Override
	public void applicationAddUser(String userid) throws GoFlowException {

		appClient.assignUser(userid, "add");
	}

	@Override
	public void applicationRemoveUser(String userid) throws GoFlowException {

		appClient.assignUser(userid, "delete");
	}

	@Override
	public void setUserCredentials(String appId, String userId, String pwd)
			throws GoFlowException {
		// validId checks only the allowed characters; the empty case is rejected here before it is
		// called.
		if ((appId == null) || (appId.equals("")) || !validId(appId)) {
			throw new GoFlowException(
					400,
					"Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): "
							+ appId);
		}
		if ((userId == null) || (userId.equals("")) || !validId(userId)) {
			throw new GoFlowException(
					400,
					"Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -): "
							+ userId);
		}
		if ((pwd == null) || (pwd.equals(""))) {
			throw new GoFlowException(400,
					"Invalid parameter (pwd)");
		}
		// The new credentials are picked up by the thread started below, which updates existing
		// clients through setUserCredentials or creates new ones.
		this.appId = appId;
		this.user = userId;
		this.pwd = pwd;

		// reconnect
		(new CSConnectionInit()).start();
	}

	@Override
	public void setHeartbeats(int heartbeats) {
		// Takes effect on the next connection attempt, when CSConnectionInit passes the value to
		// EventClient.
		this.heartbeats = heartbeats;
	}

	// /////////////////////////////////
	// Server API //
	// /////////////////////////////////

	// freshness. If freshnessSec <= 0 then the server will return the latest
	// inserted scope value that is available
	// if freshnessSec > 0 then the server will return a scope value with
	// timestamp >= (current server time) - freshnessSec
	@Override
	public abstract void getMonitoredDataAsync(String stationId,
			boolean isServerTS, int freshnessSec, Class<?> cls,
			GoFlowServerCallback<?> callback) throws GoFlowException;

	@SuppressWarnings("rawtypes")
	@Override
	public Object[] getMonitoredData(String stationId, Class cls)
			throws GoFlowException {
		// Uses the device timestamp (isServerTS false) and freshness -1, so the latest stored
		// value is requested.
		return getMonitoredData(stationId, false, -1, cls);
	}

	// freshness. If freshnessSec <= 0 then the server will return the latest
	// inserted scope value that is available
	// if freshnessSec > 0 then the server will return a scope value with
	// timestamp >= (current server time) - freshnessSec
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object[] getMonitoredData(String stationId, boolean isServerTS,
			int freshnessSec, Class cls) throws GoFlowException {

		if (!isInit)
			throw new GoFlowException(620, "Library not initilized yet");

		// The response is a JSON object of string values whose "result" entry is itself a JSON
		// array string.
		String res = srvClient.getMonitoredData(stationId, isServerTS,
				freshnessSec, cls);

		Map<String, String> map = gson.fromJson(res,
				new TypeToken<Map<String, String>>() {
				}.getType());

		String results = map.get("result");

		if (results == null) {
			throw new GoFlowException(601, "Null response");
		}

		// Builds the array class for cls: for Foo.class this gives Foo[].class, so a result of
		// "[{...},{...}]" becomes a two-element Foo[] returned as Object[]; cls must therefore be
		// a reference type.
		Class<?> arrayType = Array.newInstance(cls, 0).getClass();
		return (Object[]) new Gson().fromJson(results, arrayType);
	}

	public Object[] getMonitoredData(String stationId, boolean isServerTS,
			Date startDate, Date endDate, Class cls) throws GoFlowException {

		if (!isInit)
			throw new GoFlowException(620, "Library not initilized yet");

		// Both dates must be non-null; they are sent as epoch milliseconds in decimal strings.
		String startStr = "" + startDate.getTime();
		String endStr = "" + endDate.getTime();

		String res = srvClient.getMonitoredData(stationId, isServerTS,
				startStr, endStr, cls);

		Map<String, String> map = gson.fromJson(res,
				new TypeToken<Map<String, String>>() {
				}.getType());

		String results = map.get("result");

		if (results == null) {
			throw new GoFlowException(601, "Null response");
		}

		Class<?> arrayType = Array.newInstance(cls, 0).getClass();
		return (Object[]) new Gson().fromJson(results, arrayType);
	}

	@Override
	public String getCSDataDumpSync(String stationId, boolean isServerTS,
			long startDate, long endDate, Class cls) throws GoFlowException {

		if (!isInit)
			throw new GoFlowException(620, "Library not initilized yet");

		// Freshness -1 makes the request use the given start and end bounds; the client's string
		// result is returned unchanged.
		String res = srvClient.getCSDataDumpSyncUrl(stationId, isServerTS, -1,
				startDate, endDate, cls);

		if (res == null) {
			throw new GoFlowException(601, "Null response");
		}

		return res;
	}

	@Override
	public String getCSDataDumpAsync(String stationId, boolean isServerTS,
			String startDate, String endDate, Class cls,
			GoFlowServerCallback<?> callback) throws GoFlowException {

		if (!isInit)
			throw new GoFlowException(620, "Library not initilized yet");

		String res = srvClient.getCSDataDumpAsyncUrl(stationId, isServerTS, -1,
				startDate, endDate, cls);

		if (res == null) {
			throw new GoFlowException(601, "Null response");
		}

		return res;
	}

	@Override
	public String getCSDataDumpSync(String stationId, boolean isServerTS,
			String startDate, String endDate, Class cls) throws GoFlowException {

		if (!isInit)
			throw new GoFlowException(620, "Library not initilized yet");

		String res = srvClient.getCSDataDumpSyncUrl(stationId, isServerTS, -1,
				startDate, endDate, cls);

		if (res == null) {
			throw new GoFlowException(601, "Null response");
		}

		return res;
	}

	@Override
	public String getCSDataDumpSync(String stationId, boolean isServerTS,
			String startDate, String endDate, Vector<FilterOp> filters, Class cls)
			throws GoFlowException {

		if (!isInit)
			throw new GoFlowException(620, "Library not initilized yet");

		String res = srvClient.getCSDataDumpSyncUrl(stationId, isServerTS, -1,
				startDate, endDate, filters, cls);

		if (res == null) {
			throw new GoFlowException(601, "Null response");
		}

		return res;
	}

	// freshness. If freshnessSec <= 0 then the server will return the latest
	// inserted scope value that is available
	// if freshnessSec > 0 then the server will return a scope value with
	// timestamp >= (current server time) - freshnessSec
	@Override
	public String getCSDataDumpSync(String stationId, boolean isServerTS,
			int freshnessSec, Class cls) throws GoFlowException {

		if (!isInit)
			throw new GoFlowException(620, "Library not initilized yet");

		// Both bounds are -1L, so the freshness value alone selects the data.
		String res = srvClient.getCSDataDumpSyncUrl(stationId, isServerTS,
				freshnessSec, -1L, -1L, cls);

		if (res == null) {
			throw new GoFlowException(601, "Null response");
		}

		return res;
	}

	// /////////////////////////////////
	// Internals //
	// /////////////////////////////////

	private class CSConnectionInit extends Thread {

		@Override
		public void run() {

			// Each attempt runs on its own thread, and every attempt, retries included, registers
			// the network receiver again.
			try {
				registerNetworkReceiver();

				EventClient.setHeartbeats(heartbeats);

				// Existing clients are kept and only given the current credentials, so a
				// reconnection reuses them.
				if (srvClient != null)
					srvClient.setUserCredentials(appId, user, pwd);
				else
					srvClient = new ServerManagerClient(gfURL, appId, user, pwd);

				if (appClient != null)
					appClient.setUserCredentials(appId, user, pwd);
				else
					appClient = new AppManagerClient(gfURL, appId, user, pwd);

				if (rcvClient != null)
					rcvClient.setUserCredentials(appId, user, pwd);
				else
					rcvClient = new EventSubscriberClient(sourceId, gfURL,
							appId, user, pwd);
				if (sndClient != null)
					sndClient.setUserCredentials(appId, user, pwd);
				else {
					sndClient = new EventPublisherClient(sourceId, gfURL, appId,
							user, pwd);
				}
				// connectivity ok

			} catch (Exception e) {
				// Any exception drops all four clients; the subscriber and publisher are
				// terminated first, and errors from that are ignored.
				appClient = null;
				srvClient = null;
				if (rcvClient != null) {
					try {
						rcvClient.terminate();
					} catch (GoFlowException e1) {
					}
					rcvClient = null;
				}
				if (sndClient != null) {
					try {
						sndClient.terminate();
					} catch (GoFlowException e1) {
					}
					sndClient = null;
				}

				// wait for reconnection
				if (!isNetworkActive) {
					// The network is down: block until it is reported active or a terminate clears
					// retryConnection and notifies this lock.
					synchronized (isNetworkActiveLock) {
						while (!isNetworkActive && retryConnection) {
							try {
								isNetworkActiveLock.wait();
							} catch (InterruptedException e1) {
							}
						}
					}
				} else {
					synchronized (retryConnectionLock) {
						try {
							// The network is up: pause up to 2 seconds before retrying;
							// CSConnectionTerminate's notifyAll cuts the pause short.
							retryConnectionLock.wait(2000);
						} catch (InterruptedException e1) {
						}
					}
				}

				// The retry is a new thread while this one ends, so repeated failures form a chain
				// of threads that stops only when retryConnection is false.
				if (retryConnection) {
					(new CSConnectionInit()).start();
					callback.crowdsourcingNetworkPending();
				} else
					callback.crowdsourcingDisabled();

				return;
			}

			// Stored messages are flushed only after the callback has heard that the connection is
			// usable.
			callback.crowdsourcingEnabled();
			(new FlushPendingData()).start();
		}
	}

	/**
	 * Replays messages that pendingDataSend stored, using the publisher client of the current
	 * connection.
	 */
	private class FlushPendingData extends Thread implements CallbackPublisher {
		@Override
		public void run() {

			synchronized (pendingOperation) {
				isFlushOngoing = true;
			}

			if (persistencyDB != null) {
				long now = System.currentTimeMillis();

				String[] ids = new String[0];
				// The database lock is held per call only, so pendingDataSend and dataSent can run
				// between steps; an entry removed meanwhile comes back null and is skipped.
				synchronized (persistencyDB) {
					ids = persistencyDB.getOlderIDs(now);
				}
				if (ids != null) {
					for (String id : ids) {
						CSEntry entry = null;
						synchronized (persistencyDB) {
							entry = persistencyDB.getEntry(id);
						}
						if (entry != null) {
							try {
								// The uid must parse as a long; a NumberFormatException or a
								// publish exception is printed, and the entry stays stored for a
								// later flush.
								sndClient.publishEvent(Long.parseLong(entry.getUid()),
										entry.getChannel(), entry.getTopic(),
										entry.getContent().getBytes(), this);
								// The entry is deleted as soon as publishEvent returns without an
								// exception; the publication callbacks below play no part in that.
								synchronized (persistencyDB) {
									persistencyDB.delEntry(entry.getUid());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// isFlushOngoing is cleared and the waiters are notified under the same lock, so a
			// waiter that checks the flag while holding it cannot miss the end of the flush.
			synchronized (pendingOperation) {
				isFlushOngoing = false;
				// wakes a terminate that waits for this flush
				pendingOperation.notifyAll();
			}
		}

		/**
		 * Both publication outcomes are ignored.
		 */
		@Override
		public void eventPublicatonFailed() {
		}

		@Override
		public void eventPublicatonSucceeded() {
		}
	}

	private class CSConnectionTerminate extends Thread {

		@Override
		public void run() {

			// Cleared before the notifies, so a connection thread woken below sees false, stops
			// retrying and reports crowdsourcingDisabled.
			retryConnection = false;
			synchronized (retryConnectionLock) {
				retryConnectionLock.notifyAll();
			}
			synchronized (isNetworkActiveLock) {
				isNetworkActiveLock.notifyAll();
			}

			// Termination errors are ignored so the remaining clients are still closed and the
			// callback still runs.
			try {
				if (rcvClient != null)
					rcvClient.terminate();
			} catch (Exception e) {
			}
			try {
				if (sndClient != null)
					sndClient.terminate();
			} catch (Exception e) {
			}

			callback.crowdsourcingDisabled();

			sndClient = null;
			rcvClient = null;
			appClient = null;
			srvClient = null;

			unregisterNetworkReceiver();
		}
	}

	private boolean validId(String id) {
		// The * quantifier lets any number of the listed characters pass, the empty string
		// included.
		String pattern = "^[a-zA-Z0-9_+:\\-]*$";
		if (id.matches(pattern))
			return true;
		else
			return false;
	}

	// implemented by the user
	protected abstract Properties loadProperties();

	/**
	 * Stores an outgoing message under its request id so that FlushPendingData can resend it after
	 * a reconnection; without persistencyDB this does nothing.
	 */
	@Override
	public void pendingDataSend(String requestId, String channel, String topic,
			String content) {
		if (persistencyDB != null) {
			synchronized (persistencyDB) {
				persistencyDB.addEntry(requestId, channel, topic, content);
			}
		}
	}

	@Override
	public void dataSent(String requestId) {
		// Removes the stored copy once the message has gone out, so a later flush does not resend
		// it.
		if (persistencyDB != null) {
			synchronized (persistencyDB) {
				persistencyDB.delEntry(requestId);
			}
		}
	}

	@Override
	public IncentiveManager getIncentiveManager() {
		return mIncentiveManager;
	}

	// Connectivity
	@Override
	public EventPublisherClient getSenderClient() {
		// This getter and the two below return null before the first successful connection and
		// after a terminate or failed attempt.
		return sndClient;
	}

	@Override
    public EventSubscriberClient getReceiverClient() {
    	return rcvClient;
    }

	public AppManagerClient getAppManagerClient() {
		return appClient;
	}
}
