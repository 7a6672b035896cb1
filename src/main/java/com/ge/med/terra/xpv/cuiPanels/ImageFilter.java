package com.ge.med.terra.xpv.cuiPanels;

import com.ge.med.terra.jami.filter.XpImageConvolution;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * The image filters offered to the user: edge enhancement E1 (light) to E3 (strong), smoothing S1
 * (light) to S3 (strong) and the lung filter. E21, E22 and E23 lie evenly between E2 and E3; S11
 * between S1 and S2; S21 between S2 and S3. Each filter is made once and shared.
 */
public final class ImageFilter {

    /**
     * Made on first use inside static synchronized methods, so each is made once even with several
     * threads.
     */
    private static XpImageConvolution e21 = null;
    private static XpImageConvolution e22 = null;
    private static XpImageConvolution e23 = null;
    private static XpImageConvolution s11 = null;
    private static XpImageConvolution s21 = null;

    private ImageFilter() {
    }

    public static XpImageConvolution E1() {
        return XpImageConvolution.E1();
    }

    public static XpImageConvolution E2() {
        return XpImageConvolution.E2();
    }

    public static synchronized XpImageConvolution E21() {
        if (e21 == null) {
            // A quarter of the way from E2 to E3: k = E2 + 0.25 * (E3 - E2).
            e21 = between("E21", XpImageConvolution.E2(), XpImageConvolution.E3(), 0.25f);
        }
        return e21;
    }

    public static synchronized XpImageConvolution E22() {
        if (e22 == null) {
            e22 = between("E22", XpImageConvolution.E2(), XpImageConvolution.E3(), 0.5f);
        }
        return e22;
    }

    public static synchronized XpImageConvolution E23() {
        if (e23 == null) {
            // Three quarters of the way from E2 to E3.
            e23 = between("E23", XpImageConvolution.E2(), XpImageConvolution.E3(), 0.75f);
        }
        return e23;
    }

    public static XpImageConvolution E3() {
        return XpImageConvolution.E3();
    }

    public static XpImageConvolution S1() {
        return XpImageConvolution.S1();
    }

    public static synchronized XpImageConvolution S11() {
        if (s11 == null) {
            s11 = between("S11", XpImageConvolution.S1(), XpImageConvolution.S2(), 0.5f);
        }
        return s11;
    }

    public static XpImageConvolution S2() {
        return XpImageConvolution.S2();
    }

    public static synchronized XpImageConvolution S21() {
        if (s21 == null) {
            s21 = between("S21", XpImageConvolution.S2(), XpImageConvolution.S3(), 0.5f);
        }
        return s21;
    }

    public static XpImageConvolution S3() {
        return XpImageConvolution.S3();
    }

    public static XpImageConvolution lung() {
        return XpImageConvolution.lung();
    }

    /**
     * @return the kernel a + t * (b - a) of two filters of the same size; both kernels sum to 1,
     *         so the result does too.
     */
    static XpImageConvolution between(String name, XpImageConvolution a, XpImageConvolution b, float t) {
        // Width and height come from a; b must have the same size.
        int w = a.getWidth();
        int h = a.getHeight();
        float[] ka = new float[w * h];
        float[] kb = new float[w * h];
        a.getKernelData(ka);
        b.getKernelData(kb);
        float[] k = new float[w * h];
        for (int i = 0; i < k.length; i++) {
            // E.g. a weight 0.2, b weight 0.6 and t 0.5 give 0.4; the sum is sum(a) + t * (sum(b)
            // - sum(a)) = 1 + t * 0 = 1.
            k[i] = ka[i] + t * (kb[i] - ka[i]);
        }
        return new XpImageConvolution(name, new ConvolveOp(new Kernel(w, h, k)));
    }
}
