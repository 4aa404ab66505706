package com.dalrebex.crowdsource.core;

/**
 * The application's callback for initCrowdsourcing: the second element of its context array.
 */
public interface GoFlowManagerCallback extends CrowdsourcingCallback {
}
