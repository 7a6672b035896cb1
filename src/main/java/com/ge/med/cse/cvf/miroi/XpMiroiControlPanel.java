/*
 * Builds the Swing controls for multi-image ROI plotting. There are three shape buttons that run
 * ROI actions against the attached screen, an Absolute/Relative choice for the HU scale, an All
 * images/Image Range choice with From/To spinners, and a Plot button that fires a PLOT_GRAPH
 * property change. A screen must be attached through setScreen before ROI drawing or the range
 * choice is used, because both read the selected port from screenRef. Once a screen is attached, a
 * listener on it enables or disables the shape buttons by comparing the selected port's ROI count
 * with NO_OF_ROIS, and it rebuilds the spinner bounds from that port's frame count. Callers read
 * the chosen settings back through the getters after a PLOT_GRAPH notification.
 */
package com.ge.med.cse.cvf.miroi;

import com.ge.med.cse.cvf.action.XpEllipseROIAction;
import com.ge.med.cse.cvf.action.XpPolygonROIAction;
import com.ge.med.cse.cvf.action.XpRectangularROIAction;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/******************************************************************************
 * XpMiroiControlPanel provides user interface widgets for Mulit Image ROI
 * user interactions
 * </p>
 ******************************************************************************/
public class XpMiroiControlPanel extends JPanel 
{
    
    private static final long serialVersionUID = 3063166393166851501L;

    public static final String CONTROL = "miroi_control";
        
    /**
     * Property name fired by the Plot button. Listeners receive it with old value false and new
     * value true.
     */
    public static final String PLOT_GRAPH = "plot_graph";
    
    /**
     * Action commands for the three shape buttons. roiActionListener compares them ignoring case
     * to choose which ROI action to create.
     */
    public static final String ELLIPSE_ROI = "ellipse";
    
    public static final String RECTANGULAR_ROI = "rectangle";
    
    public static final String POLYGON_ROI = "polygon";
    
    public static final String ROI_DATA_CHANGED = "roi_Data_Changed";
    
    
    public static final String TITLE_NAME = "MIROI";
        
    public static final String IMAGE_LIST_UPDATED    = "image_list_updated";    
        
    private JLabel defLabel = new JLabel("Define Region",SwingConstants.LEFT);
    private JButton    rectROI       = new JButton("",CvUtils.getIcon("XP_RECTANGULAR_ROI_ICON"));
    private JButton    polyROI       = new JButton("",CvUtils.getIcon("XP_POLYGON_ROI_ICON"));
    private JButton    ellipseROI    = new JButton("",CvUtils.getIcon("XP_ELLIPSE_ROI_ICON"));
    private ButtonGroup roiGroup = new ButtonGroup();
    private JPanel roipanel = new JPanel(false);
    
    private JLabel scaleForHu = new JLabel("Scale For HU");
    private JRadioButton absolute = new JRadioButton("Absolute");
    private JRadioButton relative = new JRadioButton("Relative");
    private ButtonGroup graphType = new ButtonGroup();
    private JPanel graphtypePanel = new JPanel(false);
    
    private JRadioButton all = new JRadioButton("All images");
    private JRadioButton range = new JRadioButton("Image Range");
    private ButtonGroup rangeGrp = new ButtonGroup();
    
    private JPanel imgRangePanel = new JPanel();
    
    private JPanel thres = new JPanel(false);
    private JLabel thresLabl = new JLabel("Threshold");
    private JTextField input = new JTextField();
    private JButton plot = new JButton("Plot");
    private JPanel plotPanel = new JPanel(false);
    
    /** Maximum number of ROIs per port, configurable through MIROI_ROI_COUNT. */
    private final int NO_OF_ROIS ;
    /**
     * Raw Vector that is refilled with the selected port's ROIs on each ComponentSelection event.
     * Its size decides whether the shape buttons stay enabled.
     */
    private Vector roicontainer = new Vector();
        
    /**
     * Old and new values differ, so firePropertyChange notifies listeners on every click rather
     * than only the first.
     */
    private transient ActionListener plotListener = new ActionListener() {        
        public void actionPerformed(ActionEvent e) {
            firePropertyChange(PLOT_GRAPH, false, true);
        }
    };
    
    /**
     * Stays null until setScreen is called. resetSpinnerRanges and getROICapablePort dereference
     * it without a check.
     */
    private XPscreen screenRef = null;
    
