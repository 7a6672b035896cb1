package com.ge.med.terra.jami.render;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImageLayer;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.image.XpImageData;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.List;

/** 
 *  Zoom, Pan, Auto-Window/Level Image2D renderer. 
 */

public class XpPZWRenderer extends XpImage2DRenderer
{
	// background pixel value for 2D image data.
	static public short BG_VAL = 0;

	/**
	 * One colour-table entry for every 16-bit sample value, 65536 in all, so any short or
	 * unsigned-short sample can index it directly.
	 */
	private static final int TABLE_SIZE = (1 << 16);
	private int[] colorTable = new int[TABLE_SIZE];
	private int dataOffset = 0;
	private RenderedImage srcImage = null;
	/**
	 * Either srcImage itself when no VOI LUT is active, or a separate copy holding the LUT-mapped
	 * samples; all rendering reads from this one.
	 */
	private RenderedImage _srcImage = null;
	private int imageType = BufferedImage.TYPE_USHORT_GRAY;
	/**
	 * These dirty flags are set by the callbacks and cleared by render; each one skips its stage
	 * of work when it is false.
	 */
	private boolean computeWWWL = true;
	private boolean computeCTABLE = true;
	private boolean computeAFFINE = true;
	private int vpWidth = 0;
	private int vpHeight = 0;
	private AffineTransform inverse = new AffineTransform();
	private XpGeomUtils gu = new XpGeomUtils();
	private double[] tx = new double[6];
	private double[] itx = new double[6];

	private BufferedImage shortOutput = null;
	private BufferedImage byteOutput = null;
	private byte[] byteoutput = null;
	private short[] shortoutput = null;

	private double currWW;
	private double currWL;
	private int currVoiLutIndex = -1;
	private XpColorOverlay currOverlay = null;
	private boolean invVideo = false;
	private IndexColorModel colortable = null;
	private double rescaleSlope = 1;
	private double rescaleIntercept = 0;
	private double currPanX;
	private double currPanY;
	private double currAngle;
	private double currZoom;
	private boolean currFlip;
	private boolean currFVP;

	private long sum = 0;
	private int times = 0;

	private XpPixels pixels = new XpPixels();
	private XpImageDrawable drawable = null;
	private int nChannels = 0;
	private XpPipeline.RowBuffer rbuffer = null;
	private NearestNeighbor nneighbor = new NearestNeighbor();
	private BufferedImage cacheImage = null;


	/**
	 * Create a 2D Renderer.
	 */
	public XpPZWRenderer ()
	{
		super();
		currPanY = 0;
		currPanX = 0;
		currAngle = 0;
		currZoom = 1;
		currFlip = false;
	}

	public final RenderedImage getSourceImage() { return srcImage; }

	/**
	 * Inform the renderer that a new Image has been loaded.  No image processing
	 * should be performed at this time except for caching the new image in this renderer.
	 *
	 * @param image the new RenderedImage to be cached
	 */
	public void newImageCB( RenderedImage image )
	{
		srcImage = image;
		loadRenderedImage(srcImage);
	}

	/**
	 * A change in bits stored sets forceNewDrawable, so the next render allocates a new drawable
	 * and output buffers.
	 */
	private int curr_img_bpp = 0;
	private boolean forceNewDrawable = false;
	private void loadRenderedImage(RenderedImage bi)
	{

		RenderedImage inputImage = bi;
		computeAFFINE = true;
		computeWWWL = true;

		int img_bpp = getBitsStored();
		if (img_bpp != curr_img_bpp) forceNewDrawable = true;
		curr_img_bpp = img_bpp;

		int[] cc = inputImage.getColorModel().getComponentSize();
		this.nChannels = cc.length;

		DataBuffer db = null;

		if (inputImage instanceof BufferedImage)
		{
			db = ((BufferedImage)inputImage).getRaster().getDataBuffer();
			this.imageType =  ((BufferedImage)inputImage).getType();
		}
		else
		{
			db = inputImage.getData().getDataBuffer();
		}

		this.dataOffset = db.getOffset();

		// A changed rescale slope or intercept changes how stored values map to the window, so the
		// colour table and the pixel transfer must both be rebuilt.
		final double rs = getRescaleSlope();
		final double ri = getRescaleIntercept();
		if (rescaleSlope != rs || rescaleIntercept != ri)
		{
			computeCTABLE = true;
			computeWWWL = true;
			rescaleSlope = rs;
			rescaleIntercept = ri;
		}
		int pixRep = getPixelRepresentation();
		if (pixRep == 1)
		{	
			// Signed data uses the most negative value but one as background, for example 12 bits
			// stored gives (1 << 11) - 1 = 2047, so BG_VAL = -2047. BG_VAL is static, so every
			// load overwrites the value for all renderers.
			int temp_bgval = ((1 << (img_bpp-1)) - 1);
			BG_VAL = (short)(-temp_bgval);
		}
		else
		{
			BG_VAL = 0;
		}
	}

