/*
 * A Swing panel that edits a loop batch held in a VavLoopModel. It has three fields for image
 * count, spacing and angle, and a Start/End button pair. Pressing Enter in one field pushes that
 * value into the model and then re-reads the other two fields from the model. Start picks the
 * target viewport and sets the loop mode from its view type; End closes the range and re-enables
 * the fields that mode allows. panelStart and panelStop add and remove the panel as a listener for
 * model property changes, so they should be called as a pair.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.j3d.vav.LoopMode;
import com.ge.med.cse.cvf.j3d.vav.VVBatchProtocol;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.cse.cvf.j3d.vav.VavLoopModel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The Loop Batch for VAV
 */
public class VavLoopBatchUI extends VavBatchRxPanelUI
{
    /** The label for the number of images */
    private JLabel numImagesLabel = new JLabel( NUM_IMAGES, SwingConstants.RIGHT );
    
    /** The label for the spacing */
    private JLabel spacingLabel = new JLabel( SPACING, SwingConstants.RIGHT );
    
    /** The angle increment label */
    private JLabel angleLabel = new JLabel( CvUtils.getResourceBundle().getString("XP_VAV_ANGLE_IMAGES"), SwingConstants.RIGHT );
    
    /** The targetVp label */
    private JLabel targetVp = new JLabel( CvUtils.getResourceBundle().getString("XP_VAV_TARGET_VP")+" : ", SwingConstants.RIGHT );
    
    /** The label showing the view type of the target port */
    private JLabel targetVp_value = new JLabel( CvUtils.getResourceBundle().getString("XP_VAV_AXIAL") );
    
    /** The start button for the target port */
    private JButton startBut = new JButton( CvUtils.getResourceBundle().getString("XP_VAV_START") );
    
    /** The end button for the target port */
    private JButton endBut = new JButton(CvUtils.getResourceBundle().getString("XP_VAV_END") );
    
    /** The textbox for the number of images */
    private JTextField numImagesBox = new JTextField();
    
    /** The textbox for the spacing */
    private JTextField spacingBox = new JTextField();
    
    /** The textbox for the angle */
    private JTextField angleBox = new JTextField();

    /**
     * Target viewport. It is set by setTarget and may be replaced on Start by the screen's
     * selected port; it is also the component used to find the enclosing XPscreen.
     */
    private T3DViewport vp = null;

    /**
     * Created once in the constructor and shared by every listener below; being transient, it is
     * left out if the panel is serialized.
     */
    private transient VavLoopModel batchModel = null;
    
    /**
     * The model must exist before initUI, because initUI reads its angle and every field listener
     * calls it.
     */
    public VavLoopBatchUI() {
    	batchModel = new VavLoopModel();
        initUI();

    }

    /**
     * Subscribes to the three model properties the fields mirror, so changes made inside the model
     * show up in the text boxes.
     */
    public void panelStart() {
        batchModel.addPropertyChangeListener("NUM_IMAGES_PROPERTY", this);
        batchModel.addPropertyChangeListener("ANGLE_BETWEEN_VIEWS_PROPERTY", this);
        batchModel.addPropertyChangeListener("SPACING_PROPERTY", this);
    }
    
    /**
     * Removes the same three subscriptions that panelStart adds.
     */
    public void panelStop() {
        batchModel.removePropertyChangeListener("NUM_IMAGES_PROPERTY", this);
        batchModel.removePropertyChangeListener("ANGLE_BETWEEN_VIEWS_PROPERTY", this);
        batchModel.removePropertyChangeListener("SPACING_PROPERTY", this);
    }
    
