package com.ea.sdk;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI sound chunks, fetched by id through the DataSource, one Player per id. The game
 * runs on without sound when the media layer fails, so those errors are printed and dropped.
 */
public final class SoundManager {
	private static SoundManager instance;

	private DataSource source;
	private Hashtable players = new Hashtable();
	private boolean enabled;
	private int volume = 100;
	private int loopCount = 1;

	public static SoundManager getInstance() {
		if (instance == null)
			instance = new SoundManager();
		return instance;
	}

	/**
	 * While disabled nothing plays.
	 */
	public void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * 0..100, for the next play.
	 */
	public void setVolume(int level) {
		volume = level;
	}

	public void setDataSource(DataSource chunks) {
		source = chunks;
	}

	/**
	 * Loads sound id so that play starts at once; it is a no-op before setDataSource.
	 */
	public void prepare(int id) {
		Integer key = new Integer(id);
		if (source == null || players.containsKey(key))
			return;
		try {
			byte[] data = source.loadChunk(id);
			if (data == null)
				return;
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			if (player == null)
				return;
			player.realize();
			player.prefetch();
			players.put(key, player);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays sound id from its start, as often as the last setLoopCount said (-1 without end).
	 */
	public void play(int id) {
		if (!enabled)
			return;
		prepare(id);
		Player player = (Player) players.get(new Integer(id));
		if (player == null)
			return;
		try {
			if (player.getState() == Player.STARTED)
				player.stop();
			player.setLoopCount(loopCount);
			player.setMediaTime(0);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			player.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void stop(int id) {
		Player player = (Player) players.get(new Integer(id));
		if (player == null)
			return;
		try {
			player.stop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies to the next play: -1 loops without end, 1 plays once.
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void stopAll() {
		for (Enumeration e = players.keys(); e.hasMoreElements();)
			stop(((Integer) e.nextElement()).intValue());
	}

	public void vibrate(int ms) {
		try {
			Display.getDisplay(MidletContext.getMidlet()).vibrate(ms);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