	/*
	 * Inform the renderer about rendering parameters that need to be setup for a new image.
	 */
	public void newImageRenderAttributesCB(XpImageRenderAttributes attr)
	{
		// Compare against the cached values before they are overwritten below.
		if (!attr.equalsPixelTransfer(currWW, currWL, currVoiLutIndex, invVideo, colortable, currOverlay))
		{
			computeWWWL = true;
			computeCTABLE = true;
		}
		currWW = attr.getWindowWidth();
		currWL = attr.getWindowLevel();
		currVoiLutIndex = attr.getActiveVoiLutIndex();
		// the background value written around the image follows the inversion
		if (invVideo != attr.isVideoInverted()) computeAFFINE = true;
		invVideo = attr.isVideoInverted();
		colortable = attr.getColormap();
		currOverlay = attr.getColorOverlay();

		// Pan, rotation, zoom, flip or a fit-to-viewport change means a new resample and a new
		// pixel transfer.
		if (currPanX != attr.getPanX() || currPanY != attr.getPanY() || currAngle != attr.getImageOrientation().getAngle() ||
				currZoom != attr.getZoom() || currFlip != attr.getImageOrientation().getFlip() || currFVP != getFitToViewport())
		{
			computeAFFINE = true;
			computeWWWL = true;
		}
		currPanX = attr.getPanX();
		currPanY = attr.getPanY();
		currAngle = attr.getImageOrientation().getAngle();
		currZoom = attr.getZoom();
		currFlip = attr.getImageOrientation().getFlip();
		currFVP = getFitToViewport();
	}

	/**
	 * computePixelTransfer
	 */
	private final void computePixelTransfer ()
	{
		XpImageRenderAttributes ira = getAttributes();
		drawable.pixelTransfer(pixels, colorTable, ira);
	}

	/**
	 * @see com.ge.med.terra.jami.render.XpImage2DRenderer#setChangeRender()
	 */
	protected final void setChangeRender ()
	{
		computeAFFINE = true;
		computeWWWL = true;
	}

