package com.dalrebex.crowdsource.core;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// Methods to be invoked by applications

public class CrowdsourceManager extends CrowdsourceManagerCore implements NetworkStateReceiver.NetworkStateReceiverListener{

    /**
     * Runs the blocking server query off the calling thread and hands the result back through
     * onPostExecute. A null result array means failure.
     */
    private class QueryServer extends AsyncTask<Void, Void, Void> {

        String stationId;
        int minFreshness;
        Class clazz;
        Object[] items;
        CrowdSourcedServerCallback<?> callback;

        public QueryServer(String stationId, int minFreshness, Class<?> clazz, CrowdSourcedServerCallback<?> callback) {
            this.stationId = stationId;
            this.minFreshness = minFreshness;
            this.clazz = clazz;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Goes through the factory singleton, which resolves to this same class's singleton.
            // The result is null before init or its server client, on an IOException, or when the
            // response has no "result" entry.
            items = CrowdsourceManagerFactory.getSingleton().getMonitoredData(this.stationId, this.minFreshness, this.clazz);
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Void result) {
            // Only null counts as failure. An empty array is still passed to successServer.
            if (items != null)
                callback.successServer(items);
            else
                callback.failedServer();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    private static CrowdsourceManager singleton = null;
    private Context context;
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Guarded by isNetworkActiveLock. It starts false, so waitNetworkConnectivity blocks until the
     * first networkAvailable call.
     */
    private boolean isNetworkActive = false;
    private Boolean isNetworkActiveLock = new Boolean(true);


    private CrowdsourceManager(){

    }

    public static synchronized CrowdsourceManager getSingleton() {
        if (singleton == null) {
            singleton = new CrowdsourceManager();
        }
        return singleton;
    }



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
    public boolean initCrowdsourcing(Object[] args) throws CrowdsourcingException {

        // Two or three entries are accepted. The third, the incentive type, is optional.
        if ((args == null) || (args.length < 2) || (args.length > 3)) {
            throw new CrowdsourcingException("Invalid number of parameters");
        }

        context= (Context) args[0];
        CrowdsourcingCallback callback = (CrowdsourcingCallback) args[1];

        // Registered once; terminateCrowdsourcing unregisters it.
        if (networkStateReceiver == null) {
            networkStateReceiver = new NetworkStateReceiver();
            networkStateReceiver.addListener(this);
            // Connectivity broadcasts are delivered to this class through networkAvailable and
            // networkUnavailable.
            context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        try {
            // An incentive manager is created only when a third argument is given. Any value other
            // than Incentives.FUN is rejected.
            if (args.length == 3) {
                Integer incentiveType = (Integer) args[2];
                if (incentiveType == Incentives.FUN) {
                    mIncentiveManager= new FunIncentiveManager(context);
                    try {
                        mIncentiveManager.initialize(callback.getIncentiveCallback());
                    } catch (IncentiveException e) {
                        // If the incentive manager fails to initialize, incentives stay off
                        // (getIncentiveManager returns null) but crowdsourcing still starts.
                        mIncentiveManager = null;
                    }

                } else {
                    throw new CrowdsourcingException("No incentive manager found for incentiveType" + incentiveType);
                }
            }
        } catch (Exception e) {
            throw new CrowdsourcingException("Invalid incentive parameter");
        }

        // Context must already be set here, because super.init calls loadProperties, which reads
        // the assets through it.
        return super.init(callback);

    }


    /**
     * Blocks the calling thread until networkAvailable is reported. An interrupt is swallowed and
     * the wait resumes. The loop re-checks the flag after every wakeup.
     */
    public void waitNetworkConnectivity(){

            synchronized (isNetworkActiveLock) {

                while (!isNetworkActive) {
                    try {
                        isNetworkActiveLock.wait();

                    } catch (InterruptedException e) {

                    }
                }

            }

    }

    @Override
    public void networkAvailable() {
        Log.d("GoFlow", "Network up");

        synchronized (isNetworkActiveLock){
            isNetworkActive = true;
            // notifyAll wakes every waiting thread, not just one.
            isNetworkActiveLock.notifyAll();
        }
    }

    @Override
    public void networkUnavailable() {
        Log.d("GoFlow", "Network down");
        synchronized (isNetworkActiveLock){
            // Nothing is notified, because waiters only wait for the network to come up.
            isNetworkActive = false;
        }
    }


    public boolean terminateCrowdsourcing() {

        if (networkStateReceiver != null) {
            context.unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
        // Returns before teardown finishes. Completion is reported through crowdsourcingDisabled.
        return super.terminate();
    }

    /**
     * Retrieve monitored data asynchronously from the backend server given the criterion identified onto stationId and minFreshness.
     * A freshness value of -1 corresponds to any previous value.
     *
     * successServer and failedServer() are invoked as callback
     *
     * @param stationId
     * @param minFreshness
     * @param clazz
     * @param callback
     */
    public void getMonitoredDataAsync(String stationId, int minFreshness, Class<?> clazz, final CrowdSourcedServerCallback<?> callback) {

        // AsyncTask.execute must be called from the UI thread.
        new QueryServer(stationId, minFreshness, clazz, callback).execute();

    }

    public void getMonitoredDataAsync(String stationId, Class<?> clazz, CrowdSourcedServerCallback<?> callback) {

        // -1 accepts any previous value.
        getMonitoredDataAsync(stationId, -1, clazz, callback);

    }



    @Override
    protected Properties loadProperties(){
        // Load appId, credentials from properties file

        Properties props = new Properties();
        try {
            AssetManager am = context.getAssets();

            // Load a properties file
            InputStream inputStream = am.open("goflow.properties");
            try {
                props.load(inputStream);
            } finally {
                inputStream.close();
            }

        } catch (IOException ex) {
            // A missing or unreadable file makes init report crowdsourcingDisabled and return
            // false.
            return null;
        }

        return props;
    }

}