    /**
     * Initial models pin both spinners at 1 (min 1, max 1, step 1). resetSpinnerRanges replaces
     * them with models sized to the selected port's frame count.
     */
    SpinnerModel imageRangeFrom = new SpinnerNumberModel(1,1,1,1);
    SpinnerModel imageRangeTo   = new SpinnerNumberModel(1,1,1,1);
    private JSpinner from = new JSpinner(imageRangeFrom);
    private JSpinner to   = new JSpinner(imageRangeTo);
    private JLabel fromLbl = new JLabel("From");
    private JLabel toLbl = new JLabel("To");
    private JPanel spinnerPanel = new JPanel(false);
    private Dimension spinnerDimension = new Dimension(80,20);
    private final transient Logger logger = Logger.getLogger(this.getClass().getName());
	    
    /**
     * Constructor: reads the ROI limit and builds the panel.
     */  
    public XpMiroiControlPanel() {
        super();  
        // Integer.valueOf parses the system property and falls back to "5". For example,
        // -DMIROI_ROI_COUNT=3 makes the buttons disable once a port holds 3 ROIs. A non-numeric
        // value throws NumberFormatException out of the constructor.
        NO_OF_ROIS  = Integer.valueOf(System.getProperty("MIROI_ROI_COUNT","5"));
        initUI();        
    }
    
