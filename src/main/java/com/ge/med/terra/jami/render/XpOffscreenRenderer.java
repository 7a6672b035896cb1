package com.ge.med.terra.jami.render;

import com.ge.med.jnu.geom.JnAffineTransform;
import com.ge.med.jnu.geom.JnPoint2D;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpLog;

import java.util.Arrays;

/**
 * Base class for objects that perform off-screen rendering of an XpImage.
 * <p>
 * The physical coordinate system for the displayed image is as follows:
 * <pre>
 *     +-------------------->
 *     |(0,0)            (x,0)
 *     |
 *     | 
 *     |(0,y)            (x,y)
 *     \/
 * </pre>
 * The basic affine transform (tx) maps the discrete input pixel coordinates
 * to the physical coordinates. These are continuous quantities.
 * The coordinate of a pixel is considered to be the top left corner of the pixel;
 * e.g. the pixel covers the interval [x,x+1[ along the x-axis.
 * </p>
 * @see com.ge.med.jnu.geom.JnAffineTransform
 */
public abstract class XpOffscreenRenderer extends XpOffscreenRendererBase {

  /**
   * Lookup table indexed by a masked 16-bit pixel value, so it needs 1<<16 = 65536 entries to
   * cover every possible index.
   */
  protected int[] colorTable = new int[1<<16];
  
  /**
   * Dimension of the output image.
   */
  private int owidth=0, oheight=0;

  /**
   * Maps input pixel coordinates to output raster coordinates. It starts as the identity and is
   * replaced or recomputed by the setImage overloads.
   */
  private JnAffineTransform tx = null;

  /**
   * The input image being rendered.
   */
  private XpImage image = null;

  private int iwidth = 0, iheight = 0;

  /**
   * Last window width, level, inversion and colormap that were copied from the pixel attributes.
   * They are compared on each setImage(ipa) call to decide whether the color table must be
   * rebuilt.
   */
  private double ww = 0.0;
  private double wl = 0.0;
  private boolean ivideo = false;

  /**
   * Starts true so the first render always fills the color table and converts pixels.
   */
  private boolean doPixelTransfer = true; 
  
  /**
   * Used when the DICOM value is absent or cannot be parsed; setImage resets it to 1.
   */
  private int pixelRepresentation = 1; // signed

  /**
   * setImage replaces this with -2000 when the image carries no usable padding value.
   */
  private int pixelPaddingValue = 0;

  private XpImagePixelAttributes ipa = new XpImagePixelAttributes();
  private PixelWindowing pw = new PixelWindowing();

  /**
   * Reusable request elements for Bits Allocated, Bits Stored, Pixel Representation and Pixel
   * Padding Value, in that order. setImage relies on this order for the indices 0 to 3.
   */
  private XpDicomElement[] pixvalues = new XpDicomElement[] {
		  new XpDicomElement(0x0028, 0x0100),
		  new XpDicomElement(0x0028, 0x0101),
		  new XpDicomElement(0x0028, 0x0103),
		  new XpDicomElement(0x0028, 0x0120)
  };

  /**
   * Instantiate an XpOffscreenRenderer with the final output
   * image size.
   */
  public XpOffscreenRenderer(int owidth, int oheight) {
    this.owidth=owidth;
    this.oheight=oheight;

    tx = new JnAffineTransform();
    tx.setToIdentity();
  }

  public abstract int[] getRaster();

  public final XpImagePixelAttributes getImagePixelAttributes() {
    return ipa;
  }

  public final void setImagePixelAttributes(XpImagePixelAttributes ipa) {
    // The new attributes are stored even when nothing relevant changed. Only the cached window,
    // level, inversion and colormap decide whether pixel transfer is flagged.
    this.ipa = ipa;

    // Check to see if the color table has been changed.
    // If it changed then refil color table on the next render
    if ( (ww != ipa.getWindowWidth()) ||
         (wl != ipa.getWindowLevel()) ||
         (ivideo != ipa.isVideoInverted()) ||
         (icm != ipa.getColormap())
       )
    {
      doPixelTransfer=true;
      ww = ipa.getWindowWidth();
      wl = ipa.getWindowLevel();
      ivideo = ipa.isVideoInverted();
      icm = ipa.getColormap();
    }
  }

