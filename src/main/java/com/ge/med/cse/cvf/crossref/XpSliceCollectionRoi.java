/*
 * Draws cross-reference lines over a displayed medical image. Each added slice's plane is
 * intersected with the displayed image's plane, and the resulting segment is drawn as a dashed
 * line labelled "series/image". addSlice, addSlices and setImage only record state and set the
 * validate flag, and postCrossReference turns that into image-space endpoint pairs in segments.
 * paintRoi transforms those pairs to drawing coordinates, clips them to the view bounds that
 * initialize stores, pulls endpoints back from annotations found through annotModel, and draws
 * each line and its label. paintRoi must run before the public methods updateXRefLineEndpoints and
 * isSliceLabelIntersecting, because paintRoi is what fetches annotModel.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.JImage2DVc;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpAnnotationPolicy;
import com.ge.med.terra.jami.capable.GrayScaleCapable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.Visible;
import com.ge.med.terra.jami.roi.XpRoiEvent;
import com.ge.med.terra.jami.roi.XpRoiEventListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.MouseInputListener;

/**
 * Acts as a display-only ROI: contains reports no hit, isSelected is always false and setSelected
 * does nothing, so its behaviour lives in painting and in the listeners it notifies.
 */
public class XpSliceCollectionRoi implements RoiActor, Replicable,   Visible, GrayScaleCapable {
	
	/**
	 * Holds myXpSlice wrappers, no two sharing an image UID. Index i here also indexes
	 * segments[2*i] and segments[2*i+1], and the keys of both slice-point maps.
	 */
	private ArrayList slices = new ArrayList();
	/**
	 * Rebuilt as a new list at every visible paint and null before the first one. An entry is
	 * added only when none of the four clipped coordinates is zero.
	 */
	private ArrayList atualSlicesDrawn = null;  // image numbers of the slices actually drawn; excludes slices whose intersections lie outside the vc.
	private XpImage image = null;
	/**
	 * Two endpoints per slice in image coordinates, rebuilt by postCrossReference. A pair of equal
	 * points means no intersection, and that slice is skipped at paint time. Null when the last
	 * recompute saw no slices.
	 */
	private Point2D [] segments = null;
	/**
	 * paintRoi draws a line only for "SOLID" or "DOTTED" (exact, case-sensitive match), and both
	 * go through drawDottedLine. Any other value, or null, still leaves the label drawn.
	 */
	private String lineStyle ="DOTTED"; 
	private Color lineColor = Color.cyan; 
	/**
	 * Set whenever slices are added or the image changes. Only postCrossReference clears it, and
	 * only once an image is present, so slices added before any image wait for setImage or the
	 * next paint.
	 */
	private boolean validate = false;
	private boolean visible = true;
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Reusable holders that image.getValue fills for each added image; their values become the
	 * wrapper's series number, image number and UID. addSlice and addSlices share them, so each
	 * fill must be read before the next image fills them again.
	 */
	private XpDicomElement ser = new XpDicomElement(0x0020,
		0x0011);
    private XpDicomElement img = new XpDicomElement(0x0020,
		0x0013);
    private XpDicomElement imguid = new XpDicomElement(0x0008,
		0x0018);
	/**
	 * Length of the longest label string seen so far; removeAllSlices resets it and clone copies
	 * it.
	 */
	private int largestAnnotationLen = 0;
	/**
	 * Recounted by postCrossReference as the number of slices whose segment endpoints differ; zero
	 * makes it log user message 6.
	 */
	private int numIntersections = 0;
	private boolean grayscaleMode = false;
	/**
	 * Step, in drawing pixels, of the walks from a line's midpoint toward its ends in the
	 * annotation-avoidance searches.
	 */
	private final int iterationTolerance = 2;
	/**
	 * Half-width of the band scanned across the line at each step, so each step tests 17 one-pixel
	 * samples (-8 to +8).
	 */
	private final int proximityTolerance=8;
	/**
	 * Four pixels, taken off the view width and height for edge tests. They are also added per
	 * character when estimating label length, and added to the widest character when spacing label
	 * glyphs.
	 */
	private final int offsetXY = 4;
	/**
	 * Fetched from the view's grandparent at each paint. It is null until the first visible paint,
	 * and every annotation test dereferences it.
	 */
	private XpAnnotationModel annotModel=null;
	/**
	 * Read once per instance, default 0.2. An endpoint is moved only if the line would still be at
	 * least this fraction of the view width (shallow lines) or height (steep lines). Example: view
	 * width 504 gives 500 * 0.2 = 100 px.
	 */
	private final Double crossRefLineToViewPortSizeRatio = Double.parseDouble(CvPropertiesManager.getProperty("cvf.xref.line.length.minimum", "0.2"));
	/**
	 * Becomes true the first time any endpoint is pulled back from an annotation; nothing in this
	 * class sets it back to false.
	 */
	private boolean crossRefLinesUpdated =false;
	/**
	 * Stays true once any label check has hit; see isSliceLabelIntersecting.
	 */
	private boolean annotationIntersectingSliceNumber = false;
    
	/**
	 * Copies the image, deep-copies each slice wrapper, and copies visibility; line style, colour
	 * and grayscale mode take their defaults and the listener lists start empty. setImage runs
	 * first on a copy whose validate is false, so nothing is computed until validate is set below
	 * and the copy is painted.
	 */
	public Object clone(){
		XpSliceCollectionRoi slroi = new XpSliceCollectionRoi();
		slroi.setImage(image);
		for(int i=0;i<slices.size();i++){
			myXpSlice sl = (myXpSlice)((myXpSlice)(slices.get(i))).clone();
			slroi.slices.add(sl);
			slroi.largestAnnotationLen = largestAnnotationLen;
		}
		slroi.validate = true;
		// setVisible also fires a "ROI_MODEL" property change; the fresh copy has no listeners
		// yet.
		slroi.setVisible(this.isVisible());
		return slroi;
	}
	
    /**
     * Null is ignored. A slice whose image UID is already held is dropped without setting
     * validate, so re-adding the same image triggers no recompute.
     */
    public void addSlice(XpMedicalImage image) {
    	
    	if( image == null)
    		return;

		image.getValue(imguid);
		image.getValue(img);
		image.getValue(ser);
		

		myXpSlice sl = new myXpSlice(new XpSlice(image),ser.getIntValue(),img.getIntValue(),imguid.getStringValue());
		// contains relies on myXpSlice.equals, which compares image UIDs only.
		if(slices.contains(sl))
			return;
		
		slices.add(sl);
		// The new slice is the last entry, so its label is checked against the running maximum.
		String sliceSting = getSliceString(slices.size()-1);
		int sliceStringLen  = (sliceSting!=null)?sliceSting.length():0;
		if(sliceStringLen > largestAnnotationLen)
			largestAnnotationLen = sliceStringLen;
		// cross reference is computed at paint time
		validate = true;
	}
    
