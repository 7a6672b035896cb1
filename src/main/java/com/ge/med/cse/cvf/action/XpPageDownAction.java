/*
 * Moves the selected port forward by one page of frames; a page is rows times columns for a grid
 * display and one frame otherwise. When the step would pass the last frame and series binding is
 * on, the request goes to an XpNextSeriesAction, unless ports are linked. Otherwise the index is
 * clamped to the last frame or, with cvf.paging.loopback, wrapped to the first. setCapable shares
 * the capable with that series action and listens on the paging component for paging and
 * series-binding changes.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public class XpPageDownAction extends BaseAction {
    private static final TransactionLogName pageDownTID  = new TransactionLogName("XpPageDownAction");
	@Override
	protected String getName() {
		return "XpPageDownAction";
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Whether running off the end continues into the next series; set from display preferences in
	 * setCapable and from the 'Series_binding' property.
	 */
	private boolean _seriesBinding = false;
	/**
	 * Created lazily the first time binding is switched on, and kept afterwards even when binding
	 * is switched off.
	 */
	private XpNextSeriesAction nsa = null;
	private static final boolean loopBack = CvPropertiesManager.getBoolean("cvf.paging.loopback", false);

	/**
	 * A newly created series action receives whatever getCapable returns at this moment.
	 */
	public void setSeriesBinding(boolean seriesBinding){
		_seriesBinding = seriesBinding;
		if(nsa == null && seriesBinding) {
			nsa = new XpNextSeriesAction();
			nsa.setCapable(getCapable());
		}
	}

	@Override
	public void setCapable(Capable cap) {
		super.setCapable(cap);
		if(nsa != null)
			nsa.setCapable(cap);
		// A non-JComponent without a PagingCapable falls back to cap itself; the listener is
		// attached only when the result is a JComponent.
		Capable compcap = cap;
		if(!(cap instanceof JComponent))
			compcap = (compcap = cap.getCapable(PagingCapable.class.getName())) != null ? compcap : cap;

		if(compcap != null && compcap instanceof JComponent){
			compcap.removePropertyChangeListener(paginglistener);
			compcap.addPropertyChangeListener(paginglistener);
		}
		// Called last, so a series action created here gets the capable just set.
		setSeriesBinding(XPDisplayPrefsUtils.getSeriesBindingStatus());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(getCapable() != null){
			FramePositioningCapable fpc = (FramePositioningCapable)getCapable().getCapable(FramePositioningCapable.class.getName());
			if(fpc != null){
				int imgsPerPage = 1;
				if(fpc instanceof RowColCapable)
					imgsPerPage = ((RowColCapable)fpc).getRows() * ((RowColCapable)fpc).getCols();

				// Example: a 2 by 2 grid at frame 6 of 10 gives index 10, past the end; with
				// binding on, the next series loads, otherwise the index becomes 9, or 0 with
				// loopback.
				int index = fpc.getFrameIndex() + imgsPerPage;
				int nFrames = fpc.getNumFrames();

				if(index >= nFrames && _seriesBinding && nsa != null)
				{
					XpLinkPortCapable lpc = (XpLinkPortCapable)getCapable().getCapable(XpLinkPortCapable.class.getName());
					// Linked ports block the series step, and no frame move happens either.
					if (lpc == null || !lpc.getPortsLinked()) {
						nsa.actionPerformed(e);
					}
				}
				else {
					index = index >= nFrames ? (loopBack ? 0 : nFrames - 1) : index;
					fpc.setFrameIndex(index);
					fpc.repaint();
				}
			}
		}
	}

	private transient PropertyChangeListener paginglistener = new PropertyChangeListener() {
		boolean val;

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if(evt.getPropertyName().equals("paging_property")){
				val = (Boolean)evt.getNewValue();
				setEnabled( val);
			} else if(evt.getPropertyName().equals("Series_binding")){
				// Any value other than Boolean.TRUE, including null, turns binding off.
				setSeriesBinding(Boolean.TRUE.equals(evt.getNewValue()));
			}
		}
	};

}
