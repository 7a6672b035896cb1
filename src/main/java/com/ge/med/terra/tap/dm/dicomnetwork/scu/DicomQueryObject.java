package com.ge.med.terra.tap.dm.dicomnetwork.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * The C-FIND identifiers this session sends (PS 3.4 C.6 and K.6): the query level and the keys
 * returned at each level, and the modality worklist keys. Empty keys ask the peer to return the
 * attribute; the patient name key "*" matches all.
 */
public class DicomQueryObject {

  /**
   * Only static factories; no instances.
   */
  private DicomQueryObject() {
  }

  /** The identifier of a query at the level PATIENT, STUDY/EXAM, SERIES or IMAGE (any case). */
  public static DicomObject formNetworkQuery(String ieType) throws DicomException {
    DicomObject ds = new DicomObject();
    // A null level means PATIENT. Trimming and upper case let " study" match; EXAM is another name
    // for STUDY.
    String level = ieType == null ? "PATIENT" : ieType.trim().toUpperCase();
    // Keys before the level branch are sent at every level.
    ds.set(57, null); // specific character set
    ds.set(147, "*"); // patient name
    ds.set(148, null); // patient id
    ds.set(150, null); // birth date
    if (level.equals("PATIENT")) {
      ds.set(78, "PATIENT");
      ds.set(151, null); // birth time
      ds.set(152, null); // sex
      ds.set_ge(0x0020, 0x1200, null); // number of patient related studies
    } else if (level.equals("STUDY") || level.equals("EXAM")) {
      ds.set(78, "STUDY");
      ds.set(152, null);
      ds.set(425, null); // study instance UID
      ds.set(427, null); // study id
      ds.set(64, null); // study date
      ds.set(70, null); // study time
      ds.set(77, null); // accession number
      ds.set(82, null); // modalities in study
      ds.set(88, null); // referring physician
      ds.set(95, null); // study description
      ds.set(457, null); // number of study related instances
    } else if (level.equals("SERIES")) {
      ds.set(78, "SERIES");
      ds.set(425, null);
      ds.set(426, null); // series instance UID
      ds.set(428, null); // series number
      ds.set(65, null); // series date
      ds.set(71, null); // series time
      ds.set(81, null); // modality
      ds.set(97, null); // series description
      ds.set(458, null); // number of series related instances
    } else if (level.equals("IMAGE")) {
      ds.set(78, "IMAGE");
      ds.set(425, null);
      ds.set(426, null);
      ds.set(62, null); // SOP class UID
      ds.set(63, null); // SOP instance UID
      ds.set_ge(0x0020, 0x0013, null); // instance number
      ds.set(665, null); // image id
    } else {
      // An unknown level throws; the partly filled object is dropped.
      throw new DicomException("Unknown query level: " + ieType);
    }
    return ds;
  }

  /** The identifier of a modality worklist query: scheduled step, procedure and patient keys. */
  public static DicomObject formMWLQuery() throws DicomException {
    DicomObject ds = new DicomObject();
    ds.set(57, null);
    // The nested object is the single item of the sequence. Its empty keys ask for those
    // attributes of each scheduled step.
    DicomObject sps = new DicomObject();
    sps.set(574, null);
    sps.set(575, null);
    sps.set(576, null);
    sps.set(81, null);
    sps.set(579, null);
    sps.set(580, null);
    sps.set(581, null);
    sps.set(582, null);
    ds.set(587, sps); // scheduled procedure step sequence
    ds.set(547, null);
    ds.set(548, null);
    ds.set(589, null);
    ds.set(425, null);
    ds.set(107, null);
    ds.set(77, null);
    ds.set(88, null);
    // "*" matches every patient name, as in formNetworkQuery.
    ds.set(147, "*");
    ds.set(148, null);
    ds.set(150, null);
    ds.set(152, null);
    ds.set(571, null);
    ds.set(173, null);
    ds.set(174, null);
    ds.set(165, null);
    ds.set(166, null);
    ds.set(568, null);
    return ds;
  }
}