    /**
     * A null or empty array returns without touching validate, and the elements themselves must be
     * non-null. validate is set after the loop even when every image was a duplicate.
     */
    public void addSlices(XpMedicalImage [] images) {   	
    	if(images== null || images.length==0)
    		return;

    	for(int i=0; i<images.length;i++) {
			images[i].getValue(imguid);
			images[i].getValue(img);
			images[i].getValue(ser);
			
			myXpSlice sl = new myXpSlice(new XpSlice(images[i]),ser.getIntValue(),img.getIntValue(),imguid.getStringValue());
	
			if(slices.contains(sl))
				continue;
			
			slices.add(sl);
			String sliceSting = getSliceString(slices.size()-1);
			int sliceStringLen  = (sliceSting!=null)?sliceSting.length():0;
			if(sliceStringLen > largestAnnotationLen)
				largestAnnotationLen = sliceStringLen;

    	}	
    	validate = true;
	}
    
    /**
     * Leaves segments and validate as they are. With no slices the paint loop runs zero times, and
     * a later add sets validate so segments are rebuilt.
     */
    public void removeAllSlices()
    {
    	slices.clear();
    	largestAnnotationLen = 0;
    }    
    
	public final int getNumberOfSlices() {
		return slices.size();
	}

	/**
	 * Does nothing beyond zeroing numIntersections unless validate is set and an image is present.
	 * In that case each slice gets the intersection of the displayed image's plane with its own. A
	 * degenerate result (both points equal) is retried against the slice's infinite plane. The
	 * pair is stored even if it is still degenerate, so indexes stay aligned. With no slices it
	 * stores null and still logs message 6.
	 */
	private void postCrossReference() {
		// Post operations
		// Checks and Calculates only for the specific slices in the slice
		// collection.ROI
		numIntersections = 0;
		if (validate) {
			if (image != null) {
				if (slices.size() > 0) {
					segments = new Point2D[2 * slices.size()];
					for (int i = 0; i < slices.size(); i++) {
						myXpSlice s = (myXpSlice) slices.get(i);
						Point2D[] p = image.getSlice().getIntersection(
								s.getSlice());
						if (p[0].equals(p[1]))
							p = image.getSlice().getIntersectionWithInfinite(
									s.getSlice());
						segments[2 * i] = p[0];
						segments[2 * i + 1] = p[1];
						if (!p[0].equals(p[1]))
							numIntersections++; 

					}
				} else {
					segments = null;

				}
				validate = false;


				// no slice intersects the image: report it to the user
				if (numIntersections == 0) {
					XPCrossRefLinesManager.logUserMessage(6);
				}
			 
			 }

		}
	}

	
	
	/**
	 * Draws a line between the given start and end points.
	 * 
	 * @param g
	 * @param start
	 * @param end
	 */
   final void line(Graphics g,Point2D start, Point2D end,int offset)
    {
    	// offset is added to both ends, and the int casts truncate toward zero, so (3.7, -2.4)
    	// with offset 0 becomes (3, -2).
    	g.drawLine(offset+(int)start.getX(),offset+(int)start.getY(),
 							offset+(int) end.getX(), offset+(int)end.getY());
    }
    
    /**
     * Given 2 lines line1 and line2, it returns the point of
     * intersection of the lines... returns null if no intersection
     * @param line1
     * @param line2
     * @return
     */
    private Point2D intersect(Line2D.Double line1,Line2D.Double line2)
    {
    	// Works on copies because a vertical line's x2 is nudged by one unit below. The callers
    	// pass the shared view border lines, which must keep their exact coordinates.
    	Line2D.Double l1 = new Line2D.Double(line1.getP1(),line1.getP2());
    	Line2D.Double l2 = new Line2D.Double(line2.getP1(),line2.getP2());
    				
    	if(l1.intersectsLine(l2))
    	{
    		// A vertical line is treated as rising over a one-unit run so its slope is finite.
    		// Example: left border (0,0)-(0,100) becomes slope 100, intercept 0. Crossed with
    		// (-10,50)-(10,50), slope 0 and intercept 50, it gives x = 50/100 = 0.5, returning
    		// (0.5, 50).
    		if(l1.x2 == l1.x1)
    			l1.x2 = l1.x2 + 1;
    		double m1 = (l1.y2 - l1.y1)/(l1.x2 - l1.x1);
    		double c1 = l1.y1 - m1*l1.x1;
    	
    		if(l2.x2 == l2.x1)
    			l2.x2 = l2.x2 + 1;
    		double m2 = (l2.y2 - l2.y1)/(l2.x2 - l2.x1);
    		
    		double c2 = l2.y1 - m2*l2.x1;
    		// (c2-c1)/(m1-m2) => (c1-c2)/(m2-m1)
    		
    		double x = (c2-c1)/(m1-m2);
    		double y = m1*x + c1;
    		return (new Point2D.Double(x,y));
    	}
    	else
    		return null;
    }

    
    
    
    /**
     * Clips the line to the bounds of the view component and moves its
     * endpoints away from annotations; sets both points to (0,0) if the
     * line lies completely outside.
     */
    private void getValidPoints(Point2D points[], XpVisualComponent vc)
    {
    	// Reads the bounds x, y, w, h and the four border lines that initialize stored, so
    	// initialize must run first in the same paint. Endpoints are replaced in the caller's
    	// array.
    	Line2D.Double line = new Line2D.Double(points[0],points[1]);
    	// Each test orders the two endpoints before comparing, so a line counts as inside only
    	// when both endpoints lie within the rectangle on both axes.
    	boolean xinside=(points[0].getX()<=points[1].getX())?
    					(points[0].getX()>=x && points[1].getX()<=x+w):
    					(points[1].getX()>=x && points[0].getX()<=x+w),
    		yinside = (points[0].getY()<=points[1].getY())?
					(points[0].getY()>=y && points[1].getY()<=y+h):
					(points[1].getY()>=y && points[0].getY()<=y+h);
    	boolean intersects = false;
    	if(xinside && yinside)
    	{
    		// Update Cross reference line endpoints to ensure they are
    		// beyond patient annotation.
    		updateXRefLineEndpoints(points,vc);
    	}    
    	else	
    	{
	   	// Every border test uses the original, unclipped line, and only an endpoint beyond that
	   	// border is replaced. Example: bounds at 0,0 sized 100x100 and line (-20,50)-(50,50). Only
	   	// the left border crosses, so points[0] becomes about (0.5,50) and points[1] stays.
	   	if(vcLeft.intersectsLine(line))
    	{
    		if(points[0].getX()<x)
    			points[0] = intersect(vcLeft,line);
    		if(points[1].getX()<x)
    			points[1] = intersect(vcLeft,line);
    		intersects = true;
    		
    	}

    	if(vcTop.intersectsLine(line))
    	{
    		if(points[0].getY()<y)
    			points[0] = intersect(vcTop,line);
    		if(points[1].getY()<y)
    			points[1] = intersect(vcTop,line);
    		intersects = true;
    	}
    		
		
    	if(vcRight.intersectsLine(line))
    	{
    		if(points[0].getX()>x+w)
    			points[0] = intersect(vcRight,line);
    		if(points[1].getX()>x+w)
    			points[1] = intersect(vcRight,line);
    		intersects = true;
    	}
    		
	
    	if(vcBot.intersectsLine(line))
    	{
    		if(points[0].getY()>y+h)
    			points[0] = intersect(vcBot,line);
    		if(points[1].getY()>y+h)
    			points[1] = intersect(vcBot,line);
    		intersects = true;
    	}
    	

    	// No border crossed and not fully inside means the line lies wholly outside. The all-zero
    	// pair is what paintRoi checks to skip the label and line.
    	if(!intersects)
    	{
    		points[0] = new Point2D.Double(0,0);
    		points[1] = new Point2D.Double(0,0);    
    	}
    	else {
    		updateXRefLineEndpoints(points,vc);
    	}
    }
    }
    
