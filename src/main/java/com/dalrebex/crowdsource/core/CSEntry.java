package com.dalrebex.crowdsource.core;

/**
 * One datum waiting to be published: its request id, channel, topic and JSON content.
 */
public class CSEntry {

	private final String uid, channel, topic, content;

	public CSEntry(String uid, String channel, String topic, String content) {
		this.uid = uid;
		this.channel = channel;
		this.topic = topic;
		this.content = content;
	}

	public String getUid() {
		return uid;
	}

	public String getChannel() {
		return channel;
	}

	public String getTopic() {
		return topic;
	}

	public String getContent() {
		return content;
	}
}
