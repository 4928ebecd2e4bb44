package com.ea.sdk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.Assets;

/**
 * Test helper: a headless MicroEmulator device with in-memory RMS, set up once, so that MIDP
 * classes (Image, RecordStore) work; and chunk names pointed at test data for one test.
 */
final class Device {
	private static boolean ready;

	static synchronized void setUp() throws Exception {
		if (ready)
			return;
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(new Headless());
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		ready = true;
	}

	/**
	 * Points chunk id at a test file and returns the old name, for restoreChunk.
	 */
	static String useChunk(int id, String path) {
		String old = Assets.assetNames[id];
		Assets.assetNames[id] = path;
		return old;
	}

	static void restoreChunk(int id, String name) {
		Assets.assetNames[id] = name;
	}
}
