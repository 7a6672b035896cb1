package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.capable.FrameOwner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.MouseInputListener;
import javax.swing.text.Caret;

/**
 * Textual User Annotation (Display component)
 */
public class XpUserAnnotationVc extends XpVisualComponent implements    MouseInputListener, XpSelectableOwner
{
  // caret placement policies
  public static final int CARET_POLICY_LASTPOS = 800;
  public static final int CARET_POLICY_AT_END  = 801;
  
  // border used for the user annotation in shadow/gray scale mode
  private static Border blackBorder = BorderFactory.createLineBorder(Color.black);
  private static final Cursor PRESELECT_CURSOR = new Cursor(Cursor.HAND_CURSOR);
  
  private static final int    INSIDE_NONE   = 0;
  private static final int    INSIDE_MOVE   = 1;
  private static final int    INSIDE_TARGET = 2;
  private static final int    INSIDE_RESIZE = 3;
  private static final int    INSIDE_LINE   = 4;
  
  // size of the pointer target handle
  private static int TARGET_WIDTH  = 10;
  private static int TARGET_HEIGHT = 10;
  
  // id of text annotation used to generate text annotation name
  private static int uavc_id = 1000;
  
  // circular shape used for target pointer
  private static Shape CIRCLE_SHAPE = null;
  private static Rectangle2D resizeRect = null;

  // color to use for rendering move/resize/pointer handles
  private static Color handleColor = Color.red;
  
  // minimum size for text area used to generate line wraps
  private static Dimension minSize = new Dimension(10,18);
  
  // set caret at last position in text area
  private static int caretPolicy = CARET_POLICY_LASTPOS;

  // highlight setting, as determined by property "jami.userannot.highlighting"
  private static boolean dohighlight = true;
  
  // default font for this vc
  private Font defaultFont = null;
  
  /**
   * text area
   */
  private UAnnoTextArea _textArea = new UAnnoTextArea(" ");
  
  /**
   * Layout manager into which the inner children components are placed
   */
  private UserAnnotationLayout _ual = null;
  
  /**
   * associated user annotation model containing all necessary information
   */
  private XpUserAnnotationModel _uam = null;
  
  // temporary working points
  private CPoint tmpPoint1  = new CPoint();
  private CPoint tmpPoint2  = new CPoint();
  private CPoint dispAnchorPt = new CPoint((byte) 1);
  private CPoint dispTargetPt = new CPoint((byte) 1);
  private CPoint dispMidAnchorPt= new CPoint((byte) 1);
  private CPoint _dragV = new CPoint();
  private CPoint _cp0 = new CPoint();
  private CPoint _cp1 = new CPoint();
  private CPoint imgTarget = new CPoint((byte) 0);
  
  // marks the current drag operation
  private int _insideCode = INSIDE_NONE;
  private int dragCode = INSIDE_NONE;
  
  // used in conjunction with the cursor
  private Point pMouse = null;
  private Point initMouse = null;
  private Dimension initTxtBoxDim = new Dimension();
  private Point tbPoint = new Point(0,0);
  
  // used if caret policy changed
  private Caret caret = null;
  private int caretPosition = 0;
  
  // used to re-establish view after a modifying operation
  private boolean editMute = false;
  
  // default pointer shape and at
  private Shape pointerShape = CIRCLE_SHAPE;
  private AffineTransform at = new AffineTransform();
  
  // selectable list
  private Selectable[] sel = new Selectable[1];
  
  // arrow for annotation line
  private static final Point2D ARROW_TIP1 = new Point2D.Double(4.0,5.0);
  private static final Point2D ARROW_TIP2 = new Point2D.Double(-4.0,5.0);
  private Point2D tempPt1  = new Point2D.Double();
  
  private CPoint[] domainPointsInDisplay = new CPoint[4];
  private Rectangle2D domain = null;
  
  static {
    String highlight = XpPropertiesManager.getProperty("jami.userannot.highlighting");
    if (highlight != null && highlight.toUpperCase().equals("FALSE")) dohighlight = false;
    
    String dims = XpPropertiesManager.getProperty("jami.userannot.target.dimensions");
    if (dims != null) {
      int[] idims = XpPropertiesManager.parseIntList(dims,", ");
      // Fewer than two integers leave the 10x10 default unchanged.
      if ((idims != null) && (idims.length >= 2)) {
        TARGET_WIDTH = idims[0];
        TARGET_HEIGHT = idims[1];
      }
    }

    CIRCLE_SHAPE = new Ellipse2D.Double(0,0,TARGET_WIDTH,TARGET_HEIGHT);
    resizeRect = new Rectangle2D.Double(0,0,TARGET_WIDTH+2,TARGET_HEIGHT+2);
  }

  /*****************************************************************************************
   * Inner text area 
   *****************************************************************************************/
  private class UAnnoTextArea extends JTextArea {
    boolean doit = false;
    boolean shadow = false;
    
    public UAnnoTextArea(String t) { super(t); }
    public boolean isOpaque() { return false; }

    public void setShadowed(boolean shadow) { this.shadow = shadow; }
    public Color getForeground() { 
      if (shadow) return Color.black;
      else        return super.getForeground();
    }
    
    public Border getBorder() {
      Border b = super.getBorder();
      if (shadow && _uam.isShowBorder() && (b != null)) return blackBorder;
      else return b;
    }
    
    public int getRowHeight()
    {
      return (super.getRowHeight());
    }    
  };
  
  /**
   * Creates a new XpUserAnnotationVc.
   */
  public XpUserAnnotationVc(XpUserAnnotationModel uam) {
    // The name counter is static and is not synchronized.
    setName("XpUserAnnotationVc_"+(uavc_id++));
    
    defaultFont = _textArea.getFont();
    
    _textArea.setMinimumSize(minSize);
    _textArea.addMouseListener(this);
    if (!dohighlight) _textArea.setHighlighter(null);
    _textArea.setCaretColor(uam.getSelectedColor());
    _textArea.setForeground(uam.getSelectedColor());
    _textArea.setBackground(new Color(0,0,0,0));
    _textArea.setBorder(uam.getSelectedBorder());
    _textArea.setEditable(true);
    _textArea.setWrapStyleWord(true);
   
    for (int i=0;i<4;i++) domainPointsInDisplay[i] = new CPoint((byte) 1);
    
    setUserAnnotationModel(uam);
    _ual = new UserAnnotationLayout();
    setLayout(_ual);
    add(_textArea);
    _textArea.setOpaque(false);
    addMouseListener(this);
    addMouseMotionListener(this);
  }
  
