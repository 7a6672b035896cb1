package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

/**
 * Owner of selectable items that accepts mouse and key listeners.
 */
public interface XpSelectableOwner {
	/**
	 * Returns the items this owner offers for selection.
	 */
	public Selectable[] getSelectable();
	
	public void addMouseListener(MouseListener ml);
	public void removeMouseListener(MouseListener ml);
	public void addKeyListener(KeyListener kl);
	public void removeKeyListener(KeyListener kl);
}
