package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.appframework.ApplicationContext;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.dataloader.adv.XpBlankImageLoader;
import com.ge.med.cse.cvf.dataloader.adv.XpReplaceImageLoader;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Cursor;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Action to turn on/off cine and apply mask. */
public class XpCineOnOffAction extends XpCineAction
{
	/** Name of the screen used for multiframe cine. */
	public static final String	SCREEN_MULTIFRAME_CINE	= "MultiframeCine";

	/** Loader that fills the cine port with the multiframe images. */
	private XpReplaceImageLoader repLoader				= new XpReplaceImageLoader();

	/** The prior screen. */
	private String				prevScreenName			= null;
	
	private boolean status = false;

	/**
	 * Instantiates a new, Xperts CineOn/Off action.
	 */
	public XpCineOnOffAction()
	{
		// Change the default cine tooltip
		if(CvUtils.getResourceBundle().getString("XP_CINE_TOOLTIP") != null)
		{
			setToolTip(CvUtils.getResourceBundle().getString("XP_CINE_TOOLTIP"));
		}
	}

	/**
	 * If original screen does not contain multiframe image, then load the multiframe image into a
	 * single port in a MultiframeCine screen. Otherwise just turn on cine on the original screen.
	 * Maintain previous screen so it can be restored when cine is turned off. Called from
	 * XpCineAction.actionPerformed.
	 * 
	 * @return true, if successful
	 */
	@Override
	protected boolean startCine()
	{
	    prevScreenName = null;
	    status = false;
		boolean loadcineport = false;
		DMComposite dmComp = null;
		JComponent origport = getSelectedViewport();
		// use parent composite port
		XpCompositePort cport = (XpCompositePort) (((origport != null) && (origport.getParent() instanceof XpCompositePort)) ? origport.getParent() : null);
		if((origport != null) && (origport instanceof FrameOwner))
		{
			XpImage xi = ((FrameOwner) origport).getFrame();
			if(xi instanceof XpMedicalDmImage)
			{
				DMImage dmImg = ((XpMedicalDmImage) xi).getDMImage();
				String selimguid = (String) dmImg.getValue(DicomUtils.SOPInstanceUID[0], DicomUtils.SOPInstanceUID[1]);
				dmComp = dmImg.getComposite();
				if(dmComp != null)
				{
					int numFrms = CvDSAImageUtils.getNumFrames(dmComp);
					if(numFrms > 1)
					{
						loadcineport = true;
						// Reloading is skipped only if the composite port already holds exactly
						// this multiframe. This is judged by the first, current and last frames
						// all having the selected image's SOP Instance UID.
						if((cport != null) && (cport.getNumFrames() == numFrms))
						{
							XpImage fr0 = cport.getFrame(0);
							XpImage frsel = cport.getFrame(cport.getFrameIndex());
							XpImage frN = cport.getFrame(cport.getNumFrames() - 1);
							String uid0 = null;
							String uidsel = null;
							String uidN = null;
							// One element is reused for all three lookups, and each UID string is
							// read straight after its own getValue call.
							XpDicomElement sopinstanceuid = new XpDicomElement(DicomUtils.SOPInstanceUID[0],
									DicomUtils.SOPInstanceUID[1]);
							if(fr0 instanceof XpDicomObject)
							{
								((XpDicomObject) fr0).getValue(sopinstanceuid);
								uid0 = sopinstanceuid.getStringValue();
							}
							if(frsel instanceof XpDicomObject)
							{
								((XpDicomObject) frsel).getValue(sopinstanceuid);
								uidsel = sopinstanceuid.getStringValue();
							}
							if(frN instanceof XpDicomObject)
							{
								((XpDicomObject) frN).getValue(sopinstanceuid);
								uidN = sopinstanceuid.getStringValue();
							}
							if(Objects.equals(uid0, selimguid) && Objects.equals(uidsel, selimguid) && Objects.equals(uidN, selimguid))
							{
								loadcineport = false;
							}
						}
					}
				}
			}
		}
		if(loadcineport)
		{
			// Loading runs asynchronously. A true result here only means the load was scheduled.
			status = loadCinePort(cport, dmComp);
		}
		else
		{
			status = super.startCine();
		}
		// The off tooltip is set only after a successful start, so a failed start keeps the on
		// tooltip.
		if((CvUtils.getResourceBundle().getString("XP_CINE_OFF_TOOLTIP") != null) && status)
		{
			setToolTip(CvUtils.getResourceBundle().getString("XP_CINE_OFF_TOOLTIP"));
		}
		return status;
	}

