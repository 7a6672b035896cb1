/*
 * Indexes XjImage objects as a patient, study, series, image hierarchy held in four maps: patient
 * key to study UIDs, study UID to series UIDs, series UID to SOP Instance UIDs, and SOP Instance
 * UID to image. install reads those identifiers from each image's tags and links them level by
 * level, and the query methods walk the maps downward. Each instance registers itself by name in a
 * static registry when constructed, which getRAMDb reads. The maps are plain HashMaps with no
 * synchronization.
 */
package com.ge.med.terra.tap.dm.ram;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * In memory DB to store the images along with attributes like PatientID, StudyID, SeriesID. The different
 * Maps helps in querying the elements.
 *
 */
public class RAMImageDB implements RAMImageDBIf {

    private final static Logger LOGGER = Logger.getLogger(RAMImageDB.class.getName());
    /**
     * A later instance created with the same name replaces the earlier one here, and clearDB
     * leaves the registration in place.
     */
    private static Map<String, RAMImageDB> mydbs = new HashMap();
    private Map<String, Set<String>> patientMap;
    private Map<String, Set<String>> studyMap;
    private Map<String, Set<String>> seriesMap;
    private Map<String, XjImage> imageMap;
    private String dbname = "";

    public RAMImageDB(String dbName) {
        super();
        patientMap = new HashMap();
        studyMap = new HashMap();
        seriesMap = new HashMap();
        imageMap = new HashMap();
        this.dbname = dbName;
        mydbs.put(dbName, this);
    }

    public static RAMImageDB getRAMDb(String dbname) {
        return mydbs.get(dbname);
    }

    @Override
    public void install(XjImage img) {
        updateDB(img);
    }

    @Override
    public void clearDB() {
        patientMap.clear();
        studyMap.clear();
        seriesMap.clear();
        imageMap.clear();
    }

    /**
     * Tag numbers are decimal: (16,32) is 0x0010,0x0020, (32,13) is 0x0020,0x000D, and (8,24) is
     * 0x0008,0x0018, the SOP Instance UID tag. Missing patient values become empty strings, while
     * missing UIDs stay null.
     */
    private void updateDB(XjImage img) {
        String patientID = "";
        String patientName = "";
        String studyUID = null;
        String seriesUID = null;
        String sopUID = null;
        
        if (img.getValue(16, 32) != null) {
            patientID = img.getValue(16, 32).toString().trim();
        }
        if (img.getValue(16, 16) != null) {
            patientName = img.getValue(16, 16).toString().trim();
        }
        // Patient ID and name are joined with no separator, e.g. "P1" and "DOE^J" give "P1DOE^J";
        // the key is empty only when both are absent or blank.
        String patientKey = patientID + patientName;

        if (img.getValue(32, 13) != null) {
            studyUID = img.getValue(32, 13).toString().trim();
        }
        if (img.getValue(32, 14) != null) {
            seriesUID = img.getValue(32, 14).toString().trim();
        }
        if (img.getValue(8, 24) != null) {
            sopUID = img.getValue(8, 24).toString().trim();
        }

        // The image itself is stored only under a SOP UID, but the series and patient maps are
        // updated either way.
        if (sopUID != null) {
            imageMap.put(sopUID, img);
        }
        //update maps
        updateSeriesMap(sopUID, seriesUID, studyUID);
        updatePatientMap(patientKey, studyUID);
    }

    private void updatePatientMap(String patientKey, String studyUID) {
        // A patient is linked to a study only when the key is non-empty and a study UID exists;
        // otherwise only a warning is logged.
        if (!patientKey.isEmpty() && studyUID != null) {
            Set<String> studies = patientMap.get(patientKey);
            if (studies == null) {
                studies = new HashSet();
                patientMap.put(patientKey, studies);
            }
            studies.add(studyUID);
        } else {
            LOGGER.warning("RAMImageDB.updatePatientMap(): patientID/studyUID missing, not updating patientMap");
        }
    }

    private void updateSeriesMap(String sopUID, String seriesUID, String studyUID) {
        // Series and study links are recorded only when both UIDs are known, and this is the only
        // path into updateStudyMap.
        if ((seriesUID != null) && (studyUID != null)) {
            Set<String> imgs = seriesMap.get(seriesUID);
            if (imgs == null) {
                imgs = new HashSet();
                seriesMap.put(seriesUID, imgs);
            }
            imgs.add(sopUID);
            updateStudyMap(studyUID, seriesUID);
        } else {
            LOGGER.warning("RAMSESSION: RAMImageDB.updateSeriesMap() : Did not find SERIES_UID/STUDY_UID");
        }
    }

    private void updateStudyMap(String study_ID, String series_UID) {
        Set<String> series = studyMap.get(study_ID);
        if (series == null) {
            series = new HashSet();
            studyMap.put(study_ID, series);
        }
        series.add(series_UID);
    }

    /**
     * Returns the map's live key set, so later installs and clearDB show through it. Type matching
     * ignores case, and an unknown type yields null.
     */
    public Set<String> getKeys(String type) {
        if (type.equalsIgnoreCase("patient")) {
            return patientMap.keySet();
        } else if (type.equalsIgnoreCase("study")) {
            return studyMap.keySet();
        } else if (type.equalsIgnoreCase("series")) {
            return seriesMap.keySet();
        } else if (type.equalsIgnoreCase("image")) {
            return imageMap.keySet();
        }
        return null;
    }

