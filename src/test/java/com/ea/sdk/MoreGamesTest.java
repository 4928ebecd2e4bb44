package com.ea.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest {

	private static MoreGames menu() {
		return new MoreGames(240, 320) {
			protected void a(GraphicsWrapper g) {
			}
		};
	}

	@Test
	public void noEntriesMeansNotAvailable() throws Exception {
		MoreGames games = menu();
		games.load(null);
		assertFalse(games.isAvailable());
		games.load(new byte[0]);
		assertFalse(games.isAvailable());
		games.show("mnu");
		assertFalse(games.isBusy());
	}

	@Test
	public void listOpensMovesAndCloses() throws Exception {
		MoreGames games = menu();
		games.load("One|http://one.example/\r\nTwo|http://two.example/\nbroken line\n".getBytes("UTF-8"));
		games.load("First|http://first.example/\n".getBytes("UTF-8"));
		assertTrue(games.isAvailable());
		games.show("mnu");
		assertTrue(games.isBusy());
		games.press(2);
		games.press(1);
		assertTrue(games.isBusy());
		games.press(64);
		assertFalse(games.isBusy());
		games.press(16);
		assertFalse(games.isBusy());
	}
}
