/*
 * Lists batch jobs as table rows, each with a description, a progress cell and an Abort button.
 * Below the table sit a checkbox and a Close button; the checkbox shows or hides a progress
 * overlay on a 3D viewport. addBatchJob appends each job to batchJobs and, through
 * MyTableModel.setValueAt, to the model's job vector and description list, so all three share row
 * indices. Each job gets two monitors bound to its row. BatchMonitor drives the shared progress
 * bar renderer, and ImageProgressMonitor places itself as the overlay on the job's target port or
 * on the screen's first port. The port and progressVc fields hold the most recent overlay, and the
 * checkbox toggles that one.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.j3d.vav.VavBatchJob;
import com.ge.med.cse.cvf.j3d.vav.ui.VavImageProgressVc;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The batch progress panel
 *
 */
public class VavBatchProgressPanel extends JPanel {
	private JTable table = null;
	private MyTableModel tbModel = new MyTableModel();
	private List<VavBatchJob> batchJobs = new ArrayList<VavBatchJob>();
	/**
	 * The box starts checked, so a new job's overlay is added to the port by default.
	 */
	private JCheckBox prvport = new JCheckBox("PreviewPort",true);
	private JButton closeBut = new JButton("Close");
	
	/**
	 * Overlay of the job that began most recently; it is set in ImageProgressMonitor.taskBegin and
	 * cleared in taskDone.
	 */
	private VavImageProgressVc progressVc = null;
	/**
	 * Port that holds that overlay; it is kept after a job ends and reused when a later job finds
	 * no T3DViewport.
	 */
	private T3DViewport port = null;
	private XPscreen screen_ = null;
	/**
	 * Constructor
	 */
	public VavBatchProgressPanel() {
		initUI();
	}

