/*
 * Decodes frames of a DICOM image for ImageIO. setInput parses a DicomObject, a two-element
 * DicomObject array or an ImageInputStream into a DicomImageObject and creates a PixelReader for
 * it. read then turns one frame into a RenderableImage, attaches the read param and grayscale
 * transformations, wraps it in a DicomBufferedImage and returns either that image or an 8-bit
 * default rendering. Queries throw IllegalStateException until setInput succeeds, after a null
 * input and after dispose, which also makes later setInput calls throw.
 */
package com.garberex.dicom.iioplugin;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.image.DicomImageObjectBuilder;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.input.ImageInputStreamWrapper;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.dicom.iioplugin.pixel.PixelReaderFactory;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformationFactory;
import com.garberex.log.JdtLogger;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Dicom ImageReader implementation.
 */
public class DicomImageReader extends ImageReader {

	/**
	 * Set only by dispose; it makes setInput throw and selects the "already disposed" message in
	 * the state checks.
	 */
	private boolean disposed;
	/**
	 * One instance is shared by every reader and returned from getDefaultDicomImageReadParam, so setting
	 * options on it changes the defaults for all reads.
	 */
	private static DicomImageReadParam DEFAULT_PARAM = new DicomImageReadParam();
	private JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(getClass());
	private PixelReaderFactory pixelReaderFactory;
	private GrayscaleTransformationFactory transformationFactory;
	/**
	 * The parsed input; null until setInput succeeds, and after a null input or dispose.
	 * getNumImages, getWidth and getHeight depend on it.
	 */
	private DicomImageObject dicomImageObject;
	/**
	 * Created from dicomImageObject in setInput; read and getImageTypes depend on it.
	 */
	private PixelReader pixelReader;

	public DicomImageReader(ImageReaderSpi originatingProvider) {
		this(originatingProvider, new PixelReaderFactory(),
				new GrayscaleTransformationFactory());
	}

	/**
	 * Lets a subclass supply its own factories; the public constructor passes newly created
	 * default ones.
	 */
	protected DicomImageReader(ImageReaderSpi originatingProvider,
			PixelReaderFactory pixelReaderFactory,
			GrayscaleTransformationFactory transformationFactory) {
		super(originatingProvider);
		this.pixelReaderFactory = pixelReaderFactory;
		this.transformationFactory = transformationFactory;
	}

	/**
	 * @see javax.imageio.ImageReader#getNumImages(boolean)
	 */
	public int getNumImages(boolean allowSearch) throws IOException {
		if (dicomImageObject == null) {
			if (disposed) {
				throw new IllegalStateException("already disposed");
			}
			throw new IllegalStateException(
					"no input source set or input can't be decoded");
		}
		try {
			// A DicomException becomes an IOException that carries neither the cause nor its
			// message.
			return dicomImageObject.getNumberOfFrames();
		} catch (DicomException e) {
			throw new IOException(
					"unable to read 'NumberOfFrames' from dicom image");
		}
	}

	/**
	 * @see javax.imageio.ImageReader#getWidth(int)
	 */
	public int getWidth(int imageIndex) throws IOException {
		if (dicomImageObject == null) {
			if (disposed) {
				throw new IllegalStateException("already disposed");
			}
			throw new IllegalStateException(
					"no input source set or input can't be decoded");
		}
		try {
			// imageIndex is not consulted, so every frame reports the same Columns value;
			// getHeight does the same with Rows.
			return dicomImageObject.getColumns();
		} catch (DicomException e) {
			throw new IOException("unable to read 'Columns' from dicom image");
		}
	}

	/**
	 * @see javax.imageio.ImageReader#getHeight(int)
	 */
	public int getHeight(int imageIndex) throws IOException {
		if (dicomImageObject == null) {
			if (disposed) {
				throw new IllegalStateException("already disposed");
			}
			throw new IllegalStateException(
					"no input source set or input can't be decoded");
		}
		try {
			return dicomImageObject.getRows();
		} catch (DicomException e) {
			throw new IOException("unable to read 'Rows' from dicom image");
		}
	}

	/**
	 * @see javax.imageio.ImageReader#getImageTypes(int)
	 */
	public Iterator getImageTypes(int imageIndex) throws IOException {
		if (pixelReader == null) {
			if (disposed) {
				throw new IllegalStateException("already disposed");
			}
			throw new IllegalStateException(
					"no input source set or input can't be decoded");
		}
		// The pixel reader's types are returned for any imageIndex.
		return Arrays.asList(pixelReader.getSupportedImageTypes()).iterator();
	}

	/**
	 * @see javax.imageio.ImageReader#getStreamMetadata()
	 */
	public IIOMetadata getStreamMetadata() throws IOException {
		// No stream or image metadata is provided, whatever ignoreMetadata holds.
		return null;
	}

