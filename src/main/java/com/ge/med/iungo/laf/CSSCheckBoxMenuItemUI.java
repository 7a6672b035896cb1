package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.graphics.ZoomedIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/** Paint a JCheckBoxMenuItem
 *	using CSS for background image, and the foregraund image for the check mark.
 *
 */
public class CSSCheckBoxMenuItemUI extends CSSMenuItemUI {
	private static final Logger LOGGER = Logger.getLogger(CSSCheckBoxMenuItemUI.class.getName());   // Logger

	/** Create the UI for the class */
	public static ComponentUI createUI(final JComponent component) {
		assert (component instanceof JCheckBoxMenuItem);

		LOGGER.entering(CSSCheckBoxMenuItemUI.class.getName(), "createUI");   // NOI18N

		return new CSSCheckBoxMenuItemUI(component);
	}

	/** Create the UI */
	protected CSSCheckBoxMenuItemUI(final JComponent component) {
		super(component);
		component_ = component;
	}
	
	private class CBIcon implements Icon {
		private JComponent dummy_ =
				new AbstractButton() {
					// Initialize with checkbox
					{
						putClientProperty("css_element", "span");
						putClientProperty("css_class", "checkbox");
					}
					public boolean isEnabled() { return CSSCheckBoxMenuItemUI.this.component_.isEnabled(); }
					// Passing on selection and model lets CSS rules for checked, disabled or
					// rollover state pick images that match the menu item.
					public boolean isSelected() { return CSSCheckBoxMenuItemUI.this.component_ instanceof AbstractButton && ((AbstractButton)CSSCheckBoxMenuItemUI.this.component_).isSelected();  }
					public ButtonModel getModel() { return CSSCheckBoxMenuItemUI.this.component_ instanceof AbstractButton ? ((AbstractButton)CSSCheckBoxMenuItemUI.this.component_).getModel():super.getModel();  }
				};
		
		@Override
		public int getIconWidth() {
			BackgroundInfo info = CSS.getInfo(dummy_);
			return info.size.width;
		}

		@Override
		public int getIconHeight() {
			BackgroundInfo info = CSS.getInfo(dummy_);
			return info.size.height;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D)g;
			final BackgroundInfo info = CSS.getInfo(dummy_);
			// The transform and clip are saved so that the clipRect and translate below do not
			// leak into the caller's graphics.
			final AffineTransform saveTransform = g2.getTransform();
			final Shape saveClip = g2.getClip();
			// Clipping to the CSS box keeps larger background images from spilling past the icon
			// area.
			g.clipRect(x,y,info.size.width,info.size.height);
			g.translate(x,y);
			Background.paintImages(info, g, 0,0,info.size.width, info.size.height);
			
			g2.setTransform(saveTransform);
			g2.setClip(saveClip);

		}
		/**
		 * True only when CSS gives at least one background image. An empty list means the icon
		 * would draw nothing.
		 */
		public boolean isAvailable() {
			BackgroundInfo info = CSS.getInfo(dummy_);
			if (!info.backgroundImageList.isEmpty())
				return true;
			return false;
		}
	};
	

	/** Initialize the UI */
	public void installUI(final JComponent component)
	{
		assert(component==component_);

		LOGGER.entering(CSSCheckBoxMenuItemUI.class.getName(), "installUI");   // NOI18N
		super.installUI(component);

		// Set the CSS
		component.setBorder(new CSSBorder());
		component.setOpaque(false);

		CBIcon cbIcon = new CBIcon();

		if (cbIcon.isAvailable()) {
			((AbstractButton)component).setIcon(cbIcon);
		} else {
			// checkIcon is the inherited check-mark field. In this branch the item's own icon is
			// left unchanged.
			checkIcon = new ZoomedIcon(UIManager.getIcon("CheckBoxMenuItem.checkIcon"));
		}
	}

	private final JComponent component_;
}
