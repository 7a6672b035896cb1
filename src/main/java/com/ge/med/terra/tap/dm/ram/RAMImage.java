/*
 * Wraps an in-memory XjImage so it can be handed out as a DMiImage. Only pixel data, tag values
 * and the frame number are supported, and every other method throws UnsupportedOperationException.
 */
package com.ge.med.terra.tap.dm.ram;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class RAMImage implements DMiImage {
    
    /**
     * Set once by the constructor and never replaced.
     */
    private XjImage img = null;

    public RAMImage(XjImage img) {
        this.img = img;
    }

    /**
     * Casts whatever getImageData returns, so an image whose data is not a BufferedImage fails
     * here with ClassCastException.
     */
    public BufferedImage getPixelData() {
        return  (BufferedImage)img.getImageData();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
       throw new UnsupportedOperationException("Not supported");
    }

    public int getIconWidth() {
        throw new UnsupportedOperationException("Not supported");
    }

    public int getIconHeight() {
        throw new UnsupportedOperationException("Not supported");
    }

    public int getAccess() {
        throw new UnsupportedOperationException("Not supported");
    }

    public DMiComposite getComposite() {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Always 0, because each wrapper stands for a single frame.
     */
    public int getFrameNumber() {
        return 0;
    }

    public Object getProperty(Object propName) {
        throw new UnsupportedOperationException("Not supported");
    }

    public int getState() {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Reads the value straight from the wrapped image by group and element on every call; nothing
     * is cached.
     */
    public Object getValue(DMTag tag) {
        return img.getValue( tag.getGroup(), tag.getElement() );
    }

    public void loadImage() {
        throw new UnsupportedOperationException("Not supported");
    }

    public int memorySize() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void preLoad() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void preUnload() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void refresh() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void setAccess(int access) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void setState(int state) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void unloadImage() {
        throw new UnsupportedOperationException("Not supported");
    }




}
