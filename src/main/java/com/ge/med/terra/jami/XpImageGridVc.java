package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.CPISerializable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Grid overlay drawn over an image viewport, with axis lines through a movable center, labelled
 * grid lines every _gridSpacing mm and tick marks every _tickSpacing mm. It can be cloned and
 * saved to or rebuilt from a single XML element.
 */
public class XpImageGridVc extends XpVisualComponent implements XpAnchorable, Replicable, CPISerializable{  

	private XpHandleVc moveHandle;
	private double             _gridSpacing;              // in mm
	private double             _tickSpacing;              // in mm
	private double             _tickLength;               // in mm 
	private boolean            _gridLinesON;    
	private String             _lineStyle;                // use "DOTTED" for now
	private int                _numberOfTickLines;        // number of lines in the _tickLine array
	private int                _numberOfPolyLines;        // number of lines in the _polyLine array
	private int                _numberOfAxis;       // number of lines in the _axis array
	private int                _numberOfTexts;
	private int                _centerX;          //display coordinates of the center of the viewport
	private int                _centerY;          //display coordinates of the center of the viewport
	private int                _rectWidth;        //display length of the viewport in x direction
	private int                _rectHeight;       //display length of the viewport in y direction
	private double             _zoom;             //display pixels per image pixel
	private double             _pixelSizeX;       //size in x direction of one pixel in mm
	private double             _pixelSizeY;       //size in y direction of one pixel in mm
	private int                _xTextOffset;
	private int                _yTextOffset;


	private CTransform         imgDispTrans;
	private CTransform         dispImgTras;
	private XpSingularPort     vp = null;

	/**
	 * Consecutive pairs of points are the two ends of one line.
	 */
	private CPoint[]           _polyLine;   //array of end points for the grid lines   
	private CPoint[]           _axis;    // array of end points of the two center axis lines 
	private CPoint[]           _text;
	private CPoint[]           _tickLine;                 //array of end points for the tick lines
	private String[]           _textValue;                //label texts of the grid lines

	private CPoint             centerImagePoint;          //image point of the origin
	private CPoint             oneImageTick;              //one tick spacing in image coordinates
	private CPoint             oneImageGrid;              //one grid spacing in image coordinates
	private CPoint             imageTickDelta;            //half tick length in image coordinates
	private CPoint             centerPoint;               //display point of the image origin
	private CPoint             oneTick;                   //one tick spacing in display coordinates
	private CPoint             oneGrid;                   //one grid spacing in display coordinates
	private CPoint             tickDelta;                 //half tick length in display coordinates
	private CPoint             p1,p2,p3,p4;

	private int                nhorizontal;

	private Color              col;
	private static final DecimalFormat df = new DecimalFormat( "0.0" );  
	private boolean            mousedrag;

	private static final String DOTTEDLINE = "DOTTED";
	/**
	 * Shared by every line drawn with the dotted style.
	 */
	float dashPattern [] = { 2,1,2,1 };  // dash pattern
	BasicStroke dottedStrk = new BasicStroke(1,         // Width
			BasicStroke.CAP_BUTT,    // End cap
			BasicStroke.JOIN_MITER,  // Join style
			10,          // Miter limit
			dashPattern, // Dash pattern
			0);          

	private XpGeomUtils gu = new XpGeomUtils();

	private CTransform   transform;
	private CTransform   _tempTrans;
	private Rectangle    viewport;
	private AffineTransform tx;

	/**
	 * Uses the given viewport directly, so initPaint does not search the parents for one.
	 */
	public XpImageGridVc(XpSingularPort obj)
	{   
		_lineStyle = DOTTEDLINE;
		vp = obj;
		moveHandle = new XpHandleVc(this, 0); 
		moveHandle.setFilled(false);
		this.add(moveHandle);
		_gridSpacing = 50.0;
		_tickSpacing =10.0;
		_tickLength = 5.0;
		_gridLinesON = true;
		_numberOfPolyLines = 0;
		_numberOfTickLines = 0; 
		_numberOfAxis = 0;
		_numberOfTexts = 0;
		_centerX = 0;             //display coordinates of the center of the viewport
		_centerY = 0;             //display coordinates of the center of the viewport
		_rectWidth = 0;           //display length of the viewport in x direction
		_rectHeight = 0;          //display length of the viewport in y direction
		_zoom = 0;
		_pixelSizeX = 0;          //size in x direction of one pixel in mm
		_pixelSizeY = 0;          //size in y direction of one pixel in mm
		_xTextOffset = 0;
		_yTextOffset = 0;
		_polyLine = null;          //array of end points for the grid lines
		_axis = null;              //array of end points of the center axis lines
		_text = null;
		_tickLine = null;          //array of end points for the tick lines
		_textValue = null;         //array of label texts for the grid lines
		centerImagePoint = new CPoint((byte) 0);
		oneImageTick = new CPoint((byte) 0);
		oneImageGrid = new CPoint((byte) 0);
		imageTickDelta = new CPoint((byte) 0);
		centerPoint = new CPoint((byte) 1);
		oneTick = new CPoint((byte) 1);
		oneGrid = new CPoint((byte) 1);
		tickDelta = new CPoint((byte) 1);
		p1 = new CPoint((byte) 1); 
		p2 = new CPoint((byte) 1);
		p3 = new CPoint((byte) 1);
		p4 = new CPoint((byte) 1);
		//number of labels along the horizontal axis
		nhorizontal = 0;
		col = Color.WHITE; 

		viewport = new Rectangle();
		tx       = new AffineTransform();
		transform = new CTransform();
		_tempTrans = new CTransform();
	}