    /**
     * Border lines of the view, rewritten by initialize at every paint. The int locals x and y in
     * drawSliceNumberInGivenDirection, and the parameters of contains, hide the bound fields
     * below.
     */
    Line2D.Double 	vcLeft = new Line2D.Double(),
			vcTop = new Line2D.Double(),
    		vcRight = new Line2D.Double(),
    		vcBot = new Line2D.Double();
    /**
     * Bounds from vc.getX, getY, getWidth and getHeight; a line is inside when it stays within
     * x..x+w and y..y+h.
     */
    double x,y,w,h;
    
    
	/**
	 * Stores the bounds of the view component and constructs
	 * the 4 line objects of its borders
	 * @param vc
	 */
	public void initialize(XpVisualComponent vc,Graphics2D g)
	{
		/*Saving Previous Font*/
		Font prevfont = g.getFont();

		// The annotation font is set and the saved font restored straight away, so g leaves with
		// the font it came in with.
		XpAnnotationPolicy ap = XpAnnotationModel.getAnnotationPolicy();
		Font afont = ap.getAnnotationFont(vc.getWidth(), vc.getHeight());
		g.setFont(afont); 
		
		g.setFont(prevfont);
		
		x =vc.getX();
		y =vc.getY();
		w =vc.getWidth();
		h =vc.getHeight();
		
		vcLeft.setLine(x,y,x,y+h);
    	vcTop.setLine(x,y,x+w,y);
    	vcRight.setLine(x+w,y,x+w,y+h);
    	vcBot.setLine(x,y+h,x+w,y+h);
		
	}

