/*
 * Provides static helpers for pixel-level image work: stride-based downscaling, channel
 * differences between two RGB images, image file input and output, Swing display, histogram plots
 * and DICOM tag parsing. At its core is a family of calcStats and calcHistogram overloads. Each
 * fetches a Raster's backing array, reads raw samples (short samples masked or sign-extended by
 * pixel representation), accumulates min, max, sum and sum of squares, and then maps the results
 * through rescale slope and intercept. calcHistogram runs calcStats first to fix its bucket range,
 * and getMinMax and getHistogram build on the same statistics. The tag readers supply pixel
 * representation, bit depths, modality, palette tables and parsed window and rescale values.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjImage;
import com.ge.med.jnu.statistics.JnHistogram;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.plot.XpPlotModel;
import com.ge.med.terra.jami.plot.XpPlotter;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class XpImageUtils {

	/**
	 * parseImageWL returns this when a window level cannot be parsed.
	 */
	public static final double MIN_WL_VALUE = -32767;
	public static final double MIN_WW_VALUE = 0;
	/**
	 * parseImageRescaleIntercept falls back to this; with intercept 0 and slope 1, the rescale
	 * step in calcStats leaves values unchanged.
	 */
	public static final double DEFAULT_RESCALE_INTERCEPT = 0;
	public static final double DEFAULT_RESCALE_SLOPE = 1;
	
	/**
	 * Per-band result of diff: diff holds the sum of absolute channel differences, and rms holds
	 * the sum of squared differences while diff accumulates, then the root mean square once diff
	 * finishes.
	 */
	public static final class PixelDiff {
		public long diff[] = null;
		public double rms[] = null;
		public int nbanks = 0;
		/**
		 * Both arrays are sized to nBanks; diff always passes 3, one band per colour channel.
		 */
		public PixelDiff(int nBanks) {
			nbanks = nBanks;
			diff = new long[nbanks];
			rms = new double[nbanks];
		}
		/**
		 * Formats as "absdiff=[a,b,c]  rms=[x,y,z]", with commas only between entries.
		 */
		@Override
		public String toString() {
			String str = "absdiff=[";
			for (int i=0; i<nbanks; i++) {
				str+=diff[i];
				if (i<nbanks-1) {
					str+=",";
				}
			}
			str+="]";
			str+="  rms=[";
			for (int i=0; i<nbanks; i++) {
				str+=rms[i];
				if (i < nbanks-1) {
					str+=",";
				}
			}
			str+="]";
			return str;
		}
	}

	/**
	 * Nearest-sample downscaling with an integer stride per axis; no averaging is done. Image
	 * types other than the three handled here fall through, and the input object itself is
	 * returned.
	 */
	public static RenderedImage downSample(BufferedImage input, int nw, int nh) {
		BufferedImage out = input;
		int type = input.getType();
		int w = input.getWidth();
		int h = input.getHeight();
		DataBuffer db = input.getRaster().getDataBuffer();
		int offset = db.getOffset();
		// The stride is the truncated ratio. For example, w=1000 and nw=300 give scX=3, so output
		// column j copies source column 3j and reaches source column 897. If nw exceeds w, scX is
		// 0 and every output column copies source column 0.
		int scX = (int) ( ((double)w)/nw);
		int scY = (int) ( ((double)h)/nh);
		
		// Assumes a byte buffer with three interleaved bytes per pixel and writes them in reverse
		// order into the BGR output, so the first source byte lands in the output's third slot.
		if (type == BufferedImage.TYPE_CUSTOM) {
			DataBufferByte dbb = (DataBufferByte) db;
			byte data[] = dbb.getData();
			out = new BufferedImage(nw, nh, BufferedImage.TYPE_3BYTE_BGR);
			DataBufferByte dbo = (DataBufferByte) out.getRaster().getDataBuffer();
			byte outdata[] = dbo.getData();
			for (int i=0; i<nh; i++) {
				for (int j=0; j<nw; j++) {
					int ii = scY*i;
					int jj = scX*j;
					// Guards the source index. Output pixels that fail it keep the zero value of
					// the freshly allocated image.
					if (ii >= 0 && ii < h && jj >=0 && jj < w) {
						outdata[i*(nw*3) + j*3 ]    = data[((offset + ii*(w*3) + jj*3))+2];
						outdata[i*(nw*3) + j*3 + 1] = data[((offset + ii*(w*3) + jj*3))+1];
						outdata[i*(nw*3) + j*3 + 2] = data[((offset + ii*(w*3) + jj*3))  ];
					}
				}
			}
		} else if (type == BufferedImage.TYPE_3BYTE_BGR) {
			DataBufferByte dbb = (DataBufferByte) db;
			byte data[] = dbb.getData();
			out = new BufferedImage(nw, nh, BufferedImage.TYPE_3BYTE_BGR);
			DataBufferByte dbo = (DataBufferByte) out.getRaster().getDataBuffer();
			byte outdata[] = dbo.getData();
			for (int i=0; i<nh; i++) {
				for (int j=0; j<nw; j++) {
					int ii = scY*i;
					int jj = scX*j;
					if (ii >= 0 && ii < h && jj >=0 && jj < w) {
						outdata[i*(nw*3) + j*3 ]    = data[((offset + ii*(w*3) + jj*3))  ];
						outdata[i*(nw*3) + j*3 + 1] = data[((offset + ii*(w*3) + jj*3))+1];
						outdata[i*(nw*3) + j*3 + 2] = data[((offset + ii*(w*3) + jj*3))+2];
					}
				}
			}
		} else if (type == BufferedImage.TYPE_INT_RGB) {
			DataBufferInt dbi = (DataBufferInt) db;
			int data[] = dbi.getData();
			out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
			DataBufferInt dbo = (DataBufferInt) out.getRaster().getDataBuffer();
			int outdata[] = dbo.getData();
			for (int i=0; i<nh; i++) {
				for (int j=0; j<nw; j++) {
					int ii = scY*i;
					int jj = scX*j;
					if (ii >= 0 && ii < h && jj >=0 && jj < w) {
						outdata[i*nw + j ] = data[offset + ii*w + jj ];
					}
				}
			}
		}
		return out;
	}

	/**
	 * Compares op1 and op2 channel by channel. It writes each pixel's differences into res's byte
	 * buffer as three bytes (blue, green, red) and totals the absolute and squared differences per
	 * channel. Only the type pairs INT_RGB/CUSTOM, CUSTOM/CUSTOM and INT_RGB/INT_RGB are handled;
	 * any other pair returns a PixelDiff of zeros and leaves res untouched. res must be backed by
	 * a DataBufferByte.
	 */
	public static PixelDiff diff(BufferedImage op1, BufferedImage op2, BufferedImage res) {
		int type1 = op1.getType();
		int type2 = op2.getType();

		DataBuffer db1 = op1.getRaster().getDataBuffer();
		DataBuffer db2 = op2.getRaster().getDataBuffer();
		DataBuffer dbr = res.getRaster().getDataBuffer();
		PixelDiff ps = new PixelDiff(3);

		// Whichever argument is INT_RGB ends up in buff2, so in this branch the difference is
		// always the int image minus the byte image, whatever the argument order.
		if ( (type1 == BufferedImage.TYPE_INT_RGB && type2 == BufferedImage.TYPE_CUSTOM) ||
			 (type1 == BufferedImage.TYPE_CUSTOM && type2 == BufferedImage.TYPE_INT_RGB) ) {
			byte buff1[] = null;
			int buff2[] = null;
			byte out[] = ((DataBufferByte)dbr).getData();
			if (type1 == BufferedImage.TYPE_INT_RGB) {
				buff2 = ((DataBufferInt)db1).getData();
				buff1 = ((DataBufferByte)db2).getData();
			} else {
				buff2 = ((DataBufferInt)db2).getData();
				buff1 = ((DataBufferByte)db1).getData();
			}
			for (int i=0; i<buff2.length; i++) {
				byte r1,g1,b1;
				// Bytes of the custom image are read three per pixel in red, green, blue order.
				r1 = buff1[3*i+0];
				g1 = buff1[3*i+1];
				b1 = buff1[3*i+2];

				int pixVal = buff2[i];
				byte r2,g2,b2;
				// The packed int is unpacked as 0xRRGGBB; any alpha bits above are ignored.
				r2  = (byte)((pixVal>>16)&0xFF);
				g2 = (byte)((pixVal>>8)&0xFF);
				b2 = (byte)((pixVal)&0xFF);

				int dr = (r2 - r1);
				int dg = (g2 - g1);
				int db = (b2 - b1);

				// Squares are summed here and turned into a root mean square only after the loop.
				int sdr = (dr * dr);
				int sdg = (dg * dg);
				int sdb = (db * db);

				int adr = Math.abs(dr);
				int adg = Math.abs(dg);
				int adb = Math.abs(db);

				ps.diff[0] += adr;
				ps.diff[1] += adg;
				ps.diff[2] += adb;

				ps.rms[0] += sdr;
				ps.rms[1] += sdg;
				ps.rms[2] += sdb;

				// Stored in reverse, with the blue difference first, matching a BGR byte layout.
				out[3*i+0] = (byte)(db);
				out[3*i+1] = (byte)(dg);
				out[3*i+2] = (byte)(dr);

			}
			// Mean of squares, then square root. For example, a red sum of 300 over 3 pixels gives
			// sqrt(100) = 10. With no pixels the division is 0.0/0 and yields NaN.
			ps.rms[0] = Math.sqrt(ps.rms[0]/buff2.length);
			ps.rms[1] = Math.sqrt(ps.rms[1]/buff2.length);
			ps.rms[2] = Math.sqrt(ps.rms[2]/buff2.length);
		} else if (type1 == BufferedImage.TYPE_CUSTOM && type2 == BufferedImage.TYPE_CUSTOM) {
			byte buff1[] = null;
			byte buff2[] = null;
			byte out[] = ((DataBufferByte)dbr).getData();
			buff2 = ((DataBufferByte)db1).getData();
			buff1 = ((DataBufferByte)db2).getData();
			for (int i=0; i<buff2.length; i+=3) {
				byte r1,g1,b1;
				r1 = buff1[i + 0];
				g1 = buff1[i + 1];
				b1 = buff1[i + 2];

				byte r2,g2,b2;
				r2 = buff2[i + 0];
				g2 = buff2[i + 1];
				b2 = buff2[i + 2];

				int dr = (r2 - r1);
				int dg = (g2 - g1);
				int db = (b2 - b1);

				int sdr = (dr * dr);
				int sdg = (dg * dg);
				int sdb = (db * db);

				int adr = Math.abs(dr);
				int adg = Math.abs(dg);
				int adb = Math.abs(db);

				ps.diff[0] += adr;
				ps.diff[1] += adg;
				ps.diff[2] += adb;

				ps.rms[0] += sdr;
				ps.rms[1] += sdg;
				ps.rms[2] += sdb;

				out[i + 0] = (byte)(db);
				out[i + 1] = (byte)(dg);
				out[i + 2] = (byte)(dr);
			}
			// The pixel count is the byte count over three, for example 30000 bytes giving 10000
			// pixels.
			int len = buff2.length/3;
			ps.rms[0] = Math.sqrt(ps.rms[0]/len);
			ps.rms[1] = Math.sqrt(ps.rms[1]/len);
			ps.rms[2] = Math.sqrt(ps.rms[2]/len);
		}

		// An INT_RGB pair cannot match either earlier branch, so at most one branch runs even
		// though this is a separate if.
		if ( type1 == BufferedImage.TYPE_INT_RGB && type2 == BufferedImage.TYPE_INT_RGB) {
			byte out[] = ((DataBufferByte)dbr).getData();
			int buff1[] = ((DataBufferInt)db1).getData();
			// Differences here are op2 minus op1, because the r2, g2 and b2 values come from
			// buff2.
			int buff2[] = ((DataBufferInt)db2).getData();

			for (int i=0; i<buff2.length; i++) {
				int pixVal1 = buff1[i];
				byte r1,g1,b1;
				r1  = (byte)((pixVal1>>16)&0xFF);
				g1 = (byte)((pixVal1>>8)&0xFF);
				b1 = (byte)((pixVal1)&0xFF);

				int pixVal2 = buff2[i];
				byte r2,g2,b2;
				r2  = (byte)((pixVal2>>16)&0xFF);
				g2 = (byte)((pixVal2>>8)&0xFF);
				b2 = (byte)((pixVal2)&0xFF);

				int dr = (r2 - r1);
				int dg = (g2 - g1);
				int db = (b2 - b1);

				int sdr = (dr * dr);
				int sdg = (dg * dg);
				int sdb = (db * db);

				int adr = Math.abs(dr);
				int adg = Math.abs(dg);
				int adb = Math.abs(db);

				ps.diff[0] += adr;
				ps.diff[1] += adg;
				ps.diff[2] += adb;

				ps.rms[0] += sdr;
				ps.rms[1] += sdg;
				ps.rms[2] += sdb;

				out[3*i+0] = (byte)(db);
				out[3*i+1] = (byte)(dg);
				out[3*i+2] = (byte)(dr);

			}
			ps.rms[0] = Math.sqrt(ps.rms[0]/buff2.length);
			ps.rms[1] = Math.sqrt(ps.rms[1]/buff2.length);
			ps.rms[2] = Math.sqrt(ps.rms[2]/buff2.length);
		}

		return ps;

	}

	/**
	 * Writes through ImageIO. An IOException is only printed to stderr, and the boolean
	 * ImageIO.write returns when no writer handles the format is not checked, so the caller gets
	 * no failure signal.
	 */
	public static void imageSave(RenderedImage rimg, String imgFormat, String fileName) {
		try {
			File f = new File(fileName);
			ImageIO.write(rimg, imgFormat, f);
		} catch (IOException ex) {
			System.err.println("ERROR: Writing to " + fileName);
		}
	}

	/**
	 * Paints the component at its current size into an ARGB image. A component with zero width or
	 * height makes the BufferedImage constructor throw IllegalArgumentException.
	 */
	public static BufferedImage genImage(JComponent jc) {
		BufferedImage bimg = new BufferedImage(jc.getWidth(), jc.getHeight(), BufferedImage.TYPE_INT_ARGB);
		jc.paint(bimg.getGraphics());
		return bimg;
	}

	/**
	 * Returns null on an IOException, and also when ImageIO finds no reader for the file.
	 */
	public static BufferedImage imageRead(String fileName) {
		BufferedImage readImage = null;
		try {
			File f = new File(fileName);
			readImage = ImageIO.read(f);
		} catch (IOException ex) {
			System.err.println("ERROR: Reading from " + fileName);
		}
		return readImage;
	}
	
	/**
	 * Uses the range of the first VOI LUT when present, otherwise subsampled pixel statistics.
	 */
	public static boolean getMinMax(XpMedicalImage ximg, double minmax[]) {
		// A null image returns false and leaves minmax untouched.
		if (ximg == null) {
			return false;
		}
		// Only the first VOI LUT is consulted, even when several are present.
		DICOMLut vlut[] = DICOMLut.loadVoiLuts(ximg);
		if (vlut != null) {
			minmax[0] = vlut[0].getFirstValueMapped();
			minmax[1] = vlut[0].getLastValueMapped();
			return true;
		}
		
		XpSlice slice = ximg.getSlice();
		// Keeps the sample count similar across sizes: a 512x512 slice at stride 16 and a 128x128
		// slice at stride 4 both sample 32x32 = 1024 pixels.
		int subsample = 16;
		if (slice.width <= 128 && slice.height <= 128) {
			subsample = 4;
		}
		// The inner result is ignored; once past the null check this overload returns true.
		getMinMax(ximg, subsample, minmax);
		return true;
	}

	/**
	 * Falls back to the range 0..1200 when the statistics cannot be calculated.
	 */
	public static boolean getMinMax(XpImage ximg, int subsample, double values[]) {
		// A null image returns false and leaves values untouched; every other path returns true.
		if (ximg == null) {
			return false;
		}
		// Both entries are written together in either outcome, so callers never mix a statistics
		// minimum with the fallback maximum.
		try {
			XpPixelStatistics pixStats = calcStats(ximg, subsample, null);
			values[0] = pixStats.getMin();
			values[1] = pixStats.getMax(); 
		} catch (Exception e) {
			values[0] = 0.0; 
			values[1] = 1200;
		}
		return true;
	}

	/**
	 * Uses "Image" as the frame title.
	 */
	public static JFrame displayImage(RenderedImage bi) {
		return (displayImage (bi, "Image"));
	}

	/**
	 * Plots an existing histogram in its own frame and returns the plotter panel, not the frame.
	 * Bins are spread evenly: deltaX = (xmax-xmin+1)/hist.length, so xmin=0, xmax=255 and 64 bins
	 * give 4.0 and points at x = 0, 4, ..., 252.
	 */
	public static JComponent displayHistogram(int hist[], int xmin, int xmax, String legend) {
		XpPlotModel mp_pnl_model = new XpPlotModel();
		XpPlotter mp = new XpPlotter(mp_pnl_model);
		mp_pnl_model.clearWaveforms();
		ArrayList waveform = new ArrayList();
		double deltaX = (double)(xmax-xmin+1)/hist.length;
		// The two leading points at height 0 anchor the curve at the baseline before the first
		// bin.
		waveform.add(new Point2D.Double(0, 0));
		waveform.add(new Point2D.Double(xmin, 0));
		// i is a double to keep fractional spacing, and j is cast back to int to index the bins.
		for (double i=xmin, j=0; j<hist.length; i+=deltaX, j++) {
			Point2D p = new Point2D.Double(i, (double)hist[(int)j]);
			waveform.add(p);
		}
		mp_pnl_model.addWaveform(waveform, legend);
		JFrame frame = new JFrame("Histogram");
		frame.setContentPane(mp);
		frame.pack();
		frame.setVisible(true);
		return (mp);
	}

	/**
	 * Builds the panel through getHistogram and shows it in a new frame titled "Histogram".
	 */
	public static JComponent displayHistogram(RenderedImage ri, int bSize, String legend) {
		JFrame frame = new JFrame("Histogram");
		JComponent histGraph = getHistogram(ri, bSize, legend);
		frame.setContentPane(histGraph);
		frame.pack();
		frame.setVisible(true);
		return histGraph;
	}

	/**
	 * Computes unscaled statistics and an 80-bucket histogram over every pixel, treating short
	 * samples as signed. X positions use the caller's bSize, not the histogram's own bucket size:
	 * with a minimum of 0 and bSize 10 the points sit at 0, 10, ..., 790.
	 */
	public static JPanel getHistogram(RenderedImage ri, int bSize, String legend) {
		XpPixelStatistics ps = calcStats(ri, 1.0, 0.0, 1, 1, null);
		JnHistogram histogram = new JnHistogram(80);
		// calcHistogram runs its own calcStats pass as well, so the pixels are scanned three times
		// in all.
		calcHistogram(ri, 1, 1, histogram);
		int hist[] = histogram.histogram;
		double minmax[] = new double[2];
		minmax[0] = ps.getMin();
		minmax[1] = ps.getMax(); 
		int npts = hist.length;
		XpPlotModel mp_pnl_model = new XpPlotModel();
		XpPlotter mp = new XpPlotter(mp_pnl_model);
		mp_pnl_model.clearWaveforms();
		ArrayList waveform = new ArrayList();
		waveform.add(new Point2D.Double(0, 0));
		waveform.add(new Point2D.Double(minmax[0], 0));
		for (int i=0; i<npts; i++) {
			Point2D p = new Point2D.Double((bSize*i+minmax[0]),hist[i]);
			waveform.add(p);
		}
		mp_pnl_model.addWaveform(waveform, legend);
		return mp;
	}

	/**
	 * Both elements are static and reused. gehcAzimuth reads their value field after getValue, so
	 * each lookup fills these shared instances.
	 */
	private static XpDicomElement imgtype = new XpDicomElement(8, 8);
	private static XpDicomElement scouttype = new XpDicomElement(0x27, 0x1010);

	/**
	 * Returns 270 only when the first element is read (getValue returns 0), its text contains
	 * "LOCALIZER", and the second element is read as an Integer equal to 2. Every other case
	 * returns 0.
	 */
	public static double gehcAzimuth(XpDicomObject mimg)
	{
		int r2 = mimg.getValue(imgtype);
		if (r2 == 0)
		{
			// Concatenating with "" turns any value into text for the substring test; a null value
			// becomes "null" and does not match.
			String imgType = ""+imgtype.value;
			if (imgType.indexOf("LOCALIZER") >= 0)
			{
				int r3 = mimg.getValue(scouttype);
				if (r3 == 0 && scouttype.value instanceof Integer)
				{
					Integer type = (Integer)scouttype.value;
					int itype = type.intValue();
					if(itype == 2)
						return(270.);
				}
			}
		}
		return(0.);
	}

	/**
	 * Scratch buffer shared across calls to receive segment coordinates from
	 * PathIterator.currentSegment.
	 */
	private static double _reg[] = new double[6];

	/**
	 * Measures a path in physical units by scaling x steps by pdX and y steps by pdY before taking
	 * each segment's length. For example, a segment from (0,0) to (3,4) with pdX = pdY = 0.5 gives
	 * dx 1.5, dy 2 and a length of 2.5.
	 */
	public static double calcShapeLength(Shape shape, double pdX /* Pixel width */, double pdY /* Pixel height */) {
		/** Length of the shape **/
		double len=0;
		/** Previous X-point **/
		double px=0;
		/** Previous y-point **/
		double py=0;
		/** Current x-point **/
		double x;
		/** Current y-point **/
		double y;
		int segType;
		boolean prev=false;


		// A flattening iterator replaces curves with straight segments that stay within 0.5 shape
		// units of the curve, so only moves and lines need handling.
		PathIterator pi = shape.getPathIterator(null, .5);
		while (true) {
			if (pi.isDone())
				break;
			// For moves and lines the end point is in the first two entries of the buffer.
			segType = pi.currentSegment(_reg);
			x=_reg[0];
			y=_reg[1];
			switch (segType) {
				case PathIterator.SEG_MOVETO:
					// A move starts a new subpath without adding length; the next line measures
					// from this point.
					px=x;py=y;
					prev=true;
					break;
				case PathIterator.SEG_LINETO:
					if (prev) {
						double dx = (pdX*(x-px));
						double dy = (pdY*(y-py));
						double dlen = Math.sqrt(dx*dx + dy*dy);
						len+=dlen;
					}
					prev=true;
					px=x; py=y;
					break;
			}
			pi.next();
			if (pi.isDone())
				break;
		}
		return(len);
	}

	/**
	 * Displays an image in a frame
	 */

	public static JFrame displayImage(RenderedImage bi, String title) {
		// The panel's preferred size equals the image size, so pack() fits the frame to the image.
		ImagePanel imgPanel = new ImagePanel(bi);
		JFrame frame = new JFrame(title);
		frame.setContentPane(imgPanel);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	/**
	 * Sizes the viewport to the slice's columns by rows before adding the image, so pack() shows
	 * it at one screen pixel per image pixel.
	 */
	public static JFrame displayImage(XpMedicalImage mi, String title) {
		int w = mi.getSlice().getSliceColumns();
		int h = mi.getSlice().getSliceRows();
		XpImageViewport iv = new XpImageViewport();
		iv.setPreferredSize(new Dimension(w,h));
		iv.addImage(mi);
		JFrame frame = new JFrame(title);
		frame.setContentPane(iv);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static JFrame displayImage(XjImage mi, String title) {
		// Wraps the image as a medical image and reuses the viewport path.
		return displayImage(new XjMedicalImage (mi), title);
	}

	/**
	 * Draws the image at the panel origin without scaling; the preferred size is fixed from the
	 * image at construction.
	 */
	public static class ImagePanel extends JPanel {
		private RenderedImage image = null;
		public ImagePanel(RenderedImage image) {
			this.image = image;
			setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		}
		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			g2.drawRenderedImage(image, null);
		}
	}

	/**
	 * Shifts bind tighter than the mask, so each channel is (argb >> n) & 0xFF. For example,
	 * 0x80FF0000 prints ALPHA=128 RED=255 GREEN=0 BLUE=0; the mask also removes the sign extension
	 * of the alpha shift.
	 */
	public static void printARGB(int argb) {
		long a = argb>>24 & 0xFF;
		long r = argb>>16 & 0xFF;
		long g = argb>>8 & 0xFF;
		long b = argb & 0xFF;
		System.out.println("ALPHA=" + a + " RED=" + r + " GREEN=" + g + " BLUE=" + b);
	}

	/**
	 * A BufferedImage gives its own raster; any other RenderedImage goes through getData. A null
	 * image returns null.
	 */
	private static Raster getRaster(RenderedImage ri) {
		// Get the Raster of the image
		Raster r = null;
		if (ri != null) {
			if (ri instanceof BufferedImage) {
				r = ((BufferedImage)ri).getRaster();
			} else {
				r = ri.getData();
			}
		}
		return r;
	}
	
	private static double square(double val) {
		return (val*val);
	}

	/**
	 * Pulls the pixel data, rescale slope and intercept, and pixel representation from the image,
	 * then delegates to the full overload.
	 */
	public static XpPixelStatistics calcStats(XpImage img, int subSample, XpPixelStatistics ps) {
		RenderedImage rimg = img.getPixelData();
		double rescaleSlope = img.getRescaleSlope();
		double rescaleIntercept = img.getRescaleIntercept();
		int pixelRepresentation = getPixelRepresentation(img);
		return calcStats(rimg, rescaleSlope, rescaleIntercept, pixelRepresentation, subSample, ps);
	}

	/**
	 * Assumes pixel representation 1, which sign-extends short samples.
	 */
	@Deprecated
	public static XpPixelStatistics calcStats(RenderedImage rimg, double rescaleSlope, double rescaleIntercept, int subSample, XpPixelStatistics ps) {
		return calcStats(rimg, rescaleSlope, rescaleIntercept, 1, subSample, ps);
	}

	/**
	 * Reads the backing array directly at offset + y*imageWidth + x, so rows are taken as packed
	 * with a stride equal to the image width. Raw min, max, sum and sum of squares are gathered
	 * first, and the rescale is applied afterwards. For a buffer type other than the four handled,
	 * nothing is sampled and min, max and mean all come out equal to the intercept.
	 */
	public static XpPixelStatistics calcStats(RenderedImage rimg, double rescaleSlope, double rescaleIntercept, int pixelRepresentation, int subSample, XpPixelStatistics ps) {
		// Uses 'ps' stores the min max and mean.
		if (ps == null) {
			ps = new XpPixelStatistics();
		}
		// Resetting first keeps a reused ps from carrying sums from an earlier call.
		ps.resetStatistics();
		int imageWidth = rimg.getWidth();
		int imageHeight = rimg.getHeight();
		// Get the Data of the image
		Raster r = getRaster(rimg);
		int x1 = r.getMinX();
		int y1 = r.getMinY();
		int x2 = x1 + imageWidth;
		int y2 = y1 + imageHeight;
		// Bounds cover the whole image here; the masked overload narrows them to the set pixels
		// instead.
		ps.bounds.setBounds(x1,y1,imageWidth,imageHeight);
		DataBuffer db = r.getDataBuffer();
		int offset = db.getOffset();
		short sdata[] = null;
		byte bdata[] = null;
		int idata[] = null;
		if (db instanceof DataBufferUShort) {
			sdata = ((DataBufferUShort)db).getData();
		} else if (db instanceof DataBufferShort) {
			sdata = ((DataBufferShort)db).getData();
		} else if (db instanceof DataBufferByte) {
			bdata = ((DataBufferByte)db).getData();
		} else if (db instanceof DataBufferInt) {
			idata = ((DataBufferInt)db).getData();
		}
		// Sentinels that any real sample replaces; when nothing is sampled they are turned into 0
		// after the scan.
		ps.min = Double.MAX_VALUE;
		ps.max = -Double.MAX_VALUE;
		// Scan through the pixels to calculate the stats
		if (sdata != null) {
			for (int y=y1; y<y2; y+=subSample) {
				for (int x=x1; x<x2; x+=subSample) {
					// With representation 0 the sample is masked to 0..65535; otherwise it is
					// sign-extended. For example, raw 0xFFFF reads as 65535 unsigned but -1
					// signed. The buffer class does not affect this choice.
					int pval = (pixelRepresentation != 0) ? sdata[offset+y*imageWidth+x] : sdata[offset+y*imageWidth+x] & 0xFFFF;
					if (pval < ps.min) ps.min = pval;
					if (pval > ps.max) ps.max = pval;
					ps.sumSq += square(pval);
					ps.sum += pval;
					ps.npixels++;
				}
			}
		} else if (bdata != null) {
			for (int y=y1; y<y2; y+=subSample) {
				for (int x=x1; x<x2; x+=subSample) {
					// Byte samples are always read as unsigned 0..255.
					int pval = bdata[offset+y*imageWidth+x] & 0xFF;
					if (pval < ps.min) ps.min = pval;
					if (pval > ps.max) ps.max = pval;
					ps.sumSq += square(pval);
					ps.sum += pval;
					ps.npixels++;
				}
			}
		} else if (idata != null) {
			for (int y=y1; y<y2; y+=subSample) {
				for (int x=x1; x<x2; x+=subSample) {
					int pval = idata[offset+y*imageWidth+x];
					if (pval < ps.min) ps.min = pval;
					if (pval > ps.max) ps.max = pval;
					ps.sumSq += square(pval);
					ps.sum += pval;
					ps.npixels++;
				}
			}
		}
		ps.min = (ps.min == Double.MAX_VALUE)? 0 : ps.min;
		ps.max = (ps.max == -Double.MAX_VALUE)? 0 : ps.max;
		// The mean of raw samples is taken here, before the linear rescale.
		ps.mean  = (ps.npixels != 0)? ps.sum/(double)ps.npixels : 0;
		// Now apply the rescaleslope and rescale intercept.
		ps.mean  = (ps.mean*rescaleSlope + rescaleIntercept);
		ps.max   = (ps.max*rescaleSlope + rescaleIntercept);
		ps.min   = (ps.min*rescaleSlope + rescaleIntercept);
		// calculate Variance, sum and sum squares.
		ps.sumSq = (square(rescaleSlope)*ps.sumSq +
					2*rescaleSlope*rescaleIntercept*ps.sum + ps.npixels*square(rescaleIntercept));
		// The sum of squares above expands the sum of (a*x+b) squared. For raw values 1 and 3 with
		// slope 2 and intercept 10: sumSq becomes 4*10 + 2*2*10*4 + 2*100 = 400 = 12² + 16², and
		// sum becomes 2*4 + 2*10 = 28.
		ps.sum = (rescaleSlope*ps.sum + ps.npixels*rescaleIntercept);
		// diffsumSq = Sum((xi-mean)*(xi-mean)) = Sum(xi*xi-2*xi*mean+mean*mean)
		ps.diffsumSq = (ps.npixels*ps.mean*ps.mean - 2*ps.mean*ps.sum + ps.sumSq);
		// Sample variance with divisor n-1, and 0 for one pixel or none. In the example above the
		// mean is 14, diffsumSq is 2*196 - 2*14*28 + 400 = 8, and the variance is 8.
		ps.variance = (ps.npixels>1) ? ps.diffsumSq / ((double)ps.npixels-1) : 0;
		return ps;
	}

	/**
	 * Starts from 1 and changes it only when img is an XpDicomObject and the tag read succeeds
	 * with a value. Any parsed integer is accepted; 0 makes short samples unsigned in calcStats
	 * and calcHistogram.
	 */
	public static int getPixelRepresentation(XpImage img) {
		
		int pixelRepresentation = 1;

		try {
			if (img instanceof XpDicomObject) {
				final XpDicomObject dobj = (XpDicomObject) img;
				final XpDicomElement de = new XpDicomElement(0x28, 0x0103);
				int retval = dobj.getValue(de);
				if (retval == 0 && de.value != null) {
					pixelRepresentation = Integer.parseInt(de.value.toString());
				}
			}
		} catch (NumberFormatException e) {
			XpLog.warning("Pixel representation tag (0x0028,0x0103 ) is not valid number");
		}
		
		return pixelRepresentation;
	}

    /**
	 * @param obj
	 * @return Pixel Representation. If not found, returns 1 (signed). 
	 */
	public static int getPixelRepresentation(XjDicomObject obj) {
		int pixelRepresentation = 1;
        if(null != obj) {
			// The value is looked up directly by group and element; a null object skips the lookup
			// and keeps 1.
			Object pixRep = obj.getValue(0x28, 0x0103);
			if (null != pixRep) {
				try {
					// Parsing goes through toString, so any value type whose text is a plain
					// integer is accepted.
					pixelRepresentation = Integer.parseInt(pixRep.toString());
				} catch (NumberFormatException e) {
					XpLog.warning("Pixel representation tag (0x0028,0x0103 ) is not valid number");
				}
			}
        }
		return pixelRepresentation;
	}

    /**
	 * @param obj
	 * @return Bits Stored tag (0x0028, 0x0101) as integer. If the tag is missing, Bits Allocated is
	 * returned; -1 for a null object or an unparsable value.
	 */
	public static int getBitsStored(XjDicomObject obj) {
		int bitsStored = -1;
        if(null != obj) {
			Object bitsStoredObj = obj.getValue(0x28, 0x0101);
			if (null != bitsStoredObj) {
				try {
					bitsStored = Integer.parseInt(bitsStoredObj + "");
				} catch (NumberFormatException e) {
					XpLog.warning("Bits Stored tag (0x0028, 0x0101) is not a valid integer, using 0");
				}
			} else {
				// Fall back to Bits Allocated
				bitsStored = XpImageUtils.getBitsAllocated(obj);
			}
        }
		return bitsStored;
	}

	/**
	 * @param obj
	 * @return Bits Allocated tag (0x0028, 0x0100) as integer. If not found, -1 is returned.
	 */
	public static int getBitsAllocated(XjDicomObject obj) {
		int bitsAllocated = -1;
        if(null != obj) {
			Object bitsAllocatedObj = obj.getValue(0x28, 0x0100);
			if (null != bitsAllocatedObj) {
				try {
					// Concatenating with "" turns the value into text before parsing; for example,
					// an Integer 16 becomes "16" and then 16.
					bitsAllocated = Integer.parseInt(bitsAllocatedObj + "");
				} catch (NumberFormatException e) {
					XpLog.warning("Bits Stored tag (0x0028, 0x0100) is not a valid integer, using 0");
				}
			}
        }
		return bitsAllocated;
	}
    
    /**
	 * @param obj
	 * @return Modality. If not found, it looks like 'XX'
	 */
	public static String getModality(XjDicomObject obj) {
		String modality = "XX";
        if(null != obj) {
			Object modalityObj = obj.getValue(0x08, 0x0060);
			if (null != modalityObj) {
				// The value is upper-cased, so "ct" is returned as "CT".
				modality = (modalityObj + "").toUpperCase();
			}
        }
		return modality;
	}

	/**
	 * Takes only the pixel data and pixel representation; no rescale is applied, so buckets are in
	 * raw sample units.
	 */
	public static void calcHistogram(XpImage img, int subsample, JnHistogram hist) {
		RenderedImage rimg = img.getPixelData();
		int pixelRepresentation = getPixelRepresentation(img);
		calcHistogram(rimg, pixelRepresentation, subsample, hist);
	}

	/**
	 * Assumes pixel representation 1, which sign-extends short samples.
	 */
	@Deprecated
	public static void calcHistogram(RenderedImage rimg, int subsample, JnHistogram hist) {
		calcHistogram(rimg, 1, subsample, hist);
	}

	/**
	 * Runs an unscaled calcStats at the same subsample to fix the raw range, then splits it into
	 * hist.histogram.length equal buckets and counts each sampled pixel.
	 */
	public static void calcHistogram(RenderedImage rimg, int pixelRepresentation, int subsample, JnHistogram hist) {
		Raster r = null;
		if (rimg instanceof BufferedImage) {
			r = ((BufferedImage)rimg).getRaster();
		} else {
			r = rimg.getData();
		}
		int imageWidth = rimg.getWidth();
		int imageHeight = rimg.getHeight();
		// Get the Bounds of the image
		int x1 = r.getMinX();
		int y1 = r.getMinY();
		int x2 = x1 + imageWidth;
		int y2 = y1 + imageHeight;
		DataBuffer db = r.getDataBuffer();
		int offset = db.getOffset();
		short sdata[] = null;
		byte bdata[] = null;
		int idata[] = null;
		if (db instanceof DataBufferUShort) {
			sdata = ((DataBufferUShort)db).getData();
		} else if (db instanceof DataBufferShort) {
			sdata = ((DataBufferShort)db).getData();
		} else if (db instanceof DataBufferByte) {
			bdata = ((DataBufferByte)db).getData();
		} else if (db instanceof DataBufferInt) {
			idata = ((DataBufferInt)db).getData();
		}
		int pval = 0;
		// Slope 1 and intercept 0 keep min and max in raw units, matching the samples read below.
		XpPixelStatistics ps = XpImageUtils.calcStats(rimg, 1.0, 0.0, pixelRepresentation, subsample, null);
		int histogram[] = hist.histogram;
		Arrays.fill(histogram, 0);
		// For example, min 0, max 1000 and 100 buckets give a size of 10. When every pixel is the
		// same value the size is 0, (pval-min)/0.0 is NaN, and (int)NaN is 0, so all pixels land
		// in bucket 0.
		double bucketSize = (ps.max - ps.min)/histogram.length;
		int bucket, maxX = 0, maxY = 0;
		for (int y=y1; y<y2; y+=subsample) {
			for (int x=x1; x<x2; x+=subsample) {
				pval = 0;
				if (sdata != null) {
					pval = (pixelRepresentation != 0) ? sdata[offset+y*imageWidth+x] : sdata[offset+y*imageWidth+x] & 0xFFFF;
				} else if (bdata != null) {
					pval = bdata[offset+y*imageWidth+x] & 0xFF;
				} else if (idata != null) {
					pval = idata[offset+y*imageWidth+x];
				}
				bucket = (int)((pval-ps.min)/bucketSize);
				// Clamps to the first and last buckets. With the example above, pixel 1000 maps to
				// 100 and is placed in bucket 99.
				if (bucket < 0) {
					bucket = 0;
				} else if (bucket >= histogram.length) {
					bucket = histogram.length - 1;
				}
				histogram[bucket]++;
				// Tracks the tallest bucket as counts grow; only a strictly higher count moves it,
				// so on a tie the bucket that first reached that count stays.
				if (histogram[bucket] > maxY) {
					maxY = histogram[bucket];
					maxX = bucket;
				}
			}
		}
		// Return Values in hist
		hist.bucketSize = bucketSize;
		// startX and endX are raw values, and maximumPt holds the tallest bucket as (index,
		// count).
		hist.startX = ps.min;// Minimum value of the image.
		hist.endX = ps.max;// Maximum value of the image.
		hist.maximumPt.setLocation(maxX,maxY);
	}

	/**
	 * Assumes pixel representation 1, which sign-extends short samples.
	 */
	@Deprecated
	public static void calcHistogram(RenderedImage rimg, XpPixelStatistics ps, BufferedImage bitimg, double rescaleSlope, double rescaleIntercept, JnHistogram hist) {
		calcHistogram(rimg, ps, bitimg, rescaleSlope, rescaleIntercept, 1, hist);
	}

	/**
	 * Counts only pixels whose bit is set in bitimg, a one-bit-per-pixel mask whose rows are
	 * padded to whole bytes: width 10 gives 2 bytes per row. ps must already hold rescaled min and
	 * max and the bounds from the masked calcStats. The rescale is undone to get raw limits: min
	 * -1000 with slope 1 and intercept -1024 gives raw 24.
	 */
	public static void calcHistogram(RenderedImage rimg, XpPixelStatistics ps, BufferedImage bitimg, double rescaleSlope, double rescaleIntercept, int pixelRepresentation, JnHistogram hist) {
		int width = rimg.getWidth();
		int ROWLEN_BITMAP = (width + 7)/8;
		int pval, bucket, maxX = 0, maxY = 0;
		int histogram[] = hist.histogram;
		Arrays.fill(histogram, 0);
		double maxval = (ps.max - rescaleIntercept)/rescaleSlope;
		double minval = (ps.min - rescaleIntercept)/rescaleSlope;
		double BUCKETSIZE = (maxval - minval)/histogram.length;
		
		Raster r = getRaster(rimg);
		DataBuffer db = r.getDataBuffer();
		short sdata[] = null;
		byte bdata[] = null;
		int idata[] = null;
		if (db instanceof DataBufferUShort) {
			sdata = ((DataBufferUShort)db).getData();
		} else if (db instanceof DataBufferShort) {
			sdata = ((DataBufferShort)db).getData();
		} else if (db instanceof DataBufferByte) {
			bdata = ((DataBufferByte)db).getData();
		} else if (db instanceof DataBufferInt) {
			idata = ((DataBufferInt)db).getData();
		}
		byte bitmap[] = ((DataBufferByte)bitimg.getRaster().getDataBuffer()).getData();
		// The masked calcStats sets the bounds width to last column minus first, so eX and eY are
		// the last set column and row, and the inclusive loops reach them.
		int sX = ps.bounds.x;
		int sY = ps.bounds.y;
		int eX = ps.bounds.x+ps.bounds.width;
		int eY = ps.bounds.y+ps.bounds.height;
		// Now calculate the stats
		for (int y=sY; y<=eY; y++) {
			int idx_offset = y * ROWLEN_BITMAP;
			for (int x=sX; x<=eX; x++) {
				int idx = idx_offset + (x / 8);
				// The low three bits of x pick one of the eight masks in
				// XpPixelStatistics.bitmasks for that pixel's byte.
				int bit = x & 7;
				int on = (XpPixelStatistics.bitmasks[bit] & bitmap[idx]);
				if (on != 0) {
					pval = 0;
					if (sdata != null) {
						pval = (pixelRepresentation != 0) ? sdata[y*width+x] : sdata[y*width+x] & 0xFFFF;
					} else if (bdata != null) {
						pval = bdata[y*width+x] & 0xFF;
					} else if (idata != null) {
						pval = idata[y*width+x];
					}
					bucket = (int)((pval-minval)/BUCKETSIZE);
					// Only the upper end is clamped. A negative bucket makes the increment throw,
					// which is caught and logged, so that pixel is not counted.
					if (bucket >= histogram.length) bucket = histogram.length - 1;
					try {
						histogram[bucket]++;
						if (histogram[bucket] > maxY) {
							maxY = histogram[bucket];
							maxX = bucket;
						}
					} catch (Exception ex) {
						XpLog.logger().warning("Histogram Array Indexing problem: bucket="+bucket+" | min="+ps.min+" | pval="+pval+" | BucketSize="+BUCKETSIZE);
					}
				}
			}
		}
		// Return Values in hist
		hist.bucketSize = BUCKETSIZE;
		hist.startX = ps.min;// Minimum value of the image.
		hist.endX = ps.max;// Maximum value of the image.
		hist.maximumPt.setLocation(maxX,maxY);
	}

	/**
	 * Assumes pixel representation 1, which sign-extends short samples.
	 */
	@Deprecated
	public static void calcStats(RenderedImage rimg, BufferedImage bitimg, double rescaleSlope, double rescaleIntercept, int x1, int y1, int x2, int y2, XpPixelStatistics ps) {
		calcStats(rimg, bitimg, rescaleSlope, rescaleIntercept, 1, x1, y1, x2, y2, ps);
	}

	/**
	 * Statistics over the pixels set in the mask inside the inclusive rectangle x1..x2, y1..y2.
	 * The rectangle is clipped to the smaller of image and mask: x2 = 600 on a 512-wide image
	 * becomes 511. The bounding box of the set pixels is stored in ps.bounds.
	 */
	public static void calcStats(RenderedImage rimg, BufferedImage bitimg, double rescaleSlope, double rescaleIntercept, int pixelRepresentation, int x1, int y1, int x2, int y2, XpPixelStatistics ps) {
		int width = Math.min(rimg.getWidth(), bitimg.getWidth());
		int height = Math.min(rimg.getHeight(), bitimg.getHeight());
		int imageWidth = rimg.getWidth();
		int maskWidth = bitimg.getWidth();
		if (x1 < 0) x1 = 0;
		if (y1 < 0) y1 = 0;
		if (x2 >= width) x2 = width - 1;
		if (y2 >= height) y2 = height - 1;
		// Bytes per mask row round up: a mask width of 20 gives 2 bytes plus 1, so 3.
		int RBLEN = maskWidth/8;
		if (maskWidth%8 != 0) RBLEN++;
		// Uses 'ps' stores the min max and mean.
		ps.resetStatistics();
		// Sentinels for the bounding box of set pixels, narrowed by each pixel that passes the
		// mask.
		int lx1 = 0x7FFFFFFF, ly1 = 0x7FFFFFFF, lx2 = 0x80000000, ly2 = 0x80000000;
		Raster r = getRaster(rimg);
		DataBuffer db = r.getDataBuffer();
		int offset = db.getOffset();
		short sdata[] = null;
		byte bdata[] = null;
		int idata[] = null;
		if (db instanceof DataBufferUShort) {
			sdata = ((DataBufferUShort)db).getData();
		} else if (db instanceof DataBufferShort) {
			sdata = ((DataBufferShort)db).getData();
		} else if (db instanceof DataBufferByte) {
			bdata = ((DataBufferByte)db).getData();
		} else if (db instanceof DataBufferInt) {
			idata = ((DataBufferInt)db).getData();
		}
		ps.min = Double.MAX_VALUE;
		ps.max = -Double.MAX_VALUE;
		byte bitmap[] = ((DataBufferByte)bitimg.getRaster().getDataBuffer()).getData();
		// Now calculate the stats
		if (sdata != null) {
			for (int y=y1; y<=y2; y++) {
				int idx_offset = y * RBLEN;
				for (int x=x1; x<=x2; x++) {
					int idx = idx_offset + (x / 8);
					int bit = x & 7;
					// The mask byte is ANDed with the bit's mask and kept to 8 bits; a nonzero
					// result means the pixel is included.
					int on = (XpPixelStatistics.bitmasks[bit] & bitmap[idx]) & 0xFF;
					if (on != 0) {
						int pval = (pixelRepresentation != 0) ? sdata[offset+y*imageWidth+x] : sdata[offset+y*imageWidth+x] & 0xFFFF;
						if (pval < ps.min) ps.min = pval;
						if (pval > ps.max) ps.max = pval;
						if (x < lx1) lx1 = x;
						if (y < ly1) ly1 = y;
						if (x > lx2) lx2 = x;
						if (y > ly2) ly2 = y;
						ps.sum += pval;
						ps.sumSq += square(pval);
						ps.npixels++;
					}
				}
			}
		} else if (bdata != null) {
			for (int y=y1; y<=y2; y++) {
				int idx_offset = y * RBLEN;
				for (int x=x1; x<=x2; x++) {
					int idx = idx_offset + (x / 8);
					int bit = x & 7;
					int on = (XpPixelStatistics.bitmasks[bit] & bitmap[idx]) & 0xFF;
					if (on != 0) {
						int pval = bdata[offset+y*imageWidth+x] & 0xFF;
						if (pval < ps.min) ps.min = pval;
						if (pval > ps.max) ps.max = pval;
						if (x < lx1) lx1 = x;
						if (y < ly1) ly1 = y;
						if (x > lx2) lx2 = x;
						if (y > ly2) ly2 = y;
						ps.sum += pval;
						ps.sumSq += square(pval);
						ps.npixels++;
					}
				}
			}
		} else if (idata != null) {
			for (int y=y1; y<=y2; y++) {
				int idx_offset = y * RBLEN;
				for (int x=x1; x<=x2; x++) {
					int idx = idx_offset + (x / 8);
					int bit = x & 7;
					int on = (XpPixelStatistics.bitmasks[bit] & bitmap[idx]) & 0xFF;
					if (on != 0) {
						int pval = idata[offset+y*imageWidth+x];
						if (pval < ps.min) ps.min = pval;
						if (pval > ps.max) ps.max = pval;
						if (x < lx1) lx1 = x;
						if (y < ly1) ly1 = y;
						if (x > lx2) lx2 = x;
						if (y > ly2) ly2 = y;
						ps.sum += pval;
						ps.sumSq += square(pval);
						ps.npixels++;
					}
				}
			}
		}
		// Width and height are last minus first, so columns 5..9 give x 5 and width 4; the masked
		// calcHistogram scans these bounds inclusively.
		ps.bounds.setBounds(lx1,ly1,(lx2-lx1),(ly2-ly1));
		ps.min = (ps.min == Double.MAX_VALUE)? 0 : ps.min;
		ps.max = (ps.max == -Double.MAX_VALUE)? 0 : ps.max;
		ps.mean  = (ps.npixels != 0) ? ps.sum/(double)ps.npixels : 0;
		// Now apply the rescaleslope and rescale intercept.
		ps.mean  = (rescaleSlope*ps.mean + rescaleIntercept);
		ps.max   = (rescaleSlope*ps.max + rescaleIntercept);
		ps.min   = (rescaleSlope*ps.min + rescaleIntercept);
		// calculate Variance, sum and sum squares.
		ps.sumSq = (square(rescaleSlope)*ps.sumSq + 2*rescaleSlope*rescaleIntercept*ps.sum + ps.npixels*square(rescaleIntercept));
		ps.sum   = (rescaleSlope*ps.sum + ps.npixels*rescaleIntercept);
		// diffsumSq = Sum((xi-mean)*(xi-mean)) = Sum(xi*xi-2*xi*mean+mean*mean)
		ps.diffsumSq = (ps.npixels*ps.mean*ps.mean - 2*ps.mean*ps.sum + ps.sumSq);
		ps.variance = (ps.npixels>1) ? ps.diffsumSq / ((double)ps.npixels-1) : 0;
	}

	/**
	 * Volume version of calcStats: the stride applies on all three axes, so a stride of 4 on a
	 * 256³ volume samples 64³ voxels. Short voxels are always sign-extended. A volume type other
	 * than the two handled samples nothing, so min, max and mean all equal the intercept.
	 */
	public static XpPixelStatistics calcStats(J3DVolumeModel jvm, int subSample, XpPixelStatistics ps) {
		// Uses 'ps' stores the min max and mean.
		double rescaleSlope = jvm.j_vol.rescaleSlope;
		double rescaleIntercept = jvm.j_vol.rescaleIntercept;
		if (ps == null) {
			ps = new XpPixelStatistics();
		}
		ps.resetStatistics();
		int dx = jvm.j_vol.dx;
		int dy = jvm.j_vol.dy;
		int dz = jvm.j_vol.dz;
		int offset = jvm.j_vol.PAD;
		short sdata[] = null;
		byte bdata[] = null;
		if (jvm.j_vol instanceof JVolume.LinearShort) {
			sdata = ((JVolume.LinearShort)jvm.j_vol).volume;
		} else if (jvm.j_vol instanceof JVolume.LinearByte) {
			bdata = ((JVolume.LinearByte)jvm.j_vol).volume;
		}
		ps.min = Double.MAX_VALUE;
		ps.max = -Double.MAX_VALUE;
		// Scan through the pixels to calculate the stats
		int pgsize = dy*dx;
		if (sdata != null) {
			for (int z=0; z<dz; z+=subSample) {
				for (int y=0; y<dy; y+=subSample) {
					for (int x=0; x<dx; x+=subSample) {
						int pval = sdata[offset+z*pgsize+y*dx+x];
						if (pval < ps.min) ps.min = pval;
						if (pval > ps.max) ps.max = pval;
						ps.sumSq += square(pval);
						ps.sum += pval;
						ps.npixels++;
					}
				}
			}
		} else if (bdata != null) {
			for (int z=0; z<dz; z+=subSample) {
				for (int y=0; y<dy; y+=subSample) {
					for (int x=0; x<dx; x+=subSample) {
						int pval = bdata[offset+z*pgsize+y*dx+x] & 0xFF;
						if (pval < ps.min) ps.min = pval;
						if (pval > ps.max) ps.max = pval;
						ps.sumSq += square(pval);
						ps.sum += pval;
						ps.npixels++;
					}
				}
			}
		}
		ps.min = (ps.min == Double.MAX_VALUE)? 0 : ps.min;
		ps.max = (ps.max == -Double.MAX_VALUE)? 0 : ps.max;
		ps.mean  = (ps.npixels != 0)? ps.sum/(double)ps.npixels : 0;
		// Now apply the rescaleslope and rescale intercept.
		ps.mean  = (ps.mean*rescaleSlope + rescaleIntercept);
		ps.max   = (ps.max*rescaleSlope + rescaleIntercept);
		ps.min   = (ps.min*rescaleSlope + rescaleIntercept);
		// calculate Variance, sum and sum squares.
		ps.sumSq = (square(rescaleSlope)*ps.sumSq +
					2*rescaleSlope*rescaleIntercept*ps.sum + ps.npixels*square(rescaleIntercept));
		ps.sum = (rescaleSlope*ps.sum + ps.npixels*rescaleIntercept);
		// diffsumSq = Sum((xi-mean)*(xi-mean)) = Sum(xi*xi-2*xi*mean+mean*mean)
		ps.diffsumSq = (ps.npixels*ps.mean*ps.mean - 2*ps.mean*ps.sum + ps.sumSq);
		ps.variance = (ps.npixels>1) ? ps.diffsumSq / ((double)ps.npixels-1) : 0;
		return ps;
	}

	/**
	 * Returns the raw sample at (x, y) boxed. Unsigned shorts are masked into an Integer, signed
	 * shorts keep their sign, bytes come back as a Byte without masking, and ints as an Integer.
	 * Any other buffer type gives null.
	 */
	public static Object getPixelValue(RenderedImage rimg, int x, int y) {
		Object pixelvalue = null;
		DataBuffer db = rimg.getData().getDataBuffer();
		int imageWidth = rimg.getWidth();
		int offset = db.getOffset();
		short sdata[] = null;
		byte bdata[] = null;
		int idata[] = null;
		if (db instanceof DataBufferUShort) {
			sdata = ((DataBufferUShort)db).getData();
			pixelvalue = sdata[offset+y*imageWidth+x] & 0xFFFF;
		} else if (db instanceof DataBufferShort) {
			sdata = ((DataBufferShort)db).getData();
			pixelvalue = sdata[offset+y*imageWidth+x];
		} else if (db instanceof DataBufferByte) {
			bdata = ((DataBufferByte)db).getData();
			pixelvalue= bdata[offset+y*imageWidth+x];
		} else if (db instanceof DataBufferInt) {
			idata= ((DataBufferInt)db).getData();
			pixelvalue= idata[offset+y*imageWidth+x];
		}
		return pixelvalue;
	}

	private XpImageUtils() {} // No instance

	/**
	 * Convert a single-bank/channel image with an IndexedColorModel to RGB.
	 *
	 **/
	public static BufferedImage loadColorPalette(XpMedicalImage img, BufferedImage result) {

		// Converts a single-component image to packed RGB through the palette tables read from the
		// image's tags. Images with more than one colour component, or with any palette tag
		// missing, are returned unchanged.
		int width = img.getSlice().width;
		int height = img.getSlice().height;

		// A prerequisite for this method is that image pixel data has to be BufferedImage and one with IndexedColorModel
		BufferedImage piximage = (BufferedImage)img.getPixelData();

		int ncolors = piximage.getColorModel().getColorSpace().getNumComponents();

		if (ncolors > 1)
			return (piximage);

		// Positions in the tags array below: the three descriptors first, then the three data
		// tables.
		final int RedPaletteColorLookupTableDescriptor = 0;
		final int GreenPaletteColorLookupTableDescriptor = 1;
		final int BluePaletteColorLookupTableDescriptor = 2;
		final int RedPaletteColorLookupTableData = 3;
		final int GreenPaletteColorLookupTableData = 4;
		final int BluePaletteColorLookupTableData = 5;

		final XpDicomElement[] tags =  {
			new XpDicomElement(0x0028, 0x1101),
			new XpDicomElement(0x0028, 0x1102),
			new XpDicomElement(0x0028, 0x1103),
			new XpDicomElement(0x0028, 0x1201),
			new XpDicomElement(0x0028, 0x1202),
			new XpDicomElement(0x0028, 0x1203)
		};

		// getValues fills each element's value; the check below treats any null value as unusable.
		img.getValues(tags);

		if (tags[RedPaletteColorLookupTableDescriptor].value == null ||
			tags[GreenPaletteColorLookupTableDescriptor].value == null ||
			tags[BluePaletteColorLookupTableDescriptor].value == null ||
			tags[RedPaletteColorLookupTableData].value == null ||
			tags[GreenPaletteColorLookupTableData].value == null ||
			tags[BluePaletteColorLookupTableData].value == null ) {
			XpLog.warning("Invalid Palette Color Tags. Returning original image.");
			return (piximage);
		}
		XpLog.info("Color palette handled by JAMI, not TAP.");
		// result is reused only when it is non-null and matches the slice size; otherwise a new
		// INT_RGB image is made. A supplied result must be backed by a DataBufferInt.
		BufferedImage bimg = result;
		if (bimg == null || 
			result.getWidth() != width ||
			result.getHeight() != height) {
			bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		} 
		int rgb[] = ((DataBufferInt)bimg.getRaster().getDataBuffer()).getData();

		// Only the red descriptor is read and is applied to all three tables. An entry count of 0
		// means 65536 entries; the second value is the first mapped pixel value and the third the
		// bits per entry.
		Integer descriptor[] = (Integer[]) tags[RedPaletteColorLookupTableDescriptor].value;
		int numEntries = descriptor[0];
		if (numEntries == 0)
			numEntries = 65536;
		int minVal = descriptor[1];
		int numBits = descriptor[2];

		DataBuffer db = piximage.getRaster().getDataBuffer();
		int offset = db.getOffset();
		int len = width*height;

		// 8-bit tables held as byte arrays are used directly. In every other case the tables are
		// cast to short arrays and only the top 8 bits of each entry are kept.
		if (numBits == 8 && tags[RedPaletteColorLookupTableData].value instanceof byte[] ) {
			byte redPalette[] = (byte[]) tags[RedPaletteColorLookupTableData].value;
			byte greenPalette[] = (byte[]) tags[GreenPaletteColorLookupTableData].value;
			byte bluePalette[] = (byte[]) tags[BluePaletteColorLookupTableData].value;

			if (db instanceof DataBufferByte) {
				byte pixelData[] = ((DataBufferByte)db).getData();
				for (int i=offset; i<offset+len; i++) {
					int idx = pixelData[i] & 0xFF;
					// PS-3.3 C.8.11.2.2: The first Palette Color LUT value in the Palette Color Lookup Table
					// Data corresponds not to a pixel value of 0, but to the pixel value defined by Red/Green/Blue
					// Palette Color Lookup Table Descriptor (0028,nn01). All LUT entries prior to this value
					// shall be assumed to have a value equal to the first entry.
					int newidx = idx - minVal;
					// For example, with minVal 10, pixel 5 maps to entry 0 and a pixel beyond the
					// table maps to the last entry.
					if (newidx < 0) newidx = 0;
					if (newidx >= numEntries) newidx = numEntries - 1;
					int rval = redPalette[newidx] & 0xFF;
					int gval = greenPalette[newidx] & 0xFF;
					int bval = bluePalette[newidx] & 0xFF;
					rgb[i] = ((rval << 16) | (gval << 8) | bval);
				}
			} else if (db instanceof DataBufferUShort) {
				short pixelData[] = ((DataBufferUShort)db).getData();
				for (int i=offset; i<offset+len; i++) {
					int idx = pixelData[i] & 0xFFFF;
					int newidx = idx - minVal;
					if (newidx < 0) newidx = 0;
					if (newidx >= numEntries) newidx = numEntries - 1;
					int rval = redPalette[newidx] & 0xFF;
					int gval = greenPalette[newidx] & 0xFF;
					int bval = bluePalette[newidx] & 0xFF;
					rgb[i] = ((rval << 16) | (gval << 8) | bval);
				}
			}
		} else {
			short redPalette[] = (short[]) tags[RedPaletteColorLookupTableData].value;
			short greenPalette[] = (short[]) tags[GreenPaletteColorLookupTableData].value;
			short bluePalette[] = (short[]) tags[BluePaletteColorLookupTableData].value;

			if (db instanceof DataBufferByte) {
				byte pixelData[] = ((DataBufferByte)db).getData();
				for (int i=offset; i<offset+len; i++) {
					int idx = pixelData[i] & 0xFF;
					int newidx = idx - minVal;
					if (newidx < 0) newidx = 0;
					if (newidx >= numEntries) newidx = numEntries - 1;
					// Shifting then masking keeps the high byte even for negative shorts: entry
					// 0xAB12 yields 0xAB.
					int rval = (redPalette[newidx] >> 8) & 0xFF;
					int gval = (greenPalette[newidx] >> 8) & 0xFF;
					int bval = (bluePalette[newidx] >> 8) & 0xFF;
					rgb[i] = ((rval << 16) | (gval << 8) | bval);
				}
			} else if (db instanceof DataBufferUShort) {
				short pixelData[] = ((DataBufferUShort)db).getData();
				for (int i=offset; i<offset+len; i++) {
					int idx = pixelData[i] & 0xFFFF;
					int newidx = idx - minVal;
					if (newidx < 0) newidx = 0;
					if (newidx >= numEntries) newidx = numEntries - 1;
					int rval = (redPalette[newidx] >> 8) & 0xFF;
					int gval = (greenPalette[newidx] >> 8) & 0xFF;
					int bval = (bluePalette[newidx] >> 8) & 0xFF;
					rgb[i] = ((rval << 16) | (gval << 8) | bval);
				}
			}
		}
		// Pixel buffers other than byte and unsigned short write nothing, leaving the output as it
		// was, which is black for a new image.
		return (bimg);
	}
	
	/**
	 * Parses a value from Object obj and converts it to double. At this point, object can be 
	 * either string with possible backslashes (extracts just a first value) or a primitive
	 * number wrapper, such as Integer, Short, Double, and so on. Parsing strings with other
	 * characters than backslash produces NegativeInfinity value. 
	 * @param obj Object to parse
	 * @return double value	or NegativeInfinity.
	 */
	private static double parseValue(Object obj) {
		double value = Double.NEGATIVE_INFINITY;
		if (null != obj) {
			try {
				if (obj instanceof String) {
					// Backslash separates multiple values, and only the first token is parsed; a
					// parse failure leaves negative infinity.
					StringTokenizer st = new StringTokenizer((String)obj, "\\");
					String token = st.nextToken();
					value = Double.parseDouble(token);
				} else if (obj instanceof Number) {
					// Any Number wrapper is widened, so Integer 40 gives 40.0.
					value = ((Number)obj).doubleValue();
				}
			} catch (Exception e) {}
		}
		return value;
	}
	
	/**
	 * Parses a window level value from a given object. The value can be in the form of a string, in which
	 * case it will be split, for example "123\1234" will produce the window level 123.
	 * @param obj Object to retrieve the value
	 * @return A double with the window level value or MIN_WL_VALUE if failed
	 */	
	public static double parseImageWL(Object obj){
		
		double deflevel = parseValue(obj);
		// Negative infinity from parseValue is the failure marker and is replaced by MIN_WL_VALUE
		// (-32767).
		if (Double.NEGATIVE_INFINITY == deflevel){
			deflevel = XpImageUtils.MIN_WL_VALUE;
			XpLog.fine("Could not parse window level");			
		}		
		return deflevel;
		
	}
	
	/**
	 * Parses a window width value from a given object. The value can be in the form of a string, in which
	 * case it will be split, for example "456\4567" will produce the window width 456.
	 * @param obj Object to retrieve the value
	 * @return A double with the window width value or -1 if failed
	 */	
	public static double parseImageWW(Object obj){

		double defwidth = parseValue(obj);
		// The failure fallback of -1 is below MIN_WW_VALUE (0), so a failed parse returns a value
		// distinct from any width of 0 or more.
		if (Double.NEGATIVE_INFINITY == defwidth){
			
			defwidth = -1;
			XpLog.fine("Could not parse window width");			
		}		
		return defwidth;
		
	}
	

	/**
	* Parses DICOM tag "Rescale Intercept" value.
	 * @param obj Object to retrieve the value
	 * @return A double with rescale intercept value or DEFAULT_RESCALE_INTERCEPT (0) if failed.
	 */	
	public static double parseImageRescaleIntercept(Object obj){
		
		double rescaleIntercept = parseValue(obj);
		// Negative infinity marks a failed parse; the fallback of 0 keeps calcStats from shifting
		// values.
		if (Double.NEGATIVE_INFINITY == rescaleIntercept){
			
			// NOTE: If the Rescale Intercept (0028,1052) is missing, then the Rescale Intercept is assumed
			// to be 0. 
			rescaleIntercept = XpImageUtils.DEFAULT_RESCALE_INTERCEPT;
			XpLog.fine("Could not parse rescale intercept, using default");			
		}		
		return rescaleIntercept;
		
	}

	/**
	 * Parses DICOM tag "Rescale Slope" value.
	 * @param obj Object to retrieve the value
	 * @return A double with rescale slope value or DEFAULT_RESCALE_SLOPE (1) if failed.
	 */	
	public static double parseImageRescaleSlope(Object obj){

		double rescaleSlope = parseValue(obj);
		// Negative infinity marks a failed parse; the fallback of 1 keeps calcStats from scaling
		// values.
		if (Double.NEGATIVE_INFINITY == rescaleSlope){
			
			// NOTE: If the Rescale Slope (0028,1053) is missing, then the Rescale Slope is assumed
			// to be 1. 		
			rescaleSlope = XpImageUtils.DEFAULT_RESCALE_SLOPE;
			XpLog.fine("Could not parse rescale slope, using default");			
		}		
		return rescaleSlope;
		
	}	
	
}
