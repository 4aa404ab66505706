package com.dalrebex.crowdsource.core;

import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;

import java.io.IOException;

/**
 * Shared entry point returned by CrowdsourceManagerFactory.getSingleton.
 */
public interface CrowdsourceManagerInterface {

    /**
     * Initializes the Incentive and Crowdsourcing modules given the underlying system
     *
     * @param args [Context, CrowdsourcingCallback, Integer (optional)] where
     * <UL>
     * <LI> Context is android Context, </LI>
     * <LI> CrowdsourcingCallback is a CrowdsourcingCallback defined by the application,</LI>
     * <LI> Integer is an Incentive type included in Incentives </LI>
     * </UL>
     */
    public boolean initCrowdsourcing(Object[] args) throws CrowdsourcingException ;

    /**
     * Teardown runs on a background thread. The end is signalled through
     * CrowdsourcingCallback.crowdsourcingDisabled.
     */
    public boolean terminateCrowdsourcing() ;

    public void registerApp(String appid, String name, String description) throws IOException;

    public void unregisterApp(String appid) throws IOException ;

    public void registerUser(String userid, String email, String pwd) throws IOException;

    public void unregisterUser(String userid) throws IOException ;

    public void setUserCredentials(String user, String pwd) throws IOException ;

    public void setAppId(String appid) throws IOException ;

    /**
     * The result arrives through the callback. A minFreshness of -1 accepts any previous value.
     */
    public void getMonitoredDataAsync(String stationId, int minFreshness, Class<?> clazz, final CrowdSourcedServerCallback<?> callback) ;

    public void getMonitoredDataAsync(String stationId, Class<?> clazz, CrowdSourcedServerCallback<?> callback) ;

    public Object[] getMonitoredData(String stationId, Class<?> clazz);

    /**
     * Blocks on the server request. It returns null before init or on failure.
     */
    public Object[] getMonitoredData(String stationId, int minFreshness, Class<?> clazz) ;

    /**
     * May return null when incentives are off.
     */
    public IncentiveManager getIncentiveManager();

    /**
     * May return null before the connection completes or after termination.
     */
    public EventPublisherClient getSenderClient() ;

    public EventSubscriberClient getReceiverClient() ;

    /**
     * Blocks the caller until a network-available notification arrives.
     */
    public void waitNetworkConnectivity();
}
