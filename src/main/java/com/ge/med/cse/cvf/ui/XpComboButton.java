/*
 * Split button: the main button runs the current action, while a narrow arrow button on its right
 * edge opens a popup listing the other actions. setActions makes the first action current and
 * creates one menu item per action, and configurePopup adds every item except the current one.
 * Picking a popup item makes its action current unless it opts out, rebuilds the popup and fires a
 * ClearPanel property change. Hovering over either button sets isMouseIn, which paint uses to draw
 * a separator line, and enabled state and capability are forwarded to the actions.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.PlasmaControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class XpComboButton extends JButton implements PlasmaControl,
            MouseListener, ActionListener {

      private JButton arrowButton = null;
      private JPopupMenu popup = null;
      /**
       * Holds all actions in the order given; index 0 is the first button action, and
       * popupItems[i] is bound to action i.
       */
      private Vector<Action> actionList = new Vector<Action>();
      /**
       * One item per action, created only when there are two or more actions; the item for the
       * current action is left out of the popup.
       */
      protected JMenuItem[] popupItems = null;
      protected Border emptyBorder = BorderFactory.createEmptyBorder();
      protected Border raisedBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED);
      private static final String buttonColor = "PopupIcon.color";
      private static final String buttonDisabledColor = "PopupDisabledIcon.color";
      /**
       * True while the mouse is over the button or the arrow, since both report to this listener.
       */
      boolean isMouseIn = false;

      public XpComboButton() {
            initUI();
      }

      public XpComboButton(Action[] actions) {
            initUI();
            setActions(actions);
      }

      /**
       * The array must hold at least one action, because the first is read without a check.
       * Actions from repeated calls are appended to those already held.
       */
      public void setActions(Action[] actions) {
            for (int i = 0; i < actions.length; i++) {
                  actionList.add(actions[i]);
            }
            //setup Default Button action and name
            Action action = actionList.get(0);
            this.setName(actionList.get(0).getClass().getName());

            // initUI hides action text by default; an action carrying both showActionText and a
            // name turns that off so the name is shown.
            if ((action.getValue("showActionText") != null)
                        && (action.getValue(Action.NAME) != null)) {
                  putClientProperty("hideActionText", Boolean.FALSE);
            }
            setAction(actionList.get(0));
            actionList.trimToSize();
            //configure popUp if needed
            if (actionList.size() > 1){
                  popupItems = new JMenuItem[actionList.size()];
                  for (int i = 0; i < popupItems.length; i++) {
                        // With an action, an item shows the action's name only when showActionText
                        // is set and otherwise shows no text. Without an action, hideActionText
                        // set to TRUE also suppresses the text.
                        popupItems[i] = new JMenuItem() {
                              public String getText() {
                                    Action act = this.getAction();
                                    if (act != null) {
                                          if ((act.getValue("showActionText") != null)
                                                      && (act
                                                            .getValue(Action.NAME) != null)) {
                                                return (String) act
                                                            .getValue(Action.NAME);
                                          }
                                          else {
                                                return null;
                                          }
                                    }
                                    else {
                                          if (this
                                                      .getClientProperty("hideActionText") == Boolean.TRUE) {
                                                return null;
                                          }
                                          else {
                                                return super.getText();
                                          }
                                    }
                              }
                        };
                        popupItems[i].putClientProperty("hideActionText",
                                    Boolean.TRUE);
                  }
                  configurePopup();
            }
      }
      /**
       * Added to each popup item, so choosing an item fires a ClearPanel property change from this
       * button, from false to true.
       */
      ClearPropertyTrigger alT = new ClearPropertyTrigger();

      private class ClearPropertyTrigger implements ActionListener{
            public void actionPerformed(ActionEvent e){
                  firePropertyChange("ClearPanel",false,true);
            }
      }
      
      protected void initUI() {
            this.setText(null);
            arrowButton = new JButton(new DownArrowIcon());
            arrowButton.setName("XpArrowBtn");
            putClientProperty("hideActionText", Boolean.TRUE);

            setFocusable(false);
            setMargin(new java.awt.Insets(0, 0, 0, 0));

            this.setIconTextGap(0);
            arrowButton.setBorder(emptyBorder);
            arrowButton.setFocusable(false);
            arrowButton.addMouseListener(this);
            arrowButton.addActionListener(this);
            // Starts 11 wide; the layout resets the height to fit the button each time it runs.
            arrowButton.setPreferredSize(new java.awt.Dimension(11, 20));

            popup = new JPopupMenu();
            popup.setName("XpComboPopUp");
            this.addMouseListener(this);

            //customLayout manager places the ArrowButton
            this.setLayout(new LayoutManager() {
                  public void addLayoutComponent(String name, Component comp) {}

                  public Dimension minimumLayoutSize(Container parent) {
                        return new Dimension(0, 0);
                  }

                  /** 
                   * In order to Keep the arrowButton within the reach of
                   * the MouseEvent... as soon as the mouseIsIsidethe pushButton
                   * the mouse has to Exit ...in order enter the arrowButton
                   * Hence the arrowButton is  made to fill the whole height of the
                   * parent
                   */
                  public void layoutContainer(Container parent) {
                        // A 60 by 24 button gives an 11 by 21 arrow at x 48, y 2, so it spans
                        // nearly the full height with a one-pixel gap at the right and bottom.
                        arrowButton.setPreferredSize(new Dimension(11,getHeight()-3));
                        Dimension arrowPrefSize = arrowButton.getPreferredSize();
                        arrowButton.setBounds(
                                    parent.getWidth() - arrowPrefSize.width - 1,
                                    parent.getHeight() - arrowPrefSize.height - 1,
                                    arrowPrefSize.width, arrowPrefSize.height);
                  }

                  public void removeLayoutComponent(Component comp) {}

                  public Dimension preferredLayoutSize(Container parent) {
                        return new Dimension(0, 0);
                  }
            });

            // The arrow is a child component, so clicks on it reach arrowButton's listeners rather
            // than running the main button's action.
            add(arrowButton);

      }

      /**
       * Rebuilds the popup with every action except the one
       * currently set on the button
       */
      protected void configurePopup() {
            // Clearing first lets this run after every action change without piling up items.
            popup.removeAll();
            //Apply the poup background color
            Color popupBackground = LookAndFeelFactory.getColor("popupBackground.color",null);
            if(popupBackground != null) {
                  popup.setBackground(popupBackground);
            }
            
            // i and j advance together, so each action keeps its own popup item and the current
            // action's slot is skipped. The current action is found by equals against getAction.
            int i = 0;
            int j = 0;
            while (i < actionList.size()) {
                  // remove the b_button action froim the popUp add all 
                  // others except the b_BUtton action 

                  if (!actionList.get(i).equals(getAction())) {
                        popupItems[j].setAction(actionList.get(i));
                        popupItems[j].setName(actionList.get(i).getClass()
                                    .getName());
                        // Each listener is removed before it is added, so rebuilding the popup
                        // many times leaves one copy of each on an item.
                        popupItems[j].removeActionListener(this);
                        popupItems[j].addActionListener(this);
                        popupItems[j].removeActionListener(alT);
                        popupItems[j].addActionListener(alT);
                        popup.add(popupItems[j]);
                  }
                  else {
                        // The button's name follows the class of the current action.
                        setName(actionList.get(i).getClass().getName());
                  }
                  i++;
                  j++;
            }

            

      }

      public void setPopUpMenu(JPopupMenu menu) {

            popup = menu;
      }

      public JPopupMenu getPopUpMenu() {

            return popup;
      }

      /** 
       * Paint the small line (On the border) which seperates
       * the arrow button and the main button
       */
      public void paint(Graphics g) {
            super.paint(g);
            // The line is drawn only while the mouse is over an enabled button and the
            // cvf.combosplit property is true, which is its default; it runs down the arrow's left
            // edge.
            if (isMouseIn && isEnabled()) {
                  Graphics2D g2 = (Graphics2D) g;
                  Color bgColor = g2.getColor();
                  Color lineColor = LookAndFeelFactory
                              .getColor(buttonColor, null);
                  if (null != lineColor) {
                        g2.setColor(lineColor);
                  }
                  Rectangle arrowDim = arrowButton.getBounds();
                  Boolean comboSplit = CvPropertiesManager.getBoolean("cvf.combosplit", true);
                  if (comboSplit) {
                        g2.drawLine(arrowDim.x, arrowDim.y, arrowDim.x, arrowDim.y + arrowDim.height);
                  }
            }
      }

      public void setEnabled(boolean b) {
            super.setEnabled(b);

            arrowButton.setEnabled(b);
            //Set Enabled all the actions in the popup
            Iterator iter = actionList.iterator();
            while (iter.hasNext()) {
                  ((Action) iter.next()).setEnabled(b);
            }

      }

      public void setCapable(Capable Capable) {
            // Only actions that are themselves PlasmaControl receive the capability; the others
            // are left as they are.
            Iterator iter = actionList.iterator();
            while (iter.hasNext()) {
                  Action act = (Action) iter.next();
                  if (act instanceof PlasmaControl) {
                        ((PlasmaControl) act).setCapable(Capable);
                  }
            }
      }

      // ActionListener Implemented for the arrowButton and PopupItems
      // change pushButton action if the source is PopupItem
      // show popup if action source is the arrowButton
      public void actionPerformed(ActionEvent e) {

            // An arrow click opens the popup just below the arrow, aligned with its left edge; a
            // click while the popup is showing does nothing here.
            if (e.getSource().equals(arrowButton)) {
                  if (!popup.isShowing()) {
                        popup.show(arrowButton, 0, arrowButton.getHeight());
                  }
            }
            else if (e.getSource() instanceof JMenuItem) {
                  // The chosen item's action becomes the main button's action, and the popup is
                  // rebuilt so that action drops out of the list, unless changeOnSelection marks
                  // it to keep the current action.
                  Action toSet = ((JMenuItem) e.getSource()).getAction();
                  if (toSet.getValue("changeOnSelection") == "no") {
                        return;
                  }
                  setAction(toSet);
                  configurePopup();

            }
      }

      /**
       * The repaint shows or hides the separator. Moving from the main button into the arrow exits
       * one and then enters the other, so the flag ends up true.
       */
      public void mouseEntered(MouseEvent e) {
            isMouseIn = true;
            repaint();
      }

      public void mouseExited(MouseEvent e) {
            isMouseIn = false;
            repaint();
      }

      // MouseListener implemented for the Button 
      // mouseEntered event is set to override  JButton's events
      public void mousePressed(MouseEvent e) {}

      public void mouseReleased(MouseEvent e) {}

      public void mouseClicked(MouseEvent e) {}

      //   ----------------------------------------------
      protected static class DownArrowIcon implements Icon {

            /**
             * Width and height of the triangle in pixels.
             */
            final static int size = 6;

            public int getIconHeight() {
                  return size;
            }

            public int getIconWidth() {
                  return size;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                  Graphics2D g2 = (Graphics2D) g;
                  Color bgColor = g2.getColor();
               Color iconEnabledColor = LookAndFeelFactory.getColor(buttonColor,null);
                  Color iconDisabledColor = LookAndFeelFactory.getColor(buttonDisabledColor,null);
                  

                  // The look-and-feel colours are used only when both are defined; otherwise the
                  // graphics' current colour is kept.
                  if (null != iconEnabledColor && null != iconDisabledColor) {
                        g2.setColor(c.isEnabled() ? iconEnabledColor : iconDisabledColor);
                  }

                  // Points down: with size 6 at 0,0 the points are 0,0, 6,0 and 3,3, so the
                  // triangle is twice as wide as it is tall.
                  int[] xPoints = {x, x + size, x + size / 2};
                  int[] yPoints = {y, y, y + size / 2};

                  g2.drawPolygon(xPoints, yPoints, 3);
                  g2.fillPolygon(xPoints, yPoints, 3);
            }

      }
}
