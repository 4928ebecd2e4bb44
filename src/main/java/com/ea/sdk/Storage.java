package com.ea.sdk;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Saved data: one record store per slot, named "slot" plus the slot number, holding the data in
 * record 1. A failure is printed and leaves the slot as it was.
 */
public final class Storage {

	public static void save(int slot, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("slot" + slot, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		close(store);
	}

	/**
	 * Returns the slot's data, or null when nothing was saved in it.
	 */
	public static byte[] load(int slot) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore("slot" + slot, false);
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		close(store);
		return data;
	}

	private static void close(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
