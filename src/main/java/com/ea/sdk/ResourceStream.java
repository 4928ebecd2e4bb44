package com.ea.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Assets;

/**
 * Reads chunk id, the resource file "/" + Assets.assetNames[id] at the jar root. The chunk is
 * read whole when the stream opens, so available() is everything not yet read. It needs no
 * header, so chunks can be read before ResourceManager.loadHeader.
 */
public final class ResourceStream extends InputStream {
	private byte[] data;
	private int position;

	/**
	 * Throws IOException when id names no chunk or the file is missing.
	 */
	public ResourceStream(int id) throws IOException {
		if (id < 0 || id >= Assets.assetNames.length)
			throw new IOException("no chunk " + id);
		InputStream in = ResourceStream.class.getResourceAsStream("/" + Assets.assetNames[id]);
		if (in == null)
			throw new IOException("missing chunk " + id + " " + Assets.assetNames[id]);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			data = out.toByteArray();
		} finally {
			in.close();
		}
	}

	public int read() {
		if (position >= data.length)
			return -1;
		return data[position++] & 0xFF;
	}

	public int read(byte[] buffer, int offset, int length) {
		if (length == 0)
			return 0;
		if (position >= data.length)
			return -1;
		if (length > data.length - position)
			length = data.length - position;
		System.arraycopy(data, position, buffer, offset, length);
		position += length;
		return length;
	}

	public int available() {
		return data.length - position;
	}

	/**
	 * All bytes of chunk id, or null (printed) when it can't be read.
	 */
	public static byte[] readAll(int id) {
		try {
			return new ResourceStream(id).data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The PNG in chunk id as an image, or null (printed) when it can't be read.
	 */
	public static ImageWrapper loadImage(int id) {
		byte[] png = readAll(id);
		if (png == null)
			return null;
		return ResourceManager.createImage(png, 0, png.length);
	}

	/**
	 * The colour variant of image id: the variant chunk is a whole PNG of the same size, and it is
	 * what is returned.
	 */
	public static ImageWrapper loadImage(int id, int variant) {
		return loadImage(variant);
	}
}