  public final boolean isPixelTransfer() {
    return doPixelTransfer;
  }

  protected void setPixelTransfer(boolean doPixelTransfer) {
    this.doPixelTransfer=doPixelTransfer;
  }

  protected PixelWindowing getPixelWindowing() {
    return pw;
  }

    /*
     * Get the image at integer resolution.
     * @return XpImage
   */
  public final XpImage getImage() {
    return image;
  }

  /**
   * Set the input XpImage.
   */
  public final void setImage(XpImage image) {
    // A null image is stored, but the sizes, DICOM values and newImage() are left as they were.
    this.image = image;
    if ( image != null ) {
      iwidth = image.getSlice().width;
      iheight = image.getSlice().height;

      //Bitsallocated|0028|0100     bitsStored|0028|0101        PixelRep|0028|0103      PixlPad|0028|0120
      boolean loadBitsAlloc=false;
      boolean loadBitsStored=false;
      boolean loadPixelRep=false;
      boolean loadPixelPadding=false;
      
      // A zero return from getValue is taken to mean the element was read. Any other result leaves
      // the flag false, so the fallback value below is used.
      if ( image instanceof XpDicomObject ) {
	    	XpDicomObject dobj = (XpDicomObject)image;
	    	loadBitsAlloc = (dobj.getValue(pixvalues[0])==0);  
	    	loadBitsStored= (dobj.getValue(pixvalues[1])==0);
	    	loadPixelRep= (dobj.getValue(pixvalues[2])==0);
	    	loadPixelPadding= (dobj.getValue(pixvalues[3])==0);
	
			if ( loadBitsAlloc ) {
				// Concatenating with "" turns a null value into the text "null", which fails to
				// parse and lands in the catch.
				String bits_alloc = pixvalues[0].value + "";
				try {
					bitsAllocated = Integer.parseInt(bits_alloc);
					// A non-positive count is treated as unknown, so it falls back to -1 like a
					// missing value.
					if (bitsAllocated<=0) {
						loadBitsAlloc=false;
					}
				}
				catch (NumberFormatException ne ) {
					loadBitsAlloc=false;
				}
			}
			if ( loadBitsStored) {
				String bits_stored = pixvalues[1].value + "";
				try {
					bitsStored = Integer.parseInt(bits_stored);
					if (bitsStored<=0) {
						loadBitsStored=false;
					}
				}
				catch (NumberFormatException ne ) {
					loadBitsStored=false;
				}
			}
			if ( loadPixelRep) {
				try {
					pixelRepresentation = Integer.parseInt(pixvalues[2].value + "");
				}
				catch (NumberFormatException ne ) {
					loadPixelRep=false;
				}
				
	        }
			if ( loadPixelPadding) {
				try {
					pixelPaddingValue = Integer.parseInt(pixvalues[3].value + "");
				}
				catch (NumberFormatException ne ) {
					loadPixelPadding=false;
				}
			}
        }
        // A value of -1 marks these counts for lazy loading from the pixel data's color model in
        // getBitsAllocated/getBitsStored.
        if ( !loadBitsAlloc ) {
        	bitsAllocated = -1;
        }
        if ( !loadBitsStored ) {
        	bitsStored = -1;
        }
        if ( !loadPixelRep ) {
        	pixelRepresentation = 1;
        }
        if ( !loadPixelPadding ) {
        	
        	pixelPaddingValue = -2000;
        }
        
        // Called last so that subclasses see the new input size and pixel attributes when they
        // allocate buffers.
        newImage();
      }
  }

  /**
   * Set the image to render with an affine transform.
   * @param image The input image
   * @param at The transform to map the input image to the output raster
   */
  public final void setImage(XpImage image, JnAffineTransform at) {
    setImage(image);
    // Replaces the transform after setImage(image). A null image therefore still changes the
    // transform.
    tx = at;
  }