	/**
	 * Keyed by slice index; the value is x0 + x1 + y0 + y1 of the transformed endpoints before
	 * clipping and adjustment. Example: (10,20) and (110,20) store 160. Entries are written for
	 * every slice at each paint and overwritten, not cleared, so keys from an earlier, longer
	 * slice list stay.
	 */
	private final Map<Integer, Double> initialSlicePointsMap = new HashMap<Integer, Double>();
	/**
	 * Same sum after getValidPoints and endpoint adjustment, written only for slices with a real
	 * intersection. A sum that differs from the initial map means that slice's endpoints moved.
	 */
	private final Map<Integer, Double> finalSlicePointsMap = new HashMap<Integer, Double>();
	/**
	 * Order matters. annotModel is fetched first because the clipping and label steps query it,
	 * then segments are recomputed if stale, then initialize stores the bounds getValidPoints
	 * needs. The casts require vc's parent to be a JImage2DVc whose parent is an
	 * XpMedicalImage2DVc.
	 */
	public void paintRoi(XpVisualComponent vc, Graphics2D g) {
		 	
		if(!visible)
				 return;
		
		JImage2DVc image2DVC = (JImage2DVc) vc.getParent();
		XpMedicalImage2DVc xpMedicalImage2DVc =(XpMedicalImage2DVc) image2DVC.getParent();
		annotModel = xpMedicalImage2DVc.getAnnotationModel();
		
		// at maps the stored segment points into the coordinates the view draws in.
		CTransform t = vc.getTransform((byte) 0, (byte) 1);
		AffineTransform at = t.getTransform2D();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		
		if(validate && image != null){
			postCrossReference();
			validate = false;
		}
			
		initialize(vc,g);
        
		int sliceNumberingPos = 0;
  		// A fresh list at each visible paint, so getActualSlicesDrawn describes only the latest
  		// one; an invisible ROI keeps the previous list.
  		atualSlicesDrawn = new ArrayList();
        
        if(segments != null)
        {	
        	
        	for(int i=0;i< slices.size();i++)
        	{
        		
        		Point2D p1 = segments[2*i];
        		Point2D p2 = segments[2*i +1];
        		Point2D  []dp = new Point2D.Double[2];
 	
        		// dp[0] and dp[1] are still null, so transform allocates new points. The later
        		// clipping and setLocation calls therefore leave segments untouched.
        		dp[0] = at.transform(p1,dp[0]);
        		dp[1] = at.transform(p2,dp[1]);
        		
        		Double sumTotalBeforeUpdation = dp[0].getX()+dp[1].getX()+dp[0].getY()+dp[1].getY();
        		initialSlicePointsMap.put(i, sumTotalBeforeUpdation);
        		
        		Point2D  []dp_HorizontalVertical =new Point2D.Double[2];

        		/*Saving Previous Font*/
        		Font prevfont = g.getFont();
        		
        		XpAnnotationPolicy ap = XpAnnotationModel.getAnnotationPolicy();
        		Font afont = ap.getAnnotationFont(vc.getWidth(), vc.getHeight());
        		
        		g.setFont(afont); 
        		
        		String sliceStr = getSliceString(i); 
        		// Estimated label length in the annotation font: the width of 'm' per character
        		// plus offsetXY per character. Example: "3/12" with 'm' 9 px wide gives 4*9 + 4*4
        		// = 52.
        		double sliceNumberLength = g.getFontMetrics().charWidth('m')*sliceStr.length() +sliceStr.length()*offsetXY;
        		
        		g.setFont(prevfont); /*Setting back to original font*/
        		
        		// Slices with no intersection are neither drawn nor counted in the label
        		// alternation below.
        		if(!(p1.getX()== p2.getX() && p1.getY()==p2.getY()))
        		{
        			// Grayscale mode forces white for both the line and the label, overriding
        			// lineColor.
        			if(isGrayScaleMode())
        				g.setColor(Color.WHITE);
        			else
        				g.setColor(this.lineColor);
        			
        		// Logic to whether label with respect to direction of line and also ensuring
        		// specified relative position pos conditions are met.
        		double ang = Math.abs(Math.atan2(Math.abs(dp[1].getY() - dp[0].getY()),
        					                             Math.abs(dp[1].getX() - dp[0].getX())));
        		// ang lies between 0 and 90 degrees since both deltas are absolute, so a line
        		// counts as vertical past 45 degrees. direction is +1 when the first point comes
        		// first along that main axis. Example: (10,200)->(15,40) is vertical with
        		// direction -1. Both values use the unclipped transformed points.
        		boolean vertical = (Math.toDegrees(ang) > 45)?true:false;
        		int direction = (vertical)? (dp[0].getY() < dp[1].getY())?1:-1
        	                              :(dp[0].getX() < dp[1].getX())?1:-1;
        			
        		// reverse is true when the label sits at the first point and the line runs
        		// forward, or at the second point and it runs backward. drawsliceNumber flips it
        		// again if the label would hit an annotation.
        		boolean reverse = ( (sliceNumberingPos == 0) && (direction == 1) ) ||
        						  ( (sliceNumberingPos == 1) && (direction == -1) );
				// May zero both points (line outside the view) or move either endpoint, in place.
				getValidPoints(dp,vc);	
								
				Double sumTotalAfterUpdation = dp[0].getX()+dp[1].getX()+dp[0].getY()+dp[1].getY();
				finalSlicePointsMap.put(i, sumTotalAfterUpdation);

				
				// For an exactly horizontal line, the drawn copy is shortened by the label length
				// at the labelled end. Example: (10,50)-(200,50) with the label at point 0 and
				// length 52 draws (62,50)-(200,50). The vertical branch does the same along y.
				if((dp[0].getY()==dp[1].getY()) && (dp[0].getX() != dp[1].getX())) 
				{
					if (sliceNumberingPos==0)
					{	
						dp_HorizontalVertical[0] = new Point2D.Double(dp[0].getX()+sliceNumberLength, dp[0].getY());
						dp_HorizontalVertical[1] = new Point2D.Double(dp[1].getX(), dp[0].getY());
					}
					else
					{
						dp_HorizontalVertical[0] = new Point2D.Double(dp[0].getX(), dp[0].getY());
						dp_HorizontalVertical[1] = new Point2D.Double(dp[1].getX()-sliceNumberLength,dp[0].getY());
					}
				}
				else if((dp[0].getY()!=dp[1].getY()) && (dp[0].getX() == dp[1].getX()))
				{
					if (sliceNumberingPos==0)
					{	
						dp_HorizontalVertical[0] = new Point2D.Double(dp[0].getX(), dp[0].getY()+sliceNumberLength);
						dp_HorizontalVertical[1] = new Point2D.Double(dp[1].getX(), dp[1].getY());
					}
					else
					{
						dp_HorizontalVertical[0] = new Point2D.Double(dp[0].getX(), dp[0].getY());
						dp_HorizontalVertical[1] = new Point2D.Double(dp[1].getX(),dp[1].getY()-sliceNumberLength);
					}
				}
        				
        		g.setFont(afont); 
        			
        			
        		// The all-zero pair from getValidPoints marks a line outside the view; any other
        		// pair gets a label at the current end.
        		if(dp[1].getY() != 0 || dp[0].getY() != 0 || dp[1].getX() != 0 || dp[0].getX() != 0)
        		drawsliceNumber(g,i,(int)dp[sliceNumberingPos].getX()
												,(int)dp[sliceNumberingPos].getY()
												,vertical, reverse, sliceNumberLength, vc, dp);

        			
        		if(this.lineStyle!=null)
        		{
        			// The image number is recorded only when none of the four coordinates is zero.
        			if(dp[0].getX() != 0 && dp[0].getY() != 0 
        					&& dp[1].getX() != 0 && dp[1].getY() != 0)
        			atualSlicesDrawn.add(Integer.valueOf(((myXpSlice)slices.get(i)).imgNum));
        				
        					if(dp[1].getY() != 0 || dp[0].getY() != 0 
        							|| dp[1].getX() != 0 || dp[0].getX() != 0)
        					{
        					// Inclined lines draw from dp, while exact horizontal or vertical ones
        					// draw the shortened copy in dp_HorizontalVertical. Both styles use
        					// the same dashed stroke.
        					if(this.lineStyle.compareTo("SOLID")==0)
        						{
        						if((dp[0].getY()!=dp[1].getY()) && (dp[0].getX() != dp[1].getX()))
        							drawDottedLine(g,dp[0],dp[1],0);
        						else
        							drawDottedLine(g,dp_HorizontalVertical[0],dp_HorizontalVertical[1],0);
        					    }
        					else if(this.lineStyle.compareTo("DOTTED")==0)
        						{
        						if((dp[0].getY()!=dp[1].getY()) && (dp[0].getX() != dp[1].getX()))
        							drawDottedLine(g,dp[0],dp[1],0);
        						else
        							drawDottedLine(g,dp_HorizontalVertical[0],dp_HorizontalVertical[1],0);
        						}
        					}
        				}
					// Labels alternate between the first and second endpoint from one drawn line
					// to the next.
					if(sliceNumberingPos==0)
						sliceNumberingPos=1;
					else
					sliceNumberingPos=0;
        		}
         }
    }
	}

	/**
	 * Label for the slice at index; for example, series 3, image 12 gives "3/12". Returns null for
	 * an empty list or an index past the end.
	 */
	private String getSliceString(int index) {
		if(slices==null || slices.isEmpty() || index>=slices.size()
				|| (index>0 && index>=slices.size()) )
			return null;
		myXpSlice s = (myXpSlice)slices.get(index);
		return ""+s.getSeriesNumber()+"/"+s.getImageNumber();
	}


