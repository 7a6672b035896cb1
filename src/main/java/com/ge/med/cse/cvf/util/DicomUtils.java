package com.ge.med.cse.cvf.util;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.jdbDicomDict;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains static methods for getting modality, image type, window level, window value
 * etc. It maintains the maps to retrieve the modality based on SOPClassUID and vice-versa. It also
 * provides methods to build DM tags and elements from integer arrays (group, element).
 * 
 */
@SuppressWarnings("deprecation")
public class DicomUtils {
    /** ct sop class uid. */
    public static String CT_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.2";

    /** pet sop class uid. */
    public static String PET_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.128";

    /** secondary capture sop class uid. */
    public static String SC_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.7";

    /** multi-frame secondary capture sop class uid. */
    public static final String MF_SC_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.7.2";

    /** basic softcopy presentation state sop class uid. */
    public static String BSPS_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.11.4";

    /** registration object sop class uid. */
    public static String REG_OBJ_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.66.1";

    /** mr sop class uid. */
    public static String MR_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.4";

    /** nm sop class uid. */
    public static String NM_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.20";

    /** ultrasound sop class uid. */
    public static String US_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.6.1";

    /** sop instance uid. */
    public static XpDicomElement sopInstanceUID = new XpDicomElement(0x8, 0x18);

    /** sop class uid. */
    public static XpDicomElement sopClassUID = new XpDicomElement(0x8, 0x16);

    /** study unique identifier (study instance uid). */
    public static XpDicomElement studyID = new XpDicomElement(0x20, 0xd);

    /** series unique identifier (series instance uid). */
    public static XpDicomElement seriesUID = new XpDicomElement(0x20, 0xe);

    /** series number. */
    public static XpDicomElement seriesNo = new XpDicomElement(0x20, 0x11);

    /** image number. */
    public static XpDicomElement imageNo = new XpDicomElement(0x20, 0x13);

    /** array separator value. */
    public static String ARRAY_SEPARATOR = "\\";

    /** The File Meta Information Version tag value declaration. */
    public static int[] FileMetaInformationVersion = {0x2, 0x1};

    /**
     * File Meta Information Group Length and Meta Elements.
     */
    /** The Media Storage SOP Class UID tag value declaration. */
    public static int[] MediaStorageSOPClassUID = {0x2, 0x2};

    /** The Media Storage SOP Instance UID tag value declaration. */
    public static int[] MediaStorageSOPInstanceUID = {0x2, 0x3};

    /** The Transfer Syntax UID tag value declaration. */
    public static int[] TransferSyntaxUID = {0x2, 0x10};

    /** The Implementation Class UID tag value declaration. */
    public static int[] ImplementationClassUID = {0x2, 0x12};

    /** The Implementation Version Name tag value declaration. */
    public static int[] ImplementationVersionName = {0x2, 0x13};

    /** The Private Information Creator UID tag value declaration. */
    public static int[] PrivateInformationCreatorUID = {0x2, 0x100};

    /** private information. */
    public static int[] PrivateInformation = {0x2, 0x102};

    /** The Specific Character Set tag value declaration. */
    public static int[] SpecificCharacterSet = {0x8, 0x5};

    /** The Image Type tag value declaration. */
    public static int[] ImageType = {0x8, 0x8};

    /** The Instance Creation Date value declaration. */
    public static int[] InstanceCreationDate = {0x8, 0x12};

    /** The Instance Creation Time value declaration. */
    public static int[] InstanceCreationTime = {0x8, 0x13};

    /** Instance Creator UID. */
    public static int[] InstanceCreatorUID = {0x8, 0x14};

    /** The SOP Class UID tag value declaration. */
    public static int[] SOPClassUID = {0x8, 0x16};

    /** The SOP Instance UID tag value declaration. */
    public static int[] SOPInstanceUID = {0x8, 0x18};

    /** The Study Date tag value declaration. */
    public static int[] StudyDate = {0x8, 0x20};

    /** The Series Date tag value declaration. */
    public static int[] SeriesDate = {0x8, 0x21};

    /** The Acquisition Date tag value declaration. */
    public static int[] AcquisitionDate = {0x8, 0x22};

    /** The Content Date tag value declaration. */
    public static int[] ContentDate = {0x8, 0x23};

    /** The Study Time tag value declaration. */
    public static int[] StudyTime = {0x8, 0x30};

    /** The Series Time tag value declaration. */
    public static int[] SeriesTime = {0x8, 0x31};

    /** The Acquisition Time tag value declaration. */
    public static int[] AcquisitionTime = {0x8, 0x32};

    /** The Content Time tag value declaration. */
    public static int[] ContentTime = {0x8, 0x33};

    /** Accession Number tag value declaration. */
    public static int[] AccessionNumber = {0x8, 0x50};

    /** Modality tag value declaration. */
    public static int[] Modality = {0x8, 0x60};

    /** Conversion type tag value declaration. */
    public static int[] ConversionType = {0x8, 0x64};

    /** Manufacturer tag value declaration. */
    public static int[] Manufacturer = {0x8, 112};

    /** Institution name tag value declaration. */
    public static int[] InstitutionName = {0x8, 0x80};

    /** Institution address tag value declaration. */
    public static int[] InstitutionAddress = {0x8, 0x81};

    /** Referring physician's name tag value declaration. */
    public static int[] ReferringPhysiciansName = {0x8, 0x90};

    /** Code value. */
    public static int[] CodeValue = {0x8, 0x100};

    /** Coding scheme designator tag value declaration. */
    public static int[] CodingSchemeDesignator = {0x8, 0x102};

    /** Time zone offset from UTC. */
    public static int[] TimeZoneOffsetFromUTC = {0x8, 0x201};

    /** Code meaning tag value declaration. */
    public static int[] CodeMeaning = {0x8, 0x104};

    /**
     * This Module specifies the Attributes identifying and describing the equipment that produced a
     * Series. These Attributes are common to all Composite IOD Modules.
     */
    /** Station name tag value declaration. */
    public static int[] StationName = {0x8, 0x1010};

    /** Study Description tag value declaration. */
    public static int[] StudyDescription = {0x8, 0x1030};

    /** Procedure Code Sequence tag value declaration. */
    public static int[] ProcedureCodeSequence = {0x8, 0x1032};

    /** Series description tag value declaration. */
    public static int[] SeriesDescription = {0x8, 0x103e};

    /** Institutional Department Name tag value declaration. */
    public static int[] InstitutionalDepartmentName = {0x8, 0x1040};

    /** Physician of record tag value declaration. */
    public static int[] PhysicianOfRecord = {0x8, 0x1048};

    /** Performing Physician's name tag value declaration. */
    public static int[] PerformingPhysicianName = {0x8, 0x1050};

    /** Name of physician reading study tag value declaration. */
    public static int[] NameOfPhysicianReadingStudy = {0x8, 0x1060};

    /** Nominal Interval tag value declaration. */
    public static int[] NominalInterval = {0x8, 0x1062};

    /** Operator's name tag value declaration. */
    public static int[] OperatorsName = {0x8, 0x1070};

    /** Admitting diagnoses description tag value declaration. */
    public static int[] AdmittingDiagnosesDescription = {0x8, 0x1080};

    /** Interval Acquired tag value declaration. */
    public static int[] IntervalsAcquired = {0x8, 0x1083};

    /** Interval Rejected tag value declaration. */
    public static int[] IntervalsRejected = {0x8, 0x1084};

    /** Manufacturer model name tag value declaration. */
    public static int[] ManufacturerModelName = {0x8, 0x1090};

    /** The ReferencedStudy Sequence tag value declaration. */
    public static int[] ReferencedStudySequence = {0x8, 0x1110};

    /** The Referenced Study Component Sequence tag value declaration. */
    public static int[] ReferencedStudyComponentSequence = {0x8, 0x1111};

    /** The Referenced Patient Sequence tag value declaration. */
    public static int[] ReferencedPatientSequence = {0x8, 0x1120};

    /** The Referenced Overlay Sequence tag value declaration. */
    public static int[] ReferencedOverlaySequence = {0x8, 0x1130};

    /** The Referenced Image Sequence tag value declaration. */
    public static int[] ReferencedImageSequence = {0x8, 0x1140};

    /** The Referenced Curve Sequence tag value declaration. */
    public static int[] ReferencedCurveSequence = {0x8, 0x1145};

    /** The Referenced SOP Class UID tag value declaration. */
    public static int[] ReferencedSOPClassUID = {0x8, 0x1150};

    /** The Referenced SOP Instance UID tag value declaration. */
    public static int[] ReferencedSOPInstanceUID = {0x8, 0x1155};

    /**
     * This Module specifies the Attributes that describe an image that is derived from one or more
     * images.
     */
    /** The Derivation Description tag value declaration. */
    public static int[] DerivationDescription = {0x8, 0x2111};

    /** The Source Images Sequence tag. */
    public static int[] SourceImageSequence = {0x8, 0x2112};

    /** Anatomic Region Sequence. */
    public static int[] AnatomicRegionSequence = {0x8, 0x2218};

    /** Primary Anatomic Structure Sequence. */
    public static int[] PrimaryAnatomicStructureSequence = {0x8, 0x2228};

    /** Creator - Version UID. */
    public static int[] CreatorVersionUID = {0x8, 0x9123};

    /** Full fidelity. @cvf */
    public static int[] FullFidelity = {0x9, 0x1};

    /** Suite ID. @cvf */
    public static int[] SuiteID = {0x9, 0x2};

    /** Product ID. */
    public static int[] ProductID = {0x9, 0x4};

    /** Image Actual Date. @cvf */
    public static int[] ImageActualDate = {0x9, 0x27};

    /** Equipment UID. */
    public static int[] EquipmentUID = {0x9, 0xe3};

    /** table height PET. @cvf . */
    public static int[] TableHeight_PET = {0x9, 0x66};

    /** suid of ct used for ac of pet. @cvf . */
    public static int[] suidOfCtUsedForAcOfPet = {0x9, 0x97};

    /** tracer name. @cvf . */
    public static int[] TracerName = {0x9, 0x103e};

    /** mid phase percentage. @cvf. */
    public static int[] MidPhasePercentage = {0x9, 0x10e3};

    /** The Patient's Name tag value declaration. */
    public static int[] PatientName = {0x10, 0x10};

    /** The Patient's ID tag value declaration. */
    public static int[] PatientID = {0x10, 0x20};

    /** The Patient's Birth Date tag value declaration. */
    public static int[] PatientBirthDate = {0x10, 0x30};

    /** The Patient's Sex tag value declaration. */
    public static int[] PatientSex = {0x10, 0x40};

    /** The Patient's Birth Time tag value declaration. */
    public static int[] PatientBirthTime = {0x10, 0x32};

    /** The Other Patient IDs tag value declaration. */
    public static int[] OtherPatientIDs = {0x10, 0x1000};

    /** The Other Patient Names tag value declaration. */
    public static int[] OtherPatientNames = {0x10, 0x1001};

    /** The Ethnic Group tag value declaration. */
    public static int[] EthnicGroup = {0x10, 0x2160};

    /** The Patient Comments tag value declaration. */
    public static int[] PatientComments = {0x10, 0x4000};

    /** The Patient's Age tag value declaration. */
    public static int[] PatientAge = {0x10, 0x1010};

    /** The Patient's Size tag value declaration. */
    public static int[] PatientSize = {0x10, 0x1020};

    /** The Patient's Weight tag value declaration. */
    public static int[] PatientWeight = {0x10, 0x1030};

    /** The Occupation tag value declaration. */
    public static int[] Occupation = {0x10, 0x2180};

    /** additional patient history. */
    public static int[] AdditionalPatientHistory = {0x10, 0x21b0};

    /** gating type tag value declaration. */
    public static int[] gatingType = {0x15, 0x1a};

    /** number of bins tag value declaration. */
    public static int[] numberOfBins = {0x15, 0x1b};

    /** respiratory phase tag value declaration. **/
    public static int[] respiratoryPhase = {0x15, 0x1c};

    /**
     * respiratory phase matched series number tag value declaration.
     */
    public static int[] respiratoryPhaseMatchedSer = {0x15, 0x1d};

    /** CTAC percentage tag value declaration. */
    public static int[] CTACPercentageVal = {0x15, 0x1e};

    /** Contrast/Bolus Agent. */
    public static int[] ContrastBolusAgent = {0x18, 0x10};

    /** Body Part Examined. */
    public static int[] BodyPartExamined = {0x18, 0x15};

    /** Scan Options. */
    public static int[] ScanOptions = {0x18, 0x22};

    /** Intervention Drug Information Sequence. */
    public static int[] InterventionDrugInformationSequence = {0x18, 0x26};

    /** Slice Thickness. */
    public static int[] SliceThickness = {0x18, 0x50};

    /** kV tag value declaration. */
    public static int[] KV = {0x18, 0x60};

    /** Acquisition Termination Condition. **/
    public static int[] AcquisitionTerminationCondition = {0x18, 0x71};

    /** Acquisition Start Condition. */
    public static int[] AcquisitionStartCondition = {0x18, 0x73};

    /** Acquisition Start Data. */
    public static int[] AcquisitionStartConditionData = {0x18, 0x74};

    /** Acquisition Termination Data. */
    public static int[] AcquisitionTerminationConditionData = {0x18, 0x75};

    /** Spacing Between Slices. */
    public static int[] SpacingBetweenSlices = {0x18, 0x88};

    /** Data Collection Diameter. */
    public static int[] DataCollectionDiameter = {0x18, 0x90};

    /** Device Serial Number. **/
    public static int[] DeviceSerialNumber = {0x18, 0x1000};

    /** Secondary Capture Device ID @cvf . */
    public static int[] SecondaryCaptureDeviceID = {0x18, 0x1010};

    /** Date of Secondary Capture @cvf . */
    public static int[] DateOfSecondaryCapture = {0x18, 0x1012};

    /** Time of Secondary Capture @cvf . */
    public static int[] TimeOfSecondaryCapture = {0x18, 0x1014};

    /** Secondary Capture Device Manufacturer. */
    public static int[] SecondaryCaptureDeviceManufacturer = {0x18, 0x1016};

    /** manufacturer model name tag value declaration. @cvf .*/
    public static int[] SecondaryCaptureDeviceManufacturerModelName = {0x18, 0x1018};

    /** secondary capture software version. @cvf . */
    public static int[] SecondaryCaptureDeviceSoftwareVersion = {0x18, 0x1019};

    /** SoftwareVersion @cvf . */
    public static int[] SoftwareVersion = {0x18, 0x1020};

    /** Video Image Format Acquired. */
    public static int[] VideoImageFormatAcq = {0x18, 0x1022};

    /** Digital Image Format Acquired. */
    public static int[] DigitalImageFormatAcq = {0x18, 0x1023};

    /** protocol name tag value declaration. */
    public static int[] ProtocolName = {0x18, 0x1030};

    /** The Radiopharmaceutical tag value declaration. */
    public static int[] Radiopharmaceutical = {0x18, 0x31};

    /** Contrast Bolus Route. */
    public static int[] ContrastBolusRoute = {0x18, 0x1040};

    /** spatial resolution tag value declaration. */
    public static int[] SpatialResolution = {0x18, 0x1050};

    /** The Trigger Time tag value declaration. */
    public static int[] TriggerTime = {0x18, 0x1060};

    /** The Trigger Source or Type tag value declaration. */
    public static int[] TriggerSourceOrType = {0x18, 0x1061};

    /** frame time tag value declaration. */
    public static int[] FrameTime = {0x18, 0x1063};

    /** framing type tag value declaration. */
    public static int[] FramingType = {0x18, 0x1064};

    /** radio nuclide volume tag value declaration. */
    public static int[] RadionuclideVolume = {0x18, 0x1071};

    /** radio pharmaceutical start time tag value declaration. */
    public static int[] RadiopharmaceuticalStartTime = {0x18, 0x1072};

    /** radio nuclide total dose tag value declaration. */
    public static int[] RadionuclideTotalDose = {0x18, 0x1074};

    /** radio nuclide half life tag value declaration. */
    public static int[] RadionuclideHalfLife = {0x18, 0x1075};

    /** radio nuclide positron fraction tag value declaration. */
    public static int[] RadionuclidePositronFraction = {0x18, 0x1076};

    /** beat rejection flag tag value declaration. */
    public static int[] BeatRejectionFlag = {0x18, 0x1080};

    /** low R-R value tag value declaration. */
    public static int[] LowRRValue = {0x18, 0x1081};

    /** high R-R value tag value declaration. */
    public static int[] HighRRValue = {0x18, 0x1082};

    /** The PVC Rejection tag value declaration. */
    public static int[] PVCRejection = {0x18, 0x1085};

    /** The Skip Beats tag value declaration. */
    public static int[] SkipBeats = {0x18, 0x1086};

    /** heart rate tag value declaration. */
    public static int[] HeartRate = {0x18, 0x1088};

    /** Reconstruction Diameter. */
    public static int[] ReconstructionDiameter = {0x18, 0x1100};

    /** distance source to detector tag value declaration. */
    public static int[] DistanceSourceToDetector = {0x18, 0x1110};

    /** distance source to patient tag value declaration. */
    public static int[] DistanceSourceToPatient = {0x18, 0x1111};

    /** Gantry/Detector Tilt. */
    public static int[] GantryDetectorTilt = {0x18, 0x1120};

    /** Gantry/Detector Slew. */
    public static int[] GantryDetectorSlew = {0x18, 0x1121};

    /** Table Height. * CT image. */
    public static int[] TableHeight_CT = {0x18, 0x1130};

    /** Rotation Direction. */
    public static int[] RotationDirection = {0x18, 0x1140};

    /** Field of View Shape. */
    public static int[] FieldOfViewShape = {0x18, 0x1147};

    /** field of view dimension. @cvf . */
    public static int[] FieldOfViewDimension = {0x18, 0x1149};

    /** exposure time tag value declaration. */
    public static int[] ExposureTime = {0x18, 0x1150};

    /** X-Ray Tube Current. */
    public static int[] XRayTubeCurrent = {0x18, 0x1151};

    /** exposure tag value declaration. */
    public static int[] Exposure = {0x18, 0x1152};

