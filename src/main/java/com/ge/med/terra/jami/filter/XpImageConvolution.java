/*
 * Wraps a java.awt.image ConvolveOp with a name and offers seven fixed 5x5 kernels. Each kernel is
 * built from its static weight table the first time its factory is called, and that same instance
 * is returned on every later call. toString writes the name, the kernel width and height, and
 * every weight, separated by colons. create parses that text back into a new instance with a fresh
 * ConvolveOp, so a filter can be kept as a string and rebuilt later.
 */
package com.ge.med.terra.jami.filter;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * ConvolveOp-based image processing operation. Once an operation is defined,
 * can not be changed.
 *
 */
public class XpImageConvolution extends XpBufferedImageOp {
	/** E1 convolution support **/
	private static float[] e1Data = { -0.017857142f, -0.017857142f, -0.035714284f, -0.017857142f, -0.017857142f,
			-0.017857142f, 0.035714284f, 0.035714284f, 0.035714284f, -0.017857142f, -0.035714284f, 0.035714284f,
			1.0714285f, 0.035714284f, -0.035714284f, -0.017857142f, 0.035714284f, 0.035714284f, 0.035714284f,
			-0.017857142f, -0.017857142f, -0.017857142f, -0.035714284f, -0.017857142f, -0.017857142f, };
	/**
	 * Each weight table lists 25 values row by row for a 5x5 Kernel. Each companion field stays
	 * null until its factory first builds the instance, and after that every call returns that one
	 * object.
	 */
	private static XpImageConvolution e1 = null;
	/** E3 convolution support **/
	private static float[] e3Data = { -0.1f, -0.1f, -0.2f, -0.1f, -0.1f, -0.1f, 0.2f, 0.2f, 0.2f, -0.1f, -0.2f, 0.2f, 1.4f, 0.2f, -0.2f,
			-0.1f, 0.2f, 0.2f, 0.2f, -0.1f, -0.1f, -0.1f, -0.2f, -0.1f, -0.1f };
	private static XpImageConvolution e3 = null;
	/** E2 convolution support **/
	private static float[] e2Data = { -0.027777776f, -0.027777776f, -0.055555556f, -0.027777776f, -0.027777776f, -0.027777776f, 0.055555556f,
			0.055555556f, 0.055555556f, -0.027777776f, -0.055555556f, 0.055555556f, 1.1111112f, 0.055555556f, -0.055555556f, -0.027777776f,
			0.055555556f, 0.055555556f, 0.055555556f, -0.027777776f, -0.027777776f, -0.027777776f, -0.055555556f, -0.027777776f,
			-0.027777776f, };
	private static XpImageConvolution e2 = null;
	/** S1 convolution support **/
	private static float[] s1Data = { 1.010746e-07f, 3.579121e-05f, 0.0002739383f, 3.579121e-05f, 1.010746e-07f, 3.579121e-05f,
			0.01531676f, 0.1105146f, 0.01531676f, 3.579121e-05f, 0.0002739383f, 0.1105146f, 0.4952919f, 0.1105146f, 0.0002739383f,
			3.579121e-05f, 0.01531676f, 0.1105146f, 0.01531676f, 3.579121e-05f, 1.010746e-07f, 3.579121e-05f, 0.0002739383f,
			3.579121e-05f, 1.010746e-07f, };
	private static XpImageConvolution s1 = null;
	/** S2 convolution support **/
	private static float[] s2Data = { 0.0001111573f, 0.002220838f, 0.00627298f, 0.002220838f, 0.0001111573f, 0.002220838f, 0.04887232f,
			0.1339514f, 0.04887232f, 0.002220838f, 0.00627298f, 0.1339514f, 0.2254019f, 0.1339514f, 0.00627298f, 0.002220838f,
			0.04887232f, 0.1339514f, 0.04887232f, 0.002220838f, 0.0001111573f, 0.002220838f, 0.00627298f, 0.002220838f, 0.0001111573f, };
	private static XpImageConvolution s2 = null;
	/** S3 convolution support **/
	private static float[] s3Data = { 0.001581764f, 0.009689803f, 0.01814315f, 0.009689803f, 0.001581764f, 0.009689803f, 0.06281581f,
			0.115601f, 0.06281581f, 0.009689803f, 0.01814315f, 0.115601f, 0.1299863f, 0.115601f, 0.01814315f, 0.009689803f, 0.06281581f,
			0.115601f, 0.06281581f, 0.009689803f, 0.001581764f, 0.009689803f, 0.01814315f, 0.009689803f, 0.001581764f, };
	private static XpImageConvolution s3 = null;
	/** LU convolution support **/
	private static float[] luData = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, -1.0f, 5.0f, -1.0f, 0.0f, 0.0f, 0.0f,
			-1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, };
	private static XpImageConvolution lu = null;

	/**
	 * Same ConvolveOp that is handed to the superclass, kept here with its concrete type so the
	 * kernel size and weights can be read.
	 */
	private ConvolveOp cop = null;

	public XpImageConvolution(String convName, ConvolveOp cop) {
		super(convName, cop);
		this.cop = cop;
	}

	/**
	 * Width and height come straight from the kernel and are 5 for every built-in filter; toString
	 * uses their product to size its weight array.
	 */
	public int getWidth() {
		return cop.getKernel().getWidth();
	}

	public int getHeight() {
		return cop.getKernel().getHeight();
	}

	/**
	 * Copies the kernel's weights in row-major order into kdata, which must hold at least width
	 * times height elements.
	 */
	public void getKernelData(float[] kdata) {
		cop.getKernel().getKernelData(kdata);
	}

	/**
	 * The Kernel and ConvolveOp are built only while e1 is still null; later calls return the
	 * cached object. E2 through S3 and lung follow the same pattern with their own tables and
	 * names.
	 */
	public static XpImageConvolution E1() {
		if (e1 == null) {
			Kernel k = new Kernel(5, 5, e1Data);
			ConvolveOp cop = new ConvolveOp(k);
			e1 = new XpImageConvolution("E1", cop);
		}
		return e1;
	}

	public static XpImageConvolution E2() {
		if (e2 == null) {
			Kernel k = new Kernel(5, 5, e2Data);
			ConvolveOp cop = new ConvolveOp(k);
			e2 = new XpImageConvolution("E2", cop);
		}
		return e2;
	}

	public static XpImageConvolution E3() {
		if (e3 == null) {
			Kernel k = new Kernel(5, 5, e3Data);
			ConvolveOp cop = new ConvolveOp(k);
			e3 = new XpImageConvolution("E3", cop);
		}
		return e3;
	}

	public static XpImageConvolution S1() {
		if (s1 == null) {
			Kernel k = new Kernel(5, 5, s1Data);
			ConvolveOp cop = new ConvolveOp(k);
			s1 = new XpImageConvolution("S1", cop);
		}
		return s1;
	}

	public static XpImageConvolution S2() {
		if (s2 == null) {
			Kernel k = new Kernel(5, 5, s2Data);
			ConvolveOp cop = new ConvolveOp(k);
			s2 = new XpImageConvolution("S2", cop);
		}
		return s2;
	}

	public static XpImageConvolution S3() {
		if (s3 == null) {
			Kernel k = new Kernel(5, 5, s3Data);
			ConvolveOp cop = new ConvolveOp(k);
			s3 = new XpImageConvolution("S3", cop);
		}
		return s3;
	}

	public static XpImageConvolution lung() {
		if (lu == null) {
			Kernel k = new Kernel(5, 5, luData);
			ConvolveOp cop = new ConvolveOp(k);
			lu = new XpImageConvolution("LU", cop);
		}
		return lu;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// For E1 the text begins E1:5:5 and is followed by the 25 weights, each after a colon.
		// Token 0 is the name, tokens 1 and 2 are the size, and tokens 3 onward are the weights,
		// which is the layout create reads back.
		buf.append(getImageOpName() + ":" + getWidth() + ":" + getHeight());
		float[] kdata = new float[getWidth() * getHeight()];
		getKernelData(kdata);
		for (int i = 0; i < kdata.length; i++) {
			buf.append(":" + kdata[i]);
		}
		return buf.toString();
	}

	/**
	 * Parses the name:width:height:data... form produced by toString.
	 */
	public static XpImageConvolution create(String info) {
		// Null input returns null. Fewer than w*h+3 tokens throws ArrayIndexOutOfBoundsException,
		// and a non-numeric size or weight throws NumberFormatException. Each call builds a new
		// object, so parsing a built-in filter's text does not return its cached instance.
		if (info != null) {
			String[] tokens = info.split(":");
			int w = Integer.parseInt(tokens[1]);
			int h = Integer.parseInt(tokens[2]);
			float[] kdata = new float[w * h];
			for (int i = 0; i < kdata.length; i++) {
				kdata[i] = Float.parseFloat(tokens[i + 3]);
			}
			return new XpImageConvolution(tokens[0], new ConvolveOp(new Kernel(w, h, kdata)));
		}
		return null;
	}

}
