/*
 * Draws a JTabbedPane from CSS rules by resolving styles against hidden placeholder components
 * that mimic the markup tabbable > ul.nav-tabs > li > a. The per-tab hooks rewrite the
 * placeholders' css_* client properties (placement class, active, hover) before each CSS.getInfo
 * call, so every result depends on the state the most recent hook left behind. The tab strip and
 * each tab background are painted into a transparent ARGB image and composited with the style's
 * opacity. The basic borders, focus ring, content border, label shift and extra insets are
 * switched off. A mouse listener repaints the pane on enter, exit and move so hover styling
 * follows the pointer.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class CSSTabbedPaneUI extends BasicTabbedPaneUI {
	
	private final static Logger LOGGER = Logger.getLogger(CSSTabbedPaneUI.class.getName());

	/**
	 * The pane this UI was created for; installUI asserts it is given the same one, so each
	 * instance serves a single pane.
	 */
	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof JTabbedPane;
		
		LOGGER.entering(CSSTabbedPaneUI.class.getName(), "createUI");
		
		return new CSSTabbedPaneUI(component);
	}
	
	protected CSSTabbedPaneUI(final JComponent component) {
		component_ = component;
	}
	
	/**
	 * These are never shown; they exist only so CSS.getInfo can follow css_parent links as if
	 * walking real markup.
	 */
	private JComponent parent_ = new JComponent() {};
	private JComponent ul_ = new JComponent() {};
	private JComponent li_ = new JComponent() {};
	private JComponent a_ = new JComponent() {};
	
	public void installUI(final JComponent component) {
		assert component == component_;
		
		LOGGER.entering(CSSTabbedPaneUI.class.getName(), "installUI");
		
		ul_.putClientProperty("css_element", "ul");
		li_.putClientProperty("css_element", "li");
		a_.putClientProperty("css_element", "a");
		
		// The pane itself is tagged as an "a" under li_, so its own looked-up style matches a tab
		// link.
		component_.putClientProperty("css_element", "a");
		ul_.putClientProperty("css_class", "nav nav-tabs");
		li_.putClientProperty("css_class", "");
		component_.putClientProperty("css_parent", li_);
		a_.putClientProperty("css_parent", li_);
		li_.putClientProperty("css_parent", ul_);
		ul_.putClientProperty("css_parent", parent_);
	    
		// These go into the shared defaults table, not onto this pane, and must be set before
		// super.installUI reads them.
		UIManager.put("TabbedPane.textIconGap", 20);
		UIManager.put("TabbedPane.tabsOverlapBorder", false);
		UIManager.put("TabbedPane.tabsOpaque", true);
		UIManager.put("TabbedPane.contentOpaque", false);
		UIManager.put("TabbedPane.opaque", false);

		super.installUI(component);
		
		// installProperty changes opacity only if the application has not set it explicitly, so
		// painted parents show through transparent areas.
		LookAndFeel.installProperty(component, "opaque", false);
		
		// inside_ tracks whether the pointer is over the pane; a move repaints only while inside
		// and only when the point hits the pane itself, not a child, so rollover styling is
		// redrawn as the pointer crosses tabs.
		MouseAdapter ma = new MouseAdapter() {
			private boolean inside_ = false;

			public void mouseEntered(MouseEvent me) {
				inside_ = true;
				component_.repaint();
			}

			public void mouseExited(MouseEvent me) {
				inside_ = false;
				component_.repaint();
			}

			public void mouseMoved(MouseEvent me) {
				if (inside_ && me.getComponent() == component_ && component_.getComponentAt(me.getX(), me.getY()) == component_) {
					component_.repaint();
				}
			}
		};
		
		component.addMouseListener(ma);
		component.addMouseMotionListener(ma);
	}
	
	public Dimension getPreferredSize(final JComponent component) {
		// Applies the style resolved for a tab link to the pane before the basic UI measures, so
		// the sizes follow whatever properties that call sets.
		BackgroundInfo info = CSS.getInfo(a_);
		Background.updateComponentProperties(component, info);
		
		return super.getPreferredSize(component);
	}
	
	public void paint(final Graphics g, final JComponent component) {
		BackgroundInfo info = CSS.getInfo(a_);
		Background.updateComponentProperties(component, info);
		
		super.paint(g, component);
	}
	
	/**
	 * The ul background is painted after the basic tabs, over the strip they occupy; for example,
	 * RIGHT placement with a pane 300 wide and a tab area 80 wide gives x=220, w=80, and BOTTOM
	 * shifts y the same way.
	 */
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
		super.paintTabArea(g, tabPlacement, selectedIndex);
		
		int x = 0;
		int y = 0;
		int w = component_.getWidth();
		int h = component_.getHeight();
		
		switch (tabPlacement) {
			case LEFT:
				w = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
				
				break;
			case RIGHT:
				int ww = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
				x = w - ww;
				w = ww;
				
				break;
			case BOTTOM:
				int hh = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
				y = h - hh;
				h = hh;
				
				break;
			case TOP:
			default:
				h = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		}
		
		Graphics2D g2 = (Graphics2D)g;
		
		// The strip's bounds are set before CSS.getInfo so the lookup sees its current size.
		ul_.setBounds(new Rectangle(x, y, w, h));
		BackgroundInfo info = CSS.getInfo(ul_);
		
		// Width or height 0 makes the BufferedImage constructor throw, so an empty tab area is
		// skipped.
		if (w <= 0 || h <= 0) {
			return;
		}
		
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D big = bi.createGraphics();

		Composite bic = big.getComposite();
		
		// The Src composite writes the transparent color directly instead of blending it, so every
		// pixel starts fully clear before the background is painted.
		big.setComposite(AlphaComposite.Src);
		big.setColor(transparent_);
		big.fillRect(0, 0, w, h);
		big.setComposite(bic);

		Background.paint(info, big, 0, 0, w, h);

		Composite composite = g2.getComposite();
		
		// The whole image is blended once at the style's opacity, so the background's layers fade
		// together rather than one by one.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
		g2.drawImage(bi, x, y, null);
		g2.setComposite(composite);
	}
	
	/**
	 * With no shift, the selected tab's label stays level with the others.
	 */
	protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
		return 0;
	}

	protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
		return 0;
	}
	
	protected void paintIcon(Graphics g, int tabPlacement, int tabIndex, Icon icon, Rectangle iconRect, boolean isSelected) {
		super.paintIcon(g, tabPlacement, tabIndex, icon, iconRect, isSelected);
	}

	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
		// Sets the same placeholder state as paintTabBackground, so the text color resolves for
		// this tab; hover applies only to the rolled-over tab when it is not the selected one.
		parent_.putClientProperty("css_class", tabPlacement == RIGHT ? "tabbable tabs-right" : tabPlacement == LEFT ? "tabbable tabs-left" : tabPlacement == BOTTOM ? "tabbable tabs-below" : "tabbable");
		li_.putClientProperty("css_class", isSelected ? "active" : "");
		li_.putClientProperty("css_hover", getRolloverTab() == tabIndex && !isSelected);
		a_.putClientProperty("css_hover", getRolloverTab() == tabIndex && !isSelected);
		
		BackgroundInfo info = CSS.getInfo(a_);
		
		JTabbedPane tp = (JTabbedPane) component_;
		Color foreground = tp.getForegroundAt(tabIndex);

		// Only a UIResource default is replaced, so colors the application set per tab are kept;
		// the equality check skips a redundant update on every paint.
		if (info.foreground != null && foreground instanceof UIResource && !info.foreground.equals(foreground)) {
			tp.setForegroundAt(tabIndex, info.foreground);
		}
		
		Background.addFontRenderingHints((Graphics2D) g, component_);
		
		// Passing false keeps the basic UI from using its selected-tab color; the color comes from
		// the tab foreground set above.
		super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, false);
	}
	
	/**
	 * Left empty so no focus ring is drawn.
	 */
	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
	}

	/**
	 * Left empty; the CSS background painted in paintTabBackground takes the place of a border.
	 */
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
	}

	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		parent_.putClientProperty("css_class", tabPlacement == RIGHT ? "tabbable tabs-right" : tabPlacement == LEFT ? "tabbable tabs-left" : tabPlacement == BOTTOM ? "tabbable tabs-below" : "tabbable");
		li_.putClientProperty("css_class", isSelected ? "active" : "");
		li_.putClientProperty("css_hover", getRolloverTab() == tabIndex && !isSelected);
		a_.putClientProperty("css_hover", getRolloverTab() == tabIndex && !isSelected);
		
		// The tab rectangle is given to a_ before the lookup so the style can see the tab's size.
		a_.setBounds(new Rectangle(x, y, w, h));
		
		BackgroundInfo info = CSS.getInfo(a_);
		
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D big = bi.createGraphics();

		Composite bic = big.getComposite();
		
		big.setComposite(AlphaComposite.Src);
		big.setColor(new Color(0, true));
		big.fillRect(0, 0, w, h);
		big.setComposite(bic);

		Background.paint(info, big, 0, 0, w, h);

		Graphics2D g2 = (Graphics2D)g;
		Composite composite = g2.getComposite();
		// Each tab image is blended at its own resolved opacity, so active and hover tabs can
		// differ.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
		g2.drawImage(bi, x, y, null);
		g2.setComposite(composite);
	}

	/**
	 * Left empty so no content border is drawn around the selected page.
	 */
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
	}
	
	protected Insets getTabInsets(int tabPlacement, int tabIndex) {
		// Only the placement class is refreshed here; li_ and a_ keep the active and hover state
		// left by the last painted tab, so the insets are derived from that state.
		parent_.putClientProperty("css_class", tabPlacement == RIGHT ? "tabbable tabs-right" : tabPlacement == LEFT ? "tabbable tabs-left" : tabPlacement == BOTTOM ? "tabbable tabs-below" : "tabbable");
		
		BackgroundInfo info = CSS.getInfo(a_);
		
		return Background.getInsets(info);
	}

	/**
	 * Returns one shared static instance; changing it would change all three results for every
	 * pane.
	 */
	protected Insets getSelectedTabPadInsets(int tabPlacement) {
		return noInsets_;
	}
	
	protected Insets getTabAreaInsets(int tabPlacement) {
		return noInsets_;
	}
	
	protected Insets getContentBorderInsets(int tabPlacement) {
		return noInsets_;
	}
	
	private static Insets noInsets_ = new Insets(0, 0, 0, 0);

	/**
	 * A zero-alpha color used to clear the strip image in paintTabArea.
	 */
	private static Color transparent_ = new Color(0, true);
}