  /**
   * remove model listeners from text area and visual component
   */
  private void removeListeners(XpUserAnnotationModel uam) {
    List ml = uam.getMouseListeners();
    List mml = uam.getMouseMotionListeners();
    List kl = uam.getKeyListeners();
    List fl = uam.getFocusListeners();
    
    for (int i=0;i<ml.size();i++) { 
      MouseListener l = (MouseListener) ml.get(i); 
      removeMouseListener(l);
      _textArea.removeMouseListener(l);
    }
    for (int i=0;i<mml.size();i++) { 
      MouseMotionListener l = (MouseMotionListener) mml.get(i); 
      removeMouseMotionListener(l); 
      _textArea.removeMouseMotionListener(l);
    }
    for (int i=0;i<kl.size();i++) { 
      KeyListener l = (KeyListener) kl.get(i); 
      removeKeyListener(l); 
      _textArea.removeKeyListener(l);
    }
    for (int i=0;i<fl.size();i++) { 
      FocusListener l = (FocusListener) fl.get(i); 
      removeFocusListener(l); 
      _textArea.removeFocusListener(l);
    }
  }
  
  /**
   * add model listeners to text area and visual component
   */
  private void addListeners(XpUserAnnotationModel uam) {
    List ml = uam.getMouseListeners();
    List mml = uam.getMouseMotionListeners();
    List kl = uam.getKeyListeners();
    List fl = uam.getFocusListeners();

    for (int i=0;i<ml.size();i++) { 
      MouseListener l = (MouseListener) ml.get(i); 
      addMouseListener(l);
      _textArea.addMouseListener(l);
    }
    for (int i=0;i<mml.size();i++) { 
      MouseMotionListener l = (MouseMotionListener) mml.get(i); 
      addMouseMotionListener(l); 
      _textArea.addMouseMotionListener(l);
    }
    for (int i=0;i<kl.size();i++) { 
      KeyListener l = (KeyListener) kl.get(i); 
      addKeyListener(l); 
      _textArea.addKeyListener(l);
    }
    for (int i=0;i<fl.size();i++) {
      FocusListener l = (FocusListener) fl.get(i); 
      addFocusListener(l); 
      _textArea.addFocusListener(l);
    }
  }
  
  /**
   * Sets the user annotation model of this pair of visual/model components
   * @param uam User annotation model
   */
  public void setUserAnnotationModel(XpUserAnnotationModel uam) {
    // Setting the same model again refreshes the text only when line wrap is off, then
    // re-registers this component with the model.
    if (uam == _uam) { 
      if (!_textArea.getLineWrap()) updateText(uam);
      _uam.setUserAnnotationVc(this);
      return;
    }
  
    // save previous user annotation model, if not null
    if (_uam != null) {
      Dimension d = _textArea.getSize();
      _uam.setHeight(d.getHeight());
      _uam.setWidth(d.getWidth());
      _uam.setText(_textArea.getText());
    }
    
    // remove previous listeners and disassociate vc-model 
    if (_uam != null) {
      removeListeners(_uam);
      _uam.setUserAnnotationVc(null);
    }
    
    // reconfigure components with newly provided model
    _uam = uam;
    addListeners(_uam);
    _uam.setUserAnnotationVc(this);
    _textArea.setText(uam.getText());
    _textArea.setLocation(0,0); // reset to reference corner

    // reset font that will be used
    _textArea.setFont(defaultFont);

    double w = _uam.getWidth();
    double h = _uam.getHeight();
    resizeTextArea(w, h);
  }
  
  /**
   * Updates the text area content when immutables are identical
   * necessary to allow setting text once word wrapping is turned off
   */
  protected void updateText(XpUserAnnotationModel uam) {
    if (uam == null) return;
    _textArea.setText(uam.getText());
    _textArea.setLocation(0,0); // reset to reference corner
    // reset font that will be used
    _textArea.setFont(defaultFont);
    double w = _uam.getWidth();
    double h = _uam.getHeight();
    resizeTextArea(w, h);
  }
  
  /**
   * Gets reference to text area
   */
  public JTextArea getTextArea() { return _textArea; }
    
  /**
   * Returns the row height
   */
  public int getTextAreaRowHeight() { return _textArea.getRowHeight(); }
  
  /**
   * Returns user annotation model
   * @return User annotation model
   */
  public XpUserAnnotationModel getUserAnnotationModel() { return _uam; }
  
  /**
   * Update the size of the text area frame used to display the user-supplied text
   * 
   * @param d New size of the text area frame used to display the user-supplied text
   */
  private void resizeTextArea(Dimension d) {
    _textArea.setSize(d);
  }
  
  /**
   * Update the size of the text area frame
   * @param w new width
   * @param h new height
   */
  private void resizeTextArea(double w, double h) {
    Dimension d = new Dimension((int)w, (int)h);
    resizeTextArea(d);
  }
  
