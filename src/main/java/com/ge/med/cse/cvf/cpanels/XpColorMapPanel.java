/*
 * Shows a list of color maps, each drawn as a small gradient icon, and applies the chosen one to
 * the current screen. setProperties fills the list by pairing localized names with the English
 * names in the colorMaps property. The selection listener turns an English name into a color
 * table, a gray reset or an inverse-video toggle. The screen listener works the other way: it
 * reads the map already applied and moves the selection to match. The layout is built in the
 * constructor, or on the first panelStart when isLazyLoading is set.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Description:
 *   This class implements a color map panel.
 */
public class XpColorMapPanel extends XPcaAutoControlPanel {

    static ResourceBundle res = CvUtils.getResourceBundle();

    /**
     * Maps each English color map name to its localized display text; the renderer reads it, so
     * every listed name needs an entry.
     */
    private HashMap cmapIndex1 = new HashMap();
    /**
     * Maps each ColorMapLabel instance in the model to its English name, keyed by the label object
     * itself; this_valueChanged uses it to turn the selected entry back into a name.
     */
    private HashMap cmapIndex2 = new HashMap();
    com.ge.med.terra.xpv.ui.SubTitlePanel subTitlePanel = new com.ge.med.terra.xpv.ui.SubTitlePanel();
    JList cmapList = new JList();
    DefaultListModel model = new DefaultListModel();
		
	boolean flipflop = true;
	int preIndex = 0;
    transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");
	/**
	 * Set once the layout has been built, even when jbInit throws, so panelStart never builds it a
	 * second time.
	 */
	boolean uiIntiated = false;
	

