/*
 * Replaces the drawer of its parent annotation with CVAnnotationDrawer, and setLargeFontRendering
 * passes a key list to that drawer. On each draw, the drawer copies the incoming appearance. It
 * records the default font size whenever key 0 is drawn, and draws listed keys one size larger and
 * bold.
 */
package com.ge.med.cse.cvf.annotation;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;

import java.awt.Font;
import java.util.Arrays;

/**
 * Apd Annotation that can render selected annotation keys in a large font
 *
 */
public class XpCVAnnotation extends XpApdAnnotation {
    /**
     * Assigned only inside createAnnotationDrawer; setLargeFontRendering reaches the drawer
     * through this field.
     */
    private CVAnnotationDrawer cad;


    public XpCVAnnotation(XpDicomObject mi, ApStyle apStyle) {
        super(mi,apStyle);
    }

    /**
     * override the createAnnotationDrawer from XpApdAnnotation to
     * use a CVAnnotationDrawer
     */
    @Override
    protected AnnotationDrawer createAnnotationDrawer() {
	cad = new CVAnnotationDrawer(this);
        return cad;
    }

    public void setLargeFontRendering(int[] annotKeys) {
	cad.setLargeFontKeys(annotKeys);
    }

    /**
     * Customize AnnotationDrawer to draw annotation in large font if necessary
     */
    protected static class CVAnnotationDrawer extends AnnotationDrawer {
	/**
	 * Static, so every drawer instance shares these defaults; the latest key-0 draw of any
	 * annotation sets them.
	 */
	private static int defFontSize = 1;
	private static int defFontStyle = Font.PLAIN;

	private int[] aKeys = null;
        private boolean largefont = false;

        public CVAnnotationDrawer(XpCVAnnotation apdAnnot) {
            super(apdAnnot);
        }

	/**
	 * The keys are copied, so later edits to the caller's array have no effect; null or empty
	 * turns large font off.
	 */
	public void setLargeFontKeys(int[] keys) {
            if (keys != null)
	        aKeys = Arrays.copyOf(keys, keys.length);
            else
                aKeys = null;

	    if (aKeys != null && aKeys.length > 0) {
		largefont = true;
	    } else {
		largefont = false;
	    }
	}

	@Override
	public void draw(StringBuffer stringBuff, ApLocation location, ApAppearance appearance, int annotKey) {
	    // Works on a copy so the caller's appearance object is never changed.
	    ApAppearance ap = new ApAppearance(appearance.fontSize, appearance.fontStyle,
					       appearance.direction, appearance.color);

	    boolean lannofound = false;

            if (annotKey == 0) {
		defFontSize = ap.fontSize;
		defFontStyle = Font.PLAIN;
	    }

	    if (largefont) {
		for (int i = 0; i < aKeys.length; i++) {
		    if (annotKey == aKeys[i]) {
			lannofound = true;
			break;
		    }
		}

		// Default size 1 gives size 2 bold, and 2 gives 3. With any other default, the copied
		// appearance keeps its own size and style.
		if (lannofound) {
		    if (defFontSize == 2) {
			ap.fontSize = 3;
			ap.fontStyle = Font.BOLD;
		    } else if (defFontSize == 1) {
			ap.fontSize = 2;
			ap.fontStyle = Font.BOLD;
		    } else if (defFontSize == 0) {
			ap.fontSize = 1;
			ap.fontStyle = Font.BOLD;
		    }
		} else {
		    // Unlisted keys use the recorded default, not the incoming size.
		    ap.fontSize = defFontSize;
		    ap.fontStyle = defFontStyle;
		}
	    } else {

		ap.fontSize = defFontSize;
		ap.fontStyle = defFontStyle;
	    }
	    super.draw(stringBuff, location, ap, annotKey);
	}
    }
}
