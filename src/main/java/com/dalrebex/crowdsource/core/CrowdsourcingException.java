/*
 * Checked exception with a message only, thrown by initCrowdsourcing for invalid arguments.
 */
package com.dalrebex.crowdsource.core;

public class CrowdsourcingException extends Exception {

	private static final long serialVersionUID = -2838326165854335224L;

	
	public CrowdsourcingException(String message){
		super(message);
	}
	
	
	
}