  /**
   * Get the transform.
   * @return JnAffineTransform The transform from input to output coordinates.
   */
  public final JnAffineTransform getJnAffineTransform() {
    return tx;
  }

  private double[] ident = new double[6];
  protected boolean isIdentity(JnAffineTransform at) {
    // The matrix is read into a shared field, so this method must not be called from two threads
    // at once.
    at.getMatrix(ident);
    boolean id = true;
    // Each matrix entry must lie within EPSILON of the value tested here. For example, 1.005
    // passes for an expected 1, but 1.01 does not.
    id=(Math.abs(ident[0]-1)<EPSILON);
    id &= (Math.abs(ident[1])<EPSILON);
    id &= (Math.abs(ident[2])<EPSILON);
    id &= (Math.abs(ident[3]-1)<EPSILON);
    id &= (Math.abs(ident[4])<EPSILON);
    id &= (Math.abs(ident[5])<EPSILON);
    return id;
  }

  private final static double EPSILON = 9e-3;

  /**
   * Sets this renderer to display <code>image</code>
   * mapped with <code>UL</code>, <code>UR</code>, <code>BR</code>.
   * @param image
   * @param UL Upper Left
   * @param UR Upper Right
   * @param BR Bottom Right
   */
  public final void setImage(XpImage image,
                             JnPoint2D UL, JnPoint2D UR, JnPoint2D BR) {
    setImage(image);
    // Parameters for the calculation of the affine transform
    // to the output space
    geomUtils.calcAffineTransform(UL,UR,BR,iwidth,iheight,owidth,oheight,tx);
  }
  
  /**
   * Gets the width of the output device.
   * @return <code>int</code> The output width
   */
  public final int getWidth() {
    return owidth;
  }

  /**
   * Gets the height of the output device.
   * @return <code>int</code> The output height.
   */
  public final int getHeight() {
    return oheight;
  }

   /**
    * Gets the image input width.
    * @return <code>int</code> The input width
    */
  public final int getInputWidth() {
    return iwidth;
  }

  /**
   * Gets the image input height.
   * 
   * @return int The input height
   */
  public final int getInputHeight() {
    return iheight;
  }

  /**
   * Get an array containing the data used to render the image. This essentially
   * acts as a cache of the current image in format that is optimal for processing of
   * pixels.
   * @return short[] The luminance data.
   */
  public abstract short[] getLuminanceRaster();

  /**
   * Get the width of the luminance raster.
   *
   * @return int The width.
   */
  public abstract int getLuminanceRasterWidth();

  /**
   * Get the height of the luminance raster.
   *
   * @return int The height.
   */
  public abstract int getLuminanceRasterHeight();

  /**
   * Render the image.
   */
  public abstract void render(Object interpolationHint, double shiftpixel);

  /**
   * Do any rendering initialization after the input
   * image changes.
   */
  protected abstract void newImage();

  /**
   * Allows subclasses to discard cached rendering results.
   */
  public void refresh() {}

  protected final void calcInverse(JnAffineTransform src, JnAffineTransform dest) {
    geomUtils.calcInverse(src,dest);
  }

  protected static double min(double a, double b) {
    if ( a < b ) {
      return a;
    }
    return b;
  }

  protected static double max(double a, double b) {
    if ( a > b ) {
      return a;
    }
    return b;
  }

  protected final void shortToARGB(short[] sData, int offset, int len, int[] luv2rgbLut, int[] pixels) {

    int i,idx=0, destIdx=0, endOffset = offset+len, v;
    int bpp = getBitsStored();
    // Keeps only the stored bits. For example, bpp = 12 gives msk = 0xFFF, so 0x1ABC becomes
    // 0xABC. If bitsStored is still -1 because the color model gave nothing, then 1<<-1 is the
    // sign bit and msk is 0x7FFFFFFF.
    int msk = (1<<bpp)-1;
    int dlen=pixels.length, pixVal,pixIdx = 0;

    try {
      if ( sData != null )
        for(i=offset,destIdx=0;i<endOffset;i++,destIdx++) {
          idx=i;
          v = (sData[i] & msk);
          // Bounds the table index to 0..65535 so it always fits in colorTable.
          pixIdx = (v & 0xFFFF);
          pixVal = luv2rgbLut[pixIdx];
          pixels[destIdx] = pixVal & 0xFFFFFFFF;
        }

      } catch (ArrayIndexOutOfBoundsException aiob) {
        int dataLen = sData.length;
        XpLog.logger().severe("Invalid Array Index= ["+dataLen+","+pixIdx+","+idx+"] Length= ["+
          luv2rgbLut.length+","+len+","+dlen+"]");
      }

  }
  
