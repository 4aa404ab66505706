/*
 * Counts the user's contributions in private shared preferences, so the count survives restarts,
 * and reports each new total to the callback set by initialize.
 */
package com.dalrebex.incentive.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the user's contributions, keeps the count on the device and tells the callback each new
 * count.
 */
public class FunIncentiveManager implements IncentiveManager {

	private static final String PREFS = "goflow_incentive_fun";
	private static final String COUNT = "contributions";

	private final SharedPreferences prefs;
	private IncentiveCallback callback;

	public FunIncentiveManager(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public void initialize(IncentiveCallback callback) throws IncentiveException {
		// Rejects a null callback so that newCrowdsourcingInfo has one to call.
		if (callback == null)
			throw new IncentiveException("No incentive callback");
		this.callback = callback;
	}

	@Override
	public synchronized void newCrowdsourcingInfo() {
		// Synchronized read, increment and write, so concurrent calls lose no count; e.g. a stored
		// 4 becomes 5 and the callback gets 5.
		int count = prefs.getInt(COUNT, 0) + 1;
		// commit writes synchronously before the callback runs.
		prefs.edit().putInt(COUNT, count).commit();
		callback.contributionsUpdated(count);
	}
}
