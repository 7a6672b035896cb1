/*
 * Moves the selected port back by one page of frames; a page is rows times columns for a grid
 * display and one frame otherwise. When the step would go before the first frame and series
 * binding is on, the request goes to an XpPreviousSeriesAction, unless ports are linked. Before
 * that call, the cvf.paging.seriesbinding.startFromFirstImage setting is passed to it through
 * setStartFromFirstImage. Otherwise the index is clamped to 0 or, with cvf.paging.loopback,
 * wrapped to the last frame; setCapable shares the capable with that series action and listens for
 * paging and series-binding changes.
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

public class XpPageUpAction extends BaseAction {
    private static final TransactionLogName pageUpTID  = new TransactionLogName("XpPageUpKeyAction");
	@Override
	protected String getName() {
		return "XpPageUpAction";
	}
	private static final long serialVersionUID = 1L;
	private boolean _seriesBinding = false;
	/**
	 * Created lazily the first time binding is on, and kept afterwards; setCapable passes each new
	 * capable on to it.
	 */
	private XpPreviousSeriesAction psa = null;
	private static final boolean loopBack = CvPropertiesManager.getBoolean("cvf.paging.loopback", false);
	/**
	 * Read once at class load with default true, and handed to the previous-series action before
	 * every series step.
	 */
	private static final boolean startFromFirstImage = CvPropertiesManager.getBoolean("cvf.paging.seriesbinding.startFromFirstImage", true);

	/**
	 * A newly created series action receives whatever getCapable returns at this moment;
	 * setCapable calls this last, so that is the new capable.
	 */
	public void setSeriesBinding(boolean seriesBinding){
		_seriesBinding = seriesBinding;
		if(psa == null && seriesBinding) {
			psa = new XpPreviousSeriesAction();
			psa.setCapable(getCapable());
		}
	}

	@Override
	public void setCapable(Capable cap) {
		super.setCapable(cap);
		if(psa != null)
			psa.setCapable(cap);
		Capable compcap = cap;
		if(!(cap instanceof JComponent))
			compcap = (compcap = cap.getCapable(PagingCapable.class.getName())) != null ? compcap : cap;

		if(compcap != null && compcap instanceof JComponent){
			compcap.removePropertyChangeListener(paginglistener);
			compcap.addPropertyChangeListener(paginglistener);
		}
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

				// Example: a 2 by 2 grid at frame 2 gives index -2; with binding on, the previous
				// series loads, otherwise the index becomes 0, or nFrames - 1 with loopback, e.g.
				// 9 for 10 frames.
				int index = fpc.getFrameIndex() - imgsPerPage;
				if(index < 0 && _seriesBinding && psa != null)
				{
					XpLinkPortCapable lpc = (XpLinkPortCapable)getCapable().getCapable(XpLinkPortCapable.class.getName());
					if (lpc == null || !lpc.getPortsLinked()){
						// Set on each call, since the same psa instance serves every page-up.
						psa.setStartFromFirstImage(startFromFirstImage);
						psa.actionPerformed(e);
					}
				} else {
					// nFrames is needed only for the loopback target, so it is read only in this
					// branch.
					int nFrames = fpc.getNumFrames();
					index = index < 0 ? (loopBack ? nFrames - 1 : 0) : index;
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
				// Any value other than Boolean.TRUE, including null, turns binding off; turning it
				// on creates psa if it does not exist yet.
				setSeriesBinding(Boolean.TRUE.equals(evt.getNewValue()));
			}
		}
	};

}
