/*
 * Builds a button whose face runs one Action and whose lower-right corner holds a small triangle
 * button that opens a popup of the other Actions. actionVector keeps every Action in constructor
 * order, with the first shown on the face. Choosing a popup item makes its Action the face and
 * rebuilds the popup from all the others. A custom layout pins the triangle button to the
 * bottom-right corner. While the mouse is over the button, paint adds a two-tone diagonal edge
 * there.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.laf.LafUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputListener;

/**
 * JComboButton with small triangle indicating that the items can be mixed and
 * displayed in one button.
 */
public class PaletteComboButton2 extends JButton implements MouseInputListener {
    /**
     * Side of the triangle icon in pixels; it also pads getPreferredSize and places the corner
     * edge lines.
     */
    static final int ARROW_SIZE = 8;
    static final int ARROW_MARGIN = 2;
    static final int CORNER_BUTTON_MARGIN = 2;

    static final Color CORNER_BUTTON_EDGE_DARK = new Color(65,65,65);
    static final Color CORNER_BUTTON_EDGE_BRIGHT = new Color(203,203,203);
    static final Color CORNER_BUTTON_ROLLOVER_COLOR = Color.YELLOW;
    static final Color CORNER_BUTTON_NORMAL_COLOR = Color.BLACK;

    /**
     * Holds one menu item per Action other than the one currently on the face.
     */
    protected 	JPopupMenu popup = new JPopupMenu();
    protected JButton arrowButton = new JButton();
    /**
     * Every Action in constructor order, the face Action included; the rebuild listener uses its
     * indexes to leave the chosen one out.
     */
    protected Vector actionVector = new Vector();

    public PaletteComboButton2() {
    	this(
    		new Action[]{new AbstractAction("dummy"){public void actionPerformed(ActionEvent e){}}}
    		);
    }
    
