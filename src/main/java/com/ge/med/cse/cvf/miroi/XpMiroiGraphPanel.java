/*
 * Hosts a JFreeChart ChartPanel and a legend, with a popup menu offering HIDE and Screen Save.
 * setChartPanel replaces all of the panel's contents and attaches the menu, so setLegendPanel has
 * to be called after it. HIDE fires HIDE_GRAPH, detaches the panel from the parent frame
 * visualizer and makes its annotation layer visible again. Screen Save needs both a DM session and
 * the parent visualizer. It queries the study of the visualizer's first image by its DICOM Study
 * Instance UID and Study ID, then installs a 512×512 capture of a cloned chart into the first
 * study returned.
 */
package com.ge.med.cse.cvf.miroi;

import com.ge.hc.cse.commons.formatters.PatNameFormatter;
import com.ge.med.cse.cvf.util.ScreenSaveUtil;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeriesCollection;

/******************************************************************************
 * MIROI (Multi image ROI) panel representing the graph.
 * Holds the chart panel with the plotted graph and the legend panel,
 * and offers a popup menu to hide the graph or screen save it.
 *
 * </p>
 ******************************************************************************/

public class XpMiroiGraphPanel extends JPanel implements ActionListener 
{
  
    private static final long serialVersionUID = -9000130062372942996L;
    /**
     * Property changed to hide the MIROI Graph Panel when close button is clicked.
     */
    public static final String HIDE_GRAPH = "hide_graph";   
    
    /**
     * The same 512 pixels serve as the on-screen preferred size and as both sides of the screen
     * capture.
     */
    public static final int SCR_SAVE_WIDTH = 512;
    
    public static final int SCR_SAVE_HEIGHT = 512;
    
    protected JFreeChart chart = null;
    /** The series collection in the plot. */
    XYSeriesCollection series = null;
    
    protected PatNameFormatter nameFormatter = new PatNameFormatter();
    
    private static final String  HIDE = "hide";
    
    private static final String SCREEN_SAVE = "screen_save";
 
    /** The session used to perform DM operations. */
    private DMSession session = null;
    
    private Logger logger = Logger.getLogger(this.getClass().getName());
    
    private JPopupMenu menu;
    
    private JMenuItem show;
    
    private JMenuItem ScrnSave;

    /** 
     * Default constructor.
     */
    public XpMiroiGraphPanel() { 
        super();  
        // The menu and items are created here, before initUI, because initUI adds them to the menu
        // and wires their listeners.
        menu = new JPopupMenu("Graph Operations");
        show = new JMenuItem("HIDE");
        ScrnSave = new JMenuItem("Screen Save");
    	initUI();
    }
    
    /**
     * Initialize the layout and the popup menu of the graph panel.
     */
    protected void initUI() {
        try {
            this.setLayout(new BorderLayout());
            menu.add(show);
            menu.add(ScrnSave);
            show.addActionListener(this);
            ScrnSave.addActionListener(this);
            // Both items route to this panel's actionPerformed, which tells them apart by these
            // commands.
            show.setActionCommand( HIDE);
            ScrnSave.setActionCommand( SCREEN_SAVE);
            logger.log(Level.FINER,"Graph Panel created sucessfully"); 
        }
        catch(Exception exp) {
        	// The transaction log name is passed as the first log parameter, and the exception
        	// message as the second.
        	TransactionLogName tln_excep = new TransactionLogName("TID=MIROI_Exception");
          	Object objArry[] = { tln_excep,exp.getMessage()};
          	logger.log(Level.SEVERE,"{0} Error in creation Graph Panel {1}",objArry);
        }
    }
    
    public void setSession(DMSession sess) {
        this.session = sess;
    }
    
    public DMSession getSession() {
        return this.session;
    }

    /**
     * Turns off mouse and domain zoom so dragging does not zoom the chart, and swaps in this
     * panel's menu for the chart's default popup. removeAll also drops any legend added earlier.
     */
    public void setChartPanel(ChartPanel cpanel) {
        chart = cpanel.getChart();
        cpanel.setMouseZoomable(false);
        cpanel.setDomainZoomable(false);
        cpanel.setPopupMenu(menu);
        cpanel.setPreferredSize(new Dimension(SCR_SAVE_WIDTH,SCR_SAVE_HEIGHT));
        this.removeAll();
        this.add(cpanel);
        this.validate();       
        
    }
    
