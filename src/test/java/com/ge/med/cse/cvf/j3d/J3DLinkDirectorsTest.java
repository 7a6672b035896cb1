/*
 * Exercises the zoom and pan link directors on test viewports, then the pan director on the two 3D
 * ports of a fused screen loaded from the viewer's properties. Zoom linking copies the view height
 * to every connected port, including one with a different orientation, until
 * disconnectAllViewports is called. Pan linking copies only motion across the view plane. The
 * second test registers a data context and ends by disconnecting the director and turning off
 * permanent port linking on the shared manager singleton, so later tests start unlinked.
 */
package com.ge.med.cse.cvf.j3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ge.med.cse.apps.cdviewer.CDViewerAppMain;
import com.ge.med.cse.apps.cdviewer.MVDataContext;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.screenbuilder.ScreenLoader;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.Properties;
import java.util.function.Supplier;

import org.junit.Test;

public class J3DLinkDirectorsTest {

    @Test
    public void zoomIsCopiedAndPanStaysInThePlane() {
        XjVolumeInfo vol = J3DLinkedCursorDirectorTest.volume();
        T3DViewport a = J3DLinkedCursorDirectorTest.port(vol, new double[] { 0, 0, -1 }, new double[] { 0, 1, 0 });
        T3DViewport b = J3DLinkedCursorDirectorTest.port(vol, new double[] { 0, 0, -1 }, new double[] { 0, 1, 0 });
        // Port c looks along -y while a and b look along +z, so the zoom link is checked across
        // orientations.
        T3DViewport c = J3DLinkedCursorDirectorTest.port(vol, new double[] { 0, 1, 0 }, new double[] { 0, 0, 1 });

        J3DZoomLinkedDirector zoom = new J3DZoomLinkedDirector();
        zoom.connectViewport(a);
        zoom.connectViewport(b);
        zoom.connectViewport(c);
        a.setViewHeight(120);
        assertEquals(120, b.getViewHeight(), 1e-9);
        assertEquals(120, c.getViewHeight(), 1e-9);
        // Once the ports are disconnected, a's new height of 80 no longer reaches b, which keeps
        // 120.
        zoom.disconnectAllViewports();
        a.setViewHeight(80);
        assertEquals(120, b.getViewHeight(), 1e-9);

        J3DPANLinkedDirector pan = new J3DPANLinkedDirector();
        pan.connectViewport(a);
        pan.connectViewport(b);
        // a move across the screen is copied; paging (along the view) is not
        a.setCamera(new double[] { 3, 0, 4 }, new double[] { 3, 0, 5 }, new double[] { 0, 1, 0 });
        // a's look point moved from the origin to (3, 0, 5): the x shift of 3 lies in the plane
        // and is copied, and the z shift of 5 runs along the view, so b's look z stays 0.
        double[] lb = b.getLookPoint(null);
        assertEquals(3, lb[0], 1e-9);
        assertEquals(0, lb[2], 1e-9);
    }

    @Test
    public void fusedAxialPortsShowTheAxialViewOfASinglePort() throws Exception {
        Properties prop = new Properties();
        // The screen definitions are read from the MediaViewer.properties resource beside
        // CDViewerAppMain, and the data context is registered under the same name the screen
        // receives as APP_IDENTIFIER.
        prop.load(CDViewerAppMain.class.getResourceAsStream("MediaViewer.properties"));
        ContextProvider.registerDataContext("MediaViewer", new MVDataContext());
        BaseScreen screen = new BaseScreen();
        screen.putClientProperty("APP_IDENTIFIER", "MediaViewer");
        new ScreenLoader(screen, prop).showScreen("DefaultFused");
        J3DViewport ct = (J3DViewport) screen.getPort(0), pt = (J3DViewport) screen.getPort(1);
        // the viewer links the pan of the 3D ports before the CT and then the PT arrive
        J3DPANLinkedDirector pan = new J3DPANLinkedDirector();
        pan.connectViewport(ct);
        pan.connectViewport(pt);
        // Each call builds a new volume with the same off-centre geometry (origin -60, -30, 0 and
        // 2 mm slices), so the CT and PT ports get distinct but equal volumes.
        Supplier<DynamicVolume> off = () -> new DynamicVolume(new int[] { 24, 20, 10 }, new double[] { -60, -30, 0 },
                new double[] { 1, 0, 0 }, new double[] { 0, 1, 0 }, new double[] { 0, 0, 2 }, new DMTagValueInterface[0]);
        ct.setVolume(off.get());
        pt.setVolume(off.get());
        // A lone axial port given the CT volume is the reference: the pan link must leave each
        // fused port at exactly that default eye and look point.
        J3DViewport single = new J3DViewport();
        single.setSupportedViewTypes(new String[] { "AXIAL" });
        single.setViewType("AXIAL");
        single.setVolume(ct.getVolume());
        for (J3DViewport p : new J3DViewport[] { ct, pt }) {
            assertArrayEquals(single.getEyePoint(null), p.getEyePoint(null), 1e-6);
            assertArrayEquals(single.getLookPoint(null), p.getLookPoint(null), 1e-6);
        }
        // Resets the link state shared through the manager singleton, so other tests do not
        // inherit linked ports.
        pan.disconnectAllViewports();
        J3DPortLinkingManager.getInstance().setPermanentPortsLinked(false);
    }
}
