package com.ea.sdk;

/**
 * Called by SDKMIDlet when the phone pauses the game: the sound stops until the game plays it
 * again.
 */
public final class PauseHandler {
	private static PauseHandler instance;

	public static PauseHandler getInstance() {
		if (instance == null)
			instance = new PauseHandler();
		return instance;
	}

	public void onPause() {
		SoundManager.getInstance().stopAll();
	}
}
