/*
 * Turns connectivity broadcasts into calls on its listeners: each broadcast reads the active
 * network and calls networkAvailable or networkUnavailable on every listener. Listeners may be
 * added and removed at any time.
 */
package com.dalrebex.crowdsource.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION: on each broadcast it tells its
 * listeners whether the device is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public interface NetworkStateReceiverListener {
		public void networkAvailable();

		public void networkUnavailable();
	}

	/**
	 * The copy-on-write list lets onReceive iterate while listeners are added or removed from
	 * other threads.
	 */
	private final List<NetworkStateReceiverListener> listeners = new CopyOnWriteArrayList<NetworkStateReceiverListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as disconnected.
		boolean connected = info != null && info.isConnected();
		for (NetworkStateReceiverListener listener : listeners) {
			if (connected)
				listener.networkAvailable();
			else
				listener.networkUnavailable();
		}
	}

	public void addListener(NetworkStateReceiverListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NetworkStateReceiverListener listener) {
		listeners.remove(listener);
	}
}
