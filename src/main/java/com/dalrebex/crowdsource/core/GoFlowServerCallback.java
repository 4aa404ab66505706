package com.dalrebex.crowdsource.core;

/**
 * Receives the results of getMonitoredDataAsync and GoFlowServerTask.executeAsync.
 */
public interface GoFlowServerCallback<T> extends CrowdSourcedServerCallback<T> {
}