	/**
	 * Leaves the viewport null, so initPaint finds it among the parent components on the first
	 * paint.
	 */
	public XpImageGridVc()
	{   
		_lineStyle = DOTTEDLINE;
		moveHandle = new XpHandleVc(this, 0); 
		moveHandle.setFilled(false);
		this.add(moveHandle);
		_gridSpacing = 50.0;
		_tickSpacing =10.0;
		_tickLength = 5.0;
		_gridLinesON = true;
		_numberOfPolyLines = 0;
		_numberOfTickLines = 0; 
		_numberOfAxis = 0;
		_numberOfTexts = 0;
		_centerX = 0;             //display coordinates of the center of the viewport
		_centerY = 0;             //display coordinates of the center of the viewport
		_rectWidth = 0;           //display length of the viewport in x direction
		_rectHeight = 0;          //display length of the viewport in y direction
		_zoom = 0;
		_pixelSizeX = 0;          //size in x direction of one pixel in mm
		_pixelSizeY = 0;          //size in y direction of one pixel in mm
		_xTextOffset = 0;
		_yTextOffset = 0;
		_polyLine = null;          //array of end points for the grid lines
		_axis = null;              //array of end points of the center axis lines
		_text = null;
		_tickLine = null;          //array of end points for the tick lines
		_textValue = null;         //array of label texts for the grid lines
		centerImagePoint = new CPoint((byte) 0);
		oneImageTick = new CPoint((byte) 0);
		oneImageGrid = new CPoint((byte) 0);
		imageTickDelta = new CPoint((byte) 0);
		centerPoint = new CPoint((byte) 1);
		oneTick = new CPoint((byte) 1);
		oneGrid = new CPoint((byte) 1);
		tickDelta = new CPoint((byte) 1);
		p1 = new CPoint((byte) 1); 
		p2 = new CPoint((byte) 1);
		p3 = new CPoint((byte) 1);
		p4 = new CPoint((byte) 1);
		//number of labels along the horizontal axis
		nhorizontal = 0;
		col = Color.WHITE; 

		viewport = new Rectangle();
		tx       = new AffineTransform();

		transform = new CTransform();        

		_tempTrans = new CTransform();
	}

	/**
	 * Creates a copy of this grid, including its points, lines and transforms.
	 * @return the new XpImageGridVc object
	 */
	public Object clone()
	{
		XpImageGridVc ng = new XpImageGridVc();
		ng.moveHandle.setFilled( moveHandle.isFilled() );
		ng._gridLinesON = _gridLinesON;
		ng._gridSpacing = _gridSpacing;
		ng._tickSpacing = _tickSpacing;
		ng._tickLength = _tickLength;
		ng._lineStyle = _lineStyle;
		ng._numberOfTickLines = _numberOfTickLines;
		ng._numberOfPolyLines = _numberOfPolyLines;
		ng._numberOfAxis = _numberOfAxis;
		ng._numberOfTexts = _numberOfTexts;
		ng._centerX = _centerX;
		ng._centerY = _centerY;
		ng._rectWidth = _rectWidth;
		ng._rectHeight = _rectHeight;
		ng._zoom = _zoom;
		ng._pixelSizeX = _pixelSizeX;
		ng._pixelSizeY = _pixelSizeY;
		ng._xTextOffset = _xTextOffset;
		ng._yTextOffset = _yTextOffset;
		ng.centerImagePoint.setPoint(centerImagePoint);
		ng.oneImageTick.setPoint(oneImageTick);
		ng.oneImageGrid.setPoint(oneImageGrid);
		ng.imageTickDelta.setPoint(imageTickDelta);
		ng.centerPoint.setPoint(centerPoint);
		ng.oneTick.setPoint(oneTick);
		ng.oneGrid.setPoint(oneGrid);
		ng.tickDelta.setPoint(tickDelta);
		ng.p1.setPoint(p1); 
		ng.p2.setPoint(p2);
		ng.p3.setPoint(p3);
		ng.p4.setPoint(p4);
		ng.mousedrag = mousedrag;

		if ( _polyLine != null )
		{
			ng._polyLine = new CPoint[_polyLine.length];
			for ( int i = 0; i < _polyLine.length; ++i )
			{
				ng._polyLine[i] = new CPoint( _polyLine[i] );
			}
		}
		if ( _axis != null )
		{
			ng._axis = new CPoint[_axis.length];
			for ( int i = 0; i < _axis.length; ++i )
			{
				ng._axis[i] = new CPoint( _axis[i] );
			}
		}
		if ( _text != null )
		{
			ng._text = new CPoint[_text.length];
			for ( int i = 0; i < _text.length; ++i )
			{
				ng._text[i] = new CPoint( _text[i] );
			}
		}
		if ( _tickLine != null )
		{
			ng._tickLine = new CPoint[_tickLine.length];
			for ( int i = 0; i < _tickLine.length; ++i )
			{
				ng._tickLine[i] = new CPoint( _tickLine[i] );
			}
		}
		if ( _textValue != null )
		{
			ng._textValue = new String[_textValue.length];
			for ( int i = 0; i < _textValue.length; ++i )
			{
				ng._textValue[i] = _textValue[i];
			}
		}

		if ( dispImgTras != null )
			ng.dispImgTras = (CTransform) dispImgTras.clone();
		if ( imgDispTrans != null )
			ng.imgDispTrans = (CTransform) imgDispTrans.clone();

		return ng;
	}

