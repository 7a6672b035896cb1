/*
 * Tracks which connected viewports the user presses the mouse on. connectViewport attaches this
 * director as mouse and hierarchy listener to a viewport and every component inside it at that
 * moment. A press anywhere inside walks up the parent chain to the nearest XpViewport and adds it
 * to the selection set if it is connected. Disconnecting drops a viewport from both collections.
 */
package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A <code>XpSelectionDirector</code> keeps track of what <code>XpViewport</code>s
 * the user clicks on.
 */
public class XpSelectionDirector implements XpViewportDirector, MouseListener, HierarchyListener
{
	Vector viewports=new Vector();
	Set selection=new HashSet();
	
	public void connectViewport(XpViewport vp)
	{
		viewports.add(vp);		
		addListeners(vp);
	}

	/**
	 * Add listener for this component and every component who is
	 * its descendant
	 * @param root root of the component hierarchy that we want to track
	 */
	void addListeners(Component root)
	{
		// Recursion covers only components present now: a viewport holding a panel with two
		// buttons gets four listener pairs.
		root.addMouseListener(this);
		root.addHierarchyListener(this);
		if (root instanceof Container) {
			Component c[]=((Container)root).getComponents();
			for (int i=0;i<c.length;i++) addListeners(c[i]);
		}
	}
	
	public void hierarchyChanged(HierarchyEvent e)
	{
	}
	
	Iterator getSelectedViewports()
	{
		return selection.iterator();
	}
	
	public void disconnectViewport(XpViewport vp)
	{
		viewports.remove(vp);
		// Clearing the selection here keeps getSelectedViewports from yielding a disconnected
		// viewport.
		selection.remove(vp);
	}
	public void disconnectAllViewports()
	{
		// iterate over a copy, since disconnectViewport modifies the vector
		Iterator i=new Vector(viewports).iterator();
		while(i.hasNext()) {
			disconnectViewport((XpViewport)i.next());
		}
	}
	
	XpViewport viewportOfEvent(MouseEvent e)
	{
		XpViewport vp = findViewportAncestor(e.getComponent());
		if (vp != null) {
			// A viewport found by walking parents but never connected gives index -1, so null is
			// returned.
			int index=viewports.indexOf(vp);
			XpLog.logger().finest("Vp of "+e+" ("+e.getComponent()+")");
			if (index >= 0)
				return (XpViewport)viewports.get(index);
		}
		return null;
	}
	
	XpViewport findViewportAncestor(Component c)
	{
		// Checks the component itself first; reaching a parentless component returns null.
		if (c instanceof XpViewport) return (XpViewport)c;
		Container p=c.getParent();
		if (p!=null)
			return findViewportAncestor(p);
		return null;
	}

	public void mouseClicked(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mousePressed(MouseEvent e)
	{
		XpViewport vp=viewportOfEvent(e);
		// The HashSet keeps one entry when the same viewport is pressed twice.
		if (vp != null) selection.add(vp);	
		XpLog.logger().finest("Pressed mouse on "+vp);
	}
	public void mouseReleased(MouseEvent e) { }

}
