/*
 * Android implementation of the crowdsourcing client, kept as a lazily created singleton.
 * initCrowdsourcing checks its argument array, stores the Context and sets the default cipher
 * list. It then optionally builds a fun incentive manager, opens the local database and hands over
 * to the core init. terminateCrowdsourcing and initCrowdsourcing coordinate through
 * pendingOperation and the inherited terminateWaiting and isFlushOngoing flags. Connectivity
 * changes arrive through a NetworkStateReceiver registered on the Context, and they wake threads
 * blocked on the connectivity locks.
 */
package com.dalrebex.crowdsource.core;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.dalrebex.crowdsource.storage.CSDatabase;
import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveException;
import com.dalrebex.platform.PlatformInfo;
import com.dalrebex.revent.client.EventClient;
import com.rabbitmq.client.impl.FrameHandlerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

public class GoFlowManager extends GoFlowManagerCore implements NetworkStateReceiver.NetworkStateReceiverListener {
	
	/**
	 * Runs one getMonitoredData call off the main thread, then reports on the UI thread. A
	 * GoFlowException leaves items null, so both a thrown error and a null result end in
	 * failedServer.
	 */
	private class QueryServer extends AsyncTask<Void, Void,Void> {

		String stationId;
		boolean isServerTS;
		int minFreshness;
		Class clazz;
		GoFlowServerCallback<?> callback;
		Object[] items;
		
		public QueryServer(String stationId, boolean isServerTS, int minFreshness, Class clazz, GoFlowServerCallback<?> callback) {
			this.stationId = stationId;
			this.minFreshness = minFreshness;
			this.isServerTS = isServerTS;
			this.clazz = clazz;
			this.callback = callback;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				items = GoFlowFactory.getSingleton().getMonitoredData(stationId, isServerTS, minFreshness, clazz);
			} catch (GoFlowException e) {
			}
			return null;
		}
		protected void onProgressUpdate(Void... progress) {
	    }

