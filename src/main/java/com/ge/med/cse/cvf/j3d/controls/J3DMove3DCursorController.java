package com.ge.med.cse.cvf.j3d.controls;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Controller for moving the 3D Cursor
 * 
 * The movement starts by pressing a mouse button on a position in the viewport.
 * 
 * This control is part of the 3D Cursor control features.
 */
public class J3DMove3DCursorController extends MouseInputAdapter implements XpMouseController {

	/*
	 * The viewport where the 3D Cursor is to be moved
	 */
	protected T3DViewport vp = null;

	/**
	 * Set the MC's target
	 */
	public void setTarget(JComponent jc)
	{
		// Targets that are not a T3DViewport are ignored, so vp keeps its previous value, or null
		// if no viewport was ever set.
		if (jc instanceof T3DViewport)
		{
			vp = (T3DViewport)jc;
		}
	}

	/**
	 * Each press moves the cursor to the clicked point at once; drag and release are left to the
	 * adapter's empty defaults.
	 */
	public void mousePressed(MouseEvent e)
	{
		// The position update uses the press point as given, in the viewport's own pixel
		// coordinates.
		super.mousePressed(e);

		Point pt = e.getPoint();
		
		// Use the utility to update the position
		J3DGeomUtils.update3DCursorPosition(vp, pt);
		
	}

}