    /** filter type tag value declaration. */
    public static int[] FilterType = {0x18, 0x1160};

    /** generator power tag value declaration. */
    public static int[] GeneratorPower = {0x18, 0x1170};

    /** Collimator/grid name tag value declaration. */
    public static int[] CollimatorGridName = {0x18, 0x1180};

    /** Collimator type tag value declaration. */
    public static int[] CollimatorType = {0x18, 0x1181};

    /** focal spots tag value declaration. */
    public static int[] FocalSpots = {0x18, 0x1190};

    /** date of last calibration tag value declaration. @cvf. */
    public static int[] DateOfLastCalibration = {0x18, 0x1200};

    /** time of last calibration tag value declaration. @cvf . */
    public static int[] TimeOfLastCalibration = {0x18, 0x1201};

    /** convolution kernel tag value declaration. */
    public static int[] ConvolutionKernel = {0x18, 0x1210};

    /** actual frame duration tag value declaration. */
    public static int[] ActualFrameDuration = {0x18, 0x1242};

    /** patient position tag value declaration. ** */
    public static int[] PatientPosition = {0x18, 0x5100};

    /** number of cells in detector. */
    public static int[] NumberOfCellsIInDectector = {0x19, 0x2};

    /** cell number at theta. */
    public static int[] CellNumberAtTheta = {0x19, 0x3};

    /** cell spacing. */
    public static int[] CellSpacing = {0x19, 0x4};

    /** horizontal frame of reference. */
    public static int[] HorizFrameOfRef = {0x19, 0xf};

    /** series contrast. */
    public static int[] SeriesContrast = {0x19, 0x11};

    /** first scan RAS. */
    public static int[] FirstScanRAS = {0x19, 0x18};

    /** last scan RAS. */
    public static int[] LastScanRAS = {0x19, 0x1a};

    /** table speed. */
    public static int[] TableSpeed = {0x19, 0x23};

    /** mid scan time. */
    public static int[] MidScanTime = {0x19, 0x24};

    /** mid scan flag. */
    public static int[] MidScanFlag = {0x19, 0x25};

    /** degrees of azimuth. */
    public static int[] DegreesOfAzimuth = {0x19, 0x26};

    /** gantry period. */
    public static int[] GantryPeriod = {0x19, 0x27};

    /** number of triggers. */
    public static int[] NumberOfTriggers = {0x19, 0x2c};

    /** angle of first view. */
    public static int[] AngleOfFirstView = {0x19, 0x2e};

    /** trigger frequency. */
    public static int[] TriggerFrequency = {0x19, 0x2f};

    /** scan FOV type. */
    public static int[] ScanFOVType = {0x19, 0x39};

    /** segment number. */
    public static int[] SegmentNumber = {0x19, 0x42};

    /** total segments requested. */
    public static int[] TotalSegmentsRequested = {0x19, 0x43};

    /** View Compression Factor. */
    public static int[] ViewCompressionFactor = {0x19, 0x47};

    /** recon post proc flag. */
    public static int[] ReconPostProcFlag = {0x19, 0x52};

    /** dependent on num views processed. */
    public static int[] DependentOnNumViewsProcessed = {0x19, 0x6a};

    /**
     * This Module specifies the Attributes that identify and describe general attributes of the
     * Series within a Study.
     */
    /** The Study Instance UID tag value declaration. */
    public static int[] StudyInstanceUID = {0x20, 0xd};

    /** The Series Instance UID tag value declaration. */
    public static int[] SeriesInstanceUID = {0x20, 0xe};

    /** The Study ID tag value declaration. */
    public static int[] StudyID = {0x20, 0x10};

    /** The Series Number tag value declaration. */
    public static int[] SeriesNumber = {0x20, 0x11};

    /** The Acquisition Number tag value declaration. */
    public static int[] AcquisitionNumber = {0x20, 0x12};

    /** The Instance Number tag value declaration. */
    public static int[] InstanceNumber = {0x20, 0x13};

    /** Patient Orientation. */
    public static int[] PatientOrientation = {0x20, 0x20};

    /**
     * This Module specifies the Attributes that identify and describe an image within a particular
     * series.
     */
    /** The Image Position tag value declaration. */
    public static int[] ImagePositionPatient = {0x20, 0x32};

    /** The Image Orientation tag value declaration. */
    public static int[] ImageOrientationPatient = {0x20, 0x37};

    /** The Frame of Reference UID tag value declaration. */
    public static int[] FrameOfReferenceUID = {0x20, 0x52};

    /** Laterality. */
    public static int[] Laterality = {0x20, 0x60};

    /** Images in acquisition. */
    public static int[] ImagesInAcquisition = {0x20, 0x1002};

    /** Position Reference Indicator. */
    public static int[] PositionReferenceIndicator = {0x20, 0x1040};

    /** The Slice Location tag value declaration. */
    public static int[] SliceLocation = {0x20, 0x1041};

    /** The Image Comments tag value declaration. */
    public static int[] ImageComments = {0x20, 0x4000};

    /** series from which prescribed tag value declaration. */
    public static int[] SeriesFromWhichPrescribed = {0x21, 0x3};

    /** series prescribed from tag value declaration. */
    public static int[] SeriesPrescribedFrom = {0x21, 0x35};

    /** image prescribed from tag value declaration. */
    public static int[] ImagePrescribedFrom = {0x21, 0x36};

    /** biopsy position tag value declaration. */
    public static int[] BiopsyPosition = {0x21, 0x91};

    /** biopsy t location tag value declaration. */
    public static int[] BiopsyTLocation = {0x21, 0x92};

    /** biopsy ref location tag value declaration. */
    public static int[] BiopsyRefLocation = {0x21, 0x93};

    /** start time secs in first axial tag value declaration. */
    public static int[] StartTimeSecsInFirstAxial = {0x23, 0x70};

    /** Neuro reorientation parameter tag value declaration. */
    public static int[] NeuroReorientationParameter = {0x25, 0x10};

    /** Neuro warped image parameter tag value declaration. */
    public static int[] NeuroWarpedImageParameter_OB = {0x25, 0x11};

    /** Neuro image atlas name tag value declaration. */
    public static int[] NeuroImageAtlasName = {0x25, 0x12};

    /** Neuro cortical surface landmarks file tag value declaration. */
    public static int[] NeuroCorticalSurfaceLandmarkFile = {0x25, 0x13};

    /** Neuro cortical warped indices data tag value declaration. */
    public static int[] NeuroCorticalWarpedIndices_OB = {0x25, 0x14};

    /** Neuro cortical surface values tag value declaration. */
    public static int[] NeuroCorticalSurfaceValues = {0x25, 0x15};

    /** Neuro pons Z cortical surface data tag value declaration. */
    public static int[] NeuroPonsZCorticalSurface_OB = {0x25, 0x16};

    /** Neuro cerebellar Z cortical surface data tag value declaration. */
    public static int[] NeuroCerebZCorticalSurface_OB = {0x25, 0x17};

    /** Neuro thalamic Z cortical surface data tag value declaration. */
    public static int[] NeuroThalmZCorticalSurface_OB = {0x25, 0x18};

    /** Neuro global Z cortical surface data tag value declaration. */
    public static int[] NeuroGlobalZCorticalSurface_OB = {0x25, 0x19};

    /** Neuro norms database name tag value declaration. */
    public static int[] NeuroNormalsDatabaseName = {0x25, 0x1a};

    /** Neuro cortical surface indices tag value declaration. */
    public static int[] NeuroCorticalSurfaceIndices_OB = {0x25, 0x1b};

    /** Neuro pons cortical regionZ tag value declaration. */
    public static int[] NeuroPonsCorticalRegionZ = {0x25, 0x1c};

    /** Neuro cerebellar cortical regionZ tag value declaration. */
    public static int[] NeuroCerebCorticalRegionZ = {0x25, 0x1d};

    /** Neuro thalamic cortical regionZ tag value declaration. */
    public static int[] NeuroThalmCorticalRegionZ = {0x25, 0x1e};

    /** Neuro global cortical regionZ tag value declaration. */
    public static int[] NeuroGlobalCorticalRegionZ = {0x25, 0x1f};

    /** Neuro region definition name tag value declaration. */
    public static int[] NeuroRegionDefinitionName = {0x25, 0x20};

    /** Neuro cortical original indices tag value declaration. */
    public static int[] NeuroCorticalOriginalIndicesl_OB = {0x25, 0x21};

    /** Neuro cortical angular extension tag value declaration. */
    public static int[] NeutoAngularExt_OB = {0x25, 0x26};

    /** SSP versions tag value declaration. */
    public static int[] SSPVersions = {0x25, 0x30};

    /** Neuro cortical surface values tag value declaration. */
    public static int[] NeuroCorticalSurfaceValues_OB = {0x25, 0x31};

    /** Neuro source study instance UID tag value declaration. */
    public static int[] SourceStudyInstanceUID = {0x25, 0x32};

    /** Neuro source series instance UID tag value declaration. */
    public static int[] SourceSeriesInstanceUID = {0x25, 0x33};

    /** Neuro surface name tag value declaration. */
    public static int[] SurfaceName = {0x25, 0x34};

    /** Neuro normalization region tag value declaration. */
    public static int[] NormalizationRegion = {0x25, 0x35};

    /** scout type tag value declaration. */
    public static int[] ScoutType = {0x27, 0x10};

    /** VMA Mamp tag value declaration. */
    public static int[] VmaMamp = {0x27, 0x1C};

    /** VMA Mod tag value declaration. */
    public static int[] VmaMod = {0x27, 0x1E};

    /** VMA Clip tag value declaration. */
    public static int[] VmaClip = {0x27, 0x1F};

    /** smart scan on off flag tag value declaration. */
    public static int[] SmartScanOnOffFlag = {0x27, 0x20};

    /** plane type tag value declaration. */
    public static int[] PlaneType = {0x27, 0x35};

    /** center R-coord of plane image tag value declaration. */
    public static int[] CenterRCoordOfPlaneImage = {0x27, 0x42};

    /** center A-coord of plane image tag value declaration. */
    public static int[] CenterACoordOfPlaneImage = {0x27, 0x43};

    /** center S-coord of plane image tag value declaration. */
    public static int[] CenterSCoordOfPlaneImage = {0x27, 0x44};

    /** normal R coord tag value declaration. */
    public static int[] NormalRCoord = {0x27, 0x45};

    /** normal A coord tag value declaration. */
    public static int[] NormalACoord = {0x27, 0x46};

    /** normal S coord tag value declaration. */
    public static int[] NormalSCoord = {0x27, 0x47};

    /** table start location tag value declaration. */
    public static int[] TableStartLocation = {0x27, 0x50};

    /** table end location tag value declaration. */
    public static int[] TableEndLocation = {0x27, 0x51};

    /**
     * This Module specifies the Attributes that describe an image pixel data.
     */
    /** The Samples per Pixel value declaration. */
    public static int[] SamplesPerPixel = {0x28, 0x2};

    /** The Photometric Interpretation modenotes the intent of pixel color interpretation. */
    public static int[] PhotometricInterpretation = {0x28, 0x4};

    /** The Planar Configuration value ordering of color values. */
    public static int[] PlanarConfiguration = {0x28, 0x6};

    /** rows tag value declaration. */
    public static int[] Rows = {0x28, 0x10};

    /** columns tag value declaration. */
    public static int[] Columns = {0x28, 0x11};

    /** Pixel spacing. */
    public static int[] PixelSpacing = {0x28, 0x30};

    /** pixel aspect ratio. */
    public static int[] PixelAspectRatio = {0x28, 0x34};

    /** corrected image tag value declaration. */
    public static int[] CorrectedImage = {0x28, 0x51};

    /** bits allocated tag value declaration. */
    public static int[] BitsAllocated = {0x28, 0x100};

    /** bits stored tag value declaration. */
    public static int[] BitsStored = {0x28, 0x101};

    /** HighBit. */
    public static int[] HighBit = {0x28, 0x102};

    /** pixel representation tag value declaration. */
    public static int[] PixelRepresentation = {0x28, 0x103};

    /** smallest image pixel value tag value declaration. */
    public static int[] SmallestImagePixelValue = {0x28, 0x106};

    /** largest image pixel value tag value declaration. */
    public static int[] LargestImagePixelValue = {0x28, 0x107};

    /** smallest pixel value in series tag value declaration. */
    public static int[] SmallestPixelValueInseries = {0x28, 0x108};

    /** largest pixel value in series tag value declaration. */
    public static int[] LargestPixelValueInseries = {0x28, 0x109};

    /** Pixel Padding Value. */
    public static int[] PixelPaddingValue = {0x28, 0x120};

    /** QualityControlImage. @cvf */
    public static int[] QualityControlImage = {0x28, 0x300};

    /** Burned in Annotation. @cvf */
    public static int[] BurnedInAnnotation = {0x28, 0x301};

    /** Window Center. */
    public static int[] WindowCenter = {0x28, 0x1050};

    /** Window Width. */
    public static int[] WindowWidth = {0x28, 0x1051};

    /** rescale intercept tag value declaration. */
    public static int[] RescaleIntercept = {0x28, 0x1052};

    /** rescale slope tag value declaration. */
    public static int[] RescaleSlope = {0x28, 0x1053};

    /** Rescale Type. */
    public static int[] RescaleType = {0x28, 0x1054};

    /** red palette color table tag value declaration. */
    public static int[] RedPaletteColorLUTDescriptor = {0x28, 0x1101};

    /** green palette color table tag value declaration. */
    public static int[] GreenPaletteColorLUTDescriptor = {0x28, 0x1102};

    /** blue palette color table tag value declaration. */
    public static int[] BluePaletteColorLUTDescriptor = {0x28, 0x1103};

    /** red palette color table tag value declaration. */
    public static int[] RedPaletteColorLUTData = {0x28, 0x1201};

    /** green palette color table tag value declaration. */
    public static int[] GreenPaletteColorLUTData = {0x28, 0x1202};

    /** blue palette color table tag value declaration. */
    public static int[] BluePaletteColorLUTData = {0x28, 0x1203};

    /** lossyImage Compression. */
    public static int[] LossyImageCompression = {0x28, 0x2110};

    /** lossyImageCompression Ratio. **/
    public static int[] LossyImageCompressionRatio = {0x28, 0x2112};

    /** scheduled procedure step description tag value declaration. */
    public static int[] ScheduledProcedureStepDescription = {0x40, 0x7};

    /** scheduled protocol code sequence. */
    public static int[] ScheduledProtocolCodeSequence = {0x40, 0x8};

    /** scheduled procedure step id tag value declaration. */
    public static int[] ScheduledProcedureStepID = {0x40, 0x9};

    /** requested procedure id tag value declaration. **/
    public static int[] RequestedProcedureID = {0x40, 0x1001};

    /** requested attributes sequence tag value declaration. */
    public static int[] RequestedAttributesSequence = {0x40, 0x275};

    /** performed procedure step start date tag value declaration. */
    public static int[] PerformedProcedureStepStartDate = {0x40, 0x244};

    /** performed procedure step start time tag value declaration. */
    public static int[] PerformedProcedureStepStartTime = {0x40, 0x245};

    /** The Referenced Performed Procedure Step Id tag value declaration. */
    public static int[] PerformedProcedureStepID = {0x40, 0x253};

    /** performed procedure step description tag value declaration. */
    public static int[] PerformedProcedureStepDescription = {0x40, 0x254};

    /** performed procedure Type description tag value declaration. */
    public static int[] PerformedProcedureTypeDescription = {0x40, 0x255};

    /** Performed Action Item Sequence @cvf */
    public static int[] PerformedActionItemSequence = {0x40, 0x260};

    /** Relationship Type @cvf. */
    public static int[] RelationshipType = {0x40, 0xa010};

    /** Verifying Organization @cvf. */
    public static int[] VerfiyingOrganization = {0x40, 0xa027};

    /** Verification Date & Time*/
    public static int[] VerificationDataTime = {0x40, 0xa030};

    /** Observation Date & Time @cvf. */
    public static int[] ObservationDataTime = {0x40, 0xa032};

    /** Value Type @cvf. */
    public static int[] ValueType = {0x40, 0xa040};

    /** Concept Name Code Sequence @cvf. */
    public static int[] ConceptNameCodeSequence = {0x40, 0xa043};

    /** Continuity Of Content @cvf. */
    public static int[] ContinuityOfContent = {0x40, 0xa050};

    /** Verifying Observer Sequence @cvf. */
    public static int[] VerifyingObserverSequence = {0x40, 0xa073};

    /** Verifying Observer Name @cvf. */
    public static int[] VerifyingObserverName = {0x40, 0xa075};

    /**
     * Verifying Observer Identification Code Sequence @cvf.
     */
    public static int[] VerifyingObserverIdentificationCodeSequence = {0x40, 0xa088};

    /**
     * Purpose Of Reference Code Sequence @cvf.
     */
    public static int[] PurposeOfReferenceCodeSequence = {0x40, 0xa170};

    /** Predecessor Documents Sequence @cvf. */
    public static int[] PredecessorDocumentsSequence = {0x40, 0xa360};

    /** Completion Flag @cvf. */
    public static int[] CompletionFlag = {0x40, 0xa491};

    /** Completion Flag Description @cvf. */
    public static int[] CompletionFlagDescription = {0x40, 0xa492};

    /** Verification Flag @cvf. */
    public static int[] VerificationFlag = {0x40, 0xa493};

    /** Content Template Sequence @cvf. */
    public static int[] ContentTemplateSequence = {0x40, 0xa504};

    /** Identical Documents Sequence @cvf. */
    public static int[] IdenticalDocumentsSequence = {0x40, 0xa525};

    /** Referenced Request Sequence @cvf. */
    public static int[] ReferencedRequestSequence = {0x40, 0xa370};

    /** Performed Procedure Code Sequence @cvf. */
    public static int[] PerformedProcedureCodeSequence = {0x40, 0xa372};

    /** Current Requested Procedure Evidence Sequence @cvf. */
    public static int[] CurrentRequestedProcedureEvidenceSequence =
        {0x40, 0xa375};

    /** Pertinent Other Evidence Sequence @cvf. */
    public static int[] PertinentOtherEvidenceSequence = {0x40, 0xa385};

