/*
 * A fixed 240x320 canvas that collects input on the UI thread and hands it to the game on the SDK
 * loop thread. Key callbacks set bit masks through keyToBit and queue timed events in a 512-slot
 * ring; pointer callbacks queue events with x and y packed into one int. processEvents, run once
 * per frame by SDKMIDlet.run, folds the masks into keyState and justPressed, then drains the ring
 * into the GameListener. init creates the GameApp listener and the graphics wrapper, and paint
 * draws through that listener unless the MIDlet is paused.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameApp;

public final class GameCanvas extends Canvas
{
  GameListener listener;
  private GraphicsWrapper graphics;

  /**
   * Parallel arrays forming the event ring; type 1 is key down, 2 key up, 5 pointer down, 6
   * pointer up and 7 pointer drag.
   */
  private int[] eventTypes = new int[512];
  private int[] eventCodes = new int[512];
  private long[] eventTimes = new long[512];
  /**
   * Equal indices mean the ring is empty; both wrap at 512.
   */
  private int readIndex = 0;
  private int writeIndex = 0;

  /**
   * Masks indexed by keyToBit bits: keyState holds keys down, and justPressed holds those down
   * this frame but not last. pendingPressed and releasedKeys gather presses and releases from the
   * UI thread until processEvents folds them in.
   */
  private static int keyState = 0;
  private static int justPressed = 0;
  private static int pendingPressed = 0;
  private static int repeatedKeys = 0;
  private static int releasedKeys = 0;
  /**
   * While positive, all input callbacks drop their events; processEvents lowers it by one per
   * frame and reset zeroes it.
   */
  private static int inputLock = 0;

  private long baseTime = 0;
  private boolean initialized = false;

  public final int getWidth() {
	  return 240;
  }
  
  public final int getHeight() {
	  return 320;
  }

  private int reserved = 0;
  private int repeatDelay = 5;
  private int padding = 3;
  private int margin = 3;
  private int lastKeyCode = -1;
  private static int[] trackedKeyCodes = {-6, -1, -7, -3, -5, -4, 42, -2, 35};
  private boolean[] trackedKeyFlags = new boolean[9];

  /**
   * Set by the constructor so the static reset can reach the ring indices.
   */
  private static GameCanvas instance = null;
  private static String name = null;

  GameCanvas()
  {
    instance = this;
  }

  final void processEvents() {
    if(inputLock > 0)
      inputLock--;

    int previousKeyState = keyState;
    // The UI thread's keyPressed and keyReleased wait while the masks are read and cleared, so no
    // press or release is lost between them.
    synchronized(this) {
      // Releases are applied before presses, so a key pressed and released within one frame still
      // reads as down for that frame.
      keyState &= ~releasedKeys;
      keyState |= pendingPressed;

      justPressed = keyState & ~previousKeyState;

      // Keeps only releases of keys also pressed this frame, so they take effect next call; e.g. a
      // quick tap of bit 16 sets keyState now and the kept release clears it on the next frame.
      releasedKeys &= pendingPressed;
      pendingPressed = 0;
    }

    repeatedKeys = 0;

    while(writeIndex != readIndex) {
      int eventType = eventTypes[readIndex];

      // Types 3 and 4 pass the code through unmapped; key events map their key code to its bit.
      final int key = eventTypes[readIndex] == 3 ||
              eventTypes[readIndex] == 4 ?
              eventCodes[readIndex] : keyToBit(eventCodes[readIndex]);

      // For pointer events the code holds x in the high 16 bits and y in the low 16; e.g. (100,
      // 50) is 6553650 and unpacks to 100 and 50.
      final int coord = eventCodes[readIndex];
      final long time = eventTimes[readIndex];

      readIndex++;

      if(readIndex == 512) {
          readIndex = 0;
      }

      if(eventType == 1) {
          listener.onKeyDown(key, time);
      }

      if(eventType == 2) {
          listener.onKeyUp(key, time);
      }

      if(eventType == 5) {
          listener.onPointerDown(coord >> 16, (coord & 0xffff) , time);
      }

      if(eventType == 6) {
          listener.onPointerUp(coord >> 16, (coord & 0xffff), time);
      }

      if(eventType == 7) {
          listener.onPointerDrag(coord >> 16, (coord & 0xffff), time);
      }
    }
  }

  // maps a key code to its bit in the key state masks
  private static int keyToBit(int keyCode) {
		if (keyCode == -1024)
			return 0x4000000;
		if (keyCode == -1024)
			return 0x8000000;
		if (keyCode == -1024)
			return 0x10000000;
		if (keyCode == -1024)
			return 0x20000000;
		if (keyCode == -1024)
			return 0x40000000;
		if (keyCode == -1024)
			return 0x80000000;
		if (keyCode == -1)
			return 1;
		if (keyCode == -2)
			return 2;
		if (keyCode == -3)
			return 4;
		if (keyCode == -4)
			return 8;
		if (keyCode == -5)
			return 16;
		if (keyCode == -6)
			return 32;
		if (keyCode == -11)
			return 0x800000;
		if (keyCode == -7)
			return 0x000040;
		if (keyCode == -13)
			return 0x200000;
		if (keyCode == -14)
			return 0x400000;
		if (keyCode == 4098)
			return 0x100000;
		if (keyCode == -8)
			return 0x080000;
		// Digits take consecutive bits from 128: '0' gives 128, '5' gives 4096, '9' gives 65536.
		if (keyCode >= '0' && keyCode <= '9')
			return 128 << (keyCode - '0');
		if (keyCode == '*')
			return 0x20000;
		if (keyCode == '#')
			return 0x40000;
		// Unknown codes give 0, so they set no mask bit, yet their queued key events still reach
		// the listener with key 0.
		return 0;
	}

  /**
   * True if any bit of keyMask is down as of the last processEvents.
   */
  public static boolean isHeld(int keyMask)
  {
    if((keyState & keyMask) != 0) {
        return true;
    }
    else
    {
        return false;
    }
  }

  /**
   * True if any bit of keyMask went down in the last processEvents.
   */
  public static boolean wasPressed(int keyMask)
  {
    if((justPressed & keyMask) != 0) {
        return true;
    }
    else
    {
        return false;
    }
  }

  /**
   * Clears every mask and drops queued events by moving writeIndex to readIndex, ignoring its
   * argument; a GameCanvas must already exist. SDKMIDlet.resume calls it.
   */
  public static void reset(int unused)
  {
    inputLock = 0;
    keyState = 0;
    justPressed = 0;
    pendingPressed = 0;
    repeatedKeys = 0;
    releasedKeys = 0;
    instance.writeIndex = instance.readIndex;
  }

  protected final void keyPressed(int keyCode)
  {
    if(inputLock > 0) {
        return;
    }

    // Times are shifted back by the total paused time, matching the clock SDKMIDlet.run passes to
    // advanceTime.
    queueEvent(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    synchronized(this) {
      pendingPressed |= keyToBit(keyCode);
    }
  }

  protected final void keyReleased(int keyCode)
  {
    if(inputLock > 0) {
        return;
    }

    synchronized(this) {
      releasedKeys |= keyToBit(keyCode);
    }
    queueEvent(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
  }

  protected final void keyRepeated(int keyCode)
  {
    if(inputLock > 0) {
        return;
    }

    // A repeat only sets a bit, which processEvents clears at its start; no event is queued.
    repeatedKeys |= keyToBit(keyCode);
  }

  // ring buffer; the oldest event is dropped when it is full
  private void queueEvent(int eventType, int code, long time)
  {
      eventTypes[writeIndex] = eventType;
      eventCodes[writeIndex] = code;
      eventTimes[writeIndex] = time;
      writeIndex++;
      if(writeIndex == 512) {
          writeIndex = 0;
      }

      // Write catching up with read means the ring is full; advancing readIndex drops the oldest
      // event, so at most 511 are kept.
      if(writeIndex == readIndex) {
          readIndex++;
          if(readIndex == 512) {
              readIndex = 0;
          }
      }
  }

  protected final void pointerReleased(int x, int y)
  {
    if(inputLock > 0) {
        return;
    }

    // This parses as x << 16 | (y & 0xffff), since & binds tighter than |.
    queueEvent(6, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
  }

  protected final void pointerPressed(int x, int y)
  {
    if(inputLock > 0) {
        return;
    }

    queueEvent(5, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
  }

  protected final void pointerDragged(int x, int y)
  {
    if(inputLock > 0) {
        return;
    }

    queueEvent(7, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
  }

  protected final void paint(Graphics g)
  {
      // Nothing is drawn until init has built the listener and wrapper, or while paused;
      // exceptions from draw are swallowed.
      if(listener != null && this.graphics != null) {
          if(SDKMIDlet.instance.paused) {
              return;
          }

          this.graphics.setTarget(g);

          try {
              MidletContext.setGraphics(this.graphics);
              listener.draw(this.graphics);
          }catch(Exception e) {
          }

      }
  }

  /**
   * Runs once, from the loop thread; the listener is built and updated before graphics exists,
   * which paint checks for.
   */
  final void init()
  {
      if(initialized) {
          return;
      }

      listener = new GameApp(this);
      listener.update();
      setFullScreenMode(true);
	  graphics = MidletContext.createGraphics();
      initialized = true;
  }

  /**
   * Losing or regaining the screen pauses or resumes the whole loop through the MIDlet.
   */
  protected final void hideNotify()
  {
      SDKMIDlet.instance.pause();
  }

  protected final void showNotify()
  {
      SDKMIDlet.instance.resume();
  }
}
