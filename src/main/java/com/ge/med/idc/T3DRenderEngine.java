package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * A volume render engine: renders the volume of its model with the given camera and render
 * style into RGB and luminance buffers. Camera getters fill the given array, or a new one when it
 * is null, and return it.
 */
public interface T3DRenderEngine {

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void addChangeListener(XjChangeListener l);

	public void setVolume(XjVolumeInfo vol);

	public void setVolumeModel(XjVolumeModel vm);

	public XjVolumeModel getVolumeModel();

	public void setRenderStyle(String renderStyle);

	public String getRenderStyle();

	/**
	 * Sets the buffers rendered into: rgb (ARGB) and lum (luminance), width by height.
	 */
	public void setOutput(int[] rgb, short[] lum, int width, int height);

	/**
	 * These are the sizes given to setOutput; each buffer holds width * height values, e.g. 262144
	 * for 512 x 512.
	 */
	public int getBufferWidth();

	public int getBufferHeight();

	/**
	 * Sets the colour (ARGB) and the luminance value written outside the volume.
	 */
	public void setBackground(int color, int value);

	/**
	 * Returns the luminance value written outside the volume.
	 */
	public long getBackgroundColor();

	public void initRender();

	/**
	 * Renders; level 0 is the full quality pass.
	 */
	public void render(int level);

	/**
	 * The points and the up vector are RAS vectors.
	 */
	public void setLookPoint(double[] lookPoint);

	public double[] getLookPoint(double[] look_pt);

	public void setEyePoint(double[] eyePoint);

	public double[] getEyePoint(double[] eye_pt);

	public void setUp(double[] up);

	public double[] getUp(double[] up_v);

	/**
	 * Sets all three camera vectors in one call instead of through the setters one by one.
	 */
	public void setCamera(double[] eyePoint, double[] lookPoint, double[] up);

	public void setViewHeight(double height);

	public double getViewHeight();

	public void setAspectRatio(double aspect);

	public double getAspectRatio();

	public void setViewClip(double[] clipOffsets);

	public double[] getViewClip(double[] view_clip);

	public void setPerspective(boolean perspective);

	public boolean isPerspective();

	public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside);
}
