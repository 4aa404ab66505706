package com.dalrebex.crowdsource.core;

/**
 * Each call carries the request id that GoFlowPushTask.sendData or bufferData returned.
 */
public interface GoFlowPushCallback<D> extends CrowdSourcedPushCallback<D> {
}
