/*
 * Reads a UUID string from a private preferences file when constructed. The first time, when none
 * is stored, it generates a random UUID and commits it, so later instances in this installation
 * read back the same id.
 */
package com.rallalia.mobappcreator;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A random id for this installation, created once and kept in its own preferences file.
 */
public class DeviceIdentify {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_uuid";

	private UUID uuid;

	public DeviceIdentify(Context context) {
		// Locking on the class keeps two constructors from each finding no id and storing
		// different UUIDs.
		synchronized (DeviceIdentify.class) {
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
			} else {
				uuid = UUID.randomUUID();
				prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