    protected Action action_;
    /**
     * actions[0] becomes the face and is also stored first in actionVector; each later Action gets
     * a popup item and goes into actionVector too. With the no-argument constructor only a dummy
     * face Action exists, so the popup starts empty.
     */
    public PaletteComboButton2(Action actions[]) {
        super();
        setFocusable(false);
        LafUtils.installButtonBorder(this, false, false, false, false);
		setMargin(new Insets(0,0,0,0));   // no more margin
		actionVector.add(actions[0]);

		for (int i=1; actions != null && i<actions.length; i++) 
		{
			addItem(actions[i]);
		    actionVector.add(actions[i]);
		}
        addMouseListener(this);
        addMouseMotionListener(this);

	    setButtonProp(actions[0]);

        // A dummy layout manager to allow us compute the white triangle's location
		setLayout(new LayoutManager() {
            public void addLayoutComponent(java.lang.String name, java.awt.Component comp)					{}
            public void layoutContainer(java.awt.Container p)
            {
                // Places the single child, the arrow button, at its preferred size one pixel in
                // from the bottom-right corner; e.g. a 40x30 button with an 8x8 arrow gives bounds
                // (31, 21, 8, 8).
                Component c = p.getComponent(0); // there can only be one child
                Dimension d = c.getPreferredSize();
				c.setBounds(p.getWidth() - d.width - 1, p.getHeight() - d.height - 1, d.width, d.height);
            }
            public Dimension minimumLayoutSize(java.awt.Container container){return new Dimension(8, 8);}
            public Dimension preferredLayoutSize(java.awt.Container container){return PaletteComboButton2.this.getPreferredSize();}
            public void removeLayoutComponent(java.awt.Component comp){}
        });
        
        add(arrowButton, "South");
        // Yellow triangle on rollover, black otherwise; borders, margins, fill and focus are
        // removed so only the triangle shows.
        arrowButton.setRolloverEnabled(true);
        arrowButton.setRolloverIcon(new TriangleIcon(CORNER_BUTTON_ROLLOVER_COLOR, ARROW_SIZE));
        arrowButton.setIcon(new TriangleIcon(CORNER_BUTTON_NORMAL_COLOR, ARROW_SIZE));
        arrowButton.setMargin(new Insets(0,0,0,0));
        arrowButton.setBorder(new EmptyBorder(0,0,0,0));
        arrowButton.setBorderPainted(false);
        arrowButton.setFocusable(false);
        arrowButton.setContentAreaFilled(false);
        arrowButton.setOpaque(false);
		
        arrowButton.addActionListener(
        	new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// show the popup at the arrow button's bottom-right corner
					popup.show(
						arrowButton,
						arrowButton.getWidth(), // width sized from arrow button so it's on the right
						arrowButton.getHeight()
					);
				}

        	}
		);
        // The arrow button shares this listener, so its enter and exit events also set inButton.
        arrowButton.addMouseListener(this);
    }

    private static class TriangleIcon implements Icon {
        int size_;
        Color color_;
        public TriangleIcon(Color color, int size) {
            color_ = color;
            size_ = size;
        }
        public int getIconHeight() {
            return size_;
        }
        public int getIconWidth() {
            return size_;
        }
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // draw a triangle in the white spot
            Graphics2D g2 = (Graphics2D) g;
            g2.translate(x, y);

            int x_ = 0, y_ = 0;
            // Points (8,0), (8,8), (0,8) form a right triangle filling the lower-right half of the
            // square, right angle at bottom-right.
            int[] xpts = { x_ + ARROW_SIZE , x_ + ARROW_SIZE , x_ };
            int[] ypts = { y_ , y_ + ARROW_SIZE , y_ + ARROW_SIZE };

            g2.setColor(color_);
            g2.drawPolygon(xpts, ypts, 3);
            g2.fillPolygon(xpts, ypts, 3);

            g2.translate(-x, -y);
        }
    }

    ActionListener al = new ActionListener () {
        public void actionPerformed(ActionEvent e)
        {
    		// Fired by a popup item. Example: actions A, B, C with A on the face and B, C in the
    		// popup; choosing C gives index 2, so C goes on the face and the popup is rebuilt as
    		// A, B.
    		AbstractButton b = (AbstractButton) e.getSource();
    		Action a = b.getAction();
    		int index = actionVector.indexOf(a);
    		if(index >= 0 )
    		{
    		    setButtonProp(a);
				// Listeners on the old items are removed before removeAll.
				Component[] compList = popup.getComponents();
				for(int j = 0; j < compList.length; j++)
					((AbstractButton)compList[j]).removeActionListener(al);
				
    		    popup.removeAll();
    		    for(int i = 0; i<actionVector.size(); ++i)
    		    {
    		    	if(i != index)
    		    		addItem((Action)actionVector.elementAt(i));
    		    }
    		}

        }
    };

    private void setButtonProp(Action a)
    {
		action_ = a;
		// An icon takes precedence and the text is cleared; only Actions without an icon show
		// their NAME. A missing SHORT_DESCRIPTION clears any earlier tooltip.
		Icon icon = (Icon)a.getValue(Action.SMALL_ICON);
		if(icon != null)
		{
		    setIcon(icon);
		    setText("");
		}
		else
		{
		    setIcon(null);
		    setText((String)a.getValue(Action.NAME));
		}
		String tooltip = (String)a.getValue(Action.SHORT_DESCRIPTION);
		if(tooltip != null)
		    setToolTipText(tooltip);
		else
		    setToolTipText(null);
    }
    public void addItem(Action a)
    {
    	JMenuItem b = new JMenuItem(a);
    	// Items whose Action has an icon show the icon only, like the face button.
    	if(b.getIcon() != null)
    		b.setText("");
    	popup.add(b);
    	b.addActionListener(al);
    }
    public void removeItem(Action a)
    {
    }

    BufferedImage im;
    public void paint(Graphics g)
    {
        int w = getWidth(); int h = getHeight();
        // Paints into a reused ARGB buffer, rebuilt only on size change, then copies it to the
        // screen in one draw.
        if (im == null || im.getWidth() != w || im.getHeight() != h)
            im  = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = im.createGraphics();
		LafUtils.antiAlias(g2);

        
        super.paint(g2);
        
        // Draws the hover edge near the triangle's hypotenuse. For a 40x30 button: dark line
        // (38,18)-(28,28), bright line one pixel nearer the corner, (38,19)-(29,28).
        if(inButton)
        {
        	g2.setColor(CORNER_BUTTON_EDGE_DARK);
            g2.drawLine(getWidth()-CORNER_BUTTON_MARGIN, getHeight()-CORNER_BUTTON_MARGIN-ARROW_SIZE-ARROW_MARGIN, getWidth()-2-ARROW_SIZE-ARROW_MARGIN, getHeight()-CORNER_BUTTON_MARGIN);
            g2.setColor(CORNER_BUTTON_EDGE_BRIGHT);
            g2.drawLine(getWidth()-CORNER_BUTTON_MARGIN, getHeight()-CORNER_BUTTON_MARGIN+1-ARROW_SIZE-ARROW_MARGIN, getWidth()-1-ARROW_SIZE-ARROW_MARGIN, getHeight()-CORNER_BUTTON_MARGIN);
        }
        g2.dispose();
        g.drawImage(im,0,0,null);
    }

    /**
     * mouse event listener
     * @see MouseInputListener
     * @see MouseListener
     */

    public void mouseClicked(MouseEvent e) {
   }

    boolean inArrow = false;
    boolean inButton = false;
    
    /**
     * inButton only controls the corner edge lines in paint; repaint is requested only when the
     * flag actually changes.
     */
    public void mouseEntered(MouseEvent e){
    	if(!inButton)
    	{
    		inButton = true;
    		repaint();
    	}
    }
    
    public void mouseExited(MouseEvent e){
    	if(inButton)
    	{
    		inButton = false;
    		repaint();
    	}
    	if(inArrow)
    	{
            inArrow = false;
            repaint();
    		
    	}
    }
    
    public void mouseDragged(MouseEvent e){
    	
    }
    
    public void mouseMoved(MouseEvent e){
    	
    }
    
   public void mousePressed(MouseEvent e){
   		
   }
   
   public void mouseReleased(MouseEvent e){
        	// Runs the face action only for releases inside the main button itself; arrow clicks
        	// come from the arrow button and open the popup instead.
        	if (action_ != null && e.getSource() == this && contains(e.getPoint()))
                action_.actionPerformed(new ActionEvent(this, 0, (String)action_.getValue(Action.ACTION_COMMAND_KEY)));
   }

   public Dimension getPreferredSize()
   {
   		// Icon faces grow by ARROW_SIZE each way; e.g. a 24x24 icon gives 32x32. Text faces use
   		// string width and font height plus 2*ARROW_MARGIN+ARROW_SIZE; e.g. width 30, height 15
   		// gives 42x27. The layout's preferred size delegates here.
   		Icon ico = getIcon();
   		if (ico != null)
   			return new Dimension(
   				ico.getIconWidth()+ARROW_SIZE,
   				ico.getIconHeight()+ARROW_SIZE
   				);

		String text = getText();
		FontMetrics fm = getFontMetrics(getFont());
		int sw = fm.stringWidth(text);
        
   		return new Dimension(
   			sw+2*ARROW_MARGIN+ARROW_SIZE,
   			fm.getHeight()+2*ARROW_MARGIN+ARROW_SIZE
   			);
   }

	public static void main(String[] args) {
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						LafUtils.setupLAF();
						JFrame frame = new JFrame();
						frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
						JPanel panel = new JPanel(new GridBagLayout());
						// Demo with a text face Action and an icon Action in the popup, placed at
						// the panel's south-west.
						Action[] actions = new Action[2];
						actions[0] = new AbstractAction("text"){public void actionPerformed(ActionEvent e){System.out.println("text");}};
						actions[1] = new AbstractAction("text2", new ImageIcon(this.getClass().getClassLoader().getResource("com/ge/med/terra/xpv/cuiIcons/bright.png"))){public void actionPerformed(ActionEvent e){System.out.println("icon");}};
						panel.add(
							new PaletteComboButton2(actions),
							new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.SOUTHWEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

						frame.setContentPane(panel);

						frame.setSize(300,200);
						frame.setVisible(true);
					}
				}
				);
	}

}
