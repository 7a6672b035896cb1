package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Vector;

/**
 * One row of the series tree table: a DM object that may expand into child rows.
 */
public interface TableRowObject {

	boolean hasChild();

	boolean isExpanded();

	/**
	 * True for a row shown under another row; hasChild tells whether this row has child rows of
	 * its own.
	 */
	boolean isChild();

	Object getValue(DMTag dmTag);

	void toggleExpanded();

	/** The child rows; null when the row has none. */
	Vector getChildren();

	Object getID();

	DMObject getDMObject();
}
