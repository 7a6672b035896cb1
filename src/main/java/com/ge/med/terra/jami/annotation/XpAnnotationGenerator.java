package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;

import java.util.Properties;

/**
 * Makes the corner annotation model shown over an image.
 */
public interface XpAnnotationGenerator {

    /**
     * Called after construction with the args given to createAnnotationGenerator; null args skip
     * the call.
     */
    void setProperties(Properties p);

    Properties getProperties();

    /** The annotation for image mi whose header is dobj (may be cached per image). */
    XpAnnotationModel getAnnotation(XpImage mi, XpDicomObject dobj);

    /** The header tags ("group,element" in decimal) annotations of this kind read. */
    String[] getNeededTags(String modality, String imgType);

    /** Drops cached annotations. */
    void reset();
}