    /**
     * Descends one level per recursive call, taking whatever the HashSet iterator yields first, so
     * the chosen image follows hash order, not install order. An id absent from its map makes get
     * return null, and the iterator call then throws NullPointerException.
     */
    public XjImage getRepresentativeImage(String type, String id) {
        String uid = null;

        if (type.equalsIgnoreCase("patient")) {
            Iterator iter = patientMap.get(id).iterator();
            uid = iter.next().toString();
            return getRepresentativeImage("study", uid);
        } else if (type.equalsIgnoreCase("study")) {
            Iterator<String> iter = studyMap.get(id).iterator();
            uid = iter.next().toString();
            return getRepresentativeImage("series", uid);
        } else if (type.equalsIgnoreCase("series")) {
            Iterator iter = seriesMap.get(id).iterator();
            uid = iter.next().toString();
            return getRepresentativeImage("image", uid);
        } else if (type.equalsIgnoreCase("image")) {
            return imageMap.get(id);
        }

        return null;
    }

    /**
     * When parent and child types match, ignoring case, the answer is a new one-element set
     * holding parentId. Direct children come back as the map's own set. Patient-to-series,
     * patient-to-image and study-to-image build fresh unions through recursive calls; e.g. a
     * patient with studies S1 and S2 yields both studies' series together. Other combinations
     * return null.
     */
    public Set<String> getChildRecords(String parentType, String parentId, String childType) {
        if (parentType.equalsIgnoreCase(childType)) {
            Set<String> imgSet = new HashSet<String>() {
                {
                    add(parentId);
                }
            };

            return imgSet;
        }
        if (childType.equalsIgnoreCase("study")) {
            return patientMap.get(parentId);
        } else if (childType.equalsIgnoreCase("series")) {
            Set<String> seriesRes = new HashSet();
            if (parentType.equalsIgnoreCase("patient")) {
                // get all studies
                Set<String> studies = getChildRecords("patient", parentId, "study");

                for (String study : studies) {
                    seriesRes.addAll(studyMap.get(study));
                }

                return seriesRes;
            } else {
                return studyMap.get(parentId);
            }
        } else if (childType.equalsIgnoreCase("image")) {
            Set<String> imageRes = new HashSet();
            if (parentType.equalsIgnoreCase("patient")) {
                // get all studies
                Set<String> studies = getChildRecords("patient", parentId, "study");
                Set<String> series;

                for (String study : studies) {
                    // get all series in that study
                    series = getChildRecords("study", study, "series");
                    // get all images in that series
                    for (String ser : series) {
                        imageRes.addAll(seriesMap.get(ser));
                    }
                }
                return imageRes;
            }
            if (parentType.equalsIgnoreCase("study")) {

                Set<String> series = getChildRecords("study", parentId, "series");

                for (String ser : series) {
                    imageRes.addAll(seriesMap.get(ser));
                }
                return imageRes;
            }
            if (parentType.equalsIgnoreCase("series")) {
                return seriesMap.get(parentId);
            }
        }

        // input parameter is image we cannot get any child record from image.
        return null;
    }

    public String getDBName() {
        return dbname;
    }

    public void printStudySeriesMaps() {
        System.out.println("RAMSESSION: RAMImageDB.printStudySeriesMaps() patientMap = " + patientMap);
        System.out.println("RAMSESSION: RAMImageDB.printStudySeriesMaps() studyMap = " + studyMap);
        System.out.println("RAMSESSION: RAMImageDB.printStudySeriesMaps() seriesMap = " + seriesMap);
        System.out.println("RAMSESSION: RAMImageDB.printStudySeriesMaps() imageMap = " + imageMap);
    }

    /**
     * Each loop returns on its first element, so this follows one child per level and yields at
     * most one image. An empty set skips its loop and ends at null; getImagesList gives all images
     * instead.
     */
    protected DMiImage[] getImageList(String ieType, String id) {
        if (ieType.equalsIgnoreCase("patient")) {
            Set<String> studies = patientMap.get(id);
            for (Iterator<String> iter = studies.iterator(); iter.hasNext();) {
                String study = iter.next();
                return getImageList("study", study);
            }
        } else if (ieType.equalsIgnoreCase("study")) {
            Set<String> series = studyMap.get(id);
            for (Iterator<String> iter = series.iterator(); iter.hasNext();) {
                String seriesId = iter.next();
                return getImageList("series", seriesId);
            }
        } else if (ieType.equalsIgnoreCase("series")) {
            Set<String> images = seriesMap.get(id);
            for (Iterator<String> iter = images.iterator(); iter.hasNext();) {
                String imageId = iter.next();
                return getImageList("image", imageId);
            }
        } else if (ieType.equalsIgnoreCase("image")) {
            XjImage img = imageMap.get(id);
            return new RAMImage[]{new RAMImage(img)};
        }
        return null;
    }

    /**
     * Wraps every SOP UID found under the entity in a new RAMImage, in HashSet order. For type
     * "image", getChildRecords returns just the id, so one image results.
     */
    protected DMiImage[] getImagesList(String ieType, String id) {
        Set<String> images = getChildRecords(ieType, id, "image");
        List<RAMImage> ramImgList = new ArrayList<RAMImage>();
        for (String img : images) {
            XjImage xjImg = imageMap.get(img);
            ramImgList.add(new RAMImage(xjImg));
        }
        return ramImgList.toArray(new DMiImage[ramImgList.size()]);
    }

    /**
     * Returns -1 for an unknown type, which callers can tell apart from an empty level.
     */
    public int getRecordCount(String type) {
        if (type.equalsIgnoreCase("patient")) {
            return patientMap.keySet().size();
        } else if (type.equalsIgnoreCase("study")) {
            return studyMap.keySet().size();
        } else if (type.equalsIgnoreCase("series")) {
            return seriesMap.keySet().size();
        } else if (type.equalsIgnoreCase("image")) {
            return imageMap.keySet().size();
        }
        return -1;
    }
}
