/*
 * Builds a contrast curve at two resolutions and applies it to image pixels: a 16384-entry short
 * table with a matching 16-bit gray IndexColorModel, and a 256-entry int table for 8-bit samples.
 * The constructor fills both tables through calcLut, which reads the width ratio and gamma fields,
 * so those fields must be set first. execute chooses the table by the input's DataBuffer type and
 * writes mapped samples into the output at the same indexes. Three shared presets are created
 * lazily, and equals and hashCode cover the parameters, the name and both tables.
 */
package com.ge.med.terra.jami.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Non-linear LUT.
 * 
 * LUTs are defined in GSE coordinates (0..16383). Applying to gray level
 * images.
 */
public class XpImageLut {
	static private final int SCALE = 16384;

	/**
	 * Gray IndexColorModel that keeps its source LUT. Its hash is fixed at construction from the
	 * color map and the LUT's hash, and equality also requires equal short and byte tables.
	 */
	public static class ColorModel extends IndexColorModel {
		private int hash = 0;
		private XpImageLut imgLut = null;

		public ColorModel(XpImageLut imgLut, int size, int[] cmap) {
			// 16 bits per pixel, no alpha, no transparent index, and transfer type 1, which is
			// DataBuffer.TYPE_USHORT.
			super(16, size, cmap, 0, false, -1, 1);
			this.imgLut = imgLut;
			hash = Arrays.hashCode(cmap) + (imgLut == null ? 0 : imgLut.hashCode());
		}

		public final String toString() {
			return imgLut.getGSEName();
		}

		public XpImageLut getImageLut() {
			return imgLut;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			ColorModel other = (ColorModel) obj;
			if (hash != other.hash)
				return false;
			if (imgLut == null) {
				if (other.imgLut != null)
					return false;
			} else if (other.imgLut == null || !Arrays.equals(imgLut.lutShort, other.imgLut.lutShort)
					|| !Arrays.equals(imgLut.lutByte, other.imgLut.lutByte))
				return false;
			return true;
		}
	}

	private static XpImageLut g1 = null;
	private static XpImageLut g2 = null;
	private static XpImageLut g3 = null;

	private short[] lutShort = null;
	private int[] lutByte = null;

	private double _widthRatio = 1.0;
	private double _gamma = 1.0;
	private String lutName = "";

	private IndexColorModel icm = null;

	/*
	 * Builds the 16384-entry short LUT with its gray color model and the
	 * 256-entry byte LUT from the given curve width ratio and gamma.
	 */
	public XpImageLut(String lutName, double widthRatio, double gamma) {
		this.lutName = lutName;
		_widthRatio = widthRatio;
		_gamma = gamma;

		// short LUT
		int size = SCALE;
		lutShort = new short[SCALE]; // lut as a ushort array
		double[] lut = new double[SCALE]; // init lut array
		int[] rgbs = new int[SCALE]; // rgb array

		calcLut(lut, SCALE);

		for (int i = 0; i < SCALE; i++) {
			// Values stay in 0..16383 because at the top index the identity tail gives
			// 16383/16384.
			lutShort[i] = (short) (SCALE * lut[i]); // LUT values are in [0..1]

			// Each gray level is 255 times the curve value, truncated to 0..255 and copied into
			// red, green and blue.
			long val = (int) ((long) (255 * lut[i]) & 0xff); // convert value to byte

			// create color entry

			rgbs[i] = (int) ((val << 16) | (val << 8) | val);
		}

		// create LUT
		icm = new ColorModel(this, rgbs.length, rgbs);

		// byte LUT
		lutByte = new int[256];

		// Reuses the same double array and overwrites only its first 256 entries. The color model
		// built just above hashed this LUT while icm and lutByte were still null, so its hash
		// reflects only the fields set before it.
		calcLut(lut, 256);

		// compute GLUTs
		for (int i = 0; i < 256; i++) {
			// For g1, index 77 lies on the lower arc: 100 * (50/100)^1.2 + 27 is about 70.5, which
			// is stored as 70.
			lutByte[i] = (int) (256 * lut[i]);
		}

	}

