package com.dalrebex.crowdsource.core;

import java.util.List;

/**
 * closest receives the self flag of the event that carried the items.
 */
public interface CrowdSourcedPullCallback<C> {
    public void updatePull(List<C> items, boolean closest);
    public void failedPull();
}
