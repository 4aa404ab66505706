package com.dalrebex.crowdsource.data;

/**
 * The place a datum is about; its id is the channel the datum travels on. An application's
 * location class has a public no-argument constructor and a public static Integer CLASS_VERSION,
 * not final: Gson sets it when it reads an answer.
 */
public interface GoFlowLocation extends HotSpot {
	public String getId();
}