	/**
	 * Rebuilds every line, tick and label from scratch on each paint, using the viewport's current
	 * size and transform. The viewport is found by walking up the parents when none was given. The
	 * center is reset to the middle of the component unless a drag has moved it.
	 */
	public void initPaint()
	{
		int vp_w = getWidth();
		int vp_h = getHeight();
		_rectWidth = vp_w;
		_rectHeight = vp_h;
		if ( vp == null )
		{
			//The viewport should just be the parent container in this implementation and
			//the way this is contructed. In cases where this changes, wrap the code in conditionals
			//such that this is assign only if the vpInfo has a not changed for a few cycles 
			vp = (XpSingularPort) findParentByClass(this, XpSingularPort.class);
		}
		// Copies the render attributes and gives them a fresh orientation, so the grid is laid out
		// without the image's current orientation.
		XpImageRenderAttributes orgattr = vp.getImageRenderAttributes();
		XpImageRenderAttributes defAttr = new XpImageRenderAttributes(orgattr);
		XpImageOrientation defOrnt = new XpImageOrientation();
		defAttr.setImageOrientation(defOrnt);

		vp.getBounds(viewport);
		int w = vp.getMedicalImageVc().getImageVc().getImage().getWidth();
		int h = vp.getMedicalImageVc().getImageVc().getImage().getHeight();


		gu.calcAffineTransform(viewport, defAttr, w, h, 0.0, true, _pixelSizeX,_pixelSizeY,tx);

		// Load the affine transform into the CTransform.
		//
		transform.load(tx);   // take the affine transform and load it into the CTransform..
		if ( !mousedrag )
		{
			_centerX  = _rectWidth/2;             //display coordinates of the center of the viewport
			_centerY  = _rectHeight/2;             //display coordinates of the center of the viewport
		}
		_xTextOffset = 0;
		_yTextOffset = 0;

		//Set the image to display transform first
		imgDispTrans = transform;
		//Set the display to image transform second
		transform.inverse(_tempTrans);
		dispImgTras = _tempTrans;
		//give a pixel size in mm
		Container c = getParent();
		if ( c instanceof XpImage2DVc )
		{
			XpImage2DVc ivc = (XpImage2DVc) c;
			_pixelSizeX = ivc.getFrame().getPixelDimensionX();
			_pixelSizeY = ivc.getFrame().getPixelDimensionY();
		}
		else
		{
			//The parent is not an image VC yet (e.g. before reparenting); the values set below
			//are temporary values that keep the scale computation from failing
			_pixelSizeY = 1.0;
			_pixelSizeX = 1.0;
		}
		centerImagePoint.setLocation(0,0,0.0);
		//Transform to the display coordinates
		imgDispTrans.transform(centerImagePoint, centerPoint);

		// Tick spacing, grid spacing and half the tick length are converted from mm to image
		// pixels and then to display pixels. The on-screen distances are measured against
		// centerPoint, the image origin.
		oneImageTick.setLocation(_tickSpacing/_pixelSizeX,_tickSpacing/_pixelSizeY,0.0);
		imgDispTrans.transform(oneImageTick, oneTick);

		oneImageGrid.setLocation(_gridSpacing/_pixelSizeX, _gridSpacing/_pixelSizeY, 0.0);
		imgDispTrans.transform(oneImageGrid, oneGrid);

		imageTickDelta.setLocation(_tickLength/2.0/_pixelSizeX, _tickLength/2.0/_pixelSizeY, 0.0);
		imgDispTrans.transform(imageTickDelta, tickDelta);

		double cmWidth_o  = Math.abs(oneGrid.x - centerPoint.x);
		double cmHeight_o = Math.abs(oneGrid.y - centerPoint.y);
		double cmTHeight =  Math.abs(oneTick.y - centerPoint.y);
		double cmTWidth =   Math.abs(oneTick.x - centerPoint.x);
		double tickDeltaX = Math.abs(tickDelta.x - centerPoint.x);
		double tickDeltaY = Math.abs(tickDelta.y - centerPoint.y);

		// choose a grid step factor from the current display scale
		double zoom;
		// _zoom is display pixels per image pixel, taken from how far one grid spacing lands from
		// the origin on screen.
		_zoom = cmWidth_o/oneImageGrid.x;

		// Step factor example: _zoom 0.5 gives 0.51 < 1, so zoom = 1/(floor(4)+1) = 0.2. _zoom 3
		// gives floor(0.75)+1 = 1. _zoom 8 gives floor(2)+1 = 3. The 0.01 margin keeps a _zoom
		// just under 1 on the upper branch.
		if(_zoom+0.01< 1.0)
			zoom = 1.0/(Math.floor(2.0/_zoom)+1.0);
		else
			zoom = Math.floor(_zoom/4.0)+1.0;

		// Dividing by zoom changes the on-screen grid spacing. Labels below divide by the same
		// factor, so each label still matches the distance it marks.
		cmWidth_o  = cmWidth_o/zoom;
		int nbOfCmW   = (int) Math.floor(_rectWidth/cmWidth_o);
		cmHeight_o = cmHeight_o/zoom;
		int nbOfCmH   = (int) Math.floor(_rectHeight/cmHeight_o);
		int nbOfCmTH = (int) Math.floor(_rectHeight/cmTHeight);
		int nbOfCmTW = (int) Math.floor(_rectWidth/cmTWidth);
		initLines( nbOfCmW, nbOfCmH, nbOfCmTW, nbOfCmTH  ); 
		double x,y,y1,y2,x1,x2,value;
		double height_2 = _rectHeight/2.0;
		double width_2 = _rectWidth/2.0;

		//Draw center coordinate axis horizontal and vertical line
		x = _centerX;       
		y1= _centerY-height_2;  
		y2  = _centerY+height_2;
		p1.setLocation(x,y1,0.0); 
		p2.setLocation(x,y2,0.0);
		_axis[0] = p1; _axis[1]=p2; _numberOfAxis++;

		y = _centerY; 
		x1= _centerX-width_2;
		x2= _centerX+width_2;
		p3.setLocation(x1,y,0.0); 
		p4.setLocation(x2,y,0.0);
		_axis[2] = p3; _axis[3]=p4; _numberOfAxis++;

		// Vertical-line labels are stored first in _text and _textValue, and nhorizontal counts
		// them. paintComponent relies on this order to place the two label kinds differently.
		nhorizontal = 0;
		//Vertical grid lines right and left of the center
		for( int i = 1; i<=(int)Math.floor(nbOfCmW/2.0); i++)
		{    
			x1 = _centerX+i*cmWidth_o;
			x2 = _centerX-i*cmWidth_o;

			y1 = _centerY-height_2;  
			y2  = _centerY+height_2;
			_polyLine[_numberOfPolyLines].setLocation(x1,y1,0.0);
			_polyLine[_numberOfPolyLines+1].setLocation(x1,y2,0.0);
			_numberOfPolyLines +=2;
			// Label in centimetres: _gridSpacing 50 mm, i = 2, zoom 1 gives 50*2/10 = 10.0. The
			// line left of the center gets the negated value.
			value = _gridSpacing*i/(10.0*zoom);
			_textValue[_numberOfTexts] = df.format(value) ;
			_text[_numberOfTexts].setLocation(doubleToint(x1) + _xTextOffset, doubleToint(_centerY) - _yTextOffset, 0.0);
			_numberOfTexts++;

			_polyLine[_numberOfPolyLines].setLocation(x2,y1,0.0); 
			_polyLine[_numberOfPolyLines+1].setLocation(x2,y2,0.0);
			_numberOfPolyLines +=2;
			value = _gridSpacing*i/(-10.0*zoom);
			_textValue[_numberOfTexts] = df.format(value);
			_text[_numberOfTexts].setLocation(doubleToint(x2) + _xTextOffset, doubleToint(_centerY) - _yTextOffset, 0.0);
			_numberOfTexts++;
			nhorizontal += 2;
		}

		//Horizontal grid lines below and above the center
		for( int i = 1; i<=(int)Math.floor(nbOfCmH/2.0); i++)
		{      
			x1 = _centerX-width_2;
			x2 = _centerX+width_2;
			y1  = _centerY+i*cmHeight_o;
			y2= _centerY-i*cmHeight_o; 
			_polyLine[_numberOfPolyLines].setLocation(x1,y1,0.0); 
			_polyLine[_numberOfPolyLines+1].setLocation(x2,y1,0.0);
			_numberOfPolyLines +=2;
			// Lines below the center (larger display y) get negative labels, and lines above get
			// positive ones, because display y grows downward.
			value =  _gridSpacing*i/(-10.0*zoom) ;
			_textValue[_numberOfTexts] = df.format(value) ;
			_text[_numberOfTexts].setLocation(doubleToint(_centerX) + _xTextOffset, doubleToint(y1) - _yTextOffset, 0.0);
			_numberOfTexts++;

			_polyLine[_numberOfPolyLines].setLocation(x1,y2,0.0); 
			_polyLine[_numberOfPolyLines+1].setLocation(x2,y2,0.0);
			_numberOfPolyLines +=2;
			value = _gridSpacing*i/(10.0*zoom);
			_textValue[_numberOfTexts] = df.format(value) ;
			_text[_numberOfTexts].setLocation(doubleToint(_centerX) + _xTextOffset, doubleToint(y2) - _yTextOffset, 0.0);
			_numberOfTexts++;
		}

		//Tick marks along the vertical axis
		for( int i = 1; i<=(int)Math.floor(nbOfCmTH/2.0); i++)
		{      
			x1 = _centerX-tickDeltaX;
			x2 = _centerX+tickDeltaX;
			y1  = _centerY+i*cmTHeight;
			y2= _centerY-i*cmTHeight; 
			_tickLine[_numberOfTickLines].setLocation(x1,y1,0.0);     
			_tickLine[_numberOfTickLines+1].setLocation(x2,y1,0.0);   
			_numberOfTickLines += 2;

			_tickLine[_numberOfTickLines].setLocation(x1,y2,0.0);     
			_tickLine[_numberOfTickLines+1].setLocation(x2,y2,0.0);  
			_numberOfTickLines += 2; 
		}

		//Tick marks along the horizontal axis
		for( int i = 1; i<=(int)Math.floor(nbOfCmTW/2.0); i++)
		{      
			y1 = _centerY-tickDeltaY;
			y2 = _centerY+tickDeltaY;
			x1 = _centerX+i*cmTWidth;
			x2 = _centerX-i*cmTWidth; 

			_tickLine[_numberOfTickLines].setLocation(x1,y1,0.0);     
			_tickLine[_numberOfTickLines+1].setLocation(x1,y2,0.0);   
			_numberOfTickLines += 2;

			_tickLine[_numberOfTickLines].setLocation(x2,y1,0.0);     
			_tickLine[_numberOfTickLines+1].setLocation(x2,y2,0.0);   
			_numberOfTickLines += 2;
		}

	}

