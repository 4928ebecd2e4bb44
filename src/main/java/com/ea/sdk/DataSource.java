package com.ea.sdk;

/**
 * Returns the next chunk of data for the given size.
 */
public interface DataSource {
	public byte[] loadChunk(int size);
}
