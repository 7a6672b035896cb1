/*
 * Keeps the Metal tool tip behaviour and changes only painting: before each paint the shared
 * Background helper adds font rendering hints to the graphics, so the tip text is drawn with them.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.graphics.Background;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolTipUI;

/**
 * ToolTip-UI for a JToolTip that adds font rendering hints before painting.
 * 
 * 
 */
public class CSSToolTipUI extends MetalToolTipUI {
	private final static Logger logger_ = Logger.getLogger(CSSToolTipUI.class.getName());
	/**
	 * The tool tip this delegate was created for; installUI asserts it is given the same one.
	 */
	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert (component instanceof JToolTip);
		logger_.entering(CSSToolTipUI.class.getName(), "createUI");
		return new CSSToolTipUI(component);
	}

	protected CSSToolTipUI(final JComponent component) {
		this.component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert (component == this.component_);
		logger_.entering(CSSToolTipUI.class.getName(), "installUI");
		super.installUI(component);
	}

	@Override
	public void paint(final Graphics g, final JComponent component) {

		// set the rendering hints for the ToolTipText
		Background.addFontRenderingHints((Graphics2D) g, component);
		// The hints must already be on the graphics when the base paint draws the text; the
		// graphics is assumed to be a Graphics2D.
		super.paint(g, component);
	}
}