	public void initLines(int nbOfCmW, int nbOfCmH, int nbOfCmTW, int nbOfCmTH  )
	{
		//In case of successive repaints, we need to throw way the previous arrays and create new ones
		_polyLine = null;
		_text = null;
		_axis = null;
		_tickLine = null;
		_numberOfPolyLines = 0;
		_numberOfTickLines = 0; 
		_numberOfTexts = 0 ;
		_numberOfAxis = 0;

		//Each pair of points makes up one line
		_polyLine = new CPoint[2*(2*(int)Math.floor((double)nbOfCmW/2.0) + 2*(int)Math.floor((double)nbOfCmH/2.0)+2)];
		for(int i=0; i<_polyLine.length; i++)
		{
			_polyLine[i]=new CPoint((byte) 0);
		}
		//End points of the vertical and horizontal center axis lines
		_axis = new CPoint[4];
		for(int i=0; i<_axis.length; i++)
		{
			_axis[i]=new CPoint((byte) 0);
		}


		// One label per grid line: floor(W/2)*2 + floor(H/2)*2 + 2. _textValue must be the same
		// length as _text, because paintComponent indexes both with one loop.
		_text = new CPoint[(int)Math.floor((double)nbOfCmW/2.0)*2+ (int)Math.floor((double)nbOfCmH/2.0)*2+ 2];
		_textValue = new String[(int)Math.floor((double)nbOfCmW/2.0)*2+ (int)Math.floor((double)nbOfCmH/2.0)*2+ 2];
		for(int i=0; i<_text.length; i++)
		{
			_text[i]=new CPoint((byte) 0);
			_textValue[i]= new String();
		}
		// Two points per tick mark, with one tick pair on each side of the center for each step
		// along both axes.
		_tickLine = new CPoint[2*((int)Math.floor((double)nbOfCmTW/2.0)*2+ (int)Math.floor((double)nbOfCmTH/2.0)*2+2)];
		for(int i=0; i<_tickLine.length; i++)
		{
			_tickLine[i]=new CPoint((byte) 0);
		}
	}

