package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;
import com.ge.med.cse.apps.cdviewer.sync.SyncSession;
import com.ge.med.cse.apps.cdviewer.treetable.PhaseTableRowObject;
import com.ge.med.cse.cvf.base.PleaseWaitDialog;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.sr.SR2HTMLReportGenerator;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.ui.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * DataSelector is used to selecting series that is  need to be loaded into media viewer.
 * Its tree is built from the configured repository (DICOMDIR by default).
 * 
 * When series selection is made, the selected series are sent to the registered
 * selection change listeners.
 */
public class DataSelector extends JPanel {

	//holds DMSession object which is used for the loading the data/images from the repository. 
	private DMSession archiveSess = null;

	//members useful to send data change and selection event.
	protected	Set 			changeListen;
	protected	DataSelectorUI	view;

	//Attributes to control archive session initialization.

	//Object used to synchronize on initialization
	private Object dmSessionInitLock  = new  Object();
	//Flag that whether DMSession is initialized or not.
	private volatile boolean isDMSessionInitialized = false;

	public static final String SERIES_TABLE = "Series";
	public static final String EXAM_TABLE = "Exam";

	public DataSelector() {
		super();
		this.setBorder(BorderFactory.createEmptyBorder());
		this.setLayout(new BorderLayout());

		//to keep track of all the objects to sending selection change event.
		this.changeListen = new HashSet();

		// Registers the "sync" session type before the background thread builds a DMSession whose
		// first argument is "sync".
		DMSession.insertSession("sync", SyncSession.class.getName());
		String typeOfRep = System.getProperty("REPOSITORY_TYPE" , "dicomdir");
		String repPAth = System.getProperty("REPOSITORY_PATH" , System.getProperty("user.dir" , "."));
		// Written back so the path resolved here, falling back to user.dir and then ".", is the
		// value later readers of REPOSITORY_PATH see.
		System.setProperty("REPOSITORY_PATH", repPAth);
		System.out.println("DataSelector.DataSelector() "+ typeOfRep + "  "+repPAth);
		final String[] args = new String[] { "sync",  typeOfRep  , repPAth };

		Thread thread = new Thread(new Runnable()
		{
			@Override 
			public void run()
			{
				try {
					// Set before the DMSession is created, so the session starts with this image
					// memory setting.
					Tap.setProperty("tap.dm.ImageMemory", "300");
					// Runs off the event thread because opening the session can block; the finally
					// block below always marks initialization done, so getArchiveSess never waits
					// forever even when construction throws and archiveSess stays null.
					archiveSess = new DMSession(args);
				} catch (Exception ex) {
					ex.printStackTrace();					
					System.err.println(Arrays.toString(ex.getStackTrace()));
					final Object[] options = {"OK"};
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							// The dialog reads the bundle field, which is initialized with the
							// instance, so it is ready by the time this runs on the event thread.
							JOptionPane.showOptionDialog(DataSelector.this.getTopLevelAncestor(),
									DataSelector.this.bundle.getString("ERROR_FAILED_TO_LOAD"), DataSelector.this.bundle.getString("MEDIA_VIEWER_TITLE"),
									JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
						}

					});
					// On failure archiveSess stays null; callers of getArchiveSess must handle a
					// null session, as addAllPatientProgressively does by returning early.
					return;
				}  finally {
					// release blocked thread, mark the operation complete.
					synchronized(dmSessionInitLock) {
						// Set and notified under the same lock that getArchiveSess waits on, so a
						// waiter cannot miss the wakeup between its flag check and its wait.
						isDMSessionInitialized = true;
						dmSessionInitLock.notifyAll();
					}
				}
			}
		});
		    thread.start();

		view = new DataSelectorUI();

		this.setPreferredSize(new Dimension(250,250));
		this.add(view);

		// Add shutdown hook to clean the temporary files generated for SR
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				try {
					SR2HTMLReportGenerator.clearSRTempFiles(new File(RedirectedStream.SR_TMP_DIR));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}));
		this.setName("MV_DATA_SELECTOR");

	}

	/**
	 * This function is used to laod the datas created into the internal database
	 */
	public void loadData(){
		view.loadData();
	}

	void setPrefferedWidthForColumn(JTable table){

		int noofCols = table.getColumnCount();
		TableColumn colForWidthSet;
		Component comp;
		TableCellRenderer renderer;
		int widthToSet;

		for(int i = noofCols-1; i>=0; i--){
			widthToSet = 0;
			colForWidthSet = table.getColumnModel().getColumn(i);
			renderer = null;
			comp = null;

			for(int row = 0; row<table.getRowCount(); row++){
				renderer = table.getCellRenderer(row, i);
				comp = renderer.getTableCellRendererComponent(table, table.getValueAt(row, i), false, false, row, i);
				Dimension dimension = comp.getPreferredSize();
				if(dimension != null)
					if(dimension.width > widthToSet)
						widthToSet = dimension.width;
			}
			// Adds 20 pixels of padding to the widest rendered cell. A table with no rows gets
			// width 20.
			colForWidthSet.setPreferredWidth(widthToSet+20);
		}

	}

	/**
	 * Allow someone to listen for when the selections have changed. Just like a selection listener
	 * this is a function of what was clicked on NOT the selected state. So if you click on a thumbnail that is already
	 * selected a change will be fired.
	 */
	public void addSelectionChangeListener(ChangeListener list){
		changeListen.add(list);

	}

	/**
	 * Remove listening for selection changes
	 * @see addSelectionChangeListener
	 */
	public void removeSelectionChangeListener(ChangeListener list){
		changeListen.remove(list);
	}

	/**
	 * Fire the change listeners. From within this we create the change events passing the selected
	 * DMObjects as the Change Events getSource() method.
	 * @see addSelectionChangeListener
	 * @param selected Array of selected DMObjects
	 */
	protected synchronized void fireChange(DMObject[] selected){
		// Copies the listeners first, so a listener may add or remove listeners during the
		// callback; one listener that throws does not stop the others.
		ChangeListener[] toFire =  (ChangeListener[])changeListen.toArray(new ChangeListener[changeListen.size()]); 

		ChangeEvent event = new ChangeEvent(selected);
		for(int i=0; i<toFire.length; i++){
			try{
				toFire[i].stateChanged(event);
			} catch (Exception e){ 
				e.printStackTrace();
			}
		}
	}

	private boolean isDsTreeBuild = false;

	// Wait dialog displayed untill all patients are loaded into treeview
	static PleaseWaitDialog waitDlg = null;
	/**
	 * Model for the main Tree/selection panel. It places all the patients at the top
	 * level and fills in all the various levels below that.
	 * 
	 * It loads the patient and series information.
	 */
	class MVTreeModel extends DefaultTreeModel {

		DefaultMutableTreeNode rootNode = null;

		/**
		 * Creates a new patient model
		 * @param root
		 * @param asksAllowsChildren
		 */
		public MVTreeModel(TreeNode root, boolean asksAllowsChildren) {
			super(root, asksAllowsChildren);
			rootNode = (DefaultMutableTreeNode)root;
			//Add empty node to the root of the tree so that it is expanadable to show the patient nodes.
			rootNode.add(new DefaultMutableTreeNode());
			this.nodeStructureChanged(rootNode);
		}

		/**
		 * Tries to load children progressively into the top level of the model
		 */
		public void addAllPatientProgressively() {

			// Shows the wait dialog only if the "licenseagreed" property fires before tree
			// building has finished.
			DataSelector.this.getTopLevelAncestor().addPropertyChangeListener("licenseagreed", new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent evt) {
					//to show a wait dialog only if there is any delay in building tree.
					if (! isDsTreeBuild) {
						waitDlg  = new PleaseWaitDialog((JFrame)DataSelector.this.getTopLevelAncestor());
						waitDlg.setVisible(true);
					}
				}
			});
			Thread thread = new Thread(new Runnable()
			{
				@Override 
				public void run()
				{
					// Blocks this worker thread, not the event thread, until the session thread
					// has finished.
					DMSession archiveSess = getArchiveSess();
					if (archiveSess == null)
						return;
					final DMObject[] patDMO = archiveSess.getRelated("patient");
					
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run() {
							//Removes the empty node added
							rootNode.removeAllChildren();
						}
					});

					// Nodes are built on this worker thread, but every change to a node already
					// attached to the tree model is posted to the event thread. Exam nodes are
					// added to patNode directly because, at that point, patNode may not yet be in
					// the tree.
					for(int i= 0,size=patDMO.length;i<size;i++){
						
						
						try {
							final DefaultMutableTreeNode patNode = getNode("patient",patDMO[i]);
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run() {
									// Add the patient to the root
									rootNode.add(patNode);
								}
							});
							DMObject[] dmoAllExam = patDMO[i].getRelated("study");
							// Exams and series are sorted before insertion. If
							// mv.dataSelector.sort is true, MvTreeNode.insert re-sorts children by
							// label anyway.
							CvUtils.sortExam(dmoAllExam);
							for(int j=0,examsize=dmoAllExam.length;j<examsize;j++){
								
								final DefaultMutableTreeNode examNode = getNode("study",dmoAllExam[j]);
								
								if ( null != examNode ) {
								  // The patient node may already have been attached by the task
								  // queued above, so this add can race with painting on the event
								  // thread.
								  patNode.add(examNode);
								  DMObject[] allDmoSeries = dmoAllExam[j].getRelated("series");
								  CvUtils.sortSeries(allDmoSeries);
								  int seriessize = allDmoSeries.length;
								  for(int k=0;k<seriessize;k++) {									  
									  DMObject dmobj = allDmoSeries[k];
									  final DefaultMutableTreeNode series = getNode("series", dmobj);
									  SwingUtilities.invokeLater(new Runnable()
									  {
										  @Override
										  public void run() {
											  examNode.add(series);
										  }
									  });
								  }
								}
							}
							// Queued after the series adds of this patient, so the
							// structure-change event reflects the complete patient.
							SwingUtilities.invokeLater(new Runnable()
							{
							    @Override
							    public void run() {
							    	//Fires the change of the tree after each patient is added
						    		MVTreeModel.this.nodeStructureChanged(rootNode);
							    }
							});
						} catch(Exception e) {
							e.printStackTrace();
						}
									
					}
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run() {
							DataSelector.this.getTopLevelAncestor().firePropertyChange("treebuild", 0L, 1L);
							// Set on the event thread, where the licence listeners read it: a licence
							// agreed before this point showed the wait dialog, and auto-loading is
							// triggered here; agreed after it, checkAutoLoad does it.
							isDsTreeBuild = true;
							if( waitDlg != null ) {
								waitDlg.setVisible(false);
								waitDlg.dispose();
								view.autoLoad();
							}
						}
					} );
				}
			});
			thread.start();
		}
		
		/**
		 * Builds the tree node for the given level
		 * @param level
		 * @param dmo
		 */
		private DefaultMutableTreeNode getNode(String level, DMObject dmo) {

			if (level.equals("patient")) {
			    String desc = (String)dmo.getValue(0x0010, 0x0010);
				//Spaces added to replace the characters ^,^^ if there are any
				if (desc != null)
					desc = desc.replaceAll("[*[\\^][\\,]*]"," ").trim();
				// != compares references, so only the interned literal "" is treated as empty
				// here; the same holds for the other != "" checks.
				return  new MvTreeNode("patient", (desc!=null && desc != "")?desc:"NO_PATIENT_DESCRIPTION", dmo);
				
			} else if (level.equals("study")) {
				
				String id = (String)dmo.getValue(0x0020, 0x0010);
				String studyDate = (String)dmo.getValue(0x0008, 0x0020);
				
				// Only an 8-character YYYYMMDD value is reformatted. For example, "20240115" gives
				// year 2024, month index 0 (Calendar months start at 0) and day 15. Other values
				// are shown as stored.
				if (studyDate!=null && studyDate!="" && studyDate.length()==8) {
					Calendar cal = Calendar.getInstance();
					// extract data from string
					cal.set(Integer.parseInt(studyDate.substring(0,4)),
							Integer.parseInt(studyDate.substring(4,6))-1,
							Integer.parseInt(studyDate.substring(6,studyDate.length())));
					Date stDate = cal.getTime();
					//convert Date object to locale specific medium format String
					studyDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(stDate);
				}
				
				String desc = (String)dmo.getValue(0x0008, 0x1030);
				//prevent the text from breaking when appending multiple values
				String nodeName ="";
				boolean brktOpen = false;
				
				if(id != null && id!= ""){
					nodeName = id;
				}
				if(studyDate!=null && studyDate != ""){
					// Label shape: "id (date, desc) ". The bracket opens at the first of date or
					// desc and is closed once at the end.
					nodeName = nodeName + " (" + studyDate ;
					brktOpen = true;
				}
				if(desc !=null && desc!=""){
					nodeName =  nodeName + (brktOpen?"":" (") + (brktOpen?", ":"")+desc;
				}
				// Also closes the bracket when only desc opened it, since brktOpen stays false in
				// that case.
				if(brktOpen || nodeName.contains(" ("))
					nodeName = nodeName + ") ";
						
				return new MvTreeNode("study", nodeName, dmo);
				
			} else if (level.equals("series")) {
				
				// Gated PET series are split into one child per phase below, when there is more
				// than one phase.
				boolean isPTGatedSeries = CvImageFusionUtils.isPETSeries(dmo) && CvImageFusionUtils.isPETSeriesTypeGATED(dmo);
				boolean isGSPSSeries = MVUtils.isPRSeries(dmo);
				boolean isSRSeries = MVUtils.isSR(dmo);
				MvTreeNode serNode=null;
					try{
						String desc = (String)dmo.getValue(0x0008, 0x103E);
						String serNumber = (String)dmo.getValue(0x0020, 0x0011);
						serNumber = isGSPSSeries ? "Se: "+serNumber : serNumber;
						String modality = (String)dmo.getValue(0x0008, 0x0060);						
						String serNodeName ="";
						boolean brktOpen = false;
						DMObject[] mgDMOs = null;
						DMComposite[] imageComs = null;
						int numFrames = 0;

						if(serNumber != null && serNumber != ""){
							serNodeName = serNumber;
						}
						if(modality != null && modality != ""){
							// The count in the label is the number of related images. For example,
							// "3 (120, CT, desc) ".
							serNodeName = serNodeName + " (" + dmo.getRelated("image").length + ", " + modality ;
							brktOpen = true;
							if (modality.equalsIgnoreCase("MG")) {
								String serDesc = DicomUtils.getSeriesTypeVal((String)dmo.getValue(0x0008, 0x0016), (String)dmo.getValue(0x0008, 0x0008));
								if (serDesc != null)
									desc = serDesc;
								mgDMOs = dmo.getRelated("image");
								// Assumes at least one image with at least one composite; an empty
								// array throws and is caught by the outer handler, which leaves
								// serNode null.
								imageComs = mgDMOs!=null?mgDMOs[0].getComposites():null;
								numFrames = imageComs!=null?CvDSAImageUtils.getNumFrames(imageComs[0]):1;
							}
						}
						if(desc!=null && desc != ""){
							serNodeName = serNodeName + (brktOpen?"":" (") + (brktOpen?", ":"") + desc;
						}
						if(brktOpen || serNodeName.contains(" ("))
							serNodeName = serNodeName + ") ";
						
						if(isPTGatedSeries){
							DMObject[][] imgs = CvImageFusionUtils.sortPETseries(dmo);
							if(imgs.length>1){
								// The parent node carries the first phase, so loading the parent
								// loads phase 0.
								serNode = new MvTreeNode("series",serNodeName,new PhaseTableRowObject(imgs[0],dmo));
								for(int i=0;i<imgs.length;i++){
									PhaseTableRowObject phaseObj = new PhaseTableRowObject(imgs[i],dmo);
									try{
										MvTreeNode gSerNode = new MvTreeNode("series", phaseObj.getSeriesDescription(), phaseObj);
										serNode.add(gSerNode);
										// Leaf children cannot take further children; a parent is
										// switched to allowing children before each add.
										gSerNode.setAllowsChildren(false);
									}catch(Exception e){e.printStackTrace();}
								}
							}
							else{
								serNode = new MvTreeNode("series",serNodeName,dmo);
								serNode.setAllowsChildren(false);
							}
							
						}else{
							serNode = new MvTreeNode("series",serNodeName,dmo);
							serNode.setAllowsChildren(false);
						}
						if(isGSPSSeries){
							DMObject [] gspsObjs = dmo.getRelated("image");
							for(int i=0;i<gspsObjs.length;i++){
								try{
									String gspsNodeName = i+1+"";
									// toString is called before the null check, so a missing label
									// throws and only this child node is skipped.
									String gspsLabel = gspsObjs[i].getValue(0x0070, 0x0080).toString();
									if(gspsLabel != null && gspsLabel != ""){
											gspsNodeName = gspsNodeName + " (" + gspsLabel + ") ";
									}
									MvTreeNode gspsNode = new MvTreeNode("series", gspsNodeName, gspsObjs[i]);
									serNode.setAllowsChildren(true);
									serNode.add(gspsNode);
									gspsNode.setAllowsChildren(false);
								}catch(Exception e){e.printStackTrace();}
							}
							
						}
						else if (isSRSeries) {
							DMObject [] srObjs = dmo.getRelated("image");
							if (srObjs.length > 1) {
								for(int i=0;i<srObjs.length;i++){
									try{
										String nodeName = i+1+"";
										String srLabel = "SR DOCUMENT "+(i+1);
										nodeName = nodeName + " (" + srLabel + ") ";
										MvTreeNode srNode = new MvTreeNode("series", nodeName, srObjs[i]);
										serNode.setAllowsChildren(true);
										serNode.add(srNode);
										srNode.setAllowsChildren(false);
									}catch(Exception e){e.printStackTrace();}
								}
							}
						}
                        else if ("MG".equalsIgnoreCase(modality) && numFrames > 1) {
                        	MvTreeNode mgNode = null;
                        	if(mgDMOs!=null){
                        		DatasetLoaderUtils.sortImagesWithImageNumber(mgDMOs);
                                for(int i=0; i<mgDMOs.length;i++){
                                	imageComs = mgDMOs[i].getComposites();
                                	numFrames = imageComs!=null?CvDSAImageUtils.getNumFrames(imageComs[0]):1;
                                	if(numFrames>1){
                                		try{
                                			
                                			String mgNodeName = mgDMOs[i].getValue(0x0020, 0x0013)+"";
    										String mgLabel = numFrames+", "+"DBT";
    										if(mgLabel != null && mgLabel != ""){
    												mgNodeName = mgNodeName + " (" + mgLabel + ") ";
    										}
    										mgNode = new MvTreeNode("series", mgNodeName, mgDMOs[i]);
    										serNode.setAllowsChildren(true);
    										serNode.add(mgNode);
    										mgNode.setAllowsChildren(false);
    									}catch(Exception e){e.printStackTrace();}
                                	}
                                }
                        	}
						}
					}catch(Exception e){e.printStackTrace();}
					// Null when building the series node failed early; the caller then adds a null
					// child on the event thread.
					return serNode;
			}
			return null;
	    }
	}

	class DataSelectorUI	extends TitlePanel {
		JTree mvTree = null;
		JButton load = null;

		public DataSelectorUI(){
			LookAndFeelUtil.apply_LnF_CSS_onComp(this, "panel.css.class");
			this.setTitle(MVAppConstants.I18N.DATA_SELECTOR_NAME);
		}

		void loadData() {
			this.setLayout(new BorderLayout());

			MvTreeNode rootPesiNode = new MvTreeNode("", "",null);
			MVTreeModel model = new MVTreeModel(rootPesiNode, true);
			mvTree = new JTree(model);
			mvTree.setName("MV_DATA_SELECTOR_TREE");
			try {				

				LookAndFeelUtil.set_LnF_UI_onTree(mvTree, "mediaviewer.treeui");
				Class classobj = LookAndFeelFactory.getClass("mediaviewer.treecellrenderer");
				if (classobj != null) {
					DefaultTreeCellRenderer treecellrendere = (DefaultTreeCellRenderer) classobj.newInstance();
					Font defaultFont = treecellrendere.getFont();
					treecellrendere.setFont(defaultFont.deriveFont(defaultFont.getSize2D()*1.15f));
					treecellrendere.setVerticalAlignment(DefaultTreeCellRenderer.TOP);
					treecellrendere.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 0));
					mvTree.setCellRenderer(treecellrendere);
				}

			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			}

			BasicTreeUI treeUI = (BasicTreeUI)mvTree.getUI();
			//removes open and close icons from the tree nodes
			treeUI.setCollapsedIcon(null);
			treeUI.setExpandedIcon(null);
			mvTree.setRootVisible(false);
			//adds all patient to the tree in progressive order as they become available
			model.addAllPatientProgressively();
			ToolTipManager.sharedInstance().registerComponent(mvTree);
			
			mvTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			mvTree.addMouseListener(new MouseAdapter(){

				@Override
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()==2){
						MvTreeNode node = (MvTreeNode)mvTree.getLastSelectedPathComponent();

						/* if nothing is selected */
						if (node == null) return;
						// A double click loads only the last selected node, and only if it is a
						// series that has a data object.
						if(node.getNodeType().equals("series") && node.getDmObject()!=null){
							DMObject [] ser = {node.getDmObject()	};
							fireChange(ser);
						}
					}
				}

			});
			mvTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

				@Override
				public void valueChanged(TreeSelectionEvent e) {

					boolean enable = false;
					TreePath[] paths = ((TreeSelectionModel)e.getSource()).getSelectionPaths();

					if (paths == null || paths.length == 0) return;

					int selNodeCnt = paths.length;

					for (int i=0; i< selNodeCnt; i++)
					{
						MvTreeNode node = (MvTreeNode)paths[i].getLastPathComponent();
						// Any non-series node in the selection disables Load, even when other
						// selected nodes are series.
						if(node.getNodeType().equals("series") && node.getDmObject()!=null)
							enable = true;
						else{
							enable = false;
							break;
						}
					}
					//load button is enabled only when every selected node is a loadable series
					load.setEnabled(enable);
				}				
			});
				

			JScrollPane scroll1 = new JScrollPane(mvTree);
			this.add(scroll1, BorderLayout.CENTER);
			load = new JButton(new LoadButton());
			this.add(load, BorderLayout.SOUTH);
			JPanel borderpanel = new JPanel();
			// Moving load into borderpanel removes it from this panel; borderpanel then replaces
			// it in the SOUTH slot.
			borderpanel.add(load);
			LookAndFeelUtil.apply_LnF_CSS_onComp(borderpanel, "MediaViewer.component.css.class");
			this.add(borderpanel, BorderLayout.SOUTH);
			load.setName("LoadBtn");
			LookAndFeelUtil.apply_LnF_CSS_onComp(load, "primary.button.css.class");
			load.setEnabled(false);
			load.setName("MV_DATA_SELECTOR_LOAD_BUTTON");
		}

		/*
		 * helper class to display load button and respective implementation
		 */

		class LoadButton extends AbstractAction{

			LoadButton() {
				super(CvUtils.getResourceBundle().getString("DATASELECTOR_LOAD_BUTTON"));
			}

			public void actionPerformed(ActionEvent e) {

				//Only up to 2 selected nodes are processed
				
				TreePath[] paths =  mvTree.getSelectionPaths();
                if(paths==null)
                    return;
                                
				int selNodeCnt = 1; //Load the first selected node.
				// At most the first two selected paths are considered, and of those only series
				// nodes with data objects are sent.
				if ( paths.length >= 2 ) {
				  selNodeCnt = 2; //Multiple selection. Load the max 2 paths 
				}
				List<DMObject> vec = new ArrayList<DMObject>();
				for (int i=0; i< selNodeCnt; i++)
				{
					
					MvTreeNode node = (MvTreeNode)paths[i].getLastPathComponent();					
					if(node.getNodeType().equals("series") && node.getDmObject()!=null)
					  vec.add(node.getDmObject());
				}
				
				DMObject [] ser = new DMObject[vec.size()];
				vec.toArray(ser);

				if(vec.size()>0)
					fireChange(ser);
			}
		}

		public void autoLoad() {
			if (! isDsTreeBuild)
				return;
			// Runs only for exactly one visible patient. It then expands that patient and its
			// first exam, so the series rows begin at row 2.
			if( mvTree != null && mvTree.getRowCount()==1) {
				mvTree.expandRow(0);
				TreePath  prow = mvTree.getPathForRow(0);
				if ((prow != null) && (prow.getLastPathComponent() != null) && !(prow.getLastPathComponent() instanceof MvTreeNode))
					return;
				MvTreeNode patNode = prow!=null?(MvTreeNode)prow.getLastPathComponent():null;
				if(patNode!=null && patNode.getChildCount()==1){
					mvTree.expandRow(1);
					TreePath pathrow = mvTree.getPathForRow(1);
					MvTreeNode examNode = pathrow!=null?(MvTreeNode)pathrow.getLastPathComponent():null;
					int seriesNodeCnt = 0;
					if ( null != examNode ) {
					  seriesNodeCnt  = examNode.getChildCount();
					}
					if( seriesNodeCnt == 0)
					     return;
					
					boolean autoLoad = false;
					if(seriesNodeCnt==1) {
						mvTree.setSelectionRow(2);
						autoLoad = true;
					}
					else if(seriesNodeCnt==2) {
						DMObject ser0 = ((MvTreeNode)examNode.getChildAt(0)).getDmObject();
						DMObject ser1 = ((MvTreeNode)examNode.getChildAt(1)).getDmObject();
						String modality1 = (String)ser0.getValue(new DMTag(0x0008, 0x0060));
						String modality2 = (String)ser1.getValue(new DMTag(0x0008, 0x0060));
						// Two series auto-load only as a CT plus PT pair, with neither being a
						// scout image.
						if (!MVUtils.isScoutImage(ser0) && !MVUtils.isScoutImage(ser1) && ((modality1.equalsIgnoreCase("ct") && modality2.equalsIgnoreCase("pt")) || (modality1.equalsIgnoreCase("pt") && modality2.equalsIgnoreCase("ct")))){
							mvTree.setSelectionRows(new int[]{2,3});
							autoLoad = true;
						}
					}
					else if (seriesNodeCnt==3){
						// Rows start at 2 and match the exam's child order. A later CT or PT
						// overwrites an earlier one, so the last of each is chosen.
						int curRow = 2;
						int ctindeex=-1, ptindex=-1;
						boolean isCt = false, isPt = false;
						int rowsToSelect[] = {-1,-1};
						for(int i=0; i<seriesNodeCnt; i++) {
							DMObject ser = ((MvTreeNode)examNode.getChildAt(i)).getDmObject();
							String mod = (String)ser.getValue(new DMTag(0x0008, 0x0060));
							if(!MVUtils.isScoutImage(ser)){
								if("CT".equalsIgnoreCase(mod)){
									ctindeex=curRow;
									isCt = true;
								}
								else if("PT".equalsIgnoreCase(mod)){
									ptindex=curRow;
									isPt = true;
								}
							}
							curRow++;
						}
						rowsToSelect[0] = ctindeex;
						rowsToSelect[1] = ptindex;
						if(isCt && isPt){
							mvTree.setSelectionRows(rowsToSelect);
							autoLoad = true;
							System.out.println("DataSelector.DataSelectorUI.autoLoad() autoload true"+rowsToSelect[0] + "   "+ rowsToSelect[1]);
						}
					}
					else {
						//not auto selected
						mvTree.setSelectionRow(1);
					}
					if(autoLoad)
						load.doClick();
				}
			}
		}

		/**
		 * Select the required node in the Tree
		 * @param model
		 * @param curNode
		 * @param level
		 * @param qry
		 */
		private void selectNode(DefaultTreeModel model, MvTreeNode curNode, String level, DMQuery qry)  
		{
			// Get the contained child nodes
			int chldCnt = model.getChildCount(curNode);
			MvTreeNode child;

			for (int idx=0; idx < chldCnt; idx++ ) {
				child = (MvTreeNode)model.getChild(curNode, idx);

				// Stops at the first node of the requested level whose related query returns any
				// result. Nodes of other levels are searched recursively, and the search goes on
				// even after a match has returned from a deeper call.
				if ( child.getNodeType().equalsIgnoreCase(level)) {

					DMObject[] dmo = child.getDmObject().getRelated(level, qry);

					if ( dmo != null && dmo.length > 0  ) {
						TreeNode[] nodes = model.getPathToRoot(child);
						
						TreePath tpath = new TreePath(nodes);
						 
						mvTree.scrollPathToVisible(tpath); 
						mvTree.setSelectionPath(tpath);
						mvTree.repaint();
						return;
					}
				}
				else 
					selectNode(model, child, level, qry);				
			}			    				    
		}
	}
	

	public void setSelection(String level, DMQuery qry) {
		view.selectNode((DefaultTreeModel)view.mvTree.getModel(), (MvTreeNode)view.mvTree.getModel().getRoot(), level, qry);	
	}

	public void checkAutoLoad() {
		view.autoLoad();
	}

	/**
	 * Implements the MvTreeNode structure which is a DefaultMutableTreeNode, but where the type of node is specified in 
	 * the constructor. This allows for easy checking of what type of node it is.
	 *
	 * It also saves the DMObject for this node so that when there is a click it can fire the selection event.
	 */
	public class MvTreeNode extends DefaultMutableTreeNode {
		private String nodeType = null;
		private Object dmObj = null;

		public MvTreeNode(String type, String name, Object dmo) {
			super(name,true);
			this.nodeType = type;
			this.dmObj = dmo;
		}

		public String getNodeType() {
			return nodeType;
		}

		/**
		 * Return the DMObject for this node. Exists it if is a series.
		 * @return
		 */
		public DMObject getDmObject() {
			// Returns the wrapped object for phase nodes, and null for the root and any node built
			// without data.
			if (this.dmObj == null) {
			  return null;
			}
			if (this.dmObj instanceof PhaseTableRowObject) {
				return ((PhaseTableRowObject) this.dmObj).getDMObject();
			} else {
				return (DMObject) this.dmObj;
			}
		}


		@SuppressWarnings("unchecked")
		public void insert(MutableTreeNode newChild , int childIndex){
			
			super.insert(newChild, childIndex);
			// The property is read on every insert, so changing it takes effect for later inserts.
			// Sorting by label makes childIndex only a hint.
			if(CvPropertiesManager.getProperty("mv.dataSelector.sort","false").equalsIgnoreCase("true"))
				  Collections.sort( children, mvTreeNodeComprtr); 
		}

		private Comparator mvTreeNodeComprtr = new Comparator(){

			@Override
			public int compare(Object o1, Object o2) {
				return o1.toString().compareToIgnoreCase(o2.toString());
			}

		};
	}

	ResourceBundle bundle = CvUtils.getResourceBundle();
	private Capable cap = null;
	public void setCapable(XPscreen screen) {
		this.cap = screen;
	}

	/**
	 * Waits until the internal DMSession object has been initialized by the background thread and returns it.
	 * @return DMSession : object is encapsulated private archiveSess attribute.
	 */
	public DMSession getArchiveSess() {
		synchronized (dmSessionInitLock) {
			try {
				// Loops rather than waiting once, so a spurious wakeup does not return before
				// initialization finishes. If the wait is interrupted, the method returns whatever
				// archiveSess holds at that moment, which may still be null.
				while ( ! isDMSessionInitialized ) {
					dmSessionInitLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.err.println(Arrays.toString(e.getStackTrace()));
			}
		}
		return archiveSess;
	}
}
