package com.ge.med.terra.jami.capable;

import java.util.List;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpUserAnnotationModel;

/**
 * The user annotations (text placed by the user) of a display.
 */
public interface UserAnnoCapable extends Capable {

	public void add(XpUserAnnotationModel m);

	/**
	 * True when m was one of the display's annotations and is now removed.
	 */
	public boolean remove(XpUserAnnotationModel m);

	public List getUserAnnos();
}
