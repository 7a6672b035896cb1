package com.ge.med.terra.jami.annotation;

/**
 * Knows the annotation generator in use, to tell which header tags annotations need.
 */
public final class XpAnnotationManager {

    /** Tags ("group,element" in decimal) every annotation and the display read. */
    private static final String[] DEFAULT_TAGS = {
        "8,8", "8,24", "8,32", "8,48", "8,96", "8,4158", "16,16", "16,32", "16,48", "16,64", "16,4112",
        "24,80", "24,96", "24,4353", "32,13", "32,14", "32,17", "32,19", "32,50", "32,55", "32,4161",
        "40,2", "40,4", "40,8", "40,16", "40,17", "40,48", "40,256", "40,257", "40,259", "40,4176",
        "40,4177", "40,4178", "40,4179", "40,4180"
    };

    /**
     * One generator for the whole process; the last one set wins.
     */
    private static XpAnnotationGenerator current = null;

    private XpAnnotationManager() {
    }

    public static String[] getDefaultTags() {
        // A copy, so callers cannot change the defaults.
        return DEFAULT_TAGS.clone();
    }

    /** Called by ports when they get an annotation generator. */
    public static void setAnnotationGenerator(XpAnnotationGenerator ag) {
        // Null is ignored, so once set the generator cannot be cleared.
        if (ag != null) {
            current = ag;
        }
    }

    /** The tags the current generator's annotations need, else the default tags. */
    public static String[] getNeededTags(String modality, String imgType) {
        if (current != null) {
            String[] t = current.getNeededTags(modality, imgType);
            // A generator answering null falls back to the defaults.
            if (t != null) {
                return t;
            }
        }
        return getDefaultTags();
    }
}
