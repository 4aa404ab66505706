package com.dalrebex.incentive.core;

/**
 * The application's side of an incentive manager.
 */
public interface IncentiveCallback {

	/**
	 * The number of contributions the user has made so far.
	 */
	public void contributionsUpdated(int contributions);
}
