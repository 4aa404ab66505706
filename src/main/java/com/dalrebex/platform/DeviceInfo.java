package com.dalrebex.platform;

import java.util.UUID;

/**
 * The device a datum comes from.
 */
public interface DeviceInfo {
	public String getDeviceMaker();

	public String getDeviceModel();

	public String getDeviceOS();

	public UUID getDeviceUID();
}
