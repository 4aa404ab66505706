/*
 * Declares the contract for a crowdsourcing client. A session is opened with initCrowdsourcing and
 * closed with terminateCrowdsourcing. Between those calls, callers register apps and users, manage
 * an application's owners, developers and users, and fetch monitored station data. That data comes
 * back synchronously as object arrays or string dumps, or asynchronously through a
 * GoFlowServerCallback. The contract also exposes the device info, the incentive manager, the
 * event publisher and subscriber clients, the connectivity checks, and a pair of calls that mark
 * data as pending and then as sent.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;

import java.util.Vector;

/**
 * GoFlowManager overrides the session, asynchronous query and connectivity methods of this
 * contract.
 */
public interface GoFlowInterface {
	
	/**
	 * Expects two or three elements: an Android Context, a GoFlowManagerCallback and, optionally,
	 * an Integer incentive type. Returns true at once if already initialised.
	 */
	public boolean initCrowdsourcing(Object[] crowdsourcingContext, boolean startConnection) throws GoFlowException;
	/**
	 * In GoFlowManager this also returns true, without stopping anything, when an
	 * initCrowdsourcing arrives while it waits on an ongoing flush.
	 */
	public boolean terminateCrowdsourcing();
	public void registerApp(String appid, String name, String description, String pwd) throws GoFlowException;
	public void unregisterApp(String appid) throws GoFlowException;
	public int registerUser(String userid, String email, String pwd) throws GoFlowException;
	public void unregisterUser(String userid) throws GoFlowException;
	public void setUserCredentials(String appId, String userId, String pwd) throws GoFlowException;
	
	/**
	 * The callback gets successServer with the items when data came back, and failedServer
	 * otherwise.
	 */
	public void getMonitoredDataAsync(String stationId, boolean isServerTS, int freshnessSec, Class<?> cls, GoFlowServerCallback<?> callback) throws GoFlowException;
	/**
	 * Same as the longer form with isServerTS false and freshnessSec -1.
	 */
	public void getMonitoredDataAsync(String stationId, Class<?> cls, GoFlowServerCallback<?> callback) throws GoFlowException;
	public Object[] getMonitoredData(String stationId, Class<?> cls) throws GoFlowException;
	public Object[] getMonitoredData(String stationId, boolean isServerTS, int freshnessSec, Class<?> cls) throws GoFlowException;
	
	/**
	 * The dump overloads differ only in how the time window is given: a freshness in seconds, a
	 * start and end as long values, or a start and end as strings; the async form also reports
	 * through a callback.
	 */
	public String getCSDataDumpSync(String stationId, boolean isServerTS, int freshnessSec, Class cls) throws GoFlowException;
	public String getCSDataDumpSync(String stationId, boolean isServerTS, long startDate, long endDate, Class cls) throws GoFlowException;
	public String getCSDataDumpSync(String stationId, boolean isServerTS, String startDate, String endDate, Class cls) throws GoFlowException;
	public String getCSDataDumpAsync(String stationId, boolean isServerTS, String startDate, String endDate, Class cls, GoFlowServerCallback<?> callback) throws GoFlowException;
	
	public void connect();
	public void disconnect();
	
	/**
	 * Like the string-dated dump, but narrowed further by a vector of FilterOp conditions.
	 */
	public String getCSDataDumpSync(String stationId, boolean isServerTS, String startDate, String endDate, Vector<FilterOp> filters, Class cls) throws GoFlowException;
	public DeviceInfo getDeviceInfo();
	public IncentiveManager getIncentiveManager();
	public void setHeartbeats(int heartbeats);

	public EventPublisherClient getSenderClient();
	public EventSubscriberClient getReceiverClient();
	public void applicationAddOwner(String appOwnerId) throws GoFlowException;
	public void applicationRemoveOwner(String appOwnerId) throws GoFlowException;
	public void applicationAddDeveloper(String appDevId) throws GoFlowException;
	public void applicationRemoveDeveloper(String appDevId) throws GoFlowException;
	public void applicationAddUser(String appUserId) throws GoFlowException;
	public void applicationRemoveUser(String appUserId) throws GoFlowException;
	/**
	 * waitNetworkConnectivity blocks until the network is reported up, whereas
	 * hasNetworkConnectivity only reads the current flag.
	 */
	public void waitNetworkConnectivity();
	public boolean hasNetworkConnectivity();
	/**
	 * pendingDataSend and dataSent are paired by requestId: the first carries the channel, topic
	 * and content, and the second names the request that went out.
	 */
	public void pendingDataSend(String requestId, String channel, String topic, String content);
	public void dataSent(String requestId);
	
}
