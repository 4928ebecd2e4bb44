package com.ea.sdk;

/**
 * Returns the bytes of the chunk with the given id (null when it can't be read).
 */
public interface DataSource {
	public byte[] loadChunk(int id);
}
