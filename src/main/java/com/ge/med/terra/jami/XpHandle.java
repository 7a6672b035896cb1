/*
 * Draws a draggable marker at a point owned by an XpAnchorable, identified by an anchor point
 * index, and turns mouse events on it into anchor callbacks. paintHandle maps the stored location
 * through the visual component into dispPt and draws the shape there. contains then hit-tests
 * against that cached display position, so a handle must be painted before it can be hit. Press,
 * drag and release events reach the anchorable only when buttonTrigger accepts the event's
 * buttons; a drag passes the movement since the previous mouse event as a vector. The static
 * initializer sets the default box, crosshair and colour, and the colour is shared by every
 * handle.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.CTransformCapable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class XpHandle implements Serializable
{

  /**
   * Static fields are initialized before any instance, so HANDLE_BOX is already set here; being
   * transient, it is restored again in readObject.
   */
  private transient Shape shape = HANDLE_BOX;
  /**
   * The byte picks the coordinate system of the location; setLocation(CPoint) compares it against
   * the incoming point's system.
   */
  private CPoint location = new CPoint( (byte) 0 );
  private com.ge.med.terra.jami.XpAnchorable anchorable = null;
  private int anchorPtIndex = -1;
  private boolean visable = true;

  public static Shape DEFAULT_SHAPE;
  public static Shape HANDLE_CROSSHAIR;
  public static transient Shape HANDLE_BOX;

  private transient Shape containmentShape = DEFAULT_SHAPE;

  /**
   * Default mask accepts any of the three mouse buttons; buttonTrigger tests events against it.
   */
  private int mModifier = (InputEvent.BUTTON3_MASK | InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK);

  private boolean filled = true;
  private transient XpGeomUtils gu = new XpGeomUtils();
  private transient Point2D dispPoint = new Point2D.Double();


  private static Color handleColor;
  private static final Cursor SELECTION_CURSOR =
      new Cursor(Cursor.CROSSHAIR_CURSOR);

  /**
   * Scratch target for getDisplayLocation(vc, p), so that method does not overwrite the position
   * cached in dispPt.
   */
  private CPoint tmpPoint = new CPoint();
  private CPoint dispPt = new CPoint( (byte) 1 );

  /**
   * One vector object is reused for every drag and handed to anchorDragged, so a receiver that
   * keeps it sees it change on the next drag.
   */
  private CPoint _dragV = new CPoint();

  /**
   * Previous mouse point; null outside a press-release pair.
   */
  private transient Point pMouse = null;

  public double getX()
  {
    return location.x;
  }

  public double getY()
  {
    return location.y;
  }

  public void setLocation( double x, double y )
  {
    this.location.setLocation(x, y, 0);
  }

  public void setLocation( Point2D p )
  {
    setLocation( p.getX(), p.getY() );
  }

  public void setLocation( Point p )
  {
    setLocation( p.x, p.y );
  }


  public void setLocation( double x, double y, double z )
  {
    this.location.setLocation(x, y, z);
  }

  public void setLocation( CPoint p )
  {
    // A point in a different coordinate system is ignored without error.
    if( p.csystem == this.location.csystem )
      setLocation( p.x, p.y, p.z );
  }

  /**
   * when drawing the image points this will be the color that the points
   * are printed in
   */
  public Color getForeground()
  {
    return handleColor;
  }

  public void setShape( final Shape s, final Shape containmentShape )
  {
    shape = s;
    this.containmentShape = containmentShape;
  }

  public Shape getDrawShape()
  {
    return shape;
  }

  public Shape getContainsShape()
  {
    return containmentShape;
  }


  static
  {
    // Crosshair arms reach 4 units each side of the origin, giving a plus shape centred on the
    // handle point.
    final int crosshair = 4;
    GeneralPath gp = new GeneralPath();
    gp.moveTo( 0, -crosshair );
    gp.lineTo( 0, crosshair );
    gp.moveTo( -crosshair, 0 );
    gp.lineTo( crosshair, 0 );
    HANDLE_CROSSHAIR = gp;

    // The property must hold at least four integers separated by ", " (x, y, width, height); if it
    // is absent or shorter, the 7x7 box from -3 to 4 around the point is used.
    String dims = XpPropertiesManager.getProperty("jami.handlesize");
    int x = -3;
    int y = -3;
    int w = 7;
    int h = 7;
    if ( dims != null )
    {
      int[] idims = XpPropertiesManager.parseIntList(dims, ", ");
      if ( idims != null && idims.length >= 4 )
      {
        x = idims[0];
        y = idims[1];
        w = idims[2];
        h = idims[3];
      }
    }


    // HANDLE_BOX and DEFAULT_SHAPE are the same Rectangle, so by default the hit area equals the
    // drawn box.
    DEFAULT_SHAPE = new Rectangle( x, y, w, h);
    HANDLE_BOX = DEFAULT_SHAPE;

    // Static, so setHandleColor recolours all handles, not just one.
    handleColor = Color.red;
  }

  public XpHandle( XpAnchorable anchorable, int ptIndex )
  {
    this.anchorable = anchorable;
    this.anchorPtIndex = ptIndex;
  }

  public XpHandle( XpAnchorable anchorable, int ptIndex, int mModifier )
  {
    this( anchorable, ptIndex );
    this.mModifier = mModifier;
  }

  /**
   * Does not chain to the two-argument constructor because it replaces location with a point in
   * the given coordinate system.
   */
  public XpHandle( XpAnchorable anchorable, int ptIndex, byte bCoordSys )
  {
    location = new CPoint( bCoordSys );
    this.anchorable = anchorable;
    this.anchorPtIndex = ptIndex;
  }

  public XpHandle( XpAnchorable anchorable, int ptIndex, int mModifier, byte bCoordSys )
  {
    this( anchorable, ptIndex, bCoordSys );
    this.mModifier = mModifier;
  }


  public void paintHandle( XpVisualComponent vc, Graphics2D g )
  {
    if( !visable )
      return;
    // The display position is kept in dispPt, which contains and getDisplayLocation() read later.
    vc.transform( location, dispPt, (byte) 1 );
    g.setColor( handleColor );
    // Shapes are defined around the origin, so the graphics are moved to the handle and moved back
    // afterwards to leave later painting unaffected.
    g.translate( dispPt.x, dispPt.y );
    if (filled) g.fill( shape );
    else g.draw( shape );
    g.translate( -dispPt.x, -dispPt.y );
  }

  public boolean contains( XpVisualComponent vc, int x, int y )
  {
    // While a drag is active every point counts as inside, so the handle keeps receiving events
    // when the mouse leaves its shape.
    if( isDragOn )
      return true;

    if( !visable )
      return false;

    // dispPt holds the display location from the last paint
    dispPoint.setLocation(x - dispPt.x, y - dispPt.y);
    boolean inside = containmentShape.contains(dispPoint);

    return inside;
  }

  public final void getDisplayLocation( XpVisualComponent vc, Point2D p )
  {
    vc.transform( location, tmpPoint, (byte) 1 );
    p.setLocation( tmpPoint.x, tmpPoint.y );
  }

  public final Point2D getDisplayLocation( XpVisualComponent vc )
  {
    Point2D p = new Point2D.Double();
    getDisplayLocation( vc, p );
    return p;
  }

  public final Point2D getDisplayLocation( )
  {
    return new Point2D.Double(dispPt.x, dispPt.y);
  }

  private boolean isDragOn = false;
  public void handlePressed( MouseEvent e )
  {
    // Set even when the button is not accepted, so contains reports true until release.
    isDragOn = true;
    boolean processDrag = buttonTrigger( e );
    if( processDrag )
      anchorable.anchorPressed( e, this );
    // Recorded after the callback so the first drag measures from the press point.
    pMouse = e.getPoint();
  }

  public void handleClicked( MouseEvent e )
  {
  }

  public void handleExited( MouseEvent e )
  {
    e.getComponent().setCursor( Cursor.getDefaultCursor() );
  }

  public void handleEntered( MouseEvent e )
  {
    e.getComponent().setCursor( cursor );
  }

  public void handleReleased( MouseEvent e )
  {
    boolean processDrag = buttonTrigger( e );
    if( processDrag )
      anchorable.anchorReleased( e, this );
    e.getComponent().setCursor( Cursor.getDefaultCursor() );
    pMouse = null;
    isDragOn = false;
  }

  /**
   * True when any button is set in both the mask and the event modifiers; e.g. a mask of
   * BUTTON1_MASK with a right-button event gives false.
   */
  public boolean buttonTrigger( MouseEvent e )
  {
    boolean processEvent = false;
    int modifiers = e.getModifiers();
    int mbutton1 = ( this.mModifier & InputEvent.BUTTON1_MASK );
    int mbutton2 = ( this.mModifier & InputEvent.BUTTON2_MASK );
    int mbutton3 = ( this.mModifier & InputEvent.BUTTON3_MASK );

    int button1 = ( modifiers & InputEvent.BUTTON1_MASK );
    int button2 = ( modifiers & InputEvent.BUTTON2_MASK );
    int button3 = ( modifiers & InputEvent.BUTTON3_MASK );

    if( ( mbutton1 != 0 ) && ( button1 != 0 ) )
      processEvent = true;

    if( ( mbutton2 != 0 ) && ( button2 != 0 ) )
      processEvent = true;

    if( ( mbutton3 != 0 ) && ( button3 != 0 ) )
      processEvent = true;

    return processEvent;
  }


  public void handleDragged( MouseEvent e )
  {
    isDragOn = true;
    // A drag with no preceding press only records the point, with no callback.
    if( pMouse != null )
    {
      boolean processDrag = buttonTrigger( e );
      if( processDrag )
      {
        // The event's component must implement CTransformCapable or this cast throws.
        gu.calcDragVector( e.getPoint(), pMouse, location.csystem,
                           (CTransformCapable) e.getComponent(), _dragV );
        anchorable.anchorDragged( e, _dragV, this );
      }
    }
    // Updated even when the event is not processed, so each vector covers only the movement since
    // the last event.
    pMouse = e.getPoint();
  }

  public void handleMove( MouseEvent e )
  {
  }


  /**
   * @param filled boolean if true then filled.
   */
  public void setFilled( boolean filled ){this.filled = filled;}

  /**
   * @return boolean if true then filled.
   */
  public boolean isFilled(){return filled;}

  /**
   * Get the handle color used to draw/fill the XpHandle
   */
  public static Color getHandleColor(){return handleColor;}

  /**
   * Set the handle color used to draw/fill the XpHandle
   */
  public static void setHandleColor( Color handleColor )
  {
    XpHandle.handleColor = handleColor;
  }

  /**
   * Get the anchor point index
   */
  public int getAnchorPointIndex(){return anchorPtIndex;}

