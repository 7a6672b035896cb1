package com.ge.med.cse.cvf.roi;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.roi.XpFreeHandRoi;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Freehand trace: the line follows the mouse while the button is held and reports its length.
 */
public class CvFreeHandRoi extends XpFreeHandRoi implements Replicable
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts a trace at the image point (x, y).
     */
    public CvFreeHandRoi(double x, double y)
    {
        super(x, y);
    }

    /**
     * @param ccid 0: a trace drawn while the first mouse button is held
     */
    public static ComponentCreator getComponentCreator(int ccid)
    {
        // Any other id gives null.
        return (ccid == 0) ? new FreeHandCreator() : null;
    }

    /** Creator drawing the trace with the mouse. */
    private static class FreeHandCreator extends XpRoiComponentCreator
    {
        /**
         * The trace being drawn. It is null between traces, so a drag or release with no trace
         * started does nothing.
         */
        private CvFreeHandRoi roi;

        @Override
        public RoiActor getRoiActor(double x, double y)
        {
            roi = new CvFreeHandRoi(x, y);
            return roi;
        }

        @Override
        public void mouseDragged(MouseEvent me)
        {
            // Only drags with the first button add points. A drag with another button leaves the
            // trace unchanged.
            if (roi == null || (me.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) {
                return;
            }
            XpVisualComponent vc = (XpVisualComponent) me.getSource();
            CPoint p = getImgPt(vc, me.getX(), me.getY());
            // Points are kept in image coordinates from getImgPt.
            roi.addPoint(new Point2D.Double(p.x, p.y));
            vc.repaint();
        }

        @Override
        public void mouseReleased(MouseEvent me)
        {
            XpVisualComponent vc = (XpVisualComponent) me.getSource();
            if (roi != null) {
                roi.setSelected(true);
                // Cleared so that the next press starts a new trace.
                roi = null;
                vc.repaint();
                // A creator that is not perpetual shuts down after one trace.
                if (!isPerpetual()) {
                    ComponentCapable cc = getComponentCapable(vc);
                    shutdown(cc);
                }
            }
        }
    }
}