	/**
	 * Render this XpPZWRenderer in the <code>Graphics</code>
	 * context <b>graphics</b> within the <code>Rectangle</code>
	 * <b>viewport</b>.
	 * @param graphics - The Graphics context
	 * @param viewport - The rectangle to render within
	 */
	public final void render(Graphics graphics, Rectangle viewport)
	{
		Graphics2D g2 = (Graphics2D)graphics;

		boolean createOut = false;

		XpImageRenderAttributes ira = getAttributes();

		if (null != voiluts && ira.getActiveVoiLutIndex() >= 0)
		{
			// Convert the window from rescaled units to stored sample values. For example, WL 40,
			// WW 400, slope 1 and intercept -1024 give wl 1064, ww 400, firstVal 864 and lastVal
			// 1264.
			final double wl = (ira.getWindowLevel()-rescaleIntercept)/rescaleSlope;
			final double ww = ira.getWindowWidth()/rescaleSlope;
			int firstVal = (int)(wl-ww*0.5);
			int lastVal = (int)(wl+ww*0.5);
			int[] lutdata = voiluts[ira.getActiveVoiLutIndex()].getLutdata();
			int tableLength = lutdata.length;
			int inputImageType = -1;
			if (srcImage instanceof BufferedImage)
			{
				inputImageType = ((BufferedImage)srcImage).getType();
			}
			// A new buffer is allocated when _srcImage still aliases srcImage, so the LUT output
			// never overwrites the source, and also when size or data type change.
			if (null == _srcImage || _srcImage == srcImage || srcImage.getWidth() != _srcImage.getWidth() ||
			    srcImage.getHeight() != _srcImage.getHeight() || imageType != inputImageType ||
			    srcImage.getSampleModel().getDataType() != _srcImage.getSampleModel().getDataType())
		    {
				_srcImage = new BufferedImage(srcImage.getColorModel(),
						srcImage.getColorModel().createCompatibleWritableRaster(srcImage.getWidth(), srcImage.getHeight()),
						srcImage.getColorModel().isAlphaPremultiplied(), null);
			}
			DataBuffer db = null;
			DataBuffer db_lut = ((BufferedImage)_srcImage).getRaster().getDataBuffer();
			if (srcImage instanceof BufferedImage)
				db = ((BufferedImage)srcImage).getRaster().getDataBuffer();
			else
				db = srcImage.getData().getDataBuffer();
			short[] out = null;
			short[] in = null;
			// This path takes only 16-bit sample buffers; the source and copy buffers are expected
			// to share the same class.
			if (db instanceof DataBufferUShort)
			{
				in = ((DataBufferUShort)db).getData();
				out = ((DataBufferUShort)db_lut).getData();
			} else {
				in = ((DataBufferShort)db).getData();
				out = ((DataBufferShort)db_lut).getData();
			}
			// Number of LUT entries per stored unit. With 4096 entries and ww 400, dp is 10.24, so
			// a value 10 above firstVal maps to index 102.
			double dp = tableLength/ww;
			int lastIndex = tableLength-1;
			final boolean unsignedData = db instanceof DataBufferUShort;
			for (int i=0; i<in.length; i++)
			{
				// Unsigned samples are masked so that values above 32767 stay positive.
				final int v = unsignedData ? (in[i] & 0xFFFF) : in[i];
				if (v<=firstVal)
				{
					out[i]=(short)lutdata[0];
				} else if (v>=lastVal) {
					out[i]=(short)lutdata[lastIndex];
				} else {
					final int index = (int)((v-firstVal)*dp);
					out[i]=(short)lutdata[index];
				}
			}
		}
		else
		{
		    // With no VOI LUT active, render reads the source samples directly.
		    _srcImage = srcImage;
		}

		long t1 = System.currentTimeMillis();

		if (nChannels <= 1)
		{
			short actualBgVal = BG_VAL;
			// background outside the image stays black: the top value where the table is inverted
			boolean invertedTable = (getPhotometricInterpretation() == MONOCHROME1) != invVideo;
			if (invertedTable)
			{
				// Unsigned data takes 0x7FFF. Signed data takes the positive counterpart of
				// BG_VAL, for example 2047 for 12 bits.
				if (getPixelRepresentation() == 0)
					actualBgVal = 0x00007FFF;
				else
					actualBgVal = (short) -BG_VAL;
			}
			// A new viewport size needs new output buffers and a full resample plus pixel
			// transfer.
			if (vpWidth != viewport.width || vpHeight != viewport.height || forceNewDrawable) { computeAFFINE = true; computeWWWL = true; createOut = true;}
			vpWidth = viewport.width;
			vpHeight = viewport.height;
			int w = _srcImage.getWidth();
			int h = _srcImage.getHeight();
			int pixelRepresentation = getPixelRepresentation();
			int img_bpp = getBitsStored();


			if (computeAFFINE)
			{
				Object iHint = getInterpolationHint();
				AffineTransform at = getAffineTransform();
				// if we need bilinear then we need to shift 0,0 by half a pixel to get it to blend nicely with the edges...
				if (iHint == RenderingHints.VALUE_INTERPOLATION_BILINEAR)
				{
					// The half-pixel shift is applied to a copy, so the transform from
					// getAffineTransform is left unchanged.
					at = new AffineTransform(at);
					at.translate(.5, .5);
				}
				// itx maps display to source and is what the resamplers step through; tx is the
				// forward matrix. Both use the getMatrix order m00, m10, m01, m11, m02, m12.
				gu.calcInverse(at, inverse);
				inverse.getMatrix(itx);
				at.getMatrix(tx);

				if (createOut)
				{
					XpDrawableFactory drwFactory = getDrawableFactory();
					drawable = drwFactory.createDrawable(img_bpp, vpWidth, vpHeight);
					rbuffer = new XpPipeline.RowBuffer(vpWidth, vpHeight);
				}

				DataBuffer db = XpImageData.getDataBuffer(_srcImage);
				int dataType = db.getDataType();

				if (dataType == DataBuffer.TYPE_USHORT  || dataType == DataBuffer.TYPE_SHORT)
				{
					// Output buffers are reused across renders and rebuilt only for a new viewport
					// size or after the byte path has run.
					if (createOut || shortOutput == null)
					{
						byteOutput = null;
						shortOutput = new BufferedImage(vpWidth, vpHeight, BufferedImage.TYPE_USHORT_GRAY);
						shortoutput = ((DataBufferUShort) XpImageData.getDataBuffer(shortOutput)).getData();
						// pixels wraps the resample output by reference, so later pixel transfers
						// read every fresh resample without rebinding.
						pixels.setData(shortoutput, XpPixels.LUMINANCE_USHORT, img_bpp, 0, shortoutput.length);
					}

					short[] in = null;
					if (db instanceof DataBufferUShort)
					{
						in = ((DataBufferUShort) db).getData();
					}
					else
					{
						in = ((DataBufferShort) db).getData();
					}

					if (iHint == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
					{
						nneighbor.doINNShortToShort(tx, itx, in, dataOffset, w, h, shortoutput, vpWidth, vpHeight, actualBgVal);
					}
					else
					{
						// do a quick check to see if we can use the "upright" optimization for bilinear zoom....
						// this requires that there be no rotation to the matrix and only scale/translation
						// trick is to rotate point 1,0 returning the angle and check that it is a multiple of 360 degrees,
						// then rotate 1,1 too and check that both components are positive
						double dx = itx[0] * 1 + itx[2] * 0;
						// Math.acos yields 0 to 180 degrees, so the modulo test passes only when
						// the mapped x axis is within 0.0001 degrees of +x. The (1,1) test then
						// rules out a vertical flip.
						double dy = itx[1] * 1 + itx[3] * 0;
						double angle = Math.acos((dx * 1 + dy * 0) / Math.sqrt(dx * dx + dy * dy));
						double deg = Math.toDegrees(angle)*10000.0;
						int ideg = (int)deg;
						boolean uprightFlag = false;
						boolean zeroFlag = (ideg % 3600000)==0;
						if (zeroFlag)
						{
							dx = itx[0] * 1 + itx[2] * 1;
							dy = itx[1] * 1 + itx[3] * 1;
							if (dx > 0 && dy > 0)
								uprightFlag = true;
						}
						if (uprightFlag)
						{
							// use upright version
							XpPipeline.doBilinearShortToShortUpright(tx, itx, in, dataOffset, w, h, pixelRepresentation, img_bpp, shortoutput, vpWidth, vpHeight, actualBgVal);
						}
						else
						{
							XpPipeline.doBilinearShortToShortBox(tx, itx, in, dataOffset, w, h, pixelRepresentation, img_bpp, shortoutput, vpWidth, vpHeight, rbuffer, actualBgVal);
						}
					}

					// null the 8bit buffer because we don't need it
					byteoutput = null;

				}
				else if (dataType == DataBuffer.TYPE_BYTE)
				{
					if (createOut || byteOutput == null)
					{
						shortOutput = null;
						byteOutput = new BufferedImage(vpWidth, vpHeight, BufferedImage.TYPE_BYTE_GRAY);
						byteoutput = ((DataBufferByte) XpImageData.getDataBuffer(byteOutput)).getData();
						pixels.setData(byteoutput, img_bpp, 0, byteoutput.length);
					}

					byte[] in = ((DataBufferByte)db).getData();
					// The byte path always resamples bilinearly, whatever the hint. Its background
					// is 0xFF when the table is inverted, so it still shows black.
					XpPipeline.doBilinearByteToByte(itx, in, dataOffset, w, h, byteoutput, vpWidth, vpHeight, 0, vpWidth-1, 0, vpHeight-1, (byte)(invertedTable ? 0xFF : 0));

					// null the 16bit buffer because we don't need it
					shortoutput = null;
				}

				// Cleared only after a resample, so a data type other than these two leaves the
				// flag set.
				computeAFFINE = false;
			}

			boolean didPixelTransfer = false;
			// With a VOI LUT active, the colour table is rebuilt and the transfer is rerun on
			// every render. The dirty flags are not consulted.
			if (null != voiluts && ira.getActiveVoiLutIndex() >= 0) {
				XpImageRenderAttributes render_ira = getAttributes();
				ira = new XpImageRenderAttributes();
				ira.setColormap(render_ira.getColormap());
				ira.setVideoInverted(render_ira.isVideoInverted());
				int[] lutdata = voiluts[render_ira.getActiveVoiLutIndex()].getLutdata();
				final int value0 = lutdata[0];
				final int value1 = lutdata[lutdata.length-1];
				// The window spans the LUT's first and last outputs in either order. For example,
				// entries running from 4095 down to 0 give a window from 0 to 4095.
				double wmax = Math.max(value0,value1);
				double wmin = Math.min(value0,value1);
				ira.setWindowMinMax(wmin, wmax);
				fillColorTable(ira, colorTable, VoiType.VOI_LINEAR, null);
				computePixelTransfer();
				didPixelTransfer = true;
			}
			else
			if (computeWWWL)
			{
				ira = getAttributes();
				// The colour table is rebuilt only after a rescale or pixel-transfer attribute
				// change, not for pan or zoom alone.
				if (computeCTABLE)
				{
					fillColorTable(ira, colorTable);
					computeCTABLE = false;
				}

				computePixelTransfer();
				computeWWWL = false;
				didPixelTransfer = true;
			}

			// The drawable already holds viewport-sized, transformed pixels, so it is drawn
			// without a further transform.
			BufferedImage blitImage = drawable.getBufferedImage();

			// see if there is any image layer fusing that needs to be performed...
			blitImage = fuseIt(blitImage, didPixelTransfer);

			g2.drawRenderedImage(blitImage, null);
		}
		else
		{
			// Multi-channel images are not resampled here; Graphics2D applies the view transform
			// with bilinear interpolation.
			AffineTransform at = getAffineTransform();

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			if (_srcImage instanceof BufferedImage)
			{
				BufferedImage bimg = (BufferedImage) _srcImage;
				XpColorOverlay co = getAttributes().getColorOverlay();
				if (co != null)
				{
					if (cacheImage == null || cacheImage.getWidth() != bimg.getWidth() || cacheImage.getHeight() != bimg.getHeight())
						cacheImage = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_RGB);
					// When computeRGBOverlay reports true, the overlay is applied to cacheImage as
					// both source and target.
					if (XpImage2DRenderer.computeRGBOverlay(bimg, cacheImage))
						bimg = cacheImage;
					XpImage2DRenderer.applyColorOverlay(bimg, cacheImage, co);
				}
			}

			// cacheImage is drawn only while an overlay is set; otherwise a stale cache from an
			// earlier overlay is ignored.
			if (cacheImage != null && _srcImage instanceof BufferedImage && getAttributes().getColorOverlay() != null)
				g2.drawRenderedImage(cacheImage, at);
			else
				g2.drawRenderedImage(_srcImage,at);
		}

		// Accumulated render time and count; they are not read in this class.
		long t2 = System.currentTimeMillis();
		sum += (t2 - t1);
		++times;
	}