  /**
   * Draws the line between the anchor and the target points
   * 
   * @param g graphics context
   * @param x0 x-ordinate of middle of bottom edge of text area frame (in disp. coordinates)
   * @param y0 y-ordinate of middle of bottom edge of text area frame (in disp. coordinates)
   * @param x1 x-ordinate target point (in disp. coordinates)
   * @param y1 y-ordinate target point (in disp. coordinates)
   */
  private void line(Graphics2D g, int x0, int y0, int x1, int y1) {
    int offX = TARGET_WIDTH/2;
    int offY = TARGET_HEIGHT/2;
    
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    // draw a black shadow
    g.setColor(Color.black);
    g.drawLine(x0+1, y0, x1+1, y1);
    g.drawLine(x0, y0+1, x1, y1+1);
    
    if (_uam.isSelected()) g.setColor(_uam.getSelectedColor());
    else                   g.setColor(_uam.getUnselectedColor());
    // Gray-scale mode overrides the selection colour, so lines are always white there.
    if (_uam.isGrayScaleMode()) g.setColor(Color.WHITE);
    g.drawLine(x0, y0, x1, y1);
    if (_uam.getPointerShape() == 0) {
      double tx = x1 - offX;
      double ty = y1 - offY;
      g.translate(tx, ty);
      g.fill(CIRCLE_SHAPE);
      g.translate(-tx, -ty);
    }
    else {
      // atan2 is given (dx, dy), so theta is measured from the y axis, and the tips are rotated by
      // -theta so the arrowhead points along the line.
      double theta = Math.atan2(x1-x0, y1-y0);
      Color c = g.getColor();
      // The arrowhead is drawn twice: first in black offset by (1,1) as a shadow, then in the
      // saved line colour at the true position.
      g.translate(1,1);
      g.setColor(Color.BLACK);
      
      at.setToIdentity();
      at.rotate(-theta);
      at.transform(ARROW_TIP1,tempPt1);
      g.drawLine(x1, y1, (int) (x1 - tempPt1.getX()), (int) (y1 - tempPt1.getY()));
      at.transform(ARROW_TIP2,tempPt1);
      g.drawLine(x1, y1, (int) (x1 - tempPt1.getX()), (int) (y1 - tempPt1.getY()));
      
      g.translate(-1,-1);
      g.setColor(c);
      at.setToIdentity();
      at.rotate(-theta);
      at.transform(ARROW_TIP1,tempPt1);
      g.drawLine(x1, y1, (int) (x1 - tempPt1.getX()), (int) (y1 - tempPt1.getY()));
      at.transform(ARROW_TIP2,tempPt1);
      g.drawLine(x1, y1, (int) (x1 - tempPt1.getX()), (int) (y1 - tempPt1.getY()));      
    }
  }
  
  
  /**
   * Paints children components. This method will paint the arrows, handles...
   */
  public final void paintChildren(Graphics g) {
    Font cfont = _textArea.getFont();
    Font uamFont = _uam.getFont();
    if (uamFont != null) {
      if (cfont != uamFont) 
        _textArea.setFont(uamFont);
    }
    // tricky part to mute the fact that the text area will not be redrawn unless
    // it has to be
    if (_uam.isSelected()) {
      // editMute records that the caret was saved while unselected; on the first paint after
      // reselection the caret and editability are restored once, and then the flag is cleared.
      if (editMute) {
        // config text area to user setting. Reestablish caret
        boolean textEditState = _uam.isTextEditable();
        _textArea.setEditable(textEditState);
        if (caret != null) {
          _textArea.setCaret(caret);
          // A saved position past the current text length is skipped, because setCaretPosition
          // would reject it once the text is shorter than before.
          if ((caretPosition >= 0) && (caretPosition <= _textArea.getText().length())) {
            if (caretPolicy == CARET_POLICY_LASTPOS)
              _textArea.setCaretPosition(caretPosition);
            else
              _textArea.setCaretPosition(_textArea.getText().length());
          }
        }
        editMute = false;
      }
      _uam.configUserAnnotation();
    }
    else {
      // The caret is saved only on the first unselected paint, so later paints do not overwrite
      // the position stored at deselection.
      if (!editMute) {
        // remember the caret and its position to restore them on reselection
        caret = _textArea.getCaret();
        caretPosition = _textArea.getCaretPosition();
        editMute = true;
      }
      _uam.configUserAnnotation();  
    }
    
    // if the application is in shadowed mode, make a conscious effort to paint the
    // text area here, but shadowed!
    if (XpAppContext.isShadowed() || _uam.isGrayScaleMode()) {
      // render the text a second time in black...
      _textArea.setShadowed(true);
      g.translate(1,1);
      super.paintChildren(g);
      g.translate(-1,-1);
      _textArea.setShadowed(false);
      
    }
    super.paintChildren(g);
  }
   
