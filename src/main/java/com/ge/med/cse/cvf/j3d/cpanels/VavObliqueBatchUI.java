/*
 * Builds a Swing form for prescribing an oblique batch on a rectangular-prism batch model, with
 * text fields for image count, spacing, thickness and FOV and a combo box for the rendering mode.
 * Pressing Enter in a field writes its value to the model, and then the whole form is refreshed
 * from the model. Property-change events from the model refresh single fields. panelStart
 * registers the listeners, fills the fields, locks the target viewport's view type and adds an
 * overlay controller, and panelStop reverses these steps. The rendering-mode controls are enabled
 * only while the thickness is above a minimum slice thickness computed from the target volume.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.j3d.vav.VVBatchProtocol;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.cse.cvf.j3d.vav.VavRectPrismBatchModel;
import com.ge.med.cse.cvf.j3d.vav.ui.ObliqueBatchVc;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

//
// Batch Rx panel for oblique (rectangular prism) batches.
//
public class VavObliqueBatchUI extends VavBatchRxPanelUI
{

	/**
	 * Created in the constructor from a default protocol, and replaced nowhere in this class.
	 * Every field, handler and refresh reads or writes this model.
	 */
	private VavRectPrismBatchModel batchModel = null;
	/*Constants*/
	public static final double DEFAULT_FOV_VAL = 10.0; 
	public static final double MAX_THICKNESS_FACTOR = 32.0;
	
	/**
	 *Object instances
	 */
	private JLabel numImagesLabel = new JLabel(VavObliqueBatchUI.NUM_IMAGES, JLabel.RIGHT);
	private JLabel spacingLabel = new JLabel(VavObliqueBatchUI.SPACING, JLabel.RIGHT);
	private JLabel thicknessLabel = new JLabel(VavObliqueBatchUI.THICKNESS, JLabel.RIGHT);	
	private JLabel modeLabel = new JLabel(VavObliqueBatchUI.MODE, JLabel.RIGHT);
	private JLabel fovLabel = new JLabel(VavObliqueBatchUI.FOV, JLabel.RIGHT);
	private JTextField numImagesBox = new JTextField();
	private JTextField spacingBox = new JTextField();
	private JTextField thicknessBox = new JTextField();
	private JTextField fovBox = new JTextField();
	private JComboBox modeBox = new JComboBox();
	/**
	 * Non-null only after postVc has run with a target port present, and cleared again by
	 * removeVc.
	 */
	private ObliqueBatchVc rectPrismVc = null;
	
	public VavObliqueBatchUI() 
	{
		super();
		// The model must exist before initUI, because initUI reads it to fill the initial text of
		// the boxes.
		batchModel = new VavRectPrismBatchModel(VVBatchProtocol.createDefaultProtocol());
		initUI();
	}

	/**
	 * Every panel should implement this method to ensure that
	 * it is properly initialized to receive events, etc..
	 */
	@Override
	public void panelStart() 
	{
		// Set listeners
		batchModel.addPropertyChangeListener("BATCHMODEL_UPDATED_PROPERTY", this);
		// The same eight property names are removed in panelStop. Keep both lists identical, or
		// this panel keeps receiving events after it is stopped.
		batchModel.addPropertyChangeListener("NUM_IMAGES_PROPERTY", this);
		batchModel.addPropertyChangeListener("FOV_PROPERTY", this);
		batchModel.addPropertyChangeListener("RENDER_MODE_PROPERTY", this);
		batchModel.addPropertyChangeListener("SPACING_PROPERTY", this);
		batchModel.addPropertyChangeListener("THICKNESS_PROPERTY", this);
		batchModel.addPropertyChangeListener("CENTER_POINT_PROPERTY", this);
		batchModel.addPropertyChangeListener("NORMAL_VEC_PROPERTY", this);

		// Set defaults
		updateFromModel();
		
        // Update the viewport, if one currently exists
        J3DViewport vp = (J3DViewport) batchModel.getTargetPort();

        // The target is null until setTarget supplies a port. In that case both the lock and the
        // overlay in postVc are skipped. The lock is released in panelStop.
        if (vp != null) {
        	vp.lockViewType(true);
        }
        
        //Add visual controllers to the target port, if one exists.
        postVc();
		
	}

	@Override
	public void panelStop() 
	{
		//Remove visual controllers
		removeVc();
		
		// Remove listeners
		if (batchModel != null) 
		{
			batchModel.removePropertyChangeListener("BATCHMODEL_UPDATED_PROPERTY", this);
			batchModel.removePropertyChangeListener("NUM_IMAGES_PROPERTY", this);
			batchModel.removePropertyChangeListener("FOV_PROPERTY", this);
			batchModel.removePropertyChangeListener("RENDER_MODE_PROPERTY", this);
			batchModel.removePropertyChangeListener("SPACING_PROPERTY", this);
			batchModel.removePropertyChangeListener("THICKNESS_PROPERTY", this);
			batchModel.removePropertyChangeListener("CENTER_POINT_PROPERTY", this);
			batchModel.removePropertyChangeListener("NORMAL_VEC_PROPERTY", this);
			
			 // The view-type lock is released only when the model is non-null, inside the same
			 // check as the listener removal.
			 J3DViewport vp = (J3DViewport) batchModel.getTargetPort();

			 if (vp != null) {
			  vp.lockViewType(false);
			 }
		}
	}
	
	
	private void initUI() 
	{
		this.setBackground(UIManager.getColor("P8"));
		
		//Add components to UI
		this.setLayout(new BorderLayout());
			
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(5,5,5,5));
		mainPanel.setBackground(null);
		mainPanel.setLayout(new GridBagLayout());
		
		GridBagConstraints gbconst = new GridBagConstraints();
		gbconst.gridx = 0;
		gbconst.gridy = 0;
		gbconst.anchor = GridBagConstraints.EAST;
		gbconst.insets = new Insets(2, 0, 2, 2);
		// Each row places a right-aligned label in column 0, the field in column 1, and an
		// optional unit label in column 2. The single constraints object is reused, so each add
		// resets gridx, gridy, anchor and insets before use.
		mainPanel.add(numImagesLabel, gbconst);

		//Number of images
		gbconst.gridx = 1;
		gbconst.gridy = 0;
		gbconst.anchor = GridBagConstraints.WEST;
		gbconst.insets = new Insets(2,2, 2,0);
		
		numImagesBox.setEditable(true);
		numImagesBox.setPreferredSize(new Dimension(80, 30));
		numImagesBox.setName(VavObliqueBatchUI.class.getName() + "_numImagesBox");
		numImagesBox.setText(Integer.toString(batchModel.getNumImages()));
		numImagesBox.addActionListener(new java.awt.event.ActionListener() 
		{ 
			public void actionPerformed(ActionEvent evt) 
			{
				String nimgs = numImagesBox.getText().trim();

				// Empty text leaves the model unchanged, but updateFromModel still rewrites the
				// box from the model, so clearing the field and pressing Enter restores the
				// model's value. Non-numeric text makes the parse throw, which skips the refresh.
				if (nimgs.length() > 0) 
				{
					// The second argument is false here, while the spacing handler passes true.
					// Its effect is decided by the model.
					batchModel.setNumImages(Integer.parseInt(nimgs),false);					
				}
				updateFromModel();
				
			}
		});
		
		mainPanel.add(numImagesBox, gbconst);

		//Interslice spacing
		gbconst.gridx = 0;
		gbconst.gridy = 1;
		gbconst.insets = new Insets(2,0, 2, 2);
		gbconst.anchor = GridBagConstraints.EAST;
		mainPanel.add(spacingLabel, gbconst);
		
		gbconst.gridx = 1;
		gbconst.gridy = 1;
		gbconst.insets = new Insets(2,2, 2,0);
		gbconst.anchor = GridBagConstraints.WEST;
		spacingBox.setEditable(true);
		spacingBox.setPreferredSize(new Dimension(80, 30));
		spacingBox.setName(VavObliqueBatchUI.class.getName() + "_spacingBox");
		spacingBox.setText(Double.toString(batchModel.getSpacing()));
		spacingBox.addActionListener(new java.awt.event.ActionListener() 
		{ 
			public void actionPerformed(ActionEvent evt) 
			{
				String spc = spacingBox.getText().trim();
				if (spc.length() > 0) {
					// Blank text is skipped and the form refreshed, as with the image count.
					batchModel.setSpacing(Double.parseDouble(spc),true);
				}
				updateFromModel();
			}
		});
		
		mainPanel.add(spacingBox, gbconst);
		gbconst.gridx = 2;
		gbconst.gridy = 1;
		gbconst.insets = new Insets(0, 2, 0, 0);
		gbconst.anchor = GridBagConstraints.WEST;
		mainPanel.add(new JLabel("mm"), gbconst);

		//batch thickness
		gbconst.gridx = 0;
		gbconst.gridy = 2;
		gbconst.insets = new Insets(2,0, 2, 2);
		gbconst.anchor = GridBagConstraints.EAST;
		mainPanel.add(thicknessLabel, gbconst);
		
		gbconst.gridx = 1;
		gbconst.gridy = 2;
		gbconst.insets = new Insets(2,2, 2,0);
		gbconst.anchor = GridBagConstraints.WEST;
		thicknessBox.setEditable(true);
		thicknessBox.setPreferredSize(new Dimension(80, 30));
		thicknessBox.setName(VavObliqueBatchUI.class.getName() + "_thicknessBox");
		thicknessBox.setText(Double.toString(batchModel.getThickness()));
		thicknessBox.addActionListener(new java.awt.event.ActionListener() 
		{ 
			public void actionPerformed(ActionEvent evt) 
			{
				String thk = thicknessBox.getText().trim();

				if (thk.length() > 0) 
				{
					// The model may adjust the value. The refresh writes back whatever thickness
					// it holds and re-checks the mode controls.
					batchModel.setThickness(Double.parseDouble(thk));	
				}
				updateFromModel();
			}
		});
		
		mainPanel.add(thicknessBox, gbconst);
		gbconst.gridx = 2;
		gbconst.gridy = 2;
		gbconst.insets = new Insets(0, 2, 0, 0);
		gbconst.anchor = GridBagConstraints.WEST;
		mainPanel.add(new JLabel("mm"), gbconst);

		//Batch rendering mode
		gbconst.gridx = 0;
		gbconst.gridy = 3;
		gbconst.insets = new Insets(2,0, 2, 2);
		gbconst.anchor = GridBagConstraints.EAST;
		mainPanel.add(modeLabel, gbconst);
		
		modeBox.setName(VavObliqueBatchUI.class.getName() + "_modeBox");
		modeBox.addItem(AVG);
		modeBox.addItem(MINIP);
		modeBox.addItem(MIP);
		// Mode changes come only from the selection action below, not from typed text.
		modeBox.setFocusable(false);
		modeBox.setPreferredSize(new Dimension(80, 35));
		
		modeBox.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The selected item is compared with the literals "AVG", "MINIP" and "MIP". If the
				// items added above differ from these literals, no branch runs and the model's
				// style is left as it was.
				if(modeBox.getSelectedItem().equals("AVG"))
				{
					batchModel.setRenderStyle("MAJOR_AXIS_AVERAGE");
				}
				else if(modeBox.getSelectedItem().equals("MINIP"))
				{
					batchModel.setRenderStyle("MAJOR_AXIS_MINIP");
				}
				else if(modeBox.getSelectedItem().equals("MIP"))
				{
					batchModel.setRenderStyle("MAJOR_AXIS_MIP");
				}
			}
		});
		
		gbconst.gridx = 1;
		gbconst.gridy = 3;
		gbconst.anchor = GridBagConstraints.WEST;
		gbconst.insets = new Insets(2,2, 2,0);
		mainPanel.add(modeBox, gbconst);

		//FOV
		gbconst.gridx = 0;
		gbconst.gridy = 4;
		gbconst.insets = new Insets(2,0, 2, 2);
		gbconst.anchor = GridBagConstraints.EAST;
		mainPanel.add(fovLabel, gbconst);
		
		gbconst.gridx = 1;
		gbconst.gridy = 4;
		gbconst.insets = new Insets(2,2, 2,2);
		gbconst.anchor = GridBagConstraints.WEST;
		fovBox.setEditable(true);
		fovBox.setPreferredSize(new Dimension(80, 30));
		fovBox.setName(VavObliqueBatchUI.class.getName() + "_fovBox");
		// The initial text uses Double.toString. Later refreshes use formatter, so the first
		// display can differ in format from later ones.
		fovBox.setText(Double.toString(batchModel.getFov()/DEFAULT_FOV_VAL));
		fovBox.addActionListener(new java.awt.event.ActionListener() 
		{ 
			public void actionPerformed(ActionEvent evt) 
			{
				String fov = fovBox.getText().trim();

				if (fov.length() > 0) 
				{
					// For example, typing 2.5 stores 25.0 in the model.
					Double value = Double.parseDouble(fov) * DEFAULT_FOV_VAL;
					batchModel.setFov(value);	
				}
				updateFromModel();
			}
		});
		
		mainPanel.add(fovBox, gbconst);
		gbconst.gridx = 2;
		gbconst.gridy = 4;
		gbconst.insets = new Insets(0, 2, 0, 0);
		gbconst.anchor = GridBagConstraints.WEST;
		mainPanel.add(new JLabel(CvUtils.getResourceBundle().
				getString("XP_VAV_CM")), gbconst);

		add(mainPanel, BorderLayout.NORTH);

	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Names are matched ignoring case. An unlisted name is ignored.
		if (evt.getPropertyName().equalsIgnoreCase("BATCHMODEL_UPDATED_PROPERTY")) 
		{
			updateFromModel();
		} 
		else if (evt.getPropertyName().equalsIgnoreCase("NUM_IMAGES_PROPERTY")) 
		{
			// Only the affected box is rewritten for single-property events. Bulk, center and
			// normal events refresh the whole form.
			numImagesBox.setText(Integer.toString(batchModel.getNumImages()));
		} 
		else if (evt.getPropertyName().equalsIgnoreCase("FOV_PROPERTY")) 
		{
			fovBox.setText(formatter.format(batchModel.getFov()/DEFAULT_FOV_VAL));
		} 
		else if (evt.getPropertyName().equalsIgnoreCase("RENDER_MODE_PROPERTY")) 
		{
			// Three style families (MAJOR_AXIS_, FULLBODY_ and plain) map onto the three combo
			// items. A style that matches none leaves the current selection unchanged.
			if(evt.getNewValue().equals("MAJOR_AXIS_AVERAGE")  || evt.getNewValue().equals("FULLBODY_AVERAGE") || batchModel.getRenderStyle().equals("AVERAGE"))
			{
				modeBox.setSelectedItem("AVG");
			}
			else if(evt.getNewValue().equals("MAJOR_AXIS_MINIP")  || evt.getNewValue().equals("FULLBODY_MINIP") || batchModel.getRenderStyle().equals("MINIP"))
			{
				modeBox.setSelectedItem("MINIP");
			}
			else if(evt.getNewValue().equals("MAJOR_AXIS_MIP") || evt.getNewValue().equals("FULLBODY_MIP") || batchModel.getRenderStyle().equals("MIP"))
			{
				modeBox.setSelectedItem("MIP");
			}
			
		} 
		else if (evt.getPropertyName().equalsIgnoreCase("SPACING_PROPERTY")) 
		{
			spacingBox.setText(formatter.format(batchModel.getSpacing()));
		} 
		else if (evt.getPropertyName().equalsIgnoreCase("THICKNESS_PROPERTY")) 
		{
			// Thickness changes go through checkThicknessLimits, which both rewrites the thickness
			// box and re-enables or disables the mode controls.
			double thickness = batchModel.getThickness();
			checkThicknessLimits(thickness);			
		} 
		else if (evt.getPropertyName().equalsIgnoreCase("CENTER_POINT_PROPERTY")) 
		{
			updateFromModel();
		} 
		else if (evt.getPropertyName().equalsIgnoreCase("NORMAL_VEC_PROPERTY")) 
		{
			updateFromModel();
		} 
	}

	@Override
	public void loadProtocolSelection(VVBatchProtocol protocol) 
	{
		if (batchModel != null) {
			batchModel.loadFromProtocol(protocol);
			// After a protocol is loaded, the FOV is set to the model's fit-to-volume value. This
			// fires a FOV event that updates the FOV box.
			batchModel.setFov(batchModel.getFitToVolumeFOV()); //Update FOV based on model
		}
		
	}

	@Override
	public void setTarget(T3DViewport port) 
	{
		// Only the model's target changes. The overlay and the view-type lock are applied to a
		// port when panelStart runs.
		batchModel.setTarget(port);		
	}
	@Override
	public VavBatchModel getBatchModel() 
	{
		return batchModel;
	}
	
	private void updateFromModel()
	{
		// Every field is rewritten from the model. This runs after each field edit and on bulk,
		// center and normal events, so the form always ends showing the model's values rather than
		// the typed text.
		numImagesBox.setText(Integer.toString(batchModel.getNumImages()));
		
		String renderStyle = batchModel.getRenderStyle();
		
		if(renderStyle.equals("MAJOR_AXIS_AVERAGE")  || renderStyle.equals("FULLBODY_AVERAGE") || renderStyle.equals("AVERAGE"))
		{
			modeBox.setSelectedItem("AVG");
		}
		else if(renderStyle.equals("MAJOR_AXIS_MINIP")  || renderStyle.equals("FULLBODY_MINIP") || renderStyle.equals("MINIP"))
		{
			modeBox.setSelectedItem("MINIP");
		}
		else if(renderStyle.equals("MAJOR_AXIS_MIP") || renderStyle.equals("FULLBODY_MIP") || renderStyle.equals("MIP"))
		{
			modeBox.setSelectedItem("MIP");
		}

		// The thickness box is written inside checkThicknessLimits, which also sets the state of
		// the mode controls.
		double thickness = batchModel.getThickness();
		checkThicknessLimits(thickness);
		
		spacingBox.setText(formatter.format(batchModel.getSpacing()));
		fovBox.setText(formatter.format(batchModel.getFov()/DEFAULT_FOV_VAL));
	}
	
	private void postVc() 
	{
		//Add Vc to viewport
		T3DViewport targetPort = batchModel.getTargetPort();

		if (targetPort != null) 
		{
			// A new controller is created for each call. Index 0 puts it first among the
			// component's children, which Swing paints on top of the others.
			rectPrismVc = new ObliqueBatchVc(batchModel);
			targetPort.getT3DComponent().add(rectPrismVc,0);
			targetPort.updateUI();
			targetPort.repaint();
			
		}
	}
	
	private void removeVc() 
	{
		//Remove Vc from viewport
		if(rectPrismVc!= null && rectPrismVc.getParent()!= null) 
		{
			rectPrismVc.shutDown();
			Container parent = rectPrismVc.getParent();
			parent.remove(rectPrismVc);
			parent.repaint();
			rectPrismVc = null;
		}
		
	}

	/**
	 * Standalone preview frame. panelStart is never called here, so no listeners, viewport or
	 * overlay are attached.
	 */
	public static void main(String args[]) {
        // create frame
        JFrame frame = new JFrame("Test Batch Rx");
        VavObliqueBatchUI obliqueBatch = new VavObliqueBatchUI();
		frame.getContentPane().add(obliqueBatch);
        frame.setSize(400, 300);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
	}

	@Override
	public void setSeriesDescription(String desc) 
	{
		batchModel.setSeriesDescription(desc);
	}
	
	private void checkThicknessLimits(double thickness)
	{
		if(batchModel != null)
		{
			boolean enable = false;
			// The minimum comes from the target volume and the look and eye points of slice 0.
			// Math.abs makes the comparison independent of sign. For example, with a minimum of
			// 1.25, a thickness of 1.25 disables the mode controls, because the test is strictly
			// greater, while 2.5 enables them.
			double minThickness = Math.abs(J3DGeomUtils.getMinSliceThickness(batchModel.getTargetVolume(),batchModel.getSliceLookPoint(0,null),batchModel.getSliceEyePoint(0,null)));
			
			if(thickness > minThickness)
			{
				enable = true;	
			}
			else
			{
				enable = false;
			}
			
			// The box shows the model's current thickness, read again here, rather than the value
			// passed in.
			thicknessBox.setText(formatter.format(batchModel.getThickness()));
			
			modeBox.setEnabled(enable);
			modeLabel.setEnabled(enable);
		}
	}	

}