	private BufferedImage fusedImage = null;
	private XjFusionPixelCombiner cfpc = null;

	/**
	 * This method is called from this renderer to test whether or not image
	 * fusing should be performed if the attached XjFusionPixelCombiner has
	 * changed for a certain XpImageLayer or for any other reason that requires a
	 * refusing of the image.
	 * @param image the RGB image to fuse
	 * @param didPixelTransfer flag that specifies whether or not pixel color (look up for visualization) transfer was performed or not
	 * @return the input Image or the fused image
	 */
	private BufferedImage fuseIt(BufferedImage image, boolean didPixelTransfer)
	{
		BufferedImage result = image;

		XjFusionPixelCombiner fpc = getPixelCombiner();

		if (fpc != null && getNumImageLayers() > 1)
		{
			// check for image layer renders
			boolean imgLayerChange = isImageLayerRenderChange();

			// Fusion is redone only when the combiner object changes, the base pixels were
			// re-transferred, or a layer changed; otherwise the previous fusedImage is returned.
			if (cfpc != fpc || didPixelTransfer || imgLayerChange)
			{
				int w = image.getWidth();
				int h = image.getHeight();
				if (fusedImage == null || w != fusedImage.getWidth() || h != fusedImage.getHeight())
				{
					// The fused image copies the input's type, and the cast below requires an
					// int-packed raster.
					fusedImage = new BufferedImage(w, h, image.getType());
				}
				int output[] = ((DataBufferInt) fusedImage.getRaster().getDataBuffer()).getData();

				this.blendImageLayers(image, output);
			}
			result = fusedImage;
			cfpc = fpc;
		}

		return result;
	}

