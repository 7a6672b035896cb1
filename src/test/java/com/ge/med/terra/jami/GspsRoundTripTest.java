package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.jami.platform.dm.XpDMgsps;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpFreeHandRoi;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A saved presentation state reads back with the window, zoom, pan, orientation and graphics of
 * each image.
 */
public class GspsRoundTripTest {

    @Test
    public void stateSurvivesWriteAndRead() throws Exception {
        XpMedicalImage[] imgs = new XpMedicalImage[2];
        List scenes = new ArrayList();
        for (int i = 0; i < 2; i++) {
            imgs[i] = TestImages.image(TestImages.flat(32, 32, 10), TestImages.header(40, 400,
                    "8,22", "1.2.840.10008.5.1.4.1.1.2", "8,24", "1.2.3." + i, "32,14", "1.2.3.9"));
            XpImageScene s = new XpImageScene(imgs[i]);
            XpImageRenderAttributes a = s.getImageRenderAttributes();
            a.setWindowing(400 + i, 40);
            a.setZoom(2);
            a.setPan(5, 6);
            scenes.add(s);
        }
        ((XpImageScene) scenes.get(0)).getImageRenderAttributes().getImageOrientation().setAngle(Math.PI / 2);
        XpFreeHandRoi roi = new XpFreeHandRoi(1, 2);
        roi.addPoint(new Point2D.Double(3, 4));
        ((XpImageScene) scenes.get(1)).add(roi);
        XpCPI cpi = XpCPI.createCPI(scenes, new Dimension(100, 100), true);

        XpCPI back = XpDMgsps.getCPI(new XpDMgsps(imgs, cpi, null).getGSPS(null));

        assertEquals(2, back.getScenes().size());
        XpImageRenderAttributes a1 = ((XpImageScene) back.getScenes().get(1)).getImageRenderAttributes();
        assertEquals(401, a1.getWindowWidth(), 1e-6);
        assertEquals(40, a1.getWindowLevel(), 1e-6);
        assertEquals(2, a1.getZoom(), 1e-6);
        assertEquals(5, a1.getPanX(), 1e-6);
        assertEquals(90, Math.toDegrees(a1.getImageOrientation().getAngle()), 1e-6);
        List rois = ((XpImageScene) back.getScenes().get(1)).getRois();
        assertEquals(1, rois.size());
        assertTrue(((RoiActor) rois.get(0)).gspsDescription().getPoints().length >= 2);
    }
}