    /** Content Sequence @cvf. */
    public static int[] ContentSequence = {0x40, 0xa730};

    /** Referenced Content Identifier @cvf. */
    public static int[] ReferencedContentItemIdentifier = {0x40, 0xdb73};

    /** window value tag value declaration. */
    public static int[] WindowValue = {0x43, 0x10};

    /** x-ray chain tag value declaration. */
    public static int[] XRayChain = {0x43, 0x12};

    /** number of overranges tag value declaration. */
    public static int[] NumberOfOverranges = {0x43, 0x16};

    /** delta start time tag value declaration. */
    public static int[] DeltaStartTime = {0x43, 0x1e};

    /** max overranges in a view tag value declaration. */
    public static int[] MaxOverrangesInAView = {0x43, 0x1f};

    /** corrected after glow term tag value declaration. */
    public static int[] CorrectedAfterGlowTerms = {0x43, 0x21};

    /** reference channels tag value declaration. */
    public static int[] ReferenceChannels = {0x43, 0x25};

    /** none view ref chans blocked. @cvf . */
    public static int[] NoViewRefChansBlocked = {0x43, 0x26};

    /** scan pitch ratio tag value declaration. */
    public static int[] ScanPitchRatio = {0x43, 0x27};

    /** unique image identification tag value declaration. */
    public static int[] UniqueImageIden = {0x43, 0x28};

    /** private scan options. */
    public static int[] PrivateScanOptions = {0x43, 0x2b};

    /** R-A cord of target recon center tag value declaration. */
    public static int[] RACordOfTargetReconCenter = {0x43, 0x31};

    /** trigger on position tag value declaration. */
    public static int[] TriggerOnPosition = {0x43, 0x40};

    /** degree of rotation tag value declaration. */
    public static int[] DegreeOfRotation = {0x43, 0x41};

    /** DAS trigger source tag value declaration. */
    public static int[] DASTriggerSource = {0x43, 0x42};

    /** DAS FPA gain tag value declaration. */
    public static int[] DASFpaGain = {0x43, 0x43};

    /** DAS output source tag value declaration. */
    public static int[] DASOutputSource = {0x43, 0x44};

    /** DAS AD input tag value declaration. */
    public static int[] DASAdInput = {0x43, 0x45};

    /** DAS cal mode tag value declaration. */
    public static int[] DASCalMode = {0x43, 0x46};

    /** start scan to x-ray on delay tag value declaration. */
    public static int[] StartScanToXRayOnDelay = {0x43, 0x4d};

    /** duration of x-ray on tag value declaration. */
    public static int[] DurationOfXRayOn = {0x43, 0x4e};

    /** number of macro rows in detector tag value declaration. */
    public static int[] NumberOfMacroRowsInDetector = {0x45, 0x1};

    /** macro width at ISO center tag value declaration. */
    public static int[] MacroWidthAtISOCenter = {0x45, 0x2};

    /** DAS type tag value declaration. */
    public static int[] DASType = {0x45, 0x3};

    /** DAS gain tag value declaration. */
    public static int[] DASGain = {0x45, 0x4};

    /** DAS temperature tag value declaration. */
    public static int[] DASTemperature = {0x45, 0x5};

    /** table direction tag value declaration. */
    public static int[] TableDirection = {0x45, 0x6};

    /** Z smoothing factor tag value declaration. */
    public static int[] ZSmoothingFactor = {0x45, 0x7};

    /** view weighting mode tag value declaration. */
    public static int[] ViewWeightingMode = {0x45, 0x8};

    /** sigma row number tag value declaration. */
    public static int[] SigmaRowNumber = {0x45, 0x9};

    /** minimum DAS value tag value declaration. */
    public static int[] MinimumDASValue = {0x45, 0xa};

    /** maximum offset value tag value declaration. */
    public static int[] MaximumOffsetValue = {0x45, 0xb};

    /** number of views shifted tag value declaration. */
    public static int[] NumberOfViewShifted = {0x45, 0xc};

    /** Z tracking flag tag value declaration. */
    public static int[] ZTrackingFlag = {0x45, 0xd};

    /** mean Z error tag value declaration. */
    public static int[] MeanZError = {0x45, 0xe};

    /** Z tracking error tag value declaration. */
    public static int[] ZTrackingError = {0x45, 0xf};

    /** start view 2A tag value declaration. */
    public static int[] StartView2A = {0x45, 0x10};

    /** number of views 2A tag value declaration. */
    public static int[] NumberOfViews2A = {0x45, 0x11};

    /** start-view 1A tag value declaration. */
    public static int[] StartView1A = {0x45, 0x12};

    /** sigma mode tag value declaration. */
    public static int[] SigmaMode = {0x45, 0x13};

    /** number of views 1A tag value declaration. */
    public static int[] NumberOfViews1A = {0x45, 0x14};

    /** start view 2B tag value declaration. */
    public static int[] StartView2B = {0x45, 0x15};

    /** number of views 2B tag value declaration. */
    public static int[] NumberOfViews2B = {0x45, 0x16};

    /** start view 1B tag value declaration. */
    public static int[] StartView1B = {0x45, 0x17};

    /** number of views 1B tag value declaration. */
    public static int[] NumberOfViews1B = {0x45, 0x18};

    /** iterbone flag tag value declaration. */
    public static int[] IterboneFlag = {0x45, 0x21};

    /** perisstalticFlag tag value declaration. */
    public static int[] PerisstalticFlag = {0x45, 0x22};

    /** cardiac recon algorithm tag value declaration. */
    public static int[] CardiacReconAlgorithm = {0x45, 0x30};

    /** avg heart rate for image tag value declaration. */
    public static int[] AvgHeartRateForImage = {0x45, 0x31};

    /** temporal resolution tag value declaration. */
    public static int[] TemporalResolution = {0x45, 0x32};

    /** pct Rpeak delay tag value declaration. */
    public static int[] PctRpeakDelay = {0x45, 0x33};

    /** EKG full MA start phase tag value declaration. */
    public static int[] EkgFullMaStartPhase = {0x45, 0x36};

    /** EKG full MA end phase tag value declaration. */
    public static int[] EkgFullMaEndPhase = {0x45, 0x37};

    /** EKG modulation max MA tag value declaration. */
    public static int[] EkgModulationMaxMa = {0x45, 0x38};

    /** EKG modulation min MA tag value declaration. */
    public static int[] EkgModulationMinMa = {0x45, 0x39};

    /** cardiac filter tag value declaration. */
    public static int[] CardiacFilter = {0x45, 0x3b};

    /** CT cardiac ecg sequence tag value declaration.  @cvf . */
    public static int[] CTCardiacSequence = {0x49, 0x1};

    /** heart rate at confirm tag value declaration. @cvf . */
    public static int[] HeartRateAtConfirm = {0x49, 0x2};

    /** avg heart rate prior to confirm tag value declaration. @cvf . */
    public static int[] AvgHeartRatePriorToConfirm = {0x49, 0x3};

    /** min heart rate prior to confirm tag value declaration. @cvf . */
    public static int[] MinHeartRatePriorToConfirm = {0x49, 0x4};

    /** max heart rate prior to confirm tag value declaration. @cvf . */
    public static int[] MaxHeartRatePriorToConfirm = {0x49, 0x5};

    /** std dev heart rate prior to confirm tag value declaration @cvf . */
    public static int[] StdDevHeartRatePriorToConfirm = {0x49, 0x6};

    /** num heart rate samples prior to confirm tag value declaration. @cvf . */
    public static int[] NumHeartRateSamplesPriorToConfirm = {0x49, 0x7};

    /** auto hear rate detect predict tag value declaration. @cvf . */
    public static int[] AutoHearRateDetectPredict = {0x49, 0x8};

    /** @cvf . */
    public static int[] SystemOptimizedHeartRate = {0x49, 0x9};

    /** ekg monitor type tag value declaration. @cvf . */
    public static int[] EkgMonitorType = {0x49, 0xa};

    /** num recon sectors tag value declaration. @cvf . */
    public static int[] NumReconSectors = {0x49, 0xb};

    /** Rpeak timstamp tag value declaration. @cvf . */
    public static int[] RpeakTimeStamps = {0x49, 0xc};

    /**
     * This Module specifies the Attributes that describe multi-energy data acquired from a
     * multi-energy source.
     */
    /** multi-energy source count tag value declaration. */
    public static int[] MultiEnergySourceCount = {0x53, 0x70};

    /** multi-energy scan type tag value declaration. */
    public static int[] MultiEnergyScanType = {0x53, 0x71};

    /** multi-energy recon type tag value declaration. */
    public static int[] MultiEnergyReconType = {0x53, 0x72};

    /** multi-energy image type tag value declaration. */
    public static int[] MultiEnergyImageType = {0x53, 0x73};

    /** multi-energy material type tag value declaration. */
    public static int[] MultiEnergyMaterialType = {0x53, 0x74};

    /** multi-energy mono chromatic tag value declaration. */
    public static int[] MultiEnergyMonochromatic = {0x53, 0x75};

    /** @cvf . */
    public static int[] MultiEnergyWeightedSubtractionWeight1 = {0x53, 0x76};

    /** @cvf . */
    public static int[] MultiEnergyWeightedSubtractionWeight2 = {0x53, 0x77};

    /** multi-energy weighted subtraction tag value declaration. */
    public static int[] MultiEnergyWeightedSubtractionType = {0x53, 0x78};

    /** multi-energy acquisisition method tag value declaration. */
    public static int[] MultiEnergyAcqMethod = {0x53, 0x79};

    /** multi-energy feature annotation tag value declaration. */
    public static int[] MultiEnergyFeatAnnotName = {0x53, 0x7a};

    /** noise reduced tag value declaration. */
    public static int[] MultiEnergyNoiseReduced = {0x53, 0x7b};

    /** @cvf */
    public static int[] MultiEnergyNoiseReducedMethod = {0x53, 0x7c};

    /** @cvf . */
    public static int[] SubOptimalIQString = {0x53, 0x7d};

    /** @cvf . */
    public static int[] MultiEnergyHighLowRatio = {0x53, 0x7e};

    /** @cvf . */
    public static int[] GSIReserved0 = {0x53, 0x7f};

    /** @cvf . */
    public static int[] GSIReserved1 = {0x53, 0x80};

    /** @cvf . */
    public static int[] GSIReserved2 = {0x53, 0x81};

    /** @cvf . */
    public static int[] GSIReserved3 = {0x53, 0x82};

    /** @cvf . */
    public static int[] AnnotationmA = {0x53, 0x83};

    /** @cvf . */
    public static int[] CommandedFirstkVp = {0x53, 0x84};

    /** @cvf . */
    public static int[] CommandedFirstmA = {0x53, 0x85};

    /** @cvf . */
    public static int[] CommandedSecondkVp = {0x53, 0x86};

    /** @cvf . */
    public static int[] CommandedSecondmA = {0x53, 0x87};

    /** @cvf . */
    public static int[] MultiEnergyKVAnnotName = {0x53, 0x88};

    /** @cvf . */
    public static int[] MultiEnergyKVUnitLabel = {0x53, 0x89};

    /** @cvf . */
    public static int[] MaterialType1 = {0x53, 0x8a};

    /** @cvf . */
    public static int[] MaterialType2 = {0x53, 0x8b};

    /** @cvf . */
    public static int[] GSIScanModePreset = {0x53, 0x8c};

    /** @cvf . */
    public static int[] MonoWindowLow = {0x53, 0x8d};

    /** @cvf . */
    public static int[] MonoWindowHigh = {0x53, 0x8e};

    /** @cvf . */
    public static int[] RawMDItemsSequence = {0x53, 0x90};

    /** @cvf . */
    public static int[] MD_Description = {0x53, 0x91};

    /** @cvf . */
    public static int[] MD1_Data = {0x53, 0x95};

    /** @cvf . */
    public static int[] MD1_Intercept = {0x53, 0x92};

    /** @cvf . */
    public static int[] MD1_Slope = {0x53, 0x93};

    /** @cvf . */
    public static int[] MD1_Attenuation_Curve = {0x53, 0x8f};

    /** @cvf . */
    public static int[] NM1_Data = {0x53, 0x97};

    /** @cvf . */
    public static int[] MD2_Data = {0x53, 0x96};

    /** @cvf . */
    public static int[] MD2_Intercept = {0x53, 0x98};

    /** @cvf . */
    public static int[] MD2_Slope = {0x53, 0x99};

    /** @cvf . */
    public static int[] MD2_Attenutation_Curve = {0x53, 0x9b};

    /** @cvf . */
    public static int[] NM2_Data = {0x53, 0x9a};

    /** @cvf . */
    public static int[] GSI_DATA_VERSION = {0x53, 0x9c};

    /** @cvf . */
    public static int[] MARs_Annotation = {0x53, 0x9d};

    /** @cvf . */
    public static int[] GSI_NumberOfValues = {0x53, 0x9e};

    /** @cvf . */
    public static int[] GSI_DescOfPairs = {0x53, 0x9f};

    /** @cvf . */
    public static int[] GSI_PairBlending = {0x53, 0x1};

    /** @cvf . */
    public static int[] GSI_PairScale = {0x53, 0x2};

    /** @cvf . */
    public static int[] GSI_MD_XFORM = {0x53, 0x3};

    /** @cvf . */
    public static int[] ShuttleSliceGroup = {0x53, 0x20};

    /** @cvf . */
    public static int[] TableSpeedNotReachedTargetFlag = {0x53, 0x21};

    /** @cvf . */
    public static int[] HelicalShuttleFlag = {0x53, 0x22};

    /** @cvf . */
    public static int[] IterativeReconAnnotation = {0x53, 0x40};

    /** @cvf . */
    public static int[] IterativeReconMode = {0x53, 0x41};

    /** @cvf . */
    public static int[] IterativeReconConfiguration = {0x53, 0x42};

    /** @cvf . */
    public static int[] IterativeReconLevel = {0x53, 0x43};

    /** @cvf . */
    public static int[] ReconFlipRotateAnno = {0x53, 0x60};

    /** @cvf . */
    public static int[] HighResFlag = {0x53, 0x61};

    /** @cvf . */
    public static int[] RespitoryFlag = {0x53, 0x62};

    /** @cvf . */
    public static int[] ImagePositionPatientSetting = {0x53, 0x63};

    /** @cvf . */
    public static int[] ShutterMode = {0x53, 0x64};

    /** @cvf . */
    public static int[] ShutterModePercent = {0x53, 0x65};

    /** @cvf . */
    public static int[] ImageBrowserAnnotation = {0x53, 0x66};

    /** @cvf . */
    public static int[] OverlappedReconFlag = {0x53, 0x67};

    /** @cvf . */
    public static int[] RowNumberAnnotationFlag = {0x53, 0x68};

    /**
     * This Module specifies the Attributes that describe and identify the Nuclear Medicine image.
     */
    /**
     * @cvf
     */
    public static int[] EnergyWindowRangeSequence = {0x54, 0x13};

    /**
     * @cvf
     */
    public static int[] RadiopharmaceuticalInformationSequence = {0x54, 0x16};

    /**
     * @cvf
     */
    public static int[] NumberOfRRIntervals = {0x54, 0x61};

    /**
     * @cvf
     */
    public static int[] NumberOfTimeSlots = {0x54, 0x71};

    /**
     * @cvf
     */
    public static int[] NumberOfSlices = {0x54, 0x81};

    /**
     * @cvf
     */
    public static int[] NumberOfTimeSlices = {0x54, 0x101};

    /**
     * @cvf
     */
    public static int[] TypeOfDetectorMotion = {0x54, 0x202};

    /**
     * @cvf
     */
    public static int[] ViewSequenceCode = {0x54, 0x220};

    /**
     * @cvf
     */
    public static int[] RadionuclideCodeSequence = {0x54, 0x300};

    /**
     * @cvf
     */
    public static int[] RadiopharmaceuticalCodeSequence = {0x54, 0x304};

    /**
     * @cvf
     */
    public static int[] ImageID = {0x54, 0x400};

    /**
     * @cvf
     */
    public static int[] PatientOrientationCodeSequence = {0x54, 0x410};

    /**
     * @cvf
     */
    public static int[] PatientGantryRelationshipCodeSequence = {0x54, 0x414};

    /**
     * @cvf
     */
    public static int[] SliceProgressionDirection = {0x54, 0x500};

    /**
     * @cvf
     */
    public static int[] SeriesType = {0x54, 0x1000};

    /**
     * @cvf
     */
    public static int[] Units = {0x54, 0x1001};

    /**
     * @cvf
     */
    public static int[] CountsSource = {0x54, 0x1002};

    /**
     * @cvf
     */
    public static int[] ReprojectionMethod = {0x54, 0x1004};

    /**
     * @cvf
     */
    public static int[] RandomsCorrectionMethod = {0x54, 0x1100};

    /**
     * @cvf
     */
    public static int[] AttenuationCorrectionMethod = {0x54, 0x1101};

    /**
     * @cvf
     */
    public static int[] DecayCorrection = {0x54, 0x1102};

    /**
     * @cvf
     */
    public static int[] ReconstructionMethod = {0x54, 0x1103};

    /**
     * @cvf
     */
    public static int[] DetectorLinesOfResponseUsed = {0x54, 0x1104};

    /**
     * @cvf
     */
    public static int[] ScatterCorrectionMethod = {0x54, 0x1105};

    /**
     * @cvf
     */
    public static int[] AxialAcceptance = {0x54, 0x1200};

    /**
     * @cvf
     */
    public static int[] AxialMash = {0x54, 0x1201};

    /**
     * @cvf
     */
    public static int[] TransverseMash = {0x54, 0x1202};

    /**
     * @cvf
     */
    public static int[] DetectorElementSize = {0x54, 0x1203};

    /**
     * @cvf
     */
    public static int[] CoincidenceWindowWidth = {0x54, 0x1210};

    /**
     * @cvf
     */
    public static int[] SecondaryCountsType = {0x54, 0x1220};

    /**
     * @cvf
     */
    public static int[] FrameReferenceTime = {0x54, 0x1300};

    /**
     * @cvf
     */
    public static int[] PrimaryCountsAccumulated = {0x54, 0x1310};

