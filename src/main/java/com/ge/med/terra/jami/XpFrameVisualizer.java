package com.ge.med.terra.jami;

/**
 * A port showing one scene; the cells of a composite port are frame visualizers.
 */
public class XpFrameVisualizer extends XpSingularPort {

    private XpImageScene scene = null;
    private String dicomSource = null;

    public XpFrameVisualizer(String renderType) {
        super(renderType);
    }

    public XpFrameVisualizer() {
        super();
    }

    public XpImageScene getScene() {
        return scene;
    }

    protected String getDicomSourceName() {
        return dicomSource;
    }

    /** Shows scene (null clears the port); src names where its header comes from. */
    public void setFrameScene(XpImageScene scene, String src) {
        this.scene = scene;
        this.dicomSource = src;
        // The header source is stored before syncScene, so it is already in place when the port
        // takes up the new scene.
        syncScene();
    }

    /** A visualizer with the same renderer showing a copy of the scene. */
    public Object clone() {
        // The copy is built with this port's renderer class, so it renders the same way.
        XpFrameVisualizer fv = new XpFrameVisualizer(getMedicalImageVc().getImageVc().getRendererName());
        fv.setSize(getSize());
        fv.setPreferredSize(getPreferredSize());
        fv.setDrawBorder(isDrawBorder());
        // Without a scene the copy stays empty. A scene is cloned, so the copy gets its own
        // attributes object.
        if (scene != null) {
            fv.setFrameScene((XpImageScene) scene.clone(), dicomSource);
        }
        return fv;
    }
}
