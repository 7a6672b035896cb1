package com.ge.med.terra.jami.j3d;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * The image component of a 3D port: it shows the reformatter's picture and holds the overlays
 * (cursor, trackball, ROIs), which find their coordinate transforms through it.
 */
public class T3DComponent extends XpImage2DVc {

    private final T3DReformatter reformatter;
    private final T3DViewport port;

    public T3DComponent(T3DReformatter reformatter, T3DViewport port) {
        this.reformatter = reformatter;
        this.port = port;
        setLayout(null);
        setOpaque(true);
    }

    public T3DReformatter getReformatter() {
        return reformatter;
    }

    /** The luminance picture with its slice geometry, or null before the first render. */
    public XpImage getFrame() {
        // Any runtime failure while getting the frame is treated as no picture yet.
        try {
            return reformatter.getRenderer().getFrame();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An overlay added to a shown picture takes its size at once. */
    protected void addImpl(java.awt.Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (comp instanceof XpVisualComponent) {
            comp.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    /** Keeps the overlays the size of the picture. */
    public void doLayout() {
        for (int i = 0; i < getComponentCount(); i++) {
            java.awt.Component c = getComponent(i);
            if (c instanceof XpVisualComponent) {
                c.setBounds(0, 0, getWidth(), getHeight());
            }
        }
    }

    protected void paintComponent(Graphics g) {
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (port != null) {
            // Renders first, so the picture drawn below is current. This is where the buffers
            // follow the component's size.
            port.renderIfNeeded();
        }
        // Nothing is drawn over the black fill until the reformatter has output and a volume. The
        // picture is scaled to the component.
        BufferedImage img = (reformatter.getWidth() > 0 && reformatter.getVolumeModel() != null) ? reformatter.getRGB() : null;
        if (img != null) {
            g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
        }
    }

    /**
     * The picture-to-RAS transform: column 0 one pixel to the right, column 1 one pixel down,
     * column 2 one millimetre into the screen, column 3 the upper left pixel.
     */
    public CTransform getDisplayToRAS(CTransform result) {
        if (result == null) {
            result = new CTransform();
        }
        double[] eye = reformatter.getEyePoint(null);
        double[] look = reformatter.getLookPoint(null);
        double[] up = reformatter.getUp(null);
        int h = reformatter.getHeight();
        int w = reformatter.getWidth();
        // Before the reformatter has output, the component's size is used, at least 1, so sp stays
        // finite.
        if (h <= 0) {
            h = Math.max(1, getHeight());
            w = Math.max(1, getWidth());
        }
        double[] v = norm(new double[] { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] });
        // Screen down is minus up, and r = down × view is screen right. u is then rebuilt from v
        // and r, so r, u and v are orthogonal even when up is not perpendicular to the view.
        double[] u0 = norm(new double[] { -up[0], -up[1], -up[2] });
        double[] r = norm(cross(u0, v));
        double[] u = norm(cross(v, r));
        // Millimetres per pixel. For example, a 300 mm view height over 600 rows gives 0.5. The
        // same spacing is used across, so pixels are square.
        double sp = reformatter.getViewHeight() / h;
        double[] ul = new double[3];
        for (int i = 0; i < 3; i++) {
            // The look point is the picture centre. Step back half the width along right and half
            // the height along down.
            ul[i] = look[i] - (w * 0.5) * r[i] * sp - (h * 0.5) * u[i] * sp;
        }
        result.set(r[0] * sp, u[0] * sp, v[0], ul[0],
                   r[1] * sp, u[1] * sp, v[1], ul[1],
                   r[2] * sp, u[2] * sp, v[2], ul[2],
                   0, 0, 0, 1);
        return result;
    }

    /** The transform from coordinate system cs to the picture's pixels. */
    private CTransform toDisplay(byte cs) {
        CTransform t = new CTransform();
        switch (cs) {
            case 3: {
                // A normalized 0..1 picture is scaled up to pixels: x by the width, y by the
                // height.
                int w = Math.max(1, reformatter.getWidth() > 0 ? reformatter.getWidth() : getWidth());
                int h = Math.max(1, reformatter.getHeight() > 0 ? reformatter.getHeight() : getHeight());
                t.m[0] = w;
                t.m[5] = h;
                return t;
            }
            case 2:
            case 4:
            case 5: {
                // RAS to display is the inverse of getDisplayToRAS. LPS and voxel coordinates are
                // first taken to RAS, then through it.
                CTransform w2d = getDisplayToRAS(null).inverse();
                if (cs == 2) {
                    return w2d;
                }
                CTransform toRas = new CTransform();
                if (cs == 4) {
                    // LPS to RAS negates x and y and keeps z.
                    toRas.m[0] = -1;
                    toRas.m[5] = -1;
                } else {
                    com.ge.med.idc.XjVolumeInfo vol = reformatter.getVolume();
                    // Without a volume the voxel transform is left as a fresh CTransform.
                    if (vol != null) {
                        XjVolumeUtils.calculateVoxelRASTransform(vol, toRas, new CTransform());
                    }
                }
                return toRas.leftMultiply(w2d, new CTransform());
            }
            default:
                // Systems 0 and 1 are already display pixels.
                return t;
        }
    }

    /**
     * Coordinate systems: 0 picture pixel and 1 display (the same, the picture fills the
     * component), 2 RAS, 3 normalized picture (0..1), 4 LPS, 5 voxel of the volume. Display
     * depth z is millimetres along the view direction from the view plane.
     */
    public CTransform getTransform(byte from, byte to) {
        // Goes from 'from' to display pixels and then out to 'to'. Both transforms are rebuilt
        // from the current camera on each call.
        CTransform a = toDisplay(from);
        CTransform b = toDisplay(to).inverse();
        return a.leftMultiply(b, new CTransform());
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    /**
     * Normalizes a in place and returns it. A zero vector comes back unchanged rather than divided
     * by zero.
     */
    static double[] norm(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        if (l > 0) {
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
        return a;
    }
}