    /**
     * @cvf
     */
    public static int[] SecondaryCountsAccumulated = {0x54, 0x1311};

    /**
     * @cvf
     */
    public static int[] SliceSensitivityFactor = {0x54, 0x1320};

    /**
     * @cvf
     */
    public static int[] DecayFactor = {0x54, 0x1321};

    /**
     * @cvf
     */
    public static int[] DoseCalibrationFactor = {0x54, 0x1322};

    /**
     * @cvf
     */
    public static int[] ScatterFractionFactor = {0x54, 0x1323};

    /**
     * @cvf
     */
    public static int[] DeadTimeFactor = {0x54, 0x1324};

    /**
     * @cvf
     */
    public static int[] ImageIndex = {0x54, 0x1330};

    /**
     * @cvf
     */
    public static int[] SOPInstanceStatus = {0x100, 0x410};

    /**
     * @cvf
     */
    public static int[] SOPAuthDateTime = {0x100, 0x420};

    /**
     * @cvf
     */
    public static int[] SOPAuthComment = {0x100, 0x414};

    /**
     * @cvf
     */
    public static int[] AuthEquipmentCertNo = {0x100, 0x416};

    /**
     * This Tag declaration contains grouped together all private tags.
     */

    /**
     * Neuro ADS results ASCII files tag value declaration.
     */
    public static int[] NeuroAdsResultsAsciiFiles = {0x57, 0x21};

    /**
     * Neuro ADS results binary files tag value declaration.
     */
    public static int[] NeuroAdsResultsBinaryFiles_OB = {0x57, 0xb1};

    /**
     * Source Series type data tag value declaration.
     */
    public static int[] SourceSeriesType = {0x57, 0x1012};

    /**
     * Normalization data tag value declaration.
     */
    public static int[] NormalizationData = {0x57, 0x1013};

    /**
     * filter data tag value declaration.
     */
    public static int[] FilterData = {0x57, 0x1014};

    /**
     * Reformat data tag value declaration.
     */
    public static int[] ReformatData = {0x57, 0x1015};

    /**
     * Group information data tag value declaration.
     */
    public static int[] GroupInfoData = {0x57, 0x1016};

    /**
     * Splash sreen data tag value declaration.
     */
    public static int[] SplashScreenData = {0x57, 0x1017};

    /**
     * five slice screen data tag value declaration.
     */
    public static int[] FiveSliceScreenData = {0x57, 0x1018};

    /**
     * polar plot data tag value declaration.
     */
    public static int[] PolarPlotData = {0x57, 0x1019};

    /**
     * Display slice thickness tag value declaration.
     */
    public static int[] DisplaySliceThickness = {0x57, 0x1020};

    /**
     * User preferences data tag value declaration.
     */
    public static int[] UserPreferencesData = {0x57, 0x1021};

    /**
     * Misc Info - 1 tag value declaration.
     */
    public static int[] MiscInfo1 = {0x57, 0x1030};

    /**
     * Misc Info - 2 tag value declaration.
     */
    public static int[] MiscInfo2 = {0x57, 0x1031};

    /**
     * PixelData.
     */
    public static int[] PixelData = {0x7fe0, 0x10};

    /**
     * This Module specifies the Attributes that describe the non-image content displayed by a
     * Presentation State.
     */
    /**
     * @cvf
     */
    public static int[] ContentLabel = {0x70, 0x80};

    /**
     * @cvf
     */
    public static int[] ContentDescription = {0x70, 0x81};

    /**
     * @cvf
     */
    public static int[] PresentationCreationDate = {0x70, 0x82};

    /**
     * @cvf
     */
    public static int[] PresentationCreationTime = {0x70, 0x83};

    /**
     * @cvf
     */
    public static int[] CreatorName = {0x70, 0x84};

    /**
     * This Module specifies the identifying numbers of the frames that are referenced within a
     * Presentation State.
     **/
    /**
     * @cvf
     */
    public static int[] ReferencedFrameNumber = {0x8, 0x1160};

    /**
     * @cvf
     */
    public static int[] FrameOfReferenceTransformComment = {0x3006, 0xc8};

    /**
     * @cvf
     */
    public static int[] MatrixRegistrationSequence = {0x70, 0x309};

    /**
     * @cvf
     */
    public static int[] RegistrationObjectSequence = {0x70, 0x308};

    /**
     * @cvf
     */
    public static int[] TransformMatrix = {0x3006, 0xc6};

    /**
     * @cvf
     */
    public static int[] TransformMatrixType = {0x70, 0x30c};

    /**
     * @cvf
     */
    public static int[] MatrixSequence = {0x70, 0x30a};

    /**
     * @cvf
     */
    public static int[] OtherStudies = {0x8, 0x1200};

    /**
     * @cvf
     */
    public static int[] RegistrationReferencedImageSequence = {0x8, 0x114a};

    /**
     * @cvf
     */
    public static int[] ReferencedSeriesSequence = {0x8, 0x1115};

    /**
     * @cvf
     */
    public static int[] RegistrationTypeCodeSequence = {0x70, 0x30d};

    /**
     * @cvf
     */
    public static int[] ReferencedSOPSequence = {0x8, 0x1199};

    /**
     * This Module specifies the VOI transform, if defined, for an image.
     */
    /**
     * @cvf
     */
    public static int[] WindowWidthCenterExplanation = {0x28, 0x1055};

    /**
     * @cvf
     */
    public static int[] SoftcopyVOILUTSequence = {0x28, 0x3110};

    /**
     * @cvf
     */
    public static int[] SoftcopyLUTDescriptor = {0x28, 0x3002};

    /**
     * @cvf
     */
    public static int[] SoftcopyLUTExplanation = {0x28, 0x3003};

    /**
     * @cvf
     */
    public static int[] SoftcopyLUTData = {0x28, 0x3006};

    /**
     * This Modules specifies the Attributes that describe the selections of the areas of interest in
     * the image suitable to display.
     */
    /**
     * @cvf
     */
    public static int[] DisplayedAreaTopLeftHandCorner = {0x70, 0x52};

    /**
     * @cvf
     */
    public static int[] DisplayedAreaBottomRightHandCorner = {0x70, 0x53};

    /**
     * @cvf
     */
    public static int[] PresentationSizeMode = {0x70, 0x100};

    /**
     * @cvf
     */
    public static int[] PresentationPixelSpacing = {0x70, 0x101};

    /**
     * @cvf
     */
    public static int[] PresentationPixelAspectRatio = {0x70, 0x102};

    /**
     * @cvf
     */
    public static int[] PixelMagnificationRatio = {0x70, 0x103};

    /**
     * @cvf
     */
    public static int[] DisplayedAreaSelectionSequence = {0x70, 0x5a};

    /**
     * This Module specifies the Attributes needed to encode simple text annotations.
     */
    /**
     * @cvf
     */
    public static int[] TextBoundingBoxAnnotationUnits = {0x70, 0x03};

    /**
     * @cvf
     */
    public static int[] AnchorPointAnnotationUnits = {0x70, 0x04};

    /**
     * @cvf
     */
    public static int[] UnformattedTextValue = {0x70, 0x06};

    /**
     * @cvf
     */
    public static int[] BoundingBoxTopLeftHandCorner = {0x70, 0x10};

    /**
     * @cvf
     */
    public static int[] BoundingBoxBottomRightHandCorner = {0x70, 0x11};

    /**
     * @cvf
     */
    public static int[] BoundingBoxTextHorizontalJustification = {0x70, 0x12};

    /**
     * @cvf
     */
    public static int[] AnchorPoint = {0x70, 0x14};

    /**
     * @cvf
     */
    public static int[] AnchorPointVisibility = {0x70, 0x15};

    /**
     * @cvf
     */
    public static int[] TextObjectSequenceValue = {0x70, 0x08};

    /**
     * This Module specifies the Attributes needed to encode graphic annotations.
     */
    /**
     * @cvf
     */
    public static int[] GraphicBoundingBoxAnnotationUnits = {0x70, 0x05};

    /**
     * @cvf
     */
    public static int[] GraphicDimensions = {0x70, 0x20};

    /**
     * @cvf
     */
    public static int[] GraphicPoints = {0x70, 0x21};

    /**
     * @cvf
     */
    public static int[] GraphicData = {0x70, 0x22};

    /**
     * @cvf
     */
    public static int[] GraphicType = {0x70, 0x23};

    /**
     * @cvf
     */
    public static int[] GraphicFilled = {0x70, 0x24};

    /**
     * This Module specifies the Attributes needed to describe a Layer within a presentation state.
     */
    /**
     * @cvf
     */
    public static int[] GraphicLayer = {0x70, 0x02};

    /**
     * @cvf
     */
    public static int[] GraphicLayerOrder = {0x70, 0x62};

    /**
     * @cvf
     */
    public static int[] GraphicLayerRecommendedDisplayGrayscaleValue = {0x70, 0x66};

    /**
     * @cvf
     */
    public static int[] GraphicLayerRecommendedDisplayCIELabValue = {0x70, 0x401};

    /**
     * @cvf
     */
    public static int[] GraphicLayerDescription = {0x70, 0x68};

    /**
     * @cvf
     */
    public static int[] GraphicLayerSequence = {0x70, 0x60};

    /**
     * @cvf
     */
    public static int[] ImageRotation = {0x70, 0x42};

    /**
     * @cvf
     */
    public static int[] ImageHorizontalFlip = {0x70, 0x41};

    /**
     * This Module specifies the Attributes needed to specify whether the image is blended over
     * another image.
     */
    /**
     * @cvf
     */
    public static int[] BlendPosition = {0x70, 0x405};

    /**
     * @cvf
     */
    public static int[] PresentationStateBlendingSequence = {0x70, 0x402};

    /**
     * @cvf
     */
    public static int[] BlendingPercentage = {0x70, 0x403};

    /**
     * @cvf
     */
    public static int[] SpatialRegistrationSequence = {0x70, 0x404};

    /**
     * @cvf
     */
    public static int[] ICCProfile = {0x28, 0x2000};

    /**
     * @cvf
     */
    public static int[] GraphicObjectSequence = {0x70, 0x09};

    /**
     * @cvf
     */
    public static int[] GraphicAnnotationSequence = {0x70, 0x01};

    /**
     * @cvf
     */
    public static int[] PresentationLUTSequence = {0x2050, 0x10};

    /**
     * @cvf
     */
    public static int[] PresentationLUTShape = {0x2050, 0x20};

    /**
     * This Module specifies the Attributes needed to describe how a presentation state am modify a
     * displayedimage by overlaying geometric shapes.
     **/
    /**
     * @cvf
     */
    public static int[] DisplayShutterShape = {0x18, 0x1600};

    /**
     * @cvf
     */
    public static int[] DisplayShutterLeftEdge = {0x18, 0x1602};

    /**
     * @cvf
     */
    public static int[] DisplayShutterRightEdge = {0x18, 0x1604};

    /**
     * @cvf
     */
    public static int[] DisplayShutterUpperEdge = {0x18, 0x1606};

    /**
     * @cvf
     */
    public static int[] DisplayShutterLowerEdge = {0x18, 0x1608};

    /**
     * @cvf
     */
    public static int[] CircularCenter = {0x18, 0x1610};

    /**
     * @cvf
     */
    public static int[] CircularRadius = {0x18, 0x1612};

    /**
     * @cvf
     */
    public static int[] PolygonVertices = {0x18, 0x1620};

    /**
     * @cvf
     */
    public static int[] DisplayShutterPresentationValue = {0x18, 0x1622};

    /**
     * Tag for laterality of patient.
     */
    public static final DMTag LATERALITY_TAG = new DMTag(0x20, 0x60);

    /**
     * Tag for laterality of image.
     */
    public static final DMTag IMAGE_LATERALITY_TAG = new DMTag(0x20, 0x62);

    /**
     * Tag for View Code Sequence.
     */
    public static final DMTag VIEW_CODE_SEQUENCE_TAG = new DMTag(0x54, 0x220);

    /**
     * Tag for Code Value.
     */
    public static final DMTag CODE_VALUE_TAG = new DMTag(0x08, 0x0100);

    /**
     * Tag for View Code Modifier Sequence.
     */
    public static final DMTag VIEW_MODIFIER_CODE_SEQUENCE_TAG = new DMTag(0x54, 0x222);

    /**
     * Tag for Shared Functional Groups Sequence.
     */
    public static final DMTag SHARED_FUNCTIONAL_GROUPS_SEQUENCE_TAG = new DMTag(0x5200, 0x9229);

    /**
     * Tag for Anatomy Frame Sequence in Functional Groups Sequence.
     */
    public static final DMTag FRAME_ANATOMY_SEQUENCE_TAG = new DMTag(0x20, 0x9071);

    /**
     * Tag for Image Laterality for MG Image in Functional Groups Sequence.
     */
    public static final DMTag FRAME_LATERALITY_TAG = new DMTag(0x20, 0x9072);

    /**
     * Tag for laterality of patient in XpDicomElement.
     */
    public static final XpDicomElement LATERALITY = new XpDicomElement(0x20, 0x60);

    /**
     * Tag for laterality of image in XpDicomElement.
     */
    public static final XpDicomElement IMAGE_LATERALITY = new XpDicomElement(0x20, 0x62);

    /**
     * Tag for View Code Sequence in XpDicomElement.
     */
    public static final XpDicomElement VIEW_CODE_SEQUENCE = new XpDicomElement(0x54, 0x220);

    /**
     * Tag for Shared Functional Groups Sequence in XpDicomElement.
     */
    public static final XpDicomElement SHARED_FUNCTIONAL_GROUPS_SEQUENCE =
        new XpDicomElement(0x5200, 0x9229);

    /**
     * Multi frame 2D - This value contains a single presentation.
     */
    public static final String MG2DPRESENTATIONIMAGE = "1.2.840.10008.5.1.4.1.1.1.2";

    /**
     * Multi frame 2D.1 - This value contains multiple presentations and single parametric map,
     * presentation image SOP class.
     */
    public static final String MG2D3DRAWIMAGE = "1.2.840.10008.5.1.4.1.1.1.2.1";

    /**
     * 3D volume image SOP class.
     */
    public static final String MG3DVOLIMAGE = "1.2.840.10008.5.1.4.1.1.13.1.3";

    /** Store the mapping between sopclassuid to modality. */
    private static HashMap<String, String> sopclassuidToModality = new HashMap<String, String>();

    /** Store the mapping between modality to sopclassuid. */
    private static HashMap<String, String> modalityTosopclassuid = new HashMap<String, String>();

    /** Photometric interpretation element, filled when reading an XpDicomObject. */
    private static XpDicomElement pixtype;

    /** Bits allocated element, filled when reading an XpDicomObject. */
    private static XpDicomElement pixballoc;

    /** Photometric interpretation tag. */
    private static DMTag dmatg_pixtype;

    /** Bits allocated tag. */
    private static DMTag dmtag_pixballoc;

    /** Window width tag. */
    private static DMTag wwtag;

    /** Window center tag. */
    private static DMTag wltag;

    static {
        // Runs before the private tags are added and before the tag fields below are set. It needs
        // the properties to be readable during class loading; if that fails, the class does not
        // load.
        populateSopclassuidToModalityMap();

        // dynamically create private tags.
        final String NEURO_DICOM_DICTIONARY_PRIVATE_GROUP_NAME = "NeuroAdsResultsFiles";

        final String NEURO_DICOM_DICTIONARY_PRIVATE_VM_VALUE = "1";

        // Registers element offsets 0x21 up to but not including 0xb1, which is 144 entries, with
        // the text VR. The binary range starts where this one ends, so the two loops never
        // overlap.
        for (int neuroIndex = 0; neuroIndex < (NeuroAdsResultsBinaryFiles_OB[1]
                - NeuroAdsResultsAsciiFiles[1]); neuroIndex++) {
            // VR "UT"
            assignNewTag(NeuroAdsResultsAsciiFiles[0], NeuroAdsResultsAsciiFiles[1] + neuroIndex,
                    NEURO_DICOM_DICTIONARY_PRIVATE_GROUP_NAME, 21844,
                    NEURO_DICOM_DICTIONARY_PRIVATE_VM_VALUE);
        }
        // Registers the rest of the low byte, 0xb1 through 0xff, which is 256 - 0xb1 = 79 entries,
        // with the binary VR. The bound 256 keeps every element below 0x100, so assignNewTag also
        // adds the 0x1000-prefixed copy for each.
        for (int neuroIndex = 0; neuroIndex < (256 - NeuroAdsResultsBinaryFiles_OB[1]); neuroIndex++) {
            // VR "OB"
            assignNewTag(NeuroAdsResultsBinaryFiles_OB[0], NeuroAdsResultsBinaryFiles_OB[1]
                    + neuroIndex, NEURO_DICOM_DICTIONARY_PRIVATE_GROUP_NAME, 20290,
                    NEURO_DICOM_DICTIONARY_PRIVATE_VM_VALUE);
        }

        // These shared elements and tags supply the group and element numbers for the reads
        // below.
        pixtype = new XpDicomElement(0x28, 0x4);
        pixballoc = new XpDicomElement(0x28, 0x100);
        dmatg_pixtype = new DMTag(0x28, 0x4);
        dmtag_pixballoc = new DMTag(0x28, 0x100);
        wwtag = new DMTag(0x28, 0x1051);
        wltag = new DMTag(0x28, 0x1050);
    }

    /**
     * dicom logger.
     */
    private static final Logger logger = Logger.getLogger(DicomUtils.class.getName());

    /**
     * Default constructor.
     */
    public DicomUtils() {
    }

    /**
     * Gets the tag.
     * 
     * @param gePair
     *            the ge pair
     * 
     * @return the tag
     */
    public static DMElement getDMElement(final int[] gePair) {
        return new DMElement(gePair[0], gePair[1]);
    }