  public int getPixelRepresentation() {
	  return pixelRepresentation;
  }

  public int getPixelPaddingValue() {
	  return pixelPaddingValue;
  }


  /** 
   * Renders an image with a transform using a {Window, Level} grey-scale mapping and the current
   * image model.
   */
  public static class ARGBAffineWWWL extends XpOffscreenRenderer {

    /**
     * The output for post-transform, pre window,level
     * rendered data.
     */
  private short[] drawable = null;

  /**
   * The output buffer that is actually displayed.
   */
  private int[] outbuffer = null;

  private double[] tx = new double[6];
  private double[] itx = new double[6];
  private JnAffineTransform  inverse = new JnAffineTransform();

  public ARGBAffineWWWL(int owidth, int oheight) {
    super(owidth,oheight);
    // One int per output pixel, row-major, owidth*oheight long.
    outbuffer = new int[owidth*oheight];
  }

  public ARGBAffineWWWL(int[] outbuffer, int owidth, int oheight) {
    super(owidth,oheight);
    this.outbuffer = outbuffer;
  }

  protected void newImage() {
    int owidth = getWidth();
    int oheight = getHeight();
    // The luminance buffer is sized to the output, because the transform is applied before
    // windowing.
    drawable = new short[owidth*oheight];
  }

  public int[] getRaster() {
    return outbuffer;
  }

  public short[] getLuminanceRaster() {
    return drawable;
  }

  public int getLuminanceRasterWidth() {
    return getWidth();
  }

  public int getLuminanceRasterHeight() {
    return getHeight();
  }

  private boolean do_tx = true;

  public void refresh() {
    super.refresh();
    // Forces both the geometric resampling and the color lookup on the next render.
    do_tx=true;
    setPixelTransfer(true);
  }

  public final void render(Object interpolationHint, double shiftpixel) {
    boolean doPixelTransfer = isPixelTransfer();
    XpImagePixelAttributes ipa = getImagePixelAttributes();
    XpImage image = getImage();
    int owidth = getWidth();
    int oheight = getHeight();
    PixelWindowing pw = getPixelWindowing();

    // Parameters for the color table
    double ww=ipa.getWindowWidth();
    double wl=ipa.getWindowLevel();
    // The image must be non-null here. Rendering before setImage with a real image throws
    // NullPointerException.
    double slope=image.getRescaleSlope();
    double intercept=image.getRescaleIntercept();
    
    // Resampling runs only once until refresh(). A later transform change is not resampled until
    // then.
    if ( do_tx ) {
      renderLuminance(interpolationHint,shiftpixel);
      do_tx = false;
    }
    
    if ( doPixelTransfer ) {
      setPixelTransfer(false);
      pw.fillColorTable(ww,wl,ipa.isVideoInverted(),ipa.getColormap(),colorTable,
          slope,intercept,getPixelRepresentation());
      // Converts the whole output-sized luminance buffer, starting at offset 0.
      int len = owidth*oheight;
      int offset = 0;
      shortToARGB(drawable,offset,len,colorTable,outbuffer);
    }
  }

  private JnPoint2D iul = new JnPoint2D.Double(0,0);
  private JnPoint2D ibl = new JnPoint2D.Double(0,0);
  private JnPoint2D iur = new JnPoint2D.Double(0,0);
  private JnPoint2D ibr = new JnPoint2D.Double(0,0);