  /**
   * paints the user annotation, the following paint order is used:
   * 1. anchor point border line
   * 2. the resize rectangle on the lower right of the text area
   * 3. the anchor point target disc
   * 4. the arrow line
   * 5. the text
   */
  public final void paintComponent(Graphics g) {
    CPoint anchorPt = _uam.getTextAnchor();
    CTransform t = getTransform(anchorPt.csystem, (byte) 1);
    
    if (t != null) {
      int offX = TARGET_WIDTH/2;
      int offY = TARGET_HEIGHT/2;
  
      boolean selected = _uam.isSelected();
      Graphics2D g2 = (Graphics2D) g;
  
      // translate anchor point to display cs
      t.transform(anchorPt, dispAnchorPt);
      
      // compute center of edges of text area (related to display coordinates)
      int w = _textArea.getWidth();
      int hw = w/2;
      int h = _textArea.getHeight();
      int hh = h/2;
      
      // have text area draw wordy. If frame too small, colunnating will occur.
      _textArea.setMinimumSize(minSize);
            
      // draw the anchor point target disc around the placement of the text area
      // if selection state indicates that this text annotation is selected
      if (selected) {
        g2.setColor(handleColor);
        Shape moveShape = _uam.getMoveHandleShape(TARGET_WIDTH, TARGET_HEIGHT);
        // place anchor point at middle of disc
        double tx = dispAnchorPt.x - offX;
        double ty = dispAnchorPt.y - offY;
        g2.translate(tx, ty);
        if (_uam.isMoveHandleFilled()) g2.fill(moveShape);
        else                           g2.draw(moveShape);
        g2.translate(-tx, -ty);
        
        // draw the resize handle
        if (_uam.isResize()) {
          Shape resizeShape = _uam.getResizeHandleShape(TARGET_WIDTH, TARGET_HEIGHT);
          g2.translate(tx + w, ty + h);
          if (_uam.isResizeHandleFilled()) g2.fill(resizeShape);
          else                             g2.draw(resizeShape);
          g2.translate(-(tx + w), -(ty + h));
        }   
      }
      
      // translate the image target point to display coordinates
      CTransform t2 = getTransform(_uam.getTarget().csystem,(byte) 1);
      if (t2 != null) {
        imgTarget.setPoint(_uam.getTarget());
        t2.transform(imgTarget, dispTargetPt);
      }
      
      // see whether the target point happens to be covered by the textref
      boolean inTextBox = validateTargetMovement(dispTargetPt);
      
      // to draw the arrow line between the target point and one of the middles of the 
      // south, north, west or east edge of the text area, find the shortest segment between these
      // points and the image point in question 
      dispMidAnchorPt.setLocation(dispAnchorPt.x + hw, dispAnchorPt.y + h,0.0); 
      if (_uam.isShowTarget() && !inTextBox) {
        double mindist = dispMidAnchorPt.sqDistance(dispTargetPt);
        
        // try midnorth
        tmpPoint2.setLocation(dispAnchorPt.x + hw, dispAnchorPt.y,0.0); 
        double dist = tmpPoint2.sqDistance(dispTargetPt);
        if (dist < mindist) {
          mindist = dist;
          dispMidAnchorPt.setLocation(tmpPoint2.x, tmpPoint2.y, tmpPoint2.z);
        }
        
        // try midwest
        tmpPoint2.setLocation(dispAnchorPt.x, dispAnchorPt.y + hh,0.0); 
        dist = tmpPoint2.sqDistance(dispTargetPt);
        if (dist < mindist) {
          mindist = dist;
          dispMidAnchorPt.setLocation(tmpPoint2.x, tmpPoint2.y, tmpPoint2.z);
        }
        
        // try mideast
        tmpPoint2.setLocation(dispAnchorPt.x + w, dispAnchorPt.y + hh,0.0); 
        dist = tmpPoint2.sqDistance(dispTargetPt);
        if (dist < mindist) {
          mindist = dist;
          dispMidAnchorPt.setLocation(tmpPoint2.x, tmpPoint2.y, tmpPoint2.z);
        }
        
        line(g2, (int) dispMidAnchorPt.x, (int) dispMidAnchorPt.y, (int) dispTargetPt.x, (int) dispTargetPt.y);
      }
      
      // text box needs to be moved as well
      _textArea.getLocation(tbPoint);
      // The text box is moved only when the anchor's display position has changed, so repeated
      // paints do not cause needless relocations.
      int tbx = (int) dispAnchorPt.x; 
      int tby = (int) dispAnchorPt.y;
  
      if (tbPoint.x != tbx || tbPoint.y != tby) {
        _textArea.setLocation(tbx, tby);
      }
      
      // The model text is overwritten with the text area contents on every paint, which keeps
      // typed edits in the model.
      if (_uam != null) _uam.setText(_textArea.getText());
    }
  }
  
  /**
   * Checks if the specified point is within the text box
   * 
   * @param x x-coordinate of the specified point (display coordinate system)
   * @param y y-coordinate of the specified point (display coordinate system)
   * @return true if the specified point is within the text box 
   */
  private boolean insideTextBox(double x, double y) {
    int w = _textArea.getWidth();
    int h = _textArea.getHeight();
    double x1 = dispAnchorPt.x; 
    double y1 = dispAnchorPt.y;
    double x2 = x1 + w; 
    double y2 = y1 + h;
    if (x >= x1 && x <= x2 && y >= y1 && y <= y2) return true;
    return false;
  }
  
  /**
   * Checks if the user has clicked on the text area, the handles, the pointer or the arrow line
   * 
   * @return true if x,y is contained within the textref handles. 
   */
  public boolean contains(int x, int y) {
    // transform x and y to local display cs: first subtract the translation component
    // to textref coordinate of the absolute coordinates then add the displacement of the
    // textref location
    
    // start by determining if the user clicked on the text are (input will be selectable)
    boolean taContains = _textArea.contains((int) (x - dispAnchorPt.x), (int) (y - dispAnchorPt.y));
    if (taContains) {
      _textArea.requestFocus();
      return true;
    }
    
    // check for a click within the move handle
    int offX = TARGET_WIDTH/2;
    int offY = TARGET_HEIGHT/2;
    // Offsetting by half the handle size centres the resize-rect test on the anchor; the move
    // handle is tested with resizeRect, which is 2 pixels larger than the drawn handle.
    double mX = x - dispAnchorPt.x + offX;
    double mY = y - dispAnchorPt.y + offY;
    boolean moveContains = resizeRect.contains(mX, mY);
    if (moveContains) {
      _insideCode = INSIDE_MOVE;
      return true;
    }
    
    // check for a click within the resize handle
    if (_uam.isResize()) {
      int w = _textArea.getWidth();
      int h = _textArea.getHeight();
      double rX = x - (dispAnchorPt.x + w) + offX;
      double rY = y - (dispAnchorPt.y + h) + offY;
      
      boolean resizeContains = resizeRect.contains(rX, rY);
      if (resizeContains) {
        _insideCode = INSIDE_RESIZE;
        return true;
      }
    }
    
    if (_uam.isShowTarget()) {
      // check for a click inside the pointer
      double targetX = x - dispTargetPt.x + offX;
      double targetY = y - dispTargetPt.y + offY;
      // pointerShape starts as CIRCLE_SHAPE, so the target hit area is the target-sized disc
      // centred on the display target point.
      boolean targetContains = pointerShape.contains(targetX, targetY);
      if (targetContains) {
        _insideCode = INSIDE_TARGET;
        return true;
      }
       
      // check if click inside the arrow line
      if (containsCoord(x, y, dispMidAnchorPt, dispTargetPt)) {
        _insideCode = INSIDE_LINE;
        return true;
      }
    }
    _insideCode = INSIDE_NONE;
    return false;
  }
  
  /**
   * return true if x, y are contained in +/- 4 pixels of line between p1 and p2
   */
  private boolean containsCoord(int x, int y, CPoint p1, CPoint p2) {
    // The point is widened into two diagonals of an 8x8 square; the line counts as hit if it
    // crosses either diagonal, so a segment passing within about 4 pixels is picked.
    int x1 = x - 4;
    int x2 = x + 4;
    int y1 = y - 4;
    int y2 = y + 4;
    if (intersects(x1,y1,x2,y2,(int)p1.x,(int)p1.y,(int)p2.x,(int)p2.y)) return true;
    if (intersects(x1,y2,x2,y1,(int)p1.x,(int)p1.y,(int)p2.x,(int)p2.y)) return true;
    return false;
  }
  
