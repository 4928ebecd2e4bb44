/*
 * Checks how ResourceManager gives strings per language and per pack, fills a given Text in place,
 * picks a language from the locale and lays out wrapped text. Its state is all static, so each
 * test starts with the header and pack 1 loaded and the device font selected, and @After puts back
 * language 0 and clears the locale property so that no test sees another's choices.
 */
package com.ea.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceManagerTest {

	@Before
	public void loadTestPacks() throws Exception {
		Device.setUp();
		// A cell font left selected by another test would change text widths; null selects the
		// device font.
		ResourceManager.setFont(null);
		InputStream in = getClass().getResourceAsStream("/sdk/hdr");
		byte[] hdr = new byte[1024];
		// The header is read into a zero-padded buffer; loadHeader stops after the pack names and
		// never reads the bytes that follow.
		in.read(hdr);
		in.close();
		ResourceManager.loadHeader(hdr);
		ResourceManager.loadPack(1);
	}

	@After
	public void english() {
		ResourceManager.setLanguage(0);
		System.clearProperty("microedition.locale");
	}

	@Test
	public void stringFollowsTheChosenLanguage() {
		ResourceManager.setLanguage(0);
		assertEquals("Loading", ResourceManager.getString(2, null).toString());
		ResourceManager.setLanguage(1);
		assertEquals("Chargement", ResourceManager.getString(2, null).toString());
		ResourceManager.setLanguage(3);
		assertEquals("Nein", ResourceManager.getString(1, null).toString());
	}

	@Test
	public void givenTextIsFilledInPlace() {
		Text text = new Text("old");
		ResourceManager.setLanguage(4);
		assertSame(text, ResourceManager.getString(0, text));
		assertEquals("S\u00ed", text.toString());
	}

	@Test
	public void packsLoadInTurn() {
		assertTrue(ResourceManager.isPackLoaded(1));
		assertFalse(ResourceManager.isPackLoaded(2));
		assertFalse(ResourceManager.isPackLoaded(3));
		// As this assert shows, pack 1 does not hold id 3, so it reads as empty text until pack 2
		// is loaded.
		assertEquals("", ResourceManager.getString(3, null).toString());
		ResourceManager.loadPack(2);
		assertTrue(ResourceManager.isPackLoaded(2));
		ResourceManager.setLanguage(2);
		assertEquals("Livello", ResourceManager.getString(3, null).toString());
		assertEquals("S\u00ec", ResourceManager.getString(0, null).toString());
	}

	@Test
	public void unknownIdOrPackGivesEmptyText() {
		assertEquals("", ResourceManager.getString(999, null).toString());
		// loadPack catches and prints any failure to read the pack, so nothing is thrown here and
		// isPackLoaded stays false.
		ResourceManager.loadPack(7);
		assertFalse(ResourceManager.isPackLoaded(7));
	}

	@Test
	public void textAppendsValues() {
		assertEquals("No: 50", ResourceManager.getString(1, null).append(new Text(": ")).append(50).toString());
	}

	@Test
	public void languageIsTakenFromTheLocaleOrSuggested() {
		System.setProperty("microedition.locale", "fr-FR");
		assertEquals(1, ResourceManager.getLanguage(-1));
		System.setProperty("microedition.locale", "es");
		assertEquals(4, ResourceManager.getLanguage(-1));
		System.setProperty("microedition.locale", "ja-JP");
		assertEquals(-1, ResourceManager.getLanguage(-1));
		System.clearProperty("microedition.locale");
		assertEquals(-1, ResourceManager.getLanguage(-1));
	}

	@Test
	public void wrapKeepsTheBitmapFontLayout() {
		// At i = 3 the char before is '|', so a line starts at 0 and the next at 3; the layout is
		// then n = 2, starts 0 and 3, end 5, and the newline char.
		short[] lines = ResourceManager.wrapText(new Text("ab|cd"), null, 1000, (short) '|');
		assertArrayEquals(new short[] { 2, 0, 3, 5, '|' }, lines);
		assertNull(ResourceManager.wrapText(new Text(""), null, 1000, (short) '|'));
	}
}