	private Point2D ul = new Point2D.Double();
	private Point2D ur = new Point2D.Double();
	private Point2D br = new Point2D.Double();

	/**
	 * Get the XpOffscreenRenderers and render a transformed image into them
	 * so that they can be layered in one rendered image when renderFused is called.
	 */
	protected  boolean renderImageLayers()
	{
		boolean toFuse = false;

		List layers = getImageLayers();
		if (layers != null)
		{
			int len = layers.size();
			for (int i = 0; i < len; ++i)
			{
				XpImageLayer il = (XpImageLayer) layers.get(i);
				if (il.frame != null)
				{
					// size the Offscreen renderer to match this viewport size
					il.resizeOffscreenRenderer(vpWidth, vpHeight);
					XpOffscreenRenderer offscreen = il.getOffscreenRenderer();
					if (offscreen != null)
					{
						calcCorners(il.frame.getSlice(), ul, ur, br);
						offscreen.setImage(il.frame, ul, ur, br);
						// need to adjust the pixel attributes here too
						il.loadImagePixelAttributes();
						offscreen.refresh();
						// render the image layer to the offscreen buffer
						Object interpolationHint = getInterpolationHint();
						// if we are in bilinear mode then we need to shift by half a pixel...
						double shiftpixel = (interpolationHint == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) ? 0 : 0.5;
						offscreen.render(interpolationHint, shiftpixel);
						toFuse = true;
					}
				}
			}
		}

		// had to add this here.... if the base frame changes then we need to decide whether or not to rerender the imagelayer frames or not....
		this.setPixelTransferDirty(false);

		return toFuse;
	}