		protected void onPostExecute(Void result) {
			if(items != null)
				callback.successServer(items);
			else
				callback.failedServer();
		}
	}

	private Context context;
	private NetworkStateReceiver networkStateReceiver;
	private static GoFlowManager singleton = null;
	/**
	 * Opened here and also stored in the inherited persistencyDB, whose null check keeps a later
	 * init from opening a second one.
	 */
	public CSDatabase entryDB = null;
	
	private GoFlowManager() {
		super();
	}	
	
	/**
	 * Synchronized so that concurrent first callers share one instance; the private constructor
	 * makes this the only way to obtain one.
	 */
	public static synchronized GoFlowManager getSingleton() {
		if(singleton == null) {
			singleton = new GoFlowManager();
		}
		return singleton;
	}
	
	@Override
	public boolean initCrowdsourcing(Object[] crowdsourcingContext, boolean startConnection) throws GoFlowException {
		// Null or any length other than two or three fails with code 400 before any state changes.
		if(crowdsourcingContext == null || crowdsourcingContext.length < 2 || crowdsourcingContext.length > 3) {
			throw new GoFlowException(400, "Invalid number of parameters");
		}
		
		// A terminate waiting for a flush is released here. With terminateWaiting cleared,
		// terminateCrowdsourcing returns true and leaves the session running.
		synchronized(pendingOperation) {
			if(terminateWaiting) {
				terminateWaiting = false;
				pendingOperation.notifyAll();
			}
			// Claiming isInitDone inside the lock makes a concurrent second caller return true
			// instead of initialising twice; every later path that throws or returns false resets
			// it.
			if(isInitDone)
				return true;
			isInitDone = true;
		}
		
		context = (Context) crowdsourcingContext[0];
		GoFlowManagerCallback callback = (GoFlowManagerCallback) crowdsourcingContext[1];
		
		deviceInfo = new PlatformInfo(context);
		
		try {
			// A cipher setup failure is only printed, and init continues.
			setSSLCiphers();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			if(crowdsourcingContext.length == 3) {
				// A wrong element type or an unknown incentive type ends in the catch below, which
				// resets isInitDone and throws 604.
				Integer incentiveType = (Integer) crowdsourcingContext[2];
				if(incentiveType == Incentives.FUN) {
					mIncentiveManager = new FunIncentiveManager(context);
					try {
						// If the incentive manager cannot initialise, init goes on without one
						// instead of failing.
						mIncentiveManager.initialize(callback.getIncentiveCallback());
					}
					catch(IncentiveException e) {
						mIncentiveManager = null;
					}
				}
				else {
					isInitDone = false;
					throw new GoFlowException(604, "No incentive manager found for incentiveType"+incentiveType);
				}
			}
		}
		catch(Exception e) {
			isInitDone = false;
			throw new GoFlowException(604, "Invalid incentive parameter");
		}
		
		try {
			// When persistencyDB is already set, the existing database is reused.
			if(persistencyDB == null) {
				this.entryDB = new CSDatabase(context);
				this.entryDB.open();
				persistencyDB = entryDB;
			}
		}
		catch(Exception e) 
		{
			isInitDone = false;
			throw new GoFlowException(604, "Cannot initialize local database");
		}
		
		try {
			// The core init decides the result; both false and an exception clear isInitDone.
			if(super.init(callback, startConnection))
				return true;
			isInitDone = false;
			return false;
		}
		catch(Exception e) {
			isInitDone = false;
			throw new GoFlowException(604, "Cannot initialize crowdsourcing : " + e.getMessage());
		}
		
	}

	@Override
	public boolean terminateCrowdsourcing() {
		// Sets terminateWaiting before checking the flush, so an init arriving meanwhile knows to
		// release the wait. The wait releases pendingOperation, so the flush can end and notify.
		synchronized(pendingOperation) {
			terminateWaiting = true;
			if(isFlushOngoing) {
				try {
					// An interrupt also ends the wait; terminateWaiting is then still true, so
					// termination goes ahead.
					pendingOperation.wait();
				}catch(InterruptedException ir) {
				}
				if(terminateWaiting == false)
					return true;
			}
			terminateWaiting = false;
			// Clearing isInitDone before super.terminate lets a following init run in full again.
			isInitDone = false;
		}
		return super.terminate();
	}

	@Override
	public void getMonitoredDataAsync(String stationId, boolean isServerTS, int freshnessSec, 
			Class<?> cls, GoFlowServerCallback<?> callback) {
		// A new task is built for each call, because an AsyncTask instance can execute only once.
		new QueryServer(stationId, isServerTS, freshnessSec, cls, callback).execute();
	}

	@Override
	public void getMonitoredDataAsync(String stationId, Class<?> cls, GoFlowServerCallback<?> callback) {
		this.getMonitoredDataAsync(stationId, false, -1, cls, callback);
	}

	public Context getContext() {
		return context;
	}
	@Override
	protected Properties loadProperties() {
		// Reads goflow.properties from the app assets, so context must already be set. It returns
		// null rather than an empty Properties when the asset cannot be opened or read.
		Properties props = new Properties();
		try {
			AssetManager m = context.getAssets();
			InputStream is = m.open("goflow.properties");
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e1) {
			props = null;
		}
		return props;
	}
	
	public void waitNetworkConnectivity() {
		synchronized(waitConnectivityLock) {
			// The loop re-checks the flag, so spurious wakeups and interrupts keep the caller
			// waiting until networkAvailable sets it.
			while(!isNetworkActive) {
				try {
					waitConnectivityLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
    
	@Override
	public boolean hasNetworkConnectivity() {
		return isNetworkActive;
	}
	
	@Override
	public void networkAvailable() {
		// The flag is set before notifying, so woken waiters see it true when they re-check.
		isNetworkActive = true;
		synchronized(isNetworkActiveLock) {
			isNetworkActiveLock.notifyAll();
		}
		synchronized(waitConnectivityLock) {
			waitConnectivityLock.notifyAll();
		}
	}

	@Override
	public void networkUnavailable() {
		// No notification is sent here; only the change to available wakes waiters.
		isNetworkActive = false;
	}

	private void setSSLCiphers() throws UnknownHostException, IOException {
		// A single suite, set as the default for the RabbitMQ client's FrameHandlerFactory.
		String[] hardCiphers = new String[] {"DHE-RSA-AES256-SHA"};
		FrameHandlerFactory.setDefaultCiphers(hardCiphers);
	}
	
	/**
	 * Builds trust managers that accept the one CA certificate shipped as an asset and installs
	 * them on EventClient; it reads assets, so context must be set first.
	 */
	private void prepareCert() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// Load CAs from an InputStream
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		AssetManager m = context.getAssets();
		InputStream caInput = m.open("startssl_ca.crt");
		Certificate ca;
		try {
		    ca = cf.generateCertificate(caInput);
		} finally {
		    caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null creates an empty keystore to hold the CA entry.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);
		EventClient.setTrustManagers(tmf.getTrustManagers());
	}
	
	@Override
	protected synchronized void registerNetworkReceiver() {
		// Before init there is no Context to register on, so the call does nothing.
		if(context == null)
			return;
		networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));		
	}
	
	@Override
	protected synchronized void unregisterNetworkReceiver() {
		if(networkStateReceiver == null)
			return;
		networkStateReceiver.removeListener(this);
		try {
			context.unregisterReceiver(networkStateReceiver);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Clearing the field makes a repeated call return at once; an error from unregistering is
		// only printed.
		networkStateReceiver = null;
	}

}
