/*
 * Abstract panel that shows one of several sub-panels at a time, chosen from a combo box drawn
 * over the top edge of a black frame. On the first setProperties call, configure reads a count and
 * class names from properties keyed by the subclass's getName. It instantiates each panel and adds
 * it both as a card and as a combo item under its trimmed title. Selecting an item flips the
 * CardLayout to the card with that title, and setScreen passes the properties and screen on to
 * each card that is an XPcaPanel.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class XpComboBoxControlContainer extends XPcaAutoControlPanel implements Border, ItemListener
{
private static final long serialVersionUID = 8007565906387589965L;
protected JComboBox subPanelsList = null; 
protected JPanel subPanelContainer= null;
/**
 * Shared by subPanelContainer and itemStateChanged; card names are the trimmed panel titles, the
 * same strings held as combo items.
 */
private CardLayout cards = new CardLayout();

protected XpComboBoxControlContainer() {
initUI();
}

protected void initUI() {
setBackground(null);

subPanelContainer = new JPanel(cards);
subPanelContainer.setBackground(null);
subPanelContainer.setBorder(null);
subPanelContainer.setName(XpComboBoxControlContainer.class.getName() + "subPanelContainer");

subPanelsList = new JComboBox(new DefaultComboBoxModel());
subPanelsList.setFocusable(false);
subPanelsList.setOpaque(true);
subPanelsList.setName("prefCtrlsContainer");

// The combo sits at x 30, y 5 at its preferred size, and the cards fill the rest with 10-pixel
// margins. For example, a combo 20 high gives ypad 35, so in a 300 by 200 parent the card area is
// 10, 35, 280, 155.
setLayout(new LayoutManager() {

      public void layoutContainer(Container parent) {

      Rectangle bounds = getBounds();
      Dimension jcomb = subPanelsList.getPreferredSize();
      
      int xpad =0;
      int ypad = 0;
      
      xpad = 30;
      ypad = 5;
      subPanelsList.setBounds(xpad, ypad, jcomb.width,jcomb.height);
      
      ypad = ypad + 10 + jcomb.height;
      subPanelContainer.setBounds(
              10, ypad,
              parent.getWidth() - (10 * 2),
              parent.getHeight()- ypad - (10)
              );
      
      }

      public Dimension minimumLayoutSize(Container parent) {
            return subPanelsList.getPreferredSize();
      }

      // Uses the widest and tallest card plus the combo's size, with 40 extra pixels of height;
      // cards up to 200 by 150 and an 80 by 20 combo give 280 by 210.
      public Dimension preferredLayoutSize(Container parent) {
            int ncomponents = subPanelContainer.getComponentCount();
            int w=0,h=0;
            for (int i = 0; i < ncomponents; i++) {
                  Component comp = subPanelContainer.getComponent(i);
                  Dimension d = comp.getPreferredSize();
                  if (d.width > w) {
                        w = d.width;
                  }
                  if (d.height > h) {
                        h = d.height;
                  }
            }
            Dimension listDim = subPanelsList.getPreferredSize();
            return new Dimension(w + listDim.width, h + listDim.height + (10*4));
      }

      public void addLayoutComponent(String name, Component comp) {}

      public void removeLayoutComponent(Component comp) {}
});

      add(subPanelContainer);
      add(subPanelsList);

      
      // The panel is its own border, and with zero insets the frame drawn in paintBorder takes no
      // layout space.
      setBorder(this);
}

public Insets getBorderInsets(Component c)       {
      return new Insets(0, 0, 0, 0);
}

public boolean isBorderOpaque()             {
return false;
}

public Border getBorder()       
{
return this; 
}

public void paintBorder(Component c, Graphics g, int x, int y, int w, int h){
Rectangle bounds = getBounds();
Color color =g.getColor();

Rectangle jcombBounds = subPanelsList.getBounds();
// Starting the frame at half the combo's height makes its top edge run through the combo, which
// sits at y 5.
int yBord = y + jcombBounds.height/2;
int xBord = x +  5;

g.setColor(Color.black);
g.drawRect(xBord, yBord,getWidth() - (5 * 2) ,getHeight() - ((jcombBounds.height/2) + (5 * 2)));
g.setColor(color);
}

public void itemStateChanged(ItemEvent e){
String pnlToShow = (String)subPanelsList.getSelectedItem();

if(pnlToShow != null){
      cards.show(subPanelContainer, pnlToShow);
}
}

boolean isConfigured=false;

/**
 * Cards are built only on the first call; later calls still pass properties to the superclass but
 * add nothing.
 */
public void setProperties(Properties properties) {
super.setProperties(properties);
if(!isConfigured){
configure();
isConfigured = true;
}
}

@Override
public void setScreen(XPscreen screen) {
      super.setScreen(screen);
      for(int i=0; i < subPanelContainer.getComponentCount(); i++) {
            JComponent comp = (JComponent)subPanelContainer.getComponent(i);
            if(comp instanceof XPcaPanel) {
                  ((XPcaPanel)comp).setProperties(properties_);
                  ((XPcaPanel)comp).setScreen(screen);
            }
      }
}

protected void configure() {
try{
      // Expects a key name.count plus keys name.0, name.1 and so on, each holding a class name. A
      // missing key, bad number or failed instantiation throws, and the exception is caught and
      // printed, leaving only the panels added before the failure.
      int countofPanel = Integer.parseInt(properties_.getProperty(getName()+ ".count").trim());

      for(int i = 0; i < countofPanel; i++) {
            XPcaPanel panToAdd = (XPcaPanel) CvUtils.getClass(properties_.getProperty(getName()+ "." + i).trim()).newInstance();
            subPanelContainer.add(panToAdd, (panToAdd.getTitle().trim()));
        panToAdd.setBorder(null);
        ((DefaultComboBoxModel) subPanelsList.getModel()).addElement(
                    panToAdd.getTitle().trim());
      }
}
catch (Exception e) {
      e.printStackTrace();
}
// Registered after the items are added, so the model's automatic selection of the first item fires
// no event here; CardLayout already shows the first card added.
subPanelsList.addItemListener(this);

}

public String getTitle() {
return "NoName";
}

public abstract String getName() ;

}
