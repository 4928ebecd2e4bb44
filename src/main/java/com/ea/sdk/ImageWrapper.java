/*
 * Holds an LCDUI Image set through setSource and exposes its size and an off-screen
 * GraphicsWrapper for drawing into it.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Image;

public class ImageWrapper
{
  Image image;

  public void setSource(Object source)
  {
    this.image = (Image) source;
  }

  /**
   * Each call wraps a fresh Graphics; the image must be mutable for getGraphics to succeed.
   */
  public GraphicsWrapper getGraphics()
  {
    GraphicsWrapper graphics = new GraphicsWrapper();
    graphics.setTarget(this.image.getGraphics());
    return graphics;
  }

  public int getWidth()
  {
    return this.image.getWidth();
  }

  public int getHeight()
  {
    return this.image.getHeight();
  }
}
