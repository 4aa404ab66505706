/*
 * Passed by CrowdSourcedServerPullTask.executeAsync to the manager's async fetch: successServer
 * carries the data array and failedServer signals failure.
 */
package com.dalrebex.crowdsource.core;

public interface CrowdSourcedServerCallback<T> {
    public void successServer(Object[] data);
    public void failedServer();
}
