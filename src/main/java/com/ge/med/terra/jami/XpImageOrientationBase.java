package com.ge.med.terra.jami;

import java.io.Serializable;

/**
 * Common base of image orientations (flip, rotation, pan).
 */
public abstract class XpImageOrientationBase implements Cloneable, Serializable {
}