  private JnPoint2D tx_iul = new JnPoint2D.Double();
  private JnPoint2D tx_ibl = new JnPoint2D.Double();
  private JnPoint2D tx_iur = new JnPoint2D.Double();
  private JnPoint2D tx_ibr = new JnPoint2D.Double();

  private void renderLuminance(Object interpolationHint, double shiftpixel) {
    JnAffineTransform at = getJnAffineTransform();
    int inWidth = getInputWidth();
    int inHeight = getInputHeight();
    int outWidth = getWidth();
    int outHeight=getHeight();
    short[] sdata = getLuminanceRasterARGBWWWLAffine();
    int offset = getLuminanceRasterOffsetARGBWWWLAffine();

    double miny=0,maxy=0;
    double minx=0,maxx=0;
    double xx, yy;
    int iminy=0,imaxy=0;
    int iminx=0,imaxx=0;
    int w=inWidth,h=inHeight;
    double dx, dy, angle, deg;
    int ideg;
    boolean uprightFlag=false;

    // The first input sample is used as the fill value for output pixels that fall outside the
    // image.
    short background = sdata[0];
    if(shiftpixel != 0) {
       // Works on a copy so that the shift does not accumulate in the stored transform across
       // renders.
       at = new JnAffineTransform(at);
       at.translate(shiftpixel, shiftpixel);
    }
    boolean identity = isIdentity(at);

    // Corners of the input image, used for the clipping rectangle
    iul.setLocation(0,0);
    ibl.setLocation(0,h);
    iur.setLocation(w,0);
    ibr.setLocation(w,h);

    at.getMatrix(tx);
    calcInverse(at,inverse);
    inverse.getMatrix(itx);
        
    at.transform(iul,tx_iul);
    xx = tx_iul.getX();
    yy = tx_iul.getY();
    miny=maxy=yy;
    minx=maxx=xx;
    
    at.transform(ibl,tx_ibl);
    xx = tx_ibl.getX();
    yy = tx_ibl.getY();
    miny=min(miny,yy);
    maxy=max(maxy,yy);
    minx=min(minx,xx);
    maxx=max(maxx,xx);

    at.transform(iur,tx_iur);
    xx = tx_iur.getX();
    yy = tx_iur.getY();
    miny=min(miny,yy);
    maxy=max(maxy,yy);
    minx=min(minx,xx);
    maxx=max(maxx,xx);

    at.transform(ibr,tx_ibr);
    xx = tx_ibr.getX();
    yy = tx_ibr.getY();
    miny=min(miny,yy);
    maxy=max(maxy,yy);
    minx=min(minx,xx);
    maxx=max(maxx,xx);

    // Clips the transformed bounding box to the output raster, so the pipeline's loop limits stay
    // within 0..size-1.
    miny = max(miny,0); // don't allow negative indices
    iminy = (int)miny;

    maxy = min(maxy,outHeight-1);
    imaxy = (int)maxy;

    minx = max(minx,0);
    iminx = (int)minx;

    maxx = min(maxx,outWidth-1);
    imaxx = (int)maxx;

    // Direction of the x axis under the inverse transform
    dx = itx[0]*1   +  itx[2]*0;
    // The first column of the inverse matrix is the image of the unit x vector.
    dy = itx[1]*1   +  itx[3]*0;

    // Angle between that direction and the x axis
    angle = Math.acos((dx*1   +  dy*0)/
                      Math.sqrt(dx*dx+dy*dy));

    // Keep four decimal places in the degree domain.
    deg = Math.toDegrees(angle)*10000;

    // Casting truncates toward zero. For example, 0.00004 degrees gives 0.4, which becomes 0 and
    // counts as unrotated.
    ideg  = (int)(deg); // Round the rescale angle

    // The transform is upright when the x axis is not rotated.
    if ( (ideg%3600000) == 0 ) {
      // acos returns at most 180 degrees, so this only matches when the truncated angle is 0.
      uprightFlag = true;
    }
    int pixelRepresentation = getPixelRepresentation();
    int img_bpp = getBitsStored();
    if(interpolationHintIsNearestNeighbor(interpolationHint)) {
      XpPipeline.doNearestNeighborShortToShort(
          
                         itx,sdata,offset,w,h,pixelRepresentation,img_bpp,
                         drawable,outWidth,outHeight,
                         iminx,imaxx,iminy,imaxy,background);

    } else if ( uprightFlag ) {
      // A direct copy is possible only when the sizes match exactly. Otherwise the buffer is
      // pre-filled, because the upright path does not write every pixel.
      if (identity && sdata.length == drawable.length) {
        System.arraycopy(sdata,offset,drawable,0,sdata.length);
      }
      else {
        // drawable is not fully overwritten. We fill in the background area
        // with the value of the outside of the image.
        Arrays.fill(drawable, background); 
        XpPipeline.doBilinearShortToShortUpright(tx,itx,sdata,offset,w,h,pixelRepresentation,img_bpp,drawable,
          outWidth,outHeight,background);
      }

    } else {
      XpPipeline.doBilinearShortToShort(itx,sdata,offset,w,h,pixelRepresentation,img_bpp,drawable,
        outWidth,outHeight,iminx,imaxx,iminy,imaxy,background);

    }
  }
  }

