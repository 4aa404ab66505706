package com.dalrebex.crowdsource.core;

/**
 * Incentive types, the optional third element of the initCrowdsourcing context array.
 */
public class Incentives {

	/** Counts the user's contributions: FunIncentiveManager. */
	public static final int FUN = 1;
}
