package com.ge.med.terra.xpv.mouseController;

/**
 * The mouse controller of the left mouse button of a 2D viewer. Its package also holds the icons
 * of the mouse modes (loaded as resources relative to this class).
 */
public class LeftMouseButtonController extends Xp2DViewerMouseController {
}
