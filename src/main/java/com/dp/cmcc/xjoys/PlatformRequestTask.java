/*
 * Runnable that passes its URL to the SDK MIDlet's platformRequest on a separate thread and
 * ignores any exception.
 */
package com.dp.cmcc.xjoys;

import com.ea.sdk.SDKMIDlet;

final class PlatformRequestTask implements Runnable {
	private final String url;
	
	PlatformRequestTask(InfoCanvas infoCanvas, String url) {
		super();
		this.url = url;
	}
	
	public final synchronized void run() {
		try {
			SDKMIDlet.instance.platformRequest(url);
		} catch (Exception ex) {
		}
	}
}
