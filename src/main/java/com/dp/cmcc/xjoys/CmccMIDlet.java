/*
 * On first start shows SplashCanvas instead of the game; later starts, and the splash's call to
 * startSdk, run the inherited SDK startup.
 */
package com.dp.cmcc.xjoys;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

public class CmccMIDlet extends SDKMIDlet {
	private boolean firstStart = true;
	
	public CmccMIDlet() {
		super();
	}
	
	public void startApp() {
		if(firstStart) {
			firstStart = false;
			Display.getDisplay(this).setCurrent(new SplashCanvas(this));
		}else{
			super.startApp();
		}
	}
	
	public final void startSdk() {
		super.startApp();
	}
}
