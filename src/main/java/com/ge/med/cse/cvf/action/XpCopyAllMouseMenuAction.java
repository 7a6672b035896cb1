package com.ge.med.cse.cvf.action;

/**
 * This is the copy-only version of the cut and copy menu action.
 */
public class XpCopyAllMouseMenuAction extends XpCutCopyMouseMenuAction
{
	/** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
	 * Copy all ROIs and Graphicals to all the other ports. Constructor for the XpCopyall
	 * action: Only copy and not cut the annotations (ROIs and graphicals)
	 */
	public XpCopyAllMouseMenuAction()
	{
		// Passing false makes the parent copy the annotations instead of cutting them.
		super(false);
	}

	/**
	 * Gets the name of the action. Needed by the BaseAction.
	 * 
	 * @return the name
	 */
	@Override
	protected String getName()
	{
		return "XpCopyAllKeyAction";
	}
}