	/**
	 * @param g
	 * @param index
	 * @param xPos
	 * @param yPos
	 * @param vertical
	 * @param reverse
	 * @param sliceNumberLength 
	 * @param vc 
	 * @param points 
	 */
	private void drawsliceNumber(Graphics2D g, int index, int xPos,
			int yPos, boolean vertical, boolean reverse, double sliceNumberLength, XpVisualComponent vc, Point2D [] points) {
				
				boolean sliceNumberContainsAnnotation = false;
				
 		        myXpSlice sl = (myXpSlice)slices.get(index);
				// Rebuilds the same "series/image" text as getSliceString.
				char []chars = (sl.getSeriesNumber()+"/"+sl.getImageNumber()).toCharArray();
					 
				// The final direction is reverse, flipped whenever the label would overlap an
				// annotation or the view edge. So reverse with no hit draws reversed, reverse with
				// a hit draws forward, and the reverse holds for non-reverse. The hit test checks
				// both clipped endpoints, not only the labelled one.
				sliceNumberContainsAnnotation = isSliceLabelIntersecting(sliceNumberLength, vc, points);
					
					if(reverse)
						if(sliceNumberContainsAnnotation)
							drawSliceNumberInGivenDirection(g, index, xPos, yPos, vertical, chars,false);
						else
							drawSliceNumberInGivenDirection(g, index, xPos, yPos, vertical, chars,true);
					else
						if(sliceNumberContainsAnnotation)
							drawSliceNumberInGivenDirection(g, index, xPos, yPos, vertical, chars,true);
						else
							drawSliceNumberInGivenDirection(g, index, xPos, yPos, vertical, chars,false);
	}
				
		/**
		 * @param g
		 * @param index
		 * @param xPos
		 * @param yPos
		 * @param vertical
		 * @param chars
		 * @param isReverse
		 */
		private void drawSliceNumberInGivenDirection(
				Graphics2D g, int index, int xPos, int yPos, boolean vertical, 
				char [] chars, boolean isReverse) {
			    int offset = 0;
			    // After the loop, offset holds the width of the widest label character, plus 4.
			    for(int j = 0;j < chars.length;j++)
			    	offset = Math.max(offset, g.getFontMetrics().charWidth(chars[j])+offsetXY);
			    	
			    // Characters are spaced one offset apart: along x for horizontal lines and along y
			    // for vertical ones.
			    int xoffset = (vertical)?0:offset;
				int yoffset = (vertical)?offset:0;
				
				// Reversed, the text ends before the anchor: the position steps back before each
				// glyph, last glyph first. Example: horizontal "3/12", offset 13, anchor x 100
				// puts '2' at 87, '1' at 74, '/' at 61 and '3' at 48. Forward starts 7 px past the
				// anchor, at 107, 120, 133 and 146. Vertical reversed text starts 10 px below the
				// anchor before stepping.
				if(isReverse)
				{
					int y = (vertical)?(yPos + 10)
									  :(yPos);
					int x = (vertical)?xPos
									  :xPos;
				for(int i=chars.length-1;i>=0;i--)
				{
					y-=yoffset;
					x-=xoffset;
					g.drawChars(chars,i,1,x,y);
				}		
				}
				else
				{	
					int y = (vertical)?(yPos + 7)
									  :(yPos);
					int x = (vertical)?xPos
									  :(xPos + 7);
				for(int i=0;i<chars.length;i++)
				{
					g.drawChars(chars,i,1,x,y);
					y+=yoffset;
					x+=xoffset;
				}
				}
		}

		
		
		/**
		 * 
		 * @param sliceNumberLength
		 * @param vc
		 * @param points
		 */
		
	
		public boolean isSliceLabelIntersecting(double sliceNumberLength, XpVisualComponent vc, Point2D [] points)
		{
			// annotModel must already be set, which paintRoi does before calling here. The flag is
			// cleared for this test and its earlier value kept aside, so the return value reflects
			// this label alone.
			boolean previouslyIntersecting = annotationIntersectingSliceNumber;
			annotationIntersectingSliceNumber = false;
			// A vertical line gives an infinite slope and takes the Y branch. A single point gives
			// NaN, fails the >= 1 test and takes the X branch.
			double slope = (points[1].getY() - points[0].getY())/(points[1].getX() - points[0].getX());
			// Edge limits are the view size less offsetXY, and a scan that reaches an edge counts
			// as a hit, the same as an annotation.
			double height = (vc.getHeight() - offsetXY);
			double width = (vc.getWidth() - offsetXY);
			double x1Iterator = points[0].getX();
			double y1Iterator = points[0].getY();
			double x2Iterator = points[1].getX();
			double y2Iterator = points[1].getY();
			
			if(Math.abs(slope) >= 1) // Annotation intersection check along the direction of Y axis
			{
				if(y1Iterator < y2Iterator)
				{
					// Scans in one-pixel steps for sliceNumberLength past each endpoint at that
					// endpoint's fixed x, stopping at the first annotation or edge. Example: y1 =
					// 40, y2 = 200, length 52. y runs from 40 down toward -12 at x1, stopping once
					// y < 0, then from 200 up to 252 at x2.
					for(double sliceNumber_Y_Iterator = y1Iterator; sliceNumber_Y_Iterator >= (y1Iterator-sliceNumberLength); sliceNumber_Y_Iterator-=1)
					{
						if(annotModel.insideAnnotation((int)x1Iterator, (int)sliceNumber_Y_Iterator)!=-1 || sliceNumber_Y_Iterator < 0)
						{
							 annotationIntersectingSliceNumber = true;
							 break;
						}
					}
					
					for(double sliceNumber_Y_Iterator = y2Iterator; sliceNumber_Y_Iterator <= (y2Iterator+sliceNumberLength); sliceNumber_Y_Iterator+=1)
					{
						if(annotModel.insideAnnotation((int)x2Iterator, (int)sliceNumber_Y_Iterator)!=-1 || sliceNumber_Y_Iterator >= height)
						{
							annotationIntersectingSliceNumber = true;
							break;
						}
					}
				}
				else
				{
					for(double sliceNumber_Y_Iterator = y1Iterator; sliceNumber_Y_Iterator <= (y1Iterator+sliceNumberLength); sliceNumber_Y_Iterator+=1)
					{
						if(annotModel.insideAnnotation((int)x1Iterator, (int)sliceNumber_Y_Iterator)!=-1 ||sliceNumber_Y_Iterator >= height)
						{
							annotationIntersectingSliceNumber = true;
							break;
						}
					}
					
					
					for(double sliceNumber_Y_Iterator = y2Iterator; sliceNumber_Y_Iterator >= (y2Iterator-sliceNumberLength); sliceNumber_Y_Iterator-=1)
					{
						if(annotModel.insideAnnotation((int)x2Iterator, (int)sliceNumber_Y_Iterator)!=-1 || sliceNumber_Y_Iterator <=0)
						{
							 annotationIntersectingSliceNumber = true;
							 break;
						}
					}
				}
			}
			else // Annotation intersection check along the direction of X axis
			{
				if(x1Iterator < x2Iterator)
				{
					for(double sliceNumber_X_Iterator = x1Iterator; sliceNumber_X_Iterator >= (x1Iterator-sliceNumberLength); sliceNumber_X_Iterator-=1)
					{
						if(annotModel.insideAnnotation((int)sliceNumber_X_Iterator, (int)y1Iterator)!=-1 || sliceNumber_X_Iterator < 0)
						{
							 annotationIntersectingSliceNumber = true;
							 break;
						}
					}
					
					for(double sliceNumber_X_Iterator = x2Iterator; sliceNumber_X_Iterator <= (x2Iterator+sliceNumberLength); sliceNumber_X_Iterator+=1)
					{
						if(annotModel.insideAnnotation((int)sliceNumber_X_Iterator, (int)y2Iterator)!=-1 || sliceNumber_X_Iterator >= width)
						{
							 annotationIntersectingSliceNumber = true;
							 break;
						}
					}
				}
				else
				{
					for(double sliceNumber_X_Iterator = x1Iterator; sliceNumber_X_Iterator >= (x1Iterator-sliceNumberLength); sliceNumber_X_Iterator-=1)
					{
						if(annotModel.insideAnnotation((int)sliceNumber_X_Iterator, (int)y1Iterator)!=-1 || sliceNumber_X_Iterator >= width)
						{
							 annotationIntersectingSliceNumber = true;
							 break;
						}
					}
					
					for(double sliceNumber_X_Iterator = x2Iterator; sliceNumber_X_Iterator <= (x2Iterator+sliceNumberLength); sliceNumber_X_Iterator+=1)
					{
						if(annotModel.insideAnnotation((int)sliceNumber_X_Iterator, (int)y2Iterator)!=-1 || sliceNumber_X_Iterator < 0)
						{
							 annotationIntersectingSliceNumber = true;
							 break;
						}
					}
				}
			}
			// The result covers this label only; the instance flag keeps any earlier hit for
			// isAnnotationIntersectingXRef.
			boolean intersecting = annotationIntersectingSliceNumber;
			annotationIntersectingSliceNumber = intersecting || previouslyIntersecting;
			return intersecting;
		}
    