    /**
     * Populate sopclassuid to modality map.
     */
    private static void populateSopclassuidToModalityMap() {
        final String sopClassUidAndModality =
            CvPropertiesManager.getProperty("cvf.supported.sopclassuids");

        // The property is a comma-separated list of "sopClassUid#modality" pairs, e.g.
        // "1.2.3#CT,1.2.4#MR".
        final StringTokenizer sopClassUidAndMod = new StringTokenizer(sopClassUidAndModality, ",");

        while (sopClassUidAndMod.hasMoreElements()) {
            final String sopClassMod = (String) sopClassUidAndMod.nextElement();
            // A pair with no "#" has no config[1], which throws ArrayIndexOutOfBoundsException
            // here.
            final String[] config = sopClassMod.split("#");
            // Both maps are filled from the same pair. A repeated UID or modality keeps only the
            // last pair read, so the two maps can stop being exact inverses.
            sopclassuidToModality.put(config[0], config[1]);
            modalityTosopclassuid.put(config[1], config[0]);
        }

    }

    /**
     * Gets the tag.
     * 
     * @param gePair
     *            the ge pair
     * 
     * @return the tag
     */
    public static DMTag getDMTag(final int[] gePair) {
        return new DMTag(gePair[0], gePair[1]);
    }

    /**
     * Gets the tags.
     * 
     * @param gePairs
     *            the ge pairs
     * 
     * @return the tags
     */
    public static DMElement[] getDMElements(final int[][] gePairs) {
        final DMElement[] elems = new DMElement[gePairs.length];
        for (int i = 0; i < gePairs.length; i++) {
            elems[i] = new DMElement(gePairs[i][0], gePairs[i][1]);
        }
        return elems;
    }

    /**
     * @param gePair
     *            [0]-grp tag,[1]-elem tag
     * @param value
     *            Object .
     * @return DMElement newly created
     */
    public static DMElement getDMElement(final int[] gePair, final Object value) {
        final DMElement elem = new DMElement(gePair[0], gePair[1]);
        elem.value = value;

        return elem;
    }

    /**
     * A dynamic way to assign dicom dictionary.
     * 
     * @param group
     *            DICOM group
     * @param element
     *            DICOM element
     * @param description
     *            DICOM description
     * @param vr
     *            DICOM VR
     * @param vm
     *            DICOM VM
     */
    public static void assignNewTag(final int group, final int element, final String description,
            final int vr, final String vm) {
        final jdbDicomDict dictionary = dicomParser.dict;

        int new_vr = 0;

        // Element 0x10 always gets the fixed VR instead of the caller's. Only this first
        // dictionary entry is affected; the prefixed copy below still uses the caller's vr.
        if (element == 0x10) {
            // VR "LO"
            new_vr = 19535;
        }
        else {
            new_vr = vr;
        }

        dictionary.addTag(group, element, description, new_vr, vm);

        // generate the private tag using 0x1 as prefix. if the element is not private
        // then skip the tag generation
        if ((group % 2 != 0) && (element < 0x100)) {
            dictionary.addTag(group, 0x1000 + element, description, vr, vm);
        }
    }

    /**
     * This method returns a private tag, reserving a private creator element for the creator ID if
     * the object has none yet.
     * 
     * @param dmObject
     *            DMObject to add private tag into.
     * @param tag
     *            tag in group and element format.
     * @param creatorID
     *            string identifying the private creator.
     * @return computed private tag.
     * @throws DMException
     *             if there's a problem.
     */
    public static DMTag getPrivateTag(final DMObject dmObject, final int[] tag,
            final String creatorID) throws DMException {
        return getPrivateTag(dmObject, tag[0], tag[1], creatorID);
    }

    /**
     * This method returns a private tag, reserving a private creator element for the creator ID if
     * the object has none yet.
     * 
     * @param dmObject
     *            DMObject to add private tag into.
     * @param group
     *            tag's group in group and element format.
     * @param privateElement
     *            tag's private element (only element modulo part is allowed).
     * @param creatorID
     *            string identifying the private creator.
     * @return computed private tag.
     * @throws DMException
     *             if there's a problem.
     */
    public static DMTag getPrivateTag(final DMObject dmObject, final int group,
            final int privateElement, final String creatorID) throws DMException {
        // An even group is a standard DICOM group, so no private creator block applies.
        if ((group & 0x01) == 0) {
            throw new DMException("This method is for private tags only");
        }
        // The element must fit in one byte, because the creator slot is shifted into the high byte
        // below.
        if (privateElement > 0xff) {
            throw new DMException(
                    "Private element must be only the low byte, it must be < 256");
        }
        int thisCreatorElement = 0;
        int freeCreatorElement = 0;
        // Scans the creator slots 0x10..0xff. It remembers the first empty slot and stops at the
        // first slot whose value equals creatorID, so an existing creator is reused rather than
        // added twice.
        for (int element = 0x10; element < 0x100; element++) {
            final Object creatorIDValue = dmObject.getValue(group, element);
            // The freeCreatorElement == 0 check keeps the lowest empty slot; later empty slots are
            // ignored.
            if ((creatorIDValue == null) && (freeCreatorElement == 0)) {
                freeCreatorElement = element;
            }
            if (creatorID.equals(creatorIDValue)) {
                thisCreatorElement = element;
                break;
            }
        }// rof
        // If no slot holds this creator, the first empty slot is claimed by writing creatorID into
        // it on the object.
        if (thisCreatorElement == 0) {
            thisCreatorElement = freeCreatorElement;
            final DMElement pcid = new DMElement(group, thisCreatorElement);
            pcid.value = creatorID;
            // VR "ST"
            pcid.vrep = 21332;
            dmObject.setValues(new DMElement[] {pcid});
        }
        // The creator slot becomes the high byte. For example, creator in slot 0x11 with private
        // element 0x05 gives element 0x1105.
        final int element = (thisCreatorElement << 8) + (privateElement);
        return new DMTag(creatorID, group, element);
    }// getPrivateTag()

    /**
     * This method places the private values into the given tags and returns the sum of the results
     * of the operations.
     * 
     * @param dmo
     *            dicom object containing private attribute.
     * @param tags
     *            Attributes to fill.
     * @param creatorID
     *            private creator id.
     * @return sum of the getPrivateValue() results.
     * @throws DMException
     *             If problems detected.
     */
    public static int getPrivateValues(final XpDicomObject dmo, final XpDicomElement[] tags,
            final String creatorID) throws DMException {

        // Adds up the per-tag results, so the total is 0 only when every getPrivateValue call
        // returned 0. Each tag whose creator is missing adds 1.
        int res = 0;
        for (int i = 0; i < tags.length; i++) {
            res += getPrivateValue(dmo, tags[i], creatorID);
        }
        return res;
    }

    /**
     * Place private value into tag.
     * 
     * @param dmo
     *            dicom object containing private attribute.
     * @param tag
     *            private tag to place into.
     * @param creatorID
     *            private creator id.
     * @return 1 if the creator is not found, otherwise the result of DMO.getValue().
     * @throws DMException
     *             If problems detected.
     */
    public static int getPrivateValue(final XpDicomObject dmo, final XpDicomElement tag,
            final String creatorID) throws DMException {
        // calculate exact tag
        if ((tag.group & 0x01) == 0) {
            throw new DMException("This method is for private tags only");
        }
        if (tag.element > 0xff) {
            throw new DMException(
                    "Private element must be only the low byte, it must be < 256");
        }

        // A single element is reused for every creator slot probe, changing only its element
        // number.
        final XpDicomElement cid = new XpDicomElement(tag.group, 0);
        int key;
        for (key = 0x10; key < 0x100; key++) {
            cid.element = key;
            // A slot counts only when the read returns 0 and the value read equals creatorID.
            if (dmo.getValue(cid) == 0) {
                if (creatorID.equals(cid.value)) {
                    break;
                }
            }
        }
        // The loop ran through every slot without a match, so the creator is absent and the tag is
        // left unchanged.
        if (key == 0x100) {
            return 1;// nothing find
        }
        // Builds the real tag from the creator slot and the low byte, as in getPrivateTag. For
        // example, slot 0x10 and element 0x02 give 0x1002.
        final XpDicomElement ptag = new XpDicomElement(tag.group, (key << 8) + tag.element);

        final int res = dmo.getValue(ptag);
        // Copies the value back into the caller's element, so the caller reads the result from
        // tag.value.
        tag.value = ptag.value;
        return res;
    }

    /**
     * Gets the hex string.
     * 
     * @param i
     *            the i
     * 
     * @return the hex string
     */
    private static String to4Hex(final int i) {
        // Pads the hex digits to four. For example, 0x1a gives "0x001a" and 0x7fe0 gives "0x7fe0".
        final String result = Integer.toHexString(i);
        if (i < 0x10) {
            return "0x000" + result;
        }
        else {
            if (i < 0x100) {
                return "0x00" + result;
            }
            else {
                if (i < 0x1000) {
                    return "0x0" + result;
                }
                else {
                    return "0x" + result;
                }
            }
        }
    }

    /**
     * list the fields in DicomUtils.
     * 
     * @param argv
     *            argv parameters
     */
    public static void main(final String[] argv) {

        // getFields returns the public fields only, including the non-array ones.
        final Field[] dicomDictFields = DicomUtils.class.getFields();

        System.out.println("DicomUtils fields (" + dicomDictFields.length + " fields)");
        for (int i = 0; i < dicomDictFields.length; i++) {
            final Field thisField = dicomDictFields[i];

            class DicomTag {

                // Field variables
                public String name;
                public int group;
                public int element;

                /**
                 * Instantiates a new dicom tag.
                 * 
                 * @param name
                 *            the name
                 * @param group
                 *            the group
                 * @param element
                 *            the element
                 */
                public DicomTag(final String name, final int group, final int element) {
                    super();
                    this.name = name;
                    this.group = group;
                    this.element = element;
                }

                // toString()
                @Override
                public String toString() {
                    final String result =
                        "(" + to4Hex(this.group) + "," + to4Hex(this.element) + "): " + this.name;
                    return result;
                }
            }// DicomTag

            DicomTag pp;
            try {
                // A field that is not an int[], such as a UID String or a DMTag, fails this cast.
                // The exception branch then prints that field as (0x0000,0x0000).
                final int[] ge = (int[]) thisField.get(null);
                pp = new DicomTag(thisField.getName(), ge[0], ge[1]);
            }
            catch (final Exception ex) {
                pp = new DicomTag(thisField.getName(), 0, 0);
                ex.printStackTrace();
            }
            System.out.println(pp.toString());
        }
    }

    /**
     * Returns total number of bits per pixel. Pixel type and pixel allocation values are retrieved
     * from the parameter. 8 or 16 bits per pixel for MONOCHROME1/MONOCHROME2 and PALETTE COLOR
     * images depending on the allocation, 24 bits per pixel for RGB images.
     * 
     * @param img
     *            XpDicomObject containing header information
     * @return integer bitsPerPix pixel bits
     */
    public static int getBitsPerPix(final XpDicomObject img) {

        // Reads into elements local to this call.
        final XpDicomElement pixtypeElem = new XpDicomElement(0x28, 0x4);
        final XpDicomElement pixballocElem = new XpDicomElement(0x28, 0x100);
        img.getValue(pixtypeElem); // pixel type data
        img.getValue(pixballocElem); // pixel allocation data

        // A missing photometric interpretation or bits allocated value makes this cast or trim
        // throw.
        return bitsPerPix(((String) pixtypeElem.value).trim(),
            ((Integer) pixballocElem.value).intValue());

    }

    /**
     * Returns total number of bits per pixel. Pixel type and pixel allocation values are retrieved
     * from the parameter.
     * 
     * @param img
     *            containing header information
     * @return integer bitsPerPix pixel bits
     */
    public static int getBitsPerPix(final XjDicomObject img) {

        String pixType = (String) img.getValue(pixtype.group, pixtype.element);

        Integer pixAlloc = (Integer) img.getValue(pixballoc.group, pixballoc.element);

        return bitsPerPix(pixType.trim(), pixAlloc.intValue());
    }

    /**
     * Returns total number of bits per pixel. Pixel type and pixel allocation values are retrieved
     * from the parameter.
     * 
     * @param img
     *            DMImage
     * @return integer bitsPerPix pixel bits
     */
    public static int getBitsPerPix(final DMTagValueInterface img) {

        String pixType = (String) img.getValue(dmatg_pixtype);

        Integer pixAlloc = (Integer) img.getValue(dmtag_pixballoc);

        return bitsPerPix(pixType.trim(), pixAlloc.intValue());
    }

    /**
     * A private method for calculating bits per pixel.
     * 
     * @param pixType
     *            the pix type
     * @param pixalloc
     *            the pixalloc
     * 
     * @return the int
     */
    private static int bitsPerPix(final String pixType, final int pixalloc) {
        // Any photometric interpretation not listed here, such as YBR types, gives 0.
        int bitsPerPix = 0;
        if (pixType.equals("MONOCHROME2")
            || (pixType.equals("MONOCHROME1"))) {
            // 16 bits if allocated so, otherwise 8
            if (pixalloc == 16) {
                bitsPerPix = 16;
            }
            else {
                bitsPerPix = 8;
            }
        }
        else if (pixType.equals("RGB")) {
            // RGB is always 24, whatever bits allocated says.
            bitsPerPix = 24;
        }
        else if (pixType.equals("PALETTE COLOR")) {
            // 16 bits if allocated so, otherwise 8
            if (pixalloc == 16) {
                bitsPerPix = 16;
            }
            else {
                bitsPerPix = 8;
            }
        }
        return bitsPerPix;
    }

    /**
     * Returns image number of the XpMedicalImage image by getting InstanceNumber element,
     * (0x0020,0x0013), of the given image.
     * 
     * @param img
     *            > XpMedicalImage object for getting instance number
     * @return int image number / instance number
     */
    public static int getImageNumber(final XpMedicalImage img) {
        if (img == null) {
            // -1 is the result for both a null image and, in the DMObject version, a non-image
            // object.
            return (-1);
        }

        final XpDicomElement dicmElem = new XpDicomElement(0x20, 0x13); // instance
        // number tag

        img.getValue(dicmElem); // instance number data

        return (dicmElem.getIntValue());
    }

    /**
     * Returns image number of the DM image / DM object by getting InstanceNumber element,
     * (0x0020,0x0013), of the given image.
     * 
     * @param img
     *            > DM Object for getting instance number
     * @return int image number / instance number
     */
    public static int getImageNumber(final DMObject img) {
        if (img == null) {
            return (-1);
        }

        // Only objects whose type is "image", compared case-insensitively, are read. If the tag is
        // absent, the unboxing throws.
        if (img.getType().equalsIgnoreCase("image")) {
            final Integer im_no =
                (Integer) img.getValue(DicomUtils.InstanceNumber[0], DicomUtils.InstanceNumber[1]);
            return im_no.intValue();
        }

        // not an image
        return (-1);
    }

    /**
     * Gets the window width from a dm image.
     * 
     * @param img
     *            image object
     * 
     * @return double window width
     */
    public static double getWindowWidth(final DMTagValueInterface img) {
        final Object obj = img.getValue(DicomUtils.wwtag);

        // A multi-valued string gives its first value only. For example, "400\\1500" gives 400.0.
        if (obj instanceof String) {
            final StringTokenizer st = new StringTokenizer(((String) obj), "\\");
            return (Float.parseFloat(st.nextToken()));
        }
        else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }
        else if (obj instanceof Float) {
            return ((Float) obj).floatValue();
        }

