package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XpCinePanel;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * 
 * Action to turn on/off cine mode.
 * 
 */
public class XpCineAction extends BaseAction implements CapableListener
{
	/** The Constant THREE. */
	private static final int	THREE				= 3;

	/** The Constant TWO. */
	private static final int	TWO					= 2;

	/** The Constant ONE. */
	private static final int	ONE					= 1;

	/** The Constant ZERO. */
	private static final int	ZERO				= 0;
	
	/** The Constant THOUSAND. */
	private static final int	THOUSAND	  = 1000;

	/** The Constant FIFTY. */
	private static final int	FIFTY		  = 50;

    /** The Constant HUNDRED. */
	private static final int	HUNDRED   = 100;

	/** The Constant TWENTY. */
	private static final int	TWENTY	   = 20;
	
	/** The from. */
	private int					from				= 0;

	/** The to. */
	private int					to					= 0;

	/** The rate. */
	private int					rate				= 10;

	/** The previous rows value. */
	private static int[]		prevrows		= null;

	/** The previous columns value. */
	private static int[]		prevcols		= null;
	
	/** if isCineOn is true, cine mode is on. */
	private boolean				isCineOn		= false;

	/** The carea (Control Area). */
	XPcontrolArea				carea			= null;
	
	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	@Override
	protected String getName()
	{
		return "XP_CINE";
	}

