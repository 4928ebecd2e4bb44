/*
 * Points chunks 5 to 8 at test files and restores their names after each test, since
 * Assets.assetNames is shared static state. The tests cover reading a whole chunk, the exception
 * or null a missing chunk gives, loading images by id and by variant, and drawing a cell font onto
 * a small image.
 */
package com.ea.sdk;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Assets;

public class ResourceStreamTest {
	private String[] saved;

	@Before
	public void pointChunksAtTestData() throws Exception {
		Device.setUp();
		saved = new String[] { Device.useChunk(5, "sdk/chunk.bin"), Device.useChunk(6, "sdk/sheet.png"),
				Device.useChunk(7, "sdk/font.rff"), Device.useChunk(8, "sdk/no-such-file") };
	}

	@After
	public void restore() {
		for (int i = 0; i < saved.length; i++)
			Device.restoreChunk(5 + i, saved[i]);
	}

	@Test
	public void chunkReadsBackWhole() throws IOException {
		ResourceStream stream = new ResourceStream(5);
		// The constructor reads the whole chunk, so available() is its full length before any
		// read.
		assertEquals(300, stream.available());
		byte[] data = new byte[stream.available()];
		new DataInputStream(stream).readFully(data);
		for (int i = 0; i < 300; i++)
			assertEquals(i % 256, data[i] & 0xFF);
		assertEquals(0, stream.available());
		assertEquals(-1, stream.read());
		assertEquals(300, ResourceStream.readAll(5).length);
	}

	@Test
	public void missingChunkThrowsAndGivesNull() {
		try {
			new ResourceStream(8);
			fail();
		} catch (IOException expected) {
		}
		try {
			// An id equal to the table length is out of range and throws before any file is looked
			// up.
			new ResourceStream(Assets.assetNames.length);
			fail();
		} catch (IOException expected) {
		}
		assertNull(ResourceStream.readAll(8));
		assertNull(ResourceStream.loadImage(8));
		assertNull(ResourceManager.createImage(new byte[] { 1, 2, 3 }, 0, 3));
	}

	@Test
	public void imagesLoadByIdAndVariant() {
		ImageWrapper image = ResourceStream.loadImage(6);
		assertEquals(4, image.getWidth());
		assertEquals(2, image.getHeight());
		// Only the variant id is loaded, so chunk 5's bytes need not be an image.
		assertEquals(4, ResourceStream.loadImage(5, 6).getWidth());
	}

	@Test
	public void fontDrawsGlyphCellsFromItsSheet() {
		Object font = ResourceManager.createFont(ResourceStream.loadImage(6), ResourceStream.readAll(7));
		ImageWrapper target = ResourceManager.createImage(4, 2);
		ResourceManager.setFont(font);
		ResourceManager.setGraphics(target.getGraphics());
		try {
			assertEquals(2, ResourceManager.getLineHeight());
			// Each of the two chars takes one cell width, 2 pixels, so the width is 4.
			assertEquals(4, ResourceManager.getTextWidth(new Text("BA")));
			ResourceManager.drawText(new Text("BA"), 0, 0, Graphics.TOP | Graphics.LEFT);
		} finally {
			// The font is static state and must not leak into other tests.
			ResourceManager.setFont(null);
		}
		int[] rgb = new int[8];
		// Scan length 4 matches the target's width, so rgb[2] is pixel (2, 0), the first pixel of
		// the second glyph's cell.
		target.image.getRGB(rgb, 0, 4, 0, 0, 4, 2);
		assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
		assertEquals(0xFF0000, rgb[2] & 0xFFFFFF);
		// One byte gives the cell width, but reading the height hits the end of the data, so
		// createFont returns null.
		assertNull(ResourceManager.createFont(target, new byte[] { 1 }));
	}
}
