package com.dalrebex.incentive.core;

/**
 * Rewards the user's contributions; GoFlowPushTask tells it of each datum published.
 */
public interface IncentiveManager {

	public void initialize(IncentiveCallback callback) throws IncentiveException;

	public void newCrowdsourcingInfo();
}
