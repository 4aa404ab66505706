package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;

import java.util.Vector;

public interface GoFlowInterface {
	
	/**
	 * Expects two or three elements: an Android Context, a GoFlowManagerCallback and, optionally,
	 * an Integer incentive type. Returns true at once if already initialised.
	 */
	public boolean initCrowdsourcing(Object[] crowdsourcingContext, boolean startConnection) throws GoFlowException;
	/**
	 * Waits for an ongoing flush first; returns true without tearing down if init is called during
	 * that wait.
	 */
	public boolean terminateCrowdsourcing();
	public void registerApp(String appName, String appPass, String appKey, String userKey) throws GoFlowException;
	public void unregisterApp(String appKey) throws GoFlowException;
	public int registerUser(String username, String userpass, String registerIdentity) throws GoFlowException;
	public void unregisterUser(String userKey) throws GoFlowException;
	public void setUserCredentials(String login, String pass, String userkey) throws GoFlowException;
	
	public void getMonitoredDataAsync(String appKey, boolean useServerTime, int maxFreshness, Class<?> _class, GoFlowServerCallback<?> callback) throws GoFlowException;
	/**
	 * Same as the longer form with useServerTime false and maxFreshness -1.
	 */
	public void getMonitoredDataAsync(String appKey, Class<?> _class, GoFlowServerCallback<?> callback) throws GoFlowException;
	public Object[] getMonitoredData(String appKey, Class<?> _class) throws GoFlowException;
	public Object[] getMonitoredData(String appKey, boolean useServerTime, int maxFreshness, Class<?> _class) throws GoFlowException;;
	
	public String getCSDataDumpSync(String appKey, boolean isUserOnly, int period, Class _class) throws GoFlowException;
	public String getCSDataDumpSync(String appKey, boolean isUserOnly, long startTime, long endTime, Class _class) throws GoFlowException;
	public String getCSDataDumpSync(String appKey, boolean isUserOnly, String startTime, String endTime, Class _class) throws GoFlowException;
	public String getCSDataDumpAsync(String appKey, boolean isUserOnly, String startTime, String endTime, Class _class, GoFlowServerCallback<?> callback) throws GoFlowException;
	
	public void connect();
	public void disconnect();
	
	public String getCSDataDumpSync(String appKey, boolean isUserOnly, String startTime, String endTime, Vector<FilterOp> filters, Class _class) throws GoFlowException;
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
	 * Blocks until the network is reported available; interrupts do not end the wait.
	 */
	public void waitNetworkConnectivity();
	public boolean hasNetworkConnectivity();
	public void pendingDataSend(String id, String authId, String username, String recepientId);
	public void dataSent(String id);
	
}
