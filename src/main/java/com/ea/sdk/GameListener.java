/*
 * Callbacks the SDK drives: update once at init, advanceTime and draw every frame, input with
 * pause-adjusted times, and onPause, onResume and onExit from the lifecycle.
 */
package com.ea.sdk;

public interface GameListener
{
  public abstract void update();

  public abstract void onResume();

  public abstract void onPause();

  public abstract void advanceTime(long time);

  public abstract void draw(GraphicsWrapper graphics);

  public abstract void onExit();

  public abstract void onKeyDown(int key, long time);

  public abstract void onKeyUp(int key, long time);

  public abstract void onPointerDown(int x, int y, long time);

  public abstract void onPointerUp(int x, int y, long time);

  public abstract void onPointerDrag(int x, int y, long time);
}
