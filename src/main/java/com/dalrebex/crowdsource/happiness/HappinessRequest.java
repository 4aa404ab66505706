package com.dalrebex.crowdsource.happiness;

import com.dalrebex.crowdsource.core.CrowdSourcedRequest;

/**
 * Request for the get-method of the happiness crowdsourced value of a ReEvent
 * Station.
 */
public class HappinessRequest implements CrowdSourcedRequest {

	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	public static final long INTERVAL = 15 * 60 * 1000;

	private Station subject;
	private long timestamp;

	/**
	 * Leaves the station null, so setStation must run before getHotspotId.
	 */
	public HappinessRequest() {
		;
	}

	public HappinessRequest(Station station) {
		subject = station;
	}

	public Station getStation() {
		return subject;
	}

	public void setStation(Station station) {
		subject = station;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimstamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getHotspotId() {
		return subject.getId();
	}

	@Override
	public String getCSValueId() {
		// The ID is the canonical class name with the dots taken out, e.g.
		// "comdalrebexcrowdsourcehappinessHappinessLevel".
		return HappinessLevel.class.getCanonicalName().replace(".", "");
	}
}
