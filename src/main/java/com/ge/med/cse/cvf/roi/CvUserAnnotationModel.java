/*
 * Couples an image annotation's model to its text-box view: it styles the text area by selection
 * state, resizes it to its text, keeps the anchor inside the view while dragging, and removes
 * empty annotations when focus leaves. Static fields loaded from properties act as defaults shared
 * by every instance, and the instance setters change them for all annotations at once.
 * setUserAnnotationVc moves the key, focus and model mouse listeners from the old view to the new
 * one, so listener wiring always follows the current view. configUserAnnotation styles the text
 * area and, when unselected, sizes it through wrapToText and resizeTextArea. A nested creator
 * places a new annotation on each mouse press, stepping the anchor across the image in normalized
 * coordinates.
 */
package com.ge.med.cse.cvf.roi;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DefaultHandleFactory;
import com.ge.med.cse.cvf.util.HandleFactory;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpComponentCreator;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpUserAnnotationVc;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpAnnotationPolicy;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class CvUserAnnotationModel extends XpUserAnnotationModel{
	
	/**
	 * Shared unselected text color, parsed by CvUtils.getColor from the property with "white" as
	 * the default; both the constructor and clone apply it.
	 */
	public static Color unselectionTextColor = CvUtils.getColor(CvPropertiesManager.getProperty("cvf.userAnnotation.unselectionColor", "white"));
	/**
	 * The drag listener keeps the text anchor inside the view, and the mouse listener switches
	 * auto-resize off while a button is held; both are registered on the model in the constructor.
	 */
	private CvUserAnnotationModel.UaDragListener uaDragListenr = new CvUserAnnotationModel.UaDragListener();
	private CvUserAnnotationModel.UaMouseListener uaMouseListenr = new CvUserAnnotationModel.UaMouseListener();
	
	/**
	 * Each handle shape is built once, and getMoveHandleShape matches against these exact
	 * instances by identity, so a caller must pass one of these constants to choose a shape.
	 */
	public static Shape MOVEHANDLE_CROSSHAIR = new DefaultHandleFactory().getHandleShape(HandleFactory.HandleStyle.CROSSHAIR);
	public static Shape MOVEHANDLE_ANGLECROSSHAIR = new DefaultHandleFactory().getHandleShape(HandleFactory.HandleStyle.ANGLECROSSHAIR);
	public static Shape MOVEHANDLE_BOX = new DefaultHandleFactory().getHandleShape(HandleFactory.HandleStyle.BOX);
	public static Shape MOVEHANDLE_CONTAINMENT = new DefaultHandleFactory().getContainmentShape();
	/**
	 * Null until setUserAnnotationHandleShape is called; getMoveHandleShape treats null like BOX.
	 */
	public static Shape userAnnotationMoveHandleShape;

	/**
	 * When true, both factory paths resize a new text area to the minwidth/minheight properties;
	 * when false they configure auto-resize instead.
	 */
	public static boolean resizeTextAreaEnable = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.userAnnotation.defaultTextShown", "true"));
	/**
	 * Consulted only when resizeTextAreaEnable is false, to choose the auto-resize setting for a
	 * new annotation.
	 */
	public static boolean autoResizeEnable = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.userAnnotation.autoResize", "false"));	
	/**
	 * When false, configUserAnnotation gives the unselected text area a null border instead of the
	 * unselected border.
	 */
	public static boolean showUnSelectedBorder = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.userAnnotation.showUnselectedBorder", "true"));

	/**
	 * False until the user types or editUserAnnotation finds non-default text; while false, the
	 * first typed key clears the whole text area.
	 */
	private boolean edited = false;
	private boolean isDirty = false;
	private CvUserAnnotationModel.TextEditListener textEditListener = new CvUserAnnotationModel.TextEditListener();
	private CvUserAnnotationModel.UaFocusListener uaFocusListener = new CvUserAnnotationModel.UaFocusListener();
	/**
	 * Parent width and box width recorded on the first wrapToText call; they stay fixed and serve
	 * as the baseline for scaling the box on later calls.
	 */
	private  Integer defaultParentSize ;
	private  Integer defaultBoxWidth ;
	public CvUserAnnotationModel(String text, CPoint textAnchor, CPoint target)
	{
		super(text, textAnchor, target);
		this.addMouseMotionListener(this.uaDragListenr);
		this.addMouseListener(this.uaMouseListenr);
	    this.setUnselectedColor(unselectionTextColor);
	}

	/**
	 * Starts from an empty instance, copies state through copyObject, then sets the unselected
	 * color and the edited flag explicitly.
	 */
	public Object clone() {
		CvUserAnnotationModel uam = new CvUserAnnotationModel("", null, null);
		this.copyObject(uam);
		uam.setUnselectedColor(unselectionTextColor);
		uam.setTextEdited(isTextEdited());
		return uam;
	}

	protected void copyObject(Object o) {
		super.copyObject(o);
	}
	
	/**
	 * select/unselect text change handler
	 */
	public void setSelected(boolean selection) {
		super.setSelected(selection);
		if (!selection && getUserAnnotationVc() != null) {
			getUserAnnotationVc().getTextArea().select(-1, -1);
		} else if (selection && getUserAnnotationVc() != null) {
			getUserAnnotationVc().getTextArea().select(getText().length(), getText().length());
		}
	}

	public void setUserAnnotationVc(XpUserAnnotationVc new_uavc) {
		// Listeners are removed from the outgoing view before the superclass replaces it;
		// otherwise the old view would keep sending key, focus and mouse events to this model.
		if (getUserAnnotationVc() != null) {
			XpUserAnnotationVc vc = getUserAnnotationVc();
	        vc.getTextArea().removeKeyListener(textEditListener);
	        vc.removeFocusListener(uaFocusListener);
	        vc.getTextArea().removeFocusListener(uaFocusListener);
	        List mlsnrs = this.getMouseListeners();
	        if(mlsnrs != null) {
	        	for (int i=0;i<mlsnrs.size();i++)
	        		vc.removeMouseListener((MouseListener)mlsnrs.get(i));
	        }
		}
		super.setUserAnnotationVc(new_uavc);
		if (getUserAnnotationVc() != null) {
			XpUserAnnotationVc vc = getUserAnnotationVc();
			// Line wrap lets long text break inside the width that wrapToText sets.
			vc.getTextArea().setLineWrap(true);
	        vc.getTextArea().addKeyListener(textEditListener);
	        vc.addFocusListener(uaFocusListener);
	        vc.getTextArea().addFocusListener(uaFocusListener);
	        List mlsnrs = this.getMouseListeners();
	        if (mlsnrs != null) {
	        	for (int i=0;i<mlsnrs.size();i++)
	        		vc.addMouseListener((MouseListener)mlsnrs.get(i));
	        }
		}
	}

	/**
	 * Asks the annotation policy for a font sized to the enclosing medical image view. If only the
	 * size differs from the text area font, it derives that font at the new size, stores it with
	 * setFont and returns it; e.g. a 12pt text area under a policy size of 14 becomes 14pt.
	 * Otherwise, or when no view or image view is found, it uses the superclass font.
	 */
	public Font getFont() {
		XpUserAnnotationVc uavc = getUserAnnotationVc();
		if (uavc != null) {
			Component mivc = uavc.findParentByClass(uavc, XpMedicalImage2DVc.class);
			if (mivc != null) {
				XpAnnotationPolicy ap = XpAnnotationModel.getAnnotationPolicy();
				Font afont = ap.getAnnotationFont(mivc.getWidth(), mivc.getHeight());
				Font tfont = getUserAnnotationVc().getTextArea().getFont();
				if (afont.getSize() != tfont.getSize()) {
					Font newFont = tfont.deriveFont(afont.getSize2D());
					this.setFont(newFont);
					return newFont;
				}
			}
		}
		return super.getFont();
	}
	@Override
	public void configUserAnnotation() {
		XpUserAnnotationVc uavc;
		if ((uavc = getUserAnnotationVc()) == null) {
			return;
		}
		
		JTextArea textArea = uavc.getTextArea();
		if (isSelected()) {
			textArea.setCaretColor(getSelectedColor());
			textArea.setForeground(getSelectedColor());
			textArea.setBorder(getSelectedBorder());
			textArea.setEditable(true);
			textArea.setFocusable(true);
		} else {
			textArea.setEditable(false);
			textArea.setForeground(getUnselectedColor());
			if(isShowUnSelectedBorder())
				textArea.setBorder(getUnselectedBorder());
			else{
				// if isShowUnSelectedBorder is false, the border will be NULL
				textArea.setBorder(null);
			}
			textArea.setFocusable(false);
			wrapToText(textArea);
		}
	}
	// shrink the text area width to its longest line, scaled with the parent width
   private  void wrapToText(JTextArea textArea) {
        // Box width scales with the parent width against the first recorded sizes: with box 100
        // and parent 500, a parent of 1000 gives 200 and a parent of 250 gives 100 / (500 / 250) =
        // 50. The result is then set to the widest line, measured with the font metrics. It is at
        // least the widest single character and at most the scaled box width. Text wider than the
        // box is capped at the box width, for example 300 capped to 200. Empty text has one line
        // of width 0, so the width becomes 0. The height stays unchanged.
        int lineCount = textArea.getLineCount();
        int maxLineLen = 0;
        int boxWidth = (int)textArea.getSize().getWidth();		        
        int charWidths[] = textArea.getFontMetrics(textArea.getFont()).getWidths();
        if (defaultParentSize == null) 
        	defaultParentSize = (int)textArea.getParent().getSize().getWidth();
        if (defaultBoxWidth == null) 
        	defaultBoxWidth = (int)textArea.getSize().getWidth();
        boxWidth = defaultBoxWidth;
        
        if(textArea.getParent().getSize().getWidth() > defaultParentSize){
        	boxWidth = (int)((defaultBoxWidth * textArea.getParent().getSize().getWidth())/ defaultParentSize);
        } else if(textArea.getParent().getSize().getWidth() < defaultParentSize){
        	boxWidth = (int)((defaultBoxWidth /(defaultParentSize / (textArea.getParent().getSize().getWidth()))));
        }	
       	  
		int len = 0;
		for (int i = 0; i < lineCount; i++) {
			try {
	            String text = textArea.getText(textArea.getLineStartOffset(i), textArea.getLineEndOffset(i) - textArea.getLineStartOffset(i));		            
	            len = textArea.getFontMetrics(textArea.getFont()).stringWidth(text);
		            if (len > maxLineLen) {
		            	maxLineLen = len;
		            }
			} 
			catch (BadLocationException e) { e.printStackTrace(); }
		}
		// getWidths gives the widths of the font's first 256 characters; after sorting, the last
		// entry is the widest, and boxWidth is raised to that floor so one character always fits.
		Arrays.sort(charWidths);
		if(boxWidth <= charWidths[charWidths.length - 1]){
			  boxWidth = charWidths[charWidths.length - 1];
		}
		if(maxLineLen >= boxWidth){
			maxLineLen = boxWidth;
		}
		// A line that fails to read is reported and skipped, so the width then comes from the
		// remaining lines.
		resizeTextArea(maxLineLen, textArea.getSize().height);
   }
  
	
	/**
	 * Repaints at once, but requests focus later on the event thread so it runs after the current
	 * key event; the null check covers a view detached in between.
	 */
	public void keyPressed(KeyEvent e) {
		getUserAnnotationVc().repaint();
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if (getUserAnnotationVc() != null)
					getUserAnnotationVc().getTextArea().requestFocusInWindow();
			}
		});
	}
	
	/**
	 * setting the text box size based on width & height
	 */
	public void resizeTextArea(int width, int height){
		Dimension di = new Dimension(width, height);
		if (getUserAnnotationVc() != null) {
			JTextArea textArea = getUserAnnotationVc().getTextArea();
			if (textArea.getWidth() != width || textArea.getHeight() != height) {
				getUserAnnotationVc().getTextArea().setSize(di);
				getUserAnnotationVc().repaint();
			}
		}
		setWidth(width); 
		setHeight(height);
	}
	
	public void setTextEdited(boolean textEdited) {
		this.edited = textEdited;
	}
	
	private boolean isTextEdited() {
		return this.edited;
	}
	
	/**
	 * Keeps the text anchor inside the view during a drag. The bounds are checked in order left,
	 * right, top, bottom, and only the first violated bound is corrected in each event.
	 */
	class UaDragListener extends MouseMotionAdapter implements Serializable {
        public void mouseDragged(MouseEvent e) {
	        	CPoint textAnchor = getTextAnchor();
	        	// Coordinate system 3 is normalized, so x and y are held within 0.01 to 0.98; an x
	        	// of 0.995, for example, becomes 0.98.
	        	if (textAnchor.csystem == 3) {
	        		// The CPoint coordinates are given in the range [0, 1] in both dimensions
		        	if (textAnchor.x < .01) {
		        		setTextAnchor(new CPoint(.01, getTextAnchor().y, 0.0, (byte) 3));
		        	} else if (textAnchor.x > .98) {
		        		setTextAnchor(new CPoint(.98, getTextAnchor().y, 0.0, (byte) 3));
		        	} else if (textAnchor.y < .01) {
		        		setTextAnchor(new CPoint(getTextAnchor().x, .01, 0.0, (byte) 3));
		        	} else if (textAnchor.y > .98) {
		        		setTextAnchor(new CPoint(getTextAnchor().x, .98, 0.0, (byte) 3));
		        	}
	        	} else if (textAnchor.csystem == 5) {
	        		// Other anchors are clamped in display pixels: the anchor is mapped from
	        		// system 5 to display, held 2 pixels inside the view bounds, and mapped back;
	        		// e.g. with width 400, x 399 becomes 398.
	        		XpUserAnnotationVc vc = getUserAnnotationVc();
	        		CTransform voxToDisp = vc.getTransform((byte) 5, (byte) 1);
	        		CTransform dispToVox = vc.getTransform((byte) 1, (byte) 5);
	        		int w = vc.getBounds().width;
	        		int h = vc.getBounds().height;

	        		// The transform updates its argument in place, so a copy is used to leave the
	        		// model's own anchor untouched until setTextAnchor.
	        		CPoint display = new CPoint(textAnchor);
	        		CPoint vox = new CPoint();
	        		voxToDisp.transform(display);
	        		System.out.println(display.x + " __" + display.y);
	        		if (display.x < 2) {
	        			display.x = 2;
	        		} else if (display.x > (w - 2)) {
	        			display.x = w - 2;
	        		} else if (display.y < 2) {
	        			display.y = 2;
	        		} else if (display.y > (h - 2)) {
	        			display.y = h - 2;
	        		}
	        		vox.setPoint(display);
	        		dispToVox.transform(vox);
	        		setTextAnchor(vox);
	        	}
        }
	}
	class TextEditListener extends KeyAdapter implements Serializable {
		/**
		 * The first typed key clears the text, which replaces the default text, and marks the text
		 * edited. The event is not consumed, so Swing then inserts the typed character into the
		 * emptied area.
		 */
		public void keyTyped(KeyEvent e){
			JTextArea textarea = (JTextArea) e.getSource();			
			if (!isTextEdited()) {
				textarea.setText("");
				setTextEdited(true);
			}
			else
				((JTextArea)e.getSource()).setCaretPosition(textarea.getCaretPosition());
		}
		/**
		 * Returns silently for anything that is not a user annotation model, and removes the model
		 * only when its view sits inside a UserAnnoCapable container.
		 */
		private void deleteTheSelectable(Selectable s, Object source) {
			XpUserAnnotationModel uam = null;
			XpUserAnnotationVc uavc = null;
			try {
				uam = (XpUserAnnotationModel)s;
				uavc = uam.getUserAnnotationVc();
			} catch (ClassCastException exp) { return; }
			
			if (uavc != null) {
				UserAnnoCapable uac = (UserAnnoCapable)uavc.findParentByClass(uavc, UserAnnoCapable.class);
				if (uac != null) 
					uac.remove(uam);
			}
		}
	}

	class UaFocusListener implements FocusListener, Serializable {
		public void focusGained(FocusEvent e) { }
		/**
		 * Focus moving to another annotation view or text component is ignored. A selected,
		 * visible annotation takes the focus back. Otherwise an annotation whose text is null or
		 * only whitespace is removed from its container.
		 */
		public void focusLost(FocusEvent e) {
			if ((e.getOppositeComponent() instanceof XpUserAnnotationVc) 
				|| (e.getOppositeComponent() instanceof JTextComponent)) 
				return;
		
			// if the annotation is selected don't delete it, just refocus
			if (isSelected() && isVisible()) {
				e.getComponent().requestFocusInWindow();
			} else if ((getText() == null || getText().trim().length() == 0)
						&& getUserAnnotationVc() != null) {
				XpUserAnnotationVc uavc = getUserAnnotationVc();
				UserAnnoCapable uac = (UserAnnoCapable)uavc.findParentByClass(uavc, UserAnnoCapable.class);
				if (uac != null) 
					uac.remove(CvUserAnnotationModel.this);
			}
		}
	}

	public boolean isResizeTextAreaEnable() {
		return resizeTextAreaEnable;
	}

	/**
	 * The field is static, so this changes the setting for every annotation, not just this one.
	 */
	public void setResizeTextAreaEnable(boolean resizeTextAreaEnable) {
		CvUserAnnotationModel.resizeTextAreaEnable = resizeTextAreaEnable;
	}
	public boolean isAutoResizeEnable() {
		return autoResizeEnable;
	}

	/**
	 * Static as well: the new value applies to every annotation created after this call.
	 */
	public void setAutoResizeEnable(boolean autoResizeEnable) {
		CvUserAnnotationModel.autoResizeEnable = autoResizeEnable;
	}

	/**
	 * Works on the passed model's view: text that differs from the default, ignoring case, counts
	 * as already edited, so the first keystroke won't clear it. For example, default "Note" and
	 * view text "note" stay unedited. The view must be present.
	 */
	public void editUserAnnotation(String defaultText, CvUserAnnotationModel uam){
		if(!uam.getUserAnnotationVc().getText().equalsIgnoreCase(defaultText)){
			uam.setTextEdited(true);
		}
    }

	public boolean isShowUnSelectedBorder() {
		return showUnSelectedBorder;
	}

	/**
	 * Returns the move handle shape chosen with setUserAnnotationHandleShape, BOX by default
	 */
	public Shape getMoveHandleShape(int width, int height) {
		if(userAnnotationMoveHandleShape == MOVEHANDLE_CROSSHAIR){
			return MOVEHANDLE_CROSSHAIR;
		}else if(userAnnotationMoveHandleShape == MOVEHANDLE_ANGLECROSSHAIR){
			return MOVEHANDLE_ANGLECROSSHAIR;
		}else if(userAnnotationMoveHandleShape == MOVEHANDLE_CONTAINMENT){
			return MOVEHANDLE_CONTAINMENT;
		}
		else
			return MOVEHANDLE_BOX;
	}
	
	 /**
	 * Creates a user annotation with the configured default text, move handle shape and text area sizing.
	 */
	public static CvUserAnnotationModel getCVUserAnnotationModel(CPoint textAnchor, CPoint target) {
		// default text is read from the cvf.userAnnotation.defaultText property
        String defaultText = CvPropertiesManager.getProperty("cvf.userAnnotation.defaultText", "");
        // Move Handle Shape : CROSSHAIR, ANGLECROSSHAIR, BOX, CONTAINMENT
        setUserAnnotationHandleShape(MOVEHANDLE_BOX);
        // Creates CvFUserAnotationModel
		CvUserAnnotationModel uam = new CvUserAnnotationModel(defaultText, textAnchor, target);
		
        if((uam.getUserAnnotationVc()!=null) && uam.isResizeTextAreaEnable()){
        	int width = Integer.parseInt(CvPropertiesManager.getProperty("cvf.userAnnotation.resizeTextArea.minwidth", "60"));
        	int height = Integer.parseInt(CvPropertiesManager.getProperty("cvf.userAnnotation.resizeTextArea.minheight", "20"));
        	// resizing text width and height based on the properties
        	uam.resizeTextArea(width, height);
        } else if((uam.getUserAnnotationVc()!=null) && !uam.isResizeTextAreaEnable()) {
        		if(uam.isAutoResizeEnable()){
        			uam.setAutoResize(true);
        		} else{
        			uam.setAutoResize(false);
        		}
        	}
        return uam;
	}
	
	/**
	 * On each press the creator places one annotation, stacking new text boxes across the image in
	 * normalized coordinates.
	 */
	private static class CvUserAnnoCreator extends XpComponentCreator {
		/*
		 * X & Y Axis Normalized co-ordinate 
		 */
		public static double xAxis	= Double.parseDouble(CvPropertiesManager.getProperty("cvf.userAnnotation.xAxis", "0.2"));
	    public static double yAxis 	= Double.parseDouble(CvPropertiesManager.getProperty("cvf.userAnnotation.yAxis", "0.3"));
	   
		public void mousePressed(MouseEvent me) {
			XpVisualComponent jc = (XpVisualComponent)me.getSource();
			int x = me.getX();
			int y = me.getY();
			// A view without annotation support is ignored.
			UserAnnoCapable ua = (UserAnnoCapable)getComponentCapable(jc);
			if (ua != null) {
				CPoint img_pt = getImgPt(jc, x, y);
				// The image-space target point is truncated to whole pixels and placed in
				// coordinate system 0.
				int xx = (int)img_pt.x;
				int yy = (int)img_pt.y;
				
				/** This logic for getting TextAnchor co-ordinate, drawing TextBox in image for normalized co-ordinate system
				 */
				CPoint target = new CPoint(xx, yy, 0, (byte) 0);
				
				if (xAxis >= 0.8){xAxis = 0.3; yAxis += 0.2;}
				if (yAxis >= 0.8){yAxis = 0.35; yAxis = 0.35;}
	    	    CPoint textAnchor = new CPoint(xAxis, yAxis, 0.0, (byte) 3);
		        xAxis += 0.2;
		        
		        // default text is read from the cvf.userAnnotation.defaultText property
		        String defaultText = XpPropertiesManager.getProperty("cvf.userAnnotation.defaultText", "");
		        // Creates CvFUserAnotationModel
				CvUserAnnotationModel uam = new CvUserAnnotationModel(defaultText, textAnchor, target);
				// Normally the new view shows the default text, so the annotation stays unedited
				// and the first keystroke clears it.
				uam.editUserAnnotation(defaultText, uam);
		        
		        if((uam.getUserAnnotationVc()!=null) && uam.isResizeTextAreaEnable()){
		        	int width = Integer.parseInt(CvPropertiesManager.getProperty("cvf.userAnnotation.resizeTextArea.minwidth", "60"));
		        	int height = Integer.parseInt(CvPropertiesManager.getProperty("cvf.userAnnotation.resizeTextArea.minheight", "20"));
		        	// resizing text width and height based on the properties
		        	uam.resizeTextArea(width, height);
		        } else if((uam.getUserAnnotationVc()!=null) && !uam.isResizeTextAreaEnable()) {
		        		if(uam.isAutoResizeEnable()){
		        			uam.setAutoResize(true);
		        		} else{
		        			uam.setAutoResize(false);
		        		}
		        	}
		        uam.setShowTarget(true);
				// The annotation is only added to the container here, after its size has been
				// configured.
				ua.add(uam);

				if (uam.getUserAnnotationVc() != null) {
					// The window gets focus first and then the annotation view, so typing goes
					// straight into the new text box.
					SwingUtilities.getWindowAncestor(uam.getUserAnnotationVc()).requestFocusInWindow();					
					uam.getUserAnnotationVc().requestFocusInWindow();
				}

				// A creator that is not perpetual informs its listeners and detaches after
				// creating one annotation.
				if (!isPerpetual()) {
					notifyAdditionListeners(ua);
					notifyCreationListeners(ua);
					removeFromAll();
				}
			}
		} 
	}
	public static Shape getUserAnnotationHandleShape() {
		return userAnnotationMoveHandleShape;
	}
	
	/**
	 * Static: the new shape applies to every annotation, though each call to
	 * getCVUserAnnotationModel sets it back to BOX.
	 */
	public static void setUserAnnotationHandleShape(Shape userAnnotationHandleShape) {
		CvUserAnnotationModel.userAnnotationMoveHandleShape = userAnnotationHandleShape;
	}
	
	/**
	 * Auto-resize is off while a mouse button is held over the annotation, and it is switched on
	 * when the button is released, whatever value was set when the annotation was created.
	 */
	class UaMouseListener extends MouseAdapter implements Serializable {
		public void mousePressed(MouseEvent e) { 
			setAutoResize(false); // MouseButton Down the AutoResize is false 
		}
		public void mouseReleased(MouseEvent e) { 
			setAutoResize(true); // MouseButton Up the AutoResize is true
		}
	}
		
	static { XpAppContext.setShadowed(true); };

}
