/*
 * Shows prep delay results as a grid of threshold, peak delay, offset delay and prep delay rows,
 * with OK and Cancel below. Peak delay and threshold are set from outside through two setters and
 * shown with one decimal, and the buttons are turned into property change events named
 * "accept_delay" and "cancel" for registered listeners such as XpMiroiPanel.
 */
package com.ge.med.cse.cvf.miroi;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class XpMiroiPrepCalcPanel extends JPanel
implements ActionListener 
{
	
	private static final long serialVersionUID = -2857849233329657996L;
	/**
	 * XpMiroiPanel uses this same string as the card name for this panel.
	 */
	public final static String DISPLAY = "miroi_display";
	public final static String ACCEPT_DELAY = "accept_delay";
	public final static String CANCEL_DISPLAY = "cancel";
		
	/**
	 * One preferred size, 65 by 25, is shared by the buttons and the value fields so the columns
	 * line up.
	 */
	private Dimension prefSize = new Dimension(65,25);
	
	private JButton ok = new JButton("OK");
	private JButton cancel = new JButton("Cancel");
	private JPanel btnPanel = new JPanel(false);
	
	private JLabel thresLabl = new JLabel("Threshold :");
	private JTextField thresinput = new JTextField();
	
	private JLabel peakDelay = new JLabel("Peak Delay");
	private JLabel peakDelayDisplay = new JLabel("", JLabel.CENTER);
	private JLabel peaksec = new JLabel("secs");
	
	private JLabel offsetDelay = new JLabel("Offset Delay");
	private JTextField offsetDelayDisplay = new JTextField("", JTextField.CENTER);
	private JLabel offsetsec = new JLabel("secs");
	
	private JLabel prepDelay = new JLabel("Prep Delay");
	private JLabel prepDelayDisplay = new JLabel("", JLabel.CENTER);
	private JLabel prepsec = new JLabel("secs");
	
	public XpMiroiPrepCalcPanel() {
		// Column 0 holds labels, column 1 values and column 2 the "secs" units; rows 0 to 3 are
		// threshold, peak, offset and prep delay, and row 4 has OK in column 1 and Cancel in
		// column 2.
		setLayout(new GridBagLayout());
		
		ok.setPreferredSize(prefSize);
		cancel.setPreferredSize(prefSize);
		
		//Components below for Threshold
		add(thresLabl, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 7, 7), 0, 0));
		
		add(thresinput, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 8, 7, 5), 0, 0));
		thresinput.setPreferredSize(prefSize);
		

		//Components below for Peak Delay
		add(peakDelay, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 7, 7), 0, 0));
		
		add(peakDelayDisplay, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 8, 7, 7), 0, 0));
		
		add(peaksec, new GridBagConstraints(2, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 8, 7, 5), 0, 0));
		peakDelayDisplay.setPreferredSize(prefSize);
		

		//Components below for offset Delay
		add(offsetDelay, new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 7, 7), 0, 0));
		
		add(offsetDelayDisplay, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 8, 7, 7), 0, 0));
		
		add(offsetsec, new GridBagConstraints(2, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 8, 7, 5), 0, 0));
		offsetDelayDisplay.setPreferredSize(prefSize);
		

		//Components below for prep Delay
		add(prepDelay, new GridBagConstraints(0, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 7, 7), 0, 0));
		
		add(prepDelayDisplay, new GridBagConstraints(1, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 8, 7, 7), 0, 0));
		
		add(prepsec, new GridBagConstraints(2, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(8, 8, 7, 5), 0, 0));
		prepDelayDisplay.setPreferredSize(prefSize);
		
		add(ok, new GridBagConstraints(1, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(20, 10, 5, 7), 0, 0));
		add(cancel, new GridBagConstraints(2, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(20, 8, 5, 5), 0, 0));
		
		addListeners();
	}
	
	private void addListeners(){
		ok.addActionListener(this);
		cancel.addActionListener(this);
		
		// These action commands are what actionPerformed matches on, so they must equal the
		// constants it compares.
		ok.setActionCommand(ACCEPT_DELAY);
		cancel.setActionCommand(CANCEL_DISPLAY);
		
		thresinput.addKeyListener(new XpMiroiKeyListener());
		offsetDelayDisplay.addKeyListener(new XpMiroiKeyListener());
		
		
	}
	 
	/**
	 * Turns a button's action command into a property change of the same name; old false and new
	 * true always differ, so every click fires an event.
	 */
	@Override
	public void actionPerformed(ActionEvent e){
		
		String ACTION_CMD = e.getActionCommand();		
		if (ACTION_CMD.equalsIgnoreCase(ACCEPT_DELAY)){
			firePropertyChange(ACCEPT_DELAY, false, true);
		}
		else if (ACTION_CMD.equalsIgnoreCase(CANCEL_DISPLAY)){
			firePropertyChange(CANCEL_DISPLAY, false, true);
		}
		
		
	}
	
	/**
	 * Formats with the shared pattern, so 12.34 shows as "12.3" and 7 as "7.0". The formatter
	 * field is declared last, but field initializers run before the constructor body, so it is set
	 * before any setter can be called.
	 */
	public void setPeakDelayValue(Double d){
		this.peakDelayDisplay.setText(formatter.format(d));
	}
	
	/**
	 * The threshold goes into an editable text field, unlike the peak delay, which is a label.
	 */
	public void setThresholdValue(Double d){
		this.thresinput.setText(formatter.format(d));
	}
	
	// Shared one-decimal format for peak delay and threshold
	protected DecimalFormat formatter = new DecimalFormat("###0.0");
}
