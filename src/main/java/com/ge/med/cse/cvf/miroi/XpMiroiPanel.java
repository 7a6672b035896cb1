/*
 * Hosts the MIROI tool in a card layout that switches between a control card, where ROI and image
 * range options are chosen, and a prep-delay card shown once a graph is plotted. A "plot_graph"
 * property change runs setDataToGraph, which reads ROIs and frames from the screen's selected
 * port, builds a statistics graph object and plotter, docks the graph panel inside the port's
 * frame visualizer and shows the prep-delay card. Marker moves are copied back into the plotter
 * and shown as peak delay and threshold. "hide_graph" or "cancel" unregisters the graph object,
 * restores the port's annotations and returns to the control card, while gobject, plotter and
 * graphPort carry the current graph between these events.
 */
package com.ge.med.cse.cvf.miroi;

import com.ge.med.cse.cvf.cpanels.SubTitlePanel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;

public class XpMiroiPanel extends XPcaAutoControlPanel implements PropertyChangeListener
{
	private static final long serialVersionUID = -3097717127634653800L;
	protected XpMiroiControlPanel ctrlPanel;
	protected XpMiroiPrepCalcPanel outpanel;
	protected SubTitlePanel container;
	protected XpMiroiGraphPanel graph;
	private CardLayout crdLayout;
	private final transient Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Graph object and plotter of the last plot; they stay null until the first plot and are kept,
	 * though unregistered, after hide or cancel.
	 */
	private transient GraphObject gobject = null;
	private transient GraphPlotter plotter = null;
	/** The port the graph object follows. */
	private transient Capable graphPort = null;

	/**
	 * initChildComponents must run before initUI, because initUI adds the children it creates into
	 * the card layout.
	 */
	public XpMiroiPanel()
	{
		initChildComponents();
		initUI();
	}

	/**
	 * Registers this panel on the screen so screen property changes reach propertyChange, and
	 * hands the screen on to the control card.
	 */
	@Override
	public void setScreen(XPscreen screen)
	{
		super.setScreen(screen);
		screen.addPropertyChangeListener(this);
		ctrlPanel.setScreen(screen);
	}

	/**
	 * The card names "miroi_control" and "miroi_display" must match those shown by
	 * showControlPanel and showPrepCalcPanel. Any exception is logged at INFO and leaves the panel
	 * partly built.
	 */
	protected void initUI()
	{
		try
		{
			setName(CvUtils.getResourceBundle().getString("XP_MIROI_NAME"));
			setBackground(null);
			setLayout(new BorderLayout());
			add(container, BorderLayout.CENTER);
			crdLayout = new CardLayout();
			container.setLayout(crdLayout);
			container.add(ctrlPanel, "miroi_control");
			container.add(outpanel, "miroi_display");
			crdLayout.show(container, "miroi_control");
			container.setTitle("MIROI");
			addListeners();
			logger.log(Level.FINER, "MIROI Panel created sucessfully");
		}
		catch (Exception exp)
		{
			TransactionLogName tln_excep = new TransactionLogName("TID=MIROI_Exception");
			Object objArry[] =
			{ tln_excep, exp.getMessage() };
			logger.log(Level.INFO, "{0} SEV5 Error in creation MIROI Panel {1}", objArry);
		}
	}

	protected void initChildComponents()
	{
		try
		{
			ctrlPanel = new XpMiroiControlPanel();
			outpanel = new XpMiroiPrepCalcPanel();
			container = new SubTitlePanel();
			graph = new XpMiroiGraphPanel();
			logger.log(Level.FINER, "MIROI Panlels child components created sucessfully");
		}
		catch (Exception exp)
		{
			logger.log(Level.INFO, "MIROI_Exception: SEV5 Error in creation MIROI Panel Child componenets ", exp.getMessage());
		}
	}

	/**
	 * Both cards and this panel itself report to propertyChange, so every event they fire is
	 * handled in one place.
	 */
	protected void addListeners()
	{
		ctrlPanel.addPropertyChangeListener(this);
		outpanel.addPropertyChangeListener(this);		
		addPropertyChangeListener(this);
	}

