/*
 * Wraps a Swing viewport component so it can be printed as a single page and described on film.
 * The constructor prepares the wrapped component: unless the port-size property is set it forces a
 * 512x512 size, and it clears selection on ROIs and user annotations, including those of each
 * sub-port of a composite. Setters then adjust the annotation level, large-font keys and bit
 * depth. print renders the component offscreen at a size that fits the page while keeping its
 * aspect ratio, always on the event dispatch thread. The static cloneViewport and copyObject build
 * a new viewport from an existing one, carrying over its scene, render attributes and replicable
 * overlay components.
 */
package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XpReferenceVpContentPane;
import com.ge.med.idc.Capable;
import com.ge.med.idc.DicomPrintable;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpComponentSave;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Printable wrapper around a port.
 * <li>Cloning
 * <li>RenderOffscreen for printing
 */
public class DicomPrintablePort implements DicomPrintable {
	/**
	 * Every method branches on this component's runtime type (XpViewport, XpCompositePort,
	 * XpSingularPort, FrameOwner and so on), so one wrapper serves both single and composite
	 * ports.
	 */
	protected JComponent vp = null;
	/**
	 * Created on the first print call and reused for later calls.
	 */
	private XpComponentSave cs = null;
	/**
	 * Set through setOriginalImagePath; when null or blank, getOriginalImagePath falls back to the
	 * frame's file path.
	 */
	private String imagePath = null;
	/**
	 * Used by print to pick the grey render type when isColorImage is false; 8 selects one code
	 * and any other value selects the other.
	 */
	private int _noOfBits = 8;
	/**
	 * Read once at class load; when false, the constructor resizes every wrapped viewport to
	 * 512x512, so print then works with a ratio of 1.
	 */
	protected static final boolean usePortSize = CvPropertiesManager.getBoolean("cvf.print.useportsize" , false);
	/**
	 * Also read once at class load; when true, isColorImage returns true without inspecting any
	 * image, so print always requests the colour render type.
	 */
	protected static boolean printRGB =CvPropertiesManager.getBoolean("cvf.print.rgb" , true);

	public DicomPrintablePort(JComponent comp) {
		this.vp = comp;
		// Components that are not viewports are stored unchanged, with no resize and no
		// deselection.
		if (vp instanceof XpViewport) {
			
			if (!usePortSize)
				vp.setSize(512, 512);
			// The composite's port count is rows times columns. Each sub-port also loses its
			// border and has its selection refreshed, so no selection highlight reaches the print.
			if (vp instanceof XpCompositePort) {
				int numPorts = (((XpCompositePort)vp).getRows())
				* (((XpCompositePort)vp).getCols());
				for (int i = 0; i < numPorts; i++) {
					XpFrameVisualizer port = ((XpCompositePort)vp).getPort(i);
					if (port instanceof ROICapable) {
						List rois = port.getRois();
						if (rois != null) {
							for (int j=0; j<rois.size(); j++) {
								Object ra = rois.get(j);
								// Only entries that implement Selectable and are currently
								// selected are changed; all other list entries are skipped.
								if ((ra instanceof Selectable)&&((Selectable)ra).isSelected())
									((Selectable)ra).setSelected(false);
							}
						}						
					}
					if (port instanceof UserAnnoCapable) {
						List uas = port.getUserAnnos();
						if (uas != null) {
							for (int j=0; j<uas.size(); j++) {
								Object ua = uas.get(j);
								if ((ua instanceof Selectable)&& ((Selectable)ua).isSelected())
								((Selectable)ua).setSelected(false);
							}
						}
					}
					port.setDrawBorder(false);
					port.refreshSelection();
				}					
			} else {
				// A single viewport gets the same ROI and user-annotation deselection, but its
				// border is left as it is.
				if (vp instanceof ROICapable) {
					List rois = ((ROICapable)vp).getRois();
					if (rois != null) {
						for (int i=0; i<rois.size(); i++) {
							Object ra = rois.get(i);
							if ((ra instanceof Selectable)&&((Selectable)ra).isSelected())
								((Selectable)ra).setSelected(false);
						}
					}					
				}
				if (vp instanceof UserAnnoCapable) {
					List uas = ((UserAnnoCapable)vp).getUserAnnos();
					if (uas != null) {
						for (int i=0; i<uas.size(); i++) {
							Object ua = uas.get(i);
							if ((ua instanceof Selectable)&& ((Selectable)ua).isSelected())
								((Selectable)ua).setSelected(false);
						}
					}						
				}
			}
		}		
	}
	
