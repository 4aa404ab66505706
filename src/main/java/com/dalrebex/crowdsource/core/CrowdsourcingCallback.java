package com.dalrebex.crowdsource.core;

import com.dalrebex.incentive.core.IncentiveCallback;

/**
 * Most of these methods are called from connection threads rather than the caller's thread.
 */
public interface CrowdsourcingCallback {

    // Invoked in case of successful asynchronous initialization

    /**
     * Callback for crowdsourcing
     */
    public void crowdsourcingEnabled();

    /**
     * Callback for crowdsourcing
     */
    public void crowdsourcingDisabled();

    /**
     * Callback for crowdsourcing
     */
    public void crowdsourcingNetworkPending();

    /**
     * Define for incentive manager callback
     * @return a valid incentive callback
     */
    public IncentiveCallback getIncentiveCallback();

}
