package com.dalrebex.crowdsource.core;

import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.revent.client.AppManagerClient;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the connection clients and lifecycle state. Subclasses supply the configuration through
 * loadProperties.
 */
public abstract class CrowdsourceManagerCore implements CrowdsourceManagerInterface {

    private Gson gson;

    private String appId, user, pwd, rmqURL, gfURL;

    EventPublisherClient sndClient = null;
    EventSubscriberClient rcvClient = null;
    AppManagerClient appClient = null;
    ServerManagerClient srvClient = null;

    private CrowdsourcingCallback callback = null;

    /**
     * Fixed for the life of the instance and shared by the subscriber and publisher clients.
     */
    String sourceId = "SRCID_"+System.currentTimeMillis();
    protected IncentiveManager mIncentiveManager = null;

    /**
     * Cleared by terminate and restart to stop the reconnect loop. A notify on retryConnectionLock
     * cuts the 2-second retry wait short.
     */
    Boolean retryConnection = new Boolean(true);
    Boolean retryConnectionLock = new Boolean(true);


    /**
     * Static, so it is shared by all instances. It becomes true as soon as init starts the
     * connection thread, not once the clients exist.
     */
    static boolean isInit = false;

    /**
     * Set by terminate and cleared by init, so that a connection that completes after a terminate
     * closes its clients instead of reporting enabled.
     */
    volatile boolean terminated = false;

    /**
     * Builds the server, app, subscriber and publisher clients in that order. If the server,
     * subscriber or publisher client fails, it waits up to 2000 ms and starts a new thread that
     * rebuilds from the server client. If the app client fails, there is no retry.
     */
    private class CSConnectionInit extends Thread {

        public void run() {

            try {
                srvClient = new ServerManagerClient(rmqURL, gfURL, appId, user, pwd);
            } catch (IOException e) {

                synchronized (retryConnectionLock) {

                    try {
                        // Ends early when terminate or restart notifies, so no further retry is
                        // made.
                        retryConnectionLock.wait(2000);
                    } catch (InterruptedException ex) {

                    }
                }

                // If the flag was cleared during the wait, report disabled instead of retrying.
                if (retryConnection) {
                    callback.crowdsourcingNetworkPending();
                    new CSConnectionInit().start();
                } else {
                    callback.crowdsourcingDisabled();
                }

                return;
            }

            try {
                appClient = new AppManagerClient(rmqURL, gfURL, appId, user, pwd);
            } catch (IOException e) {
                // An app client failure disables crowdsourcing without a retry.
                callback.crowdsourcingDisabled();
                return;
            }

            try {
                rcvClient = new EventSubscriberClient(sourceId, rmqURL, gfURL, appId, user, pwd);
            } catch (IOException e) {

                synchronized (retryConnectionLock) {

                    try {
                        retryConnectionLock.wait(2000);
                    } catch (InterruptedException ex) {

                    }
                }

                if (retryConnection) {
                    callback.crowdsourcingNetworkPending();
                    new CSConnectionInit().start();
                } else {
                    callback.crowdsourcingDisabled();
                }

                return;
            }

            try {
                sndClient = new EventPublisherClient(sourceId, rmqURL, gfURL, appId, user, pwd);
            } catch (IOException e) {

                synchronized (retryConnectionLock) {

                    try {
                        retryConnectionLock.wait(2000);
                    } catch (InterruptedException ex) {

                    }
                }

                if (retryConnection) {
                    callback.crowdsourcingNetworkPending();
                    new CSConnectionInit().start();
                } else {
                    callback.crowdsourcingDisabled();
                }

                return;
            }

            // Reached only once all four clients have been created. A terminate while they were
            // built has already reported disabled, so they are closed instead.
            if (terminated) {
                try {
                    rcvClient.terminate();
                } catch (Exception e) {

                }
                rcvClient = null;
                try {
                    sndClient.terminate();
                } catch (Exception e) {

                }
                sndClient = null;
                return;
            }
            isInit = true;
            callback.crowdsourcingEnabled();
        }

    }


    /**
     * Stops any pending retry, then closes the subscriber and publisher, ignoring their errors.
     * The server and app clients are left in place.
     */
    private class CSConnectionTerminate extends Thread {



        public void run() {

            synchronized (retryConnectionLock) {
                retryConnection = false;
                retryConnectionLock.notify();
            }

            // crowdsourcingDisabled is sent only if the manager was initialized.
            if (isInit) {

                isInit = false;

                try {
                    rcvClient.terminate();
                } catch (Exception e) {

                }

                rcvClient = null;

                try {
                    sndClient.terminate();
                }catch (Exception e){

                }

                sndClient = null;



                callback.crowdsourcingDisabled();
            }

        }

    }



