/*
 * Serves a patient, study, series and image hierarchy from an in-memory image database through the
 * DMiSession peer interface. init must run first, because it binds imageDB through
 * RAMImageDB.getRAMDb and every lookup reads that field. Each returned object is built the same
 * way: take the representative image for a level and key, fill a fresh RAMUtility tag list from
 * it, and wrap the result in a RAMObject. An optional DMQuery filters objects before they reach
 * the receiver. The array-returning variants collect through a receiver, and the RAMObject-based
 * getRelated uses ieLevelMap to move up or down the hierarchy.
 */
package com.ge.med.terra.tap.dm.ram;

import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class RAMSession implements DMiSession {

    private static final Logger LOGGER = Logger.getLogger(RAMSession.class.getName());
    /**
     * Stays null until init runs, so calling any lookup before init fails on this field.
     */
    private RAMImageDB imageDB = null;

    /**
     * A lower number is higher in the hierarchy. The keys are lower-case and HashMap lookup is
     * case-sensitive, so level names passed to the RAMObject-based getRelated must match them
     * exactly.
     */
    private static final Map<String, Integer>ieLevelMap =
  	      new HashMap<String, Integer>() {
			private static final long serialVersionUID = 1L;

		{
            put("patient", 0);
            put("study", 1);
            put("series", 2);
            put("image", 3);
        }
    };

    public RAMSession() {
        LOGGER.info("RAMSession.RAMSession()");
    }

    public void init(String dbname, String[] args) {
    	LOGGER.info("dbname = " + dbname);
        imageDB = RAMImageDB.getRAMDb(dbname);
    }

    /**
     * Adapts the callback form into an array. The receiver keeps every object it gets, in the
     * iteration order of the key set that imageDB returns.
     */
    public DMiObject[] getRelated(final String ieType, DMQuery query) {
        final ArrayList<DMiObject> list = new ArrayList<>();
        DMiObjectReceiver rcvr = new DMiObjectReceiver() {
            public boolean gotOne(DMiObject ob) {
                list.add(ob);
                return true;
            }
        };

        getRelated(ieType, query, rcvr);
        return (list.toArray(new DMiObject[0]));
    }

    /**
     * Builds one RAMObject for every key that imageDB holds at this level and hands each object
     * that passes the query to cb. A null query passes everything.
     */
    public void getRelated(String type, DMQuery query, DMiObjectReceiver cb) {
        LOGGER.info("RAMSession.getRelated(): IEType = " + type);
        XjImage img = null;
        Set<String> keySet = imageDB.getKeys(type);
        for (String key : keySet) {
            // A new tag array is built for each key because getValues fills it in place and the
            // RAMObject is then built from it.
            XjTagValue[] tagValues = RAMUtility.getTagList(type);

            img = imageDB.getRepresentativeImage(type, key);
            img.getValues(tagValues);

            RAMObject ramObj = new RAMObject(this, key, type, tagValues);

            if (query == null || (query != null && query.valid(ramObj))) {
                cb.gotOne(ramObj);
            }
        }
    }

    /**
     * A session's children are its patients, so this is getRelated at the patient level.
     */
    public DMiObject[] getChildren(DMQuery query) {
        return getRelated("patient",query);
    }

    public void getChildren(DMQuery query, DMiObjectReceiver cb) {
        getRelated("patient", query, cb);
    }

    /**
     * Counts the distinct image keys in imageDB.
     */
    public int getNumberOfComposites() {
        return imageDB.getKeys("image").size();
    }

    /**
     * Does the same work as one iteration of getRelated, but without a query filter.
     */
    public DMiObject getDMiObject(String type, String id) {
        XjTagValue tags[] = RAMUtility.getTagList(type);
        XjImage im = imageDB.getRepresentativeImage(type, id);
        im.getValues(tags);
        return (new RAMObject(this, id, type, tags));
    }

    public void close() {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Returns objects at level reqIEType that are related to ro. When ro is already at that level,
     * ro itself goes to cb without being checked against the query.
     */
    public void getRelated(RAMObject ro, String reqIEType, DMQuery query, DMiObjectReceiver cb) {
        String uid = "";
        String type;
        int roLevel, reqLevel;
        type = ro.getType();
        if (type.equalsIgnoreCase(reqIEType)) {
            cb.gotOne(ro);
            return;
        }

        // For example, a series object has level 2: asking for a patient (0) takes the ancestor
        // branch, and asking for an image (3) takes the descendant branch.
        roLevel = ieLevelMap.get(type);
        reqLevel = ieLevelMap.get(reqIEType);

        // Ancestor branch. A single object is built whose id comes from ro's own tag values. For a
        // patient, the trimmed patient ID and name are joined, so ID "123 " and name "DOE^J" give
        // "123DOE^J". String concatenation turns a null value into the text "null".
        if (reqLevel < roLevel) {
            if (reqIEType.equalsIgnoreCase("patient")) {
                String patientID = ("" + ro.getValue(new DMTag(0x0010, 0x0020))).trim();
                String patientName = ("" + ro.getValue(new DMTag(0x0010, 0x0010))).trim();
                uid = patientID + patientName;
            } else if (reqIEType.equalsIgnoreCase("study")) {
                uid = ("" + ro.getValue(new DMTag(0x0020, 0x000D))).trim();
            } else if (reqIEType.equalsIgnoreCase("series")) {
                uid = ("" + ro.getValue(new DMTag(0x0020, 0x000E))).trim();
            }

            // The ancestor reuses ro's tag set instead of the tag list for its own level.
            RAMObject obj = new RAMObject(this, uid, reqIEType, ro.getXjTags());
            if (query == null || (query != null && query.valid(obj))) {
                cb.gotOne(obj);
            }
        } else {

            XjImage im;
            // Descendant branch. A fresh tag list is built for each child, so each RAMObject
            // holds its own tag values.
            Set<String> children = imageDB.getChildRecords(type, ro.getID(), reqIEType);
            // Each child is checked against the query on its own, so an empty child set or a query
            // that rejects every child means cb is never called.
            for (String id : children) {
                XjTagValue[] tags = RAMUtility.getTagList(reqIEType);
                im = imageDB.getRepresentativeImage(reqIEType, id);
                im.getValues(tags);
                RAMObject ramo = new RAMObject(this, id, reqIEType, tags);

                if (query == null || (query != null && query.valid(ramo))) {
                    cb.gotOne(ramo);
                }
            }
        }
    }

    public void ClearCache() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void addDMEventListener(int eventType, int eventMask, DMEventListener listener) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void removeDMEventListener(DMEventListener listener) {
        throw new UnsupportedOperationException("Not supported");
    }

    public DMiJob asynSend(String command) {
        throw new UnsupportedOperationException("Not supported");
    }

    public DMiComposite getComposite(String name) {
        throw new UnsupportedOperationException("Not supported");
    }

    public DMiComposite[] getComposites() {
        throw new UnsupportedOperationException("Not supported");
    }

    public DMiJob[] getJobs() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void install(InputStream stream) throws IOException {
        throw new UnsupportedOperationException("Not supported");
    }

    public void installFiles(File[] files, boolean overwrite) throws FileNotFoundException, IOException {
        throw new UnsupportedOperationException("Not supported");
    }

    public void save(DMiObject object, Hashtable prop) {
        throw new UnsupportedOperationException("Not supported");
    }

    public String[] send(String command) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void save(DMiObject[] o, Hashtable prop) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void save(DMiComposite o, Hashtable prop) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Delegates straight to imageDB for the images at the given level and id.
     */
    protected DMiImage[] getImages(String ieType, String id, DMTag tags[]) {
        LOGGER.info("RAMSession.getImages()");
        return (imageDB.getImagesList(ieType, id));
    }
}
