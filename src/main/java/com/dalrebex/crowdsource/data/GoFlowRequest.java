package com.dalrebex.crowdsource.data;

import java.util.UUID;

/**
 * A request for crowd-sourced data, sent by GoFlowRequestTask on the channel of its location to
 * the applications that answer it. An application's request class has a public no-argument
 * constructor.
 */
public abstract class GoFlowRequest {

	private String uid;

	/**
	 * The location whose data is asked for: the channel of the request.
	 */
	public abstract String getLocationId();

	/**
	 * The canonical class name without its dots: the request topic is this id followed by
	 * "Request".
	 */
	public String getClassId() {
		return getClass().getCanonicalName().replace(".", "");
	}

	/**
	 * Gives the request a new unique id.
	 */
	public void setUID() {
		uid = UUID.randomUUID().toString();
	}
}