	private CTransform ras2disp = new CTransform();
	private CTransform img2disp = new CTransform();
	private CPoint disp_pt = new CPoint((byte)1);
	private CPoint ras_pt = new CPoint((byte)2);

	private void calcCorners(XpSlice slice, Point2D ul, Point2D ur, Point2D br)
	{
		XpSlice baseSlice = this.getFrame().getSlice();

		int w = slice.width;
		int h = slice.height;
		
		CTransform img2ras = (CTransform)baseSlice.getImageToRasTransform().clone();
		CTransform txRAS2Image = img2ras.inverse();
		AffineTransform at = getAffineTransform();
		img2disp.load(at);
		// ras2disp maps RAS to base-image pixels, then through the view transform to display.
		txRAS2Image.leftMultiply(img2disp, ras2disp);

		//ul - upper left
		ras_pt.scaleAdd(-slice.pixelSizeX*.5, slice.I, slice.ul);
		ras_pt.scaleAdd(-slice.pixelSizeY*.5, slice.J, ras_pt);
		ras2disp.transform(ras_pt, disp_pt);
		ul.setLocation(disp_pt.x, disp_pt.y);

		//ur - upper right
		ras_pt.scaleAdd(slice.pixelSizeX*w, slice.I, ras_pt);
		ras2disp.transform(ras_pt, disp_pt);
		ur.setLocation(disp_pt.x, disp_pt.y);

		//br - bottom right
		ras_pt.scaleAdd(slice.pixelSizeY*h, slice.J, ras_pt);
		ras2disp.transform(ras_pt, disp_pt);
		br.setLocation(disp_pt.x, disp_pt.y);
	}

	/*
	 *	(non-Javadoc)
	 * @see com.ge.med.terra.jami.render.XpImage2DRenderer#dispose()
	 */
	public void dispose()
	{
		super.dispose();
		// Releasing the drawable means the next render must be preceded by a viewport change or a
		// forceNewDrawable before drawing again.
		drawable = null;
	}

}