		/**
		 * Sets a 1 px stroke with 2 px dashes and 1 px gaps; the stroke stays set on g after
		 * return. Both endpoints are truncated to int and shifted by offset.
		 */
		private void drawDottedLine(Graphics2D g, Point2D start, Point2D end, int offset)
	    {       
			float dashPattern[] = {2, 1, 2, 1};
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dashPattern, 0));
	    	g.drawLine(offset+(int)start.getX(),offset+(int)start.getY(),
	 							offset+(int) end.getX(), offset+(int)end.getY());
	    }
		

		/**
		 * Picks the walk by orientation: exact vertical and steep lines (|slope| >= 1) search
		 * along y, while exact horizontal and shallow ones search along x. Example:
		 * (10,10)-(30,100) has slope 4.5 and takes the inclined vertical search. A single point
		 * matches x1 == x2 and is left alone. Needs annotModel, so it must follow paintRoi's
		 * fetch.
		 */
		public void updateXRefLineEndpoints(Point2D points[], XpVisualComponent vc){
			double x1 = points[0].getX();
			double y1 = points[0].getY();
			double x2 = points[1].getX();
			double y2 = points[1].getY();
			double slope = (y2-y1)/(x2-x1);
	
			if(x1==x2) // Vertical
			{
				if(y1!=y2)
					checkVerticalLineInterferenceAndUpdate(points,vc,false);				
			}
			else if (y1 == y2) // Horizontal
			{
					checkHorizontalLineInterferenceAndUpdate(points,vc,false);
			}
			else if(Math.abs(slope)>=1) // Steep incline, closer to vertical
			{
				checkVerticalLineInterferenceAndUpdate(points,vc,true);	
			}
			else // Shallow incline, closer to horizontal
			{
				checkHorizontalLineInterferenceAndUpdate(points,vc,true);
			}
		}
		
		
		/**
		 * Walks outward from the midpoint in 2 px steps. At each step it scans a band of ±8 px
		 * perpendicular to the line for annotation hits. Points with x1 > x2 are handled in swapped
		 * order; the viewport-edge test also stops the walk.
		 */
		private void checkHorizontalLineInterferenceAndUpdate(Point2D points[], XpVisualComponent vc, boolean isInclined) {
			// The swapped array holds the same point objects, and endpoints are moved with
			// setLocation, so the recursive call still updates the caller's points.
			if(points[0].getX() > points[1].getX()) {
				Point2D [] swapped = {points[1], points[0]};
				checkHorizontalLineInterferenceAndUpdate(swapped, vc, isInclined);
				return;
			}
			double mX =0.0,mY=0.0;
			double upperXIterator =0,lowerXIterator =0;
			double upperYIterator=0, lowerYIterator=0;
			boolean lowerContains = false;
			boolean upperContains = false;
			
			// Get coefficients in linear equation of the line 
			double x1 = points[0].getX();
			double y1= points[0].getY();
			double x2 = points[1].getX();
			double y2 = points[1].getY();
			double slope = (y2-y1)/(x2-x1);
			double yIntercept = y1-(slope*x1);

			// Get Mid point of reference line.
			mX =(points[0].getX() + points[1].getX())/2;
			mY =(points[0].getY() + points[1].getY())/2;
			upperXIterator = mX;
			upperYIterator = mY;
			lowerXIterator = mX;
			lowerYIterator = mY;
			
			// Edge limits are the view size less offsetXY. The upward band also stops at y < 0,
			// and the downward one past height.
			double height = (vc.getHeight()-offsetXY);
			double width = (vc.getWidth()-offsetXY);
			
			// Move upwards and downwards in 2D space to locate Annotation		
				while(upperXIterator>=x1){
					// Step along the line; y stays constant for a horizontal line
					upperXIterator-=iterationTolerance;
					if(isInclined)
						upperYIterator = (slope*upperXIterator) + yIntercept;
						
					// Check for overlapping along vertical direction only
					// Restricting the search to proximityTolerance so as
					// give a buffer on either side
					for(double vIterator = upperYIterator-proximityTolerance; vIterator<=upperYIterator+proximityTolerance; vIterator+=1){
						if(annotModel.insideAnnotation((int)upperXIterator, (int)vIterator)!=-1 || vIterator < 0){
							upperContains = true;							
							break;
						}
					}
					if(upperContains){
						break;
					}
				}

				// Each loop test runs before its step, so a walk with no hit ends up to 2 px
				// beyond its endpoint.
				while(lowerXIterator<=x2){
					// Step along the line; y stays constant for a horizontal line
					lowerXIterator+=iterationTolerance;
					if(isInclined)
						lowerYIterator = (slope*lowerXIterator) + yIntercept;
						
					// Check for overlapping along vertical direction only
					// Restricting the search to proximityTolerance so as
					// give a buffer on either side
					for(double vIterator = lowerYIterator-proximityTolerance; vIterator<=lowerYIterator+proximityTolerance; vIterator+=1){
						if(annotModel.insideAnnotation((int)lowerXIterator, (int)vIterator)!=-1 || vIterator > height){
							lowerContains = true;							
							break;
						}
					}
					if(lowerContains){
						break;
					}
				}
				
			// Both sides measure the distance between the two walks' stop positions, so when only
			// one side hit, the other iterator lies just past its endpoint. Example: line
			// (0,50)-(400,50) with an annotation reaching x 40. The left walk stops at 40 and the
			// right runs to 402, giving length 362. With width 500 the minimum is 100, so
			// points[0] moves to (40,50).
			Double referenceLineLength = null;
			Double minimumReferenceLineLength = width * crossRefLineToViewPortSizeRatio;
			if(lowerContains) {
				referenceLineLength =
						getReferenceLineLength(lowerXIterator, upperXIterator, lowerYIterator, upperYIterator);
			    if (referenceLineLength>=minimumReferenceLineLength) {
					points[1].setLocation(lowerXIterator,lowerYIterator);
					this.crossRefLinesUpdated = true;
				} 		 
			}
					
			if (upperContains){
				referenceLineLength =
						getReferenceLineLength(lowerXIterator, upperXIterator, lowerYIterator, upperYIterator);
				if(referenceLineLength>=minimumReferenceLineLength) {
					points[0].setLocation(upperXIterator,upperYIterator);
					this.crossRefLinesUpdated = true;
				}	
			}
		}

		/**
		 * Same walk as the horizontal search but along y, with x recomputed from y for inclined
		 * lines and a band scanned across x. The first pair of walks assumes y1 < y2. When y2 < y1
		 * neither of them runs, since the midpoint already lies beyond both limits, and the second
		 * pair walks the other way. So points[0] always takes the upper walk's stop and points[1]
		 * the lower walk's.
		 */
		private void checkVerticalLineInterferenceAndUpdate(Point2D points[], XpVisualComponent vc, boolean isInclined) {
			double mX = 0.0, mY = 0.0;
			double upperXIterator = 0, lowerXIterator = 0;
			double upperYIterator = 0, lowerYIterator = 0;
			double width = (vc.getWidth() - offsetXY);
			double height = (vc.getHeight() - offsetXY);
			boolean lowerContains = false;
			boolean upperContains = false;

			double x1 = points[0].getX();
			double y1 = points[0].getY();
			double x2 = points[1].getX();
			double y2 = points[1].getY();

			// Get coefficients in linear equation of the line
			double slope = (y2 - y1) / (x2 - x1);
			double yIntercept = y1 - (slope * x1);

			// Get Mid point of reference line.
			mX = (points[0].getX() + points[1].getX()) / 2;
			mY = (points[0].getY() + points[1].getY()) / 2;
			upperXIterator = mX;
			upperYIterator = mY;
			lowerXIterator = mX;
			lowerYIterator = mY;

			// The upward walk treats band samples past the width as a hit; the downward one treats
			// x < 0, or y past the height, as a hit.
			while (upperYIterator >= y1) {
				upperYIterator -= iterationTolerance;
				if (isInclined)
					upperXIterator = (upperYIterator - yIntercept) / slope;

				for (double hIterator = upperXIterator - proximityTolerance; hIterator <= upperXIterator + proximityTolerance; hIterator++) {
					if (annotModel.insideAnnotation((int) hIterator,(int)upperYIterator) != -1 || hIterator > width) {
						upperContains = true;
						break;
					}
				}
				if (upperContains) {
					break;
				}
			}

			while (lowerYIterator <= y2) {
				lowerYIterator += iterationTolerance;
				if (isInclined)
					lowerXIterator = (lowerYIterator - yIntercept) / slope;
				for (double hIterator = lowerXIterator - proximityTolerance; hIterator <= lowerXIterator
						+ proximityTolerance; hIterator++) {
					if (annotModel.insideAnnotation((int) hIterator,
							(int) lowerYIterator) != -1
							|| hIterator < 0 || lowerYIterator > (height)) {
						lowerContains = true;
						break;
					}
				}
				if (lowerContains) {
					break;
				}
			}
			
			if (y2 < y1) {
				upperXIterator = mX;
				upperYIterator = mY;
				while (upperYIterator <= y1) {
					upperYIterator += iterationTolerance;
					if (isInclined)
						upperXIterator = (upperYIterator - yIntercept) / slope;

					for (double hIterator = upperXIterator - proximityTolerance; hIterator <= upperXIterator + proximityTolerance; hIterator++) {
						if (annotModel.insideAnnotation((int) hIterator,(int) upperYIterator) != -1 || upperYIterator >= height) {
							upperContains = true;
							break;
						}
					}
					if (upperContains) {
						break;
					}
				}

				lowerXIterator = mX;
				lowerYIterator = mY;
				while (lowerYIterator >= y2) {
					lowerYIterator -= iterationTolerance;
					if (isInclined)
						lowerXIterator = (lowerYIterator - yIntercept) / slope;
					for (double hIterator = lowerXIterator - proximityTolerance; hIterator <= lowerXIterator
							+ proximityTolerance; hIterator++) {
						if (annotModel.insideAnnotation((int) hIterator,
								(int) lowerYIterator) != -1
								|| lowerYIterator < 0) {
							lowerContains = true;
							break;
						}
					}
					if (lowerContains) {
						break;
					}
				}
			}
			
			
			Double referenceLineLength = null;
			// The minimum length here uses the view height. Example: view height 404 gives 400 *
			// 0.2 = 80 px.
			Double minimumReferenceLineLength = height * crossRefLineToViewPortSizeRatio;
			if(lowerContains) {
				referenceLineLength = getReferenceLineLength(lowerXIterator, upperXIterator, lowerYIterator, upperYIterator);
				if(referenceLineLength>=minimumReferenceLineLength) {
					points[1].setLocation(lowerXIterator, lowerYIterator);
					this.crossRefLinesUpdated = true;
				}
			}
			if (upperContains){
				referenceLineLength = getReferenceLineLength(lowerXIterator, upperXIterator, lowerYIterator, upperYIterator);
				if(referenceLineLength>=minimumReferenceLineLength) {
					points[0].setLocation(upperXIterator, upperYIterator);
					this.crossRefLinesUpdated = true;
				}
			}
		}
		
		
		/**
		 * Stays true for the life of the object once any endpoint has moved.
		 */
		public boolean isCrossRefLinesUpdated(){
			return this.crossRefLinesUpdated;
		}
		
		/**
		 * True once any label check has hit, since isSliceLabelIntersecting ORs each result into
		 * the flag and nothing clears it.
		 */
		public boolean isAnnotationIntersectingXRef(){
			return this.annotationIntersectingSliceNumber;
		}
		
		/**
		 * Returns the map this object keeps writing into at each paint, not a snapshot.
		 */
		public Map<Integer, Double> getInitialSlicePointsMap() {
			return initialSlicePointsMap;
		}
		
		public Map<Integer, Double> getFinalSlicePointsMap() {
			return finalSlicePointsMap;
		}
		

	/**
	 * Reports no point as inside, for any coordinates.
	 */
	public boolean contains(XpVisualComponent vc, int x, int y) {
		return false;
	}

	/**
	 * Takes effect at the next paint; no repaint or event is triggered here.
	 */
	public void setlineStyle(String Style){
		this.lineStyle = Style; 
	}
	
	/**
	 * Used at paint time unless grayscale mode is on, which draws white instead.
	 */
	public void setlineColor(Color c){
		this.lineColor = c; 
	}


	/**
	 * The listener reacts only to presses, passing the shared roiEvent to every registered ROI
	 * listener.
	 */
	public MouseInputListener getMouseInputListener() {
		return listener;
	}

	/**
	 * Switching from one image to another sets validate, so the segments are worked out for the
	 * new plane. A first image leaves validate as it is: a clone made before its slices computes
	 * nothing here.
	 */
	public void setImage(XpImage image) {
		// Setting the same image again does not set validate, so the call below recomputes only if
		// something else left validate set. Setting null sets validate but computes nothing until
		// a non-null image arrives.
		if (this.image != null && this.image != image)
			validate = true;
		this.image = image;
		postCrossReference();
	}

	public XpImage getImage() {
		return image;
	}

	public GSPSGraphic gspsDescription() {
		return null;
	}
	
	/**
	 * Notified in insertion order. The same listener may be added twice, and remove drops only its
	 * first occurrence.
	 */
	private ArrayList roilistener = new ArrayList();

	public void addRoiEventListener(XpRoiEventListener rel) {
		roilistener.add(rel);
	}

	public void removeRoiEventListener(XpRoiEventListener rel) {
		roilistener.remove(rel);	
	}

	public void setSelected(boolean selected) {}

	public boolean isSelected() {
		return false;
	}

	/**
	 * One event object is reused for every press, with its hint mask reset to 0 before delivery.
	 */
	private XpRoiEvent roiEvent = new XpRoiEvent(this);
	MouseInputListener listener = new MouseInputListener() {

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			roiEvent.setHintMask(0);
			for (int i = 0; i < roilistener.size(); i++) {
				XpRoiEventListener rel = (XpRoiEventListener) roilistener.get(i);
				rel.roiPressed(roiEvent);
			}

		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {}

	};
	
	/**
	 * Slice wrapper whose identity is the image UID alone. equals and hashCode both dereference
	 * imgUID, so it must be non-null.
	 */
	private class myXpSlice
	{
		private XpSlice slice = null;
		private int serNum = -1;
		private int imgNum = -1;
		private String imgUID = null;
		public myXpSlice(XpSlice sl,int ser, int img,String imguid)
		{
			slice = sl;
			serNum = ser;
			imgNum = img;
			imgUID = imguid;
		}
	
		public XpSlice getSlice()
		{
			return slice;
		}
		
		public int getSeriesNumber()
		{
			return serNum;
		}
		
		public int getImageNumber()
		{
			return imgNum;
		}
		
		public String getImageUID()
		{
			return imgUID;
		}
		
		public boolean equals(Object obj)
		{
			if(obj instanceof myXpSlice)
				if(imgUID.equals(((myXpSlice)obj).getImageUID()))
					return true;
			return false;
		}
		
		public int hashCode()
		{
			return imgUID.hashCode();
		}
		
		/**
		 * Clones the wrapped XpSlice and copies the numbers and UID, so a copy equals its source.
		 */
		public Object clone() {
			return new myXpSlice((XpSlice)slice.clone(),serNum ,imgNum ,imgUID);
		}
	}



