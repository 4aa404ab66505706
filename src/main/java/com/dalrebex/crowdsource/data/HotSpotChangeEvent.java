/*
 * Declares a callback interface that takes a state string and a channel name.
 */
package com.dalrebex.crowdsource.data;

public interface HotSpotChangeEvent {
	void notifyChange(String state);

	void initChannelName(String channelname);
}