  /**
   * Determines whether line segment (x1,y1)-(x2,y2) intersects segment (x3,y3)-(x4,y4)
   * note: lines are required by default to be segment lines
   */
    private boolean intersects(int x1, int y1, int x2, int y2,
                                int x3, int y3, int x4, int y4) {
  
    // Denom = (y4-y3)(x2-x1) - (x4-x3)(y2-y1)
    // Numerator1 = (x4-x3)(y1-y3) - (y4-y3)(x1-x3) = (y1-y3)(x4-x3) - (x1-x3)(y4-y3)
    // Numerator2 = (x2-x1)(y1-y3) - (y2-y1)(x1-x3)
    // if Denom == 0 then Parallel
    //    if Numerator1 == 0 or Numerator2 == 0 then Coincident
    //    else Parallel
    // else Intersecting
    // Ua = Numerator1 / Denom
    // Ub = Numerator2 / Denom
    // If Ua and Ub are between 0 and 1 then Intersecting
    //  within both lines' bounds
    // else NotIntersecting
    //  within line bounds
    
    int x43 = x4 - x3;
    int y13 = y1 - y3;
    int y43 = y4 - y3;
    int x13 = x1 - x3;
    int x21 = x2 - x1;
    int y21 = y2 - y1;
    // The products are int; display-sized coordinates stay far from overflow.
    int denom = (y43) * (x21) - (x43) * (y21);
    int n1 = (x43) * (y13) - (y43) * (x13);
    int n2 = (x21) * (y13) - (y21) * (x13);
    // Parallel segments are reported as intersecting when either numerator is zero, which means
    // the lines are collinear even if the segments do not overlap.
    if (denom == 0) {
      if ((n1 == 0) || (n2 == 0)) {
        // coincident lines intersect
        return true;
        // parallel lines do not intersect
      } else
        return false;
    } else {
      // ua and ub are the parameters along each segment; both in [0,1] means the crossing lies
      // within both segments. Example: (0,0)-(2,2) against (0,2)-(2,0) gives ua=ub=0.5.
      double ua = (double) n1 / (double) denom;
      double ub = (double) n2 / (double) denom;
      // line segments within respective bounds: do intersect
      if ((ua >= 0.0) && (ua <= 1.0) && (ub >= 0.0) && (ub <= 1.0))
        return true;
      else
        // lines intersect, but not within the segment bounds
        return false;
    }
  }     

  /**
   * This mouse listener functionality will be forwarded to the selection manager. Also
   * this part will update where needed.
   */
  public void mousePressed(MouseEvent e) {
    // if in frozen mode, no editing is allowed
    if (!_uam.isEditable()) return;
    pMouse = initMouse = e.getPoint();
    // keep the current anchor and target points
    anchorpt.setPoint(_uam.getTextAnchor());
    targetpt.setPoint(_uam.getTarget());
    
    initTxtBoxDim.setSize(_textArea.getWidth(),_textArea.getHeight());
    // The hit code stored by the last contains() call is frozen here, so the whole drag acts on
    // the part that was under the mouse when it was pressed.
    dragCode = _insideCode;

    MouseEvent me = new MouseEvent((Component) this, e.getID(), System.currentTimeMillis(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), false);
    XpAppContext.instance().getSelectionManager().mousePressed(me);
  }
  
  /**
   * Not used.
   */
  public void mouseClicked(MouseEvent e) {
  }
  
  /**
   * whenever the cursor exits the pointing/title handles
   */
  public void mouseExited(MouseEvent e) {
    // if in frozen mode, no editing is allowed
    if (!_uam.isEditable()) return;
    setCursor(Cursor.getDefaultCursor());
  }
  
  /**
   * Sets the cursor corresponding to the point in question
   */
  public void mouseEntered(MouseEvent e) {
    // if in frozen mode, no editing is allowed
    if (!_uam.isEditable()) return;
    if ((_insideCode == INSIDE_RESIZE) && (XpUserAnnotationModel.getResizeHandleCursor() != null))
      setCursor(XpUserAnnotationModel.getResizeHandleCursor());
    else if ((_insideCode == INSIDE_MOVE) && (XpUserAnnotationModel.getMoveHandleCursor() != null))
      setCursor(XpUserAnnotationModel.getMoveHandleCursor());
    
    // select the hand when passing over the label
    else if ((XpUserAnnotationModel.getSelectionCursor() != null))
      setCursor(XpUserAnnotationModel.getSelectionCursor());
    
    // otherwise give visual hint that this component is pre-selected
    else 
      setCursor(PRESELECT_CURSOR);
  }
  
  /**
   * Whenever the drag is released we leave this place as clean as it was
   */
  public void mouseReleased(MouseEvent e) {
    // dragCode is reset to the same value as INSIDE_NONE, so a stray drag after release matches no
    // case.
    _insideCode = INSIDE_NONE;
    dragCode = 0;
    initMouse = null;
    pMouse = null;
  }
  
  /**
   * this method is used to check if the user tries to move the target point into the
   * textref box 
   * 
   * @return true if the TARGET point is contained within the textref box
   */
  public boolean validateTargetMovement(CPoint targetPt) {
    boolean bIsCoveredByAnchor = false;
    
    // check if the target point lies within the text box
    if (insideTextBox(targetPt.x, targetPt.y)) {
      bIsCoveredByAnchor = true;
    }
    
    return bIsCoveredByAnchor;
  }
 
