/*
 * Fetches monitored data of type C for one hotspot through the crowdsource manager singleton,
 * either blocking through execute or with a callback through executeAsync. freshness stays -1
 * unless the three-argument constructor sets it in seconds.
 */
package com.dalrebex.crowdsource.core;

public abstract class CrowdSourcedServerPullTask<C> {


    private Class<C> clazz;

    String location = null;
    int freshness = -1;

    public CrowdSourcedServerPullTask(Class<C> clazz, String hotspotId) {
        this.clazz = clazz;
        location = hotspotId;
    }

    public CrowdSourcedServerPullTask(Class<C> clazz, String hotspotId, int freshnessSec) {
        this.clazz = clazz;
        location = hotspotId;
        freshness = freshnessSec;
    }

    public C[] execute() {
        return (C[]) CrowdsourceManagerFactory.getSingleton().getMonitoredData(location,  freshness,this.clazz);
    }

    public void executeAsync(CrowdSourcedServerCallback callback){
        CrowdsourceManagerFactory.getSingleton().getMonitoredDataAsync(location, freshness, this.clazz, callback);
    }
}