	/**
	 * Toggles cine, optionally applying the frame range and rate given as parameters.
	 * 
	 * @param e the e
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 *      actionPerformed
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The Tools menu shares this action with the toolbar's Cine; only the menu item opens the panel.
		if((carea != null) && (e.getSource() instanceof JMenuItem))
		{
			carea.getSelector().setSelectedItem(XpCinePanel.class.getName());
		}
		CineCapable ccap = getCineCapable();
		from = ZERO;
		// The last valid frame index is one less than the frame count, so a 10-frame series plays
		// 0 to 9 by default.
		to = ((FrameCapable) ccap).getNumFrames() - 1;
		rate = ccap.getCineRate();
		// Any stored rate below 20 is replaced by 100, so a leftover rate of 10 becomes 100 before
		// the parameters are read.
		rate = (rate < TWENTY) ? HUNDRED : rate;
		isCineOn = ccap.getCine();
		int temp = ZERO;
		String[] params = getParams();
		setParams(null);
		int skip = ccap.getCineSkip();
		if(params != null)
		{
			if(params.length == ONE)
			{
				// A single parameter gives the speed, and its sign sets the direction. For
				// example, -25 plays backwards at 1000 / 25 = 40. A value that is not a number
				// throws NumberFormatException out of this method.
				temp = Integer.valueOf(params[0]);
				if(temp < 0)
				{
					temp = -temp;
					// Only the sign of the stored skip changes here. Its size stays the same, so a
					// skip of 2 becomes -2.
					ccap.setCineSkip((-ONE) * Math.abs(skip));
				}
				else if(temp > 0)
				{
					ccap.setCineSkip(ONE * Math.abs(skip));
				}
				else
				{
					getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// invalid
																													// param
					setParams(null);
					return;
				}
				// Zero has already returned, so temp is at least 1 here and this branch never
				// runs. Speeds above 50 are capped at a rate of 20, and speeds 1 to 50 give 1000 /
				// speed, for example 4 gives 250.
				if(temp < ONE)
				{
					rate = THOUSAND;
				}
				else if(temp > FIFTY)
				{
					rate = TWENTY;
				}
				else
				{
                    rate = THOUSAND / temp;
				}
			}
			else if(params.length == TWO)
			{
				temp = Integer.valueOf(params[0]);
				// Frame numbers in the parameters are 1-based. The first must be between 1 and the
				// frame count, and the second must be greater than the first. For example, "3 7"
				// plays indexes 2 to 6.
				if((temp <= from) || (temp > (to + 1)))
				{
					getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// invalid
																													// param
					setParams(null);
					return;
				}
				from = temp - 1;
				temp = Integer.valueOf(params[1]);
				if((temp <= from) || (temp > (to + 1)))
				{
					getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// invalid
																													// param
					setParams(null);
					return;
				}
				to = temp - 1;
			}
			else if(params.length == THREE)
			{
				// Three parameters combine the range check of the two-parameter form with the
				// signed speed of the one-parameter form.
				temp = Integer.valueOf(params[0]);
				if((temp <= from) || (temp > (to + 1)))
				{
					getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// invalid
																													// param
					setParams(null);
					return;
				}
				from = temp - 1;
				temp = Integer.valueOf(params[1]);
				if((temp <= from) || (temp > (to + 1)))
				{
					getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// invalid
																													// param
					setParams(null);
					return;
				}
				to = temp - 1;
				temp = Integer.valueOf(params[2]);
				if(temp < 0)
				{
					temp = -temp;
					ccap.setCineSkip((-ONE) * Math.abs(skip));
				}
				else if(temp > 0)
				{
					ccap.setCineSkip(ONE * Math.abs(skip));
				}
				else
				{
					getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// invalid
																													// param
					setParams(null);
					return;
				}
				if(temp < ONE)
				{
					rate = THOUSAND;
				}
				else if(temp > FIFTY)
				{
					rate = TWENTY;
				}
				else
				{
					rate = THOUSAND / temp;
				}
			}
			else
			{
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("TOO_MANY_PARAM"));// too
																														// many
																														// params
				setParams(null);
				return;
			}
			// The parameters are cleared on every path that finishes or fails, so they never carry
			// over into the next toggle.
			setParams(null);
		}
		// The cine state read before parsing decides the toggle, so the parameters only take
		// effect when cine is being turned on.
		if(isCineOn)
		{
			stopCine();
			Icon icon = CvUtils.getIcon("CINE_OFF_ICON");
			if(icon != null)
			{
				putValue(Action.SMALL_ICON, icon);
			}
		}
		else
		{
			// The on icon is shown only if cine really started. A rejected range leaves the icon
			// unchanged.
			if(startCine())
			{
				Icon icon = CvUtils.getIcon("CINE_ON_ICON");
				if(icon != null)
				{
					putValue(Action.SMALL_ICON, icon);
				}
			}
		}
	}

	/**
	 * Sets the cine.
	 * 
	 * @return true, if successful
	 */
	protected boolean startCine()
	{
		boolean returnValue = false;
		CineCapable cap = getCineCapable();
		cap.setStartOffset(from);
		cap.setEndOffset(to);
		// The span is read back after setting, so any clamping done by the capable is taken into
		// account. Cine needs at least one frame of span, and the span must be at least the size
		// of the skip. For example, a span of 1 with a skip of 2 is refused.
		int totalimgs = cap.getEndOffset() - cap.getStartOffset();
		if((totalimgs != ZERO) && (totalimgs >= Math.abs(cap.getCineSkip())))
		{
			cap.setCineRate(rate);
			cap.setCine(true);
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Disables cine for the active port.
	 */

	protected void stopCine()
	{
		CineCapable cap = getCineCapable();
		cap.setCine(false);
		getScreen().updateUI();
	}

	/**
	 * Helper method to return active screen.
	 * 
	 * @return active screen
	 */
	protected JComponent getScreen()
	{
		// If the capable is not a screen, the UI update goes to a detached panel and has no
		// visible effect.
		return ((getCapable() instanceof XPscreen) ? (XPscreen) getCapable() : new JPanel());
	}

	/**
	 * Selection changed.
	 * 
	 * @param oldPort the old port
	 * @param newPort the new port
	 * 
	 * @see com.ge.med.terra.xpv.base.CapableListener#selectionChanged(javax.swing.JComponent,
	 *      javax.swing.JComponent) Selection changed
	 */
	@Override
	public void selectionChanged(JComponent oldPort, JComponent newPort)
	{
	}

	/**
	 * Sets the properties.
	 * 
	 * @param properties the new properties
	 * 
	 * @see com.ge.med.terra.xpv.base.CapableListener#setProperties(java.util.Properties) Sets
	 *      the properties
	 */
	@Override
	public void setProperties(Properties properties)
	{
		// Ignore
	}

	/**
	 * Sets the screen.
	 * 
	 * @param screen the new screen
	 * 
	 * @see com.ge.med.terra.xpv.base.CapableListener#setScreen(com.ge.med.terra.xpv.base.XPscreen)
	 *      Sets the screen
	 */
	@Override
	public void setScreen(XPscreen screen)
	{
		// Ignore
	}

	/**
	 * Sets the control area that contains this action.
	 * 
	 * @param ca the ca
	 */
	@Override
	public void setControlArea(XPcontrolArea ca)
	{
		carea = ca;
	}
}