	/**
	 * initPaint runs before drawing, so every array is rebuilt for the current component size.
	 */
	public void paintComponent(Graphics g) {

		Graphics2D g2 = (Graphics2D) g;

		g2.setColor(col);
		initPaint();

		if ( _gridLinesON )
			for(int i=0; i<_polyLine.length; i+=2){
				drawLine(g2,_polyLine[i],_polyLine[i+1], 0);

			}            
		// Draws the two axis lines stored as point pairs 0-1 and 2-3.
		for( int i=0; i<=_axis.length-2; i+=2){

			drawLine(g2,_axis[i],_axis[i+1], 0);
		}

		for( int i=0; i<_tickLine.length-2; i+=2){

			drawLine(g2,_tickLine[i],_tickLine[i+1], 0);
		}
		for(int i = 0; i< _text.length; i++)
		{
			String content = _textValue[i];
			FontRenderContext frc = g2.getFontRenderContext();
			Rectangle2D b = g2.getFont().getStringBounds(content, frc);
			int hw = 0;
			int hh = 0;
			// Vertical-line labels are centered horizontally and sit one text height above the
			// point. Horizontal-line labels are shifted right by 0.6 of their width and slightly
			// down.
			if( i < nhorizontal)
			{
				hw = (int)(b.getWidth()*0.5);
				hh = (int)(b.getHeight());
			}
			else 
			{
				hw = (int) -(b.getWidth()*0.6);
				hh = (int) (-b.getHeight()*0.3);
			}
			g.drawString(content, (int)_text[i].x - hw, (int)_text[i].y - hh);
		}
		// Runs after initPaint, so the handle follows the current center in image coordinates.
		setAnchorPoint();
	}