	/**
	 * Because finalize calls dispose, disposal also happens at garbage collection, and dispose can
	 * run twice if it was already called explicitly.
	 */
	protected void finalize() throws Throwable {
		this.dispose();
		super.finalize();		
	}
	
	/**
	 * Only viewports are disposed through CvUtils; other components are left alone.
	 */
	public void dispose() {
		if (vp instanceof XpViewport)
			CvUtils.dispose((XpViewport) vp);
	}
	public int getNoOfBits() {
		return _noOfBits;
	}
	
	public void setNoOfBits(int bits) {
		this._noOfBits = bits;
	}
	/**
	 * Builds a comma-terminated key list, so {3, 7} gives "3,7," and an empty array gives "". The
	 * list is passed as the LargeFontKeys property when the annotation generator is re-created
	 * with its existing class.
	 */
	public void setLargeFontAnnotation(int[] annotkey)
	{
		String st = "";
		StringBuffer stb = new StringBuffer(st);
		for(int i=0;i<annotkey.length;i++)
		{
			stb.append(annotkey[i]);	
			stb.append(",");
		}
		Properties prop = new Properties();
		st = stb.toString();
		stb= null;
		prop.setProperty("LargeFontKeys",st);
	// Only composite and singular ports receive the new generator; for any other component the key
	// string is built and then discarded.
	if(vp instanceof XpCompositePort)
	{
		XpAnnotationGenerator ag = ((XpCompositePort)vp).getAnnotationGenerator();
		((XpCompositePort)vp).setAnnotationGenerator(ag.getClass(),prop);		
	}
		else if (vp instanceof XpSingularPort)
	{
		XpAnnotationGenerator ag = ((XpSingularPort)vp).getAnnotationGenerator();
		((XpSingularPort)vp).setAnnotationGenerator(ag.getClass(),prop);		
	}
	}
	/**
	 * A null level makes the call do nothing. Any level other than "custom" is applied as a named
	 * level. "custom" instead applies the mask to the items chosen by the image type key, and only
	 * when the component is a FrameOwner.
	 */
	public void setFilmAnnotationItems(String annotLevel, int customAnnotMask) {
		if (annotLevel == null)
			return;
		if (vp instanceof AnnotCapable) {
			((AnnotCapable) vp).setAnnotationVisible(true);
			if (!"custom".equals(annotLevel)) {
				XPDisplayPrefsUtils.setAnnotLevel(((AnnotCapable) vp), annotLevel);
				this.vp.updateUI();
			} else {
				if (vp instanceof FrameOwner) {
					String imageType = CvUtils.getImageTypeKey((Capable) vp);
					XPDisplayPrefsUtils.setCustomAnnotItems(((AnnotCapable) vp), imageType, customAnnotMask);
					this.vp.updateUI();
				}
			}
			// Reference viewport panes nested in the medical image view carry their own
			// annotations. The same settings are therefore pushed down to them, directly for a
			// singular port and per sub-port for a composite.
			if(vp instanceof XpSingularPort) {
				XpMedicalImage2DVc mivc = ((XpSingularPort) vp).getMedicalImageVc();
				int comps = mivc.getComponentCount();
				for (int i=0; i<comps; i++) {
					Component c = mivc.getComponent(i);
					if (c instanceof XpReferenceVpContentPane) {
						setReferenceVpAnnotation((XpReferenceVpContentPane)c, annotLevel, customAnnotMask);
					}
				}
			} else if (vp instanceof XpCompositePort) {
				int numPorts = (((XpCompositePort)vp).getRows())
				* (((XpCompositePort)vp).getCols());
				for (int i = 0; i < numPorts; i++) {
					XpSingularPort port = ((XpCompositePort)vp).getPort(i);
					XpMedicalImage2DVc mivc = port.getMedicalImageVc();
					int comps = mivc.getComponentCount();
					for (int j=0; j<comps; j++) {
						Component c = mivc.getComponent(j);
						if (c instanceof XpReferenceVpContentPane) {
							setReferenceVpAnnotation((XpReferenceVpContentPane)c, annotLevel, customAnnotMask);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Applies the level to each direct child of the reference pane that is AnnotCapable, following
	 * the same named-level or custom rules as setFilmAnnotationItems but without calling updateUI.
	 */
	private void setReferenceVpAnnotation(XpReferenceVpContentPane rvpc, String annotLevel, int customAnnotMask) {
		Component[] cc = rvpc.getComponents();
		for (int j = 0; j < cc.length; j++) {
			if (cc[j] instanceof AnnotCapable) {
				((AnnotCapable) cc[j]).setAnnotationVisible(true);
				if (!"custom".equals(annotLevel)) {
					XPDisplayPrefsUtils.setAnnotLevel(((AnnotCapable) cc[j]), annotLevel);
				} else {
					if (cc[j] instanceof FrameOwner) {
						String imageType = CvUtils.getImageTypeKey((Capable) cc[j]);
						XPDisplayPrefsUtils.setCustomAnnotItems(((AnnotCapable) cc[j]), imageType, customAnnotMask);
					}
				}
			}
		}
	}

	/**
	 * Builds a label such as "MID+Ref,Ex: 5,Se: 2,Im: 10" and passes it to formatToESI. A
	 * composite reads its frame from sub-port 0. The method returns "NULL" when the component is
	 * not a FrameOwner or has no frame.
	 */
	public String getESIString() {
		if (vp instanceof FrameOwner) {
			StringBuffer esi = new StringBuffer("");
			XpMedicalDmImage image = null;
			if (vp instanceof XpCompositePort) {
				esi.append("MID");
				image = (XpMedicalDmImage) ((XpCompositePort) vp).getPort(0).getFrame();
			} else {
				image = (XpMedicalDmImage) ((FrameOwner) vp).getFrame();
			}
			// The reference flag only matches when the client property equals the string "true"; a
			// Boolean value does not match.
			Object o=vp.getClientProperty("reference_viewport");
			if(o !=null && "true".equals(o)) {
				if (esi.toString().length() > 0) {
				esi.append("+");
				}
				esi.append("Ref");
			}
			// The separating comma is added only after a prefix, so a plain single port starts
			// directly with "Ex: ".
			if (esi.toString().length() > 0) {
				esi.append(",");
			}
			
			if(image !=null){
				// Any missing value is written as "0".
				String exNo=(String)image.getDMImage().getValue(32, 16);
				esi.append("Ex: ").append(exNo== null ? "0" : exNo) ; 
				String seNo = (String)image.getDMImage().getValue(32, 17);
				esi.append(",Se: ").append(seNo== null ? "0" : seNo) ;
				String imNo = (String)image.getDMImage().getValue(32, 19);
				esi.append(",Im: ").append(imNo== null ? "0" : imNo) ;
								
				return formatToESI(esi.toString(),",");
			}
		}
		return "NULL";
	}
	
	/**
	 * Splits on delim, which String.split treats as a regular expression, and fits each piece into
	 * a 10-character column: shorter pieces are padded with spaces and longer ones are cut. The
	 * result is then padded to at least 40 characters. For "MID+Ref,Ex: 5,Se: 2,Im: 10" the four
	 * pieces give exactly 40. More than four pieces give a longer string, because nothing trims
	 * it.
	 */
	protected String formatToESI(String toFormat ,String delim) {
		StringBuffer toReturn = new StringBuffer();
		String SPACE = " ";
		String[] tofill = toFormat.split(delim);
		int i=0;
		for( i=0;i<tofill.length;i++) {
			int len = tofill[i].length();
			if(len <=10) {
				toReturn.append(tofill[i]);
				for(int j= len;j<10 ;j++) {
					toReturn.append(SPACE);
				}
			}
			else {
				toReturn.append(tofill[i].substring(0,10));
			}
		}
		int totalLen = toReturn.toString().length();
		for (int k = totalLen; k <40; k++) {
			toReturn.append(SPACE);
		}
		
		return toReturn.toString();
	}

	public void setOriginalImagePath(String imgPath){
		this.imagePath = imgPath;
		
	}
	public String getOriginalImagePath() {
		// A path made only of whitespace counts as unset.
		if (imagePath != null && imagePath.trim().length() != 0) {
			return imagePath;
		} else {
			if (vp instanceof FrameOwner) {
				XpMedicalDmImage image = (XpMedicalDmImage) ((FrameOwner) vp).getFrame();
				if(image !=null)
					return image.getDMImage().getFilePath();
			}
			
		}
		return null;
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Only page index 0 exists.
		if (pageIndex > 0) {
            return (NO_SUCH_PAGE);
        }	
		int w = (int) pageFormat.getImageableWidth();
		int h = (int) pageFormat.getImageableHeight ();
        int x = (int) pageFormat.getImageableX();
        int y = (int) pageFormat.getImageableY ();
		int vp_w = vp.getWidth();	
		int vp_h = vp.getHeight();
		
		// Example: a 512x512 port on a 500-wide, 700-high imageable area gives ratio 1, nw 700 and
		// nh 500. Since 700 is greater than 500, h becomes 500 and the image is drawn at 500x500.
		// On a 700-wide, 500-high area, nw is 500, so w becomes 500 and center_x becomes 100.
		double ratio = vp_w / (double) vp_h;
		
		// retain aspect ratio
		double nw = h * ratio;
		double nh = w / ratio;
		
		int center_x = 0;
		
		// When the width derived from the full height fits the page, the image is narrowed and
		// centred horizontally. Otherwise it keeps the full width, its height shrinks, and it
		// stays at the top edge.
		if(nw <= w) {	
		center_x = (int) ((w - nw) * 0.5);
			w = (int) nw;
		} else {
			h = (int) nh;
		}
		if (cs == null) {
			cs = new XpComponentSave();
			
		}
		
		// These are final copies because the anonymous Runnable below captures them.
		final Graphics2D g2 = (Graphics2D) graphics;
		final int ww = w;
		final int hh = h;
		final int xx = x+center_x;
		final int yy = y;
		// image type code passed to renderOffscreen: colour, 8-bit grey or other grey
		final int type = (this.isColorImage()? 4 : (( this._noOfBits==8)? 
				2 : 1));
		// Offscreen rendering touches Swing components, so it runs on the event dispatch thread:
		// directly when print is already there, otherwise through invokeAndWait, which blocks
		// until drawing finishes. An interrupt or an exception from the runnable is dropped, and
		// PAGE_EXISTS is still returned.
		if (SwingUtilities.isEventDispatchThread()) {
			BufferedImage bi = cs.renderOffscreen(vp, ww, hh, type);
			g2.translate(xx, yy);
			g2.drawImage(bi, 0, 0, null);
		}
		else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								BufferedImage bi = cs.renderOffscreen(vp, ww, hh, type);
								g2.translate(xx, yy);
								g2.drawImage(bi, 0, 0, null);
							}
						});
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
			}

		}
		return (PAGE_EXISTS);

	}
	/**
	 * Returns null for a null port, or for an image viewport with no scene at its current frame. A
	 * portindex of -1 copies the whole composite, and any other index copies only that sub-port.
	 * When cvf.print.renderer is set, newly built viewports use that renderer.
	 */
	public static XpViewport cloneViewport(XpViewport port,int portindex) {
		XpViewport comp = null;
		if (port == null)
			return null;

		String renderer = CvPropertiesManager.getProperty("cvf.print.renderer");
		
		if (port instanceof XpCompositePort)
		{
			XpCompositePort cp = (XpCompositePort) port;
			// A single sub-port is cloned, and only the children of its medical image view are
			// copied, because mivconly is true.
			if(portindex !=-1) {
				XpFrameVisualizer fv = cp.getPort(portindex);
				if(fv !=null) {
					comp = (XpViewport)fv.clone();
					copyObject(fv,(XpSingularPort)comp,true);
				}
			}
			else {
			int rows = cp.getRows();
			int cols = cp.getCols();
			int numports = rows * cols;
			XpMultiImageViewport mivp = null;
			if (renderer != null) {
				mivp = new XpMultiImageViewport(renderer);
			}
			else {
				mivp = new XpMultiImageViewport();
			}
			mivp.setRowCol(rows, cols);
			for (int i = 0; i < numports; i++) {
				XpFrameVisualizer fv = mivp.getPort(i);
				XpFrameVisualizer sfv = cp.getPort(i);
				XpImageScene scene = sfv.getScene();
				// A sub-port without a scene ends the copy early, returning the multi-image
				// viewport with only the ports filled so far.
				if(scene== null)
					return mivp;
				// The first image goes through setImages to start the image list; later images are
				// added at their port index.
				if (i == 0) {
					mivp.setImages(new XpMedicalImage[]{(XpMedicalImage) scene.getFrame()});
				}
				else {
					mivp.addImage((XpMedicalImage) scene.getFrame(),i);
				}
				
				// copy the render attributes, rois and user annotation models into the new scene.
				XpImageScene newscene = fv.getScene();
				// The copied attributes only take effect after the view component refreshes them.
				newscene.setImageRenderAttributes(scene.getImageRenderAttributes());
				fv.getMedicalImageVc().refreshImageRenderAttributes();
				List rl = scene.getRois();
				for (int j=0; j<rl.size(); j++) {
					RoiActor ra = (RoiActor)rl.get(j);
					// ROIs are copied only when they are Replicable, and a null clone is skipped.
					// User annotation models are all cloned without that check.
					if (ra instanceof Replicable) {
						Replicable sr = (Replicable)ra;
						RoiActor newra = (RoiActor) sr.clone();
						if (newra != null)
							newscene.add(newra);
					}
				}
				List ual = scene.getUserAnnos();
				for (int j=0; j<ual.size(); j++) {
					XpUserAnnotationModel uam = (XpUserAnnotationModel) ual.get(j);
					XpUserAnnotationModel newuam = (XpUserAnnotationModel) uam.clone();
					newscene.add(newuam);
				}
				fv.syncScene();
				
				// Copies the visible replicable children of both view containers, and enables
				// scaling on copied reference panes.
				copyObject(sfv,fv,false,true);
				
			}
			comp = mivp;
			}
		}
		else if (port instanceof XpImageViewport) {
			XpImageViewport p = (XpImageViewport) port;
			if (p.getScene(p.getFrameIndex()) == null) {
				return null;
			} else {
				XpFrameVisualizer fv = null;
				if (renderer != null) {
					fv = new XpFrameVisualizer(renderer);
				} else {
					fv = new XpFrameVisualizer();
				}
				// The scene at the current frame index is cloned and attached together with the
				// source's DICOM source. copyObject with mivconly false also copies the inner
				// image view's children.
				XpImageScene scn = p.getScene(p.getFrameIndex());
				Object scene = null;
				if(scn !=null) {
					scene = scn.clone();				
					fv.setFrameScene((XpImageScene) scene,p
						.getMedicalImageVc().getDicomSource());
					copyObject(p,fv,false);
				}
				comp = fv;
			}
		}
		else if (port instanceof XpFrameVisualizer)
		{
			// With a renderer, a new visualizer receives a clone of the scene; without one, the
			// port itself is cloned. In both cases the medical image view's replicable children
			// are copied afterwards.
			if (renderer != null) {
				comp = new XpFrameVisualizer(renderer);
				XpFrameVisualizer sp = (XpFrameVisualizer) port;
				XpImageScene scn = sp.getScene();
				if (scn != null) {
					((XpFrameVisualizer) comp).setFrameScene((XpImageScene) scn.clone(),
							sp.getMedicalImageVc().getDicomSource());
				}
			}
			else {
				comp = (XpViewport)port.clone();
			}
			copyObject((XpFrameVisualizer)port,(XpSingularPort)comp,true);
			
		}
		else
		{
			comp = (XpViewport)port.clone();
		}

		return comp;
	}
	
	/**
	 * Same as the four-argument form with reference-pane scaling off.
	 */
	public static void copyObject(XpSingularPort source, XpSingularPort out,boolean mivconly) {
		copyObject(source,out,mivconly,false);
	}
	/**
	 * Copies each visible Replicable child of the source into out, skipping null clones. When
	 * mivconly is false, the inner image view's children are appended first. Children of the
	 * medical image view are inserted at the index the original holds in the source. Copied
	 * reference panes get scaling set from scaleRefViewport.
	 */
	public static void copyObject(XpSingularPort source, XpSingularPort out,boolean mivconly,boolean scaleRefViewport) {
		XpSingularPort iv = out;
		if(!mivconly) {
		XpImage2DVc ivc = source.getMedicalImageVc().getImageVc();
		int childCount = ivc.getComponentCount();
		for(int i=0;i<childCount ;i++) {
			Component c =ivc.getComponent(i);
			if(c.isVisible()) {
				if(c instanceof Replicable) {
				Replicable rep = (Replicable) c;
				Component newcomponent = (Component) rep.clone();
				if( newcomponent !=null) {
					iv.getMedicalImageVc().getImageVc().add(newcomponent);
				}
				}
			}
			
		}
		}
		XpMedicalImage2DVc mivc = source.getMedicalImageVc();
		int comps = mivc.getComponentCount();
		for(int i=0;i<comps ;i++) {
			Component c =mivc.getComponent(i);
			if(c.isVisible()) {
				if(c instanceof Replicable) {
				Replicable rep = (Replicable) c;
				Component newcomponent = (Component) rep.clone();
				if( newcomponent !=null) {
					iv.getMedicalImageVc().add(newcomponent,i);
					if(newcomponent instanceof XpReferenceVpContentPane) {
						((XpReferenceVpContentPane)newcomponent).setScaling(scaleRefViewport);
					}
				}
				}
			}
		}
		
	}
	
	
	/**
	 * Returns true as soon as any composite sub-port holds a colour image. For other components it
	 * checks whether the colour model has more than one component.
	 */
	public boolean isColorImage() {
		if (DicomPrintablePort.printRGB)
			return true;
		boolean iscolor=false;
		if(vp instanceof XpCompositePort) {
			XpCompositePort cport = (XpCompositePort)vp;
			int tports =cport.getNumPorts();
			for(int i=0;i<tports;i++) {				
				iscolor = isColorImg(cport.getPort(i));
				if(iscolor)
					break;
			}				
		}
		else if (vp instanceof XpSingularPort) {
			iscolor = isColorImg((XpSingularPort) vp);
		} else {
			if (vp instanceof Component) {
				if (vp.getColorModel().getComponentSize().length > 1)
					iscolor = true;
			}

		}
		return iscolor;
	}

	/**
	 * A frame counts as colour when its pixel data has more than one channel, or when a
	 * single-channel frame has a colour map or a colour overlay. No frame, or no render
	 * attributes, gives false.
	 */
	private boolean isColorImg(XpSingularPort vp) {
		XpImage img = vp.getFrame();
		if (img == null)
			return false;
		RenderedImage rimg = img.getPixelData();
		int[] cc = rimg.getColorModel().getComponentSize();
		XpImageRenderAttributes ira = vp.getImageRenderAttributes();
		if (ira == null)
			return false;
		int nChannels=cc.length;
		if (nChannels == 1) {
			if (ira.getColormap() == null &&ira.getColorOverlay() == null  )
				return false;
		}
		return true;
	}
}