        // An absent tag, or a value of any other type, gives 0.
        return 0;
    }

    /**
     * Gets the window level from a dm image.
     * 
     * @param img
     *            image object
     * 
     * @return double window level
     */
    public static double getWindowLevel(final DMTagValueInterface img) {
        final Object obj = img.getValue(DicomUtils.wltag);

        if (obj instanceof String) {
            final StringTokenizer st = new StringTokenizer(((String) obj), "\\");
            return (Float.parseFloat(st.nextToken()));
        }
        else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }
        else if (obj instanceof Float) {
            return ((Float) obj).floatValue();
        }

        return 0;
    }

    /**
     * Gets the window width from a XjDicomObject.
     * 
     * @param img
     *            image object
     * 
     * @return double window width
     */
    public static double getWindowWidth(final XjDicomObject img) {
        final Object obj = img.getValue(0x28, 0x1051);

        if (obj instanceof String) {
            final StringTokenizer st = new StringTokenizer(((String) obj), "\\");
            return (Float.parseFloat(st.nextToken()));
        }
        else if (obj instanceof Float) {
            return ((Float) obj).floatValue();
        }
        else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }

        return 0;
    }

    /**
     * Gets the window level from a XjDicomObject.
     * 
     * @param img
     *            image object
     * 
     * @return double window level
     */
    public static double getWindowLevel(final XjDicomObject img) {
        final Object obj = img.getValue(0x28, 0x1050);

        if (obj instanceof String) {
            final StringTokenizer st = new StringTokenizer(((String) obj), "\\");
            return (Float.parseFloat(st.nextToken()));
        }
        else if (obj instanceof Float) {
            return ((Float) obj).floatValue();
        }
        else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }

        return 0;
    }

    /**
     * Get modality code from the map.
     * 
     * @param sopclassUID
     *            sopclassuid
     * @return modality.
     */
    public static String getModalityCode(final String sopclassUID) {
        String modalityFromConfigscUID = null;
        // Returns null for a UID that is not in the configured list.
        if ((sopclassuidToModality != null) && (sopclassuidToModality.get(sopclassUID) != null)) {
            modalityFromConfigscUID = sopclassuidToModality.get(sopclassUID).toString();
        }

        return modalityFromConfigscUID;
    }

    /**
     * Returns the modality in standard format. Reads the modality from the (0008,0060) tag and
     * from the SOP Class UID map, logs a warning when they differ and returns the one based on the
     * SOP Class UID.
     * 
     * @param dmObject
     *            DMTagValueInterface
     * @return modality
     */
    public static String getModality(final DMTagValueInterface dmObject) {
        String modalityFromConfig = "";
        final String modalityFromTag = (String) dmObject.getValue(new DMTag(0x0008, 0x0060));

        final String sopClassUid = (String) dmObject.getValue(new DMTag(0x0008, 0x0016));

        modalityFromConfig = getModalityCode(sopClassUid);

        // A null tag value becomes " ", which never equals a map result, so the warning is logged.
        // The returned modality always comes from the SOP class map, never from (0008,0060).
        if (!(getModality(modalityFromTag).equalsIgnoreCase(modalityFromConfig))) {
            logger.log(Level.WARNING, "modality from (0008,0060) = " + modalityFromTag
                + " and modality based on sopClassUid = " + (modalityFromConfig));
        }

        // When the UID is not configured, getModality(null) gives " ". Callers comparing against
        // "pt", "ct" and so on then fall through to the generic branch.
        return getModality(modalityFromConfig);
    }

    /**
     * Returns the modality in standard format. Reads the modality from the (0008,0060) tag and
     * from the SOP Class UID map, logs a warning when they differ and returns the one based on the
     * SOP Class UID.
     * 
     * @param dmObject
     *            XjDicomObject
     * @return modality
     */
    public static String getModality(final XjDicomObject dmObject) {
        String modalityFromConfig = "";
        final String modalityFromTag = (String) dmObject.getValue(0x0008, 0x0060);

        final String sopClassUid = (String) dmObject.getValue(0x0008, 0x0016);

        modalityFromConfig = getModalityCode(sopClassUid);

        // get the modality from header tag and verify with modality from sopClassUid.
        if (!(getModality(modalityFromTag).equalsIgnoreCase(modalityFromConfig))) {
            logger.log(Level.WARNING, "modality from (0008,0060) = " + modalityFromTag
                + " and modality based on sopClassUid = " + (modalityFromConfig));
        }

        return getModality(modalityFromConfig);
    }

    /**
     * Returns the modality in standard format. Reads the modality from the (0008,0060) tag and
     * from the SOP Class UID map, logs a warning when they differ and returns the one based on the
     * SOP Class UID.
     * 
     * @param image
     *            DMImage
     * @return modality
     */
    public static String getModality(final DMImage image) {
        if (image == null) {
            return null;
        }
        String modalityFromConfig = "";
        final String modalityFromTag = (String) image.getValue(0x0008, 0x0060);

        final String sopClassUid = (String) image.getValue(0x0008, 0x0016);

        modalityFromConfig = getModalityCode(sopClassUid);

        // get the modality from header tag and verify with modality from sopClassUid.
        if (!(getModality(modalityFromTag).equalsIgnoreCase(modalityFromConfig))) {
            logger.log(Level.WARNING, "modality from (0008,0060) = " + modalityFromTag
                + " and modality based on sopClassUid = " + (modalityFromConfig));
        }

        return getModality(modalityFromConfig);
    }

    /**
     * Returns the modality in standard format. Reads the modality from the (0008,0060) tag and
     * from the SOP Class UID map, logs a warning when they differ and returns the one based on the
     * SOP Class UID.
     * 
     * @param image
     *            XpDicomObject
     * @return modality
     */
    public static String getModality(final XpDicomObject image) {

        if (image == null) {
            return null;
        }

        String modalityFromConfig = "";
        final XpDicomElement modalityFromTag = new XpDicomElement(0x0008, 0x0060);
        image.getValue(modalityFromTag); // modality

        final XpDicomElement sopClassUid = new XpDicomElement(0x0008, 0x0016);
        image.getValue(sopClassUid); // sop class uid

        modalityFromConfig = getModalityCode(sopClassUid.getStringValue());

        // get the modality from header tag and verify with modality from sopClassUid.
        if (!(getModality(modalityFromTag.getStringValue()).equalsIgnoreCase(modalityFromConfig))) {
            logger.log(Level.WARNING, "modality from (0008,0060) = "
                + modalityFromTag.getStringValue()
                + " and modality based on sopClassUid = " + (modalityFromConfig));
        }

        return getModality(modalityFromConfig);
    }

    /**
     * Returns the String representation of Modality.
     * 
     * @param modality
     *            the modality
     * 
     * @return new modality
     */
    public static String getModality(final String modality) {

        if (modality == null) {
            // Null maps to a single space, not null or an empty string. This keeps
            // equalsIgnoreCase and trim safe for callers.
            return " ";
        }

        final String modality_ = modality.trim();

        if (modality_.equalsIgnoreCase("CT")) {
            return "CT";
        }
        else if (modality_.equalsIgnoreCase("MR")) {
            return "MR";
        }
        else if (modality_.equalsIgnoreCase("GEMS PET RAW")) {
            // This header value maps to the short name "Raw". All other values come back trimmed
            // but in their original case.
            return "Raw";
        }
        else if (modality_.equalsIgnoreCase("PT")) {
            return "PT";
        }
        else if (modality_.equalsIgnoreCase("PR")) {
            return "PR";
        }
        else if (modality_.equalsIgnoreCase("SR")) {
            return "SR";
        }

        return modality_;
    }

    /** @cvf. */
    public static String getModality(final DicomComposite dc) {

        if (dc != null) {
            String modalityFromConfig = "";
            final String modalityFromTag =
                (String) dc.getValue(DicomUtils.Modality[0], DicomUtils.Modality[1]);

            final String sopClassUID =
                (String) dc.getValue(DicomUtils.SOPClassUID[0], DicomUtils.SOPClassUID[1]);

            modalityFromConfig = getModalityCode(sopClassUID);

            // get the modality from header tag and verify with modality from sopClassUid.
            if (!(getModality(modalityFromTag).equalsIgnoreCase(modalityFromConfig))) {
                logger.log(Level.WARNING, "modality from (0008,0060) = " + modalityFromTag
                    + " and modality based on sopClassUid = " + (modalityFromConfig));
            }

            return getModality(modalityFromConfig);
        }

        else {
            // A null composite gives an empty string, unlike the DMImage and XpDicomObject
            // versions, which return null.
            return "";
        }
    }

    /** @cvf. */
    public static int getPixelRepresentation(final DicomComposite dc) {

        // 1 is returned only for a null composite. If the tag is absent, the unboxing throws.
        int pixelRep = 1;

        if (dc != null) {
            pixelRep =
                ((Integer) dc.getValue(DicomUtils.PixelRepresentation[0],
                    DicomUtils.PixelRepresentation[1]))
                    .intValue();

            return pixelRep;
        }
        else {
            return pixelRep;
        }
    }

    /** @cvf. */
    public static int getBitsStored(final DicomComposite dc) {

        // -1 marks a null composite only.
        int bitsStored = -1;

        if (dc != null) {
            bitsStored =
                ((Integer) dc.getValue(DicomUtils.BitsStored[0], DicomUtils.BitsStored[1]))
                    .intValue();

            return bitsStored;
        }
        else {

            return bitsStored;
        }
    }

    /**
     * Returns image type of the given DMObject. image type is retrieved from the given DMObject.
     * 
     * @param dmobj
     *            the DMObject
     * @param actualType
     *            boolean flag for actual type
     * @return String image type
     */
    public static String getImageType(final DMTagValueInterface dmobj, final boolean actualType) {

        if (dmobj == null) {
            return null;
        }

        String petSeriesType = null;
        final String imageType = (String) dmobj.getValue(new DMTag(0x8, 0x0008));

        final String sopClassUid = (String) dmobj.getValue(new DMTag(0x8, 0x0016));

        final String modality = getModality(dmobj);

        // The PET series type is read only for PT, because only the PT rule uses it.
        if (modality.equalsIgnoreCase("pt")) {
            petSeriesType = (String) dmobj.getValue(new DMTag(0x0054, 0x1000));
        }

        return getImageType(modality, imageType, sopClassUid, petSeriesType, actualType);
    }

    /**
     * Returns image type of the given XjDicomObject. image type is retrieved from the given
     * XjDicomObject.
     * 
     * @param dmobj
     *            the XjDicomObject
     * @param actualType
     *            boolean flag for actual type
     * @return String image type
     */
    public static String getImageType(final XjDicomObject dmobj, final boolean actualType) {

        if (dmobj == null) {
            return null;
        }

        String petSeriesType = null;
        final String imageType = (String) dmobj.getValue(DicomUtils.ImageType[0],
            DicomUtils.ImageType[1]);

        final String sopClassUid =
            (String) dmobj.getValue(DicomUtils.SOPClassUID[0], DicomUtils.SOPClassUID[1]);

        final String modality = getModality(dmobj);

        if (modality.equalsIgnoreCase("pt")) {
            petSeriesType =
                (String) dmobj.getValue(DicomUtils.SeriesType[0], DicomUtils.SeriesType[1]);
        }

        return getImageType(modality, imageType, sopClassUid, petSeriesType, actualType);
    }

    /**
     * Returns image type of the given DMImage.
     * 
     * @param image
     *            the DMImage
     * @param actualType
     *            the actual type
     * 
     * @return a String instance of imag type
     */
    public static String getImageType(final DMImage image, final boolean actualType) {

        if (image == null) {
            return null;
        }

        String petSeriesType = null;
        final String imageType = (String) image.getValue(DicomUtils.ImageType[0],
            DicomUtils.ImageType[1]);

        final String sopClassUid =
            (String) image.getValue(DicomUtils.SOPClassUID[0], DicomUtils.SOPClassUID[1]);

        final String modality = getModality(image);

        if (modality.equalsIgnoreCase("pt")) {
            petSeriesType =
                (String) image.getValue(DicomUtils.SeriesType[0], DicomUtils.SeriesType[1]);
        }

        return getImageType(modality, imageType, sopClassUid, petSeriesType, actualType);
    }

    /**
     * Returns image type of the given XpDicomObject. image type is retrieved from the given
     * XpDicomObject.
     * 
     * @param dmobj
     *            the XpDicomObject
     * @param actualType
     *            boolean flag for actual type
     * @return String image type
     */
    public static String getImageType(final XpDicomObject dmobj, final boolean actualType) {

        if (dmobj == null) {
            return null;
        }

        final XpDicomElement deImgType = new XpDicomElement(0x8, 0x8);
        dmobj.getValue(deImgType);

        final XpDicomElement deSopUid = new XpDicomElement(0x8, 0x16);
        dmobj.getValue(deSopUid);

        final String imageType = deImgType.getStringValue();

        final String sopClassUid = deSopUid.getStringValue();

        final String modality = getModality(dmobj);

        String petSeriesType = null;

        if (modality.equalsIgnoreCase("pt")) {
            final XpDicomElement deSeType = new XpDicomElement(0x0054, 0x1000);

            dmobj.getValue(deSeType);

            petSeriesType = deSeType.getStringValue();
        }

        return getImageType(modality, imageType, sopClassUid, petSeriesType, actualType);
    }

    /** @cvf. */
    public static String getImageType(final XpMedicalImage image, final boolean actualType) {

        if (image == null) {
            return null;
        }

        final XpDicomElement imgType = new XpDicomElement(0x8, 0x8);
        final XpDicomElement sopuid = new XpDicomElement(0x8, 0x16);
        image.getValue(imgType); // imgType is filled with tag
        image.getValue(sopuid);

        final String modality = getModality(image);

        String petSeriesType = null;

        if (modality.equalsIgnoreCase("pt")) {
            final XpDicomElement ptstype = new XpDicomElement(0x0054, 0x1000);

            image.getValue(ptstype);

            petSeriesType = ptstype.getStringValue();
        }

        return getImageType(modality, imgType.getStringValue(), sopuid.getStringValue(),
            petSeriesType, actualType);
    }

    /**
     * This method returns the image type for ct, mr, pt and other modalities. It dispatches to the
     * modality specific method for the given Image Type, SOP Class UID and Series Type.
     * 
     * @param modality
     *            passing Modality,type=String
     * @param imageType
     *            passing Image type,type=String
     * @param sopClassUid
     *            passing SOP Class UID,type=String
     * @param petSeriesType
     *            SeriesType DICOM tag string for PET image,type=String
     * @param actualType
     *            flag indicating exact (native) or short form,type=boolean
     * @return image type
     */
    private static String getImageType(final String modality, final String imageType,
            final String sopClassUid, final String petSeriesType, final boolean actualType) {

        // The modality is compared case-insensitively. Anything other than ct, mr or pt, including
        // " ", goes to the generic rules.
        if (modality.equalsIgnoreCase("ct")) {
            return getCTImageType(imageType, sopClassUid, actualType);
        }
        else if (modality.equalsIgnoreCase("mr")) {
            return getMRImageType(imageType, sopClassUid, actualType);
        }
        else if (modality.equalsIgnoreCase("pt")) {
            return getPTImageType(imageType, sopClassUid, petSeriesType, actualType);
        }
        else {
            return getImageType(imageType, sopClassUid, actualType);
        }
    }

    /**
     * This method return image type for ct images. It determines the exact image type for CT for
     * the given Series Object.
     * 
     * @param seriesObj
     *            Series object
     * @param actualType
     *            flag indicating exact (native) or short form
     * @return the ct image type
     */
    public static String getCTImageType(final DMObject seriesObj, final boolean actualType) {

        if (seriesObj == null) {
            return null;
        }

        final String imageType = (String) seriesObj.getValue(DicomUtils.ImageType[0],
            DicomUtils.ImageType[1]);

        final String sopClassUid =
            (String) seriesObj.getValue(DicomUtils.SOPClassUID[0], DicomUtils.SOPClassUID[1]);

        return getCTImageType(imageType, sopClassUid, actualType);
    }

    /**
     * This method return image type for ct images. It determines the exact image type for CT for
     * the given Image Type and SOP Class UID.
     * 
     * @param imageType
     *            Image type DICOM tag string
     * @param sopClassUid
     *            SOP Class UID DICOM tag string
     * @param actualType
     *            flag indicating exact (native) or short form
     * @return CT Image Type
     */
    public static String getCTImageType(final String imageType, final String sopClassUid,
            final boolean actualType) {
        // Parse the DICOM ImageType string by tokens
        final String[] imgTypeStr = new String[4];
        int i = 0;
        if (imageType != null) {
            // At most four backslash-separated values are kept. Missing ones are padded with "" so
            // later equals calls never see null.
            for (final StringTokenizer st = new StringTokenizer(imageType, "\\"); st
                    .hasMoreTokens() && i < 4; i++) {
                imgTypeStr[i] = st.nextToken();
            }
        }
        for (; i < 4; i++) {
            imgTypeStr[i] = "";
        }
        // Compute image type from ImageType string
        if (imgTypeStr[0].equals("") && imgTypeStr[1].equals("") && imgTypeStr[2].equals("")) {
            // Unable to determine image type information from dicom tags
            // So check for SOP Class UID string
            if (sopClassUid != null && sopClassUid.equals("1.2.840.113619.4.26")) {
                return "3DMOD";
            }

            else if (sopClassUid != null
                    && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.11.1")) {
                return "GSPS";
            }

            else if (sopClassUid != null
                    && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.11")) {
                return "SR";
            }

            else if (sopClassUid != null
                    && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.22")) {
                return "SR";
            }

            else if (sopClassUid != null
                    && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.33")) {
                return "SR";
            }

            else {
                // Default to SSAVE
                return "SSAVE";
            }
        }
        else if (imgTypeStr[0].equals("ORIGINAL")) {
            if (imgTypeStr[1].equals("PRIMARY")) {
                // PRIMARY - the DICOM tag value is a representation
                // of the pixel data acquired
                if (imgTypeStr[2].equals("AXIAL")) {
                    return "PROSP";
                }
                else if (imgTypeStr[2].equals("LOCALIZER")) {
                    return "SCOUT";
                }
                else if (imgTypeStr[2].equals("CTINTERVENTION")) {
                    // CTINTERVENTION maps to CTINT only when there is no fourth value.
                    if (imgTypeStr[3].equals("")) {
                        return "CTINT";
                    }
                    else {
                        return ("UNKNOWN");
                    }
                }
                else if (sopClassUid != null
                        && (sopClassUid.equals(SC_SOP_CLASS_UID)
                                || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {
                    return "SSAVE";
                }
                else {
                    return ("UNKNOWN");
                }
            }
            else if (imgTypeStr[1].equals("SECONDARY")) {
                // SECONDARY - the DICOM tag value is not a representation
                // of the pixel data acquired
                if (imgTypeStr[2].equals("AXIAL") || imgTypeStr[2].equals("SEGMENTED")) {
                    return "RETRO";
                }
                else if (imgTypeStr[2].equals("CTINTERVENTION")) {
                    if (imgTypeStr[3].equals("")) {
                        return "CTINT";
                    }
                    else {
                        return ("UNKNOWN");
                    }
                }
                else if (sopClassUid != null
                        && (sopClassUid.equals(SC_SOP_CLASS_UID)
                                || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {
                    return "SSAVE";
                }
                else {
                    return ("UNKNOWN");
                }
            }
        }
        else if (imgTypeStr[0].equals("DERIVED")) {
            if (imgTypeStr[1].equals("PRIMARY")) {
                // Secondary capture images are generated images and are
                // reported as saved slices.
                if (sopClassUid != null
                        && (sopClassUid.equals(SC_SOP_CLASS_UID)
                                || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {
                    return "SSAVE";
                }
                else if (imgTypeStr[2].equals("AXIAL")) {
                    return "PROSP";
                }
                else if (imgTypeStr[2].equals("LOCALIZER")) {
                    return "SCOUT";
                }
                else {
                    return ("UNKNOWN");
                }
            }
            else if (imgTypeStr[1].equals("SECONDARY")) {
                if (imgTypeStr[2].equals("REFORMATTED")) {
                    return "REFMT";
                }
                else if (imgTypeStr[2].equals("PROCESSED")) {
                    return "PROC";
                }
                else if (sopClassUid != null && sopClassUid.equals("1.2.840.113619.4.26")) {
                    return "3DMOD";
                }

                else if (sopClassUid != null
                        && sopClassUid
                                .equals("1.2.840.10008.5.1.4.1.1.11.1")) {
                    return "GSPS";
                }

                else if (sopClassUid != null
                        && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.11")) {
                    return "SR";
                }

                else if (sopClassUid != null
                        && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.22")) {
                    return "SR";
                }

                else if (sopClassUid != null
                        && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.33")) {
                    return "SR";
                }

                else if (sopClassUid != null
                        && (sopClassUid.equals(SC_SOP_CLASS_UID)
                                || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {
                    if (imgTypeStr[2].equals("3D")) {
                        return "3D";
                    }
                    else if (imgTypeStr[2].equals("COMBINED")) {
                        return "COMB";
                    }
                    else {
                        return "SSAVE";
                    }
                }
            }
        }

        // couldn't find image type
        return "UNKNOWN";
    }

    /**
     * This method return image type for mr images. It determines the exact image type for MR for
     * the given Series Object.
     * 
     * @param seriesObj
     *            Series object
     * @param actualType
     *            flag indicating exact (native) or short form
     * @return the mr image type
     */
    public static String getMRImageType(final DMObject seriesObj, final boolean actualType) {

        if (seriesObj == null) {
            return null;
        }

        final String imageType = (String) seriesObj.getValue(DicomUtils.ImageType[0],
            DicomUtils.ImageType[1]);

        final String sopClassUid =
            (String) seriesObj.getValue(DicomUtils.SOPClassUID[0], DicomUtils.SOPClassUID[1]);

        return getMRImageType(imageType, sopClassUid, actualType);
    }

    /**
     * This method return image type for mr images. It determines the exact image type for MR for
     * the given Image Type and SOP Class UID.
     * 
     * @param imageType
     *            the image type
     * @param sopClassUid
     *            the sop class uid
     * @param actualType
     *            flag indicating exact (native) or short form
     * @return MR image type
     */
    public static String getMRImageType(final String imageType, final String sopClassUid,
            final boolean actualType) {
        int i = 0;

        // Parse the DICOM ImageType string by tokens
        final String[] imgTypeStr = new String[4];
        if (imageType != null) {
            for (final StringTokenizer st = new StringTokenizer(imageType, "\\"); st
                    .hasMoreTokens() && i < 4; i++) {
                imgTypeStr[i] = st.nextToken();
            }
        }
        for (; i < 4; i++) {
            imgTypeStr[i] = "";
        }

        // Compute image type from ImageType string
        if (imgTypeStr[0].equals("") && imgTypeStr[1].equals("") && imgTypeStr[2].equals("")
            && imgTypeStr[3].equals("")) {
            // Unable to determine image type information from dicom tags
            // So check for SOP Class UID string
            if (sopClassUid != null && sopClassUid.equals("1.2.840.113619.4.26")) {
                return "3DMOD";
            }
            else if (sopClassUid != null
                    && sopClassUid
                            .equals("1.2.840.10008.5.1.4.1.1.11.1")) {
                return "GSPS";
            }
            else if (sopClassUid != null
                    && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.11")) {
                return "SR";
            }
            else if (sopClassUid != null
                    && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.22")) {
                return "SR";
            }
            else if (sopClassUid != null
                    && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.33")) {
                return "SR";
            }
            else {
                // Default to SSAVE
                return "SSAVE";
            }
        }

        // Secondary capture images are generated images and are
        // reported as saved slices.
        final boolean secondaryCapture =
            (sopClassUid != null && (sopClassUid.equals(SC_SOP_CLASS_UID)
                    || sopClassUid.equals(MF_SC_SOP_CLASS_UID)));

        if (imgTypeStr[0].equals("ORIGINAL")) {

            if (imgTypeStr[1].equals("PRIMARY")) {
                // PRIMARY - the DICOM tag value is a representation
                // of the pixel data acquired

                if (secondaryCapture) {
                    return "SSAVE";
                }

                else {
                    // With actualType, the raw third value is returned, except that OTHER is
                    // reported as PROSP. Without actualType, every non-secondary-capture
                    // ORIGINAL\PRIMARY is PROSP.
                    if (actualType) {
                        if (imgTypeStr[2].equals("OTHER")) {
                            return "PROSP";
                        }
                        else {
                            return imgTypeStr[2].trim();
                        }
                    }
                    else {
                        return "PROSP";
                    }
                }
            }
            else if (imgTypeStr[1].equals("SECONDARY")) {
                // SECONDARY - the DICOM tag value is not a representation
                // of the pixel data acquired

                if (secondaryCapture) {
                    return "SSAVE";
                }

                else {
                    if (actualType) {
                        return imgTypeStr[2].trim();
                    }
                    else {
                        return "PROSP";
                    }
                }
            }
            else {
                return "UNKNOWN";
            }
        }
        else if (imgTypeStr[0].equals("DERIVED")) {
            if (imgTypeStr[1].equals("PRIMARY")) {
                // Projection images are decided before the secondary capture test, so an SC
                // projection image can still come back as PJN or PROSP.
                if (imgTypeStr[2].equals("PROJECTION IMAGE")
                        || imgTypeStr[2].equals("PJN")) {
                    // Orthogonal Projection Images
                    if (imgTypeStr[3].equals("IVI")) {
                        return "PJN";
                    }
                    else if (imgTypeStr[3].equals("COLLAPSE")
                            || imgTypeStr[3].equals("VASCULAR")) {
                        return "PROSP";
                    }

                    // A projection image with any other fourth value, including none, is reported
                    // as SSAVE.
                    return "SSAVE";
                }

                if (secondaryCapture) {
                    return "SSAVE";
                }

                if (imgTypeStr[2].equals("PASTED")) {
                    return "PASTED";
                }

                if (actualType) {
                    return imgTypeStr[2].trim();
                }
                else {
                    // In short form, DERIVED\PRIMARY\CMB is PROSP and every other third value is
                    // PROC.
                    if (imgTypeStr[2].equals("CMB")) {
                        return "PROSP";
                    }
                    else {
                        return "PROC";
                    }
                }
            }
            else if (imgTypeStr[1].equals("SECONDARY")) {
                if (imgTypeStr[2].equals("REFORMATTED")
                        || imgTypeStr[2].equals("MPR")) {
                    // Multiplaner Reconstruction
                    return "REFMT";
                }
                else if (imgTypeStr[2].equals("PROCESSED")
                        || imgTypeStr[2].equals("PROC")) {
                    return "PROC";
                }
                else if (imgTypeStr[2].equals("PROJECTION IMAGE")
                        || imgTypeStr[2].equals("PJN")) {
                    // Orthogonal Projection Images
                    return "PJN";
                }
                else if (imgTypeStr[2].equals("COMBINED")
                        || imgTypeStr[2].equals("COMB")) {
                    return "COMB";
                }
                else if (imgTypeStr[2].equals("PASTED")
                        || imageType.trim().endsWith("PASTED")) {
                    return "PASTED";
                }
                else if (secondaryCapture) {
                    if (imgTypeStr[2].equals("3D")) {
                        return "3D";
                    }
                    else if (actualType) {
                        return "SSAVE";
                    }
                    else if (imgTypeStr[2].equals("COMBINED")
                            || imgTypeStr[2].equals("COMB")) {
                        return "COMB";
                    }
                    else {
                        return "SSAVE";
                    }
                }
                else {// Other storage types
                    if (sopClassUid != null
                            && sopClassUid.equals("1.2.840.113619.4.26")) {
                        return "3DMOD";
                    }
                    else if (sopClassUid != null
                            && sopClassUid
                                    .equals("1.2.840.10008.5.1.4.1.1.11.1")) {
                        return "GSPS";
                    }
                    else if (sopClassUid != null
                            && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.11")) {
                        return "SR";
                    }
                    else if (sopClassUid != null
                            && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.22")) {
                        return "SR";
                    }
                    else if (sopClassUid != null
                            && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.33")) {
                        return "SR";
                    }
                    else {
                        return "UNKNOWN";
                    }
                }
            }
            else {
                return "UNKNOWN";
            }
        }

        // couldn't find image type
        return "UNKNOWN";
    }

    /**
     * This method return image type for pet images. It determines the exact image type for PET for
     * the given Series Object.
     * 
     * @param seriesObj
     *            Series object
     * @param actualType
     *            flag indicating exact (native) or short form
     * @return the pt image type
     */
    public static String getPTImageType(final DMObject seriesObj, final boolean actualType) {

        if (seriesObj == null) {
            return null;
        }

        final String imageType = (String) seriesObj.getValue(DicomUtils.ImageType[0],
            DicomUtils.ImageType[1]);

        final String sopClassUid =
            (String) seriesObj.getValue(DicomUtils.SOPClassUID[0], DicomUtils.SOPClassUID[1]);

        final String petSeriesType =
            (String) seriesObj.getValue(DicomUtils.SeriesType[0], DicomUtils.SeriesType[1]);

        return getPTImageType(imageType, sopClassUid, petSeriesType, actualType);
    }

    /**
     * This method return image type for pet images. It determines the exact image type for PET for
     * the given Image Type, SOP Class UID and Series Type.
     * 
     * @param imageType
     *            Image type DICOM tag string
     * @param sopClassUid
     *            SOP Class UID DICOM tag string
     * @param PETSeriesType
     *            SeriesType DICOM tag string for PET image
     * @param actualType
     *            flag indicating exact (native) or short form
     * @return PET Image Type
     */
    public static String getPTImageType(final String imageType, final String sopClassUid,
            final String PETSeriesType, final boolean actualType) {
        if (imageType == null) {
            // A null Image Type gives an empty string, before any SOP class check.
            return "";
        }

        int i = 0;

        // Parse the DICOM ImageType string by tokens
        final String[] imgTypeStr = new String[4];
        for (final StringTokenizer st = new StringTokenizer(imageType, "\\"); st
                .hasMoreTokens() && i < 4; i++) {
            imgTypeStr[i] = st.nextToken();
        }

        for (; i < 4; i++) {
            imgTypeStr[i] = "";
        }

        // Parse the DICOM PETSeriesType string by tokens
        String[] ptSeriesTypeStr;
        if (PETSeriesType != null) {
            final StringTokenizer ptSeriesTypeTok = new StringTokenizer(PETSeriesType, "\\");
            // Keeps every series type value; only the first is used below. An empty string yields
            // a zero-length array.
            ptSeriesTypeStr = new String[ptSeriesTypeTok.countTokens()];
            i = 0;
            while (ptSeriesTypeTok.hasMoreTokens()) {
                ptSeriesTypeStr[i] = ptSeriesTypeTok.nextToken();
                i++;
            }
        }
        else {
            ptSeriesTypeStr = new String[1];
            ptSeriesTypeStr[0] = "";
        }

        // Compute image type from ImageType string
        if (imgTypeStr[0].equals("") && imgTypeStr[1].equals("") && imgTypeStr[2].equals("")) {

            // Unable to determine image type information from dicom tags
            // So check for SOP Class UID string
            if (sopClassUid != null && sopClassUid.equals("1.2.840.113619.4.26")) {
                return "3DMOD";
            }
            else {
                return "SSAVE";
            }
        }
        else if (imgTypeStr[0].equals("ORIGINAL")
                && (imgTypeStr[1].equals("PRIMARY") || imgTypeStr[1].equals("SECONDARY"))) {
            // PRIMARY - the DICOM tag value is a representation
            // of the type acquired
            if (sopClassUid != null
                    && (sopClassUid.equals(SC_SOP_CLASS_UID)
                            || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {
                return "SSAVE";
            }
            else {
                if (imgTypeStr[2].equals("")) {
                    // With no third Image Type value, the first PET Series Type value is used
                    // instead. If PETSeriesType was an empty string, the array is empty and this
                    // index throws.
                    return ptSeriesTypeStr[0].trim();
                }
                else {
                    return imgTypeStr[2].trim();
                }
            }
        }
        else if (imgTypeStr[0].equals("DERIVED")) {

            // Secondary capture images are generated images and are
            // reported as saved slices.
            if (imgTypeStr[1].equals("PRIMARY")) {

                if (sopClassUid != null
                        && (sopClassUid.equals(SC_SOP_CLASS_UID)
                                || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {
                    return "SSAVE";
                }
                else if (imgTypeStr[2].equals("AXIAL")) {
                    return "PROSP";
                }
                else if (imgTypeStr[2].equals("LOCALIZER")) {
                    return "SCOUT";
                }
                else if (imgTypeStr[2].equals("REFORMATTED")
                        || imgTypeStr[2].equals("")) {
                    // For DERIVED\PRIMARY, a missing third value is treated as reformatted.
                    return "REFMT";
                }
                else {
                    return imgTypeStr[2].trim();
                }
            }
            else if (imgTypeStr[1].equals("SECONDARY")) {
                if (imgTypeStr[2].equals("REFORMATTED")) {
                    return "REFMT";
                }
                else if (imgTypeStr[2].equals("PROCESSED")) {
                    return "PROC";
                }
                else if (sopClassUid != null
                        && (sopClassUid.equals(SC_SOP_CLASS_UID)
                                || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {

                    if (imgTypeStr[2].equals("3D")) {
                        return "3D";
                    }
                    else if (imgTypeStr[2].equals("COMBINED")) {
                        return "COMB";
                    }
                    else {
                        return "SSAVE";
                    }
                }
                else {
                    if (imgTypeStr[2].equals("")) {
                        return "REFMT";
                    }
                    else {
                        return imgTypeStr[2].trim();
                    }
                }
            }
            else {
                // DERIVED with a second value other than PRIMARY or SECONDARY is reported as REFMT
                // rather than unknown.
                return "REFMT";
            }
        }

        // couldn't find image type
        return "";

    }

    /**
     * This method return image type for modalities other than ct,mr, pt. It determines only generic
     * image type and it does not go into modality specific type determination. If actualType is set
     * to false then it is possible to get return value as PROSP for this modality also.
     * 
     * @param imageType
     *            Image type DICOM tag string
     * @param sopClassUid
     *            SOP Class UID DICOM tag string
     * @param actualType
     *            flag indicating exact (native) or short form
     * @return Image Type
     */
    public static String getImageType(final String imageType, final String sopClassUid,
            final boolean actualType) {
        // The SOP class rules run first, so they override any Image Type. For example, a secondary
        // capture is always SSAVE.
        if (sopClassUid != null && sopClassUid.equals("1.2.840.113619.4.26")) {
            return "3DMOD";
        }
        else if (sopClassUid != null
                && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.11.1")) {
            return "GSPS";
        }
        else if (sopClassUid != null
                && (sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.11")
                        || sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.22")
                        || sopClassUid.equals("1.2.840.10008.5.1.4.1.1.88.33"))) {
            return "SR";
        }
        else if (sopClassUid != null
                && (sopClassUid.equals(SC_SOP_CLASS_UID)
                        || sopClassUid.equals(MF_SC_SOP_CLASS_UID))) {
            return "SSAVE";
        }

        int i = 0;

        // Parse the DICOM ImageType string by tokens
        final String[] imgTypeStr = new String[4];
        if (imageType != null) {
            for (final StringTokenizer st = new StringTokenizer(imageType, "\\"); st
                    .hasMoreTokens() && i < 4; i++) {
                imgTypeStr[i] = st.nextToken();
            }
        }
        for (; i < 4; i++) {
            imgTypeStr[i] = "";
        }

        // Compute image type from ImageType string
        if (imgTypeStr[0].equals("ORIGINAL")) {
            if (imgTypeStr[1].equals("PRIMARY")) {
                // actualType returns the raw third value, trimmed, which is "" when absent. The
                // short form is always PROSP for a known first and second value.
                if (actualType) {
                    return imgTypeStr[2].trim();
                }
                else {
                    return "PROSP";
                }
            }
            else if (imgTypeStr[1].equals("SECONDARY")) {
                if (actualType) {
                    return imgTypeStr[2].trim();
                }
                else {
                    return "PROSP";
                }
            }
            else {
                return "UNKNOWN";
            }
        }
        else if (imgTypeStr[0].equals("DERIVED")) {
            if (imgTypeStr[1].equals("PRIMARY")) {
                if (actualType) {
                    return imgTypeStr[2].trim();
                }
                else {
                    return "PROSP";
                }
            }
            else if (imgTypeStr[1].equals("SECONDARY")) {
                if (actualType) {
                    return imgTypeStr[2].trim();
                }
                else {
                    return "PROSP";
                }
            }
            else {
                return "UNKNOWN";
            }
        }

        // couldn't find image type
        return "UNKNOWN";
    }

    /**
     * Checks whether the image is an MR probe quantitation image.
     * 
     * @param dobj
     *            the dobj
     * 
     * @return true if it is a probe quantitation image
     */
    public static boolean isMRProbeQImage(final XpDicomObject dobj) {
        boolean probeQ = false;

        final XpDicomElement swVersion = new XpDicomElement(0x18, 0x1020);
        final XpDicomElement Manufacturer = new XpDicomElement(0x8, 0x70);
        final XpDicomElement usage_tag = new XpDicomElement(0x43, 0x1035);

        final XpDicomElement signature_43 = new XpDicomElement(0x43, 0x10);
        final XpDicomElement GEMS_spectro_quantitations = new XpDicomElement(0x43, 0x1093);

        dobj.getValue(swVersion); // swVersion
        dobj.getValue(Manufacturer); // manufacturer
        dobj.getValue(usage_tag); // usage tag value
        dobj.getValue(signature_43); // signature_43
        dobj.getValue(GEMS_spectro_quantitations); // GEMS_spectro_quantitations

        boolean mfgByGE = false;
        // The manufacturer must match exactly after trimming. Otherwise the version is treated as
        // 0, which selects the usage tag rule below.
        if ((Manufacturer.value != null) && ((String) Manufacturer.value).trim().equals("GE MEDICAL SYSTEMS")) {
            mfgByGE = true;
        }
        else {
            mfgByGE = false;
        }

        final String sw_version = (String) swVersion.value;
        Integer ex_verscre = null;
        try {
            if (mfgByGE && (sw_version != null)) {
                // Only the part before the first backslash is parsed, e.g. "12\\LX" gives 12. If
                // parsing fails, ex_verscre stays null and the quantitation tag rule applies.
                ex_verscre = Integer.valueOf(sw_version.split("\\\\")[0]);
            }
            else {
                ex_verscre = Integer.valueOf(0);
            }
        }
        catch (final Exception e) {

        }
        boolean GEMS_signature_43 = false;
        if ((signature_43.value != null) && ((String) signature_43.value).trim().equals("GEMS_PARM_01")) {
            GEMS_signature_43 = true;
        }
        else {
            GEMS_signature_43 = false;
        }

        Long GEMS_usage_tag = null;

        // The usage value may arrive as Integer or Long. It is used only when the group 0x43
        // creator string matches.
        if (usage_tag.value instanceof Integer) {
            GEMS_usage_tag =
                (GEMS_signature_43 && (usage_tag != null)) ? Long.valueOf(((Integer) usage_tag.value)
                        .intValue()) : null;
        }
        else {
            GEMS_usage_tag =
                (GEMS_signature_43 && (usage_tag != null)) ? (Long) usage_tag.value : null;
        }

        // Versions below 14 rely on a usage value of exactly 1. Any other case, including a null
        // version, relies only on whether the quantitation tag is present.
        if ((ex_verscre != null) && (ex_verscre.intValue() < 14)) {
            if ((GEMS_usage_tag != null) && (GEMS_usage_tag.intValue() == 1)) {
                probeQ = true;
            }
        }
        else {
            if (GEMS_spectro_quantitations.value != null) {
                probeQ = true;
            }
        }

        return probeQ;
    }

    /**
     * Gets the image type.
     * 
     * @param dobj
     *            the dobj
     * 
     * @return the image type
     */
    public static String getImageType(final XjDicomObject dobj) {

        String modality = getModality(dobj);
        String imgType = getImageType(dobj, false);
        modality = modality.trim().toUpperCase();
        imgType = imgType.trim().toUpperCase();

        // saved states and 3D images are reported as SSAVE
        if (imgType.indexOf("EN SAVE") < 0
            && imgType.indexOf("VXTL STATE") < 0
            && imgType.indexOf("3D") < 0) {
            if (modality.equals("CT")) {

                // if CT Scout images, append _SCOUT to modality
                if (imgType.indexOf("LOCALIZER") >= 0) {
                    modality += "_SCOUT";
                }
                // if CT Regular images, append _REGULAR to modality
                else {
                    modality += "_REGULAR";
                }
            }

            return modality;
        }
        else {
            return "SSAVE";
        }
    }

    /**
     * Gets the image type.
     * 
     * @param dobj
     *            the dobj
     * 
     * @return the image type
     */
    public static String getImageType(final XpDicomObject dobj) {

        String modality = getModality(dobj);
        String imgType = getImageType(dobj, false);
        if (modality != null) {
            modality = modality.trim().toUpperCase();
        }

        if (imgType != null) {
            imgType = imgType.trim().toUpperCase();
        }

        // Returns null when the object has no readable modality or image type, while the
        // XjDicomObject version has no null checks.
        if (modality != null && imgType != null) {
            // saved states and 3D images are reported as SSAVE
            if (imgType.indexOf("EN SAVE") < 0
                    && imgType.indexOf("VXTL STATE") < 0
                    && imgType.indexOf("3D") < 0) {
                if (modality.equals("CT")) {

                    // if CT Scout images, append _SCOUT to modality
                    if (imgType.indexOf("LOCALIZER") >= 0) {
                        modality += "_SCOUT";
                    }
                    // if CT Regular images, append _REGULAR to modality
                    else {
                        modality += "_REGULAR";
                    }
                }

                return modality;
            }
            else {
                return "SSAVE";
            }
        }
        else {
            return null;
        }
    }

    /** @cvf. */
    public static boolean getGEMS_signature_29(final DMObject dmObject) {
        final String signature_29 = (String) dmObject.getValue(0x29, 0x10);
        // The creator string must match exactly after trimming. A missing value gives false.
        if ((signature_29 != null) && signature_29.trim().equals("GEMS_CT_FLRO_1")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gets the implementation class uid.
     * 
     * @param modality
     *            the modality
     * 
     * @return the implementation class uid
     */
    public static String getImplementationClassUID(final String modality) {
        if ("CT".equalsIgnoreCase(modality)) {
            // Only CT gets an implementation class UID; every other modality, and null, gets an
            // empty string.
            return "1.2.840.113619.6.144";
        }
        else {
            return "";
        }
    }

    /**
     * Retrieve laterality from the image laterality tag (0020,0062), the shared functional groups
     * sequence or the laterality tag (0020,0060).
     * 
     * @param image
     *            the image
     * 
     * @return the laterality
     */
    public static String getLaterality(final XpDicomObject image) {
        // Reads into elements local to this call, so only this image's values are seen.
        final XpDicomElement imageLaterality =
            new XpDicomElement(IMAGE_LATERALITY.group, IMAGE_LATERALITY.element);
        image.getValue(imageLaterality);
        String laterality = (String) imageLaterality.value;
        // Laterality is looked up in order: image laterality, then the first frame anatomy item of
        // the first shared functional group, then patient laterality. An empty string counts as
        // missing at every step.
        if (laterality == null || laterality.isEmpty()) {
            // for DBT projection images and 3DQP images
            // check functional group sequence for laterality
            final XpDicomElement sharedGroups = new XpDicomElement(
                SHARED_FUNCTIONAL_GROUPS_SEQUENCE.group, SHARED_FUNCTIONAL_GROUPS_SEQUENCE.element);
            image.getValue(sharedGroups);
            final DMSequence functionalGroupSequenceShared =
                (DMSequence) sharedGroups.value;

            if (functionalGroupSequenceShared != null
                    && functionalGroupSequenceShared.getNumberOfItems() > 0) {

                final DMSequence frameAnatomySequence =
                    (DMSequence) functionalGroupSequenceShared.getItem(0).getValue(
                        FRAME_ANATOMY_SEQUENCE_TAG);

                if (frameAnatomySequence != null && frameAnatomySequence.getNumberOfItems() > 0) {
                    laterality =
                        (String) frameAnatomySequence.getItem(0).getValue(FRAME_LATERALITY_TAG);
                }
            }
        }
        if (laterality == null || laterality.isEmpty()) {
            final XpDicomElement patientLaterality =
                new XpDicomElement(LATERALITY.group, LATERALITY.element);
            image.getValue(patientLaterality);
            laterality = (String) patientLaterality.value;
        }

        // This version can return null, unlike the XjDicomObject and DMComposite versions, which
        // return "".
        return laterality;
    }

    /**
     * Retrieve laterality from the image laterality tag (0020,0062), the shared functional groups
     * sequence or the laterality tag (0020,0060).
     * 
     * @param image - XjDicomObject
     * 
     * @return laterality in string format.
     */
    public static String getLaterality(final XjDicomObject image) {
        final Object imageLaterality =
            image.getValue(IMAGE_LATERALITY.group, IMAGE_LATERALITY.element);
        // A non-string value is converted with string concatenation, so it is not cast.
        String laterality = imageLaterality == null ? null : "" + imageLaterality;
        if (laterality == null || laterality.isEmpty()) {
            // for DBT projection images and 3DQP images
            // check functional group sequence for laterality
            final DMSequence functionalGroupSequenceShared =
                (DMSequence) image.getValue(SHARED_FUNCTIONAL_GROUPS_SEQUENCE.group,
                    SHARED_FUNCTIONAL_GROUPS_SEQUENCE.element);

            if (functionalGroupSequenceShared != null
                    && functionalGroupSequenceShared.getNumberOfItems() > 0) {

                final DMSequence frameAnatomySequence =
                    (DMSequence) functionalGroupSequenceShared.getItem(0).getValue(
                        FRAME_ANATOMY_SEQUENCE_TAG);

                if (frameAnatomySequence != null && frameAnatomySequence.getNumberOfItems() > 0) {
                    laterality =
                        (String) frameAnatomySequence.getItem(0).getValue(FRAME_LATERALITY_TAG);
                }
            }
        }
        if (laterality == null || laterality.isEmpty()) {
            laterality = (String) image.getValue(LATERALITY.group, LATERALITY.element);
        }

        if (laterality == null) {
            laterality = "";
        }

        return laterality;
    }

    /**
     * Retrieve laterality from the image laterality tag (0020,0062), the shared functional groups
     * sequence or the laterality tag (0020,0060).
     * 
     * @param image the image
     * 
     * @return the laterality
     */
    public static String getLaterality(final DMComposite image) {
        String laterality = (String) image.getValue(IMAGE_LATERALITY_TAG);
        if (laterality == null || laterality.isEmpty()) {
            // for DBT projection images and 3DQP images
            // check functional group sequence for laterality
            final DMSequence functionalGroupSequenceShared =
                (DMSequence) image.getValue(SHARED_FUNCTIONAL_GROUPS_SEQUENCE_TAG);

            if (functionalGroupSequenceShared != null
                    && functionalGroupSequenceShared.getNumberOfItems() > 0) {

                final DMSequence frameAnatomySequence =
                    (DMSequence) functionalGroupSequenceShared.getItem(0).getValue(
                        FRAME_ANATOMY_SEQUENCE_TAG);

                if (frameAnatomySequence != null && frameAnatomySequence.getNumberOfItems() > 0) {
                    laterality =
                        (String) frameAnatomySequence.getItem(0).getValue(FRAME_LATERALITY_TAG);
                }
            }
        }
        if (laterality == null || laterality.isEmpty()) {
            laterality = (String) image.getValue(LATERALITY_TAG);
        }
        if (laterality == null) {
            laterality = "";
        }

        return laterality;
    }

    /**
     * Retrieve the clinical view name from the view code sequence, prefixed with the laterality.
     * 
     * @param image
     *            the image
     * 
     * @return the clinical view name
     */
    public static String getClinicalViewName(final XpDicomObject image) {

        final String laterality = getLaterality(image);

        final XpDicomElement viewCodeElem =
            new XpDicomElement(VIEW_CODE_SEQUENCE.group, VIEW_CODE_SEQUENCE.element);
        image.getValue(viewCodeElem);
        final DMSequence viewCodeSequence = (DMSequence) viewCodeElem.value;

        String clinicalViewName = null;

        // Only the first item of the view code sequence is used. With no items, the result is
        // null.
        if (viewCodeSequence != null && viewCodeSequence.getNumberOfItems() > 0) {
            final String viewCode =
                (String) viewCodeSequence.getItem(0).getValue(CODE_VALUE_TAG);

            clinicalViewName = getViewName(viewCodeSequence, viewCode, laterality);
        }

        return clinicalViewName;

    }

    /**
     * Retrieve the clinical view name from the view code sequence, prefixed with the laterality.
     * 
     * @param image
     *            the image
     * 
     * @return the clinical view name
     */
    public static String getClinicalViewName(final DMComposite image) {

        final String laterality = getLaterality(image);

        final DMSequence viewCodeSequence =
            (DMSequence) image.getValue(VIEW_CODE_SEQUENCE_TAG);

        String clinicalViewName = null;

        if (viewCodeSequence != null && viewCodeSequence.getNumberOfItems() > 0) {
            final String viewCode =
                (String) viewCodeSequence.getItem(0).getValue(CODE_VALUE_TAG);

            clinicalViewName = getViewName(viewCodeSequence, viewCode, laterality);
        }

        return clinicalViewName;

    }

    /**
     * Builds the view name from the view code and the view modifier codes of the first item of the
     * view code sequence. The laterality is used as prefix.
     * 
     * @param viewCodeSequence
     *            View Code Sequence
     * @param viewCode
     *            View Code
     * @param laterality
     *            Laterality
     * 
     * @return the view name
     */
    public static String getViewName(final DMSequence viewCodeSequence,
            String viewCode, String laterality) {
        String viewName = "";

        boolean cleavage = false;
        boolean axillaryTail = false;
        boolean rolledLateral = false;
        boolean rolledMedial = false;
        boolean rolledInferior = false;
        boolean rolledSuperior = false;
        boolean implantDisplaced = false;
        boolean magnification = false;

        boolean spotCompression = false;
        boolean tangential = false;
        boolean nippleInProfile = false;
        boolean anteriorCompression = false;
        boolean infraMammaryFold = false;
        boolean axillaryTissue = false;

        String viewModifierCode = null;

        String prefix = "";
        StringBuffer suffix = null;

        // a missing View Code is handled as empty
        if (viewCode == null) {
            viewCode = "";
        }

        // contains() is used, so a code value with extra characters still matches. The first match
        // in this order wins.
        if (viewCode.contains("R-10224")) {
            viewName = "ML";
        }
        else if (viewCode.contains("R-10226")) {
            viewName = "MLO";
        }
        else if (viewCode.contains("R-10228")) {
            viewName = "LM";
        }
        else if (viewCode.contains("R-10230")) {
            viewName = "LMO";
        }
        else if (viewCode.contains("R-10242")) {
            viewName = "CC";
        }
        else if (viewCode.contains("R-10244")) {
            viewName = "FB";
        }
        else if (viewCode.contains("R-102D0")) {
            viewName = "SIO";
        }
        else if (viewCode.contains("R-40AAA")) {
            viewName = "ISO";
        }
        else if (viewCode.contains("R-1024A") || viewCode.contains("Y-X1770")) {
            viewName = "XCCL";
        }
        else if (viewCode.contains("R-1024B") || viewCode.contains("Y-X1771")) {
            viewName = "XCCM";
        }
        else if (viewCode.contains("R-102CF")) {
            viewName = "XCC";
        }
        else if (viewCode.contains("G-8310")) {
            viewName = "";
        }

        final DMSequence viewModifierCodeSequence =
            (DMSequence) viewCodeSequence.getItem(0).getValue(VIEW_MODIFIER_CODE_SEQUENCE_TAG);
        if (viewModifierCodeSequence != null
                && viewModifierCodeSequence.getNumberOfItems() > 0) {
            for (int idx = 0; idx < viewModifierCodeSequence.getNumberOfItems(); idx++) {
                viewModifierCode =
                    (String) viewModifierCodeSequence.getItem(idx).getValue(CODE_VALUE_TAG);
                // Each modifier item sets at most one flag. If a modifier item has no code value,
                // contains() throws.
                if (viewModifierCode.contains("R-102D2")) {
                    cleavage = true;
                }
                else if (viewModifierCode.contains("R-102D1")) {
                    axillaryTail = true;
                }
                else if (viewModifierCode.contains("R-102D3")) {
                    rolledLateral = true;
                }
                else if (viewModifierCode.contains("R-102D4")) {
                    rolledMedial = true;
                }
                else if (viewModifierCode.contains("R-102CA")) {
                    rolledInferior = true;
                }
                else if (viewModifierCode.contains("R-102C9")) {
                    rolledSuperior = true;
                }
                else if (viewModifierCode.contains("R-102D5")) {
                    implantDisplaced = true;
                }
                else if (viewModifierCode.contains("R-102D6")) {
                    magnification = true;
                }
                else if (viewModifierCode.contains("R-102D7")) {
                    spotCompression = true;
                }
                else if (viewModifierCode.contains("R-102C2")) {
                    tangential = true;
                }
                else if (viewModifierCode.contains("R-40AB3")) {
                    nippleInProfile = true;
                }
                else if (viewModifierCode.contains("P2-00161")) {
                    anteriorCompression = true;
                }
                else if (viewModifierCode.contains("R-40ABE")) {
                    infraMammaryFold = true;
                }
                else if (viewModifierCode.contains("R-40AB2")) {
                    axillaryTissue = true;
                }
            }
        }
        // Magnification and Spot Compression views are preceded by M and S respectively;
        // if both are set, both letters are used.
        if (magnification) {
            prefix = "M";
        }

        if (spotCompression) {
            prefix = prefix + "S";
        }

        suffix = new StringBuffer();

        // Cleavage replaces CC or FB with CV and drops the laterality.
        if (cleavage && (viewName.equals("CC") || viewName.equals("FB"))) {
            // cleavage view is named without laterality
            laterality = "";
            viewName = "CV";
        }

        if (axillaryTail && viewName.equals("MLO")) {
            viewName = "AT";
        }

        // Tangential is applied last, so it overrides CV and AT.
        if (tangential) {
            viewName = "TAN";
        }

        // Suffixes are appended in a fixed order regardless of the item order in the sequence.
        if (anteriorCompression) {
            suffix.append("AC");
        }

        if (axillaryTissue) {
            suffix.append("AX");
        }

        if (implantDisplaced) {
            suffix.append("ID");
        }

        if (infraMammaryFold) {
            suffix.append("IMF");
        }

        if (nippleInProfile) {
            suffix.append("NP");
        }

        if (rolledInferior) {
            suffix.append("RI");
        }

        if (rolledLateral) {
            suffix.append("RL");
        }

        if (rolledMedial) {
            suffix.append("RM");
        }

        if (rolledSuperior) {
            suffix.append("RS");
        }

        final StringBuffer clinicalViewName = new StringBuffer(20);

        // Laterality, prefix, view and suffix are joined directly. For example, "L" + "MS" + "CC"
        // + "NP" gives "LMSCCNP".
        clinicalViewName.append(laterality);
        clinicalViewName.append(prefix);
        clinicalViewName.append(viewName);
        clinicalViewName.append(suffix);

        return clinicalViewName.toString();
    }

    /**
     * Get the series type based on sopClassUid and image type.
     * 
     * @param sopClassUid
     *            the sopClassUid
     * @param imageType
     *            the image type
     * @return seriesType
     */
    public static String getSeriesTypeVal(final String sopClassUid, final String imageType) {
        String seriesType = null;

        // A switch on a null String throws NullPointerException, so sopClassUid must not be null.
        // Any unlisted UID returns null.
        switch (sopClassUid) {
            case MG2DPRESENTATIONIMAGE:
                seriesType =
                    CvUtils.getResourceBundle().getString(
                        "XP_MG_2D_PRESENTATION_IMAGE");
                break;
            case MG2D3DRAWIMAGE:
                // 2D and 3D raw images share one SOP class, so the Image Type decides between
                // them.
                seriesType =
                    isMG3DRawImage(imageType)
                            ? CvUtils.getResourceBundle().getString(
                                "XP_MG_3D_RAW_IMAGE") : CvUtils
                                    .getResourceBundle().getString(
                                        "XP_MG_2D_RAW_IMAGE");
                break;
            case MG3DVOLIMAGE:
                seriesType =
                    CvUtils.getResourceBundle().getString(
                        "XP_MG_3D_VOL_IMAGE");
                break;
            default:
                // none
        }
        return seriesType;
    }

    /**
     * Check if Series Instance is 3D RAW image based on image type.
     * 
     * @param imageType
     *            the image type
     * @return true if 3D Raw Image
     */
    private static boolean isMG3DRawImage(final String imageType) {
        // The match is case-insensitive and checks for a substring anywhere in the value. A null
        // image type counts as 2D.
        return imageType != null && imageType.toUpperCase().contains("PROJECTION");
    }

}