    /**
     * Names are matched ignoring case. The image count comes from the event's new value, so that
     * value must be an Integer. Spacing and angle are re-read from the model and shown with two
     * decimals. Any other property is ignored.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
      if (evt.getPropertyName().equalsIgnoreCase("NUM_IMAGES_PROPERTY")) {
    	  numImagesBox.setText(((Integer)evt.getNewValue()).toString());
      } else if (evt.getPropertyName().equalsIgnoreCase("SPACING_PROPERTY")) {
    	  spacingBox.setText(formatter.format(batchModel.getSpacing()));
      } else if (evt.getPropertyName().equalsIgnoreCase("ANGLE_BETWEEN_VIEWS_PROPERTY")) {
    	  angleBox.setText(formatter.format(batchModel.getAngleBetweenViews()));
	  }
    }

   
    /**
     * Lays out a GridBag grid: rows 0-2 hold a right-aligned label in column 0 and a field in
     * column 1, row 1 also has a unit label in column 2, row 3 shows the target view type, and row
     * 4 holds the buttons. The grid is placed at NORTH so it keeps its preferred height.
     */
    private void initUI() {
        setBackground(UIManager.getColor("P8"));
        setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // A null background makes getBackground fall back to the parent's colour.
        mainPanel.setBackground(null);
        
        GridBagLayout gblayout = new GridBagLayout();
        mainPanel.setLayout(gblayout);
        GridBagConstraints gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 0;
        gbconst.insets = new Insets(2, 0, 2, 2);
        gbconst.anchor = GridBagConstraints.EAST;
        mainPanel.add(numImagesLabel, gbconst);
        gbconst.gridx = 1;
        gbconst.gridy = 0;
        gbconst.insets = new Insets(2, 2, 2, 0);
        gbconst.anchor = GridBagConstraints.WEST;
        
        // This default is only shown; it reaches the model only when the user presses Enter in the
        // box.
        numImagesBox.setText("10");
        numImagesBox.setPreferredSize(new Dimension(80, 30));
        numImagesBox.setName(VavLoopBatchUI.class.getName() + "_numImages"); //$NON-NLS-1$
        // Runs on Enter. Text that is not a number makes parseInt throw before the model is
        // touched. After a valid entry, spacing and angle are re-read so they show what the model
        // holds after the change.
        numImagesBox.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		batchModel.setNumImages(Integer.parseInt(numImagesBox.getText()));
          	  	spacingBox.setText(formatter.format(batchModel.getSpacing()));
          	  	angleBox.setText(formatter.format(batchModel.getAngleBetweenViews()));
        	}
        });
        
        mainPanel.add(numImagesBox, gbconst);
        gbconst.gridx = 0;
        gbconst.gridy = 1;
        gbconst.insets = new Insets(2, 0, 2, 2);
        gbconst.anchor = GridBagConstraints.EAST;
        mainPanel.add(spacingLabel, gbconst);
        gbconst.gridx = 1;
        gbconst.gridy = 1;
        gbconst.insets = new Insets(2, 2, 2, 2);
        gbconst.anchor = GridBagConstraints.WEST;
       
        // Like the image count, this text is not stored in the model until Enter.
        spacingBox.setText("1.0");
        spacingBox.setPreferredSize(new Dimension(80, 30));
        spacingBox.setName(VavLoopBatchUI.class.getName() + "_spacing"); //$NON-NLS-1$
	    // The typed spacing goes through checkSpacingLimits, which stores it only when a target
	    // port exists. Angle and count are then refreshed from the model either way.
	    spacingBox.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		checkSpacingLimits(Double.parseDouble(spacingBox.getText()));
	    		angleBox.setText(formatter.format(batchModel.getAngleBetweenViews()));
	    		numImagesBox.setText(Integer.toString(batchModel.getNumImages()));
	    	}});
        mainPanel.add(spacingBox, gbconst);
        
        gbconst.gridx = 2;
        gbconst.gridy = 1;
        gbconst.insets = new Insets(0, 2, 0, 0);
        gbconst.anchor = GridBagConstraints.WEST;
        mainPanel.add(new JLabel( CvUtils.getResourceBundle().getString("XP_VAV_MM")), gbconst); //$NON-NLS-1$
        
        gbconst.gridx = 0;
        gbconst.gridy = 2;
        gbconst.insets = new Insets(2, 0, 2, 2);
        gbconst.anchor = GridBagConstraints.EAST;
        mainPanel.add(angleLabel, gbconst);
        gbconst.gridx = 1;
        gbconst.gridy = 2;
        gbconst.insets = new Insets(2, 2, 2, 0);
        gbconst.anchor = GridBagConstraints.WEST;
        
        // Unlike the other two boxes, the angle box starts from the model's current value.
        angleBox.setText(Double.toString(batchModel.getAngleBetweenViews()));
        angleBox.setPreferredSize(new Dimension(80, 30));
        angleBox.setName(VavLoopBatchUI.class.getName() + "_angle"); //$NON-NLS-1$
        angleBox.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			batchModel.setAngleBetweenViews(Double.parseDouble(angleBox.getText()));
	        	    numImagesBox.setText(Integer.toString(batchModel.getNumImages()));
	        	    spacingBox.setText(formatter.format(batchModel.getSpacing()));
        		}
        });
        mainPanel.add(angleBox, gbconst);
  
 
        gbconst.gridx = 0;
        gbconst.gridy = 3;
        gbconst.insets = new Insets(2, 0, 2, 0);
        gbconst.anchor = GridBagConstraints.EAST;
        mainPanel.add(targetVp, gbconst);
        gbconst.gridx = 1;
        gbconst.gridy = 3;
        gbconst.insets = new Insets(2, 4, 2, 0); //top, left, bottom, right
        gbconst.anchor = GridBagConstraints.WEST;
        mainPanel.add(targetVp_value, gbconst);
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridBagLayout());
        panel1.setBackground(null);
        // End stays disabled until a Start finds a ViewTypeCapable port.
        startBut.setFocusable(false);
        endBut.setFocusable(false);
        endBut.setEnabled(false);

        // These commands let the one shared listener tell the two buttons apart.
        startBut.setActionCommand("Start");
        endBut.setActionCommand("End");
        startBut.setName(VavLoopBatchUI.class.getName() + "_start"); //$NON-NLS-1$
        endBut.setName(VavLoopBatchUI.class.getName() + "_end"); //$NON-NLS-1$
        startBut.addActionListener(start_end_listener);
        endBut.addActionListener(start_end_listener);
        panel1.add(startBut, new GridBagConstraints(0,0,1,1,0.0,0.0
                                                   ,GridBagConstraints.EAST ,GridBagConstraints.HORIZONTAL
                                                   ,new Insets(2,20,2,10),0,0));
        panel1.add(endBut, new GridBagConstraints(1,0,1,1,0.0,0.0
                                                   ,GridBagConstraints.EAST ,GridBagConstraints.HORIZONTAL
                                                   ,new Insets(2,5,2,10),0,0));
        // The button row spans all three grid columns.
        mainPanel.add(panel1, new GridBagConstraints(0,4,3,1,0.0,0.0
                ,GridBagConstraints.WEST ,GridBagConstraints.HORIZONTAL
                ,new Insets(2,5,2,5),0,0));
        add(mainPanel,BorderLayout.NORTH);
    }

    public VavBatchModel getBatchModel() {
		return batchModel;
	}

    public void loadProtocolSelection(VVBatchProtocol protocol) {
	}

    
    /**
     * Passes the port straight to the model; a later Start may swap it for the screen's selected
     * port.
     */
    public void setTarget(T3DViewport port) {
	   this.vp = port;
	   batchModel.setTarget(this.vp);
    }

    /**
     * Standalone test frame. No target is set here, so Start finds no XPscreen and leaves the mode
     * unchanged.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test Batch Rx");
        VavLoopBatchUI loopBatch = new VavLoopBatchUI();
       
        frame.getContentPane().add(loopBatch);
        frame.setSize(300,200);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
       
    }
  
   
    /**
     * Delegates to the model; the panel keeps no copy.
     */
    public void setSeriesDescription(String desc) {
    	batchModel.setSeriesDescription(desc);
    }
    
    /**
     * Clamps the spacing to the target volume's limits: the minimum slice thickness at slice 0's
     * look and eye points, and the maximum spacing. If the minimum is 0.6 and the maximum is 5,
     * typing 0.3 stores 0.6 and typing 7 stores 5. The value is rounded by formatting and
     * reparsing, so 1.237 is stored as 1.24. With no target port nothing is stored.
     */
    private void checkSpacingLimits(double spacing) {
    	double spacingVal = spacing;
    	boolean oblique = false;
      
    	 if (batchModel.getTargetPort() != null) {
    		 
		  double minThickness = J3DGeomUtils.getMinSliceThickness(batchModel.getTargetPort().getVolume(),
				  batchModel.getSliceLookPoint(0, null),
				  batchModel.getSliceEyePoint(0, null),
				  oblique);
		  // When the value is below the minimum, the maximum is not checked.
		  if (spacingVal < minThickness)
			  spacingVal = minThickness;
		  else if (spacingVal > J3DGeomUtils.getMaxSpacing(batchModel.getTargetPort().getVolume()))
			spacingVal = J3DGeomUtils.getMaxSpacing(batchModel.getTargetPort().getVolume());
			
		  batchModel.setSpacing(Double.parseDouble(formatter.format(spacingVal)));
		  spacingBox.setText(formatter.format(spacingVal));
    	 }
    }
    
  /**
   * One listener serves both buttons. startSet records that a Start reached a ViewTypeCapable
   * port, and End does nothing until then.
   */
  transient ActionListener start_end_listener = new ActionListener()
  {
      private boolean startSet = false;
      public void actionPerformed(ActionEvent e)
      {
          if(e.getActionCommand().equalsIgnoreCase("Start")){
        	  JComponent selected_port = null;
        	  // If vp is null the ancestor search returns null, so selected_port stays null and
        	  // the short-circuit below never calls vp.equals on null.
        	  XPscreen screen = (XPscreen)SwingUtilities.getAncestorOfClass(XPscreen.class, vp);
              if(screen != null){
                  selected_port = screen.getSelectedPort();
              }
              // The screen's selected port becomes the target only when it is a different
              // T3DViewport.
              if((selected_port != null) && (selected_port instanceof T3DViewport) && (!vp.equals((T3DViewport)selected_port))){
                  vp = (T3DViewport)selected_port;
                  
              }
              // The target is passed to the model even when it cannot report a view type; the mode
              // and field setup below are then skipped.
              batchModel.setTarget(vp);
              // Choose the loop mode from the view type of the target port
              if ((vp != null) && (vp instanceof ViewTypeCapable)) {
            	  	startSet = true;
                  endBut.setEnabled(true);
                  String viewType = ((ViewTypeCapable)vp).getViewType();
                  targetVp_value.setText(viewType.toLowerCase());
                  numImagesLabel.setEnabled(true);
                  numImagesBox.setEnabled(true);
                  // Axial, coronal and sagittal views page through slices, so angle and spacing
                  // are locked until End. Oblique uses BOTH and enables each field only if the
                  // model's value is positive. 3D rotates, enabling only the angle. Any other view
                  // type keeps the previous mode and field states.
                  if (viewType.equalsIgnoreCase("AXIAL") || 
                		  viewType.equalsIgnoreCase("CORONAL") ||
                		  viewType.equalsIgnoreCase("SAGITTAL")) {
    
                      batchModel.setMode(LoopMode.PAGE);
                      angleLabel.setEnabled(false);
                      angleBox.setEnabled(false);
                      spacingLabel.setEnabled(false);
                      spacingBox.setEnabled(false);
                  } else if (viewType.equalsIgnoreCase("OBLIQUE")) {
                	 batchModel.setMode(LoopMode.BOTH);
                 	if (batchModel.getAngleBetweenViews() > 0) {
                		angleBox.setEnabled(true);
			 			angleLabel.setEnabled(true);
                	} else {
                		angleBox.setEnabled(false);
			 			angleLabel.setEnabled(false);
                	}
                	if (batchModel.getSpacing() > 0) {
                		spacingLabel.setEnabled(true);
			 			spacingBox.setEnabled(true);
                	} else {
                		spacingLabel.setEnabled(false);
			 			spacingBox.setEnabled(false);
                	}
                  }  else if (viewType.equalsIgnoreCase("3D")) {
                  	 batchModel.setMode(LoopMode.ROTATE);
                     	 angleLabel.setEnabled(true);
    			 		 angleBox.setEnabled(true);
    			 		 spacingLabel.setEnabled(false);
    			 		 spacingBox.setEnabled(false);
                    }
                  
                  // setStart runs after setMode so the start is recorded under the mode just
                  // chosen.
                  batchModel.setStart();
                  updateTextFields();
              }
          } else if(e.getActionCommand().equalsIgnoreCase("End") && startSet) {
        	  batchModel.setEnd();
	          numImagesLabel.setEnabled(true);
	          numImagesBox.setEnabled(true);
        	  if (batchModel.getMode().equals(LoopMode.PAGE)) {
                  spacingLabel.setEnabled(true);
                  spacingBox.setEnabled(true);
        	  } else if (batchModel.getMode().equals(LoopMode.ROTATE)) {
	        		angleLabel.setEnabled(true);
                    angleBox.setEnabled(true);
	          } else if (batchModel.getMode().equals(LoopMode.BOTH)) {
	        		if (batchModel.getAngleBetweenViews() > 0) {
	        			angleBox.setEnabled(true);
			 			angleLabel.setEnabled(true);
                	} else {
                		angleBox.setEnabled(false);
			 			angleLabel.setEnabled(false);
                	}
	        		if (batchModel.getSpacing() > 0) {
	        			spacingLabel.setEnabled(true);
	        			spacingBox.setEnabled(true);
	                } else {
	                	spacingLabel.setEnabled(false);
	        			spacingBox.setEnabled(false);
	                }
	          }
        	  updateTextFields();
        	  
          }
      }
  };

  /**
   * Reloads all three boxes from the model; used after Start and End, when the model may have
   * recomputed them.
   */
  private void updateTextFields() {
	  numImagesBox.setText(Integer.toString(batchModel.getNumImages()));
      spacingBox.setText(formatter.format(batchModel.getSpacing()));
      angleBox.setText(formatter.format(batchModel.getAngleBetweenViews()));
  }
  

}
