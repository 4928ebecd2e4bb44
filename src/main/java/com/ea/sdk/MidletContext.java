package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Holds the running MIDlet and hands each frame's graphics on to the SDK text calls.
 */
public final class MidletContext {
	private static MIDlet midlet;

	static void setMidlet(MIDlet owner) {
		midlet = owner;
	}

	static MIDlet getMidlet() {
		return midlet;
	}

	static GraphicsWrapper createGraphics() {
		return new GraphicsWrapper();
	}

	static void setGraphics(GraphicsWrapper graphics) {
		ResourceManager.setGraphics(graphics);
	}
}
