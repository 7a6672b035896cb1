package com.ge.med.cse.cvf.miroi;

import com.ge.med.cse.cvf.miroi.GraphConstants.DataElement;
import com.ge.med.cse.cvf.miroi.GraphConstants.PlotType;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.roi.XpRoiEvent;
import com.ge.med.terra.jami.roi.XpRoiEventListener;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.Series;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XpStatisticsRoiGraphObject extends AbstractGraphObject implements PropertyChangeListener {
	private HashMap<String, Series> gSeriesMap = new HashMap<String, Series>();
	HashMap<String, String> legendMap = new HashMap<String, String>();
	private XYDataset data = null;
	private DataElement xaxis = null;
	private DataElement yaxis = null;
	private List<XpStatisticsRoi> roiList = new ArrayList<XpStatisticsRoi>();
	private String goname = "";
	private XpMedicalImage images[] = null;
	private boolean absolute = false;
	private PlotType ptype = PlotType.LINE;
	private int numberOfBins = 20;
	private Color[] colorlist = { Color.GRAY, Color.YELLOW, Color.PINK, Color.RED, Color.GREEN };
	private static final int FREE = 1;
	private static final int IN_USE = 0;
	/**
	 * One slot per entry in colorlist; the builders set a slot to IN_USE by series index.
	 */
	private int[] colorfreelist = new int[5];
	private static final int MAX_CURVE = 5;

	/** Property indicating image content has been updated. */
	public static final String CONTENT_UPDATED = "CONTENT_UPDATED";

	private Capable cap_ = null;

	public XpStatisticsRoiGraphObject(XpStatisticsRoi[] rois, Capable cap) {
		xaxis = DataElement.TIME;
		yaxis = DataElement.MEAN;
		cap_ = cap;

		if (rois != null) {
			for (XpStatisticsRoi roi : rois) {
				roiList.add(roi);
				roi.addRoiEventListener(relistener);
			}
		}

		if (cap_ != null) {
			// Get images list from Capable
			if (cap_ instanceof FrameCapable) {
				int num = ((FrameCapable) cap).getNumFrames();
				images = new XpMedicalImage[num];
				for (int i = 0; i < num; i++) {
					images[i] = (XpMedicalImage) ((FrameCapable) cap).getFrame(i);
				}
			}
		}

		initColorFreeList();

		addPropertyChangeListener(this);
	}

	public XpStatisticsRoiGraphObject(Capable cap) {
		xaxis = DataElement.TIME;
		yaxis = DataElement.MEAN;
		cap_ = cap;

		if (cap_ != null) {
			if (cap instanceof ROICapable) {
				// Uses the Capable's own ROI list rather than a copy, so adds and removes here
				// change that list too.
				roiList = ((ROICapable) cap).getRois();

				for (XpStatisticsRoi roi : roiList) {
					roi.addRoiEventListener(relistener);
				}
			}

			// Get images list from Capable
			if (cap_ instanceof FrameCapable) {
				int num = ((FrameCapable) cap).getNumFrames();
				images = new XpMedicalImage[num];
				for (int i = 0; i < num; i++) {
					images[i] = (XpMedicalImage) ((FrameCapable) cap).getFrame(i);
				}

				// Listen for changes to the Capable
				cap_.addPropertyChangeListener(this);

			}
		}
		initColorFreeList();
	}

	/**
	 * Basic initialization of the Graph Object. Currently the graph data is setup for ROI
	 * Statistics Information and has a default value of TIME vs MEAN. Can be changed.
	 * 
	 * @param rois
	 * ROIs whose statistics are graphed
	 * @param imgs
	 * images the statistics are taken from
	 */
	public XpStatisticsRoiGraphObject(XpStatisticsRoi[] rois, XpMedicalImage[] imgs) {
		xaxis = DataElement.TIME;
		yaxis = DataElement.MEAN;

		// rois must not be null in this constructor, unlike the list and Capable versions.
		for (XpStatisticsRoi roi : rois) {
			roiList.add(roi);
			roi.addRoiEventListener(relistener);
		}

		if (imgs != null) {
			// A copy of the array, so later changes to the caller's array do not change the frames
			// used here.
			images = Arrays.copyOf(imgs, imgs.length);
		} else {
			images = null;
		}

		initColorFreeList();

		addPropertyChangeListener(this);
	}

	public XpStatisticsRoiGraphObject(List<XpStatisticsRoi> rois, XpMedicalImage[] imgs) {
		xaxis = DataElement.TIME;
		yaxis = DataElement.MEAN;
		if (rois != null) {
			for (RoiActor roi : rois) {
				roiList.add((XpStatisticsRoi) roi);
				roi.addRoiEventListener(relistener);
			}
		}

		if (imgs != null) {
			images = Arrays.copyOf(imgs, imgs.length);
		} else {
			images = null;
		}

		initColorFreeList();

		addPropertyChangeListener(this);

	}

	/**
	 * Takes the statistics from these images only, such as a chosen image range of the port, until
	 * the port's content is updated and all its frames are read again.
	 */
	public void setImages(XpMedicalImage[] imgs) {
		images = Arrays.copyOf(imgs, imgs.length);
	}

	private void initColorFreeList() {
		for (int i = 0; i < colorfreelist.length; i++) {
			colorfreelist[i] = FREE;
		}
	}

	public Dataset getDataset() {
		return data;
	}

	public XYSeries getGraphSeries(String roilabel) {
		return roilabel != null ? (XYSeries) gSeriesMap.get("ID:" + roilabel) : null;
	}

	public String getName() {
		return goname;
	}

	public String getUnits(int series) {
		return null;
	}

	public DataElement getXAxisElement() {
		return xaxis;
	}

	public DataElement getYAxisElement() {
		return yaxis;
	}

	public void setXAxisElement(DataElement xgd) {
		xaxis = xgd;
	}

	public void setYAxisElement(DataElement ygd) {
		yaxis = ygd;
	}

	@Override
	public Dataset getGraphDataset(PlotType pt) {
		// The plot type is saved because later add, remove and update calls cast data to the type
		// of collection that matches it.
		ptype = pt;
		switch (pt) {
			case HISTOGRAM:
				return getHistogramDataset();
			case LINE_BAR:
				return getXYIntervalDataset();
			default:
				return getXYDataset();
		}
	}

	private XYDataset getXYDataset() {
		// The dataset is built once and cached; changing the axes or the absolute setting does not
		// rebuild an existing dataset.
		if (data == null) {
			initDataset();
			data = new XYSeriesCollection();
			int i = 0;
			Series s = null;
			// At most MAX_CURVE series are built; ROIs past the fifth stay in roiList but get no
			// series and no color slot, so gSeriesMap can hold fewer entries than roiList.
			for (Iterator iterator = roiList.iterator(); iterator.hasNext()
					&& i < MAX_CURVE;) {
				XpStatisticsRoi roi = (XpStatisticsRoi) iterator.next();
				String name = "ID:" + roi.getRoiId();
				s = createNewSeries(roi);
				((XYSeriesCollection) data).addSeries((XYSeries) s);
				colorfreelist[i] = IN_USE;
				gSeriesMap.put(name, s);
				++i;
			}
		}
		return data;
	}

	private XYDataset getXYIntervalDataset() {
		if (data == null) {
			initDataset();
			data = new XYIntervalSeriesCollection();
			int i = 0;
			for (Iterator iterator = roiList.iterator(); iterator.hasNext()
					&& i < MAX_CURVE;) {
				XpStatisticsRoi roi = (XpStatisticsRoi) iterator.next();

				double[] xdata = getDataItems(roi, xaxis, !absolute);
				double[] ydata = getDataItems(roi, yaxis, !absolute);
				for (int j = 0; j < xdata.length; j++) {
					System.out.println(xdata[j] + ", " + ydata[j]);
				}
				// The series array is sized to the whole ROI list, so index i always fits even
				// though the loop stops at MAX_CURVE.
				XYIntervalSeries[] series = new XYIntervalSeries[roiList.size()];
				String name = "ID:" + roi.getRoiId();
				series[i] = new XYIntervalSeries(name);
				for (int j = 0; j < xdata.length; j++) {
					series[i].add(xdata[j], 0.0, 0.0, ydata[j], 0.0, 0.0);
				}
				gSeriesMap.put(name, series[i]);
				colorfreelist[i] = IN_USE;
				((XYIntervalSeriesCollection) data).addSeries(series[i++]);
			}
		}
		return data;
	}

	private IntervalXYDataset getHistogramDataset() {
		if (data == null) {
			initDataset();
			data = new HistogramDataset();
			int i = 0;
			Series s = null;
			// Unlike the line and interval builders, the histogram builder has no MAX_CURVE limit.
			for (Iterator iterator = roiList.iterator(); iterator.hasNext();) {
				XpStatisticsRoi roi = (XpStatisticsRoi) iterator.next();
				String name = "ID:" + roi.getRoiId();
				s = createNewSeries(roi);
				((HistogramDataset) data).addSeries((HistogramSeries) s);
				colorfreelist[i] = IN_USE;
				gSeriesMap.put(name, s);
			}
		}
		return (IntervalXYDataset) data;
	}

	private CategoryDataset getCategoryDataset() {
		if (data == null) {
			initDataset();
			data = new XYSeriesCollection();
			int i = 0;
			for (Iterator iterator = roiList.iterator(); iterator.hasNext();) {
				XpStatisticsRoi roi = (XpStatisticsRoi) iterator.next();

				double[] xdata = getDataItems(roi, xaxis, !absolute);
				double[] ydata = getDataItems(roi, yaxis, !absolute);
				XYSeries[] series = new XYSeries[roiList.size()];
				String name = "ID:" + roi.getRoiId();
				series[i] = new XYSeries(name);
				for (int j = 0; j < xdata.length; j++)
					series[i].add(xdata[j], ydata[j]);
				gSeriesMap.put(name, series[i]);
				((XYSeriesCollection) data).addSeries(series[i++]);
			}
		}
		return (CategoryDataset) data;
	}

	/**
	 * ROIs whose "ID:" key is already in gSeriesMap are ignored, so adding the same ROI twice adds
	 * no duplicate series or listener.
	 */
	private Dataset addGraphData(XpStatisticsRoi roi) {
		if (data != null) {
			String name = "ID:" + roi.getRoiId();
			Series s = null;
			if (gSeriesMap.get(name) == null) {
				roiList.add(roi);
				roi.addRoiEventListener(relistener);

				s = createNewSeries(roi);

				gSeriesMap.put(name, s);

				switch (ptype) {
					case HISTOGRAM:
						((HistogramDataset) data).addSeries((HistogramSeries) s);
						break;
					case LINE_BAR:
						((XYIntervalSeriesCollection) data).addSeries((XYIntervalSeries) s);
						break;
					default:
						((XYSeriesCollection) data).addSeries((XYSeries) s);
						break;
				}
			}
			return data;
		} else {
			// With no dataset yet, the ROI itself is not added; the dataset is built only from the
			// ROIs already in roiList.
			return getGraphDataset(ptype);
		}
	}

	private Dataset removeGraphData(XpStatisticsRoi roi) {
		if (data != null) {
			// Only ROIs that have a series are detached: their listener is removed and they leave
			// roiList.
			if (gSeriesMap.get("ID:" + roi.getRoiId()) != null) {

				roi.removeRoiEventListener(relistener);

				String name = "ID:" + roi.getRoiId();
				System.out.println("Removing Series=" + name);
				if (data instanceof XYSeriesCollection) {
					((XYSeriesCollection) data).removeSeries((XYSeries) gSeriesMap.get(name));
				} else

				if (data instanceof XYIntervalSeriesCollection) {
					((XYIntervalSeriesCollection) data).removeSeries((XYIntervalSeries) gSeriesMap.get(name));
				} else
				if (data instanceof HistogramDataset) {
					((HistogramDataset) data).removeSeries((HistogramSeries) gSeriesMap.get(name));
				}

				roiList.remove(roi);
				gSeriesMap.remove("ID:" + roi.getRoiId());
			}
			return data;
		} else {
			return getGraphDataset(ptype);
		}
	}

	private Dataset removeAllGraphData() {
		if (data != null) {
			// Iterate over a copy, removeGraphData modifies roiList
			for (Iterator iterator = new ArrayList<XpStatisticsRoi>(roiList).iterator(); iterator.hasNext();) {
				XpStatisticsRoi roi = (XpStatisticsRoi) iterator.next();
				removeGraphData(roi);
			}
			roiList.clear();
			// Clearing data makes the next add, remove or update call rebuild the whole dataset
			// through getGraphDataset with the last plot type.
			data = null;
		}
		return data;
	}

	private Dataset updateGraphData(XpStatisticsRoi roi) {
		if (data != null) {
			String name = "ID:" + roi.getRoiId();
			Series s = null;
			// The updated series is built as a new object and replaces the old one in the dataset
			// and in gSeriesMap, so any Series reference held from an earlier call becomes stale.
			if (gSeriesMap.get(name) != null) {

				s = createNewSeries(roi);

				switch (ptype) {
					case HISTOGRAM:
						((HistogramDataset) data).removeSeries(name);
						((HistogramDataset) data).addSeries((HistogramSeries) s);
						gSeriesMap.put(name, s);
						break;
					case LINE_BAR:
						((XYIntervalSeriesCollection) data).removeSeries((XYIntervalSeries) gSeriesMap.get(name));
						((XYIntervalSeriesCollection) data).addSeries((XYIntervalSeries) s);
						gSeriesMap.put(name, s);
						break;
					default:
						((XYSeriesCollection) data).removeSeries((XYSeries) gSeriesMap.get(name));
						((XYSeriesCollection) data).addSeries((XYSeries) s);
						gSeriesMap.put(name, s);
						break;
				}
			}
			return data;
		} else {
			return getGraphDataset(ptype);
		}
	}

	public void setName(String name) {
		goname = name;
	}

	/**
	 * @param roiid
	 * Series name such as "ID:2"
	 * @param index
	 * Sample index location in series.
	 * @return the x value, or null if roiid is null
	 */
	protected Number getXData(String roiid, int index) {
		if (ptype.equals(PlotType.LINE_BAR))
			return (roiid != null) ? ((XYIntervalSeries) gSeriesMap.get(roiid)).getX(index) : null;
		else if (ptype.equals(PlotType.HISTOGRAM))
			return (roiid != null) ? getXData(data.indexOf(roiid), index) : null;
		else
			return (roiid != null) ? ((XYSeries) gSeriesMap.get(roiid)).getX(index) : null;
	}

	/**
	 * @param roiid
	 * Series name such as "ID:2"
	 * @param index
	 * Sample index location in series.
	 * @return the y value, or null if roiid is null
	 */
	protected Number getYData(String roiid, int index) {
		// getXData/getYData look up series by the full key ("ID:" plus ROI id); a key absent from
		// the map gives a NullPointerException, not null.
		if (ptype.equals(PlotType.LINE_BAR))
			return (roiid != null) ? Double.valueOf(((XYIntervalSeries) gSeriesMap.get(roiid)).getYValue(index)) : null;
		else if (ptype.equals(PlotType.HISTOGRAM))
			return (roiid != null) ? getYData(data.indexOf(roiid), index) : null;
		else
			return (roiid != null) ? ((XYSeries) gSeriesMap.get(roiid)).getY(index) : null;
	}

	protected Number getXData(int series, int index) {
		return (data != null && series >= 0) ? data.getX(series, index) : null;
	}

	protected Number getYData(int series, int index) {
		return (data != null && series >= 0) ? data.getY(series, index) : null;
	}

	private double[] getDataItems(XpStatisticsRoi roi, DataElement gdt, boolean relative) {
		switch (gdt) {
			case MEAN:
			case AREA:
			case STANDARD_DEVIATION:
			case MAX:
			case MIN:
				return getStatsData(roi, gdt, relative);
			case PIXEL:
				return getPixelData(relative);
			case TIME:
				return getTimeData(relative);
			case LOCATION:
				return getLocationData(relative);
		}

		return null;
	}

	private double[] getTimeData(boolean relative) {
		// The result has one value per frame; images must be non-null and, in relative mode, hold
		// at least one frame.
		double[] titem = new double[images.length];
		// Elements are read by numeric group and element; the same XpDicomElement is reused for
		// every frame.
		XpDicomElement tvalue = new XpDicomElement(25, 4132);
		double firstValue = 0;
		// In relative mode each value is the absolute distance from frame 0, so the first item is
		// always 0. For example, values 10, 12 and 7 give 0, 2 and 3; the sign of the change is
		// lost.
		if (relative) {
			images[0].getValue(tvalue);
			firstValue = tvalue.getDoubleValue();
		}
		// Each frame's tag element has to be read individually
		for (int i = 0; i < images.length; i++) {
			images[i].getValue(tvalue);
			titem[i] = Math.abs(tvalue.getDoubleValue() - firstValue);
		}

		return titem;
	}

	private double[] getLocationData(boolean relative) {
		double[] litem = new double[images.length];
		XpDicomElement lvalue = new XpDicomElement(32, 4161);
		double firstValue = 0;
		if (relative) {
			images[0].getValue(lvalue);
			firstValue = lvalue.getDoubleValue();
		}
		// Each frame's tag element has to be read individually
		for (int i = 0; i < images.length; i++) {
			images[i].getValue(lvalue);
			litem[i] = Math.abs(lvalue.getDoubleValue() - firstValue);
		}

		return litem;
	}

	private double[] getStatsData(XpStatisticsRoi roi, DataElement gdt, boolean relative) {
		// If the ROI has no bitmap, every value stays 0, one per frame.
		double[] sitem = new double[images.length];
		BufferedImage buffimg = roi.getBitmap();
		double firstvalue = 0;
		XpPixelStatistics stats = null;
		double svalue = 0;
		if (buffimg != null) {
			// Frame 0 is measured once more to fix the baseline, so relative values are distances
			// from that frame's statistic.
			if (relative) {
				stats = new XpPixelStatistics(images[0], buffimg);
				firstvalue = getStatsValue(gdt, stats);
			}
			for (int i = 0; i < images.length; i++) {
				stats = new XpPixelStatistics(images[i], buffimg);
				svalue = getStatsValue(gdt, stats);
				sitem[i] = Math.abs(svalue - firstvalue);
			}
		}
		return sitem;
	}

	private double getStatsValue(DataElement gdt, XpPixelStatistics ps) {
		switch (gdt) {
			case MEAN:
				return ps.getMean();
			case AREA:
				return ps.getSum();
			case STANDARD_DEVIATION:
				return ps.getStdDev();
			case MAX:
				return ps.getMax();
			case MIN:
				return ps.getMin();
			default:
				return 0.0f;
		}
	}

	private double[] getPixelData(boolean relative) {
		return new double[images.length];
	}

	@Override
	public void setAbsolute(boolean a) {
		absolute = a;
	}

	@Override
	public Dataset addSeries(Series s) {
		if (data instanceof XYSeriesCollection) {
			((XYSeriesCollection) data).addSeries((XYSeries) s);
		} else if (data instanceof XYIntervalSeriesCollection) {
			((XYIntervalSeriesCollection) data).addSeries((XYIntervalSeries) s);
		}
		return data;
	}

	@Override
	public Dataset removeSeries(Series s) {
		if (data instanceof XYSeriesCollection) {
			((XYSeriesCollection) data).removeSeries((XYSeries) s);
		} else if (data instanceof XYIntervalSeriesCollection) {
			((XYIntervalSeriesCollection) data).removeSeries((XYIntervalSeries) s);
		}
		return data;
	}

	@Override
	public void setCurverColor(int series, Color c) {
		// Curve numbers are 1-based; 0 or a negative number throws ArrayIndexOutOfBoundsException.
		if (series <= MAX_CURVE)
			this.colorlist[series - 1] = c;
	}

	@Override
	public Color getCurveColor(int series) {
		// Numbers above MAX_CURVE give null; 0 or a negative number throws
		// ArrayIndexOutOfBoundsException.
		if (series <= MAX_CURVE)
			return this.colorlist[series - 1];
		else
			return null;
	}

	@Override
	public HashMap<String, Series> getSeriesMap() {
		return gSeriesMap;
	}

	private void initDataset() {
		data = null;
		initColorFreeList();
	}

	private Series createNewSeries(XpStatisticsRoi roi) {
		Object o = null;
		if (roi != null) {
			double[] xdata = getDataItems(roi, xaxis, !absolute);
			// Both axes have one value per frame, so the indexed loops below stay within ydata.
			double[] ydata = getDataItems(roi, yaxis, !absolute);
			String name = "ID:" + roi.getRoiId();
			double min;
			double max;
			switch (ptype) {
				case HISTOGRAM:
					// getMinimum and getMaximum throw IllegalArgumentException for an empty array,
					// so a histogram needs at least one frame.
					min = getMinimum(ydata);
					max = getMaximum(ydata);
					o = new HistogramSeries(name, ydata, numberOfBins, min, max);
					break;
				case LINE_BAR:
					o = new XYIntervalSeries(name);
					for (int i = 0; i < xdata.length; i++)
						((XYIntervalSeries) o).add(xdata[i], 0.0, 0.0, ydata[i], 0.0, 0.0);
					break;
				default:
					o = new XYSeries(name);
					for (int i = 0; i < xdata.length; i++)
						((XYSeries) o).add(xdata[i], ydata[i]);
			}
		}
		// The result is null when roi is null, or when getDataItems returns null for an element it
		// does not handle.
		return (Series) o;
	}

	// Updates the graph when a ROI is dragged or its image changes
	private XpRoiEventListener relistener = new XpRoiEventListener() {

		@Override
		public void imageChanged(XpRoiEvent re) {
			RoiActor roi = re.getRoi();
			// The series is removed only when the ROI has lost its image; other image changes
			// leave the graph as it is.
			if (roi.getImage() == null) {
				/* ROI no longer has an image; remove from the graph list */
				removeGraphData((XpStatisticsRoi) roi);
				firePropertyChange("UPDATE_DATASET", null, data);
			}
		}

		@Override
		public void roiDragged(XpRoiEvent re) {
			RoiActor roi = re.getRoi();
			if (roi instanceof XpStatisticsRoi) {
				updateGraphData((XpStatisticsRoi) roi);
				firePropertyChange("UPDATE_DATASET", null, data);
			}

		}

		@Override
		public void roiPressed(XpRoiEvent re) {
		}

		@Override
		public void roiReleased(XpRoiEvent re) {
		}

	};

	private double getMinimum(double[] values) {
		if (values != null && values.length >= 1) {
			double min = Double.MAX_VALUE;
			for (int i = 0; i < values.length; i++) {
				if (values[i] < min) {
					min = values[i];
				}
			}
			return min;
		} else {
			throw new IllegalArgumentException(
					"Null or zero length 'values' argument.");
		}

	}

	private double getMaximum(double[] values) {
		if (values != null && values.length >= 1) {
			double max = -Double.MAX_VALUE;
			for (int i = 0; i < values.length; i++) {
				if (values[i] > max) {
					max = values[i];
				}
			}
			return max;
		} else {
			throw new IllegalArgumentException(
					"Null or zero length 'values' argument.");
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// On a content update the frame list is read again from the Capable before the series are
		// rebuilt, so the statistics use the new frames.
		if (evt.getPropertyName().equals(CONTENT_UPDATED)) {
			if (cap_ instanceof FrameCapable) {
				int num = ((FrameCapable) cap_).getNumFrames();
				XpMedicalImage[] img = new XpMedicalImage[num];
				for (int i = 0; i < num; i++) {
					img[i] = (XpMedicalImage) ((FrameCapable) cap_).getFrame(i);
				}
				// While a load fills the port its frames still to come are null; the graph follows
				// once the last one is in.
				if (Arrays.asList(img).contains(null)) {
					return;
				}
				images = img;
			}

			XpStatisticsRoi staticroi = null;
			// Each ROI gets a new series from the current axes and absolute setting; the listeners
			// then get one UPDATE_DATASET event for the whole batch.
			for (int i = 0; i < roiList.size(); i++) {
				staticroi = roiList.get(i);
				updateGraphData(staticroi);
			}

			firePropertyChange("UPDATE_DATASET", null, data);
		}

	}

	@Override
	public HashMap<String, String> getLegendItemMap() {
		legendMap.clear();
		for (Iterator iterator = roiList.iterator(); iterator.hasNext();) {
			XpStatisticsRoi roi = (XpStatisticsRoi) iterator.next();
			// Maps the legend key made from the ROI label to the series key made from the ROI id.
			legendMap.put("ID:" + roi.getRoiLabel(), "ID:" + roi.getRoiId());
		}
		return legendMap;
	}
}
