/*
 * Styles a JSeparator from CSS. installUI tags the separator as an li with class divider and links
 * it through css_parent client properties to a chain of bare placeholder components that stand for
 * the enclosing menu and navbar elements. It then reads CSS.getInfo and uses the background for
 * both separator colors. paint draws a single line in that color, offset by the top or left
 * margin. getPreferredSize grows the base size by the margins on each axis.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class CSSSeparatorUI extends BasicSeparatorUI {
	private static final Logger LOGGER = Logger.getLogger(CSSSeparatorUI.class.getName());

	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof JSeparator;
		LOGGER.entering(CSSSeparatorUI.class.getName(), "createUI");

		return new CSSSeparatorUI(component);
	}

	protected CSSSeparatorUI(final JComponent component) {
		this.component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert component == this.component_;

		// Drop down item divider
		JComponent c0 = new JComponent() {
		};
		JComponent c1 = new JComponent() {
		};
		JComponent ul0 = new JComponent() {
		};
		JComponent li0 = new JComponent() {
		};
		JComponent ul1 = new JComponent() {
		};
		JComponent div0 = new JComponent() {
		};
		JComponent div1 = new JComponent() {
		};
		JComponent div2 = new JComponent() {
		};

		// The element, class and parent properties are all set before CSS.getInfo runs below, so
		// they are in place for that lookup.
		component.putClientProperty("css_element", "li");
		component.putClientProperty("css_class", "divider");
		component.putClientProperty("css_parent", ul0);

		ul0.putClientProperty("css_element", "ul");
		ul0.putClientProperty("css_class", "dropdown-menu active");
		ul0.putClientProperty("css_parent", li0);

		li0.putClientProperty("css_element", "a");
		li0.putClientProperty("css_class", "dropdown-toggle");
		li0.putClientProperty("css_parent", ul1);

		li0.putClientProperty("css_element", "li");
		li0.putClientProperty("css_class", "dropdown active open");
		li0.putClientProperty("css_parent", ul1);

		ul1.putClientProperty("css_element", "ul");
		ul1.putClientProperty("css_class", "nav");
		ul1.putClientProperty("css_parent", div0);

		div0.putClientProperty("css_element", "div");
		div0.putClientProperty("css_class", "container");
		div0.putClientProperty("css_parent", div1);

		div1.putClientProperty("css_element", "div");
		div1.putClientProperty("css_class", "primary-navbar nav-collapse collapse");
		div1.putClientProperty("css_parent", div2);

		div2.putClientProperty("css_element", "div");
		div2.putClientProperty("css_class", "navbar navbar-fixed-top");

		LOGGER.entering(CSSSeparatorUI.class.getName(), "installUI");

		BackgroundInfo info = CSS.getInfo(component);
		// UIManager.put changes the shared defaults, so these values also reach any later reader
		// of the Separator keys. super.installUI runs afterward, so its defaults lookup sees them.
		UIManager.put("Separator.foreground", info.background);
		UIManager.put("Separator.background", info.background);
		super.installUI(component);
		component.setOpaque(false);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Dimension size = c.getSize();
		BackgroundInfo info = CSS.getInfo(c);
		if (((JSeparator) c).getOrientation() == JSeparator.VERTICAL) {
			g.setColor(c.getBackground());
			// Margin index 3 is the left offset, matching getPreferredSize, where indices 1 and 3
			// add to the width.
			g.drawLine(info.margin[3], 0, info.margin[3], size.height);
		} else { // HORIZONTAL
			g.setColor(c.getBackground());
			// Index 0 is the top offset: a top margin of 4 draws the line at y = 4 across the full
			// width.
			g.drawLine(0, info.margin[0], size.width, info.margin[0]);
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent component) {
		BackgroundInfo info = CSS.getInfo(component);
		Dimension d = super.getPreferredSize(component);
		// Example: a base height of 2 with margins {5, 0, 5, 0} gives a preferred height of 12 and
		// leaves the width unchanged.
		d.height += (info.margin[0] + info.margin[2]);
		d.width += (info.margin[1] + info.margin[3]);
		return d;
	}
}
