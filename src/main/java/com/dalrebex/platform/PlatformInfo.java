package com.dalrebex.platform;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Android device: maker, model and OS from android.os.Build, and a UID made from the
 * device's ANDROID_ID.
 */
public class PlatformInfo implements DeviceInfo {

	private final UUID uid;

	public PlatformInfo(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		uid = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getDeviceMaker() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getDeviceOS() {
		return "Android " + Build.VERSION.RELEASE;
	}

	@Override
	public UUID getDeviceUID() {
		return uid;
	}
}
