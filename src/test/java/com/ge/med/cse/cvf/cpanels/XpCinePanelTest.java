package com.ge.med.cse.cvf.cpanels;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.xpv.base.XPscreen;

import org.junit.Test;

/** The cine panel on a screen. */
public class XpCinePanelTest {

	/**
	 * With lazy loading the panel's controls are built when it is first shown; cine offsets the
	 * screen reports before that are left for the panel's first start.
	 */
	@Test
	public void cineOffsetsBeforeTheFirstStartAreLeftForIt() {
		CvPropertiesManager.getProperties().setProperty("isLazyLoading", "true");
		try {
			XpCinePanel p = new XpCinePanel();
			XPscreen s = new XPscreen();
			p.setScreen(s);
			s.putClientProperty("CineStartOffset", 2);
			s.putClientProperty("CineEndOffset", 5);
			assertEquals(false, p.uiIntiated);
		} finally {
			CvPropertiesManager.getProperties().remove("isLazyLoading");
		}
	}
}