    /**
     * Initializes the Incentive and Crowdsourcing system
     * @param callback CrowdsourcingCallback defined by application
     * @return true if Crowdsourcing system is initialized
     */
    protected boolean init(CrowdsourcingCallback callback) {

        // A repeat call returns true without reloading properties or replacing the callback.
        if (isInit)
            return true;

        // Matches dates such as yyyy-MM-ddTHH:mm:ss.SSSZ with a literal T and Z. This instance
        // parses only the outer response map. The result array is parsed with a default Gson.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        this.callback = callback;


        // Load appId, credentials from properties file
        Properties props = loadProperties();
        if (props == null) {
            callback.crowdsourcingDisabled();
            return false;
        }

        // A missing key leaves the field null.
        appId = props.getProperty("GF_APPID");
        user = props.getProperty("GF_USERID");
        pwd = props.getProperty("GF_USERPWD");
        rmqURL = props.getProperty("RMQ_URL");
        gfURL = props.getProperty("GOFLOW_URL");

        // A terminate before has cleared both.
        retryConnection = true;
        terminated = false;
        new CSConnectionInit().start();

        // Set before any client exists. crowdsourcingEnabled is what signals that the clients are
        // ready.
        isInit = true;
        return true;

    }

    /**
     * Tears down the subscriber and publisher and starts a fresh connection attempt.
     * retryConnection stays false, so that attempt reports disabled instead of retrying if it
     * fails.
     */
    protected boolean restart() {

        if (!isInit)
            return true;


        synchronized (retryConnectionLock) {
            retryConnection = false;
            retryConnectionLock.notify();
        }

        if (isInit) {
            isInit = false;
            // Both are null while the connection is pending or after it failed.
            if (rcvClient != null)
                rcvClient.terminate();
            rcvClient = null;

            if (sndClient != null)
                sndClient.terminate();
            sndClient = null;

        }

        new CSConnectionInit().start();

        return true;

    }


    /**
     * Asynchronous. It returns true even when the manager is already terminated.
     */
    protected boolean terminate() {
        if (!isInit)
            return true;

        terminated = true;
        new CSConnectionTerminate().start();

       return true;

    }


    /**
     * Register a new application within goflow
     * @param appId
     * @param name
     * @param description
     * @throws IOException
     */
    public void registerApp(String appId, String name, String description) throws IOException {

        // appClient stays null until CSConnectionInit has created it.
        appClient.registerNewApp(appId, name, description);

    }


    /**
     * Removes an application from goflow
     * @param appId
     * @throws IOException
     */
    public void unregisterApp(String appId) throws IOException {

        appClient.unregisterApp(appId);
    }


    /**
     * Registers a new user to the application
     * @param user
     * @param email
     * @param pwd
     * @throws IOException
     */
    public void registerUser(String user, String email, String pwd) throws IOException {

        appClient.registerUser(user, email, pwd);
    }

    /**
     * Removes a user from goflow
     * @param user
     * @throws IOException
     */
    public void unregisterUser(String user) throws IOException {

        appClient.unregisterUser(user);
    }

    /**
     * Set the user and pwd to use for publish/subscribe to the rabbitmq queue
     * @param user
     * @param pwd
     * @throws IOException
     */

    public void setUserCredentials(String user, String pwd) throws IOException {

        appClient.setUserCredentials(user, pwd);
    }

    /**
     * Set the application id to use for user authorization
     * @param appId
     * @throws IOException
     */
    public void setAppId(String appId) throws IOException {

        appClient.setAppId(appId);
    }

    /**
     * Retrieve monitored data asynchronously from the backend server given the criterion identified onto stationId and minFreshness.
     * A freshness value of -1 corresponds to any previous value
     *
     * successServer and failedServer() are invoked asynchronously as callback, in case of success or failure respectively
     *
     * @param stationId
     * @param minFreshness
     * @param clazz
     * @param callback
     */
    public abstract void getMonitoredDataAsync(String stationId, int minFreshness, Class<?> clazz, final CrowdSourcedServerCallback<?> callback);

    /**
     * Retrieve monitored data from the backend server given the criterion identified onto stationId,
     * accepting any previous value
     *
     * @param stationId
     * @param clazz
     * @return an Object[] containing the monitored data
     */
    public Object[] getMonitoredData(String stationId, Class<?> clazz) {

        return getMonitoredData(stationId, -1, clazz);

    }

    /**
     * Retrieve monitored data from the backend server given the criterion identified onto stationId and minFreshness.
     * A freshness value of -1 corresponds to any previous value
     *
     * @param stationId
     * @param minFreshness
     * @param clazz
     * @return an Object[] containing the monitored data
     */
    public Object[] getMonitoredData(String stationId, int minFreshness, Class<?> clazz) {

        // srvClient is null until the connection thread has created it, or after it failed.
        if (!isInit || srvClient == null)
            return null;

        try {
            String res = srvClient.getMonitoredData(stationId, minFreshness, clazz);
            // The response is expected to be a JSON object of string values. The payload sits
            // under "result" as a JSON-encoded array.
            Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {
            }.getType());

            String results = map.get("result");
            if (results == null)
                return null;

            // Given Foo.class, this yields Foo[].class, so Gson builds a typed array. clazz must
            // be a reference type for the Object[] cast.
            Class<?> arrayType = Array.newInstance(clazz, 0).getClass();
            return (Object[]) new Gson().fromJson(results, arrayType);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Null when no incentive type was given or its initialization failed.
     */
    public IncentiveManager getIncentiveManager() {
        return mIncentiveManager;
    }

    /**
     * Null until the connection completes and after terminate.
     */
    public EventPublisherClient getSenderClient() {
        return sndClient;
    }


    public EventSubscriberClient getReceiverClient() {

        return rcvClient;
    }


    protected abstract Properties loadProperties();
}
