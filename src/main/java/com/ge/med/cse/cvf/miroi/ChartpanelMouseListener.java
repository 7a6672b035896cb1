/*
 * Lets the user drag axis markers on a CvMiroiChartPanel. Mouse moves set a resize cursor when the
 * pointer is near an edge of a domain GroupMarker or a range ValueMarker, recording which edge and
 * marker matched. A later left-button release inside the panel reads that cursor and state,
 * converts the pointer to axis values and fires the new marker position as a property change on
 * the panel.
 */
package com.ge.med.cse.cvf.miroi;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.ui.Layer;

public class ChartpanelMouseListener implements ChartMouseListener,
		MouseListener {
	private CvMiroiChartPanel chartPanel = null;
	private boolean startmarker = false;
	/**
	 * Marker whose edge was last found under the pointer; later moves do not clear it, so only the
	 * two flags tell whether it is still current.
	 */
	private GroupMarker currentmarMarker = null;
	private boolean endmarker = false;

	public ChartpanelMouseListener(CvMiroiChartPanel panel) {
		this.chartPanel = panel;
	}

	public void chartMouseClicked(ChartMouseEvent evt) {

	}

	public void chartMouseMoved(ChartMouseEvent evt) {
		setEResizeCursor(evt);
		setNResizeCursor(evt);
	}

	/**
	 * Resets both flags and the cursor, then scans the background domain markers; the first
	 * GroupMarker with an edge inside the tolerance sets its flag and the east-west cursor, with
	 * the start edge tested before the end.
	 */
	protected void setEResizeCursor(ChartMouseEvent evt) {
		if (this.chartPanel != null) {
			this.startmarker = false;
			this.endmarker = false;
			this.chartPanel.setCursor(Cursor.getDefaultCursor());
			if (evt.getSource() instanceof Marker) {
			}
			Collection col = chartPanel.getChart().getXYPlot()
					.getDomainMarkers(Layer.BACKGROUND);
			if (col == null)
				return;
			Iterator i = col.iterator();
			
			while (i.hasNext()) {
				Object tmpObject = i.next();
				GroupMarker marker = null;
				if (!(tmpObject instanceof GroupMarker))
					return;
				marker = (GroupMarker) tmpObject;
				double startmarkerValue = marker.getStartValue();
				double endmarkerValue = marker.getEndValue();
				double scrnLocation = getGraphXPointForMouse(evt.getTrigger());
				// An edge within one axis unit either side of the pointer counts as hit.
				double minLocation = scrnLocation - 1;
				double maxlocation = scrnLocation + 1;
				// For a pointer at 10.4 the window is 9.4 to 11.4, so a start at 10 is hit while
				// an end at 12 is not.
				if (startmarkerValue <= maxlocation
						&& startmarkerValue >= minLocation) {
					this.startmarker = true;
					this.currentmarMarker = marker;
					this.chartPanel.setCursor(Cursor
							.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					break;
				} else if (endmarkerValue <= maxlocation
						&& endmarkerValue >= minLocation) {
					this.endmarker = true;
					this.currentmarMarker = marker;
					this.chartPanel.setCursor(Cursor
							.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					break;
				} else {
					this.chartPanel.setCursor(Cursor.getDefaultCursor());
				}
			}
		}
	}

	/**
	 * Runs after setEResizeCursor on each move, so a match here replaces an east-west cursor; only
	 * the first background range marker is tested.
	 */
	protected void setNResizeCursor(ChartMouseEvent evt) {
		if (this.chartPanel != null) {
			Collection col = chartPanel.getChart().getXYPlot()
					.getRangeMarkers(Layer.BACKGROUND);
			if (col == null)
				return;
			Object tmpObject = col.iterator().next();
			ValueMarker marker = null;
			if (!(tmpObject instanceof ValueMarker))
				return;
			marker = (ValueMarker) tmpObject;
			double markerValue = marker.getValue();
			double scrnLocation = getGraphYPointForMouse(evt.getTrigger());
			// The tolerance is one fiftieth of the pointer value: at y=100 the window is 98 to
			// 102.
			double delta = scrnLocation / 50;
			double minLocation = scrnLocation - delta;
			double maxlocation = scrnLocation + delta;
			if (markerValue <= maxlocation && markerValue >= minLocation) {
				this.chartPanel.setCursor(Cursor
						.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
			}
		}
	}

	/**
	 * Converts the pixel position using the data area from the panel's last rendering, so the
	 * value matches the chart as last drawn.
	 */
	protected double getGraphXPointForMouse(MouseEvent e) {
		double toReturn = 0.0;
		ValueAxis axis = chartPanel.getChart().getXYPlot().getDomainAxis();

		toReturn = axis.java2DToValue(e.getX(), chartPanel.getChartRenderingInfo()
				.getPlotInfo().getDataArea(),
				chartPanel.getChart().getXYPlot().getDomainAxisEdge());

		return toReturn;
	}

	protected double getGraphYPointForMouse(MouseEvent e) {
		double toReturn = 0.0;
		ValueAxis axis = chartPanel.getChart().getXYPlot().getRangeAxis();

		toReturn = axis.java2DToValue(e.getY(), chartPanel.getChartRenderingInfo()
				.getPlotInfo().getDataArea(),
				chartPanel.getChart().getXYPlot().getRangeAxisEdge());

		return toReturn;
	}

	

	

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}


	@Override
	public void mouseReleased(MouseEvent e) {
		if (this.chartPanel != null && !e.isPopupTrigger()
				&& SwingUtilities.isLeftMouseButton(e)
				&& chartPanel.contains(new Point(e.getX(), e.getY()))) {
			// Identity comparison works because getPredefinedCursor returns shared instances; the
			// cursor left by the last move decides which axis is updated.
			if (Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) == this.chartPanel
					.getCursor()) {
				this.updateXMarker(e);
			}
			// cursor is N_RESIZE_CURSOR
			else if (Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR) == this.chartPanel
					.getCursor()) {
				this.updateYmarker(e);
			}
		}
	}
	
	
	public void mouseDragged(MouseEvent e) {
		
	}
	

	/**
	 * Fires only for values strictly inside the range axis bounds, passing an empty string as the
	 * old value and the new y as a Double.
	 */
	public void updateYmarker(MouseEvent e) {
		double yy = getGraphYPointForMouse(e);
		if (yy > getYMinimum() && yy < getYMaximum()) {
			this.chartPanel.fireProperty(AbstractGraphPlotter.YAXIS_MARKER_POSITION,
					"", new Double(yy));
		}
	}

	/**
	 * Builds a new GroupMarker with the same index instead of moving the dragged one, swapping
	 * edges when the dragged edge passes the other: a start edge released at 10 on a 2 to 8 marker
	 * gives 8 to 10.
	 */
	public void updateXMarker(MouseEvent e) {
		if (this.currentmarMarker != null) {
			GroupMarker marker = this.currentmarMarker;
			double xx = getGraphXPointForMouse(e);
			double startvalue = marker.getStartValue();
			double endvalue = marker.getEndValue();
			

			if (this.startmarker) {
				// Clearing the flag means a second release without a new move fires nothing.
				this.startmarker = false;
				// moved before the start
				if (xx < startvalue) {
					startvalue = xx;
					// moved between start and end
				} else if (xx > startvalue && xx < endvalue) {
					startvalue = xx;
					// moved past the end: the old end becomes the start
				} else if (xx > endvalue) {
					startvalue = endvalue;
					endvalue = xx;
				}
				GroupMarker intervalmarker = new GroupMarker(marker
						.getIndex(), startvalue, endvalue);
				if (xx > getXMinimum() && xx < getXMaximum()) {
					this.chartPanel.fireProperty(
							AbstractGraphPlotter.XAXIS_MARKER_POSITION, "", intervalmarker);
				}
			} else if (this.endmarker) {
				this.endmarker = false;
				// moved after the end
				if (xx > endvalue) {
					endvalue = xx;
					// moved between start and end
				} else if (xx > startvalue && xx < endvalue) {
					endvalue = xx;
					// moved before the start: the old start becomes the end
				} else if (xx < startvalue) {
					endvalue = startvalue;
					startvalue = xx;
				}

				GroupMarker intervalmarker = new GroupMarker(marker
						.getIndex(), startvalue, endvalue);
				if (xx > getXMinimum() && xx < getXMaximum()) {

					this.chartPanel.fireProperty(
							AbstractGraphPlotter.XAXIS_MARKER_POSITION, "", intervalmarker);
				}
			}
		}
	}

	/**
	 * These bounds come from the axis range as currently shown, so they follow any zoom.
	 */
	private double getXMinimum() {
		return this.chartPanel.getChart().getXYPlot().getDomainAxis()
				.getRange().getLowerBound();
	}

	private double getXMaximum() {
		return this.chartPanel.getChart().getXYPlot().getDomainAxis()
				.getRange().getUpperBound();
	}

	private double getYMinimum() {
		return this.chartPanel.getChart().getXYPlot().getRangeAxis()
				.getRange().getLowerBound();
	}

	private double getYMaximum() {
		return this.chartPanel.getChart().getXYPlot().getRangeAxis()
				.getRange().getUpperBound();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	
	@Override
	public void mouseExited(MouseEvent e) {
		
	}
}
