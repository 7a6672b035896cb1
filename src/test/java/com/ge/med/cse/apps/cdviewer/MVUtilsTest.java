/*
 * Builds fake series from dynamic proxies of DMiObject, each answering from a map of tags, and
 * checks when MVUtils.get2D3DToggleStatus offers the toggle. A 10-image CT series gets it. Two CT
 * images, or ten MG images, do not. A CT series with a PT series gets it, while two CT series do
 * not.
 */
package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiObject;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

/**
 * When the 2D/3D toggle is offered for the selected series.
 */
public class MVUtilsTest {

	private static final String CT = "1.2.840.10008.5.1.4.1.1.2";
	private static final String PT = "1.2.840.10008.5.1.4.1.1.128";
	private static final String MG = "1.2.840.10008.5.1.4.1.1.1.2";

	/** A series of n images of the SOP class, all in one patient and study, stacked 5 mm apart. */
	private static DMObject series(final String sopClass, final int n) {
		final DMiObject[] images = new DMiObject[n];
		for (int i = 0; i < n; i++) {
			HashMap<DMTag, Object> v = values(sopClass);
			// Image i gets "0\0\" + 5i, so the third component steps by 5: 0, 5, ... 45 for ten
			// images. The next value is the same for every image, and the one after numbers the
			// images from 1.
			v.put(new DMTag(0x20, 0x32), "0\\0\\" + (5 * i));
			v.put(new DMTag(0x20, 0x37), "1\\0\\0\\0\\1\\0");
			v.put(new DMTag(0x20, 0x13), Integer.valueOf(i + 1));
			images[i] = peer("IMAGE", v, new DMiObject[0]);
		}
		// The series and its images both take their values from values(sopClass). So patient,
		// study and modality agree throughout one series, and patient and study agree across
		// series.
		return new DMObject(peer("SERIES", values(sopClass), images), null);
	}

	private static HashMap<DMTag, Object> values(String sopClass) {
		HashMap<DMTag, Object> v = new HashMap<DMTag, Object>();
		v.put(new DMTag(0x08, 0x16), sopClass);
		// Any class other than CT or PT is given "MG".
		v.put(new DMTag(0x08, 0x60), CT.equals(sopClass) ? "CT" : PT.equals(sopClass) ? "PT" : "MG");
		v.put(new DMTag(0x10, 0x20), "P1");
		v.put(new DMTag(0x20, 0x0d), "1.2.3");
		v.put(new DMTag(0x08, 0x08), "ORIGINAL\\PRIMARY\\AXIAL");
		return v;
	}

	private static DMiObject peer(final String type, final HashMap<DMTag, Object> v, final DMiObject[] children) {
		// Each proxy answers only the method names listed; every other call returns null.
		return (DMiObject) Proxy.newProxyInstance(DMiObject.class.getClassLoader(), new Class[] { DMiObject.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getType":
						return type;
					case "getValue":
						return v.get(args[0]);
					case "getRelated":
						// Only the "image" relation, in any case, returns children. Images are
						// built with an empty array, so they have none.
						return "image".equalsIgnoreCase((String) args[0]) ? children : new DMiObject[0];
					case "getNumberOfRelated":
						return "image".equalsIgnoreCase((String) args[0]) ? children.length : 0;
					case "getID":
						return type + System.identityHashCode(proxy);
					// equals and hashCode go by identity, so each proxy is distinct from every
					// other in maps and sets.
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return type;
					default:
						return null;
					}
				});
	}

	@Test
	public void oneVolumeSeriesOffers3D() {
		assertTrue(MVUtils.get2D3DToggleStatus(new DMObject[] { series(CT, 10) }));
	}

	@Test
	public void tooFewImagesOrFlatModalityStay2D() {
		assertFalse(MVUtils.get2D3DToggleStatus(new DMObject[] { series(CT, 2) }));
		assertFalse(MVUtils.get2D3DToggleStatus(new DMObject[] { series(MG, 10) }));
	}

	@Test
	public void ctAndPtOfOneStudyFuseIn3D() {
		assertTrue(MVUtils.get2D3DToggleStatus(new DMObject[] { series(CT, 10), series(PT, 6) }));
		// Two CT series of one study give false, so two series alone are not enough; this pairing
		// passes only with one CT and one PT.
		assertFalse(MVUtils.get2D3DToggleStatus(new DMObject[] { series(CT, 10), series(CT, 6) }));
	}
}