/**
 * Remove the PropertyChangeListener for a specific property.
 * 
 * @param propName - The name of the property that was listened on.
 * @param pcl - The PropertyChangeListener to be removed.
 */
public void removePropertyChangeListener(String propName, PropertyChangeListener pcl)
{
    pcs.removePropertyChangeListener(propName, pcl);
}

/**
 * Add PropertyChangeListener for a specific property.
 * 
 * @param propName The name of the property to listen on.
 * @param pcl The PropertyChangeListener to be added.
 */
public void addPropertyChangeListener(String propName, PropertyChangeListener pcl)
{
    pcs.addPropertyChangeListener(propName, pcl);
}

/**
 * Fire a property changed event to all registered listeners.
 * 
 * @param property The name of the property that was listened on.
 * @param value The value of the property
 */
protected final void firePropertyChange(String property, Object value)
{
    // The old value is null, so PropertyChangeSupport delivers the event even when value is
    // unchanged.
    PropertyChangeEvent e = new PropertyChangeEvent(this, property, null, value);
    pcs.firePropertyChange(e);
}


public void setVisible(boolean visible) 
{
	this.visible = visible;
	// Fires on every call, with this ROI as the new value, whether or not visibility changed.
	firePropertyChange("ROI_MODEL", this);
}

public boolean isVisible() 
{
	return this.visible;
}

/**
 * Return the image numbers of the slices actually drawn on the vc
 * @return
 */
public final ArrayList getActualSlicesDrawn()
{
	// Null before the first visible paint. The returned list is the one the next paint replaces,
	// not a copy.
	return atualSlicesDrawn;
}

public boolean isGrayScaleMode() {
	return grayscaleMode;
}

public void setGrayScaleMode(boolean grayscale) {
	// Also changes the label colour, since the colour is set before the label is drawn.
	this.grayscaleMode = grayscale;
}
	/**
	 * Euclidean distance; note the argument order x1, x2, y1, y2. Example: points 3 apart on x and
	 * 4 apart on y give 5.
	 */
	private static Double getReferenceLineLength(Double x1, Double x2 , Double y1, Double y2){
		return Math.sqrt(Math.pow((x2-x1), 2.0) + Math.pow((y2-y1), 2.0));
	}

}
