/*
 * Writes into the first tile of a writable output the first band of the input minus the mask plus
 * the offset, clamped at 0, over the area that input and output share.
 */
package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.filter.XpImageOp;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Digital subtraction: subtracts the mask frame from the image, pixel by pixel, and adds the
 * offset so the result stays positive (values below 0 become 0).
 */
public class DSAImageOp extends XpImageOp {

	private final RenderedImage mask;
	private final int offset;

	public DSAImageOp(RenderedImage mask, int offset) {
		super("DSA");
		this.mask = mask;
		this.offset = offset;
	}

	public RenderedImage getMask() {
		return mask;
	}

	@Override
	public void execute(RenderedImage input, RenderedImage output) {
		// An output that cannot be written is left untouched and no error is raised.
		if (!(output instanceof java.awt.image.WritableRenderedImage)) {
			return;
		}
		Raster in = input.getData();
		Raster m = (mask == null) ? null : mask.getData();
		WritableRaster out = ((java.awt.image.WritableRenderedImage) output).getWritableTile(0, 0);
		int w = Math.min(in.getWidth(), out.getWidth());
		int h = Math.min(in.getHeight(), out.getHeight());
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = in.getSample(in.getMinX() + x, in.getMinY() + y, 0);
				// Pixels outside the mask, or all pixels when there is no mask, are copied
				// unchanged; e.g. input 900, mask 850, offset 100 gives 150, while input 100, mask
				// 300 gives -100, written as 0.
				if (m != null && x < m.getWidth() && y < m.getHeight()) {
					v = v - m.getSample(m.getMinX() + x, m.getMinY() + y, 0) + offset;
				}
				out.setSample(out.getMinX() + x, out.getMinY() + y, 0, Math.max(0, v));
			}
		}
	}
}
