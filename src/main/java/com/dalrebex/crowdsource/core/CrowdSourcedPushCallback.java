package com.dalrebex.crowdsource.core;

/**
 * Each call carries the request id that CrowdSourcedPushTask.sendData returned.
 */
public interface CrowdSourcedPushCallback<T> {
    public void failedPush(long requestId);
    public void successPush(long requestId);
    public void delayedPush(long requestId); // Data was not sent immediately, but will be sent later.
}
