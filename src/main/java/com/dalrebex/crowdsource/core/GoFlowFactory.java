package com.dalrebex.crowdsource.core;

/**
 * Gives the applications and the tasks the one GoFlowManager of the process.
 */
public class GoFlowFactory {

	public static GoFlowInterface getSingleton() {
		return GoFlowManager.getSingleton();
	}
}
