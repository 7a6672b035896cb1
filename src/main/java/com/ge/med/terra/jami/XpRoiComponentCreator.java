package com.ge.med.terra.jami;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for mouse clicks to instantiate visual objects.
 */
public abstract class XpRoiComponentCreator extends XpComponentCreator
{
	/**
	 * Message identifying the addition of an ROI.
	 */
	public static final String ROI_ADDED = "ROI_ADDED";
	private RoiActor theRA = null;
	private List propListener = new ArrayList();

	
	/**
	 * Dropped components are created via this method.
	 */
	public abstract RoiActor getRoiActor(double x, double y);
	
	/**
	 * A pointer to the recently created component is returned and can be
	 * used (by other classes) to manipulate the displayed objects.
	 */
	protected final RoiActor getCreatedRoiActor()
	{
		// Null until the first ROI is dropped; later drops replace it.
		return theRA;
	}
	
	public void mouseReleased(MouseEvent me)
	{
		XpVisualComponent vc = (XpVisualComponent) me.getSource();
		ComponentCapable cc = getComponentCapable(vc);
		// A non-perpetual creator shuts down after one press and release, so it drops a single
		// ROI.
		if (!isPerpetual()) shutdown(cc);
	}
	
	private XpImageOrientation imageOrientation = new XpImageOrientation();
	protected XpImageOrientation getImageOrientation()
	{
		return imageOrientation;
	}
	/**
	 * Drops a marker ROI on the current mouseclick location
	 */
	protected final void dropRoi(MouseEvent me)
	{
		XpVisualComponent jc = (XpVisualComponent) me.getSource();
		int x = me.getX();
		int y = me.getY();
		ROICapable rc = (ROICapable) getComponentCapable(jc);
		if (rc != null)
		{
			CPoint img_pt = getImgPt(jc, x, y);
			double xx = img_pt.x;
			double yy = img_pt.y;
			if (jc instanceof FrameOwner)
			{
				XpImage img = ((FrameOwner) jc).getFrame();
				if (img != null)
				{
					int w = img.getSlice().width;
					int h = img.getSlice().height;
					// The last row and column count as outside, so a valid point satisfies 0 <= x
					// < width-1 and 0 <= y < height-1.
					if (xx >= 0 && yy >= 0	&& xx < w - 1 && yy < h - 1)
					{
						//If the component carries render attributes, take its image orientation.
						if(jc instanceof XpImageRenderAttributesOwner)
						{
							XpImageRenderAttributesOwner iraOwner = 
								(XpImageRenderAttributesOwner) jc;
							// Taken before getRoiActor so a subclass building the actor sees this
							// component's orientation.
							imageOrientation =
								iraOwner.getImageRenderAttributes().getImageOrientation();
						}

						// Listeners are notified only after the actor is added, so they find it
						// already in the ROI owner.
						theRA = getRoiActor(xx, yy);
						rc.add(theRA);
						notifyAdditionListeners(rc);
						jc.repaint();
					}
				}
			}
		}
	}
	public void mousePressed(MouseEvent me)
	{
		dropRoi(me);
	}
}
