/*
 * Stands in for JAI (Java Advanced Imaging, javax.media.jai), which no package registry serves:
 * only the "lookup" operation the DICOM image reader uses, done for real on the source's raster.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

/**
 * Creates operations by name. Supported: "lookup" with a RenderedImage source and a
 * LookupTableJAI parameter.
 */
public final class JAI {

    private JAI() {
    }

    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        // Only "lookup" is supported here, whereas real JAI offers many registered operations.
        if (!"lookup".equalsIgnoreCase(opName))
            throw new IllegalArgumentException("operation not supported: " + opName);
        Object source = args.getSource(0);
        Object table = args.getObjectParameter(0);
        if (!(source instanceof RenderedImage) || !(table instanceof LookupTableJAI))
            throw new IllegalArgumentException("lookup needs a RenderedImage source and a LookupTableJAI");
        return new RenderedOp((RenderedImage) source, (LookupTableJAI) table);
    }
}