	/**
	 * Switch to multiframe screen, load multiframe image, copy selected port attributes to dst
	 * port, and turn on cine. Called by startCine.
	 * 
	 * @param selectedPort the selected port
	 * @param multiFrameComposite the multi frame composite
	 * 
	 * @return true, if successful
	 */
	protected boolean loadCinePort(final XpViewport selectedPort, final DMComposite multiFrameComposite)
	{
		if((selectedPort != null) && (multiFrameComposite != null))
		{
			ApplicationContext appContext = ContextProvider.getApplicationContext(System
					.getProperty("APP_IDENTIFIER"));
			if(appContext != null)
			{
				// The previous screen is remembered so stopCine can restore it. A null value tells
				// stopCine that no multiframe screen was opened.
				prevScreenName = appContext.getCurrentScreen();
				appContext.setCurrentScreen(SCREEN_MULTIFRAME_CINE);
				// Loading runs on a worker thread. Cursor changes and port state updates are
				// passed back to the event dispatch thread.
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Turn on hourglass cursor
						final JFrame parent = (JFrame) SwingUtilities
								.getWindowAncestor((JComponent) getCapable());
						// If no frame window is found, nothing is loaded, yet the method has still
						// returned true and the screen has already been switched.
						if(parent != null)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									Cursor cursor = new Cursor(Cursor.WAIT_CURSOR);
									parent.setCursor(cursor);
								}
							});

							XpViewport cineport = findSelectedViewportByClass(XpViewport.class);
							DataContext dataContext = ContextProvider.getDataContext(System
									.getProperty("APP_IDENTIFIER"));
							DatasetModel model = dataContext.getDatasetModel("DATASET_2D_1");

							DMTagValueInterface[] imgs = { multiFrameComposite };
							String str = model.getDataset().getDataSetValidator().validateImages(imgs);
							
							// Data is loaded only when the validator returns SUPPORTED_MODALITY.
							// State copying and cine start still run when it does not.
							if ("SUPPORTED_MODALITY".equals(str))
							{
								XpBlankImageLoader blankloader = new XpBlankImageLoader();
								model.getDataset().setData(multiFrameComposite);
								TaskMonitor taskMo = appContext.getApplication().getDataLoadingMonitor(); 
								// The blank loader runs first, then the replace loader is set up
								// on the same port and monitor before it runs.
								blankloader.load(cineport, model, CvPropertiesManager.getProperties(), taskMo);
								repLoader.load(cineport, model, CvPropertiesManager.getProperties(), taskMo);
								
								// Run the replace loader off the event dispatch thread
								if(SwingUtilities.isEventDispatchThread())
								{
									Thread thread = new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											repLoader.run();
										}
									});	
									thread.start();
								}
								else
								{
									repLoader.run();
								}
							    
							}
							// This is queued after loading has been started. When repLoader runs
							// on its own thread, frames may still be arriving when cine starts.
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									// Copy attributes from selected port to cine port
									if((selectedPort != null) && (cineport instanceof XpCompositePort))
									{
										CvUtils.copyState(selectedPort, cineport, true);
									}

									// Apply mask if SUB
									if((CvDSAImageUtils.isRecommendedViewingModeSUB(multiFrameComposite)))
									{
										CvDSAImageUtils.applymask(cineport);
									}
									// Turn off hourglass cursor
									Cursor cursor = new Cursor(Cursor.DEFAULT_CURSOR);
									parent.setCursor(cursor);

									// Turn on cine
									getCineCapable().setCine(true);
									if(CvUtils.getResourceBundle().getString("XP_CINE_OFF_TOOLTIP") != null && status)
									{
										setToolTip(CvUtils.getResourceBundle().getString("XP_CINE_OFF_TOOLTIP"));
									}
								}
							});
						}
					}
				});
				thread.start();
				return true;
			}
		}
		return false;
	}

	/**
	 * Turn off cine for MultiframeCine port, clear the manual mask index and update the ports
	 * with the state of the MultiframeCine port. Called by XpCineAction.actionPerformed
	 */
	@Override
	protected void stopCine()
	{
		// The capable's cine is stopped first. The screen restore and mask cleanup that follow
		// apply only if startCine switched screens.
		super.stopCine();
		if(prevScreenName != null)
		{
			final JComponent selcineport = getSelectedViewport();
			final XpViewport maincineport = findSelectedViewportByClass(XpViewport.class);
			// The manual mask index is cleared so a mask chosen in the cine port does not carry
			// over.
			if((selcineport != null) && (selcineport.getClientProperty("manual_mask_index") != null))
			{
				selcineport.putClientProperty("manual_mask_index", null);
			}
			if(maincineport != null)
			{
				CvDSAImageUtils.unapplyMask(maincineport);
			}

			ApplicationContext appContext = ContextProvider.getApplicationContext(System
					.getProperty("APP_IDENTIFIER"));
			if(appContext != null)
			{
				// The screen is switched back before the deferred state copy, so the copy reaches
				// the restored screen's ports.
				appContext.setCurrentScreen(prevScreenName);
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					if(maincineport != null)
					{
						if(getCapable() instanceof XPscreen)
						{
							XPscreen scr = (XPscreen) getCapable();
							// The cine port's state is copied to every viewport on the restored
							// screen.
							for(int i = 0; i < scr.getNumPorts(); i++)
							{
								JComponent port = scr.getPort(i);
								if(port instanceof XpViewport)
								{
									CvUtils.copyState(maincineport, (XpViewport) port, true);
								}
							}
						}
						else
						{
							XpViewport destport = findSelectedViewportByClass(XpViewport.class);
							CvUtils.copyState(maincineport, destport, true);
						}
					}
				}
			});

		}
		if(CvUtils.getResourceBundle().getString("XP_CINE_TOOLTIP") != null)
		{
			setToolTip(CvUtils.getResourceBundle().getString("XP_CINE_TOOLTIP"));
		}
	}
}