	public double getScale() {
		return SCALE;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller alter this LUT's output.
	 */
	public short[] getPLUT() {
		return lutShort;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(_gamma);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(_widthRatio);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((icm == null) ? 0 : icm.hashCode());
		result = prime * result + Arrays.hashCode(lutByte);
		result = prime * result + ((lutName == null) ? 0 : lutName.hashCode());
		result = prime * result + Arrays.hashCode(lutShort);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XpImageLut other = (XpImageLut) obj;
		if (Double.doubleToLongBits(_gamma) != Double.doubleToLongBits(other._gamma))
			return false;
		if (Double.doubleToLongBits(_widthRatio) != Double.doubleToLongBits(other._widthRatio))
			return false;
		if (icm == null) {
			if (other.icm != null)
				return false;
		} else if (!icm.equals(other.icm))
			return false;
		if (!Arrays.equals(lutByte, other.lutByte))
			return false;
		if (lutName == null) {
			if (other.lutName != null)
				return false;
		} else if (!lutName.equals(other.lutName))
			return false;
		if (!Arrays.equals(lutShort, other.lutShort))
			return false;
		return true;
	}

	/**
	 * Returns the IndexColorModel of this LUT.
	 */
	public IndexColorModel getLUT() {
		return icm;
	}

	/**
	 * The three presets share width ratio 100/256 and differ only in gamma: 1.2, 1.3 and 1.5. Each
	 * is built on its first call and then reused.
	 */
	public static XpImageLut g1() {
		if (g1 == null) {
			g1 = new XpImageLut("g1", (100d / 256), 1.2);
		}
		return g1;
	}

	public String getGSEName() {
		return lutName;
	}

	public final String toString() {
		return "LUT: " + lutName;
	}

	public static XpImageLut g2() {
		if (g2 == null) {
			g2 = new XpImageLut("g2", (100d / 256), 1.3);
		}
		return g2;
	}

	public static XpImageLut g3() {
		if (g3 == null) {
			g3 = new XpImageLut("g3", (100d / 256), 1.5);
		}
		return g3;
	}

	/**
	 * Gets the gamma value for this LUT.
	 */
	public final double getGamma() {
		return _gamma;
	}

	/**
	 * Gets the widthRatio value for this LUT.
	 */
	public final double getWidthRatio() {
		return _widthRatio;
	}

	/**
	 * fill array with table
	 */
	private void calcLut(double[] lut, int size) {
		// adjust size minimum
		if (size < 2) {
			// Fills lut[0..size-1] with the identity below lim1 and above lim2. Between those
			// limits it uses two gamma arcs that meet at halfSize. With gamma above 1 the lower
			// arc lies below the identity and the upper arc lies above it, which steepens the
			// curve around the middle.
			size = 2;
		}

		// variables
		final double halfSize = size / 2;
		double val = 0;
		int i = 0;

		// local variables

		final double width = _widthRatio * size; // calc width of the curve
		// For size 256 and width 100, lim1 = 127 - 100 = 27 and lim2 = 129 + 100 = 229. The first
		// loop fills 0..26, the arcs fill 27..228 and the tail fills 229..255.
		final double lim1 = (halfSize - 1) - width; // set second last range
		// limit
		final double lim2 = (halfSize + 1) + width; // set last range limit

		// calc LUT values
		for (val = 0, i = 0; val < lim1; val++) {
			lut[i++] = val / size;
		}

		// With widthRatio 0.39 and size 256, lim1 is 27 (1791 for size 16384), so the built-in g1
		// to g3 LUTs start this range at a positive index; a lim1 below 0 would throw
		// ArrayIndexOutOfBoundsException.
		for (i = (int) lim1, val = lim1; val < halfSize; val++) {
			// At val = lim1 this equals lim1/size, so it joins the identity segment without a
			// jump; at 127 it reaches 127/size.
			lut[i++] = (width * Math.pow((val - lim1) / width, _gamma) + lim1) / size;
		}

		for (i = (int) halfSize, val = halfSize; val < lim2; val++) {
			if (i < size) {
				// The index check skips entries past the table end when the arc runs beyond size.
				// At val = 128 for size 256 this gives 128/256, continuing from the lower arc.
				lut[i] = (halfSize + width - width * Math.pow((halfSize + width - val) / width, _gamma)) / size;
			}
			i++;
		}

		for (i = (int) lim2, val = lim2; i < size; val++) {
			lut[i++] = val / size;
		}
		int idx1 = size / 4;
		int idx2 = size / 2;
	}

	/**
	 * The output must be a BufferedImage whose data buffer has the same type as the input's and at
	 * least as many elements, or a ClassCastException or ArrayIndexOutOfBoundsException results.
	 * Buffer types other than byte, int, short and ushort leave the output unchanged.
	 */
	public void execute(RenderedImage input, RenderedImage output) {
		Raster bInput = input.getData();
		BufferedImage bimg = (BufferedImage) output;
		WritableRaster bOutput = bimg.getRaster();
		DataBuffer db = bInput.getDataBuffer();

		if (db instanceof DataBufferByte) {
			DataBufferByte dbi = (DataBufferByte) db;
			DataBufferByte dbo = (DataBufferByte) bOutput.getDataBuffer();
			byte[] data = dbi.getData();
			byte[] res = dbo.getData();
			int len = lutByte.length;
			// do LUT transform
			for (int i = 0; i < data.length; i++) {
				// Java bytes are signed, so the value is masked to read it as unsigned 0..255.
				int val = data[i] & 0xff;
				if (val >= len)
					val = len - 1;
				res[i] = (byte) lutByte[val];
			}

		} else if (db instanceof DataBufferInt) {
			DataBufferInt dbi = (DataBufferInt) db;
			DataBufferInt dbo = (DataBufferInt) bOutput.getDataBuffer();
			int[] data = dbi.getData();
			int[] res = dbo.getData();
			int len = lutByte.length;

			// do color LUT transform
			for (int i = 0; i < data.length; i++) {
				// Each 8-bit channel of the packed pixel is mapped through lutByte separately, and
				// alpha is forced to 255 whatever the input held.
				int val = data[i];
				int a = 255;
				int r = (val >> 16) & 0xff;
				int g = (val >> 8) & 0xff;
				int b = val & 0xff;
				if (r < 0) {
					r = -r;
				}
				if (g < 0) {
					g = -g;
				}
				if (b < 0) {
					b = -b;
				}

				if (r >= len)
					r = len - 1;
				if (g >= len)
					g = len - 1;
				if (b >= len)
					b = len - 1;

				byte tr = (byte) lutByte[r];
				byte tg = (byte) lutByte[g];
				byte tb = (byte) lutByte[b];

				long x = (a << 24) | ((tr & 0xff) << 16) | ((tg & 0xff) << 8) | (tb & 0xff);

				res[i] = (int) (x);
			}
		} else {
			DataBuffer dbi = db;
			DataBuffer dbo = bOutput.getDataBuffer();
			short[] data = null;
			short[] res = null;

			if (dbi instanceof DataBufferUShort) {
				DataBufferUShort dbis = (DataBufferUShort) dbi;
				DataBufferUShort dbos = (DataBufferUShort) dbo;
				data = dbis.getData();
				res = dbos.getData();
			} else if (dbi instanceof DataBufferShort) {
				DataBufferShort dbis = (DataBufferShort) dbi;
				DataBufferShort dbos = (DataBufferShort) dbo;
				data = dbis.getData();
				res = dbos.getData();
			}
			if (data != null && res != null) {
				int len = lutShort.length;
				for (int i = 0; i < data.length; i++) {
					// Short samples are read as signed, so ushort values above 32767 appear
					// negative and map to entry 0. Values of 16384 and above map to the last
					// entry.
					short val = data[i];
					if (val < 0)
						val = 0;
					if (val >= len) {
						val = (short) (len - 1);
					}
					res[i] = lutShort[val];
				}
			}
		}
	}
}
