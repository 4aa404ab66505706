package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * This class implement the ability to retrieve CSD directly from the server
 *
 * @param <D> class of the data that we want to receive
 */
public abstract class GoFlowServerTask<D extends GoFlowData>{

	private Class<D> clazz;
	String locationId = null;
	/**
	 * Stays -1 with the two-argument constructor. It is passed unchanged to the factory.
	 */
	int freshness = -1;
	
	/**
	 * Construct a task to receive the latest CSD stored on the server
	 * @param clazz The class of the CSD stored on the server
	 * @param locationId the location from which the CSD is wanted
	 */
	public GoFlowServerTask(Class<D> clazz,String locationId){
		
		this.clazz = clazz;
		this.locationId = locationId;

	}
	
	/**
	 * Construct a task to receive the latest CSD stored on the server
	 * @param clazz The class of the CSD stored on the server
	 * @param locationId the location from which the CSD is wanted
	 * @param freshness freshness of the wanted CSD, in seconds
	 */
	public GoFlowServerTask(Class<D> clazz,String locationId, int freshness){
		
		this.clazz = clazz;
		this.locationId = locationId;
		this.freshness = freshness;
	}

	/**
	 * Send a request to the server to have the CSD stored in it
	 * @return the latest CSD stored on the server
	 * @throws GoFlowException
	 */
	public D[] execute() throws GoFlowException {
		// Unchecked cast, and the factory's array is returned as is.
		return (D[]) GoFlowFactory.getSingleton().getMonitoredData(locationId, false, freshness, clazz);
	}
	
	/**
	 * Send a request to the server to have the CSD stored in it; the result is passed to the callback
	 * @param callback receives the latest CSD stored on the server, or the failure
	 */
	public void executeAsync(GoFlowServerCallback callback){
		try {
			GoFlowFactory.getSingleton().getMonitoredDataAsync(locationId, false, freshness, clazz, callback);
		} catch (GoFlowException e) {
			// Only a GoFlowException thrown during this call is turned into failedServer.
			callback.failedServer();
		}
	}
	
}
