package com.ea.sdk;

import org.junit.Test;

public class SoundManagerTest {

	@Test
	public void mediaErrorsDoNotStopTheGame() {
		SoundManager sound = SoundManager.getInstance();
		sound.setEnabled(true);
		sound.play(432);
		sound.setDataSource(new DataSource() {
			public byte[] loadChunk(int id) {
				return id == 435 ? new byte[] { 1, 2, 3 } : null;
			}
		});
		sound.prepare(435);
		sound.setLoopCount(-1);
		sound.play(435);
		sound.play(432);
		sound.stop(435);
		sound.stopAll();
		sound.vibrate(100);
		PauseHandler.getInstance().onPause();
	}
}