  /** 
   * Renders an image with a transform using a {Window, Level} grey-scale mapping and the current
   * image model.
   */
  public static class ARGBWWWLAffine extends XpOffscreenRenderer {

    /**
     * The window,level mapped input image, before the transform
     * is applied.
     */
  private int[] drawable = null;

  /**
   * The output buffer that is actually displayed.
   */
  private int[] outbuffer = null;

  private double[] tx = new double[6];
  private double[] itx = new double[6];
  private JnAffineTransform  inverse = new JnAffineTransform();

  public ARGBWWWLAffine(int owidth, int oheight) {
    super(owidth,oheight);
    outbuffer = new int[owidth*oheight];
  }

  public ARGBWWWLAffine(int[] outbuffer, int owidth, int oheight) {
    super(owidth,oheight);
    this.outbuffer = outbuffer;
  }

  protected void newImage() {
    int w = getInputWidth();
    int h = getInputHeight();
    // Holds ARGB for each input pixel, sized from the input image rather than the output.
    drawable = new int[w*h];
    setPixelTransfer(true);
  }

  public int[] getRaster() {
    return outbuffer;
  }

  public short[] getLuminanceRaster() {
    return getLuminanceRasterARGBWWWLAffine();
  }

  public int getLuminanceRasterWidth() {
    return getImage().getSlice().width;
  }

  public int getLuminanceRasterHeight() {
    return getImage().getSlice().height;
  }

  public final void render(Object interpolationHint, double shiftpixel) {
    boolean doPixelTransfer = isPixelTransfer();
    XpImagePixelAttributes ipa = getImagePixelAttributes();
    XpImage image = getImage();
    int iwidth = getInputWidth();
    int iheight = getInputHeight();

    PixelWindowing pw = getPixelWindowing();

    if ( doPixelTransfer ) {
      setPixelTransfer(false);
      pw.fillColorTable(ipa.getWindowWidth(),ipa.getWindowLevel(),ipa.isVideoInverted(),ipa.getColormap(),colorTable,
                        image.getRescaleSlope(),image.getRescaleIntercept(),getPixelRepresentation());
      short[] sdata = getLuminanceRaster();
      int len = iwidth*iheight;
      int offset = getLuminanceRasterOffsetARGBWWWLAffine();
      // Only runs after a window, level, colormap or image change. The transform step below runs on every
      // render.
      shortToARGB(sdata,offset,len,colorTable,drawable);
    }
    renderImageWWWLAffine(interpolationHint);
  }

  private JnPoint2D iul = new JnPoint2D.Double(0,0);
  private JnPoint2D ibl = new JnPoint2D.Double(0,0);
  private JnPoint2D iur = new JnPoint2D.Double(0,0);
  private JnPoint2D ibr = new JnPoint2D.Double(0,0);

