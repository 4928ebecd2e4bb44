/*
 * A thin forwarder over an LCDUI Graphics. setTarget swaps the Graphics, and each draw or clip
 * call passes to it unchanged, with images unwrapped from ImageWrapper.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Graphics;

public class GraphicsWrapper
{
  /**
   * Null until setTarget is called; a drawing call before then throws NullPointerException.
   */
  Graphics graphics;

  /**
   * The cast throws ClassCastException for anything but a Graphics; GameCanvas.paint retargets one
   * wrapper at each frame's Graphics.
   */
  public void setTarget(Object target)
  {
      this.graphics = (Graphics) target;
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
  }

  public void drawRect(int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
  }

  public void drawRegion(ImageWrapper image, int x_src, int y_src,
          int width, int height, int transform,
          int x_dest, int y_dest, int anchor) {

      graphics.drawRegion(image.image, x_src, y_src,
          width, height, transform, x_dest, y_dest, anchor);
  }

  public void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  public int getClipHeight() {
      return graphics.getClipHeight();
  }

  public int getClipWidth() {
      return graphics.getClipWidth();
  }

  public int getClipX() {
      return graphics.getClipX();
  }

  public int getClipY() {
      return graphics.getClipY();
  }

  public int getColor() {
      return graphics.getColor();
  }

  public void setClip(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
  }

  public void setColor(int color) {
      graphics.setColor(color);
  }

  public void drawImage(ImageWrapper image, int x, int y, int anchor) {
    graphics.drawImage(image.image, x, y, anchor);
  }

  /**
   * Package-private, so wrappers come from inside com.ea.sdk, e.g. ImageWrapper.getGraphics.
   */
  GraphicsWrapper() {
        super();
  }
}
