package com.dalrebex.crowdsource.core;

/**
 * Keeps the data waiting to be published, so that it is sent on the next connection.
 */
public interface GoFlowPersistency {

	public void addEntry(String id, String channel, String topic, String content);

	public void delEntry(String id);

	/**
	 * The ids of the entries added before the given time, in milliseconds.
	 */
	public String[] getOlderIDs(long time);

	/**
	 * The entry, or null when there is none with this id.
	 */
	public CSEntry getEntry(String id);
}