    /**
     * Adds the legend below the chart. A later setChartPanel call removes it.
     */
    public void setLegendPanel(JPanel lpanel) {
        this.add(lpanel,BorderLayout.SOUTH);
    }

    /**
     * Looks up the study of the first image shown in the parent visualizer
     * and installs a screen capture of the current chart into it.
     */  
    @SuppressWarnings("deprecation")
	protected void screenSaveGraph() {
        DMImage imgs = null;
        DMObject[] dmo = null;
        try {
        	
        	// With no session the method does nothing. A missing parent visualizer or first image
        	// raises an exception that the catch below logs.
        	if(session == null) return;
             XpMedicalDmImage firstimg = (XpMedicalDmImage)parentComp.getImageAt(0);
             imgs = firstimg.getDMImage();
             String examid = (String)imgs.getValue(new DMTag(0x0020,0x0010));
             String examuid = (String)imgs.getValue(new DMTag(0x0020,0x000D));
            
             // Builds the study query text. For example, a Study Instance UID of "1.2.3 " and a
             // Study ID of "42" give "(0x0020, 0x000D) = 1.2.3 AND (0x0020, 0x0010) = 42".
             StringBuffer buffer = new StringBuffer(); 
             if(examuid != null) {
            	 buffer.append("(0x0020, 0x000D) = ");
            	 buffer.append(examuid.trim());
             }
             if(examid != null && examid.trim().length() > 0) {
            	 buffer.append(" AND (0x0020, 0x0010) = ");
            	 buffer.append(examid.trim());
             }
             // When neither tag has a value, the query text is empty and no lookup is made.
             if(buffer.toString().trim().length() == 0) return;
            
             logger.log(Level.INFO,"MIROI_Query: Query fired for the DMObject is ",buffer);
             dmo = session.getRelated ("study", new DMQuery(buffer.toString().trim()) ); 
        }
        catch(Exception exp) {
        	logger.log(Level.SEVERE,"MIROI_Exception: Error in getting the DMSession {0}",exp.getMessage());
            exp.printStackTrace(System.err);
            return ;
        }

        // Only the first related study receives the capture.
        if(dmo != null && dmo.length > 0) {
            
             try {
            	    if(chart != null) {
            	    	JFreeChart clonechart = null;
            	    	try {
            	    		// The chart is cloned and given an explicit size so the capture
            	    		// renders at 512×512 off-screen, without resizing the chart on
            	    		// display.
            	    		clonechart = (JFreeChart)chart.clone();
            	    		JComponent comp = new ChartPanel(clonechart);
            	    		comp.setSize(new Dimension(SCR_SAVE_WIDTH,SCR_SAVE_WIDTH));
            	    	
            	    		session.install(ScreenSaveUtil.getScreenCapture(dmo[0],comp,SCR_SAVE_WIDTH,SCR_SAVE_WIDTH,null)) ;
            	    	} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
                     }
                   
             }catch(IOException exp) {
                	logger.log(Level.SEVERE,"MIROI_Exception: Error in installing the screen save to DB {0}",exp.getMessage());
                	exp.printStackTrace(System.err);
                
             }              
        }
    }
    
    /**
     * Event handling method
     */
    public void actionPerformed(ActionEvent e) {
        // Each command string is checked for null before it is compared, and unknown commands are
        // ignored.
        String strActionCmd = e.getActionCommand();
        if(strActionCmd != null && strActionCmd.equalsIgnoreCase( HIDE)) {
        	// The property change fires before the panel is removed, so listeners see it while the
        	// panel is still attached.
        	firePropertyChange( HIDE_GRAPH, false, true);
        	if(parentComp != null) {
        		
            	// After removal, the visualizer's annotation layer is made visible if it was
            	// hidden.
            	parentComp.getContentPane().remove(this);
            	
            	if(!parentComp.getMedicalImageVc().getAnnotationVc().isVisible())
                	parentComp.getMedicalImageVc().getAnnotationVc().setVisible(true);
            }
            
        }else
        	if(strActionCmd != null && strActionCmd.equalsIgnoreCase(SCREEN_SAVE)) {
            screenSaveGraph();
        }
    } 
    
    protected XpFrameVisualizer parentComp = null;
    /**
     * Stores the visualizer that HIDE detaches from and that Screen Save reads the first image
     * from. Both paths need it set first.
     */
    public void setFrameVisualizerParent(XpFrameVisualizer parent) {
    	parentComp = null;
    	parentComp =  parent;
    }
}
