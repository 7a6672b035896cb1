package com.ge.med.cse.cvf.j3d;

import static org.junit.Assert.assertEquals;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.j3d.T3DViewport;

import org.junit.Test;

public class J3DLinkDirectorsTest {

    @Test
    public void zoomIsCopiedAndPanStaysInThePlane() {
        XjVolumeInfo vol = J3DLinkedCursorDirectorTest.volume();
        T3DViewport a = J3DLinkedCursorDirectorTest.port(vol, new double[] { 0, 0, -1 }, new double[] { 0, 1, 0 });
        T3DViewport b = J3DLinkedCursorDirectorTest.port(vol, new double[] { 0, 0, -1 }, new double[] { 0, 1, 0 });
        T3DViewport c = J3DLinkedCursorDirectorTest.port(vol, new double[] { 0, 1, 0 }, new double[] { 0, 0, 1 });

        J3DZoomLinkedDirector zoom = new J3DZoomLinkedDirector();
        zoom.connectViewport(a);
        zoom.connectViewport(b);
        zoom.connectViewport(c);
        a.setViewHeight(120);
        assertEquals(120, b.getViewHeight(), 1e-9);
        assertEquals(120, c.getViewHeight(), 1e-9);
        zoom.disconnectAllViewports();
        a.setViewHeight(80);
        assertEquals(120, b.getViewHeight(), 1e-9);

        J3DPANLinkedDirector pan = new J3DPANLinkedDirector();
        pan.connectViewport(a);
        pan.connectViewport(b);
        // a move across the screen is copied; paging (along the view) is not
        a.setCamera(new double[] { 3, 0, 4 }, new double[] { 3, 0, 5 }, new double[] { 0, 1, 0 });
        double[] lb = b.getLookPoint(null);
        assertEquals(3, lb[0], 1e-9);
        assertEquals(0, lb[2], 1e-9);
    }
}
