/*
 * Checks that Storage keeps one record per slot, with a later save replacing that slot's earlier
 * bytes, and that loading a slot never saved gives null.
 */
package com.ea.sdk;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StorageTest {

	@Before
	public void device() throws Exception {
		Device.setUp();
	}

	@Test
	public void keepsARecordPerSlot() {
		Storage.save(0, new byte[] { 1, 2, 3 });
		Storage.save(1, new byte[] { 9 });
		Storage.save(0, new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5 }, Storage.load(0));
		assertArrayEquals(new byte[] { 9 }, Storage.load(1));
	}

	@Test
	public void emptySlotGivesNull() {
		assertNull(Storage.load(42));
	}
}
