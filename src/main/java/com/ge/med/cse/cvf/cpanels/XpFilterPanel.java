/*
 * Lets the user pick an edge/smoothing filter and a gray-scale enhancement for the current image,
 * and keeps those picks in step with what the viewport has applied. The widgets are two lists or
 * two combo boxes, chosen by the cvf.filterPanel.UI property. They are built in the constructor,
 * or later in panelStart when lazy loading is on. A user selection goes through
 * FilterChangeListener to setESFilter/setGSFilter, which apply it through capabilities found by
 * getCapable (cap_ first, else the base class). In the other direction, setScreen, setCapable and
 * screen property events call updateESList/updateGSList, which read back the applied op and
 * colormap and reselect the matching entry.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.model.XpFilterModel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.filter.XpImageConvolution;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.DisplayColorModelUtils;
import com.ge.med.terra.xpv.cuiPanels.ImageFilter;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.IndexColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class XpFilterPanel extends XPcaAutoControlPanel implements PlasmaControl {
    /**
     * Localized names under the FilterPanel.* keys; setESFilter2 compares the selected entry
     * against them to decide which image op to add.
     */
    protected static ResourceBundle res = CvUtils.getResourceBundle();
    
    JTextArea esFilterLabel;
    JTextArea gsFilterLabel;
    JList esFiltersList;
    JList gsFiltersList;
    JComboBox escombox;
    JComboBox gscombox;
    JPanel content;
    JPanel esPanel;
    JPanel gsPanel;
    /**
     * Layout mode read in jbInit: "list" builds the JList UI and any other value builds combo
     * boxes. It is null until jbInit runs, and the get/set filter methods dereference it.
     */
    String ui=null;
    /**
     * Both models back whichever widget type is built, so the list and combo layouts offer the
     * same entries.
     */
    protected XpFilterModel esFiltersModel = new XpFilterModel(XpFilterModel.FILTER_TYPE.ES_FILTER);
    protected XpFilterModel gsFiltersModel = new XpFilterModel(XpFilterModel.FILTER_TYPE.GS_FILTER);
    /**
     * Used only by the combo boxes; the lists use selectionListener below.
     */
    protected transient ActionListener actList = new FilterChangeListener();
    transient  Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");
    /**
     * Set once jbInit has been tried, even when it threw. setScreen, setCapable and the COLOR_MAP
     * event check it before touching the widgets.
     */
    boolean uiIntiated = false;
    
    /**
     * Compared exactly against the colormap's toString() in updateGSList to recognise an applied
     * gray-scale enhancement.
     */
    static final String G1="g1";
    static final String G2="g2";
    static final String G3="g3";
    /**
     * This one instance is removed and re-added around programmatic reselection, so the removal
     * only works because the same object was registered in initListUI.
     */
    private transient FilterChangeListener selectionListener = new FilterChangeListener();
    /**
     * When set by setCapable, capability lookups go to this object instead of the base class.
     */
    private Capable cap_ = null;
	
	public XpFilterPanel() {
	   setName("XpFilterPanel");
	   setIcon(CvUtils.getIcon("XP_FILTER_ICON"));//set icon
	   TransactionLogName tln = new TransactionLogName("TID=CreateFilterPanel");
       logger.log(Level.FINE, "{0} begin,Creating Filter Panel", tln);
	   // with lazy loading the UI is built in panelStart()
	   if(!CvPropertiesManager.getBoolean("isLazyLoading", false)) {
		   try {
			   jbInit();
		   } catch (Exception ex) {
			   ex.printStackTrace();
		   }          
		   // Set after the try, so a failed jbInit still counts as initiated and is not retried in
		   // panelStart.
		   uiIntiated = true;
	   }
	   logger.log(Level.FINE, "{0} end,Creating Filter Panel", tln);
	}
	
	@Override
	public void panelStart()
	{
		// The base start runs first; the UI is built at most once because uiIntiated is checked.
		super.panelStart();
		if(CvPropertiesManager.getBoolean("isLazyLoading", false))
		{
	    	if(!uiIntiated)
	    	{
	    		try {
			         jbInit();
			      } catch (Exception ex) {
			         ex.printStackTrace();
			      }	            
	            // The background update happens only on the lazy path, after the widgets exist.
	            CvUtils.updateBackground(this,UIManager.getColor("P9"));
	    		uiIntiated=true;
	    	}
	    }
	}

    /**
     * initUI must run before the list or combo builder, because both add the two label text areas
     * to their panels. The labels are configured after the layout is built.
     */
    private void jbInit() throws Exception {
        setLayout(new BorderLayout());
        // Defaults to "list" when the property is absent.
        ui = CvPropertiesManager.getProperty("cvf.filterPanel.UI", "list");  
        initUI();
        if(ui.equals("list"))
        	initListUI();
        else
        	initComboxUI();
        	
    	setBackground(null);
    	// Read-only, transparent, non-focusable wrapping text areas act as multi-line labels for
    	// the two filter groups.
    	esFilterLabel.setLineWrap(true);
    	esFilterLabel.setEditable(false);
    	esFilterLabel.setOpaque(false);
    	esFilterLabel.setText(CvUtils.getResourceBundle().getString("XP_EDGE_SMOOTH_TEXT"));
    	esFilterLabel.setFocusable(false);
        gsFilterLabel.setLineWrap(true);
        gsFilterLabel.setEditable(false);
        gsFilterLabel.setOpaque(false);
        gsFilterLabel.setFocusable(false);
        gsFilterLabel.setText(CvUtils.getResourceBundle().getString("XP_GRAY_SCALE_TEXT"));
        esFilterLabel.setName("esFilterLabel");
        gsFilterLabel.setName("gsFilterLabel");
    } 
    
    private void initUI()
    {	    	
    	esFilterLabel = new JTextArea();
    	gsFilterLabel =  new JTextArea();           
    }
    /**
     * Combo layout: one row of two columns with a 20 px horizontal gap, each column a label above
     * its combo box.
     */
    private void initComboxUI()
    {
    	escombox = new JComboBox<>(esFiltersModel);
        gscombox = new JComboBox<>(gsFiltersModel);
        // applyFilter tells the two widgets apart by these names, so they must stay "esFilters"
        // and "gsFilters".
        escombox.setName("esFilters");
        gscombox.setName("gsFilters");
        // Both combos share actList; actionPerformed reads the source to know which one fired.
        escombox.addActionListener(actList);
        gscombox.addActionListener(actList);
        content = new JPanel(new GridLayout(1, 2, 20, 10));
        
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        content.setName(XpFilterPanel.class.getName()+"content");
        esPanel = new JPanel(new BorderLayout(0, 5));
        esPanel.setName(XpFilterPanel.class.getName()+"esPanel");
        gsPanel = new JPanel(new BorderLayout(0, 5));
        gsPanel.setName(XpFilterPanel.class.getName()+"gsPanel");
        
        content.add(esPanel);
        content.add(gsPanel);
        add(content);
        esPanel.add(esFilterLabel, BorderLayout.NORTH);
        gsPanel.add(gsFilterLabel, BorderLayout.NORTH);
        JPanel p = new JPanel(new BorderLayout());
        p.add(escombox, BorderLayout.NORTH);
        esPanel.add(p);
        p = new JPanel(new BorderLayout(0, 30));
        p.add(gscombox, BorderLayout.NORTH);
        p.setName(XpFilterPanel.class.getName()+"p");
        gsPanel.add(p);
    }
    
    private void initListUI()
    {
    	esFiltersList = new JList<>(esFiltersModel);
        gsFiltersList = new JList<>(gsFiltersModel);
        // The first entry is selected before the listeners are attached, so this initial selection
        // applies no filter.
        esFiltersList.setSelectedIndex(0);
        gsFiltersList.setSelectedIndex(0);
        esFiltersList.setName("esFilters");
        gsFiltersList.setName("gsFilters");
        esFiltersList.addListSelectionListener(selectionListener);
        gsFiltersList.addListSelectionListener(selectionListener);
        
        
        content = new JPanel();
        // Horizontal BoxLayout sized from each child's fixed minimum, preferred and maximum sizes.
        content.setLayout(new BoxLayout(content,BoxLayout.X_AXIS));
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        esPanel = new JPanel(new BorderLayout(0, 5));
        gsPanel = new JPanel(new BorderLayout(0, 5));
        content.setName(XpFilterPanel.class.getName()+"content");
        esPanel.setName(XpFilterPanel.class.getName()+"esPanel");
        gsPanel.setName(XpFilterPanel.class.getName()+"gsPanel");
        
        esPanel.add(esFilterLabel, BorderLayout.NORTH);
        // The 160x262 size set a few steps below replaces this preferred size.
        esPanel.setPreferredSize(new Dimension(155,265));
        gsPanel.add(gsFilterLabel, BorderLayout.NORTH);
        JScrollPane esPane = new JScrollPane(esFiltersList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Equal minimum, preferred and maximum sizes pin the panel to 160x262 under BoxLayout; the
        // gray-scale panel below is pinned to 155x175.
        esPanel.setPreferredSize(new Dimension(160, 262));
        esPanel.setMinimumSize(new Dimension(160, 262));
        esPanel.setMaximumSize(new Dimension(160, 262));
        esPanel.add(esPane,BorderLayout.CENTER);
        JScrollPane gsPane = new JScrollPane(gsFiltersList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        gsPanel.add(gsPane,BorderLayout.CENTER);
        gsPanel.setPreferredSize(new Dimension(155, 175));        
        gsPanel.setMinimumSize(new Dimension(155, 175));
        gsPanel.setMaximumSize(new Dimension(155, 175));          
        content.add(esPanel);
        // Top alignment keeps the two panels of different heights level at their top edges.
        esPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        gsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        // Fixed 15 px gap between the edge/smoothing and gray-scale panels.
        content.add(Box.createRigidArea(new Dimension(15, 0)));
        content.add(gsPanel);
        add(content);
    }
    /**
     * Selects the list entry matching the edge/smoothing op currently applied to the image, or the
     * NONE entry when there is none. Each op is cast to XpImageConvolution. The loop overwrites
     * filtName on every pass, so the name of the last op is used: ops [A, B] give B. Entries are
     * compared trimmed and case-insensitively.
     */
    private void updateESList()
    {
    	ImageOpCapable opcap = (ImageOpCapable)getCapable(ImageOpCapable.class.getName());
        boolean selected=false;
        if(opcap!=null && esFiltersList!=null)
        {
        	// Detached so setSelectedIndex does not reach setESFilter and clear and re-add the
        	// image ops.
        	esFiltersList.removeListSelectionListener(selectionListener);
        	
        	List opList = opcap.getImageOps();
        	String filtName =null;
        	if(opList!=null &&opList.size()>0)
        	{
	        	for(int i = 0;i<opList.size();i++)
	        	{
	        		filtName = ((XpImageConvolution)opList.get(i)).getImageOpName();
	        	}
	        	// An op named "None", or no ops at all, skips the matching and falls through to
	        	// the NONE fallback below.
	        	if(filtName!=null && !filtName.equalsIgnoreCase("None"))
	        	{
		            for(int i = 0 ;i<esFiltersList.getModel().getSize() ;i++)
		            {
		            	if((esFiltersList.getModel().getElementAt(i).toString()).trim().equalsIgnoreCase(filtName))
		            	{
		            		esFiltersList.setSelectedIndex(i);
		            		selected=true;
		            		break;
		            	}
		            }
	        	}
        	}
        	// Also reached when the op name matches no entry.
        	if(!selected)
        	{
        		for(int i = 0 ;i<esFiltersList.getModel().getSize() ;i++)
	            {
	            	if((esFiltersList.getModel().getElementAt(i).toString()).trim().equalsIgnoreCase("NONE"))
	            	{
	            		esFiltersList.setSelectedIndex(i);
	            		break;
	            	}
	            }
        	}
            esFiltersList.addListSelectionListener(selectionListener);
        }
    }
    
    /**
     * Selects the gray-scale entry matching the applied colormap. The colormap's toString() is
     * compared case-sensitively to g1/g2/g3, and the list entry case-insensitively and trimmed.
     * Any other colormap, or none, selects the "None" entry. If the attributes are null, nothing
     * is selected.
     */
    private void updateGSList()
    {
    	XpImageRenderAttributesOwner iraow = (XpImageRenderAttributesOwner) getCapable(XpImageRenderAttributesOwner.class.getName());
        boolean selectedfil = false;
       
        if(iraow!=null && gsFiltersList!=null)
        {
        	XpImageRenderAttributes ira = iraow.getImageRenderAttributes();
        	// Detached so reselecting does not call setGSFilter and re-apply the enhancement.
        	gsFiltersList.removeListSelectionListener(selectionListener);
        	if(ira!=null)
        	{
        		String filterName = null;
            	String filter=null;
            	IndexColorModel filName = ira.getColormap();
            	if (filName !=null)
            	{
                	filterName= filName.toString();
                	if (filterName.equals(G1))
                	{
            			filter = G1;
            		}
                	else 
                	if(filterName.equals(G2))
                	{
                    	filter = G2;
                	}
                	else
                	if(filterName.equals(G3))
                	{
                    	filter = G3;
                	}
                	if(filter !=null)
                	{
	                	for(int i = 0 ;i<gsFiltersList.getModel().getSize() ;i++)
	                	{
	                		if((gsFiltersList.getModel().getElementAt(i).toString()).trim().equalsIgnoreCase(filter))
	                		{
	                			gsFiltersList.setSelectedIndex(i);
	                			selectedfil=true;
	                			break;
	                		}
	                	}
                	}
            	}
            	// Fallback when no colormap, an unrecognised one, or no list entry for it.
            	if(!selectedfil)
            	{
            		for(int i = 0 ;i<gsFiltersList.getModel().getSize() ;i++)
                	{
                		if((gsFiltersList.getModel().getElementAt(i).toString()).trim().equalsIgnoreCase("None"))
                		{
                			gsFiltersList.setSelectedIndex(i);
                			break;
                		}
                	}
            	}
        	}
        	// Re-attached whether or not attributes existed, so the listener is never left off.
        	gsFiltersList.addListSelectionListener(selectionListener);
        }
    }

    /**
     * Set XPscreen of the panel. Overwrite the base class method.
     * We need to register the P-ports' property changed listener
     * @param screen		XPscreen
     */
    @Override
    public void setScreen(XPscreen screen) {
        // Removing before adding keeps vpListener registered once if the same screen is set again.
        super.setScreen(screen);
        screen.removePropertyChangeListener(vpListener);
        screen.addPropertyChangeListener(vpListener);
        // The lists are synced only after the widgets exist.
        if(uiIntiated){
        	updateESList();
        	updateGSList();
        }
    }
    
    
    transient PropertyChangeListener vpListener = new PropertyChangeListener() {
        @Override
		public void propertyChange(PropertyChangeEvent evt) {
            // Events are ignored until the lists exist. With lazy loading they are built in
            // panelStart, and the combo-box UI never builds them.
            if (esFiltersList == null || gsFiltersList == null) return;
            // A change of parent port re-syncs both lists from the new viewport's op and colormap.
            if (evt.getPropertyName().equals("parent_port_changed")) {            	
				updateESList();
				updateGSList();//set the gse view of the selected frame in non-collapsed view on the selected ports
			} else if(evt.getPropertyName().equals("CONTENT_CHANGED")){
            	// reset the selected filters (es and gs) to NONE
            	for(int i = 0 ;i<esFiltersList.getModel().getSize() ;i++)
                {
    				// Unlike the gray-scale loop below, this compares the element itself to "NONE"
    				// exactly, with no trim or case folding. The listener stays attached in this
    				// branch, so a changed selection runs applyFilter for the new entry.
    				if((esFiltersList.getModel().getElementAt(i)).equals("NONE"))
                	{
                		esFiltersList.setSelectedIndex(i);
                		break;
                	}
                }
            	for(int i = 0 ;i<gsFiltersList.getModel().getSize() ;i++)
                {
            		if((gsFiltersList.getModel().getElementAt(i).toString()).trim().equalsIgnoreCase("NONE"))
                	{
                		gsFiltersList.setSelectedIndex(i);
                		break;
                	}
                }
            }else if(evt.getPropertyName().equals("filter")){
            	System.out.println("property is changed");
            	// A "filter" event re-syncs only the edge/smoothing list.
            	updateESList();
            }else if(evt.getPropertyName().equalsIgnoreCase("COLOR_MAP")){
				// This branch also checks uiIntiated before touching the lists.
				if(uiIntiated){
					gsFiltersList.removeListSelectionListener(selectionListener);
					
					// Gray-scale selection is touched only when a selected viewport of
					// SelectionCapable class is found.
					JComponent selectedPort = CvUtils.findSelectedViewportByClass(getCapable(SelectionCapable.class.getName()), SelectionCapable.class);
					if(selectedPort != null){
						ColorMapCapable cmap = (ColorMapCapable) getCapable(ColorMapCapable.class.getName());
		                if (cmap != null) {
		                    String colorName = null;
		                    // The colorMaps property is a comma-separated list of names. Each
		                    // name's table from XPutil is compared element by element with the
		                    // applied map, and the first equal one names it.
		                    String[] toLookup = CvPropertiesManager.getProperty("colorMaps", "").split(",");
		                    int[] appliedCmap = cmap.getColorMap();
		                    if(appliedCmap != null){
			                    for (String cmp : toLookup) {
			                        if (Arrays.equals(appliedCmap, XPutil.getColorTable(cmp))) {
			                            colorName = cmp;
			                            break;
			                        }
			                    }
			                    // When the applied map matches a named map other than "none", the
			                    // gray-scale list is moved to its "none" entry. With the listener
			                    // detached, this changes only the display.
			                    if(colorName!= null && !(colorName.equalsIgnoreCase("none"))) { 	
			                        for (int i = 0; i < gsFiltersList.getModel().getSize(); i++) {
			                            if (((gsFiltersList.getModel().getElementAt(i)).toString()).trim().equalsIgnoreCase("none")) {
			                                gsFiltersList.setSelectedIndex(i);
			                                break;
			                            }
			                        }
			                    }
		                    }
		                }
	                }
					// Re-attached inside the uiIntiated block, after any reselection.
					gsFiltersList.addListSelectionListener(selectionListener);
				}
            }else if(evt.getPropertyName().equalsIgnoreCase("gse")){
            	System.out.println("property is changed");
            	// A "gse" event re-syncs only the gray-scale list.
            	updateGSList();
            }
        }
    };
    
    /**
     * Reads from whichever widget type ui selected; model entries are cast to String.
     */
    public String getGSFilter() {
        return ui.equals("list")?(String) gsFiltersList.getSelectedValue():(String) gscombox.getSelectedItem();
    }
    
    public String getESFilter() {
        return ui.equals("list")?(String) esFiltersList.getSelectedValue():(String) escombox.getSelectedItem();
    }
    
    /**
     * Updates the visible selection first, then applies the filter to the image through
     * setESFilter2.
     */
    public void setESFilter(String strESFilter) {
        if(ui.equals("list"))
        	esFiltersList.setSelectedValue(strESFilter, false);
        else
        	escombox.setSelectedItem(strESFilter);
        setESFilter2(strESFilter);
    }
    
    /**
     * Same order as setESFilter, for the gray-scale enhancement.
     */
    public void setGSFilter(String strGSFilter) {
        if(ui.equals("list"))
        	gsFiltersList.setSelectedValue(strGSFilter, false);
        else
        	gscombox.setSelectedItem(strGSFilter);
        setGSFilter2(strGSFilter);
    }

    /**
     * Applies at most one edge/smoothing op. It logs and returns if the capability is missing, and
     * returns if the image fails isValidImage. Otherwise it clears all ops and adds the one whose
     * localized name equals filter. A name matching no key leaves the op list empty. Clearing
     * first is what makes a single op the only one updateESList reads back.
     */
    private void setESFilter2(String filter) {
        TransactionLogName tln = new TransactionLogName("TID=Cv_filter_"+filter);
        logger.log(Level.FINEST, "{0} begin", tln);
        ImageOpCapable imageOp = (ImageOpCapable) getCapable(ImageOpCapable.class.getName());
        if (imageOp==null) {
            logger.log(Level.INFO, "{0}SEV5 not ImageOpCapable", tln);
            return;
        }
        if(!isValidImage())return;
        imageOp.clearImageOps();
        if (filter.equals(res.getString("FilterPanel.E1"))) {
            imageOp.addImageOp(ImageFilter.E1());
        } else if (filter.equals(res.getString("FilterPanel.E2"))) {
            imageOp.addImageOp(ImageFilter.E2());
        } else if (filter.equals(res.getString("FilterPanel.E21"))) {
            imageOp.addImageOp(ImageFilter.E21());
        } else if (filter.equals(res.getString("FilterPanel.E22"))) {
            imageOp.addImageOp(ImageFilter.E22());
        } else if (filter.equals(res.getString("FilterPanel.E23"))) {
            imageOp.addImageOp(ImageFilter.E23());
        } else if (filter.equals(res.getString("FilterPanel.E3"))) {
            imageOp.addImageOp(ImageFilter.E3());
        } else if (filter.equals(res.getString("FilterPanel.S1"))) {
            imageOp.addImageOp(ImageFilter.S1());
        } else if (filter.equals(res.getString("FilterPanel.S11"))) {
            imageOp.addImageOp(ImageFilter.S11());
        } else if (filter.equals(res.getString("FilterPanel.S2"))) {
            imageOp.addImageOp(ImageFilter.S2());
        } else if (filter.equals(res.getString("FilterPanel.S21"))) {
            imageOp.addImageOp(ImageFilter.S21());
        } else if (filter.equals(res.getString("FilterPanel.S3"))) {
            imageOp.addImageOp(ImageFilter.S3());
        } else if (filter.equals(res.getString("FilterPanel.Lung"))) {
            imageOp.addImageOp(ImageFilter.lung());
        }
        logger.log(Level.FINEST, "{0} end", tln);
    }

    /**
     * The validity check runs before the lookup. The capability must also be an
     * XpImageRenderAttributesOwner, and the name is matched case-insensitively to none/g1/g2/g3.
     * Any other name changes nothing but still repaints, which relies on the object being a
     * JComponent.
     */
    private void setGSFilter2(String selFilter) {
        TransactionLogName tln = new TransactionLogName("TID=Cv_filter_gse");
        logger.log(Level.FINEST, "{0} begin", tln);
        if(!isValidImage())return;
    	ImageOpCapable iop = (ImageOpCapable) getCapable(ImageOpCapable.class.getName());
        if(iop instanceof XpImageRenderAttributesOwner){
        	if("none".equalsIgnoreCase(selFilter))
        		DisplayColorModelUtils.unapplyGSE((XpImageRenderAttributesOwner) iop);
        	else if("g1".equalsIgnoreCase(selFilter))
        		DisplayColorModelUtils.applyGSE_G1((XpImageRenderAttributesOwner) iop);
        	else if("g2".equalsIgnoreCase(selFilter))
        		DisplayColorModelUtils.applyGSE_G2((XpImageRenderAttributesOwner) iop);
        	else if("g3".equalsIgnoreCase(selFilter))
        		DisplayColorModelUtils.applyGSE_G3((XpImageRenderAttributesOwner) iop);
        	((JComponent)iop).repaint();
        }
        logger.log(Level.FINEST, "{0} end", tln);
    }
    
    /**
    * Applies the filter chosen in the es/gs combo boxes or lists
    */
    class FilterChangeListener implements ActionListener, ListSelectionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
        	// The combo's current item is taken as the chosen filter name.
        	String selFilter = (String) ((JComboBox) e.getSource()).getSelectedItem();
            String name = ((JComboBox) e.getSource()).getName();
            applyFilter(selFilter,name);
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
        	 String selected =(String) ((JList) e.getSource()).getSelectedValue();
             String name = ((JList) e.getSource()).getName();
             // Intermediate events while a selection is still adjusting are skipped, as is a
             // cleared selection where the value is null.
             if(!e.getValueIsAdjusting() && selected != null)
            	 applyFilter(selected,name);
        }

		/**
		 * Any name other than "esFilters" is treated as the gray-scale widget.
		 */
		private void applyFilter(String selected, String name) {
			if (name.equals("esFilters")) {
				XpFilterPanel.this.setESFilter(selected);
			} else {
				XpFilterPanel.this.setGSFilter(selected);
			}
		}
    }

	@Override
	public String getTitle() {
		// Title text comes from the resource bundle.
		return CvUtils.getResourceBundle().getString("XP_FILTER_TITLE");
	}

	@Override
	public String getName() {
		// Because this override returns the bundle string, the setName("XpFilterPanel") call in
		// the constructor does not change what getName returns.
		return CvUtils.getResourceBundle().getString("XP_FILTER_NAME"); 
		
	}
	/**
	 * Returns false only when a frame is present and fails either the measurement or the GSE
	 * check. In that case it logs and sends a user-level "not supported" message. With no frame it
	 * returns true.
	 */
	private boolean isValidImage()
    {
    	FrameCapable fc = (FrameCapable) getCapable(FrameCapable.class.getName());
    	//Check for Img capabilities for Measurement tools
		if(fc.getFrame() !=null && (!CvUtils.measurementsValid(fc.getFrame()) || !CvUtils.isGSEFilterValid(fc.getFrame())))
		{
			logger.log(Level.INFO, "unsupported image type");
			logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));	
			return false;						
		}
		return true;
    }
	
	
	
	@Override
	public void setCapable(Capable capable) {
		// Stores the capability used by getCapable and, once the UI exists, re-syncs both lists
		// from it.
		cap_ = capable;
		if(uiIntiated){
			updateESList();
        	updateGSList();
		}	
	}
	@Override
	public Capable getCapable(String capableIFName) {
		if(cap_!=null)
			return cap_.getCapable(capableIFName);
		else
			return super.getCapable(capableIFName);
	}
    
        
}
