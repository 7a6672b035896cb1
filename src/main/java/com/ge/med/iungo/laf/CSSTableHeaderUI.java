/*
 * Styles a JTableHeader from CSS. installUI replaces the basic renderer pane with one that tags
 * each header cell as a th under placeholder tr, thead and table components, with the table
 * placeholder copying the real table's css_class and css_element. paint resolves the header's own
 * style and, when the border is a CSSBorder, draws the background and the cells into a pooled
 * buffer, which is then blended at the style's opacity. getPreferredSize lets a positive CSS width
 * or height replace the computed one, with the border insets added.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

public class CSSTableHeaderUI extends BasicTableHeaderUI {

	private final static Logger LOGGER = Logger.getLogger(CSSTableHeaderUI.class.getName());

	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof JTableHeader;
		
		LOGGER.entering(CSSTableHeaderUI.class.getName(), "createUI");
		
		return new CSSTableHeaderUI(component);
	}
	
	protected CSSTableHeaderUI(final JComponent component) {
		component_ = component;
	}
	
	/**
	 * Placeholders that are never shown; CSS.getInfo walks them through the css_parent links set
	 * in installUI.
	 */
	private JComponent table_ = new JComponent() {};
	private JComponent thead_ = new JComponent() {};
	private JComponent tr_ = new JComponent() {};
	
	/**
	 * A single border instance is shared by every cell component the pane renders.
	 */
	private CSSBorder border_ = new CSSBorder();
	
	public void uninstallUI(final JComponent component) {
		LOGGER.entering(CSSTableHeaderUI.class.getName(), "uninstallUI");
		
		super.uninstallUI(component);
	}

	public void installUI(final JComponent component) {
		assert component == component_;
		
		LOGGER.entering(CSSTableHeaderUI.class.getName(), "createUI");
		
		super.installUI(component);
		
		// The basic pane is removed and a subclass is installed in the same rendererPane field,
		// because the basic UI paints cells through that field.
		component.remove(rendererPane);
		
		rendererPane = new CellRendererPane() {
			private boolean painting_ = false;
			
			public void addImpl(Component c, Object constraints, int index) {
		        // CellRendererPane.paintComponent adds a component whose parent is another
		        // container, which calls addImpl; the flag skips tagging then, because
		        // paintComponent has already tagged it with column information.
		        if(!painting_) {
		        	if(c instanceof JComponent) {
		        		JComponent jc = (JComponent)c;
		                
		                jc.setOpaque(false);
		                jc.setBorder(border_);
		                
		                jc.putClientProperty("css_class", "");
		        		jc.putClientProperty("css_element", "th");
		        		jc.putClientProperty("css_parent", tr_);
		        		
		                JTableHeader header = (JTableHeader)component_;
		                JTable table = header.getTable();
		                table_.putClientProperty("css_class", table.getClientProperty("css_class"));
		                table_.putClientProperty("css_element", table.getClientProperty("css_element"));
		                
		                // No column is known when a component is added outside painting, so the
		                // cache key records both flags as false.
		                boolean first = false;
                		boolean last = false;
                		
                		jc.putClientProperty("css_cacheKey", System.identityHashCode(this) + "|" + System.identityHashCode(jc) + "|" + first + "|" + last);
		        	}
		        }
		        
		        super.addImpl(c, constraints, index);
			}
			
			@Override
			public void paintComponent(Graphics g, Component c, Container p, int x, int y, int w, int h, boolean shouldValidate) {
				painting_ = true;

	        	if(c instanceof JComponent) {
	        		JComponent jc = (JComponent)c;
	                
	                jc.setOpaque(false);
	                jc.setBorder(border_);
	                
	                jc.putClientProperty("css_class", "");
	        		jc.putClientProperty("css_element", "th");
	        		jc.putClientProperty("css_parent", tr_);
	        		
	                JTableHeader header = (JTableHeader)component_;
	                JTable table = header.getTable();
	                table_.putClientProperty("css_class", table.getClientProperty("css_class"));
	                table_.putClientProperty("css_element", table.getClientProperty("css_element"));
	                
	                // The column is found from the cell's top-left corner; it is -1 if no column
	                // is there.
	                int column = header.columnAtPoint(new Point(x, y));
	        		boolean first = (column == 0);
	        		boolean last = (column == table.getColumnCount() - 1);
	        		
	        		jc.putClientProperty("css_first-child", first);
	        		jc.putClientProperty("css_last-child", last);
	        		
	        		if(jc instanceof JLabel) {
	        			((JLabel)jc).setHorizontalAlignment(JLabel.LEADING);
	        		}

	        		// Bounds are set before the key and the paint, so a size-dependent lookup sees
	        		// the cell's size.
	        		jc.setBounds(x, y, w, h);

	        		// During painting the key also carries the size, for example
	        		// "…|true|false|120x24", so cells of different sizes do not share cached
	        		// styles; afterwards it returns to the size-free form.
	        		jc.putClientProperty("css_cacheKey", "" + System.identityHashCode(this) + "|" + System.identityHashCode(jc) + "|" + first + "|" + last + "|" + w + "x" + h);
	        		
	        		super.paintComponent(g, c, p, x, y, w, h, shouldValidate);
	        		
	        		jc.putClientProperty("css_cacheKey", System.identityHashCode(this) + "|" + System.identityHashCode(jc) + "|" + first + "|" + last);
	        	} else {
	        		super.paintComponent(g, c, p, x, y, w, h, shouldValidate);
	        	}
	        	
	        	painting_ = false;
	        }
		};

		component.add(rendererPane);
		
        // The tr and thead links are fixed and only need setting once per install.
        tr_.putClientProperty("css_element", "tr");
        tr_.putClientProperty("css_parent", thead_);
        tr_.putClientProperty("css_first-child", Boolean.TRUE);
        
        thead_.putClientProperty("css_element", "thead");
        thead_.putClientProperty("css_parent", table_);
        thead_.putClientProperty("css_first-child", Boolean.TRUE);
        
        // Non-opaque so the parent shows through any transparent parts of the CSS background.
        component.setOpaque(false);
	}
	
	public void paint(final Graphics g, final JComponent component) {
		assert component == component_;
		
		BackgroundInfo info = CSS.getInfo(component);
		
		Background.updateComponentProperties(component, info);
		
		Border border = component.getBorder();
		
		if (border instanceof CSSBorder) {
			// The buffer comes from a pool at the header's size and goes back to the pool after
			// use.
			BufferedImage bi = Background.getBuffer(component.getSize());
			Graphics2D g2 = bi.createGraphics();
			
			Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder)border);
			g2.setFont(component.getFont());
			Background.addFontRenderingHints(g2, component);
			
			// The basic UI paints the cells into the buffer, so they take the same opacity as the
			// background.
			super.paint(g2, component);
			
			Background.paintFromBuffer(g, bi, info.opacity);

			Background.recycleBuffer(bi);
		} else {
			super.paint(g, component);
		}
	}
	
	public Dimension getPreferredSize(final JComponent component) {
		assert component == component_;
		
		Dimension size;
		
		Border border = component.getBorder();
		
		if (border instanceof CSSBorder) {
			BackgroundInfo info = CSS.getInfo(component);
			Background.updateComponentProperties(component, info);
	
			size = super.getPreferredSize(component);
			
			Insets in = border.getBorderInsets(component);
			
			// For example, a CSS height of 30 with top and bottom insets of 4 gives 38; a zero or
			// negative value keeps the basic size.
			if (info.size.width > 0) {
				size.width = in.left + in.right + info.size.width;
			}
	
			if (info.size.height > 0) {
				size.height = in.top + in.bottom + info.size.height;
			}
		} else {
			size = super.getPreferredSize(component);
		}
		
		return size;
	}
}