	/**
	 * Rounds half up: 2.5 becomes 3 and -2.5 becomes -2.
	 */
	private int doubleToint(double x) 
	{
		return (int) Math.floor(x+0.5);
	}


	public void setLineStyle(String style) { _lineStyle = style; }   

	public void setGridLinesON(boolean gridON) { _gridLinesON = gridON; }          

	public void setGridSpacing(double grSpacing) { _gridSpacing = grSpacing; } // in mm

	public void setTickSpacing(double tkSpacing) { _tickSpacing = tkSpacing; } // in mm

	public void setTickLength(double tkLength) {  _tickLength = tkLength; } // in mm

	// draw a line from start to end with the specified line style and offset
	public void drawLine(Graphics2D g, CPoint start, CPoint end, int offset){

		// The dotted stroke is set only for the dotted style. Any other style leaves the
		// Graphics2D with whatever stroke it already had.
		if ( _lineStyle.equalsIgnoreCase( DOTTEDLINE ) )
		{
			g.setStroke( dottedStrk );
		}
		g.drawLine(offset+(int)start.x, offset+(int)start.y, offset+(int) end.x, offset+(int) end.y);
	}

	/**
	 *  Responds to drags on the anchor. We want this to move the grid
	 *  in response to drags on the anchor point
	 *  @param e MouseEvent that caused this
	 */           
	public void anchorDragged( MouseEvent e, CPoint pt, Object source )
	{
		mousedrag = true;
		//change the position of the lines
		double x = pt.x;
		double y = pt.y;
		// Truncating to int drops fractional movement on each drag event.
		_centerX  = (int)(_centerX+x);             //display coordinates of the center of the viewport
		_centerY  = (int)(_centerY+y);             //display coordinates of the center of the viewport

		repaint();
	}

	/**
	 *  Messaged when the user first presses mouse inside the
	 *  anchor area.
	 *  @param e MouseEvent that caused this
	 */           
	public void anchorPressed( MouseEvent e, Object source )
	{  
		setColor(Color.cyan);
		repaint();
	}

	//restore the normal color
	public void anchorReleased( MouseEvent e, Object source )
	{    
		setColor(Color.white);
		repaint();
	}

	//set color of the grid
	public void setColor(Color c) 
	{
		col = c;
	}

	/**
	 * Replaces dispImgTras with the component's own display-to-image transform and places the
	 * handle at the grid center in image coordinates.
	 */
	public void setAnchorPoint()
	{
		dispImgTras = getTransform((byte) 1, (byte) 0);

		CPoint disp = new CPoint((byte) 1);
		CPoint imp  = new CPoint((byte) 0);
		disp.setLocation(_centerX, _centerY,0.0);
		dispImgTras.transform( disp, imp );
		moveHandle.setLocation( imp.x, imp.y );
	}

	/**
	 * Writes a point as four attributes prefixed with name, and xml2CPoint reads back the same
	 * names. Renaming a prefix in one method only breaks the round trip.
	 */
	private static String getCPointXml( CPoint p, String name )
	{
		return (name + ".x = \"" + p.x + "\" " + 
				name + ".y = \"" + p.y + "\" " + 
				name + ".z = \"" + p.z + "\" " + 
				name + ".csystem = \"" + p.csystem + "\"");
	}

	private static CPoint xml2CPoint( String name, Element ele )
	{
		return( new CPoint( Double.parseDouble( ele.getAttribute( name + ".x" ) ),
					Double.parseDouble( ele.getAttribute( name + ".y" ) ),
					Double.parseDouble( ele.getAttribute( name + ".z" ) ),
					Byte.parseByte( ele.getAttribute( name + ".csystem" ) ) ) );
	}