	private void initUI() {
		closeBut.setName(VavBatchProgressPanel.class.getName()+"_closeButton");
		setLayout(new BorderLayout());
		setBackground(null);
		setBorder(new EmptyBorder(5,5,5,5));
		table =new JTable(tbModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Column 1 uses ProgressRender. Column 2 uses one Buttonrender instance as renderer and a
		// separate one as editor, so clicks land on the editor's button.
		table.getColumnModel().getColumn(1).setCellRenderer(new ProgressRender());
		table.getColumnModel().getColumn(2).setCellRenderer(new Buttonrender());
		table.getColumnModel().getColumn(2).setCellEditor(new Buttonrender());
		table.setRowHeight(27);
		table.getColumnModel().getColumn(2).setPreferredWidth(20);
		table.setIntercellSpacing(new Dimension(2,2));
		table.setBackground(null);
		table.setPreferredScrollableViewportSize(new Dimension(400,260));
		table.setBorder(new EmptyBorder(0, 0, 0, 0)); 

		prvport.setFocusable(false);
		prvport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing while no overlay is current, for example before any job begins or
				// after taskDone clears progressVc.
				if(port!=null&&progressVc!=null){
					if(prvport.isSelected())
					{
						// Removing before adding keeps the overlay on the port exactly once when
						// the box is checked again.
						port.getT3DComponent().remove(progressVc);
						port.getT3DComponent().add(progressVc);
						port.getT3DComponent().invalidate();
						port.getT3DComponent().repaint();
					}else{
						port.getT3DComponent().remove(progressVc);
						port.getT3DComponent().invalidate();
						port.getT3DComponent().repaint();
					}
				}
			}
		});	

		closeBut.setFocusable(false);
		closeBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((MyTableModel)table.getModel()).getDataVector().removeAllElements();
				// the jobs and descriptions go with the rows, so the next job is row 0 again
				batchJobs.clear();
				tbModel.modelSerDc.clear();
				// Listeners of the "close_panel" property receive "ProgressPanel" as the new
				// value; this handler does not remove the panel itself.
				firePropertyChange("close_panel", null, "ProgressPanel");
			}
		});

		JScrollPane pane = new JScrollPane(table);
		JPanel panel1 =new JPanel();
		panel1.setBackground(null);
		panel1.setLayout(new BorderLayout());
		panel1.add(pane, BorderLayout.CENTER);
		JPanel panel2 = new JPanel();
		panel2.setBackground(null);
		panel2.setLayout(new GridBagLayout());
		panel2.setBackground(UIManager.getColor("P8"));
		panel2.add(prvport,new GridBagConstraints(0,0,1,1,0.0,0.0,
				GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(10,0,20,10),0,0));
		panel2.add(closeBut,new GridBagConstraints(1,0,1,1,0.0,0.0,
				GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(10,0,20,10),0,0));


		JPanel panel3 =new JPanel();
		panel3.setBackground(null);
		panel3.setLayout(new BorderLayout());
		panel3.add(panel1, BorderLayout.CENTER);
		panel3.add(panel2, BorderLayout.SOUTH);
		panel3.setOpaque(true);
		add(panel3, BorderLayout.NORTH);
	}

	public void setScreen(XPscreen screen)
	{
		// ImageProgressMonitor needs this screen when a job has no target port, so setScreen must
		// run before such a job begins.
		this.screen_=screen;
		String appId = (String) screen_.getClientProperty("APP_IDENTIFIER");
		ContextProvider.getApplicationContext(appId).getApplication();
	}
	/**
	 * Adds the job as the next row, with its status and port monitors on it; called before the
	 * job begins, so the monitors see its taskBegin.
	 */
	public void addBatchJob(VavBatchJob job)
	{
		// The index is taken before the add, so the first job is row 0 and the second is row 1;
		// both monitors keep that row for their lifetime.
		int index = batchJobs.size();
		batchJobs.add(job);
		tbModel.setValueAt(job, index, 0);
		job.addTaskMonitor(new BatchMonitor(index));
		job.addTaskMonitor(new ImageProgressMonitor(index));
	}

	/**
	 * Rows come only from setValueAt; data holds the jobs, and modelSerDc holds their descriptions
	 * at the same indices.
	 */
	private class MyTableModel extends AbstractTableModel {
		private String[] columnNames = {"Description", "Status", "Abort" };
		private Class[] columnClasses ={String.class, JProgressBar.class, String.class};
		Vector data = new Vector();
		public String getColumnName(int column) { return columnNames[column];};
		public int getColumnCount() { return columnNames.length;};
		public int getRowCount(){ return data.size(); };
		
		// series descriptions captured when the jobs were added
		private ArrayList<String> modelSerDc = new ArrayList<String>();

		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				VavBatchJob data1 = (VavBatchJob)data.get(rowIndex);			
				// Shows the description captured at insertion, not a fresh read from the job's
				// model.
				return modelSerDc.get(rowIndex);
			case 1:
				data1 = (VavBatchJob)data.get(rowIndex);			
				// Status precedence: a complete job gives "Done", then an aborted one gives
				// "Aborted"; otherwise the cell gets the Integer frame count, which ProgressRender
				// draws as a bar.
				return data1.isComplete()?"Done":data1.isAborted()?"Aborted": data1.getNumFramesProcessed();
			case 2: 
				data1 = (VavBatchJob)data.get(rowIndex);
				// True keeps the Abort button enabled; the value turns false once the job
				// completes or aborts.
				return (data1.isComplete()||data1.isAborted())?new Boolean(false):new Boolean(true);
			}
			return null;
		}

		public Class<?> getColumnClass(int columnIndex) {
			return columnClasses[columnIndex];
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Anything but a job is rejected. That includes the "Abort" String the editor hands
			// back when editing stops, so no row is added then.
			if (value == null ||!(value instanceof VavBatchJob)||(rowIndex==-1)) return;
			// Inserts at rowIndex; addBatchJob passes the current row count, so each insert
			// appends.
			data.add(rowIndex, value);
			modelSerDc.add(rowIndex, ((VavBatchJob)value).getModel().getSeriesDescription());
			this.fireTableRowsInserted(rowIndex, rowIndex);
		}

		public boolean isCellEditable(int rowIndex,int columnIndex) {
			// Only the Abort column is editable, which lets clicks reach the Buttonrender editor.
			if (columnIndex == 2) {
				return true;
			} 
			return false;
		}

		public Vector getDataVector(){
			return data;
		}
	}

	private class ProgressRender implements TableCellRenderer {
		/**
		 * One bar serves every row, so its maximum and value are whatever the last taskBegin and
		 * render call set.
		 */
		private JProgressBar bar = new JProgressBar();
		public ProgressRender() {
			// A maximum of 0 means no total is known yet, which turns off the "Done" shortcut
			// below.
			bar.setMaximum(0);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// A null value returns the bar unchanged.
			if (value != null) {
				// Strings such as "Done" or "Aborted" are shown as a centred label.
				if (!(value instanceof Integer))
					return new JLabel((String) value, JLabel.CENTER);
				else{
					// Example: after taskBegin with totalWork 40, a value of 40 shows "Done". A
					// value of 12 instead sets the bar to 12, which paints as 30%.
					if (bar.getMaximum() > 0&&((Integer)value).intValue()==bar.getMaximum())
						return new JLabel("Done", JLabel.CENTER);
					else {
						bar.setValue(((Integer) value).intValue());
						bar.setStringPainted(true);
					}
				}
			}
			return bar;
		}
	}


	private class Buttonrender extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
		private JButton button;
		private int rowIndex = -1;
		private int colIndex = -1;
		public Buttonrender() {
			button = new JButton("Abort");
			button.setActionCommand("EDIT");
			button.setFocusable(false);
			button.addActionListener(this);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// A non-Boolean value leaves the button's enabled state as the previous render left
			// it.
			if (value != null && value instanceof Boolean) {
				button.setEnabled(((Boolean) value).booleanValue());
			}
			return button;
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column){
			// Remembers the clicked row so that actionPerformed can find the matching job in
			// batchJobs.
			rowIndex = row;
			colIndex = column;
			return button;
		}

		public Object getCellEditorValue() {
			return button.getText();
		}

		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("EDIT")) {
				int resp = JOptionPane.showConfirmDialog(VavBatchProgressPanel.this,"Do u want t abort the job?","Abort Confirm",JOptionPane.OK_CANCEL_OPTION);
				// 0 is JOptionPane.OK_OPTION; choosing Cancel or closing the dialog leaves the job
				// running.
				if(resp==0&&(rowIndex!=-1)) {
					batchJobs.get(rowIndex).abortJob();	
				} 
			} 
			// Editing ends whether or not the job was aborted, so the cell goes back to the
			// renderer.
			this.fireEditingStopped();
		}
	}

	/**
	 * monitor for job progress
	 *
	 */
	private class BatchMonitor implements TaskMonitor
	{
		int index =0;
		public BatchMonitor(int index)
		{
			this.index=index;
		}
		public void taskBegin(String taskName, int totalWork)
		{
			// A null value makes ProgressRender return its shared bar untouched, so the maximum
			// can be set before any progress arrives.
			JProgressBar comp = (JProgressBar)table.getColumnModel().getColumn(1).getCellRenderer().getTableCellRendererComponent(table, null, false, false, index, 1);
			comp.setMaximum(totalWork);
		}
		public void taskDone(String taskName)
		{
			System.err.println("<<<<<<<task is done>>>>>>>>>>>");
		}
		public void taskFailed(String taskName, String reason, Exception e)
		{
			System.err.println("<<<<<<<task is failed>>>>>>>>>>>");
		}
		public void taskProgress(String taskName, int units)
		{
			TableCellRenderer cellRender=table.getCellRenderer(index, 1);
			// Rendering with the unit count updates the shared bar's value; the repaint then
			// redraws every row from getValueAt.
			cellRender.getTableCellRendererComponent(table, new Integer(units), false, false, index, 1);
			table.repaint();
		}
	}

	/**
	 * monitor the image process on the port.
	 *
	 */
	private class ImageProgressMonitor extends VavImageProgressVc
	{
		int index =0;
		public ImageProgressMonitor(int indx)
		{
			this.index=indx;
		}
		public void taskBegin(String taskName, int totalWork)
		{
			T3DViewport comp = batchJobs.get(index).getModel().getTargetPort();
			// Marks this overlay as current so that the checkbox acts on it.
			progressVc  = this;
			if(comp!=null){
				port=comp;
				if(prvport.isSelected())
				{
					port.getT3DComponent().remove(this);
					port.getT3DComponent().add(this);
				}else{
					port.getT3DComponent().remove(this);
				}
			}else {
				// Without a target port the overlay goes to the screen's first port; if that is
				// not a T3DViewport, the previous port is reused, and with none the job runs
				// without an overlay.
				if(screen_.getPort(0)!=null&&screen_.getPort(0) instanceof T3DViewport)
				{
					port = (T3DViewport)screen_.getPort(0);
				}
				if(port!=null){
					if(prvport.isSelected())
					{
						port.getT3DComponent().remove(this);
						port.getT3DComponent().add(this);
					}else{
						port.getT3DComponent().remove(this);
					}
				}
			}
			super.taskBegin(taskName, totalWork);
		}
		public void taskDone(String taskName)
		{
			// Clears the current overlay but leaves it on the port, whereas taskFailed removes it
			// from the port.
			progressVc = null;
			super.taskDone(taskName);
		}
		public void taskFailed(String taskName, String reason, Exception e)
		{
			if(port!=null)
				port.getT3DComponent().remove(this);
			super.taskFailed(taskName, reason, e);
		}
	}

	public String getTitle()
	{
		return "BatchProgress";
	}
}
