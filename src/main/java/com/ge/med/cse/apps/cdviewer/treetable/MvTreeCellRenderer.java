/*
 * Renders media viewer tree nodes, choosing icons and tooltips by node type (patient, study or
 * series). getTreeCellRendererComponent stores the node in tnode before calling the superclass.
 * The superclass then asks getLeafIcon, getOpenIcon or getClosedIcon for the icon, so those
 * getters depend on tnode already holding the current node. The icons are static and shared by
 * every instance.
 */
package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.cse.apps.cdviewer.DataSelector;
import com.ge.med.cse.apps.cdviewer.MVAppConstants;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The Tree Cell Renderer for the MV Tree
 *
 */
public class MvTreeCellRenderer extends DefaultTreeCellRenderer
{
	private DataSelector.MvTreeNode tnode = null;

	public static ImageIcon closePatIcon = null;
	public static ImageIcon openPatIcon = null;
	public static ImageIcon closeExamIcon = null;
	public static ImageIcon openExamIcon = null;
	public static ImageIcon closeSeriesIcon = null;
	public static ImageIcon openSeriesIcon = null;
	public static ImageIcon leafSeriesIcon = null;
	
	/**
	 * Loading stops at the first exception, so that icon and every icon after it stay null and the
	 * error is only printed.
	 */
	static
	{
		try
		{
			closePatIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/ico-patient-closed.png"));
			openPatIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/ico-patient-open.png"));
			closeExamIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/ico-exam-closed.png"));
			openExamIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/ico-exam-open.png"));
			closeSeriesIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/ico-series-closed.png"));
			openSeriesIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/ico-series-open.png"));
			leafSeriesIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/ico-series-leaf.png"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	@Override
	/** Method to return the configured renderer component.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,	boolean leaf, int row, boolean hasFocus)
	{
		if(value instanceof DataSelector.MvTreeNode)
		{
			// One renderer component serves all rows, so tnode is overwritten on each call; a
			// value that is not an MvTreeNode leaves both tnode and the component as last
			// configured.
			tnode = (DataSelector.MvTreeNode)value;
			String type = tnode.getNodeType();
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
			// Types are compared exactly, so no tooltip is set here for any other type.
			if(type.equals("patient"))
				setToolTipText(MVAppConstants.I18N.PATIENT_ + tnode.getUserObject().toString());
			else if(type.equals("study"))
				setToolTipText(MVAppConstants.I18N.STUDY_ + tnode.getUserObject().toString());
			else if(type.equals("series"))
				setToolTipText(MVAppConstants.I18N.SERIES_ + tnode.getUserObject().toString());
		}
		return this;
	}

	@Override
	public void setOpenIcon(Icon newIcon)
	{
		// The passed icon is discarded and null is stored instead, so icons from the look and feel
		// never take effect, and unmatched types fall back to null.
		super.setOpenIcon(null);
	}

	@Override
	public void setClosedIcon(Icon newIcon)
	{
		super.setClosedIcon(null);
	}

	@Override
	public Icon getLeafIcon()
	{
		// Only series leaves get their own icon; any other leaf uses the superclass icon.
		String type = tnode.getNodeType();
		if(type.equals("series"))
			return leafSeriesIcon;
		return super.getLeafIcon();
	}

	@Override
	public Icon getClosedIcon()
	{
		String type = tnode.getNodeType();
		if(type.equals("patient"))
			return closePatIcon;
		if(type.equals("study"))
			return closeExamIcon;
		if(type.equals("series"))
			return closeSeriesIcon;
		return super.getClosedIcon();
	}

	@Override
	public Icon getOpenIcon()
	{
		String type = tnode.getNodeType();
		if(type.equals("patient"))
			return openPatIcon;
		if(type.equals("study"))
			return openExamIcon;
		if(type.equals("series"))
			return openSeriesIcon;
		return super.getOpenIcon();
	}
}
