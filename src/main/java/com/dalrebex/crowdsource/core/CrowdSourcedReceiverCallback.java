/*
 * Handler that CrowdSourcedReceiver calls with each decoded request, together with the self flag
 * passed unchanged from the event.
 */
package com.dalrebex.crowdsource.core;

public interface CrowdSourcedReceiverCallback<C, R> {
    public void receiveRequest(R request, boolean self);
}