/**
 * Set the handle visibility on | off.
 */
  public void setVisible(boolean visable)
  {
    this.visable = visable;
  }

/**
 * Get the handle visibility.
 */
  public boolean isVisible()
  {
    return visable;
  }

  private Cursor cursor = SELECTION_CURSOR;
/**
 * Get the handle cursor
 */
  public Cursor getCursor()
  {
    return cursor;
  }

/**
 * Set the handle cursor
 */
  public void setCursor(Cursor cursor)
  {
    this.cursor = cursor;
  }

  /**
   * Writes the non-transient fields; an exception here is printed rather than thrown.
   */
  private void writeObject(ObjectOutputStream s)
      throws IOException
  {
    try
    {
      s.defaultWriteObject();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void readObject(ObjectInputStream s)
      throws IOException
  {
    try

    {
      s.defaultReadObject();
    }
    catch (ClassNotFoundException ex)
    {
      ex.printStackTrace();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }

    // Transient fields are rebuilt; shape and hit area return to the default box, so shapes set
    // through setShape are not kept across serialization.
    gu = new XpGeomUtils();
    dispPoint = new Point2D.Double();

    shape = HANDLE_BOX;
    HANDLE_BOX = DEFAULT_SHAPE;

    containmentShape = DEFAULT_SHAPE;

  }
}