	/**
	 * The element name is the class name, and every field becomes an attribute. Array lengths are
	 * written before their items, so createVC can size the arrays first. Arrays that are null are
	 * left out entirely.
	 */
	public String getCPIInfo()
	{
		StringBuffer buf = new StringBuffer();

		buf.append( "<" + getClass().getName() 
		        + " moveHandle.isFilled=\"" + moveHandle.isFilled() + "\""
		        + " gridLinesON = \"" + _gridLinesON + "\""
		        + " gridSpacing = \"" + _gridSpacing + "\""
		        + " tickSpacing = \"" + _tickSpacing + "\""
		        + " tickLength = \"" + _tickLength + "\""
		        + " lineStyle = \"" + _lineStyle + "\""
		        + " numberOfTickLines = \"" + _numberOfTickLines + "\""
		        + " numberOfPolyLines = \"" + _numberOfPolyLines + "\""
		        + " numberOfAxis = \"" + _numberOfAxis + "\""
		        + " numberOfTexts = \"" + _numberOfTexts + "\""
		        + " centerX = \"" + _centerX + "\""
		        + " centerY = \"" + _centerY + "\""
		        + " rectWidth = \"" + _rectWidth + "\""
		        + " rectHeight = \"" + _rectHeight + "\""
		        + " pixelSizeX = \"" + _pixelSizeX + "\""
		        + " pixelSizeY = \"" + _pixelSizeY + "\""
		        + " zoom = \"" + _zoom + "\""
		        + " xTextOffset = \"" + _xTextOffset + "\""
		        + " yTextOffset = \"" + _yTextOffset + "\"" + " " 

		        + getCPointXml( centerImagePoint, "centerImagePoint" ) + " "
		        + getCPointXml( oneImageTick, "oneImageTick" ) + " "
		        + getCPointXml( oneImageGrid, "oneImageGrid" ) + " "
		        + getCPointXml( imageTickDelta, "imageTickDelta" ) + " "
		        + getCPointXml( centerPoint, "centerPoint" ) + " "
		        + getCPointXml( oneTick, "oneTick" ) + " " 
		        + getCPointXml( oneGrid, "oneGrid" ) + " "
		        + getCPointXml( tickDelta, "tickDelta" ) + " "
		        + getCPointXml( p1, "p1" ) + " "
		        + getCPointXml( p2, "p2" ) + " "
		        + getCPointXml( p3, "p3" ) + " "
		        + getCPointXml( p4, "p4" )
		        
		        + " mousedrag = \"" + mousedrag + "\"" );

		if ( _polyLine != null )
		{
			buf.append( " polyLine.length=\"" + _polyLine.length + "\"" );
			for ( int i = 0; i < _polyLine.length; ++i )
			{
				buf.append( " " + getCPointXml( _polyLine[i], "polyLine." + i ) );
			}
		}
		if ( _axis != null )
		{
			buf.append( " axis.length=\"" + _axis.length + "\"" );
			for ( int i = 0; i < _axis.length; ++i )
			{
				buf.append( " " + getCPointXml( _axis[i], "axis." + i ) );
			}
		}
		if ( _text != null )
		{
			buf.append( " text.length=\"" + _text.length + "\"" );
			for ( int i = 0; i < _text.length; ++i )
			{
				buf.append( " " + getCPointXml( _text[i], "text." + i ) );
			}
		}
		if ( _tickLine != null )
		{
			buf.append( " tickLine.length=\"" + _tickLine.length + "\"" );
			for ( int i = 0; i < _tickLine.length; ++i )
			{
				buf.append( " " + getCPointXml( _tickLine[i], "tickLine." + i ) );
			}
		}
		if ( _textValue != null )
		{
			buf.append( " textValue.length=\"" + _textValue.length + "\"" );
			for ( int i = 0; i < _textValue.length; ++i )
			{
				buf.append( " textValue." + i + "=\"" + _textValue[i] + "\"" );
			}
		}
		if ( dispImgTras != null )
			buf.append( " " + getCTransformString( dispImgTras, "dispImgTras" ) );
		if ( imgDispTrans != null )
			buf.append( " " + getCTransformString( imgDispTrans, "imgDispTrans" ) );
		buf.append( "/>" );

		return(buf.toString());
	}

	/**
	 * One attribute per matrix entry, indexed from 0 to m.length-1, which matches xml2Transform.
	 */
	private static String getCTransformString( CTransform xform, String name )
	{
		StringBuffer buf = new StringBuffer();

		for ( int i = 0; i < xform.m.length; ++i )
		{
			buf.append( " " + name + "." + i + "=\"" + xform.m[i] + "\"" );
		}

		return(buf.toString());
	}

	private static CTransform xml2Transform( String name, Element elem )
	{
		CTransform xform = new CTransform();
		for ( int i = 0; i < xform.m.length; ++i )
		{
			xform.m[i] = Double.parseDouble( elem.getAttribute( name + "." + i ) );
		}

		return(xform);
	}

