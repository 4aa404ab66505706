package com.dalrebex.crowdsource.core;

/**
 * Receives the requests and the answers of a GoFlowRequestTask.
 */
public interface GoFlowRequestCallback<D, R> extends CrowdSourcedPullCallback<D>, CrowdSourcedReceiverCallback<D, R> {

	/**
	 * An answer came with a CLASS_VERSION of its location or value class other than this
	 * application's; the flag of the class that differs is false.
	 */
	public void invalidVersion(boolean validLocation, boolean validValue);
}