	/**
	 * Plots mean against time for the selected port's ROIs over the chosen frames. It returns
	 * early, leaving the current card, when the port has no ROI capability or no frames are
	 * chosen, while an empty ROI list switches back to the control card instead.
	 */
	protected void setDataToGraph()
	{
		try
		{
			graph.setSession(CvUtils.getDMSystem().getLocalDB());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		ROICapable roiCapablePort = getROIPort();
		if (roiCapablePort == null)
		{
			TransactionLogName tln_excep = new TransactionLogName("TID=MIROI_Error");
			logger.log(Level.INFO, "{0} SEV5 Selected Port is not ROI Capable", tln_excep);
			return;
		}
		List rois = roiCapablePort.getRois();
		if (rois != null && rois.size() == 0)
		{
			showControlPanel();
			logger.log(Level.FINER, "Zero Rois are placed so cant plot MIROI Graph");
			return;
		}
		XpMedicalImage[] images = getImagesToPlot();
		if (images == null)
		{
			logger.log(Level.FINER, "Zero Images are loaded in port to plot MIROI Graph");
			return;
		}
		// The graph panel is docked into the port, hiding its annotations, before the graph object
		// is built.
		showAnnotation(false);
		if (rois != null)
		{
			// The graph plotted before is let go, so only the new graph object is registered.
			releaseGraphObject();
			graphPort = (Capable) getScreen().getSelectedPort();
			gobject = new XpStatisticsRoiGraphObject(graphPort);
			((XpStatisticsRoiGraphObject) gobject).setImages(images);
			((XpStatisticsRoiGraphObject) gobject).setXAxisElement(GraphConstants.DataElement.TIME);
			((XpStatisticsRoiGraphObject) gobject).setYAxisElement(GraphConstants.DataElement.MEAN);
			((XpStatisticsRoiGraphObject) gobject).setAbsolute(ctrlPanel.getIsAbsolute());
			// These two registrations let the graph object follow ROI changes on the screen;
			// releaseGraphObject removes both.
			getScreen().addPropertyChangeListener("ROI_ADDED", (XpStatisticsRoiGraphObject) gobject);
			getScreen().addPropertyChangeListener("ROI_REMOVED", (XpStatisticsRoiGraphObject) gobject);
			plotter = new CvMiroiGraphPlotter(gobject, GraphConstants.PlotType.LINE, new String[] { "" }, "Time Elapsed (sec)", "Relative Hu");
			plotter.setAnnotationColor(Color.WHITE);
			plotter.setGraphTitle(getGraphTitle(images));
			GroupMarker marker = new GroupMarker(0, 140, 145);
			// HSBtoRGB uses only the fractional part of the hue, so 60 acts as hue 0 (red); with
			// saturation and brightness 0.9 this gives red 230, green 23, blue 23.
			double H = 60;
			double S = 0.9;
			double B = 0.9;
			// Calculate RGB from HSB
			int rgb = Color.HSBtoRGB((float) H, (float) S, (float) B);
			// Separate colors from RGB
			int red = (rgb >> 16) & 0xFF;
			int green = (rgb >> 8) & 0xFF;
			int blue = (rgb >> 0) & 0xFF;
			// Alpha 10 out of 255 makes the band tint nearly transparent so the curve stays
			// visible through it.
			Color color = new Color(red, green, blue, 10);
			plotter.setXAxisMarkerColor(0, color);
			plotter.setXAxisMarker(0, marker);
			// A second band goes into slot 1 with its own tint; propertyChange keeps both slots in
			// place when either band is moved.
			GroupMarker marker1 = new GroupMarker(1, 150, 165);
			double H1 = 6*10.0;
			double S1 = 90;
			double B1 = 45*10;
			int rgb1 = Color.HSBtoRGB((float) H1, (float) S1, (float) B1);
			// Separate colors from RGB
			int red1 = (rgb1 >> 16) & 0xFF;
			int green1 = (rgb1 >> 8) & 0xFF;
			int blue1 = (rgb1 >> 0) & 0xFF;
			Color color1 = new Color(red1, green1, blue1, 10);
			plotter.setXAxisMarkerColor(1, color1);
			plotter.setXAxisMarker(1, marker1);
			ChartPanel cpanel = plotter.getChartPanel();
			// One listener object receives both the chart mouse events and the plain mouse events
			// of the chart panel.
			ChartpanelMouseListener mouseListener =  new ChartpanelMouseListener((CvMiroiChartPanel) plotter.getChartPanel()); 
			cpanel.addChartMouseListener(mouseListener );
			cpanel.addMouseListener(mouseListener);
			cpanel.getChart().getXYPlot().setRangeTickBandPaint(Color.LIGHT_GRAY);
			// Property changes fired by the chart panel, such as marker moves, are handled by
			// propertyChange.
			cpanel.addPropertyChangeListener(this);
			graph.setChartPanel(cpanel);
			CvMiroiLegendPanel lpanel = new CvMiroiLegendPanel(plotter);
			graph.setLegendPanel(lpanel);
			// The output card starts from the plotter's current markers: x marker 0's start value
			// becomes the peak delay and y marker 0's value the threshold, each only when a marker
			// of the matching JFreeChart type is present.
			if (plotter.getXAxisMarker(0) != null && plotter.getXAxisMarker(0) instanceof IntervalMarker)
				outpanel.setPeakDelayValue(((IntervalMarker) plotter.getXAxisMarker(0)).getStartValue());

			if (plotter.getYAxisMarker(0) != null && plotter.getYAxisMarker(0) instanceof ValueMarker)
				outpanel.setThresholdValue(((ValueMarker) plotter.getYAxisMarker(0)).getValue());
			showPrepCalcPanel();
		}
	}

	/**
	 * Unregisters the graph object from the screen's ROI events and from the port it follows (the
	 * graph object listens to its port's CONTENT_UPDATED), so a closed graph is not recomputed on
	 * later loads into that port.
	 */
	private void releaseGraphObject()
	{
		if (gobject instanceof XpStatisticsRoiGraphObject)
		{
			getScreen().removePropertyChangeListener("ROI_ADDED", (XpStatisticsRoiGraphObject) gobject);
			getScreen().removePropertyChangeListener("ROI_REMOVED", (XpStatisticsRoiGraphObject) gobject);
			if (graphPort != null)
				graphPort.removePropertyChangeListener((XpStatisticsRoiGraphObject) gobject);
		}
	}

	/**
	 * Builds the two subtitle lines from elements of the first image, each prefixed with 25
	 * spaces. For example, exam 5, series 3 and images numbered 1 to 40 give "MIROI E5  S3  I
	 * 1-40"; the second line is the patient name, two spaces, then ", ID:" and the patient ID. The
	 * caller only passes a non-empty array.
	 */
	private String[] getGraphTitle(XpMedicalImage[] imgsx)
	{
		String PAD = "                         ";
		XpMedicalImage img = imgsx[0];
		StringBuffer strfirstLine = new StringBuffer("MIROI E");
		// Each element is built from its group and element numbers and filled in place by
		// getValue.
		XpDicomElement Exam_no = new XpDicomElement(32, 16);
		XpDicomElement Series_no = new XpDicomElement(32, 17);
		XpDicomElement Img_no = new XpDicomElement(32, 19);
		XpDicomElement PID = new XpDicomElement(16, 32);
		XpDicomElement P_Name = new XpDicomElement(16, 16);
		img.getValue(Exam_no);
		img.getValue(Series_no);
		img.getValue(PID);
		img.getValue(P_Name);
		img.getValue(Img_no);
		if (Exam_no != null)
		{
			strfirstLine.append(Exam_no.getIntValue()).append("  S");
		}
		else
		{
			strfirstLine.append("0  S");
		}
		if (Series_no != null)
		{
			strfirstLine.append(Series_no.getIntValue()).append("  I");
		}
		else
		{
			strfirstLine.append("0  I");
		}
		if (Img_no != null)
		{
			strfirstLine.append(" ").append(Img_no.getIntValue());
			// Img_no is refilled from the last image, so the range ends at that image's number.
			imgsx[imgsx.length - 1].getValue(Img_no);
			strfirstLine.append("-").append(Img_no.getIntValue());
		}
		strfirstLine.toString();
		StringBuffer strsecondLine = new StringBuffer();
		if (P_Name != null)
		{
			strsecondLine.append(P_Name.getStringValue()==null?"":P_Name.getStringValue()).append("  ");
		}
		else
		{
			strsecondLine.append("0  I");;
		}
		if (PID != null)
		{
			strsecondLine.append(", ID:").append(PID.getStringValue());
		}
		else
		{
			strsecondLine.append("");
		}
		String subtitle[] = new String[2];
		subtitle[0] = PAD + strfirstLine.toString();
		subtitle[1] = PAD + strsecondLine.toString();
		return subtitle;
	}

	/**
	 * Descends through nested screens, each time taking the inner screen's selected port, until it
	 * reaches a component that is not a screen, or null.
	 */
	@Override
	public JComponent getSelectedPort()
	{
		JComponent c;
		for (c = getScreen().getSelectedPort(); c != null && (c instanceof XPscreen); c = ((XPscreen) c).getSelectedPort())
			;
		return c;
	}

	private void showControlPanel()
	{
		crdLayout.show(container, "miroi_control");
		container.setTitle(CvUtils.getResourceBundle().getString("XP_MIROI_NAME"));
	}

	private void showPrepCalcPanel()
	{
		crdLayout.show(container, "miroi_display");
		container.setTitle("MIROI Prep Delay");
	}

	/**
	 * Returns the frames to plot, or null when the port is not FrameCapable or the range is empty.
	 * The control card's range is 1-based and inclusive: from 3 to 7 gives start 2 and end 7, so
	 * frames 2 through 6, five images. With all images chosen, frames 0 to getNumFrames() - 1 are
	 * taken.
	 */
	private XpMedicalImage[] getImagesToPlot()
	{
		XpMedicalImage[] images = null;
		if (getScreen().getSelectedPort() instanceof FrameCapable)
		{
			FrameCapable frmCapablePort = (FrameCapable) getScreen().getSelectedPort();
			int start = 0, end = frmCapablePort.getNumFrames();
			if (ctrlPanel != null && !ctrlPanel.getIsAllImagesPlot())
			{
				start = ctrlPanel.getImagesFrom() - 1;
				end = ctrlPanel.getImagesTo();
			}
			if (start >= end)
				return null;
			images = new XpMedicalImage[Math.abs(end - start)];
			int w = start, i = 0;
			for (; w < end; w++, i++)
				images[i] = (XpMedicalImage) frmCapablePort.getFrame(w);
			return images;
		}
		logger.log(Level.FINER, "Selected Port is not a instance of FrameCapable");
		return null;
	}

	/**
	 * With false, docks the graph panel into the target frame visualizer and hides its
	 * annotations; with true, removes the graph and shows the annotations again. The target is the
	 * selected viewport in a one-by-one layout and viewport 1 otherwise, and nothing happens
	 * without a RowColCapable or a selected port.
	 */
	private void showAnnotation(boolean value)
	{
		XpFrameVisualizer port;
		RowColCapable cap = (RowColCapable) getCapable(RowColCapable.class.getName());
		JComponent comp = getSelectedPort();
		if (cap != null && comp != null)
		{
			if (cap.getRows() <= 1 && cap.getCols() <= 1)
			{
				if (comp instanceof SelectionCapable)
					comp = ((SelectionCapable) comp).getViewportComponent(((SelectionCapable) comp).getComponentSelection());

			}
			else if (comp instanceof SelectionCapable)
				comp = ((SelectionCapable) comp).getViewportComponent(1);
			// A later load may change the layout, so the graph is removed from the port holding it.
			if (value && graph != null && graph.parentComp != null)
				comp = graph.parentComp;
			if (comp instanceof XpFrameVisualizer)
			{
				port = (XpFrameVisualizer) comp;
				port.getContentPane().setLayout(new BorderLayout());
				if (value)
				{
					port.getMedicalImageVc().getAnnotationVc().setVisible(true);
					if (graph != null)
						port.getContentPane().remove(graph);
				}
				else
				{
					graph.setFrameVisualizerParent(port);
					port.getContentPane().add(graph);
					port.getMedicalImageVc().getAnnotationVc().setVisible(false);
				}
				// Validating and repainting make the added or removed graph appear at once.
				port.validate();
				port.repaint();
			}
		}
	}

	/**
	 * Dispatches on the event name, ignoring case.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String propName = evt.getPropertyName();
		if (propName.equalsIgnoreCase("plot_graph"))
			setDataToGraph();
		else if (propName.equalsIgnoreCase("xaxis_marker_position"))
		{
			if (evt.getNewValue() instanceof GroupMarker)
			{
				GroupMarker marker = (GroupMarker) evt.getNewValue();
				// The markers are read before clearAllXAxisMarkers so they can be put back; only
				// the slot matching the moved marker's index is replaced, so moving index 1 of two
				// markers keeps marker 0 and swaps in the new marker 1.
				Marker[] xmarkers = plotter.getAllxaxisMarkers();
				plotter.clearAllXAxisMarkers();
				for (int i = 0; i < xmarkers.length; i++)
				{
					if (marker.getIndex() == i)
						plotter.setXAxisMarker(i, marker);
					else
						plotter.setXAxisMarker(i, xmarkers[i]);
				}
				// The peak delay shown comes from the moved marker's start value, as at plot time.
				outpanel.setPeakDelayValue(marker.getStartValue());
			}
		}
		else if (propName.equalsIgnoreCase("yaxis_marker_position"))
		{
			// The new value must be a Double; it replaces y marker 0 and is shown as the
			// threshold.
			double value = ((Double) evt.getNewValue()).doubleValue();
			plotter.setYAxisMarker(0, new ValueMarker(value));
			outpanel.setThresholdValue(value);
		}
		else if (propName.equalsIgnoreCase("hide_graph"))
		{
			// Hiding and cancelling tear down the same way: the graph object stops listening, the
			// port gets its annotations back and the control card returns.
			releaseGraphObject();
			showAnnotation(true);
			showControlPanel();
		}
		else if (propName.equalsIgnoreCase("cancel"))
		{	
			releaseGraphObject();
			showAnnotation(true);
			showControlPanel();
		}
		else if (propName.equalsIgnoreCase("accept_delay"))
		{
		}
	}
}
