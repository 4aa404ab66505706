package com.dalrebex.crowdsource.data;

import java.lang.reflect.ParameterizedType;
import java.util.UUID;

/**
 * One crowd-sourced datum: a location and a value, with the device that gave it. An application
 * declares its data as a class such as {@code class Noise extends GoFlowData<Street, Level> {}};
 * its class id names the topics its data travels on.
 */
public abstract class GoFlowData<L extends GoFlowLocation, V extends GoFlowValue> {

	protected L crowdSourcedLocation;
	protected V crowdSourcedValue;

	private String uid;
	/** when the datum was given, in milliseconds */
	private long timestamp;
	private String deviceMaker, deviceModel, deviceOS, deviceId;

	/**
	 * The canonical class name without its dots.
	 */
	public String getClassId() {
		return getClass().getCanonicalName().replace(".", "");
	}

	public Class<?> locationClass() {
		return typeArgument(0);
	}

	public Class<?> dataClass() {
		return typeArgument(1);
	}

	private Class<?> typeArgument(int index) {
		Class<?> c = getClass();
		while (c.getSuperclass() != GoFlowData.class)
			c = c.getSuperclass();
		return (Class<?>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[index];
	}

	/**
	 * Gives the datum a new unique id, and its time.
	 */
	public void setUID() {
		uid = UUID.randomUUID().toString();
		timestamp = System.currentTimeMillis();
	}

	public L getCrowdSourcedLocation() {
		return crowdSourcedLocation;
	}

	public void setCrowdSourcedLocation(L crowdSourcedLocation) {
		this.crowdSourcedLocation = crowdSourcedLocation;
	}

	public V getCrowdSourcedValue() {
		return crowdSourcedValue;
	}

	public void setCrowdSourcedValue(V crowdSourcedValue) {
		this.crowdSourcedValue = crowdSourcedValue;
	}

	public void setDeviceMaker(String deviceMaker) {
		this.deviceMaker = deviceMaker;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
