package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import javax.swing.JComponent;

/**
 * Sets the run time values of an annotation before it is drawn: window width and level, zoom,
 * the frame number in the series, and (in subclasses) the results of the ROIs on the image.
 */
public class XpMRCTApdAnnotationConfig {

    /** Updates the annotation of avc; jc is the medical image view it covers. */
    public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
        // Without an annotation model there is nothing to fill in, so every property keeps its old
        // value.
        XpAnnotationModel am = avc.getAnnotationModel();
        if (am == null) {
            return;
        }
        if (jc instanceof XpImageRenderAttributesOwner) {
            setRenderAttributes(avc, (XpImageRenderAttributesOwner) jc);
        }
        // Both the frame visualizer and the composite port are found among the parents of jc; if
        // either is missing, the frame properties are left as they were.
        XpFrameVisualizer fv = (XpFrameVisualizer) XpVisualComponent.findParentByClass(jc, XpFrameVisualizer.class);
        XpCompositePort cp = (XpCompositePort) XpVisualComponent.findParentByClass(jc, XpCompositePort.class);
        if (fv != null && cp != null) {
            for (int p = 0; p < cp.getNumPorts(); p++) {
                if (cp.getPort(p) == fv) {
                    // A negative scene index means the port shows no scene, and the frame
                    // properties are left untouched.
                    int idx = cp.getSceneIndexAtPort(p);
                    if (idx >= 0) {
                        // Frames are shown counting from one, so scene index 0 is written as frame
                        // 1.
                        am.setProperty("frameIndex", idx + 1);
                        am.setProperty("numberOfFrames", cp.getNumFrames());
                    }
                }
            }
        }
        if (jc instanceof XpMedicalImage2DVc) {
            setROIInfo(avc, ((XpMedicalImage2DVc) jc).getImageVc());
        }
    }

    /** Sets window and zoom values from the render attributes. */
    protected void setRenderAttributes(XpAnnotationVc avc, XpImageRenderAttributesOwner iraOwner) {
        XpAnnotationModel am = avc.getAnnotationModel();
        XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();
        if (am == null || ira == null) {
            return;
        }
        // Window values are rounded to whole numbers for display, e.g. 399.6 becomes 400; zoom is
        // kept as is.
        am.setProperty("windowWidth", (int) Math.round(ira.getWindowWidth()));
        am.setProperty("windowLevel", (int) Math.round(ira.getWindowLevel()));
        am.setProperty("zoomFactor", ira.getZoom());
    }

    /**
     * Sets the patient direction letters of the view's edges ("rasEast" right, "rasWest" left,
     * "rasNorth" top, "rasSouth" bottom), from the display to patient (RAS) transform of vc.
     */
    protected void setRASCorners(XpAnnotationVc avc, XpVisualComponent vc) {
        XpAnnotationModel am = avc.getAnnotationModel();
        XpImage img = vc.getFrame();
        if (am == null || img == null || img.getSlice() == null) {
            return;
        }
        // Transforming the origin and the two display unit vectors, then subtracting, gives where
        // display right (+x) and down (+y) point in patient space.
        CTransform d2r = vc.getTransform((byte) 1, (byte) 2);
        CPoint o = new CPoint(0, 0, 0, (byte) 1), ex = new CPoint(1, 0, 0, (byte) 1), ey = new CPoint(0, 1, 0, (byte) 1);
        d2r.transform(o);
        d2r.transform(ex);
        d2r.transform(ey);
        ex.subtract(o);
        ey.subtract(o);
        am.setProperty("rasEast", direction(ex.x, ex.y, ex.z));
        // The opposite edge gets the negated vector, so the east and west letters are always
        // opposites.
        am.setProperty("rasWest", direction(-ex.x, -ex.y, -ex.z));
        am.setProperty("rasSouth", direction(ey.x, ey.y, ey.z));
        am.setProperty("rasNorth", direction(-ey.x, -ey.y, -ey.z));
    }

    /** Letters of a patient (RAS) direction, strongest first (up to two). */
    protected static String direction(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // A zero vector has no direction and gives no letters.
        if (len == 0) {
            return "";
        }
        double[] a = { Math.abs(x) / len, Math.abs(y) / len, Math.abs(z) / len };
        String[] l = { x > 0 ? "R" : "L", y > 0 ? "A" : "P", z > 0 ? "S" : "I" };
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 2; k++) {
            int best = -1;
            for (int i = 0; i < 3; i++) {
                // Only axes that make up more than a quarter of the unit vector count, and on a
                // tie the earlier of x, y, z wins. E.g. (1, 1, 0) gives "RA", (-0.9, 0.1, 0.3)
                // gives "LS" and (0, 0, -1) gives "I".
                if (a[i] > 0.25 && (best < 0 || a[i] > a[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            sb.append(l[best]);
            // Zeroing the used axis lets the second pass pick the next strongest one.
            a[best] = 0;
        }
        return sb.toString();
    }

    /** Sets ROI results from the graphics on jc (the image view); nothing here. */
    protected void setROIInfo(XpAnnotationVc avc, JComponent jc) {
    }
}
