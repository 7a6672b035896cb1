package com.garberex.dicom.iioplugin;

import javax.imageio.ImageReadParam;

/**
 * {@link ImageReadParam} implementation for dicom images. In addition to the
 * provided functionality by {@link ImageReadParam} it allows to configure
 * various states.
 */
public class DicomImageReadParam extends ImageReadParam {

	private boolean autoWindowLevel;
	private boolean applyPresentationStates;
	/**
	 * Passed on to getPixels at read time; when false the image may share the decoded pixel
	 * buffer.
	 */
	private boolean copyPixelData;
	/**
	 * Defaults to false, so reads return an 8-bit windowed image unless this is switched on.
	 */
	private boolean createDicomBufferedImage = false;

	/**
	 * Creates a new ImageReadParam with autoWindowLevel enabled,
	 * applyPresentationStates enabled, and an indication that pixel data
	 * should be copied.
	 */
	public DicomImageReadParam() {
		// All three options on; createDicomBufferedImage stays false.
		this(true, true, true);
	}

	/**
	 * Creates a new ImageReadParam with the provided state.
	 * 
	 * @param autoWindowLevel
	 *            indicates if windows and level should be set automatically
	 * @param applyPresentationStates
	 *            indicates if associated presentation states should be applied
	 * @param copyPixelData
	 *            indicates if the pixel data should be copied
	 */
	public DicomImageReadParam(boolean autoWindowLevel,
			boolean applyPresentationStates, boolean copyPixelData) {
		// Base class state such as source region and subsampling is left at its defaults and not
		// used by this reader.
		super();
		this.autoWindowLevel = autoWindowLevel;
		this.applyPresentationStates = applyPresentationStates;
		this.copyPixelData = copyPixelData;
	}

	/**
	 * Sets the autoWindowLevel setting.
	 * 
	 * @param autoWindowLevel
	 *            <code>true</code> for auto windowing, otherwise
	 *            <code>false</code>
	 */
	public void setAutoWindowLevel(boolean autoWindowLevel) {
		this.autoWindowLevel = autoWindowLevel;
	}

	/**
	 * Returns the state of autoWindowLevel setting.
	 * 
	 * @return true if auto windowing activated
	 */
	public boolean isAutoWindowLevel() {
		return autoWindowLevel;
	}

	/**
	 * Sets the applyPresentationStates setting.
	 * 
	 * @param applyPresentationStates
	 *            <code>true</code> to apply presentation states, otherwise
	 *            <code>false</code>
	 */
	public void setApplyPresentationStates(boolean applyPresentationStates) {
		this.applyPresentationStates = applyPresentationStates;
	}

	/**
	 * Returns the state of the applyPresentationStates setting.
	 * 
	 * @return true if presentation states should be applied
	 */
	public boolean isApplyPresentationStates() {
		return applyPresentationStates;
	}

	/**
	 * Returns the state of the copy pixel data setting.
	 * 
	 * @return true if pixel data should be copied
	 */
	public boolean isCopyPixelData() {
		return copyPixelData;
	}

	/**
	 * Sets the copy pixel data setting.
	 * 
	 * @param copyPixelData
	 *            true if pixel data should be copied
	 */
	public void setCopyPixelData(boolean copyPixelData) {
		this.copyPixelData = copyPixelData;
	}

	/**
	 * Returns the state of the create dicom buffered image setting.
	 * 
	 * @return true if a {@link DicomBufferedImage} should be returned,
	 *         otherwise a "default" BufferedImage is created according to the
	 *         window and level settings.
	 */
	public boolean isCreateDicomBufferedImage() {
		return createDicomBufferedImage;
	}

	/**
	 * Sets the create dicom buffered image setting.
	 * 
	 * @param createDicomBufferedImage
	 *            true if a {@link DicomBufferedImage} should be returned,
	 *            otherwise a "default" BufferedImage is created
	 */
	public void setCreateDicomBufferedImage(boolean createDicomBufferedImage) {
		this.createDicomBufferedImage = createDicomBufferedImage;
	}

}