    /**
     * Initialize the Control panel with required button and layouts
     */
    @SuppressWarnings("static-access")
	protected void initUI() { 
        // Any exception in the steps below is only logged, so a failure part-way leaves the panel
        // with only the widgets built up to that point.
        try {
            
            //ROI  - Control Panel Layout Definition Area
            this.setLayout(new GridBagLayout());
            this.roipanel.setLayout(new GridBagLayout());
            
            this.ellipseROI.setPreferredSize(new Dimension(55 , 45));
            this.rectROI.setPreferredSize(new Dimension(55 , 45));
            this.polyROI.setPreferredSize(new Dimension(55 , 45));
            // The three buttons share one listener, so the action command is what tells them
            // apart.
            this.ellipseROI.setActionCommand(ELLIPSE_ROI);
            this.rectROI.setActionCommand(RECTANGULAR_ROI);
            this.polyROI.setActionCommand(POLYGON_ROI);
            this.ellipseROI.addActionListener(roiActionListener);
            this.rectROI.addActionListener(roiActionListener);
            this.polyROI.addActionListener(roiActionListener);
            this.roipanel.add(defLabel,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                              ,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL
                              ,new Insets(0, 0, 0, 5), 0, 0));
            
            this.roipanel.add(ellipseROI,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
    	              GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5),0,0));
            this.roipanel.add(rectROI,new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
    	              GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5),0,0));
            this.roipanel.add(polyROI,new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
    	              GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0),0,0));
        
            this.roiGroup.add(ellipseROI);
            this.roiGroup.add(rectROI);
            this.roiGroup.add(polyROI);
            
            this.absolute.setFocusable(false);
            this.relative.setFocusable(false);
            
            this.graphtypePanel.setLayout(new GridBagLayout());
            this.graphtypePanel.add(scaleForHu,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            		                 GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
            		                 new Insets(0, 0, 0, 5), 0, 0));
            this.graphtypePanel.add(absolute,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            		                 GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
            		                 new Insets(0, 5, 0, 5), 0, 0));
            this.graphtypePanel.add(relative,new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            		                 GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
            		                 new Insets(0, 5, 0, 0), 0, 0));
            this.graphType.add(absolute);
            
            this.graphType.add(relative);
            // Relative is preselected, so getIsAbsolute returns false until the user picks
            // Absolute.
            this.relative.setSelected(true);
            
            this.all.setFocusable(false);
            this.all.setActionCommand("all");
            this.all.setName("all");
            this.all.addActionListener(rangeListener);
                        
            this.all.setSelected(true);
            
            this.range.setFocusable(false);
            this.range.setActionCommand("range");
            this.range.setName("range");
            this.range.addActionListener(rangeListener);
            
            this.rangeGrp.add(all);
            this.rangeGrp.add(range);
            
            // The spinners and their labels start disabled to match the preselected All images
            // choice. rangeListener enables them when Image Range is chosen.
            this.fromLbl.setEnabled(false);
            this.from.setEnabled(false);
            this.toLbl.setEnabled(false);
            this.to.setEnabled(false);
            this.to.setPreferredSize(spinnerDimension);
            this.from.setPreferredSize(spinnerDimension);
            
            
            this.imgRangePanel.setLayout(new GridBagLayout());

			this.imgRangePanel.add(fromLbl,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
   		                         GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, 
   		                         new Insets(0, 0, 0, 5), 0, 0));
   		
            this.imgRangePanel.add(from,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                     GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                                     new Insets(0, 5, 0, 5), 0, 0));
   		
            this.imgRangePanel.add(toLbl,new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, 
                                   new Insets(0, 5, 0, 5), 0, 0));

            
         
            this.imgRangePanel.add(to,new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
   		                    GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, 
   		                    new Insets(0, 5, 0, 0), 0, 0));
            
            this.thres.add(thresLabl);
            this.thres.add(input);
            this.input.setPreferredSize(new Dimension(80,25));
            this.plot.setPreferredSize(new Dimension(60,30));
            this.plot.addActionListener(plotListener);
            this.plotPanel.add(plot);
           
            
            
            // The sub-panels and radio buttons are stacked in one column, in rows 0 to 5.
            this.add(roipanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
    	                  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
    	                  new Insets(5, 10, 5, 0), 0, 0));
            this.add(graphtypePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
      	                  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
      	                  new Insets(0, 0, 5, 0), 0, 0));
            this.add(all, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
      	                  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
      	                  new Insets(0, 0, 5, 0), 0, 0));
            this.add(range, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
      	                  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
      	                  new Insets(0, 0, 5, 0), 0, 0));
            this.add(imgRangePanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
      	                  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
      	                  new Insets(0, 10, 5, 0), 0, 0));
            this.add(plotPanel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
      	                  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
      	                  new Insets(20, 0, 0, 0), 0, 0));

            this.revalidate();
            // doClick runs rangeListener synchronously with the All images source. That branch
            // only disables widgets and never touches screenRef, so it is valid before any screen
            // is attached.
            this.all.doClick();
            
        }
        catch(Exception exp) {
        	logger.log(Level.SEVERE,"MIROI_Exception: Error in creation MIROI Control Panel "+exp.getMessage());
        }
    }   

    /**
     * Each click creates a fresh action object, hands it screenRef as its capable, and delegates
     * the event to it. A command that matches none of the three shapes does nothing.
     */
    private transient ActionListener roiActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	BaseAction bact = null;
            if(e.getActionCommand().equalsIgnoreCase(ELLIPSE_ROI)) {
            	bact = new XpEllipseROIAction();
            	bact.setCapable(screenRef);
            	bact.actionPerformed(e);
            }else
            	if(e.getActionCommand().equalsIgnoreCase(RECTANGULAR_ROI)){
            		bact = new XpRectangularROIAction();
                	bact.setCapable(screenRef);
                	bact.actionPerformed(e);
            	}else
            		if(e.getActionCommand().equalsIgnoreCase(POLYGON_ROI)){
            		bact = new XpPolygonROIAction();
                	bact.setCapable(screenRef);
                	bact.actionPerformed(e);
            	}
        
        }
    };
    /**
     * Stores the screen and, when it is non-null, re-subscribes the selection listener and resizes
     * the spinners to its selected port.
     */
    public void setScreen(XPscreen screen) {
    	
    	System.out.println("setting screen with="+screen);
    	screenRef = screen;
    	if(this.screenRef != null){
    		// Removing before adding keeps a repeated call with the same screen from registering
    		// the listener twice.
    		screenRef.removePropertyChangeListener(viewPortSelectionListener);
    		screenRef.addPropertyChangeListener(viewPortSelectionListener);
    		resetSpinnerRanges();	
		}
    	
    }
    
    /**
     * Chooses its branch by the radio button's component name (set in initUI), not by its action
     * command.
     */
    private transient ActionListener rangeListener = new ActionListener() {
        
        public void actionPerformed(ActionEvent e) {
            
            JRadioButton source = (JRadioButton)e.getSource();
            if(source.getName().equalsIgnoreCase("range")){
                spinnerPanel.setEnabled(true);
                fromLbl.setEnabled(true);
                from.setEnabled(true);
                toLbl.setEnabled(true);
                to.setEnabled(true);
                // Rebuilding the models resets From to 1 and To to the frame count each time Image
                // Range is chosen.
                resetSpinnerRanges();
            }else{
                spinnerPanel.setEnabled(false);
                fromLbl.setEnabled(false);
                from.setEnabled(false);
                toLbl.setEnabled(false);
                to.setEnabled(false);
            }
            
        }
    };
    
    /**
     * Ignores every event while the selected port is not ROICapable. Otherwise it dispatches on
     * the property name. For example, with a limit of 5, ROI_ADDED disables the buttons once the
     * port reaches 5 ROIs. ROI_REMOVED re-enables them at any count up to and including 5.
     * DATA_CHANGE and CONTENT_CHANGED rebuild the spinner models, which discards any From/To the
     * user set.
     */
    private transient PropertyChangeListener viewPortSelectionListener = 
    	new PropertyChangeListener(){
    	public void propertyChange(PropertyChangeEvent evt) {    
    		String propertyName = evt.getPropertyName();
    		ROICapable roiCapablePort = getROICapablePort();
           if(roiCapablePort == null) {
                logger.log(Level.INFO,"Selected port is not ROI Capable");
                return;
            }else
           if(evt.getPropertyName().equalsIgnoreCase("ComponentSelection")) {
               // Clearing first makes the container mirror only the newly selected port instead of
               // accumulating ROIs across selections.
               roicontainer.clear();
               List rois = roiCapablePort.getRois();
               if(rois != null) {
            	   for(int i=0;i<rois.size();i++) {
                        roicontainer.add(rois.get(i));
                   }                               	   
               }
               if(roicontainer.size() >= NO_OF_ROIS) {
                    setROIButtonsEnabled(false);                   
                }else {
                    setROIButtonsEnabled(true);
                }
           }else 
           if(propertyName.equalsIgnoreCase("ROI_ADDED")) {
               List rois = roiCapablePort.getRois();
               if(rois.size() < NO_OF_ROIS) {
                   setROIButtonsEnabled(true);
               }
               else
               if (rois.size() >= NO_OF_ROIS){
                   setROIButtonsEnabled(false);
               }
               
           }else
           if(propertyName.equalsIgnoreCase("ROI_REMOVED")) {
                List rois = roiCapablePort.getRois();
                if(rois.size() > NO_OF_ROIS) {
                     setROIButtonsEnabled(false);
                 }
                 else
                 if (rois.size() <= NO_OF_ROIS) {
                     setROIButtonsEnabled(true);
                 }
           }else
        	   if(evt.getPropertyName().equalsIgnoreCase("DATA_CHANGE")){
        		   resetSpinnerRanges();
           }
        	   else
        		   if(evt.getPropertyName().equalsIgnoreCase("CONTENT_CHANGED")){
        			   resetSpinnerRanges();
        	   }
        
       }};
       
    
    private void setROIButtonsEnabled(boolean value) {
        this.ellipseROI.setEnabled(value);
        this.rectROI.setEnabled(value);
        this.polyROI.setEnabled(value);
    }
    
    /**
     * Bounds both spinners to 1..frame count. For example, a port with 40 frames gives From 1
     * (range 1 to 40) and To 40 (range 1 to 40). A port without FrameCapable keeps max at 1.
     */
    public void resetSpinnerRanges(){
    	
    	FrameCapable fpc = (FrameCapable)((XpViewport)screenRef.getSelectedPort()).getCapable(FrameCapable.class.getName());        
    	int max = 1;
    	// Only the model creation is inside this try, and the port lookup and casts above run
    	// outside it. A frame count of 0 makes SpinnerNumberModel throw IllegalArgumentException,
    	// because its value 1 exceeds max 0. The catch swallows it and the previous models stay in
    	// place.
    	try{
    		if(fpc != null)
          	  max = fpc.getNumFrames();
	    	imageRangeFrom = new SpinnerNumberModel(1,1,max,1);
	        imageRangeTo   = new SpinnerNumberModel(max,1,max,1);
	        from.setModel(imageRangeFrom);
	        to.setModel(imageRangeTo);
    	}catch(Exception exp){}
    }
        
    /**
     * Returns the current From spinner value whether or not Image Range is selected, so callers
     * check getIsAllImagesPlot first. The From and To models are bounded separately.
     */
    public int getImagesFrom() {
        Number value = (Number)from.getValue();
        return value.intValue();
    }
    
    public int getImagesTo() {
        Number value = (Number)to.getValue();
        return value.intValue();
    }

    public boolean getIsAbsolute() {
        return this.absolute.isSelected();
    }
    
    public boolean getIsAllImagesPlot() {
        return this.all.isSelected();
    }
    
    /**
     * Returns the selected port itself only when it implements ROICapable, and null otherwise. A
     * screen must already be set.
     */
    public ROICapable getROICapablePort(){
        JComponent selectedPort = screenRef.getSelectedPort();
        
        if(selectedPort instanceof ROICapable) {
            return (ROICapable)selectedPort;
        }
        return null;
    }
}