	/**
	 * Rebuilds a grid from getCPIInfo output. On parser or I/O errors the stack trace is printed,
	 * and the grid is returned with only the fields read before the failure. A malformed number
	 * throws NumberFormatException, which is not caught here.
	 */
	public static XpImageGridVc createVC( String info )
	{
		XpImageGridVc ng = new XpImageGridVc();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(info)));
			Element elem = doc.getDocumentElement();

			// Boolean.parseBoolean yields false for any text other than "true" in any case,
			// including a missing attribute.
			ng.moveHandle.setFilled( Boolean.parseBoolean( elem.getAttribute( "moveHandle.isFilled" ) ) );
			ng._gridLinesON = Boolean.parseBoolean( elem.getAttribute( "gridLinesON" ) );
			ng._gridSpacing = Double.parseDouble( elem.getAttribute( "gridSpacing" ) );
			ng._tickSpacing = Double.parseDouble( elem.getAttribute( "tickSpacing" ) );
			ng._tickLength = Double.parseDouble( elem.getAttribute( "tickLength" ) );
			ng._lineStyle = elem.getAttribute( "lineStyle" );
			ng._numberOfTickLines = Integer.parseInt( elem.getAttribute( "numberOfTickLines" ) );
			ng._numberOfPolyLines = Integer.parseInt( elem.getAttribute( "numberOfPolyLines" ) );
			ng._numberOfAxis = Integer.parseInt( elem.getAttribute( "numberOfAxis" ) );
			ng._numberOfTexts = Integer.parseInt( elem.getAttribute( "numberOfTexts" ) );
			ng._centerX = Integer.parseInt( elem.getAttribute( "centerX" ) );
			ng._centerY = Integer.parseInt( elem.getAttribute( "centerY" ) );
			ng._rectWidth = Integer.parseInt( elem.getAttribute( "rectWidth" ) );
			ng._rectHeight = Integer.parseInt( elem.getAttribute( "rectHeight" ) );
			ng._zoom = Double.parseDouble( elem.getAttribute( "zoom" ) );
			ng._pixelSizeX = Double.parseDouble( elem.getAttribute( "pixelSizeX" ) );
			ng._pixelSizeY = Double.parseDouble( elem.getAttribute( "pixelSizeY" ) );
			ng._xTextOffset = Integer.parseInt( elem.getAttribute( "xTextOffset" ) );
			ng._yTextOffset = Integer.parseInt( elem.getAttribute( "yTextOffset" ) );

			ng.centerImagePoint.setPoint(xml2CPoint( "centerImagePoint", elem ));
			ng.oneImageTick.setPoint(xml2CPoint( "oneImageTick", elem ));
			ng.oneImageGrid.setPoint(xml2CPoint( "oneImageGrid", elem ));
			ng.imageTickDelta.setPoint(xml2CPoint( "imageTickDelta", elem ));
			ng.centerPoint.setPoint(xml2CPoint( "centerPoint", elem ));
			ng.oneTick.setPoint(xml2CPoint( "oneTick", elem ));
			ng.oneGrid.setPoint(xml2CPoint( "oneGrid", elem ));
			ng.tickDelta.setPoint(xml2CPoint( "tickDelta", elem ));
			ng.p1.setPoint(xml2CPoint( "p1", elem )); 
			ng.p2.setPoint(xml2CPoint( "p2", elem ));
			ng.p3.setPoint(xml2CPoint( "p3", elem ));
			ng.p4.setPoint(xml2CPoint( "p4", elem ));

			ng.mousedrag = Boolean.parseBoolean( elem.getAttribute( "mousedrag" ) );

			// getAttribute returns an empty string for a missing attribute, so an empty length
			// means the array was null when saved, and it stays null here.
			String plength = elem.getAttribute( "polyLine.length" );
			if ( (plength != null) && plength.length() > 0 )
			{
				ng._polyLine = new CPoint[Integer.parseInt( plength )];
				for ( int i = 0; i < ng._polyLine.length; ++i )
				{
					ng._polyLine[i] = xml2CPoint( "polyLine." + i, elem );
				}
			}
			
			String alength = elem.getAttribute( "axis.length" );
			if ( (alength != null) && alength.length() > 0 )
			{
				ng._axis = new CPoint[Integer.parseInt( alength )];
				for ( int i = 0; i < ng._axis.length; ++i )
				{
					ng._axis[i] = xml2CPoint( "axis." + i, elem );
				}
			}
			
			String tlength = elem.getAttribute( "text.length" );
			if ( (tlength != null) && tlength.length() > 0 )
			{
				ng._text = new CPoint[Integer.parseInt( tlength )];
				for ( int i = 0; i < ng._text.length; ++i )
				{
					ng._text[i] = xml2CPoint( "text." + i, elem );
				}
			}
			
			String tlinelen = elem.getAttribute( "tickLine.length" );
			if ( (tlinelen != null) && tlinelen.length() > 0 )
			{
				ng._tickLine = new CPoint[Integer.parseInt( tlinelen )];
				for ( int i = 0; i < ng._tickLine.length; ++i )
				{
					ng._tickLine[i] = xml2CPoint( "tickLine." + i, elem );
				}
			}
			
			String tvallen = elem.getAttribute( "textValue.length" );
			if ( (tvallen != null) && tvallen.length() > 0 )
			{
				ng._textValue = new String[Integer.parseInt( tvallen )];
				for ( int i = 0; i < ng._textValue.length; ++i )
				{
					ng._textValue[i] = elem.getAttribute( "textValue." + i );
				}
			}
			
			if ( elem.getAttribute( "dispImgTras.0" ).length() > 0 )
				ng.dispImgTras = xml2Transform( "dispImgTras", elem );
			if ( elem.getAttribute( "imgDispTrans.0" ).length() > 0 )
				ng.imgDispTrans = xml2Transform( "imgDispTrans", elem );
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return(ng);
	}
}