	/**
	 * @see javax.imageio.ImageReader#getImageMetadata(int)
	 */
	public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
		return null;
	}

	/**
	 * @see javax.imageio.ImageReader#read(int, javax.imageio.ImageReadParam)
	 */
	public BufferedImage read(int imageIndex, ImageReadParam param)
			throws IOException {
		if (pixelReader == null) {
			if (disposed) {
				throw new IllegalStateException("already disposed");
			}
			throw new IllegalStateException(
					"no input source set or input can't be decoded");
		}
		// An index equal to or above the frame count is rejected.
		if (imageIndex >= getNumImages(false)) {
			throw new ArrayIndexOutOfBoundsException(imageIndex);
		}
		// A null param or a plain ImageReadParam falls back to the shared default, so only
		// DicomImageReadParam options take effect. Unless someone has changed it, that default
		// auto-windows, copies pixel data and returns the 8-bit default rendering.
		DicomImageReadParam imageReadParam = DEFAULT_PARAM;
		if (param != null && (param instanceof DicomImageReadParam)) {
			imageReadParam = (DicomImageReadParam) param;
		}
		RenderableImage renderableImage;
		try {
			// The frame's pixels are fetched, copied if the param asks for it, and decoded with
			// the image's column and row counts as width and height.
			renderableImage = pixelReader.readPixels(dicomImageObject
					.getPixels(imageReadParam.isCopyPixelData(), imageIndex),
					dicomImageObject.getColumns(), dicomImageObject.getRows());
			// the param has to be set before the transformations are added
			renderableImage.setImageReadParam(imageReadParam);
			// Attaches transformations taken from the dicom object to the renderable image, for
			// use by the rendering below.
			GrayscaleTransformationFactory.addTransformations(renderableImage,
					dicomImageObject);

			// Wraps the raw pixel buffer without applying transformations and records the frame's
			// minimum and maximum pixel values.
			DicomBufferedImage dicomBufferedImage = DicomBufferedImageFactory
					.createDicomBufferedImage(renderableImage);
			if (imageReadParam.isCreateDicomBufferedImage()) {
				return dicomBufferedImage;
			} else {
				// Applies the transformations temporarily and renders an 8-bit image through a
				// lookup table; non-grayscale images come back unchanged.
				return dicomBufferedImage.createDefaultImage(imageReadParam
						.isAutoWindowLevel());
			}
		} catch (Exception e) {
			// Every exception, runtime ones included, is logged and rethrown as an IOException
			// that keeps only the message text.
			log.warn("error reading dicom image", e);
			throw new IOException("unable to read pixels: " + e.getMessage());
		}
	}

	/**
	 * @see javax.imageio.ImageReader#setInput(java.lang.Object, boolean,
	 *      boolean)
	 */
	public void setInput(Object input, boolean seekForwardOnly,
			boolean ignoreMetadata) {
		if (disposed) {
			throw new IllegalStateException("already disposed");
		}
		this.input = input;
		if (input != null) {
			this.seekForwardOnly = seekForwardOnly;
			this.ignoreMetadata = ignoreMetadata;
			// A new input always restarts at index 0.
			minIndex = 0;
			// forget the image of a previous input
			dicomImageObject = null;
			DicomImageObjectBuilder dicomImageObjectBuilder = new DicomImageObjectBuilder();
			// Only three input kinds are accepted; anything else leaves dicomImageObject null and
			// is rejected below.
			if (input instanceof DicomObject) {
				log.debug("input: using a single DicomObject");
				dicomImageObject = dicomImageObjectBuilder
						.buildDicomImageObject((DicomObject) input);
			} else if (input instanceof DicomObject[]) {
				// [0] is the dicom image, [1] is the presentation state
				DicomObject[] dicomObjects = (DicomObject[]) input;
				// Arrays of any other length are only logged here; the null check below then
				// throws.
				if (dicomObjects.length == 2) {
					log.debug("input: using a two DicomObjects");
					dicomImageObject = dicomImageObjectBuilder
							.buildDicomImageObject(dicomObjects[0],
									dicomObjects[1]);
				} else {
					log.error("input: only DicomObject-arrays of dimension 2 are supported"); //$NON-NLS-1$
				}

			} else if (input instanceof ImageInputStream) {
				// Parse errors from the stream become IllegalArgumentException, matching the other
				// rejected inputs.
				try {
					dicomImageObject = dicomImageObjectBuilder
							.buildDicomImageObject(new ImageInputStreamWrapper(
									(ImageInputStream) input));
				} catch (Exception e) {
					log
							.warn("error parsing provided ImageInputStream", e); //$NON-NLS-1$
					throw new IllegalArgumentException(
							"unable to use provided ImageInputStream: "
									+ e.getMessage());
				}
			}
			// Reached with a null image for unknown input types and for arrays of the wrong
			// length.
			if (dicomImageObject == null) {
				throw new IllegalArgumentException("unsupported input type: "
						+ input.getClass().getName());
			}
			try {
				// A failure here becomes IllegalArgumentException, but dicomImageObject is already
				// set.
				pixelReader = pixelReaderFactory
						.createPixelReader(dicomImageObject);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"unable to create an appropriate PixelReader: "
								+ e.getMessage());
			}
		} else {
			// A null input clears both fields so the queries report that no input is set.
			dicomImageObject = null;
			pixelReader = null;
		}
	}

	/**
	 * @see javax.imageio.ImageReader#dispose()
	 */
	public void dispose() {
		// The pixel reader's resources are released before the references are dropped.
		if (pixelReader != null) {
			pixelReader.dispose();
		}
		input = null;
		dicomImageObject = null;
		pixelReader = null;
		disposed = true;
	}

	/**
	 * Returns a fresh instance each call, so changes to it do not touch the shared default used by
	 * read.
	 */
	public ImageReadParam getDefaultReadParam() {
		return new DicomImageReadParam();
	}

	/**
	 * Helper method to get the default {@link DicomImageReadParam}.
	 * 
	 * @return default dicom image read param
	 */
	public static DicomImageReadParam getDefaultDicomImageReadParam() {
		// The shared, mutable instance that read falls back to; changing it changes later reads on
		// every reader.
		return DEFAULT_PARAM;
	}

}