    public XpColorMapPanel() {
    	TransactionLogName tln = new TransactionLogName("TID=CreateColorMapPanel");
        logger.log(Level.FINE, "{0} begin Creating ColorMap Panel" , tln );
		setName("XpColorMapPanel");
        setIcon(CvUtils.getIcon("XP_COLOR_MAP_ICON"));
				
		cmapList.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                // Only the final event of a selection change is acted on, so one map is applied
                // per change rather than one for every intermediate event.
                if (!e.getValueIsAdjusting()) this_valueChanged(e);
            }
        });
		// With lazy loading off the layout is built here; with it on, panelStart builds it
		// instead.
		if (!CvPropertiesManager.getBoolean("isLazyLoading", false)) {
			try {
				jbInit();
			} catch (Exception ex) {
				ex.printStackTrace();  
			}
			uiIntiated = true;
		}
        logger.log(Level.FINE, "{0} end Creating ColorMap Panel" , tln );
    }

	public void panelStart() {
	 super.panelStart();	   
		 // Under lazy loading this builds the layout on the first start, then applies the P9
		 // background to the new components.
		 if (CvPropertiesManager.getBoolean("isLazyLoading", false) && uiIntiated == false ) {
			try {
				jbInit();
			} catch (Exception ex) {
				ex.printStackTrace();  
			}
			CvUtils.updateBackground(this, UIManager.getColor("P9"));			
			uiIntiated = true;
		 }
	}  

    /**
     * Applies the selected entry to the screen's ColorMapCapable and does nothing when the screen
     * has none.
     */
    void this_valueChanged(ListSelectionEvent e) {
        ColorMapCapable cmc = (ColorMapCapable) getScreen().getCapable(ColorMapCapable.class.getName());
        if (cmc == null) return;

        String cname = (String) cmapIndex2.get(cmapList.getSelectedValue());
        // Inverse gray loads no table; it flips the window/level video inversion each time it is
        // applied.
        if (cname.equalsIgnoreCase("inverse gray")) {
            WindowLevelCapable wlc = (WindowLevelCapable) getScreen().getCapable(WindowLevelCapable.class.getName());
            if (wlc != null)
                wlc.setVideoInverted (! wlc.isVideoInverted());
        }
        else if (cname.equalsIgnoreCase("gray") || cname.equalsIgnoreCase("none"))
            cmc.setColorMap(null);
        else if (cmc instanceof FrameCapable) {
            FrameCapable fc = (FrameCapable) cmc;
            // A real table is set only when the capable is also a FrameCapable whose frame exists
            // and passes CvUtils.measurementsValid; otherwise the selection moves but the image
            // keeps its map.
            if (fc.getFrame() != null && CvUtils.measurementsValid(fc.getFrame()))
                cmc.setColorMap(XPutil.getColorTable(cname));
        }
    }

  /*
  * Initializes the user interface
  */
  private void jbInit() throws Exception  {
    // A null background makes the panel show its parent's background color.
    this.setBackground(null);
    cmapList.setCellRenderer(new JListRenderer());
    cmapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // While the model is still empty this has no effect, because JList ignores an index past the
    // end of its model.
    cmapList.setSelectedIndex(0);
    cmapList.setName("COLOR_MAP_LIST");

    this.setLayout(new BorderLayout());
    JScrollPane JSPane = new JScrollPane(cmapList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    JSPane.setPreferredSize(new Dimension(200, 222));
    JPanel pane = new JPanel(new FlowLayout());
    pane.add(JSPane);
    this.add(pane, BorderLayout.NORTH);
  }  

    /**
     * Brings the list selection into line with the map the screen already carries. The applied
     * table is compared element by element with the table of each name in the colorMaps property,
     * and the first equal table names the entry to select. No applied table selects the first
     * entry. A table that matches no name leaves the selection unchanged, since
     * equalsIgnoreCase(null) is false. A changed selection fires valueChanged, which applies that
     * entry again.
     */
    private void updateColorMap() {
        ColorMapCapable cmapcp = (ColorMapCapable) screen_.getCapable(ColorMapCapable.class.getName());
        if(cmapcp != null){
            String [] toLookup = CvPropertiesManager.getProperty("colorMaps", "").split(",");
            int appliedCmap[] = cmapcp.getColorMap();
            if (appliedCmap != null) {
                String colorName = null;
                for (String cmap : toLookup) {
                    if (Arrays.equals(appliedCmap, XPutil.getColorTable(cmap))) {
                        colorName = cmap;
                        break;
                    }
                }
                
                for (int i=0; i<model.getSize(); i++) {
                    if (((ColorMapLabel)model.getElementAt(i)).getColor().trim().equalsIgnoreCase(colorName)) {
                        cmapList.setSelectedIndex(i);
                    }
                }
            } 
            else 
                cmapList.setSelectedIndex(0);
        }
    }

    public void setScreen(XPscreen screen){
        super.setScreen(screen);
        // Removing before adding keeps a single registration when setScreen is called again with
        // the same screen.
        screen.removePropertyChangeListener(vpListener);
        screen.addPropertyChangeListener(vpListener);
    }
    
    transient PropertyChangeListener vpListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // A component selection triggers a resync only in layouts with more than one port.
            if (evt.getPropertyName().equals("ComponentSelection")) {
                XPscreenLayout layout = getScreen().getScreenLayout();
                if (layout.getNoOfPorts() > 1) {
                    updateColorMap();
                }
            }
            else if (evt.getPropertyName().equals("COLOR_MAP")) {
                updateColorMap();
            }
            else if (evt.getPropertyName().equalsIgnoreCase("gse") && !evt.getNewValue().equals("None")) {
                for(int i=0; i<cmapList.getModel().getSize(); i++) {
                    if(((ColorMapLabel) cmapList.getModel().getElementAt(i)).getColor().equalsIgnoreCase("gray")) {
                        cmapList.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    };

  /*
  * This is the ListCellRenderer class, which customizes the color
  * and icon for each cell of the list
  */
  public class JListRenderer extends JLabel implements
                   ListCellRenderer{

    public JListRenderer(){
      super();
      setOpaque(true);
      setIconTextGap(10);
      setHorizontalAlignment(JLabel.LEFT);
    }
    /**
    * This method returns a JLabel object as the list component
    * @param list - JList
    * @param value - Object,value of the cell
    * @param index - int, index of the cell
    * @param isSelected - boolean, whether a cell is selected
    * @param cellHasFocus - boolean, whether a cell has focus
    */
    public Component getListCellRendererComponent(JList list, Object value, int index,
                           boolean isSelected, boolean cellHasFocus){
      // Selected cells use the P8 look-and-feel color and all other cells use P7.
      if(isSelected){
        setBackground(UIManager.getColor("P8"));
        setForeground(list.getSelectionForeground());
      }
      else{
        setBackground(UIManager.getColor("P7"));
        setForeground(list.getForeground());
      }

      if(value instanceof ColorMapLabel) {
          ColorMapLabel label = (ColorMapLabel)value;
          String strColor = label.getColor();
          // The shown text is the localized name found through cmapIndex1, with only its first
          // letter upper case, so a localized GRAY SCALE shows as Gray scale; the gray entry also
          // gets the localized none suffix.
          String strColor_other_lang = (String)cmapIndex1.get(strColor);
          String firstLetter = strColor_other_lang.substring(0,1);           
          String remainder = strColor_other_lang.substring(1);
          String capitalized = firstLetter.toUpperCase() + remainder.toLowerCase();
          setText(capitalized);                    
          if(label.getColor().equalsIgnoreCase("gray")) {        
             setText(capitalized+"("+res.getString("ColorMapPanel.none")+")");      
          }
          // The ColorMapLabel is itself the Icon, so the cell shows its gradient.
          setIcon(label);
      }
      else if(value instanceof String) {
          setText((String)value);
          setIcon(null);
      }

	  return this;
    }
  }

    /**
     * Rebuilds the list from two comma lists read in step: localized names from the resource
     * bundle and English names from the colorMaps property. Tokens are paired by position and the
     * localized count drives the loop, so the English list needs at least as many tokens or
     * nextToken throws. The model is cleared first, but both maps keep the entries from earlier
     * calls.
     */
    public void setProperties(Properties properties) {
        String color_eng = properties.getProperty("colorMaps");	
		String color = res.getString("ColorMapPanel.colorMaps");
        StringTokenizer st = new StringTokenizer(color,",");		
		StringTokenizer st_eng = new StringTokenizer(color_eng,",");		
        model.clear();
        while (st.hasMoreTokens()){
            String colorText = st.nextToken();
			String colorText_eng = st_eng.nextToken();
            Object colorVal = new ColorMapLabel(colorText_eng);
            cmapIndex1.put(colorText_eng, colorText);
            cmapIndex2.put(colorVal, colorText_eng);
            model.addElement(colorVal);
        }
        cmapList.setModel(model);
    }

  /**
   * Returns the title of the component
   */
  public String getTitle() {
    return CvUtils.getResourceBundle().getString("XP_COLOR_MAP_TITLE");
  }

  /**
   * Returns the name of the panel
   */
  public String getName() {
    return CvUtils.getResourceBundle().getString("XP_COLOR_MAP_TITLE");
  }

    /**
    * This is a ColorMapLabel class which implements an Icon
    */
    public class ColorMapLabel implements Icon,SwingConstants{
        /**
         * Color table for the named map as returned by XPutil; for inverse gray it holds the plain
         * gray table.
         */
        int cmap[];
        String color;
        /**
         * The gray table in reverse order, filled only for inverse gray.
         */
        int[] cmap1;
        public ColorMapLabel(String color){
          cmap = XPutil.getColorTable(color);
          this.color = color;
          if (color.equalsIgnoreCase("inverse gray")) {
              cmap = XPutil.getColorTable("gray");
              cmap1 = new int[cmap.length];
              
              // Copies gray backwards: with a 256-entry table, cmap[0] lands in cmap1[255] and
              // cmap[255] in cmap1[0].
              int j = cmap.length -1;
              for (int i=0; i<cmap.length; ++i) {
                  cmap1[j] = cmap[i];
                  j--;
              }
          }
        }
        
        public String getColor() {
            return color;
        }
    
        /**
        * Gets the width of this icon.
        */
        public int getIconWidth() {
        	return 50;
        }

        /**
        * Gets the height of this icon.
        */
        public int getIconHeight() {
        	return 20;
        }

        /**
        * Draw the icon at the specified location.
        */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // A missing or empty table leaves the icon blank.
            if(cmap == null || cmap.length == 0)
                return;
                Graphics2D g2 = (Graphics2D) g;
                g2.setColor(Color.black);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Columns are drawn 5 pixels right of the given point; the bar starts 3 pixels
                // down and is 13 pixels high.
                g.translate(x + 5, y);
                int w = getIconWidth();
                int h = getIconHeight() - 7;
                int cc;
                // Inverse gray uses the same indexes on the reversed table, so its ramp runs
                // opposite to gray's.
                if (color.equalsIgnoreCase("inverse gray")) {
                    for (int i = 0; i < w; i++) {
                        // cc scales the column to the range 0..999 in reverse, so the left column
                        // reads near the end of the table and the right column reads entry 0. With
                        // 50 columns and a 256-entry table, column 0 gives cc 980 and index 250,
                        // and column 49 gives cc 0 and index 0.
                        cc = (1000 * (w - i - 1)) / w;
                        g.setColor(new Color(cmap1[(cmap1.length * cc) / 1000]));
                        g.fillRect(i, 3, 1, h);
                    }
                }
                else {
                    for (int i = 0; i < w; i++) {
                        cc = (1000 * (w - i - 1)) / w;
                        g.setColor(new Color(cmap[(cmap.length * cc) / 1000]));
                        g.fillRect(i, 3, 1, h);
                    }
                }
        }
        
        public String toString() {
            return getColor().trim();
        }
    }
}
