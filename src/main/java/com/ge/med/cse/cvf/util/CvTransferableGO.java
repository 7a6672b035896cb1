package com.ge.med.cse.cvf.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;

/**
 * Clipboard contents for cut and copy of graphic objects (ROIs and user annotations). The copies
 * go as an object array within the application; other programs get a text line per object.
 */
public final class CvTransferableGO implements Transferable
{
    /** flavor of the copied graphic objects */
    public static final DataFlavor GO_FLAVOR = new DataFlavor(Object[].class, "Graphic objects");

    /**
     * There is one shared instance, so each cut or copy replaces what the previous one put here.
     */
    private static final CvTransferableGO INSTANCE = new CvTransferableGO();

    private Object[] contents = new Object[0];

    private CvTransferableGO()
    {
    }

    public static CvTransferableGO getInstance()
    {
        return INSTANCE;
    }

    /**
     * Replaces the contents with the given objects.
     *
     * @return this transferable, to be put on the clipboard
     */
    public synchronized Transferable setContents(Object[] objects)
    {
        // Only the array is copied, not the objects, so later changes to the caller's array do not
        // reach the clipboard. Null gives empty contents.
        contents = (objects == null) ? new Object[0] : Arrays.copyOf(objects, objects.length);
        return this;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] { GO_FLAVOR, DataFlavor.stringFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return GO_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        if (GO_FLAVOR.equals(flavor)) {
            // A copy is returned again, so a receiver cannot change the stored contents.
            return Arrays.copyOf(contents, contents.length);
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            StringBuilder sb = new StringBuilder();
            for (Object o : contents) {
                // Each object gives one line from its toString, and a null element gives "null".
                sb.append(o).append('\n');
            }
            return sb.toString();
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