  /**
   * Get a domain to limit movement of text and arrows. If domain is set
   * compute it from this one in the local display coordinate system. Otherwise
   * use the whole parent surface.
   * 
   * @param r receives the domain rectangle
   * @param withTextBox reduce the domain by the text box size (only without a set domain)
   */
  private void getDomain(Rectangle2D r, boolean withTextBox) {
    int width = getParent().getWidth();
    int height = getParent().getHeight();
    int tw = _textArea.getWidth();
    int th = _textArea.getHeight();
    double dMaxX = width - 1;
    double dMaxY = height - 1;
    double dMinX = 0;
    double dMinY = 0;
    
    // if a domain has been specified by the user, take it into account
    // transform its vertices to local display coordinate system
    if (domain != null) {
      CTransform img2Disp = getTransform((byte) 0, (byte) 1);
      
      CPoint temp = new CPoint((byte) 0);
      temp.set(domain.getMinX(), domain.getMinY(), 0.0);
      img2Disp.transform(temp, domainPointsInDisplay[0]);
      
      temp.set(domain.getMinX(), domain.getMaxY(), 0.0);
      img2Disp.transform(temp, domainPointsInDisplay[1]);
      
      temp.set(domain.getMaxX(), domain.getMinY(), 0.0);
      img2Disp.transform(temp, domainPointsInDisplay[2]);
      
      temp.set(domain.getMaxX(), domain.getMaxY(), 0.0);
      img2Disp.transform(temp, domainPointsInDisplay[3]);
      
      // The four transformed corners are reduced to a min/max bounding box, so the result stays
      // axis-aligned even when the image-to-display transform rotates or flips the image.
      double minX = domainPointsInDisplay[0].x;
      for (int i=1;i<4;i++) if (minX > domainPointsInDisplay[i].x) minX = domainPointsInDisplay[i].x;
      
      double minY = domainPointsInDisplay[0].y;
      for (int i=1;i<4;i++) if (minY > domainPointsInDisplay[i].y) minY = domainPointsInDisplay[i].y;
      
      double maxX = domainPointsInDisplay[0].x;
      for (int i=1;i<4;i++) if (maxX < domainPointsInDisplay[i].x) maxX = domainPointsInDisplay[i].x;
      
      double maxY = domainPointsInDisplay[0].y;
      for (int i=1;i<4;i++) if (maxY < domainPointsInDisplay[i].y) maxY = domainPointsInDisplay[i].y;
      
      r.setFrame(minX, minY, maxX-minX, maxY-minY);
    }
    else {
      // Only the no-domain case shrinks by the text box size; with a user domain, withTextBox has
      // no effect. Example: a 400x300 parent with a 100x20 box gives an anchor frame of
      // (0,0,299,279).
      if (withTextBox) {
        dMaxX -= tw;
        dMaxY -= th;
      }
      r.setFrame(dMinX, dMinY, dMaxX-dMinX, dMaxY-dMinY);
    }
  }
  
  private CPoint temp = new CPoint((byte) 0);
  
  /**
   * ensure the textbox/anchor point  
   * and the arrow line points of a TextLabel will stay within an domain.
   * This domain, if specified, contains four the image coordinates of four 
   * points (minX, minY), (minX, maxY), (maxX, minY), (maxX, maxY) which defines
   * a rectangle within which the textbox and the arrow line will stay.
   *  
   */
  private boolean userAnnotationInDomain(CPoint apt, CPoint tpt)
  {
    // calculate the domain rectangle considering the text box
    Rectangle2D ra = new Rectangle2D.Double();
    getDomain(ra, true);
    
    // calculate the domain rectangle that a point can span so that the arrow line
    // will not exceed the compute image rectangle
    Rectangle2D rt = new Rectangle2D.Double();
    getDomain(rt, false);
        
    temp.csystem = 1;
    CTransform ct0 = getTransform(apt.csystem, (byte) 1);
    ct0.transform(apt, temp);
  
    if ((temp.x < ra.getMinX()) || (temp.x > ra.getMaxX()) || (temp.y < ra.getMinY()) || (temp.y > ra.getMaxY())) {
      return false;
    }
    
    CTransform ct1 = getTransform(tpt.csystem, (byte) 1);
    ct1.transform(tpt, temp);

    if ((temp.x < rt.getMinX()) || (temp.x > rt.getMaxX()) || (temp.y < rt.getMinY()) || (temp.y > rt.getMaxY())) {
      return false;
    }
    
    // if both the anchor point and the target point are both inside the image domain, then
    // this mouse position is valid
    return true;
  }
  
  /**
   * Clamp given point to the appropriate domain.
   * @param pt the point to clamp
   * @param result point clamped in clip_csystem coordinate system
   * @param clip_csystem point needs to be clipped in this coordinate system
   * @param withTextBox compute the domain parameters with the text box inside the view surface
   */
  private void clipToDomain(CPoint pt, CPoint result, byte clip_csystem, boolean withTextBox) {
    // determine the domain to allow mouse to be moved
    Rectangle2D r = new Rectangle2D.Double();
    getDomain(r, withTextBox);
    
    // clip point to the above computed domain
    temp.csystem = 1;
    CTransform ct = getTransform(pt.csystem, (byte) 1);
    ct.transform(pt, temp);
  
    if (temp.x < r.getMinX())
      temp.x = r.getMinX();
    if (temp.x > r.getMaxX())
      temp.x = r.getMaxX();
    if (temp.y < r.getMinY())
      temp.y = r.getMinY();
    if (temp.y > r.getMaxY())
      temp.y = r.getMaxY();

    CTransform t = getTransform((byte) 1, clip_csystem);
    result.csystem = clip_csystem;
    t.transform(temp, result);
  }
  
  private CPoint anchorpt = new CPoint();
  private CPoint tmpptMA = new CPoint();
  
  /**
   * Translate the anchor point of the text annotation by
   * translation vector given by _to - _from
   */
  private void translateAnchor(Point _to, Point _from) {
    // here we translate the pMouse/p into the coordinate system of the anchor point 
    CPoint cptxt = _uam.getTextAnchor();
    
    // calculate the delta vector again is this coordinate system and apply to anchor pt
    calcDragVector(_to, _from, cptxt.csystem);
    // A display-space anchor has the drag vector subtracted while any other coordinate system adds
    // it; the two cases move in opposite senses, so changing this sign flips one of the drags.
    if (anchorpt.csystem == 1) anchorpt.subtract(_dragV);
    else anchorpt.add(_dragV);
  }
 
  /**
   * Move the anchor point, clipped to the domain
   * Note: the two parameters are specified in the display coordinates system
   */
  private void moveAnchor(Point _to, Point _from) {
    translateAnchor(_to, _from);
    clipToDomain(anchorpt, tmpptMA, anchorpt.csystem, true);
    
    // move the anchor point (move the text anchor with origin specified by X/Y
    // this is ok because the anchor point is not dependent on other geometric entities)
    _uam.setTextAnchor(tmpptMA);
  }
  
