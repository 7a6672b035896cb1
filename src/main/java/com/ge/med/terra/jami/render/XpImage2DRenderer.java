package com.ge.med.terra.jami.render;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.DICOMLut;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageLayer;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.image.XpImage2DModel;
import com.ge.med.terra.jami.image.XpImageData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 *   Base ComponentUI for custom 2D JAMI rendering of an XpImage.
 * The actual drawing is implemented by subclasses via {@link #render}.<p>
 *
 *   The renderer draws the XpImage pixel data using an AffineTransform.
 * Based on changes to the JAMI XpImageRenderAttributes parameters such as
 * presentation size, zoom, flipping, offset, etc. the transform is recalculated.
 *
 */

public abstract class XpImage2DRenderer extends ComponentUI
{
    /** Monochrome 1 Photometric Interpretation. @see #getPhotometricInterpretation. */
    public static final int MONOCHROME1 = 100;
    /** Monochrome 2 Photometric Interpretation. @see #getPhotometricInterpretation. */
    public static final int MONOCHROME2 = 101;
    /** RGB Photometric Interpretation. @see #getPhotometricInterpretation. */
    private static final int RGB = 102;
    /**
     * PALETTE Color Photometric Interpretation. @see #getPhotometricInterpretation.
     *
     */
    private static final int PALETTECOLOR = 103;
    private boolean _didTransformOp = false;
    /**
     * Scale factor used only when needClipNudge is set. applyClip scales by ZOOM_NUDGE and
     * clearClip scales back by INV_NUDGE, whose product is about 1.0, so the Graphics transform is
     * restored after drawing.
     */
    public final double ZOOM_NUDGE = 1.000000000001;
    public final double INV_NUDGE = 0.9999999999989999;

    private static final String noImageMessage = XpPropertiesManager.getProperty("jami.noimage.message");
    private static final String emptyFontName = XpPropertiesManager.getProperty("jami.noimage.fontname", "Monospaced");
    private static final int emptyFontSize = Integer.parseInt(XpPropertiesManager.getProperty("jami.noimage.fontsize", "16"));
    private static final Font emptyMsgFont = new Font(emptyFontName, Font.BOLD | Font.ITALIC, emptyFontSize);
    public static boolean needClipNudge = false;

    static
    {
        // Decided once per class load from the java.vm.version property; any version string
        // containing "1.4.2" turns on the clip nudge for every renderer.
        String jvmVersion = XpPropertiesManager.getProperty("java.vm.version", "XXX");
        if (jvmVersion.indexOf("1.4.2") != -1)
        {
            XpLog.logger().info("--- MUST APPLY CLIP/ZOOM NUDGE Java Bug(4887054): " + jvmVersion);
            needClipNudge = true;
        }
    }

    private boolean transformDirty = true;
    private boolean pixelTransferDirty = true;
    private Rectangle lastViewport = new Rectangle();
    private XpImage2DModel model = new XpImage2DModel();

    /** Pipeline Stage WWWL. @see #configPipeline. */
    public static final int WWWL_STAGE = 0;

    /*  renderer JAMI unique number */
    private static int renderIdPool = 0;

    private static XpDrawableFactory defaultFactory = new DefaultDrawableFactory();

    /**
     * 0.0 means no override; calcAffineTransform then asks the toolkit for the screen resolution.
     */
    private static double DPINCH = 0.0;

    private XpDrawableFactory drwFactory = defaultFactory;
    private boolean wwwlStage = true;
    private Shape clipShape = null;
    private Shape imageClipShape = null;
    private Object interpolationHint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    private XpImage image = null;
    private XpGeomUtils gu = new XpGeomUtils();
    /** ordered list of current RenderedImage pre-processing operations, Ordered List of XpImageOp**/
    private List currentOpList = new ArrayList();
    /* BufferedImages to handle ImageOps for single ImageOp and the two images for multiple XpImageOps */
    private BufferedImage opImg1 = null;
    private BufferedImage opImg2 = null;
    private boolean fitToViewport = true;
    /* renderer unique number */
    private int rendererId = 0;
    private double azimuth = 0;
    private int bitsAllocated = 0;
    private int bitsStored = 0;
    private int pixelRepresentation = 1;
    private int pixelPaddingValue = 0;
    private int photometricInterpretation = MONOCHROME2;
    private long lastRenderTimeStamp = 0;
    private Rectangle viewport = new Rectangle();
    private boolean pixelsLoaded = false;
    private DICOMLut modlut = null;
    protected DICOMLut[] voiluts = null;
    protected VoiType voiType = VoiType.VOI_LINEAR;
    private PixelWindowing pixwin = new PixelWindowing();
    private Component component = null;
    private int imageLayer = 0;
    private int[][] img_layers = null;
    private XjFusionPixelCombiner fpc = null;
    /**
     * Points of image's clipped area
     */
    private Point2D[] ptsClippedArea = new Point2D[4];
    /**
     * Points of image's borders
     */
    private Point2D[] ptsImgBorder = new Point2D[4];
    /**
     * Flag used to activate shape detection in order to remove sawtooh
     */
    public static boolean removeSawtooth = false;
    private double[] dPtCoords = new double[6];
    private Stroke STROKE_OUTER = new BasicStroke(2f);
    // Local (temporary) CPoints used to avoid points allocation:
    private CPoint cpImg1 = new CPoint((byte) 1);
    private CPoint cpImg2 = new CPoint((byte) 1);
    private CPoint cpImg3 = new CPoint((byte) 1);
    private CPoint cpImg4 = new CPoint((byte) 1);
    private CPoint cpImg = new CPoint((byte) 0);
    private CPoint ras_pt = new CPoint((byte) 2);
    private CPoint tempImg = new CPoint((byte) 0);

    /** Bits Allocated index in pixvalues. */
    private static final int BITS_ALLOCATED = 0;
    /** Bits Stored index in pixvalues. */
    private static final int BITS_STORED = 1;
    /** Pixel Representation index in pixvalues. */
    private static final int PIXEL_REPRESENTATION = 2;
    /** Pixel Padding index in pixvalues. */
    private static final int PIXEL_PADDING = 3;
    /** Photometric Interpretation index in pixvalues. */
    private static final int PHOTOMETRIC_INTERPRETATION = 4;
    /** Dicom pixel module elements read from the image. */
    private XpDicomElement[] pixvalues = new XpDicomElement[]
    {
        new XpDicomElement(0x0028, 0x0100),
        new XpDicomElement(0x0028, 0x0101),
        new XpDicomElement(0x0028, 0x0103),
        new XpDicomElement(0x0028, 0x0120),
        new XpDicomElement(0x0028, 0x0004),
    };
    private XpDicomOverlays dicomOverlays = null;

    /**
     * Ids come from a shared static counter that is incremented without locking, so they are
     * unique only when renderers are created on one thread.
     */
    public XpImage2DRenderer()
    {
        rendererId = renderIdPool++;
        for(int i = 0; i < ptsClippedArea.length; i++)
        {
            ptsClippedArea[i] = new Point2D.Double();
            ptsImgBorder[i]   = new Point2D.Double();
        }
    }

    /**
     * Gets Photometric Interpretation. The possible values are :
     * XpImage2DRenderer.{MONOCHROME1, MONOCHROME2, RGB, PALETTECOLOR}
     * @return the Photometric Interpretation
     * @see XpImage2DRenderer#MONOCHROME1
     * @see XpImage2DRenderer#MONOCHROME2
     * @see #getPixelRepresentation
     */
    protected int getPhotometricInterpretation() {return photometricInterpretation;}

    /**
     * Gets renderer id. Designed to be unique for each renderer.
     * @return renderer id
     */
    public final int getRendererId() { return rendererId; }

    public final Color getBackground()
    {
        if (component != null) return component.getBackground();
        return Color.black;
    }

    protected XpDicomOverlays getDicomOverlays() { return dicomOverlays; }

    public void dispose()
    {
        List layers = getImageLayers();
        if (layers != null)
        {
            for(int i = 0; i < layers.size(); i++)
            {
                XpImageLayer il = (XpImageLayer)layers.get(i);
                if(il != null)il.dispose();
            }
            layers.clear();
        }
    }

    public final void configPipeline(int pipelineStage, boolean execute)
    {
        switch(pipelineStage)
        {
            case WWWL_STAGE:
                wwwlStage = execute;
            break;
        }
    }
   /**
    * Reused scratch inverse so applyClip allocates no transform per paint.
    */
   private AffineTransform inv_tx = new AffineTransform();
   private Shape saveClip = null;

   /**
    * True when any of the four clips is set: image or screen clip held here, or image or screen
    * clip from the render attributes.
    */
   public final boolean isClip()
   {
       Shape iraImageClipShape = null;
       Shape iraClipShape = null;
       if (model.attributes != null)
       {
            iraImageClipShape = model.attributes.getImageClip();
            iraClipShape = model.attributes.getClipShape();
        }
       if (imageClipShape == null && iraImageClipShape == null && clipShape == null && iraClipShape == null) return false;
       return true;
   }
   
   /**
    * Method used to apply a clip on the provided Graphics2D.
    * @param g2 the Graphics2D where the clip should be applied
    */
   public final void applyClip(Graphics2D g2)
   {
       // Saved so clearClip can restore it; applyClip and clearClip must be called in pairs, as
       // renderImage does.
       saveClip = g2.getClip();
       Shape iraImageClipShape = null;
       Shape iraClipShape = null;
       if (model.attributes != null)
       {
            iraImageClipShape = model.attributes.getImageClip();
            iraClipShape = model.attributes.getClipShape();
        }
        // Image-space clips are applied with the image transform in effect, then the transform is
        // undone so the screen clips that follow, and the render call, start from the caller's
        // transform.
        if (imageClipShape != null || iraImageClipShape != null)
        {
            AffineTransform tx = getAffineTransform();
            gu.calcInverse(tx, inv_tx);
            g2.transform(tx);
            if (imageClipShape != null)
            {
                g2.clip(imageClipShape);
            }
            if (iraImageClipShape != null)
            {
                g2.clip(iraImageClipShape);
            }
            g2.transform(inv_tx);
        }
        if (clipShape != null)
        {
            g2.clip(clipShape);
        }

        if (iraClipShape != null)
        {
            g2.clip(iraClipShape);
        }

        // The nudge must be undone by clearClip, which scales back only when isClip() is still
        // true; if the clips change between the two calls the Graphics keeps the extra scale.
        if (needClipNudge &&
           (clipShape != null || imageClipShape != null || iraImageClipShape != null || iraClipShape != null))
        {
            g2.scale(ZOOM_NUDGE,ZOOM_NUDGE);
        }
    }
    
    /**
     * Calculate the points which defined the clipped area of the image
     * @param ptsClippedArea the points which defined the clipped area
     */
    private void calcClipPoints(Point2D[] ptsClippedArea)
    {
        AffineTransform tx = getAffineTransform();
        PathIterator pIter =  imageClipShape.getPathIterator(tx);
        int iCounter = 0;

        while(!pIter.isDone() && iCounter < ptsClippedArea.length)
        {
            int iSegmentType = pIter.currentSegment(dPtCoords);
            switch (iSegmentType)
            {
                case (PathIterator.SEG_MOVETO):
                {
                    ptsClippedArea[iCounter].setLocation(dPtCoords[0], dPtCoords[1]);
                    iCounter++;
                    break;
                }
                case (PathIterator.SEG_LINETO):
                {
                    ptsClippedArea[iCounter].setLocation(dPtCoords[0], dPtCoords[1]);
                    iCounter++;
                    break;
                }
            }
            pIter.next();
        }
    }   
    
    /**
     *   Draw the image borders and, when clipped, the clipped area borders
     *   @param g2 the Graphics2D
     */
    private void drawBorders(Graphics2D g2)
    {
        g2.setColor(Color.black);
        g2.setStroke(STROKE_OUTER);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Line2D l = new Line2D.Double();
        // Both outlines are closed by joining point 3 back to point 0.
        for (int i = 0; i < ptsImgBorder.length; i++)
        {
            if (imageClipShape != null)
            {
                l.setLine(ptsClippedArea[i].getX(),
                        ptsClippedArea[i].getY(), 
                        ptsClippedArea[(i+1) % ptsClippedArea.length].getX(),
                        ptsClippedArea[(i+1) % ptsClippedArea.length].getY());
                g2.draw(l);
            }
            l.setLine(ptsImgBorder[i].getX(),
                          ptsImgBorder[i].getY(),
                          ptsImgBorder[(i+1) % ptsImgBorder.length].getX(),
                          ptsImgBorder[(i+1) % ptsImgBorder.length].getY());                
            g2.draw(l);
        }
    }
    
    /**
     * Calculate the coordinates of the image's borders
     * @param ptsImgBorder the coordinates of the image's borders
     */
    private void calcImageBorder(Point2D[] ptsImgBorder)
    {
        double x1 = getImage().getMinX();
        double x2 = getImage().getMinX() + getImage().getWidth();
        double y1 = getImage().getMinY();
        double y2 = getImage().getMinY() + getImage().getHeight();

        cpImg1.x = x1;
        cpImg1.y = y1;
        cpImg2.x = x2;
        cpImg2.y = y1;
        cpImg3.x = x2;
        cpImg3.y = y2;
        cpImg4.x = x1;
        cpImg4.y = y2;


        getTransform().transform(cpImg1,cpImg);
        ptsImgBorder[0].setLocation( cpImg.x, cpImg.y);
        getTransform().transform(cpImg2,cpImg);
        ptsImgBorder[1].setLocation( cpImg.x, cpImg.y);
        getTransform().transform(cpImg3,cpImg);
        ptsImgBorder[2].setLocation(cpImg.x, cpImg.y);
        getTransform().transform(cpImg4,cpImg);
        ptsImgBorder[3].setLocation(cpImg.x, cpImg.y);
    }

    /**
     * Method used to remove clip on the Graphics2D
     * @param g2 the Graphic2D instance
     */
    public final void clearClip(Graphics2D g2)
    {
        if (isClip())
        {
            g2.setClip(saveClip);
            if (needClipNudge)
            {
                g2.scale(INV_NUDGE,INV_NUDGE);
            }
        }
    }

    protected void setChangeRender() {}

    /**
     * Does nothing when there is no pixel data. The steps run in order: transform, background fill
     * when clipped, clip, subclass render, optional borders, clip removal, timestamp.
     */
    public final void renderImage(java.awt.Graphics g, java.awt.Rectangle viewport)
    {
        Graphics2D g2 = (java.awt.Graphics2D)g;
        if(getImage() != null)
        {
            computeTransform(viewport);
            // With a clip set, the parts of the viewport outside it would otherwise keep stale
            // pixels, so the whole viewport is cleared to the background first.
            if (isClip())
            {
                g2.setColor(this.getBackground());
                g2.fillRect(0,0,viewport.width,viewport.height);
            }
            applyClip(g2);
            render(g2, viewport);
            if (removeSawtooth)
            {
                // The clip points are taken from imageClipShape only, so they are computed only
                // when an image clip is held here.
                if (imageClipShape != null)
                {
                    this.calcClipPoints(ptsClippedArea);
                }
                this.calcImageBorder(ptsImgBorder);
                this.drawBorders(g2);
            }
            clearClip(g2);
            lastRenderTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * Main rendering method to be implemented based on the actual renderer.
     * @param graphics graphics context
     * @param viewport on screen viewport
     */
    abstract public void render(java.awt.Graphics graphics, java.awt.Rectangle viewport);

 /**
     *   Set rendering attributes such as zoom setting, pan, real world size, etc.
     * The attributes determine how the image displays on the screen.
     * @param attr  rendering attributes
     */
    public final void setImageRenderAttributes(XpImageRenderAttributes attr)
    {
        model.attributes = attr;
        transformDirty = true;
        newImageRenderAttributesCB(attr);
        if (!sameList(this.currentOpList, attr.getImageOperations()))
        {
            assignList(this.currentOpList, attr.getImageOperations());
            loadPixelData();
        }
    }

    /**
     * New Image Render Attribute callback. This callback is called everytime the
     *   image render attributes change. Specific renderers can use this callback
     *   to perform any renderer specfic actions based on new attributes.
     * @param attr  rendering attributes
     */
    public void newImageRenderAttributesCB(XpImageRenderAttributes attr) {/** subclass if desired */}

    /**
     * Gets rendering attributes such as zoom setting, pan, real world size, etc.
     * @return rendering attributes
     */
    public final XpImageRenderAttributes getImageRenderAttributes() { return model.attributes; }

    /**
     * Gets image attributes. Image attributes such as Rescale Slope and Intercept,
     * etc. that determine how the image displays on the screen.
     * @return image attributes
     */
    public XpImagePixelAttributes getImagePixelAttributes(int layer)
    {
        // Layer 0 is the base image; layer n maps to imgLayers entry n-1. Out-of-range layers
        // return null, and layer 0 needs attributes to be set.
        if (layer == 0) return model.attributes.getImagePixelAttributes();
        int len = model.imgLayers.size();
        if (layer <= len)
        {
            XpImageLayer il = (XpImageLayer)model.imgLayers.get(layer - 1);
            return il.getImagePixelAttributes();
        }
        return null;
    }

    /** Refresh Image Render Attributes BufferedImage. Load image pixels with attributes. */
    public void refreshImageRenderAttributes()
    {
        // Marks layer pixel attributes for reload; renderImageLayers clears the flag after its
        // next pass.
        pixelTransferDirty = true;
        setImageRenderAttributes(model.attributes);
    }

    /** Refresh XpImage BufferedImage. Load image pixels with/out raster operations. */
    public void refreshImage() { loadXpImage(image); }

    /**
     * Get most recent renderTimeStamp. This timestamp is applied at the end of the
     *   render() method.
     * @return render timestamp
     */
    public final long getRenderTimeStamp() { return lastRenderTimeStamp; }

    private BufferedImage colorPaletteImage = null;

    /**
     * Loads pixels from the current image, resets LUT state, applies the operation list and hands
     * the result to newImageCB. For a palette colour medical image the palette-expanded image
     * stands in for the raw pixels.
     */
    private void loadPixelData()
    {
        XpImage theImage = image;
        if (theImage != null)
        {
            RenderedImage ri = null;
            if (photometricInterpretation == PALETTECOLOR && theImage instanceof XpMedicalImage)
            {
                colorPaletteImage = XpImageUtils.loadColorPalette((XpMedicalImage)theImage, colorPaletteImage);
                /** To keep it simple we don't alter the bufferedImage. We use default JAMI WWwl calculations which do not require alixing. */
                ri = colorPaletteImage;
            }
            else
            {
                ri = theImage.getPixelData();
            }
            ColorModel cm = ri.getColorModel();
            pixwin.loadColorOverrides(cm);
            transformDirty = true;
            pixelsLoaded = true;
            // LUTs are cleared before operations run so no stale LUT is used if loading fails part
            // way; they are reloaded only for medical images.
            voiluts = null;
            modlut = null;
            voiType = VoiType.VOI_LINEAR;
            RenderedImage opImage = doImageOperations(ri);
            if (theImage instanceof XpMedicalImage)
            {
                XpMedicalImage mimg = (XpMedicalImage)theImage;
                voiluts = DICOMLut.loadVoiLuts(mimg);
                voiType = VoiUtils.getVoiFunctionType(mimg);
            }
            newImageCB(opImage);
        }
    }

    public String[] getVOILutDescriptions()
    {
        if(voiluts != null)
        {
            String[] desc = new String[voiluts.length];
            for(int i=0; i < voiluts.length; i++) desc[i] = voiluts[i].getLutExplanation();
            return desc;
        }
        return null;
    }

    protected void cleanImage() { /** Optionally implement  */ }

    private void loadXpImage(XpImage img)
    {
        boolean loadBitsAlloc = false;
        boolean loadBitsStored = false;
        boolean loadPixelRep = false;
        boolean loadPixelPadding = false;
        boolean loadPhotometric = false;

        if(img != null)
        {
            // -99 never matches a real slice size, so the first image always marks the transform
            // dirty.
            int oldW = -99; int oldH = -99;
            XpImage theImage = image;
            if(theImage != null)
            {
                XpSlice s = theImage.getSlice();
                oldW = s.width; oldH = s.height;
            }
            XpSlice newSl = img.getSlice();
            if(oldW != newSl.width || oldH != newSl.height) transformDirty = true;
            azimuth = img.getAzimuth();
            model.width = newSl.width;
            model.height = newSl.height;
                if (img instanceof XpDicomObject)
                {
                    XpDicomObject dobj = (XpDicomObject)img;
                    // Each flag is true when getValue returns 0 for its element; the value is then
                    // parsed from the element text.
                    loadBitsAlloc = dobj.getValue(pixvalues[BITS_ALLOCATED]) == 0;
                    loadBitsStored = dobj.getValue(pixvalues[BITS_STORED]) == 0;
                    loadPixelRep  = dobj.getValue(pixvalues[PIXEL_REPRESENTATION]) == 0;
                    loadPixelPadding = dobj.getValue(pixvalues[PIXEL_PADDING]) == 0;
                    loadPhotometric = dobj.getValue(pixvalues[PHOTOMETRIC_INTERPRETATION]) == 0;
                    if (loadBitsAlloc)
                    {
                        String bits_alloc = (pixvalues[BITS_ALLOCATED].value) + "";
                        try
                        {
                            bitsAllocated = Integer.parseInt(bits_alloc);
                            if (bitsAllocated <= 0) loadBitsAlloc = false;
                        }
                        catch(NumberFormatException ne) { loadBitsAlloc = false; }
                    }
                    if (loadBitsStored)
                    {
                        String bits_stored = (pixvalues[BITS_STORED].value) + "";
                        try
                        {
                            bitsStored = Integer.parseInt(bits_stored);
                            if (bitsStored <= 0) loadBitsStored = false;
                        }
                        catch(NumberFormatException ne) { loadBitsStored = false; }
                    }
                    if (loadPixelRep)
                    {
                        try
                        {
                            pixelRepresentation = Integer.parseInt((pixvalues[PIXEL_REPRESENTATION].value) + "");
                        }
                        catch(NumberFormatException ne) { loadPixelRep = false; }
                    }
                    if (loadPixelPadding)
                    {
                        try
                        {
                            pixelPaddingValue = Integer.parseInt((pixvalues[PIXEL_PADDING].value) + "");
                        }
                        catch(NumberFormatException ne) { loadPixelPadding = false; }
                    }
                    if(loadPhotometric)
                    {
                        String sphotometric = pixvalues[PHOTOMETRIC_INTERPRETATION].value + "";
                        sphotometric = sphotometric.toUpperCase();
                        // MONOCHROME2 is checked before MONOCHROME1; any other text leaves the
                        // previous value in place.
                        if (sphotometric.indexOf("MONOCHROME2") >= 0)photometricInterpretation = MONOCHROME2;
                        else if (sphotometric.indexOf("RGB") >= 0) photometricInterpretation = RGB;
                        else if (sphotometric.indexOf("MONOCHROME1") >= 0) photometricInterpretation = MONOCHROME1;
                        else if (sphotometric.indexOf("PALETTE COLOR") >= 0) photometricInterpretation = PALETTECOLOR;
                    }
                }
                // Unread values fall back to defaults: -1 bits makes the getters derive bits from
                // the color model, padding becomes -2000, photometric becomes MONOCHROME2.
                if(!loadBitsAlloc)bitsAllocated = -1;
                if(!loadBitsStored)bitsStored = -1;
                if(!loadPixelRep) pixelRepresentation = 1;
                if(!loadPixelPadding) pixelPaddingValue = -2000;
                if(!loadPhotometric)  photometricInterpretation = MONOCHROME2;
        }
        else cleanImage();
        image = img;
        // Pixels are loaded lazily on the next paint, not here.
        pixelsLoaded = false;
        String showDicomOverlays = XpPropertiesManager.getProperty("jami.dicomoverlays.show", "true");
        // Overlays are created only when enabled and the image is medical; otherwise the previous
        // overlays stay in place.
        if (showDicomOverlays.compareToIgnoreCase("true") == 0 && img instanceof XpMedicalImage)
        {
            dicomOverlays = XpDicomOverlays.createDicomOverlays((XpMedicalImage)img);
        }

        // we are tracking each layer's offscreen renderer
        List layers = model.imgLayers;
        if(layers != null)
        {
            int len = layers.size();
            for(int i = 0; i < len; i++)
            {
                XpImageLayer il = (XpImageLayer)layers.get(i);
                XpOffscreenRenderer offscreen = il.getOffscreenRenderer();
                if (offscreen != null) offscreen.refresh();
            }
        }
     }

    /**   Get Azimuth of image. An azimuth adjusts the display such that the first row of
     * pixel data is at the top of the image. The default azimuth is zero which means the
     * first row of the image displays from left to right at the top of the image. An azimuth
     * of 90 would rotate the image to the left of the screen so that the first row of the
     * image is displayed from top to bottom on the left side of the screen.
     * @return azimuth (in degrees)
     */
    public final double getAzimuth() { return azimuth; }

    /**
     * Get Dicom Rescale Slope.
     * @return Dicom Rescale Slope
     */
    public final double getRescaleSlope()
    {
        if(image != null) return image.getRescaleSlope();
        else return 1.0;
    }

    /**
     * Get Dicom Rescale Intercept.
     * @return Dicom Rescale Intercept
     */
    public final  double getRescaleIntercept()
    {
        if(image != null) return image.getRescaleIntercept();
        else return 0.0;
    }

    /**
     * Set JAMI XpImage.
     * @param image JAMI image
     */
    public final void setImage(XpImage image)
    {
        // The same image reference is ignored; use refreshImage to reload it.
        if(image == this.image) return;
        loadXpImage(image);
    }

    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }

    public final List getImageLayers() { return model.imgLayers; }

    public int getNumImageLayers()
    {
        // Counts the base image plus every extra layer.
        if (model.imgLayers != null) return model.imgLayers.size() + 1;
        else return 1;
    }

    public final void setImageLayers(List imgLayers)
    {
        model.imgLayers = imgLayers;
    }

    static
    {
        String dpinch = XpPropertiesManager.getProperty("jami.dotsperinch");
        if (dpinch != null)
        {
            // A non-numeric property value throws during class load.
            DPINCH = Double.parseDouble(dpinch);
            XpLog.logger().config("JAMI: Overriding Screen Dots/Inch with: " + DPINCH);
        }
        String sawTooth = XpPropertiesManager.getProperty("jami.removeSawtooth");
        if (sawTooth != null && sawTooth.compareTo("true") == 0) removeSawtooth = true;
        
    }
    /**
     * Builds the offscreen renderer of each layer that has a frame the first time it is seen, then
     * renders every such layer. Returns true when at least one layer was rendered. Always clears
     * the pixel transfer flag.
     */
    protected boolean renderImageLayers()
    {
        boolean toFuse = false;
        List layers = model.imgLayers;
        if(layers != null && image != null)
        {
            int len = layers.size();
            for(int i = 0; i < len; i++)
            {
                XpImageLayer il = (XpImageLayer)layers.get(i);
                int[] outbuffer = null;
                if(il.frame != null)
                {
                    XpOffscreenRenderer offscreen = il.getOffscreenRenderer();
                    if (offscreen == null)
                    {
                        int iw = model.width;
                        int ih = model.height;
                        XpSlice baseSlice = image.getSlice();
                        il.resizeOffscreenRenderer(iw,ih);
                        offscreen = il.getOffscreenRenderer();
                        XpImage img = il.frame;
                        XpSlice slice = img.getSlice();
                        // The layer is placed by mapping its slice corners from RAS into the base
                        // image's pixel space.
                        CTransform img2ras = (CTransform)baseSlice.getImageToRasTransform().clone();
                        CTransform txRAS2Image = img2ras.inverse();
                        ras_pt.scaleAdd(-slice.pixelSizeX*0.5, slice.I, slice.ul);
                        ras_pt.scaleAdd(-slice.pixelSizeY*0.5, slice.J, ras_pt);
                        txRAS2Image.transform(ras_pt, tempImg);
                        Point2D ul = new Point2D.Double(tempImg.x, tempImg.y);
                        // Upper-right corner: the starting point moved one full slice width along
                        // I.
                        ras_pt.scaleAdd(slice.width*slice.pixelSizeX, slice.I);
                        txRAS2Image.transform(ras_pt, tempImg);
                        Point2D ur = new Point2D.Double(tempImg.x, tempImg.y);
                        // Bottom-right corner: the upper-right point moved one full slice height
                        // along J.
                        ras_pt.scaleAdd(slice.height*slice.pixelSizeY, slice.J);
                        txRAS2Image.transform(ras_pt, tempImg);
                        Point2D br = new Point2D.Double(tempImg.x, tempImg.y);
                        offscreen.setImage(img, ul,ur,br);
                        il.loadImagePixelAttributes();
                    } else if (isPixelTransferDirty())
                    {
                        il.loadImagePixelAttributes();
                    }
                    offscreen.render(getInterpolationHint(), 0.0);
                    outbuffer = offscreen.getRaster();
                    toFuse = true;
                 }
            }
        }
        setPixelTransferDirty(false);
        return toFuse;
    }

    /**
     * Method used to identify if the image layer should be rerendered.
     * @return boolean attribute - true if at least one image layer should be re-rendered, otherwise false
     */
    public boolean isImageLayerRenderChange()
    {
        List layers = model.imgLayers;

        if (layers != null)
        {
            int len = layers.size();

            for (int i = 0; i < len; i++)
            {
                XpImageLayer il = (XpImageLayer)layers.get(i);
                XpOffscreenRenderer or = il.getOffscreenRenderer();
                if (or != null && or.isPixelTransfer())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing without a pixel combiner and layers. The base raster is used only if it is int
     * backed; output must be at least as long as the base pixel array.
     */
    public final void blendImageLayers(BufferedImage bimg, int[] output)
    {
        List layers = model.imgLayers;
        if (fpc != null && layers != null)
        {
            boolean toFuse = renderImageLayers();
            int len = layers.size();
            int nlayers = len+1;
            int width = bimg.getWidth();
            int height = bimg.getHeight();
            // Slot 0 is the base image and slot i+1 is layer i; slots of layers without a frame
            // keep whatever the array held before.
            if(img_layers == null || img_layers.length != nlayers) img_layers = new int[nlayers][];
            for(int i = 0; i < len; i++)
            {
                XpImageLayer il = (XpImageLayer)layers.get(i);

                if (il.frame != null)
                {
                    XpOffscreenRenderer offscreen = il.getOffscreenRenderer();
                    if (offscreen != null) img_layers[i+1] = offscreen.getRaster();
                }
            }
            DataBuffer db = bimg.getRaster().getDataBuffer();
            if (db instanceof DataBufferInt)
            {
                img_layers[0] = ((DataBufferInt)db).getData();
                if(toFuse) fpc.blendRGB(img_layers, width, height, output);
                else System.arraycopy(img_layers[0], 0, output, 0, output.length);
            }
        }
    }

    /**
     * Apply a color overlay on an image. XpColorOverlay contains the overlay pixel data
     *  such as PET/MR, etc., a color map to apply to a index overlay image, offset of the overlay.
     * @param srcImage original image to apply overlay on
     * @param dstImage destination image
     * @param co color overlay
     */
    public static void applyColorOverlay(BufferedImage srcImage, BufferedImage dstImage, XpColorOverlay co)
    {
        DataBuffer srcdb = srcImage.getRaster().getDataBuffer();
        final int[] dstpixels = ((DataBufferInt)(dstImage.getRaster().getDataBuffer())).getData();
        Object overlaydata = co.getOverlay();
        int co_offset = co.getOffset();

        final int [] cmap = co.getColorMap();
        final DataBuffer buffer = srcImage.getData().getDataBuffer();
        final int length = buffer.getSize();
        final int offset = buffer.getOffset() ;
        final int endoffset = offset + length;
        final int ALPHA_MAX = 255;

        if (srcdb instanceof DataBufferInt)
        {
            // Composite PET/MR
            int[] srcpixels = ((DataBufferInt)srcdb).getData();
            if (overlaydata instanceof byte[])
            {
                int pixVal, maskIdx, maskVal, red, green, blue, touch, mred,
                    mgreen, mblue, mtouch, pred, pgreen, pblue, ONE_MINTOUCH;
    			    byte[] overlay = (byte[])overlaydata;
                // The overlay is read in step with the source pixels, starting at the overlay's
                // own offset; a negative overlay entry leaves the source pixel unchanged. The
                // overlay must hold at least length entries past co_offset or the loop runs off
                // its end.
                for (int srcIdx = offset, overlayIdx = co_offset; srcIdx < endoffset; srcIdx++, overlayIdx++)
                {
                    pixVal = srcpixels[srcIdx];
                    maskIdx = overlay[overlayIdx];
                    if (maskIdx > -1)
                    {
                        // we are masking
                        maskVal = cmap[maskIdx];
				    	            red   = (pixVal & 0x00ff0000) >> 16;
						            green = (pixVal & 0x0000ff00) >> 8;
						            blue  = (pixVal & 0x000000ff);
						            // The arithmetic shift sign-extends the top byte, so an alpha
						            // of 0x80 or more comes out negative here; the next step folds
						            // it back into range.
						            touch = (maskVal & 0xff000000) >> 24;
					    	        mred   = (maskVal & 0x00ff0000) >> 16;
						            mgreen = (maskVal & 0x0000ff00) >> 8;
						            mblue  = (maskVal & 0x000000ff);
						            // Folding adds 255 rather than 256, so a stored alpha of 0xFF
						            // maps to 254 and 0x80 to 127, while alphas below 0x80 keep
						            // their value.
						            mtouch = touch < 0 ? ALPHA_MAX + touch : touch;
						            ONE_MINTOUCH = ALPHA_MAX - mtouch;
									    // Each channel is a weighted mix of overlay and source
									    // with weights summing to 255, divided by 256 with a
									    // shift. For mtouch 127, mred 200 and red 100: (127*200 +
									    // 128*100) >> 8 = 149.
									    pred = (mtouch * mred   + ONE_MINTOUCH * red) >> 8;
									    pgreen = (mtouch * mgreen + ONE_MINTOUCH * green) >> 8;
									    pblue = (mtouch * mblue  + ONE_MINTOUCH * blue) >> 8;
						            pred &= 0x000000ff;
						            pgreen &= 0x000000ff;
						            pblue &= 0x000000ff;
						            // The result is always written fully opaque, whatever alpha
						            // the source pixel had.
						            pixVal = 0xff000000 | (pred << 16) | (pgreen << 8)  | pblue;
					    }
                    dstpixels[srcIdx] = pixVal;
                }
            }
            else if (overlaydata instanceof short[])
			    {
                int pixVal, maskIdx, maskVal, red, green, blue, touch, mred,
                    mgreen, mblue, mtouch, pred, pgreen, pblue, ONE_MINTOUCH;
    			    short[] overlay = (short[])overlaydata;
                for (int srcIdx = offset, overlayIdx = co_offset; srcIdx < endoffset; srcIdx++, overlayIdx++)
                {
                    pixVal = srcpixels[srcIdx];
                    maskIdx = overlay[overlayIdx];
					          if (maskIdx > -1)
                    {
                        // we are masking
                        maskVal = cmap[maskIdx];
    				            red   = (pixVal & 0x00ff0000) >> 16;
					            green = (pixVal & 0x0000ff00) >> 8;
					            blue  = (pixVal & 0x000000ff);
					            touch = (maskVal & 0xff000000) >> 24;
					            mred   = (maskVal & 0x00ff0000) >> 16;
					            mgreen = (maskVal & 0x0000ff00) >> 8;
					            mblue  = (maskVal & 0x000000ff);
					            mtouch = touch < 0 ? ALPHA_MAX + touch : touch;
					            ONE_MINTOUCH = (ALPHA_MAX - mtouch);
								      pred = (mtouch * mred   + ONE_MINTOUCH * red) >> 8;
								      pgreen = (mtouch * mgreen + ONE_MINTOUCH * green) >> 8;
								      pblue = (mtouch * mblue  + ONE_MINTOUCH * blue) >> 8;
						          pred &= 0x000000ff;
						          pgreen &= 0x000000ff;
						          pblue &= 0x000000ff;
						          pixVal = 0xff000000 | (pred << 16) | (pgreen << 8)  | pblue;
					          }
                    dstpixels[srcIdx] = pixVal;
                }
            }
        }
        else if (srcdb instanceof DataBufferByte)
        {
            byte[] srcpixels = ((DataBufferByte)srcdb).getData();
            // step by 3 or 4 bytes per pixel and skip the leading alpha byte when the image has one.
            int numOfBanks = 4, bankOffset = 1;
            if (srcImage.getType() == BufferedImage.TYPE_3BYTE_BGR)
            {
                numOfBanks = 3;
                bankOffset = 0;
            }

            if (overlaydata instanceof byte[])
            {
                int maskIdx, maskVal, red, green, blue, touch, mred,
						        mgreen, mblue, mtouch, pred, pgreen, pblue, ONE_MINTOUCH;
    			    byte[] overlay = (byte[])overlaydata;
                // srcIdx walks bytes in steps of numOfBanks while dstIdx and overlayIdx walk one
                // pixel at a time, so dstpixels must hold one int per source pixel starting at
                // offset.
                for (int overlayIdx = co_offset, srcIdx = offset + bankOffset, dstIdx=offset;
                     srcIdx < endoffset; srcIdx+=numOfBanks, dstIdx++, overlayIdx++)
                {
                    maskIdx = overlay[overlayIdx];
					          if (maskIdx > -1)
                    {
                        //we are masking
                        maskVal = cmap[maskIdx];

                        // Bytes are read in blue, green, red order from srcIdx upward.
                        red   = (srcpixels[srcIdx+2] & 0x000000ff);
					              green = (srcpixels[srcIdx+1] & 0x000000ff) ;
					              blue  = (srcpixels[srcIdx] & 0x000000ff);

					              touch = (maskVal & 0xff000000) >> 24;
					              mred   = (maskVal & 0x00ff0000) >> 16;
					              mgreen = (maskVal & 0x0000ff00) >> 8;
					              mblue  = (maskVal & 0x000000ff);
					              mtouch = touch < 0 ? ALPHA_MAX + touch : touch;
					              ONE_MINTOUCH = ALPHA_MAX - mtouch;
								        pred = (mtouch * mred   + ONE_MINTOUCH * red) >> 8;
								        pgreen = (mtouch * mgreen + ONE_MINTOUCH * green) >> 8;
								        pblue = (mtouch * mblue  + ONE_MINTOUCH * blue) >> 8;
						            pred &= 0x000000ff;
						            pgreen &= 0x000000ff;
						            pblue &= 0x000000ff;
						            dstpixels[dstIdx] = 0xff000000 | (pred << 16) | (pgreen << 8)  | pblue;
					          }
                    else
                    {
                        blue  = (srcpixels[srcIdx] & 0x000000ff);
					        	  green = (srcpixels[srcIdx+1] & 0x000000ff);
						          red  = (srcpixels[srcIdx+2] & 0x000000ff);
           						dstpixels[dstIdx] = 0xff000000 | (red << 16) | (green << 8)  | blue;
                    }
                }
            }
            else if (overlaydata instanceof short[])
            {
                int maskIdx, maskVal, red, green, blue, touch, mred,
						        mgreen, mblue, mtouch, pred, pgreen, pblue, ONE_MINTOUCH;
    			    short[] overlay = (short[])overlaydata;
                for (int overlayIdx = co_offset, srcIdx = offset + bankOffset, dstIdx=offset;
                     srcIdx < endoffset; srcIdx+=numOfBanks, dstIdx++, overlayIdx++)
                {
                    maskIdx = overlay[overlayIdx];
					          if (maskIdx > -1)
                    {
                        //we are masking
                        maskVal = cmap[maskIdx];

                        red   = (srcpixels[srcIdx+2] & 0x000000ff);
					              green = (srcpixels[srcIdx+1] & 0x000000ff) ;
					              blue  = (srcpixels[srcIdx] & 0x000000ff);

					              touch = (maskVal & 0xff000000) >> 24;
					              mred   = (maskVal & 0x00ff0000) >> 16;
					              mgreen = (maskVal & 0x0000ff00) >> 8;
					              mblue  = (maskVal & 0x000000ff);
					              mtouch = touch < 0 ? ALPHA_MAX + touch : touch;
					              ONE_MINTOUCH = ALPHA_MAX - mtouch;
								        pred = (mtouch * mred   + ONE_MINTOUCH * red) >> 8;
								        pgreen = (mtouch * mgreen + ONE_MINTOUCH * green) >> 8;
								        pblue = (mtouch * mblue  + ONE_MINTOUCH * blue) >> 8;
						            pred &= 0x000000ff;
						            pgreen &= 0x000000ff;
						            pblue &= 0x000000ff;
						            dstpixels[dstIdx] = 0xff000000 | (pred << 16) | (pgreen << 8)  | pblue;
					          }
                    else
                    {
                        blue  = (srcpixels[srcIdx] & 0x000000ff);
					        	  green = (srcpixels[srcIdx+1] & 0x000000ff);
						          red  = (srcpixels[srcIdx+2] & 0x000000ff);
           						dstpixels[dstIdx] = 0xff000000 | (red << 16) | (green << 8)  | blue;
                    }
                }
            }
        }
    }

    protected static boolean computeRGBOverlay(BufferedImage bimg, BufferedImage cacheImage)
    {
        DataBuffer db = bimg.getRaster().getDataBuffer();
        if (db instanceof DataBufferByte)
        {
            DataBufferByte dbb = (DataBufferByte)db;
	        byte[] pixels = dbb.getData();
            // The cache image must have an int buffer with one entry per source pixel; a non-int
            // buffer throws ClassCastException.
            int[] dstpixels = ((DataBufferInt)(cacheImage.getRaster().getDataBuffer())).getData();
            // rgb
            for (int idx=0, i=0, red, green, blue; i < dstpixels.length; i++)
            {
                // The sample model is looked up again on every pixel; it does not change within
                // the loop.
                SampleModel sampleModel = bimg.getRaster().getSampleModel();
                int[] bandOffsets;
                int pixelStride;
                if (sampleModel instanceof ComponentSampleModel)
                {
                    bandOffsets = ((ComponentSampleModel)sampleModel).getBandOffsets();
                    pixelStride = ((ComponentSampleModel)sampleModel).getPixelStride();
                }
                else
                {
                    // Without a ComponentSampleModel the bytes are taken as packed red, green,
                    // blue with a stride of 3.
                    bandOffsets = new int[] {0, 1, 2};
                    pixelStride = 3;
                }

                red = (pixels[bandOffsets[0]+idx] & 0xff);
		        green = (pixels[bandOffsets[1]+idx] & 0xff);
		        blue = (pixels[bandOffsets[2]+idx] & 0xff);
		        dstpixels[i] = 0xff000000 | (red << 16) | (green << 8)  | blue;
		        idx+=pixelStride;
            }
            return true;
        }
        // false means the source was not byte backed and cacheImage was left untouched.
        return false;
    }

    public final XpImage getFrame() { return image; }

    public final void setImage(RenderedImage image)
    {
        model.width = image.getWidth();
        model.height = image.getHeight();
        transformDirty = true;
        azimuth = 0;
        RenderedImage opImage = doImageOperations(image);
        newImageCB(opImage);
    }

    /** Called after a new RenderedImage is set. */
    abstract public void newImageCB(RenderedImage opImage);

    /**
     * With one operation opImg1 is its output. With more, results ping-pong between opImg1 and
     * opImg2, and the last written image is returned. Both buffers are sized to the input and
     * reused across calls.
     */
    private RenderedImage doImageOperations(RenderedImage inputImage)
    {
        int w = inputImage.getWidth();
        int h = inputImage.getHeight();
        int opListLen = currentOpList.size();
        if(opListLen > 0)
        {
            boolean createOpImage = false;
            // allocate a BufferedImage to hold the input and output of each XpImageOp... only tries to create a new BufferedImage if the previous doesn't exist or if the dx, dy is different
            if(opImg1 != null)
            {
                int opw = opImg1.getWidth();
                int oph = opImg1.getHeight();
                if(opw != w || oph != h) createOpImage = true;
            }
            else createOpImage = true;
            if(createOpImage) opImg1 = XpImageData.createCompatibleBufferedImage(inputImage);
            // if its a combined operation list, we ping-pong between the two... if its only 1 then we use opImg1 for input and output
            if(opListLen > 1)
            {
                createOpImage = false;
                if(opImg2 != null)
                {
                    int opw = opImg2.getWidth();
                    int oph = opImg2.getHeight();
                    if(opw != w || oph != h) createOpImage = true;
                }
                else createOpImage = true;
                if(createOpImage) opImg2 = XpImageData.createCompatibleBufferedImage(inputImage);
            }
            RenderedImage input = inputImage;
            RenderedImage output = opImg1; // output gets created
            RenderedImage result = input;
            for(int i = 0; i < opListLen; i++)
            {
                XpImageOp iop = (XpImageOp)currentOpList.get(i);
                if(iop != null)
                {
                    iop.execute(input, output);
                    result = output;
                    // After the first operation the input is always opImg1; null entries are
                    // skipped without swapping.
                    if(i == 0)
                    {
                        input = opImg1;
                        output = opImg2;
                    }
                    else
                    {
                        RenderedImage tmp = input;
                        input = output;
                        output = tmp;
                    }
                }
            }
            return result;
        }
        return inputImage;
    }


    /**
     * Compares element identity in order; both lists must be non-null.
     */
    private boolean sameList(List l1, List l2)
    {
        if(l1.size() != l2.size()) return false;
        int len = l1.size();
        for(int i = 0; i < len; i++)
        {
            Object o1 = l1.get(i);
            Object o2 = l2.get(i);
            if(o1 != o2) return false;
        }
        return true;
    }

    private void assignList(List l1, List l2)
    {
        l1.clear();
        int len = l2.size();
        for(int i = 0; i < len; i++)
        {
            Object o = l2.get(i);
            l1.add(o);
        }
    }

    /**
     * Gets JAMI RenderedImage.
     * @return RenderedImage
     */
    public final RenderedImage getImage()
    {
        RenderedImage rimg = null;
        XpImage theImage = image;
        if(theImage != null) rimg = theImage.getPixelData();
        return rimg;
    }

    /**
     * Gets image transform.
     * @return transform of image
     */
    public CTransform getTransform() { return model.transform; }

    /**
     * Gets effective display orientation. This method takes into consideration the original
     *   image display angle and the applied image render attributes to determine the
     *   effective display orientation. For example, if the original image azimuth is 90
     *   and the image render attribute rotation is 90 the the display orientation of the
     *   image would be 180.
     * @return effective display orientation
     */
    public final XpImageOrientation getDisplayOrientation()
    {
        XpImage theImage = image;
        if(theImage != null)
        {
            double angle = theImage.getAzimuth();
            // A zero azimuth returns the attribute orientation object itself, not a copy.
            if (angle != 0.0)
            {
                XpImageOrientation ior = gu.getEffectiveRotation(angle);
                XpImageOrientation ori = model.attributes.getImageOrientation();
                ior.apply(ori);
                return ior;
            }
            else return model.attributes.getImageOrientation();
        }
        return null;
    }

    protected final boolean didTransformOp() { return _didTransformOp; }

    /**
     * Presentation size mode 101 with a component sizes by screen dots per millimetre, px and py
     * being pixel dimensions; the tx argument is ignored and model.tx is filled instead.
     */
    protected void calcAffineTransform(Component component, Rectangle viewport, XpImage image, int w, int h, XpImageRenderAttributes ira, AffineTransform tx)
    {
        int psmode = ira.getPresentationSizeMode();
        double px = image.getPixelDimensionX();
        double py = image.getPixelDimensionY();
        // TRUE_SIZE mode: size the image using the screen dots per millimeter
        if(psmode == XpImageRenderAttributes.TRUE_SIZE && component != null)
        {
            double dpinch = DPINCH > 0.0 ? DPINCH : component.getToolkit().getScreenResolution();
            double dpmm = dpinch / XpGeomUtils.MM_PER_INCH;
            gu.calcAffineTransform(viewport, ira, w, h, azimuth, fitToViewport, dpmm, px, py, model.tx);
        }
        else gu.calcAffineTransform(viewport, ira, w, h, azimuth, fitToViewport, px, py, model.tx);
    }

    private void computeTransform(Rectangle viewport)
    {
        _didTransformOp = false;
        // Rebuilt only when marked dirty or when the viewport changes; didTransformOp reports
        // whether this paint rebuilt it.
        if(transformDirty || !viewport.equals(lastViewport))
        {
            _didTransformOp = true;
            int w = model.width;
            int h = model.height;
            XpImageRenderAttributes ira = model.attributes;
            calcAffineTransform(component, viewport, image, w, h, ira, model.tx);
            model.transform.load(model.tx);
            transformDirty = false;
            lastViewport.setBounds(viewport);
        }
    }

    /**
     * Gets affine transform as Java 2D objeect.
     * @return AffineTransform of image
     */
    public final AffineTransform getTransform2D()
    {
        getTransform();
        AffineTransform at = getAffineTransform();
        return (AffineTransform)at.clone();
    }

    /**
     * Gets image render attributes.
     * @return image attributes
     */
    public final XpImageRenderAttributes getAttributes() { return model.attributes; }

    /**
     * Gets affine transform as Java 2D objeect.
     * @return AffineTransform of image
     */
    public AffineTransform getAffineTransform() { return model.tx; }

    public final int getWidth() { return model.width; }

    public final int getHeight() { return model.height; }

    /**   Fill color table for specified image render attributes.
     * @param attr image render attributes.
     * @param rgb color table.
     */
    public final void fillColorTable(XpImageRenderAttributes attr, int rgb[])
    {
        int idx = attr.getActiveVoiLutIndex();
        fillColorTable(attr, rgb, voiType,
                       (voiluts != null && idx >= 0 && idx < voiluts.length) ? voiluts[idx] : null);
    }

    /**   Fill color table for specified image render attributes.
     * The voiType is an arithmetic method to be used with default/overriding VDITerra Luts.
     * Generally we use the VOI_LINEAR operator which calculates the WW and WL directly on the
     * modality pixel values. Other voiType methods include : USER_DEFINED,
     * VOI_LINEAR_EXACT, VOI_SIGMOID, VOI_SIGMOID_EXACT
     * @param rgb color table.
     * @param attr image attributes.
     * @param voiType Voi Lut transform type.
     * @param voiLut VOI lut, may be null.
     */
    public final void fillColorTable(XpImageRenderAttributes attr, int[] rgb, VoiType voiType, DICOMLut voiLut)
    {
        // With the WWWL stage off, rgb is left untouched.
        if(!wwwlStage) return;
        // MONOCHROME1 reverses the video invert flag, so its grey scale runs the opposite way.
        if(photometricInterpretation == MONOCHROME1)
            pixwin.fillColorTable(attr, rgb, !attr.isVideoInverted(), getRescaleSlope(), getRescaleIntercept(), getPixelRepresentation(), voiType, voiLut);
        else
            pixwin.fillColorTable(attr, rgb, getRescaleSlope(), getRescaleIntercept(), getPixelRepresentation(), voiType, voiLut);
    }

    /**
     * Paints empty image message.
     * @param g Graphics context
     * @param c AWT Component
     */
    private void paintEmptyMessage(java.awt.Graphics g, java.awt.Component c)
    {
        if (noImageMessage == null) return;
        g.setColor(Color.WHITE);
        g.setFont(emptyMsgFont);
        FontMetrics fntMetrics = g.getFontMetrics();

        int iStrWidth = fntMetrics.stringWidth(noImageMessage);
        // Centres the text horizontally, but never starts it left of x = 1.
        int iStartPos =  ((c.getSize().width  / 2) - (iStrWidth / 2));
        if (iStartPos < 1) iStartPos = 1;
        g.drawString(noImageMessage, iStartPos, (c.getSize().height / 2));
    }

    @Override
    public final void paint(java.awt.Graphics g, javax.swing.JComponent c)
    {
        super.paint(g, c);
        // The component is kept for background colour and screen resolution lookups.
        component = c;
        paintAWT(g, c);
    }

    public void paintAWT(Graphics g, Component c)
    {
        c.getBounds(viewport);
        if(image == null)
        {
            g.setColor(c.getBackground());
            g.fillRect(viewport.x, viewport.y, viewport.width, viewport.height);
            paintEmptyMessage(g ,c);
        }
        else
        {
            // The load is retried on every paint until pixels are marked loaded.
            if(!pixelsLoaded) loadPixelData();
            if(pixelsLoaded) renderImage(g, viewport);
        }
    }

    public static ComponentUI createUI(JComponent c)
    {
        return (ComponentUI)XpPropertiesManager.create("com.ge.med.terra.jami.render.XpJImage2DRenderer");
    }

    /**   Set a clip shape. The clip is applied in image coordinates. */
    public final void setImageClip(Shape s)
    {
        imageClipShape = s;
        setChangeRender();
    }

    /**   Get image clip. The clip is applied in image coordinates. */
    public final Shape getImageClip() { return imageClipShape; }

    /**   Get clip shape. The clip is applied in screen coordinates. */
    public Shape getClipShape() { return clipShape; }

    /**   Set a clip shape. The clip is applied in screen coordinates. */
    public void setClipShape(Shape clipShape)
    {
        this.clipShape = clipShape;
        setChangeRender();
    }

    /**   Gets current Java 2D interpolation hint. @see Java2D RenderingHint. */
    public final Object getInterpolationHint() { return interpolationHint; }

    /**   Sets current Java 2D interpolation hint. @see Java2D RenderingHint. */
    public final void setInterpolationHint(Object interpolationHint)
    {
        if(this.interpolationHint != interpolationHint)
        {
            this.interpolationHint = interpolationHint;
            setChangeRender();
        }
    }

    /**
     * Set fit to viewport flag. If set the image will autmatically be resized to fit
     * the viewport. If turned off the image will be drawn at original data resolution.
     * @param fToViewport fit to viewport flag
     * @see #getFitToViewport
     */
    public final void setFitToViewport(boolean fToViewport)
    {
        if(fitToViewport != fToViewport)
        {
            transformDirty = true;
            fitToViewport = fToViewport;
            newImageRenderAttributesCB(model.attributes);
        }
    }

    /**
     * Get fit to viewport flag. If set the image will autmatically be resized to fit
     * the viewport. If turned off the image will be drawn at original data resolution.
     * @return fit to viewport flag
     * @see #setFitToViewport
     */
    public final boolean getFitToViewport() { return fitToViewport; }

    protected void setPixelTransferDirty(boolean pixelTransferDirty)
    {
        this.pixelTransferDirty = pixelTransferDirty;
    }

    protected boolean isPixelTransferDirty()
    {
        return pixelTransferDirty;
    }

    public void selectImageLayer(int layer) {imageLayer = layer;}

    public int getImageLayer() {return imageLayer;}

    public void setPixelCombiner(XjFusionPixelCombiner fpc) {this.fpc = fpc;}

    public XjFusionPixelCombiner getPixelCombiner() {return fpc;}

    public int getBitsAllocated()
    {
        if ((bitsAllocated < 0) )
        {
            RenderedImage inputImage = getImage();
            if (inputImage != null)
            {
                // The first color component size stands in for bits when the DICOM value was not
                // read; the result is cached.
                int[] cc = inputImage.getColorModel().getComponentSize();
                bitsAllocated = cc[0];
            }
        }
        return bitsAllocated;
    }
    
    /**   Gets the bitsStored data attribute of the XpImage2DRenderer object */
    public int getBitsStored()
    {
        if( (bitsStored < 0))
        {
            RenderedImage inputImage = getImage();
            if (inputImage != null)
            {
                int[] cc = inputImage.getColorModel().getComponentSize();
                bitsStored = cc[0];
            }
        }
        return bitsStored;
    }

    /**   Gets the pixelRepresentation data attribute of the XpImage2DRenderer object */
    public int getPixelRepresentation()
    {
        return pixelRepresentation;
    }

    /**   Gets the pixelPaddingValue data attribute of the XpImage2DRenderer object */
    public int getPixelPaddingValue()
    {
        return pixelPaddingValue;
    }

    public final void setDrawableFactory(XpDrawableFactory drwF)
    {
        drwFactory = drwF;
    }

    public final XpDrawableFactory getDrawableFactory()
    {
        return drwFactory;
    }

    private static class DefaultDrawableFactory implements XpDrawableFactory
    {
        private static final int BIG_DIM = 2500;
        public final XpImageDrawable createDrawable(int bpp, int w, int h)
        {
            XpImageDrawable drawable = null;
            switch(bpp)
            {
                case 8:
                default: drawable = new XpImageDrawable.IntRGB(w, h); break;
            }
            return drawable;
        }

        public final int getDrawableType(int bpp, int w, int h)
        {
            int type = 0;
            switch(bpp)
            {
                case 8: type = BufferedImage.TYPE_BYTE_GRAY; break;
                default:
                    // Images larger than BIG_DIM in both directions use a gray byte type.
                    if (w > BIG_DIM && h > BIG_DIM)
                        type = BufferedImage.TYPE_BYTE_GRAY;
                    else
                        type = BufferedImage.TYPE_INT_RGB;
                break;
            }
            return type;
        }
    }
}
