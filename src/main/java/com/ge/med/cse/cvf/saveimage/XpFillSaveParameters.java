package com.ge.med.cse.cvf.saveimage;

import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Fills the save parameters that the caller left unset from the state of a viewport: the image
 * shown, the render style, the windowing, inversion and, for coloured views, the screen
 * rendering. Named by the properties cvf.fillSaveParameters.reformat and
 * cvf.fillSaveParameters.secondaryCapture.
 */
public class XpFillSaveParameters {

    /** render style of plain 2D views */
    static final String NO_RENDER_STYLE = "NONE";

    protected final XpViewport viewport;

    public XpFillSaveParameters(XpViewport viewport) {
        this.viewport = viewport;
    }

    /**
     * @return false when the viewport shows nothing to save
     */
    public boolean fillSaveParameters(XpSaveParameters params) {
        // Returns false instead of throwing when there is nothing to work with.
        if (viewport == null || params == null) {
            return false;
        }
        // Only unset values are filled; whatever the caller set wins.
        if (params.image == null && viewport instanceof FrameOwner) {
            params.image = ((FrameOwner) viewport).getFrame();
        }
        int[] colormap = null;
        if (viewport instanceof T3DViewport) {
            T3DViewport t3 = (T3DViewport) viewport;
            if (params.renderStyle == null && t3.getRenderStyle() != null) {
                params.renderStyle = t3.getRenderStyle().toString();
            }
            // A non-null colour map marks a coloured 3D view, whose pixels must come from the
            // screen rendering.
            colormap = t3.getColorMap();
        }
        if (params.renderStyle == null) {
            params.renderStyle = NO_RENDER_STYLE;
        }
        if (viewport instanceof WindowLevelCapable) {
            WindowLevelCapable wl = (WindowLevelCapable) viewport;
            double width = wl.getWinMax() - wl.getWinMin();
            // The width is max minus min, the level their midpoint. Example: 0 and 400 give {400,
            // 200}. Inversion is always taken from the viewport.
            if (params.defaultWindowWidthLevel == null && width > 0) {
                params.defaultWindowWidthLevel = new double[] { width, (wl.getWinMax() + wl.getWinMin()) / 2 };
            }
            params.grayScaleInverted = wl.isVideoInverted();
        }
        // Also rendered when there is no grey image; that stays null when the viewport has no
        // size.
        if (params.coloredImage == null && (colormap != null || params.image == null)) {
            params.coloredImage = render();
        }
        if (params.seriesUID == null) {
            // Made here so the composite finds it set and keeps it.
            params.seriesUID = UidGenerator.newInstanceUID();
        }
        if (params.imageNum < 1) {
            params.imageNum = 1;
        }
        XpImage img = params.image;
        return img != null || params.coloredImage != null;
    }

    /** the viewport as shown, or null when it has no size */
    private BufferedImage render() {
        int w = viewport.getWidth();
        int h = viewport.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        // Paints onto an off-screen image, so what is saved matches what is shown.
        viewport.paint(g);
        g.dispose();
        return bi;
    }
}
