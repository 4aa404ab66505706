package com.dalrebex.crowdsource.core;

import java.util.List;

/**
 * self is the flag of the event that carried the items: whether this process published it.
 */
public interface CrowdSourcedPullCallback<C> {
    public void updatePull(List<C> items, boolean self);
    public void failedPull();
}
