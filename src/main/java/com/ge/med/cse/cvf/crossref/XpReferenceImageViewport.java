/*
 * Shows one reference image and can lay an XpCvSliceMarker over it, fed by a SliceSourceCapable.
 * The marker and the source may be set in either order: addSliceMarker hands over a source that is
 * already set, and setSliceSourceCapable passes a new source on to an existing marker. clone
 * copies the viewport through DicomPrintablePort, then builds a fresh marker with the same
 * show-selected setting and reattaches the source.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.med.cse.cvf.util.DicomPrintablePort;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.capable.SliceSourceCapable;

/**
 * Viewport showing a reference image (usually a localizer) with lines marking the slices of
 * the source viewport.
 */
public class XpReferenceImageViewport extends XpImageViewport {

    private static final long serialVersionUID = 1L;

    private XpCvSliceMarker sliceMarker;
    private SliceSourceCapable sliceSource;

    public XpReferenceImageViewport() {
        super();
    }

    /** shows the reference image */
    public void setImage(XpMedicalImage img) {
        // A null image clears the viewport; any other image is wrapped in a one-element array.
        setImages((img == null) ? null : new XpImage[] { img });
        repaint();
    }

    /** puts the slice marker over the image, once */
    public void addSliceMarker() {
        // The null check keeps repeated calls from adding a second marker to the image view.
        if (sliceMarker == null) {
            sliceMarker = new XpCvSliceMarker(0, 0);
            if (sliceSource != null) {
                sliceMarker.setSliceSourceCapable(sliceSource);
            }
            getMedicalImageVc().getImageVc().add(sliceMarker);
        }
    }

    public XpCvSliceMarker getSliceMarker() {
        return sliceMarker;
    }

    /** the viewport whose slices are marked */
    public void setSliceSourceCapable(SliceSourceCapable ssc) {
        this.sliceSource = ssc;
        if (sliceMarker != null) {
            sliceMarker.setSliceSourceCapable(ssc);
        }
        repaint();
    }

    @Override
    public Object clone() {
        XpReferenceImageViewport c = new XpReferenceImageViewport();
        DicomPrintablePort.copyObject(this, c, false);
        // The marker is rebuilt through addSliceMarker rather than copied, and only its
        // show-selected setting carries over.
        if (sliceMarker != null) {
            c.addSliceMarker();
            c.getSliceMarker().showSelectedOnly(sliceMarker.isShowSelected());
        }
        // The source is set after the marker exists so that the copy's new marker receives it too.
        c.setSliceSourceCapable(sliceSource);
        c.setSize(getSize());
        return c;
    }
}
