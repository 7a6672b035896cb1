package com.ge.med.cse.cvf.saveimage;

import com.ge.med.terra.tap.util.dicom.DicomComposite;

/**
 * Adds to a saved image the acquisition elements of its source (CT and MR reformats keep the
 * scan parameters of the reference image). Named by the properties cvf.dicomFiller.ct and
 * cvf.dicomFiller.mr; {@link SecondaryCapture} by cvf.dicomFiller.secondaryCapture.
 */
public class DicomDecorator {

    /** acquisition elements copied from a CT reference */
    private static final int[][] CT = {
        { 0x0018, 0x0022 }, { 0x0018, 0x0060 }, { 0x0018, 0x0090 }, { 0x0018, 0x1100 }, { 0x0018, 0x1120 },
        { 0x0018, 0x1130 }, { 0x0018, 0x1150 }, { 0x0018, 0x1151 }, { 0x0018, 0x1152 }, { 0x0018, 0x1160 },
        { 0x0018, 0x1170 }, { 0x0018, 0x1190 }, { 0x0018, 0x1210 }, { 0x0018, 0x9306 }, { 0x0018, 0x9307 } };

    /** acquisition elements copied from an MR reference */
    private static final int[][] MR = {
        { 0x0018, 0x0020 }, { 0x0018, 0x0021 }, { 0x0018, 0x0022 }, { 0x0018, 0x0023 }, { 0x0018, 0x0024 },
        { 0x0018, 0x0080 }, { 0x0018, 0x0081 }, { 0x0018, 0x0082 }, { 0x0018, 0x0083 }, { 0x0018, 0x0084 },
        { 0x0018, 0x0085 }, { 0x0018, 0x0086 }, { 0x0018, 0x0087 }, { 0x0018, 0x0091 }, { 0x0018, 0x1020 },
        { 0x0018, 0x1250 }, { 0x0018, 0x1314 } };

    public DicomDecorator() {
    }

    /**
     * Adds the elements of this image type to the target.
     *
     * @param target the image being made
     * @param reference the source image, may be null
     * @param params the save parameters
     */
    public void decorate(XpDicomComposite target, DicomComposite reference, XpSaveParameters params) {
        if (reference == null) {
            return;
        }
        Object mod = reference.getValue(0x0008, 0x0060);
        // A missing modality becomes "", which matches no table, so nothing is copied.
        String modality = (mod == null) ? "" : mod.toString().trim();
        // Only CT and MR references copy anything; every other modality gets an empty table.
        int[][] tags = "CT".equalsIgnoreCase(modality) ? CT : "MR".equalsIgnoreCase(modality) ? MR : new int[0][];
        for (int[] t : tags) {
            Object v = reference.getValue(t[0], t[1]);
            // Elements absent from the reference are skipped, so the target keeps whatever it
            // already has for them.
            if (v != null) {
                target.setValue(t[0], t[1], v);
            }
        }
    }

    /**
     * Secondary capture: the image is a capture of the screen rendering.
     */
    public static class SecondaryCapture extends DicomDecorator {

        /** Secondary Capture Image Storage */
        static final String SC_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.7";

        /**
         * This does not call super, so no acquisition elements are copied and the reference is
         * never read; a null reference works.
         */
        @Override
        public void decorate(XpDicomComposite target, DicomComposite reference, XpSaveParameters params) {
            target.setValue(0x0008, 0x0016, SC_SOP_CLASS);
            // The Java string holds a single backslash, the DICOM separator between values, so
            // this sets the two values DERIVED and SECONDARY.
            target.setValue(0x0008, 0x0008, "DERIVED\\SECONDARY");
            target.setValue(0x0008, 0x0064, "WSD");
            // The rendering note is added only when params and its renderStyle are both present.
            if (params != null && params.renderStyle != null) {
                target.setValue(0x0008, 0x2111, "Rendered " + params.renderStyle);
            }
        }
    }
}