  /**
   * move the line around end points, take into account the target point belongs to image overlay
   */ 
  private void moveArrowLine (Point _to, Point _from) {
    // note: here we use the anchor point variable of the local text label coordinates
    translateAnchor(_to, _from);
    
    // translate the drag vector into the coordinate system of the arrow tip
    CPoint uatarget = _uam.getTarget();
    
    calcDragVector(_to, _from, uatarget.csystem);
    // The target is moved by the same drag expressed in its own coordinate system, so the anchor
    // and target can move by different amounts when they live in different systems.
    targetpt.add(_dragV);
    
    // only do the move if the new pointing position is still within the image domain
    if (userAnnotationInDomain(anchorpt, targetpt))
    {
      // text box move code 
      _uam.setTextAnchor(anchorpt);
      
      // arrow tip move code 
      _uam.setTarget(targetpt);
    }
  }
  
  private CPoint tmpptMT = new CPoint();
  private CPoint targetpt = new CPoint();
  
  /**
   * move target point to the specified point
   * 
   * @param pt Specified point
   */
  private void moveTarget(Point pt) {
    // if the dragged TARGET is currently outside the corners of the text area, then
    // allow them
    if (!insideTextBox(pt.x, pt.y)) {
      // clip the point to the domain in its current csystem
      CTransform t = getTransform((byte) 1, targetpt.csystem);
      tmpptMT.setPoint((double)pt.x,(double)pt.y,0.0,(byte) 1);
      t.transform(tmpptMT, targetpt);
      // The target is clamped to the domain without subtracting the text box size, while the
      // anchor uses withTextBox=true so the whole box stays in view.
      clipToDomain(targetpt, tmpptMT, targetpt.csystem, false);
      _uam.setTarget(tmpptMT);
    }
  }
  
  /**
   * Moves or resizes the annotation part grabbed on mouse press
   */
  public void mouseDragged(MouseEvent e) {
    Point cmouse = e.getPoint();
    int initialX = (int) cmouse.getX();
    int initialY = (int) cmouse.getY();
    int x = (int) cmouse.getX();
    int y = (int) cmouse.getY();
    
    Container c = getParent();
    // get panel width
    int width = c.getWidth();
    // get panel height
    int height = c.getHeight();
    
    // The image slice size replaces the panel size only when a domain is set and the parent can
    // supply a frame.
    if ((domain != null) && (c instanceof FrameOwner)) {
      XpImage img = ((FrameOwner) c).getFrame();
      width = img.getSlice().width;
      height = img.getSlice().height;
    }
    double dMaxX = width - 1;
    double dMaxY = height - 1;
    double dMinX = 0;
    double dMinY = 0;
    Point2D mousePt = new Point2D.Double();
    
    // When a domain is set, clamping happens in image coordinates against the domain rectangle and
    // the result is mapped back to display, so the image slice size read above does not bound the
    // drag.
    if (domain != null) {
      transformDisplayToImage(cmouse, mousePt);
      x = (int) mousePt.getX();
      y = (int) mousePt.getY();
      dMinX = domain.getX();
      dMinY = domain.getY();
      dMaxX = dMinX + domain.getWidth();
      dMaxY = dMinY + domain.getHeight();
    }
    
    if (x < (int) dMinX) x = (int) dMinX;
    if (x > (int) dMaxX) x = (int) dMaxX;
    if (y < (int) dMinY) y = (int) dMinY;
    if (y > (int) dMaxY) y = (int) dMaxY;
    
    if ( domain != null ) {
    	Point2D ptFinale = new Point();
    	mousePt.setLocation(x, y);
    	transformImageToDisplay(mousePt, ptFinale);
    	cmouse.setLocation(ptFinale.getX(), ptFinale.getY());
    } else { 	
    	cmouse.setLocation(x,y);
    }
    
    // ignore the drag if the mouse was clipped in both directions
    if ((domain == null) && (x != initialX) && (y != initialY)) return;
    
    // if in frozen mode, no editing is allowed
    if (!_uam.isEditable()) return;
    
    if (pMouse != null) {
      boolean processDrag = false;
      int modifiers = e.getModifiers();
      int button1 = modifiers & InputEvent.BUTTON1_MASK;
      int button3 = modifiers & InputEvent.BUTTON3_MASK;
      
      // Either button 1 or button 3 drives the drag, and the current point always becomes pMouse
      // at the end, even when the drag was ignored.
      if (button1 != 0) processDrag = true;
      if (button3 != 0) processDrag = true;
      
      if (processDrag) {
        switch (dragCode) {
        case INSIDE_MOVE:
          moveAnchor(cmouse, pMouse);
          repaint();
          break;
          
        case INSIDE_TARGET:
          moveTarget(cmouse);
          repaint();
          break;
          
        case INSIDE_RESIZE:
          double dx = cmouse.getX() - initMouse.getX();
          double dy = cmouse.getY() - initMouse.getY();
          double w = initTxtBoxDim.getWidth() + dx;
          double h = initTxtBoxDim.getHeight() + dy;
          
          // clip the dimension
          if (w < minSize.width) w = minSize.width;
          if (h < minSize.height) h = minSize.height;
          
          Rectangle2D r = new Rectangle2D.Double();
          getDomain(r, false);
          
          double tx = _textArea.getX() + w;
          double ty = _textArea.getY() + h;
          
          // The right and bottom edges are pulled back into the domain computed without the text
          // box; w and h may shrink below minSize again here because this clamp runs after the
          // minimum-size clamp.
          if (tx > r.getMaxX()) w -= tx - r.getMaxX();
          else if (tx < r.getMinX()) w += r.getMinX()- tx;
          if (ty > r.getMaxY()) h -= ty - r.getMaxY();
          else if (ty < r.getMinY()) h += r.getMinY() - ty;
          
          resizeTextArea(w, h);
          _uam.setWidth(w);
          _uam.setHeight(h);
          repaint();
          break;
          
        case INSIDE_LINE: 
          moveArrowLine(cmouse, pMouse);
          repaint();
          break;
        }
      }
    }
    pMouse = cmouse;
  }
  
