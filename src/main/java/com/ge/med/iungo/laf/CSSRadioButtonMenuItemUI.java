/*
 * Extends CSSMenuItemUI so that a radio-button menu item draws its radio mark from CSS background
 * images. installUI gives the item a CSSBorder and tries an RBIcon, whose size and images come
 * from the CSS for a span with class "radio". RBIcon resolves that CSS against a hidden button
 * that forwards its enabled, selected and model queries to the real item, so the style looked up
 * can reflect the item's state. When the CSS supplies no background image, the look and feel's
 * radio check icon is used instead, wrapped in a ZoomedIcon.
 */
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
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
<code>ComponentUI</code> delegate for a radio button menu item supporting CSS
 */
public class CSSRadioButtonMenuItemUI extends CSSMenuItemUI
{
	private static final Logger LOGGER = Logger.getLogger(CSSRadioButtonMenuItemUI.class.getName()); 	
	/**
	 * The item this delegate was made for; the hidden button inside RBIcon reads the item's state
	 * through this field.
	 */
	private final JComponent component_;

	/**
	 * @see javax.swing.plaf.ComponentUI#createUI(javax.swing.JComponent)
	 */
	public static ComponentUI createUI(JComponent _component) 
	{
		assert _component instanceof JRadioButtonMenuItem;
		LOGGER.entering(CSSRadioButtonMenuItemUI.class.getName(), "createUI");
		return new CSSRadioButtonMenuItemUI(_component);
	}
	

	protected CSSRadioButtonMenuItemUI(JComponent _component) 
	{
		// The superclass receives the component as well, since CSSMenuItemUI is also bound to a
		// single item.
		super(_component);
		component_ = _component;
	}

	/**
	 * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
	 */
	public void installUI(JComponent _component)
	{
		assert _component == component_;
		LOGGER.entering(CSSRadioButtonMenuItemUI.class.getName(), "installUI");
		super.installUI(_component);

		_component.setBorder(new CSSBorder());
		_component.setOpaque(false);
        
        // The choice between the CSS icon and the default check icon is made once, here, from the
        // CSS in effect at install time.
        RBIcon cbIcon = new RBIcon();
    	
    	// The CSS icon becomes the item's icon; in the fallback branch the inherited checkIcon
    	// field is replaced instead, and the item's own icon is left untouched.
    	if (cbIcon.isAvailable())
    		((AbstractButton)_component).setIcon(cbIcon);
    	else
    		//If the needed CSS isn't found we use the look and feel's default check icon.
    		checkIcon = new ZoomedIcon(UIManager.getIcon("RadioButtonMenuItem.checkIcon"));
	}

    private class RBIcon implements Icon
    {
    	/**
    	 * Never shown on screen; it exists only as the target of CSS lookups, and its initializer
    	 * sets the element and class that the lookup matches.
    	 */
    	private JComponent dummy_ = new AbstractButton()
    	{
            {
                this.putClientProperty("css_element", "span");
                this.putClientProperty("css_class", "radio");
            }
            public boolean isEnabled()
            {
            	return component_.isEnabled();
            }
            public boolean isSelected()
            {
            	return  ((component_ instanceof AbstractButton) && ((AbstractButton) component_).isSelected());
            }
            // Returning the item's model means armed, pressed and selected states read through the
            // model match the menu item; a non-button component falls back to the hidden button's
            // own model.
            public ButtonModel getModel() 
            {
            	return (component_ instanceof AbstractButton) ? ((AbstractButton) component_).getModel() : super.getModel();                
            }
    	};
    	
        public int getIconWidth() 
        {
            BackgroundInfo info = CSS.getInfo(dummy_);
            return info.size.width;
        }

        public int getIconHeight() 
        {
            BackgroundInfo info = CSS.getInfo(dummy_);
            return info.size.height;
        }

        /**
         * Saves the transform and clip, clips to the icon box, moves the origin to the box so
         * images are painted from 0,0, then restores both. For example, x=4, y=2 with a 16x16 CSS
         * size paints only the region from 4,2 to 20,18.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) 
        {
            Graphics2D g2 = (Graphics2D) g;
            BackgroundInfo info = CSS.getInfo(dummy_);
            AffineTransform saveTransform = g2.getTransform();
            Shape saveClip = g2.getClip();
            g.clipRect(x, y, info.size.width, info.size.height);
            g.translate(x, y);
            Background.paintImages(info, g, 0, 0, info.size.width, info.size.height);
            g2.setTransform(saveTransform);
            g2.setClip(saveClip);
        }

        public boolean isAvailable()
        {
        	// The icon is usable only when the CSS supplies at least one background image; a size
        	// alone is not enough.
        	BackgroundInfo info = CSS.getInfo(dummy_);
        	if (!info.backgroundImageList.isEmpty())
        		return true;
            return false;
        }
    };
    
}
