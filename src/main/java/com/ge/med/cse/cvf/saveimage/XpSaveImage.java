/*
 * Builds DICOM composite objects from save parameters and installs them into a DM session, either
 * the database or a file directory. The composite, decorator and fill-parameter classes are named
 * by CvPropertiesManager keys and created by reflection. The reference composite is shared state:
 * it is passed to every composite constructor, supplies the modality, and is read again at install
 * time, so setReferenceDicomComposite must be called before either saveImage overload or
 * createDicomComposite. Save failures are logged and reported as false. Reflective construction
 * failures come back as null.
 */
package com.ge.med.cse.cvf.saveimage;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomComposite;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XpSaveImage {

	private static final Logger logger = Logger.getLogger(XpSaveImage.class
			.getName());

	/**
	 * Shared by every composite built here and read on every install; stays null until
	 * setReferenceDicomComposite is called.
	 */
	protected DicomComposite referenceComposite = null;

	/**
	 * When non-null, this replaces the local database for SaveToDB; SaveToFile ignores it.
	 */
	protected DMSession outputDMSession = null;

	/**
	 * Set the reference Dicom composite for this image.
	 * 
	 * @param referenceComposite
	 *            Reference composite for this image
	 */
	public void setReferenceDicomComposite(DicomComposite referenceComposite) {
		this.referenceComposite = referenceComposite;
	}

	/**
	 * Selects which property keys name the composite, decorator and fill-parameter classes.
	 */
	public enum ImageType {
		Reformat, SecondaryCapture
	};

	public enum SaveType {
		SaveToDB, SaveToFile
	};

	/**
	 * Set the DM Session of the destination.
	 * 
	 * @param outputSession
	 *            DM Session of the destination
	 */
	public void setOutputSession(DMSession outputSession) {
		this.outputDMSession = outputSession;
	}

	/**
	 * Save an image.
	 * 
	 * @param saveType
	 *            Whether it is to be saved to database or file system
	 * @param type
	 *            Type of image to save
	 * @param saveParams
	 *            param object
	 * @return return status true on success, and false on failure
	 */
	public boolean saveImage(SaveType saveType, ImageType type,
			XpSaveParameters saveParams) {
		// Declared outside the try so the catch covers creation as well as install.
		XpDicomComposite composite = null;
		try {
			composite = createDicomComposite(type, saveParams);

			// Reflective construction failures are logged inside initializeDicomComposite and
			// surface here only as null.
			if (composite == null) {
				logger.log(Level.WARNING, "Unable to create DicomComposite");
				return false;
			}

			DMSession session = null;

			switch (saveType) {
			case SaveToDB:
				session = outputDMSession != null ? outputDMSession : CvUtils
						.getDMSystem().getLocalDB();
				break;
			case SaveToFile:
				// A file session is opened on each call, on the directory that XpSaveUtil derives
				// from the parameters' seriesUID.
				session = DMSession.getSession(new String[] {
						"file",
						XpSaveUtil.getFileSaveDirectory(saveParams.seriesUID) });
				break;
			default:
				throw new IllegalArgumentException("Save Type not supported");
			}

			if (session == null) {
				logger.log(Level.WARNING, "Unable to create DMSession for saving");
				return false;
			}

			/*
			 * Install the composite object into the destination session
			 */
			synchronized (session) {
				session.install(composite.getInputStream(true,
						(String) referenceComposite.getValue(2, 0x0010)));
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to create/install DicomComposite");
			return false;
		}
	}

	/**
	 * Save an image.
	 * 
	 * @param saveType
	 *            Whether it is to be saved to database or file system
	 * @param composite
	 *            param object
	 * @return return status true on success, and false on failure
	 */

	public boolean saveImage(SaveType saveType, DicomComposite composite) {
		// Installs a composite that has already been built, so no decorator or save parameters are
		// involved.
		try {
			if (composite == null) {
				logger.log(Level.WARNING, "DicomComposite is null");
				return false;
			}

			DMSession session = null;

			switch (saveType) {
			case SaveToDB:
				session = outputDMSession != null ? outputDMSession : CvUtils
						.getDMSystem().getLocalDB();
				break;
			case SaveToFile:
				// Here the directory comes from the composite's own value at (0x0020, 0x000e), not
				// from save parameters.
				String suid = (String) composite.getValue(0x0020, 0x000e);
				session = DMSession.getSession(new String[] { "file",
						XpSaveUtil.getFileSaveDirectory(suid) });
				break;
			default:
				throw new IllegalArgumentException("Save Type not supported");
			}

			if (session == null) {
				logger.log(Level.WARNING,
						"Unable to create DMSession for saving");
				return false;
			}

			/*
			 * Install the composite object into the destination session
			 */
			synchronized (session) {
				// The install still reads from referenceComposite, so the reference must be set
				// even when the composite was built elsewhere.
				session.install(composite.getInputStream(true,
						(String) referenceComposite.getValue(2, 0x0010)));
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to install DicomComposite");
			return false;
		}
	}

	/**
	 * Creates Dicom composite of the specified type.
	 * 
	 * @param type
	 *            type of image to create
	 * @param saveParams
	 *            param object
	 * 
	 * @return return Dicom composite object, null on failure
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public XpDicomComposite createDicomComposite(ImageType type,
			XpSaveParameters saveParams) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		// Both image types use the same default composite class and differ only in the decorator
		// attached.
		String dicomCompositeClassName = null;
		XpDicomComposite comp = null;

		switch (type) {
		case Reformat:
			dicomCompositeClassName = CvPropertiesManager
					.getProperty("cvf.dicomComposite.default");
			comp = initializeDicomComposite(dicomCompositeClassName, saveParams);
			// Only CT or MR, compared without case, get a decorator. For example, "ct" loads the
			// cvf.dicomFiller.ct class. Any other modality, or a null one, returns the composite
			// undecorated.
			String modality = CvUtils.getModality(referenceComposite);
			if (modality != null && comp != null) {
				if (modality.equalsIgnoreCase("CT")) {
					DicomDecorator dc = (DicomDecorator) CvUtils.getClass(
							CvPropertiesManager
									.getProperty("cvf.dicomFiller.ct"))
							.newInstance();
					comp.setDecorator(dc);
				} else if (modality.equalsIgnoreCase("MR")) {
					DicomDecorator dc = (DicomDecorator) CvUtils.getClass(
							CvPropertiesManager
									.getProperty("cvf.dicomFiller.mr"))
							.newInstance();
					comp.setDecorator(dc);
				}
			}
			return comp;
		case SecondaryCapture:
			dicomCompositeClassName = CvPropertiesManager
					.getProperty("cvf.dicomComposite.default");
			comp = initializeDicomComposite(dicomCompositeClassName, saveParams);
			// The decorator is created before the null check on comp, and exceptions from loading
			// it propagate to the caller instead of being logged.
			DicomDecorator dc = (DicomDecorator) CvUtils.getClass(
					CvPropertiesManager
							.getProperty("cvf.dicomFiller.secondaryCapture"))
					.newInstance();
			if (comp != null) {
				comp.setDecorator(dc);
			}
			return comp;
		default:
			throw new IllegalArgumentException("Image type not supported");
		}
	}

	/**
	 * Needs a public constructor taking (DicomComposite, XpSaveParameters) and passes it the
	 * reference composite and the given parameters. Every failure is logged and yields null.
	 */
	private XpDicomComposite initializeDicomComposite(String className,
			XpSaveParameters saveParams) {
		XpDicomComposite dicomComposite = null;
		try {
			Class dicomCompositeClass = CvUtils.getClass(className);
			Constructor dicomCompositeCons = dicomCompositeClass.getConstructor(
					new Class[] { DicomComposite.class,
							XpSaveParameters.class });
			dicomComposite = (XpDicomComposite) dicomCompositeCons
					.newInstance(referenceComposite, saveParams);
		} catch (IllegalArgumentException e) {
			logger.log(Level.WARNING, "Illegal arguments passed for creating Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (InstantiationException e) {
			logger.log(Level.WARNING, "Unable to instantiate Class " + className
					+ " " + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, "Illegal access to constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			logger.log(Level.WARNING, "Unable to invoke constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (SecurityException e) {
			logger.log(Level.WARNING, "Illegal access to constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			logger.log(Level.WARNING, "Unable to find constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception creating Composite Class "
					+ className + " " + e.getLocalizedMessage());
		}
		return dicomComposite;
	}

	/**
	 * Creates FillSaveParameter object of the specified type.
	 * 
	 * @param type
	 *            type is image type
	 * @param viewport
	 *            viewport from which the save is initiated
	 * @return return the object of XpFillSaveParameters class.
	 */
	public XpFillSaveParameters createFillSaveParameters(ImageType type,
			XpViewport viewport) {
		// Each image type maps to its own property key. A failed construction returns null rather
		// than throwing.
		String fillSaveParametersClassName = null;
		switch (type) {
		case Reformat:
			fillSaveParametersClassName = CvPropertiesManager
					.getProperty("cvf.fillSaveParameters.reformat");
			return initializeFillSaveParameters(fillSaveParametersClassName, viewport);
		case SecondaryCapture:
			fillSaveParametersClassName = CvPropertiesManager
					.getProperty("cvf.fillSaveParameters.secondaryCapture");
			return initializeFillSaveParameters(fillSaveParametersClassName, viewport);
		default:
			throw new IllegalArgumentException("Image type not supported");
			
		}
	}

	@SuppressWarnings("rawtypes")
	private XpFillSaveParameters initializeFillSaveParameters(
			String className, XpViewport viewport) {
		XpFillSaveParameters fillSaveParameters = null;
		try {
			Class fillSaveParametersClass = CvUtils.getClass(className);
			Constructor fillSaveParametersCons = fillSaveParametersClass
					.getConstructor(new Class[] { XpViewport.class });
			fillSaveParameters = (XpFillSaveParameters) fillSaveParametersCons
					.newInstance(viewport);
		} catch (IllegalArgumentException e) {
			logger.log(Level.WARNING, "Illegal arguments passed for creating Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (InstantiationException e) {
			logger.log(Level.WARNING, "Unable to instantiate Class " + className
					+ " " + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, "Illegal access to constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			logger.log(Level.WARNING, "Unable to invoke constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (SecurityException e) {
			logger.log(Level.WARNING, "Illegal access to constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			logger.log(Level.WARNING, "Unable to find constructor of Class "
					+ className + " " + e.getLocalizedMessage());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception creating class " + className
					+ " " + e.getLocalizedMessage());
		}
		return fillSaveParameters;
	}
}