  /**
   * Not used.
   */
  public void mouseMoved(MouseEvent e) { }
  
 
  /**
   * @return displayed text
   */
  public final String getText() { return _uam.getText(); }

  /**
   * @return anchor point in image coordinate system
   */
  public CPoint getTextAnchor() { return _uam.getTextAnchor(); }

  /**
   * set anchor point in image coordinate system
   * 
   * @param textAnchor anchor point in image coordinate system
   */
  public void setTextAnchor(CPoint textAnchor) { _uam.setTextAnchor(textAnchor); }
  
  /**
   * @return target point in image coordinate system
   */
  public CPoint getTarget() { return _uam.getTarget(); }
  
  /**
   * set target point in image coordinate system
   * 
   * @param target the target point in image coordinate system
   */
  public void setTarget(CPoint target) { _uam.setTarget(target); }
  
  /**
   * define the domain for this annotation. Any resulting change in anchor, target
   * position must maintain annotation within this domain.
   * the domain is always represented in IMAGE coordinates.
   * 
   * @param adomain the domain for this annotation. Any resulting change in anchor, target
   * position must maintain annotation within this domain.
   */
  public void setDomain(Rectangle2D adomain) { 
    // A clone is stored, so later changes to the caller's rectangle do not move the domain.
    domain = null;
    if (adomain != null) domain = (Rectangle2D) adomain.clone();
  }
  
  /**
   * return the domain for this annotation. Any resulting change in anchor, target
   * position must maintain annotation within this domain.
   * the domain is always represented in IMAGE coordinates.
   * 
   * @return the domain for this annotation. Any resulting change in anchor, target
   * position must maintain annotation within this domain.
   */
  public Rectangle2D getDomain() { return domain; }
  
  
  /**
   * Calculates the drag vector using the two display points given, expressed in csystem coordinates.
   * 
   * @param p1 The destination point
   * @param p0 The source point
   * @param csystem the coordinate system of the result (image or display)
   * 
   * The result is stored in the _dragV CPoint
   */
  private void calcDragVector(Point p1, Point p0, byte csystem) {
    if (csystem == 1) {
      // For display coordinates the vector comes directly from the two points; for any other
      // system both endpoints are transformed first, so non-linear mappings are handled correctly.
      _dragV.setPoint(p1, p0);
    }
    else {
      tmpPoint1.setPoint(p0.x, p0.y, 0.0, (byte) 1);
      transform(tmpPoint1, _cp0, csystem);
      
      tmpPoint1.setPoint(p1.x, p1.y, 0.0, (byte) 1);
      transform(tmpPoint1, _cp1, csystem);
  
      _cp1.subtract(_cp0);
      _dragV.setPoint(_cp1);
    }
  }
  
  /**
   * get selectable to be set when the user annotation follows from the mouse actions
   * (following the basics of how the selection + mouse interactions work)
   */
  public final Selectable[] getSelectable() {
    sel[0] = _uam;
    return sel;
  }
    
  /**
   * Sets the color of the handles
   * 
   * @param hColor The color to use
   */
  public static void setHandleColor(Color hColor) { handleColor = hColor; }
  
  /**
   * Gets the current handle color used or selection
   */
  public static Color getHandleColor() { return handleColor; }
  
  /**
   * set minimum dimension to be used to display text
   */
  public static void setTextMinimumSize(Dimension d) { minSize.setSize(d); }
  
  /**
   * get minimum dimension to be used to display text
   */
  public static Dimension getTextMinimumSize() { return minSize; }
  
  /**
   * set the caret placement policy
   * @param policy caret placement policy
   */
  public static void setCaretPolicy(int policy) { caretPolicy = policy; }
  
  /**
   * get the caret placement policy
   * @return caret placement policy
   */
  public static int getCaretPolicy() { return caretPolicy; }
  
  /***********************************************************************************************************
   * Layout Manager
   ***********************************************************************************************************/
  private class UserAnnotationLayout implements LayoutManager, java.io.Serializable
  {
    // to prevent passing parameters to layoutContainer
    private CPoint dpy_anchor = new CPoint((byte) 1);
    
    /**
     * Creates a new UserAnnotationLayout
     */
    public UserAnnotationLayout() { }
   
    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String,
     *      java.awt.Component)
     */
    public void addLayoutComponent(String name, Component comp) { 
      XpLog.logger().info("Add Layout Component   : " + name +
                          "  Component=" + comp.getClass());
    }
    
    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
     */
    public void removeLayoutComponent(Component comp) {
      XpLog.logger().info("Remove Layout Component: " +
                          comp.getClass());
    }
    
    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
     */
    public Dimension preferredLayoutSize(Container parent) {
      // The sizes come from the annotation component's own parent, so the layout requires the
      // component to be inside a container.
      return parent.getParent().getPreferredSize();
    }
    
    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
     */
    public Dimension minimumLayoutSize(Container parent) {
      return parent.getParent().getMinimumSize();
    }
    
    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
     */
    public void layoutContainer(Container parent) {
      Component[] comps = parent.getComponents();
      int nComps = comps.length;
      
      XpUserAnnotationVc xua = (XpUserAnnotationVc) parent;
      XpUserAnnotationModel uam = xua.getUserAnnotationModel();
      CPoint anchorPt = uam.getTextAnchor();
      XpUserAnnotationVc.this.transform(anchorPt, dpy_anchor, (byte) 1);
      
      for (int i = 0; i < nComps; i++) {
        // Every child is placed at the display anchor, but it is sized to max(preferred, minimum)
        // only when the model enables auto-resize.
        comps[i].setLocation((int) dpy_anchor.x, (int) dpy_anchor.y);
        Dimension pd = comps[i].getPreferredSize();
        Dimension md = comps[i].getMinimumSize();
        int w = pd.width;
        int h = pd.height;
        if (md != null) {
          if (w < md.width) w = md.width;
          if (h < md.height) h = md.height;
        }
        if ((_uam != null) && (_uam.isAutoResize()))
          comps[i].setSize(w,h);
      }
    }
  };
}
