package com.dalrebex.crowdsource.core;

/**
 * A crowdsourcing failure with its code: 400 invalid parameter, 601 null response, 604 failed
 * request or initialisation, 605 refused login, 620 library not initialised; other codes are the
 * server's HTTP status.
 */
public class GoFlowException extends CrowdsourcingException {

	private static final long serialVersionUID = 6211493320575284817L;

	private final int code;

	public GoFlowException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
