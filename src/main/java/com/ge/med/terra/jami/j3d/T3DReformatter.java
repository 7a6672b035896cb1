/*
 * Renders a 3D volume through a J3DRenderEngine into a 16-bit luminance buffer, then maps that
 * buffer through a window/level colour table into a 32-bit RGB image. The engine does the
 * sampling. The private ImageBlitter does the grey-to-colour mapping. An optional second
 * reformatter, the fused layer, is driven with the same camera, and its RGB picture is averaged
 * into this one. Callers must set a volume model and volume before setOutput, and call setOutput
 * before sample or render, because those read the luminance image it creates. Camera basis vectors
 * from setCamera feed updateSlice, which places the output plane in world space.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjChangeListener;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.T3DRenderer;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.render.XpImage2DRenderer;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
* A volume reformatter control.
*/
public class T3DReformatter implements T3DRenderer, WindowLevelCapable,
    XpImageRenderAttributesOwner, XjChangeListener, PropertyChangeListener,
    TaskMonitor
{
   /**
    * Starts true, but the static block near the end of the class replaces it with the
    * "jami.rayjitter" property before any instance is built.
    */
   static boolean rayjitter = true;
   /**
    * Turns the luminance image into RGB pixels using the current window width, level and
    * inversion.
    */
   private ImageBlitter renderer = new ImageBlitter();
   private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
   /**
    * Wraps the caller's 16-bit buffer and carries the slice geometry and rescale values; it stays
    * null until setOutput.
    */
   private XpBufferedImage lum_img = null;
   /**
    * The engine writes luminance into this array; getLuminance reads it back row by row.
    */
   private short [] lum_data = null;
   /**
    * Holds the volume, camera and output buffers; most getters and setters here just delegate to
    * it.
    */
   private T3DRenderEngine engine = new J3DRenderEngine();

   //  Public Interface

   public T3DReformatter()
   {
      // Registering both listeners lets engine events be re-sent with this object as the source.
      engine.addPropertyChangeListener(this);
      engine.addChangeListener(this);
      ((J3DRenderEngine) engine).setRayJitter(rayjitter);
      // REFORMAT is the default style, the first entry of renderStyles.
      setRenderStyle("REFORMAT");
   }


   public int getWidth()
   {
      return engine.getBufferWidth();
   }

   public int getHeight()
   {
      return engine.getBufferHeight();
   }

   /**
   * Synchronize renderer image window attributes.
   */
   private void syncImageParams()
   {
      // Copies the volume's rescale slope and intercept into the luminance image; it does nothing
      // until both a volume model and an output image exist. Only setOutput calls it, so a volume
      // model set afterwards is not synced here.
      XjVolumeModel vol_model = engine.getVolumeModel();
      
      if( ( vol_model != null ) &&
          ( lum_img != null ) )
      {
         // take volume and set default values for image
         double ri = getRescaleIntercept();
         double rs = getRescaleSlope();
         
         lum_img.setRescaleSlope( rs );
         lum_img.setRescaleIntercept( ri );
      }
   }

   public String[] getSupportedRenderStyles()
   {
      return renderStyles;
   }

   public void setRenderStyle(String rStyle)
   {
      engine.setRenderStyle(rStyle);
      refresh();
   }

   public String getRenderStyle()
   {
      return engine.getRenderStyle();
   }

   public XjVolumeModel getVolumeModel()
   {
      return engine.getVolumeModel();
   }


   public XpSlice getSlice()
   {
      // Throws NullPointerException before setOutput, since lum_img is only created there.
      return lum_img.getSlice();
   }

	/**
	* Perform sampling part of render.
	*/
	public void sample()
   {
      // The slice corners must be recomputed from the current camera before the engine fills the
      // buffers.
      updateSlice();
      
      engine.initRender();
      engine.render(0);

      if( layer != null )
      {
         // the fused layer: the same view of its own volume, in buffers of this size
         if( layer.getWidth() != getWidth() || layer.getHeight() != getHeight() )
         {
            // The layer gets its own grey buffer and a null RGB argument, so its setOutput
            // allocates its RGB image itself.
            layer.setOutput(new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_USHORT_GRAY), null);
         }
         // Copying style, clip, view height and camera makes the layer sample the same plane as
         // this view, so its pixels line up one to one for the blend in blit2D.
         layer.setRenderStyle(getRenderStyle());
         layer.setViewClip(getViewClip(null));
         layer.setViewHeight(getViewHeight());
         layer.setCamera(getEyePoint(null), getLookPoint(null), getUp(null));
         layer.render();
      }
   }

   /**
    * The fused reformatter, or null when nothing is fused; sample drives it and blit2D blends its
    * RGB output.
    */
   private T3DReformatter layer = null;

   /**
   * Fuses a second volume (null: none): it is rendered with this camera and shown in its own
   * default window, each picture pixel the even blend of the two, as the 2D fused port does; a
   * PT volume under a fused layer is not inverted, as in the 2D fused port.
   */
   public void setLayerVolumeModel(XjVolumeModel vm)
   {
      // Any previous layer is dropped, even when the new model is the same one.
      layer = null;
      if( vm != null )
      {
         layer = new T3DReformatter();
         layer.setVolumeModel(vm);
         layer.setVolume(vm.getVolume());
      }
      // Only a PT base volume is affected. Its inversion is switched off while a layer exists and
      // back on when the layer is removed, matching loadVolume.
      if( "PT".equals(XpImageUtils.getModality(getVolume())) )
      {
         XpImageRenderAttributes ira = renderer.getImageRenderAttributes();
         ira.setVideoInverted( layer == null );
         renderer.setImageRenderAttributes(ira);
      }
   }

   /** The fused volume, or null. */
   public XjVolumeModel getLayerVolumeModel()
   {
      return ( layer != null ) ? layer.getVolumeModel() : null;
   }

   private Rectangle viewport = new Rectangle();

	/**
	* Perform render.
	*/
	public void render()
   {
      sample();
      blit2D();
   }


   private void blit2D()
   {
		// do blit to 2D window
		renderer.dirty();
		
      // The viewport covers the whole engine buffer. ImageBlitter.render reads neither the
      // graphics nor the rectangle argument.
      viewport.setBounds( 0, 0, engine.getBufferWidth(), engine.getBufferHeight());
		// This rebuilds the colour table and rewrites every RGB pixel, since the preceding dirty
		// call forces it.
		renderer.render(null, viewport);

      // The blend needs both RGB images. The layer's image is non-null once sample has given it an
      // output.
      if( layer != null && layer.getRGB() != null && rgbImage != null )
      {
         int[] p = ((DataBufferInt)rgbImage.getRaster().getDataBuffer()).getData();
         int[] q = ((DataBufferInt)layer.getRGB().getRaster().getDataBuffer()).getData();
         // Stopping at the shorter array keeps the loop inside both buffers if their sizes ever
         // differ.
         for( int i=0; i<p.length && i<q.length; i++ )
         {
            // Addition binds tighter than the bitwise OR, so each channel is halved and summed and
            // then alpha is forced opaque. For example, red 200 and 100 give 100 + 50 = 150. Each
            // half is at most 127, so a sum never carries into the next channel; the dropped low
            // bits can make the result one below the exact mean.
            p[i] = 0xFF000000 | ( ( p[i] >> 1 ) & 0x7F7F7F ) + ( ( q[i] >> 1 ) & 0x7F7F7F );
         }
      }
   }


   public void setVolumeModel(XjVolumeModel vm)
   {
      engine.setVolumeModel(vm);
   }




   /**
    * These are reused corner points for the slice plane, overwritten on every updateSlice call.
    */
   private CPoint  ul = new CPoint((byte) 2);
   private CPoint  ur = new CPoint((byte) 2);
   private CPoint  br = new CPoint((byte) 2);

   /**
    * Places the output slice in world space. It centres it on the look point, spans it with the
    * right vector r and the downward vector u from calc_cam, and scales it by the view height and
    * buffer aspect.
    */
   protected void updateSlice()
   {
      double winWidth = getWidth();
      double winHeight = getHeight();

      XpSlice slice = lum_img.getSlice();

      // The engine's view height is the world height the picture covers; the width follows from
      // the buffer's aspect ratio.
      double viewHeight = engine.getViewHeight();

      double [] lookPoint = engine.getLookPoint(null);
      // For a 512x256 buffer and view height 200, aratio is 2 and viewWidth 400. With a 512x256
      // slice, spx = 400/512 = 0.78125 and spy = 200/256 = 0.78125.
      double aratio = winWidth/winHeight;
      double viewWidth = viewHeight*aratio;
      int w = slice.width;
      int h = slice.height;

      // World distance between neighbouring pixels. It is square only when the slice shape matches
      // the buffer shape.
      double spx = viewWidth/w;
      double spy = viewHeight/h;

      // compute new corners

      ul.x = lookPoint[0] - (w*0.5)*r.x*spx - (h*0.5)*u.x*spy;
      // ul steps back half the width along r and half the height along u, which points down the
      // image, so it lands at the upper-left. ur and br flip the signs to reach the right side and
      // the bottom.
      ul.y = lookPoint[1] - (w*0.5)*r.y*spx - (h*0.5)*u.y*spy;
      ul.z = lookPoint[2] - (w*0.5)*r.z*spx - (h*0.5)*u.z*spy;

      ur.x = lookPoint[0] + (w*0.5)*r.x*spx - (h*0.5)*u.x*spy;
      ur.y = lookPoint[1] + (w*0.5)*r.y*spx - (h*0.5)*u.y*spy;
      ur.z = lookPoint[2] + (w*0.5)*r.z*spx - (h*0.5)*u.z*spy;

      br.x = lookPoint[0] + (w*0.5)*r.x*spx + (h*0.5)*u.x*spy;
      br.y = lookPoint[1] + (w*0.5)*r.y*spx + (h*0.5)*u.y*spy;
      br.z = lookPoint[2] + (w*0.5)*r.z*spx + (h*0.5)*u.z*spy;

      // Stored spacing lets slice users measure world distances from pixel offsets.
      slice.pixelSizeX = spx;
      slice.pixelSizeY = spy;

      slice.setCorners(ul, ur, br);
   }


   // Private members

   private JnMatrix3d view = new JnMatrix3d();
   private JnMatrix3d t = new JnMatrix3d();
   private JnVector3d v = new JnVector3d();
   private JnVector3d u = new JnVector3d();
   private JnVector3d r = new JnVector3d();

   /**
    * Sets view to identity times the given basis; the matrix is not read back elsewhere in this
    * class.
    */
   private void setRotation(JnMatrix3d is)
   {
      view.setIdentity();
      view.mul(is);
      refresh();
   }


   /**
    * This has an empty body, so setRenderStyle and setRotation trigger no redraw through it.
    */
   public final void refresh()
   {
   }





   // Camera Control

   public void setLookPoint(double[] lookPoint)
   {
      engine.setLookPoint(lookPoint);
   }

   public void setEyePoint(double[] eyePoint)
   {
      engine.setEyePoint(eyePoint);
   }

   public void setUp(double[] upVec)
   {
      engine.setUp(upVec);
   }

   public void setCamera(double[] eyePoint, double[] lookPoint, double[] up)
   {
      engine.setCamera(eyePoint, lookPoint, up);

      // Only this camera setter refreshes r and u. Calls to setLookPoint, setEyePoint or setUp
      // alone leave updateSlice using the basis from the last setCamera.
      calc_cam(eyePoint, lookPoint, up);
   }

   /**
    * Builds an orthonormal basis: v is the viewing direction, r points right and u points down.
    * The up vector must not be parallel to look minus eye, or the first cross product is zero.
    */
   private void calc_cam(double[] eye, double[] look, double[] up)
   {
      v.set(look[0]-eye[0], look[1]-eye[1], look[2]-eye[2]);
      v.normalize();

      // Negated up is used so that the later cross products make u point down, matching image rows
      // that grow downward.
      u.set(-up[0], -up[1], -up[2]);
      u.normalize();

      JnVector3d.cross(u, v, r);   // compute right vector
      r.normalize();

      // For a unit v, v x r equals -up with its component along v removed, so u ends up exactly
      // perpendicular to the view direction.
      JnVector3d.cross(v, r, u);
      u.normalize();

      // The rows of the matrix are r, u and v, so it maps world vectors into view coordinates.
      t.set(r.x, r.y, r.z,
            u.x, u.y, u.z,
            v.x, v.y, v.z);

      setRotation(t);
   }


   public void setViewHeight(double height)
   {
      engine.setViewHeight(height);
   }


   public void setAspectRatio(double aspect)
   {
      engine.setAspectRatio(aspect);
   }

   public void setViewClip(double[] clipOffsets)
   {
      engine.setViewClip(clipOffsets);
   }


   /**
    * Returns null when no volume model is set.
    */
   public XjVolumeInfo getVolume()
   {
      XjVolumeInfo out_vol = null;

      XjVolumeModel vol_model = engine.getVolumeModel();

      if( vol_model != null )
      {
         out_vol = vol_model.getVolume();
      }
      
      return out_vol;
   }


   protected final XpImage2DRenderer getRenderer()
   {
      return renderer;
   }


   public void setImageRenderAttributes(XpImageRenderAttributes ira)
   {
      renderer.setImageRenderAttributes(ira);
   }

   public XpImageRenderAttributes getImageRenderAttributes()
   {
      return renderer.getImageRenderAttributes();
   }



   /**
    * Detaching the volume model from the engine is the only cleanup done here.
    */
   public void dispose()
   {
      engine.setVolumeModel( null );
   }

   /**
   * The following class transforms the luminance image
   * to a color image through a color table.
   */
   private static class ImageBlitter extends XpImage2DRenderer
   {
      // Image state
      private static final int TABLE_SIZE = 65536;

      /**
       * One entry per possible 16-bit luminance value, so any unsigned sample indexes it directly.
       */
      private int[] colorTable = new int[TABLE_SIZE];

      private BufferedImage srcImage = null;
      private BufferedImage drawable = null;

      // ww attributes
      private double zoom = 0;

      private double ww = 0;
      private double wl = 0;

      private boolean ivideo = false;
      /**
       * Starts true so the first render builds the colour table.
       */
      private boolean dirtyWWWL = true;

      /**
       * The colour mapping runs only for unsigned 16-bit grey sources; any other source type skips
       * it.
       */
      private int type = BufferedImage.TYPE_USHORT_GRAY;

      public final void dirty()
      {
         dirtyWWWL = true;
      }


      /**
       * The image must be a BufferedImage, or the cast throws ClassCastException.
       */
      public final void newImageCB(RenderedImage image)
      {
         srcImage = (BufferedImage)image;
         type = srcImage.getType();
      }



      /**
       * fillDrawable needs an int-backed image with at least as many pixels as the source image.
       */
      public final void setRGBDrawable( BufferedImage drawable )
      {
         this.drawable = drawable;
      }



      /**
       * Zoom is only stored. A change in width, level or inversion marks the colour table for
       * rebuilding.
       */
      public void newImageRenderAttributesCB(XpImageRenderAttributes attr)
      {
         if( zoom != attr.getZoom() )
         {
            zoom = attr.getZoom();
         }

         if( ( ww != attr.getWindowWidth() ) ||
             ( wl != attr.getWindowLevel() ) ||
             ( ivideo != attr.isVideoInverted() ) )
         {
			      ww = attr.getWindowWidth();
			      wl = attr.getWindowLevel();
               ivideo = attr.isVideoInverted();

             dirtyWWWL = true;
          }
      }



      public void fillDrawable()
      {
         // The casts require an unsigned-short source and an int-packed drawable; other buffer
         // types throw ClassCastException.
         DataBufferUShort dbS = (DataBufferUShort)srcImage.getRaster().getDataBuffer();
         short[] sData = dbS.getData();

         DataBufferInt dbD = (DataBufferInt)drawable.getRaster().getDataBuffer();
         int[] pixels = dbD.getData();

         for( int i=0; i<sData.length; i++ )
         {
            int v = (int)sData[i]; // Careful! sign extends short to int
            // Masking turns the sign-extended value back into 0..65535. For example, a stored
            // short of -1 becomes index 65535, not -1.
            int pixIdx = ( v & 0xFFFF );  // don't allow bit sign extension here!

            int pixVal = colorTable[ pixIdx ];
            pixels[i] = ( pixVal & ( 0xFFFFFFFF ) );
         }
      }




      /**
       * Takes the base renderer's current frame and, when one exists, makes its pixel data the
       * source image.
       */
      private void loadPixelData()
      {
         XpImage theImage = getFrame();

         if(theImage != null)
         {
            // assume the using authority has already
            // normalized the correct WL, WW params, any scaleslope, etc.
            RenderedImage ri = theImage.getPixelData();
            newImageCB( ri );
         }
      }




      public void render( Graphics graphics, Rectangle visibleRect)
      {
        // Reloading first makes the rebuild read the latest frame's pixels.
        loadPixelData();
         
		   XpImageRenderAttributes ira = getAttributes();

         if( dirtyWWWL && ( type == BufferedImage.TYPE_USHORT_GRAY ) )
         {
				// The table is built from the current attributes before the pixel pass reads it.
				fillColorTable( ira, colorTable );
	         fillDrawable();
         }
      }
   }




   /**
   * The following echoes out XjChangeState
   * T3DReformatter is XjChangeListener for the RenderEngine.
   */
   private List change_listeners = new java.util.Vector();

   /**
    * The incoming event is not forwarded. Each registered listener gets a fresh event whose source
    * is this reformatter.
    */
   public void stateChanged(EventObject e)
   {
      for( int i=0; i<change_listeners.size(); i++ )
      {
         ((XjChangeListener)change_listeners.get(i)).stateChanged(new EventObject(this));
      }
   }


   private BufferedImage rgbImage = null;


   /**
    * The volume model must already be set: its volume is read at once, and a null model throws
    * NullPointerException. lum16 must be backed by unsigned shorts.
    */
   public void setOutput(BufferedImage lum16, BufferedImage rgb32)
   {
      XjVolumeInfo vol = engine.getVolumeModel().getVolume();

      Map props = new Hashtable();
      // Keys are DICOM group and element numbers in decimal, e.g. 0x0028 is 40 and 0x0100 is 256.
      // They tag the image with bits allocated, bits stored, pixel representation and modality.
      props.put( "40,256", XpImageUtils.getBitsAllocated(vol) );
      props.put( "40,257", XpImageUtils.getBitsStored(vol) );
      props.put( "40,259", XpImageUtils.getPixelRepresentation(vol) );

      props.put( "8,96", XpImageUtils.getModality(vol) );

      // save lum image / data pointer
      lum_img = new XpBufferedImage( lum16, props );

      DataBufferUShort dbS = (DataBufferUShort)lum16.getRaster().getDataBuffer();
      lum_data = dbS.getData();

      int width = lum16.getWidth();
      int height = lum16.getHeight();

      syncImageParams();  //  synch rescale params

      rgbImage = rgb32;
      int[] rgb_data = null;

      // A caller-supplied RGB image must be int-packed, and the engine writes into its array
      // directly.
      if( rgb32 != null)
      {
         DataBufferInt dbD = (DataBufferInt)rgb32.getRaster().getDataBuffer();
         rgb_data = dbD.getData();
      }

      else
      {
         // in case we have no rgb32 buffer, create one
         rgbImage = new BufferedImage(lum16.getWidth(), lum16.getHeight(), BufferedImage.TYPE_INT_RGB);
      }

      // When no RGB buffer was passed, the engine gets a null RGB array, so the picture comes only
      // from the blitter filling the image created above.
      engine.setOutput(rgb_data, lum_data, width, height);

      // The blitter reads luminance from lum_img and writes colour into rgbImage on each blit.
      renderer.setImage( lum_img );
      renderer.setRGBDrawable( rgbImage );
   }

   public BufferedImage getLuminanceImage()
   {
      return (BufferedImage)lum_img.getPixelData();
   }

   public BufferedImage getRGB()
   {
      return rgbImage;
   }


   public void setVolume(XjVolumeInfo vol)
   {
      // Window defaults are applied after the engine has the volume; loadVolume also reads the
      // layer, so fuse after setting the volume.
      engine.setVolume(vol);
      loadVolume(vol);
   }



   public double getRescaleSlope()
   {
      double out_rs = 1.0;
      
      // The cast assumes the engine holds a J3DVolumeModel; any other model type throws
      // ClassCastException.
      J3DVolumeModel vol_model = (J3DVolumeModel)engine.getVolumeModel();

      if( vol_model != null )
      {
         out_rs = vol_model.j_vol.rescaleSlope;
      }

      return out_rs;
   }



   public double getRescaleIntercept()
   {
      double out_ri = 0.0;

      J3DVolumeModel vol_model = (J3DVolumeModel)engine.getVolumeModel();

      if( vol_model != null )
      {
         out_ri = vol_model.j_vol.rescaleIntercept;
      }

      return out_ri;
   }



   private void loadVolume(XjVolumeInfo volume)
   {
      if( volume != null )
      {
         // Without a modality nothing is changed, so the previous window and background stay in
         // force.
         String modality = XpImageUtils.getModality(volume);

         if( modality != null )
         {
            modality = modality.toUpperCase();

            // PET volumes get an inverted display (not under a fused layer) and a window from 0 to
            // 40% of the largest stored value times the rescale slope. For example, a slope of 1.0
            // gives max 13106.8, width 13106.8 and level 6553.4.
            if( modality.equals("PT") )
            {
               // For PT this is the largest per-slice slope, so the window covers the brightest
               // slice.
               double rescaleSlope = calcVolumeRescaleSlope(volume);

               XpImageRenderAttributes ira = renderer.getImageRenderAttributes();

               ira.setVideoInverted(layer == null);

               // take 40% of range as max
               double min = 0.0;
               double max = Short.MAX_VALUE * rescaleSlope * 0.40;
               double ww = max - min;
               double wl = ( max + min ) * 0.5;

               ira.setWindowing(ww, wl);
               renderer.setImageRenderAttributes(ira);
            }

            else
            {
               // Non-PT volumes use the volume's own stored window width and centre, shown without
               // inversion.
               XpImageRenderAttributes ira = renderer.getImageRenderAttributes();
               double ww = calcVolumeDefWW(volume);
               double wl = calcVolumeDefWL(volume);

               ira.setVideoInverted(false);
               ira.setWindowing(ww, wl);
               renderer.setImageRenderAttributes(ira);

               // set background values per modality
               if( modality.equals("MR") )
               {
                  setBackgroundValue(0);
               }
               else if(modality.equals("CT"))
               {
                  // CT uses -2048 for empty space outside the volume; MR and other modalities use
                  // 0.
                  setBackgroundValue(-2048);
               }
               else
               {
                  setBackgroundValue(0);
               }

               System.err.println(">>>> T3DReformatter:: modality = " + modality + "   using air value="+getBackgroundValue());
            }
         }
         
         else
         {
            // Only the local is changed; it has no effect outside this method.
            modality = "";
         }
      }
   }



   public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside)
   {
      engine.getWorldBounds(ulc, xside, yside, zside);
   }

   public double[] getLookPoint(double[] look_pt)
   {
      return engine.getLookPoint(look_pt);
   }

   public double[] getEyePoint(double[] eye_pt)
   {
      return engine.getEyePoint(eye_pt);
   }

   public double[] getUp(double[] up_v)
   {
      return engine.getUp(up_v);
   }

   public double getViewHeight()
   {
      return engine.getViewHeight();
   }


   public double getAspectRatio()
   {
      return engine.getAspectRatio();
   }

   public double[] getViewClip(double[] view_clip)
   {
      return engine.getViewClip(view_clip);
   }

   public void setPerspective(boolean b)
   {
      engine.setPerspective(b);
   }

   public boolean isPerspective()
   {
      return engine.isPerspective();
   }



   public short getLuminance(int x, int y)
   {
      int w = getWidth();
      // Row-major lookup: with width 512, (10, 2) reads index 2*512 + 10 = 1034. Coordinates
      // outside the buffer can throw ArrayIndexOutOfBoundsException, and none are valid before
      // setOutput.
      return lum_data[(y*w) + x];
   }

   /**
   * Translate engine property change events to outermost events
   *
   * @param evt java.beans.PropertyChangeEvent
   */
   public void propertyChange(PropertyChangeEvent evt)
   {
      // PropertyChangeSupport drops the event when old and new values are equal and non-null.
      pcs.firePropertyChange(evt.getPropertyName(),
                             evt.getOldValue(),
                             evt.getNewValue());
   }


   /**
   * Remove the specified listener.
   *
   * @param l the listener
   */
   public void removePropertyChangeListener(PropertyChangeListener l)
   {
      pcs.removePropertyChangeListener(l);
   }


   public void addPropertyChangeListener(PropertyChangeListener l)
   {
      pcs.addPropertyChangeListener(l);
   }

   public void addPropertyChangeListener(String prop, PropertyChangeListener l)
   {
      pcs.addPropertyChangeListener(prop, l);
   }

   /**
   * Instruct this T3DRenderer to repaint itself.
   * This request will result in a call to the Renderer.render() method.
   *
   * @see #render
   * @see #setAutoRepaint
   */
   public void repaint()
   {
      // Repainting is synchronous: it samples and blits at once on the calling thread.
      render();
   }

   /**
   * Return whether this T3DRenderer attempts to automatically repaint
   * itself when the transforms, dimensions, or options change.
   *
   * @return always false
   * @see #setAutoRepaint
   */
   public boolean isAutoRepaint()
   {
      return false;
   }

   /**
   * Autorepaint is not supported; this call is ignored.
   *
   * @param autoRepaint  true for autorepaint behavior, false otherwise
   * @see #isAutoRepaint
   */
   public void setAutoRepaint(boolean autoRepaint)
   {
   }

   /**
   * Find the Capable interface with the given specified fully-qualified
   * class name.
   *
   * @param capableIFName the name of the desired Capable
   * @return always null
   */
   public Capable getCapable(String capableIFName) { return null; }



   /**
    * Tag 0x0028,0x1053 is the DICOM rescale slope. PT reads it per slice and keeps the largest, so
    * slopes 0.5, 2.0 and 1.2 give 2.0. Other modalities read one volume-wide value.
    */
   protected double calcVolumeRescaleSlope(XjVolumeInfo vol)
   {
      double rs = 1.0;

      // Concatenation turns a missing modality into the string "null", which takes the non-PT
      // branch.
      String modality = "" + vol.getValue(0x0008, 0x0060);

      if( modality.equals("PT") )
      {
         int[] dims = vol.getVolumeDimensions(null);
         int dz = dims[2];

         // With zero slices the loop does not run and the slope stays 1.0.
         for( int i=0; i<dz; i++ )
         {
            // for PT, take max of slopes
            Object o = vol.getVSliceValue(i, 0x0028, 0x1053);
            double d = XpImageUtils.parseImageRescaleSlope(o);

            if( i == 0 )
            {
               rs = d;
            }
            
            else if( rs < d )
            {
               rs = d;
            }
         }
      }

      else
      // take the single volume value
      {
         Object o = vol.getValue(0x0028, 0x1053);
         double d = XpImageUtils.parseImageRescaleSlope(o);
         rs = d;
      }

      return rs;
   }


   /**
    * Tag 0x0028,0x1052 is the DICOM rescale intercept, read once for the whole volume.
    */
   protected double calcVolumeRescaleIntercept(XjVolumeInfo vol)
   {
      // take the single volume value
      Object o = vol.getValue(0x0028, 0x1052);
      double rescaleIntercept = XpImageUtils.parseImageRescaleIntercept(o);

      return rescaleIntercept;
   }




   /**
    * Tag 0x0028,0x1051 is the DICOM window width; 0x0028,0x1050 below is the window centre.
    */
   protected double calcVolumeDefWW(XjVolumeInfo vol)
   {
      Object obj = vol.getValue(0x0028, 0x1051);
      double ww = XpImageUtils.parseImageWW(obj);

      return ww;
   }



   protected double calcVolumeDefWL(XjVolumeInfo vol)
   {
      Object obj = vol.getValue(0x0028, 0x1050);
      double wl = XpImageUtils.parseImageWL(obj);

      return wl;
   }


   /**
    * Task progress callbacks are accepted and ignored.
    */
   public void taskBegin(String taskName, int totalWork)
   {
   }

   public void taskDone(String taskName)
   {
   }

   public void taskProgress(String taskName, int units)
   {
   }

   public void taskFailed(String taskName, String reason, Exception e)
   {
   }


   public void setBackgroundValue(int value)
   {
      engine.setBackground(0xFF000000, value);
   }

   public int getBackgroundValue()
   {
      // The engine's background colour is narrowed to int.
      return (int)(engine.getBackgroundColor());
   }
   
   
   
   /**
    * Returned directly by getSupportedRenderStyles, so callers share this array.
    */
   private static String[] renderStyles =
   {
         "REFORMAT",
         "REFORMAT.TC",
         "REFORMAT.NN",
         "MIP",
         "MINIP",
         "AVERAGE",
         "FULLBODY_MIP",
         "FULLBODY_MINIP",
         "MAJOR_AXIS_MIP",
         "MAJOR_AXIS_MINIP",
         "MAJOR_AXIS_AVERAGE"
   };


   static
   {
      // Boolean.parseBoolean gives true only for "true" in any letter case; any other property
      // value turns jitter off.
      String jitterProperty = XpPropertiesManager.getProperty("jami.rayjitter", "true" );
      rayjitter = Boolean.parseBoolean(jitterProperty);
   }

   // WIN
   private double winUpperLimit = Double.MAX_VALUE;
   /**
    * The limits start unbounded; setWindowing clamps to them, and the limit setters keep the lower
    * limit no higher than the upper.
    */
   private double winLowerLimit = -Double.MAX_VALUE;
   
   
   
   /**
    * A negative width is ignored. The window's ends are clamped to the limits, the attributes are
    * updated, and winMin/winMax events fire for ends that moved. The picture is then re-blitted.
    */
   public synchronized void setWindowing(double width, double level)
   {
      if( width < 0 )
      {
         return;
      }

      double hw = width*0.5;
      double min = level - hw;
      double max = level + hw;

      // With limits 0..1000, width 400 and level 100 give min -100, clamped to 0, and max 300. The
      // applied window is then width 300, level 150.
      if( min < winLowerLimit )
      {
         min = winLowerLimit;
      }
      else if( min > winUpperLimit )
      {
         min = winUpperLimit;
      }

      if( max > winUpperLimit )
      {
         max = winUpperLimit;
      }
      else if( max < winLowerLimit )
      {
         max = winLowerLimit;
      }

      double newWidth = max - min;
      double newLevel = (max + min)*0.5;

      double oldMin = 0.0;
      double oldMax = 0.0;

      XpImageRenderAttributes ira = getImageRenderAttributes();

      oldMin = ira.getWindowMin();
      oldMax = ira.getWindowMax();

      ira.setWindowing(newWidth, newLevel);
      setImageRenderAttributes( ira );

      // The events carry the clamped ends, compared with the window in force before this call.
      if( min != oldMin )
      {
         pcs.firePropertyChange("winMin", new Double(oldMin), new Double(min) );
      }

      if( max != oldMax )
      {
         pcs.firePropertyChange("winMax", new Double(oldMax), new Double(max) );
      }

      // The blit redraws at once with the new window, without sampling the volume again.
      blit2D();
   }


   /**
    * Converts ends to width and level, so min 0 and max 300 become width 300, level 150.
    */
   public void setWinMinMax(double min, double max)
   {
      double ww = max - min;
      double wl = ( max + min )*0.5;

      setWindowing( ww, wl );
   }


   public double getWinMin()
   {
      XpImageRenderAttributes kir = getImageRenderAttributes();
      return kir.getWindowMin();
   }

   
   /**
    * Keeps the current maximum and moves only the minimum; setWinMax below mirrors this.
    */
   public final void setWinMin(double min)
   {
      double winMax = getWinMax();
      setWinMinMax( min, winMax );
   }


   public double getWinMax()
   {
      XpImageRenderAttributes kir = getImageRenderAttributes();
      return kir.getWindowMax();
   }

   
   public final void setWinMax(double max)
   {
      double winMin = getWinMin();
      setWinMinMax( winMin, max );
   }



   /**
    * Restores the window stored on the volume model. It does nothing when no model is set, and the
    * model must be a J3DVolumeModel.
    */
   public void resetWindowing()
   {
      J3DVolumeModel vol_model = (J3DVolumeModel)engine.getVolumeModel();

      if( vol_model != null )
      {
         setWindowing(vol_model.j_vol.initWW, vol_model.j_vol.initWL);
      }
   }




   public final void setWinUpperLimit(double wuLimit)
   {
      // A limit below the lower limit is ignored. If the current maximum is above the new limit,
      // it is pulled down to it and the window is re-applied.
      if( wuLimit >= winLowerLimit )
      {
         winUpperLimit = wuLimit;

         double max = getWinMax();

         if( max > winUpperLimit )
         {
            setWinMax( winUpperLimit );
         }
      }
   }


   public final double getWinUpperLimit()
   {
      return winUpperLimit;
   }



   /**
    * A limit above the upper limit is ignored; a current minimum below the new limit is raised to
    * it.
    */
   public final void setWinLowerLimit(double wlLimit)
   {
      if( wlLimit <= winUpperLimit )
      {
         winLowerLimit = wlLimit;

         double min = getWinMin();

         if( min < winLowerLimit )
         {
            setWinMin( winLowerLimit );
         }
      }
   }


   public final double getWinLowerLimit()
   {
      return winLowerLimit;
   }



   public void setVideoInverted(boolean inverted)
   {
      boolean old_ivvideo = isVideoInverted();

      // Nothing is fired or redrawn when the state is unchanged.
      if( old_ivvideo != inverted )
      {
         XpImageRenderAttributes kir = getImageRenderAttributes();

         kir.setVideoInverted(inverted);
         setImageRenderAttributes( kir );

         pcs.firePropertyChange("videoInverted", old_ivvideo, inverted);
         blit2D();
      }
   }


   public boolean isVideoInverted()
   {
      XpImageRenderAttributes kir = getImageRenderAttributes();
      return kir.isVideoInverted();
   }




   /**
    * Without a volume model both ends stay 0.0.
    */
   public double[] getRange()
   {
      double[] range = new double[2];

      J3DVolumeModel vol_model = (J3DVolumeModel)engine.getVolumeModel();

      if( vol_model != null )
      {
         // The range comes from the model's stored window. For instance initWW 400 and initWL 40
         // give [-160, 240].
         double min = vol_model.j_vol.initWL - (vol_model.j_vol.initWW * 0.5);
         double max = vol_model.j_vol.initWL + (vol_model.j_vol.initWW * 0.5);

         range[0] = min;
         range[1] = max;
      }

      return range;
   }
   
   
   public void removePropertyChangeListener(String s, PropertyChangeListener l) 
   {
      pcs.removePropertyChangeListener(s, l);
   }


}
