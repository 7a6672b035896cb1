package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMTag;

import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Peer of a DMImage: one frame of a composite, loaded on demand. The state and access values are
 * kept for the image manager that loads and unloads frames.
 */
public interface DMiImage extends Icon {
  BufferedImage getPixelData();

  Object getValue(DMTag tag);

  Object getProperty(Object key);

  DMiComposite getComposite();

  int getFrameNumber();

  int getState();

  /**
   * Takes the State constants; fileImageManager moves images between them.
   */
  void setState(int state);

  int getAccess();

  /**
   * A use count; fileImageManager.access adds one on each use.
   */
  void setAccess(int access);

  /**
   * fileImageBase estimates this at two bytes per pixel while the pixels are not loaded.
   */
  int memorySize();

  void loadImage();

  void unloadImage();

  void preLoad();

  void preUnload();

  void refresh();
}
