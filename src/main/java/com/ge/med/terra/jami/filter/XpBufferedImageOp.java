/*
 * Adapts a java.awt BufferedImageOp to XpImageOp: execute turns input and output into
 * BufferedImages and runs the wrapped op's filter from one into the other.
 */
package com.ge.med.terra.jami.filter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * An image operation done by a java.awt BufferedImageOp (e.g. a convolution).
 */
public abstract class XpBufferedImageOp extends XpImageOp {

    private BufferedImageOp op;

    protected XpBufferedImageOp(String name, BufferedImageOp op) {
        super(name);
        this.op = op;
    }

    public BufferedImageOp getBufferedImageOp() {
        return op;
    }

    public void execute(RenderedImage input, RenderedImage output) {
        BufferedImage src = toBufferedImage(input);
        BufferedImage dst = toBufferedImage(output);
        // When input and output are the same image, the source is copied first, because filter ops
        // such as convolutions refuse or corrupt in-place filtering.
        if (src == dst) {
            src = copy(src);
        }
        op.filter(src, dst);
    }

    private static BufferedImage toBufferedImage(RenderedImage ri) {
        if (ri instanceof BufferedImage) {
            return (BufferedImage) ri;
        }
        // Images that are not BufferedImages have their data copied into a raster built from their
        // colour model, then wrapped with an empty property table.
        ColorModel cm = ri.getColorModel();
        WritableRaster wr = cm.createCompatibleWritableRaster(ri.getWidth(), ri.getHeight());
        ri.copyData(wr);
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), new Hashtable());
    }

    private static BufferedImage copy(BufferedImage bi) {
        ColorModel cm = bi.getColorModel();
        return new BufferedImage(cm, bi.copyData(null), cm.isAlphaPremultiplied(), new Hashtable());
    }
}
