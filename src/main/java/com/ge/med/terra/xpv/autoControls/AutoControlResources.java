/*
 * Loads the AutoControlStrings resource bundle once, when the class initializes, and shares it
 * through a constant.
 */
package com.ge.med.terra.xpv.autoControls;

import java.util.ResourceBundle;

/**
 * The texts of the automatic controls (AutoControlStrings.properties).
 */
public final class AutoControlResources {

    public static final ResourceBundle STRING_RESOURCES =
            ResourceBundle.getBundle("com.ge.med.terra.xpv.autoControls.AutoControlStrings");

    private AutoControlResources() {
    }
}
