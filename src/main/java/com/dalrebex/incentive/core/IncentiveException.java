package com.dalrebex.incentive.core;

/**
 * An incentive manager could not start.
 */
public class IncentiveException extends Exception {

	private static final long serialVersionUID = 4066392541935713346L;

	public IncentiveException(String message) {
		super(message);
	}
}
