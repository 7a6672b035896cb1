/*
 * Wraps one image for drag and drop or the clipboard, offering it only as DataFlavor.imageFlavor.
 */
package com.ge.med.terra.tap.print;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** An image handed over by drag and drop or the clipboard (as DataFlavor.imageFlavor). */
public class ImageTransferable implements Transferable {
  private final Image image;

  public ImageTransferable(Image image) {
    this.image = image;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {DataFlavor.imageFlavor};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return DataFlavor.imageFlavor.equals(flavor);
  }

  /**
   * Any other flavor is refused with UnsupportedFlavorException; otherwise the image passed to the
   * constructor is returned as is.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    return image;
  }
}