  private JnPoint2D tx_iul = new JnPoint2D.Double();
  private JnPoint2D tx_ibl = new JnPoint2D.Double();
  private JnPoint2D tx_iur = new JnPoint2D.Double();
  private JnPoint2D tx_ibr = new JnPoint2D.Double();

  private void renderImageWWWLAffine(Object interpolationHint) {
    JnAffineTransform at = getJnAffineTransform();
    int inWidth = getInputWidth();
    int inHeight = getInputHeight();
    int outWidth = getWidth();
    int outHeight=getHeight();

    double miny=0,maxy=0;
    double minx=0,maxx=0;
    double xx, yy;
    int iminy=0,imaxy=0;
    int iminx=0,imaxx=0;
    double dx, dy, angle, deg;
    int ideg;
    boolean uprightFlag=false;
    int w=inWidth,h=inHeight;

    // Transform and its inverse
    at.getMatrix(tx);
    calcInverse(at,inverse);
    inverse.getMatrix(itx);

    // Direction of the x axis under the inverse transform
    dx = itx[0]*1.0   +  itx[2]*0.0;
    dy = itx[1]*1.0   +  itx[3]*0.0;

    // Angle between that direction and the x axis
    angle = Math.acos((dx*1.0   +  dy*0.0)/
                      Math.sqrt(dx*dx+dy*dy));

    // Keep four decimal places in the degree domain.
    deg = Math.toDegrees(angle)*10000.0;

    ideg  = (int)(deg); // Round the rescale angle

    // The transform is upright when the rotation is a multiple of 90 degrees.
    if ( (ideg%900000) == 0 ) {
      uprightFlag = true;
    }

    // Corners of the input image, used for the clipping rectangle
    ibl.setLocation(0,h);
    iur.setLocation(w,0);
    ibr.setLocation(w,h);
    // The upper-left corner is always left at (0,0) from construction.
    at.transform(iul,tx_iul);
    xx = tx_iul.getX();
    yy = tx_iul.getY();
    miny=maxy=yy;
    minx=maxx=xx;
    at.transform(ibl,tx_ibl);
    xx = tx_ibl.getX();
    yy = tx_ibl.getY();
    miny=min(miny,yy);
    maxy=max(maxy,yy);
    minx=min(minx,xx);
    maxx=max(maxx,xx);
    at.transform(iur,tx_iur);
    xx = tx_iur.getX();
    yy = tx_iur.getY();
    miny=min(miny,yy);
    maxy=max(maxy,yy);
    minx=min(minx,xx);
    maxx=max(maxx,xx);
    at.transform(ibr,tx_ibr);
    xx = tx_ibr.getX();
    yy = tx_ibr.getY();
    miny=min(miny,yy);
    maxy=max(maxy,yy);
    minx=min(minx,xx);
    maxx=max(maxx,xx);

    // Clamps the bounding box to the output raster so that loop bounds never index outside
    // outbuffer.
    miny = max(miny,0); // don't allow negative indices
    iminy = (int)miny;

    maxy = min(maxy,outHeight-1);
    imaxy = (int)maxy;

    minx = max(minx,0);
    iminx = (int)minx;

    maxx = min(maxx,outWidth-1);
    imaxx = (int)maxx;

    if(interpolationHintIsNearestNeighbor(interpolationHint)) {
      // The final argument 0 is the value written where no input pixel maps.
      XpPipeline.doNearestNeighborINT_RGB(itx,drawable,w,h,outbuffer,outWidth,outHeight,
                                            iminx,imaxx,iminy,imaxy,0);

    } else if ( uprightFlag ) {
      XpPipeline.doBilinearToINT_RGBUpright(tx,itx,drawable,0,w,h,outbuffer,outWidth,outHeight,
                                            iul,ibl,iur,ibr,0);

    } else {
      XpPipeline.doBilinearToINT_RGB(itx,drawable,w,h,outbuffer,outWidth,outHeight,
                                            iminx,imaxx,iminy,imaxy,0);
        
    }
  }
  }


 

}
