package com.dalrebex.crowdsource.core;

/**
 * getHotspotId is used as the channel for both publishing and subscribing.
 */
public interface CrowdSourcedRequest {
	// Identify the 'place' from which the request is issued or associated.
	public String getHotspotId();
	// Identify the 'type' of information that is pushed or pulled.
	public String getCSValueId();	
}
