/*
 * Presents one record of a DICOMDIR as a data-model object, identified by its entity level and the
 * record's byte offset. Tag lookups search the record's own tag set first and otherwise fall back
 * to a representative composite, which is built lazily from the record's composite path or from
 * its first composite descendant, and is seeded with the record's tags. Moving between levels
 * creates new objects for child or ancestor records and passes each one that satisfies the query
 * to a receiver, which can stop the walk. Deleting a record relinks sibling or child offsets in
 * the directory before removing physical files, and can cascade up to a parent that is left empty.
 */
package com.ge.med.terra.tap.dm.dicomdir;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.sessionFile.fileImageManager;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DicomdirObject implements DMiObject, DMTagValueInterface {

    private String level;
    /**
     * Byte offset of the record in the DICOMDIR, which also serves as the object's ID; the
     * constructor always overwrites the -1 default.
     */
    private long offset = -1;
    private Set<tagValue> tags;
    /**
     * Cached representative composite; set either by getComposites (its first accepted match) or
     * by getRepComposite.
     */
    private DicomdirComposite repComposite = null;
    private Dicomdir dicomdir = null;
    /**
     * Starts as this object's own record but may be replaced by its first composite descendant
     * inside getRepComposite.
     */
    private DirectoryRecord thisDR;

    public DicomdirObject(String deLevel, Dicomdir _dicomdir, long _offset, Set<tagValue> _tags) {

        if (deLevel == null) {
            throw new DMException("Directory Entity Level cannot be null.");
        }

        // Normalising the level lets level comparisons and index lookups work for any case or
        // padding; for example " study" becomes "STUDY".
        this.level = deLevel.trim().toUpperCase(Locale.ENGLISH);
        this.dicomdir = _dicomdir;
        this.offset = _offset;
        this.tags = _tags;
        // The record is resolved eagerly, so a null _dicomdir fails here with a
        // NullPointerException.
        this.thisDR = this.dicomdir.getDirectoryRecord(level, offset);
    }

    public String getID() {
        // The ID is the offset in decimal, so offset 1234 gives "1234".
        return Long.toString(offset);
    }

    public String getType() {
        return level;
    }

    public Object getValue(DMTag t) {
        // Linear scan in which the first tag with a matching group and element wins; a null or
        // empty set goes straight to the composite fallback.
        if (tags != null && tags.size() > 0) {
            Iterator<tagValue> itr = tags.iterator();
            while (itr.hasNext()) {
                tagValue tv = itr.next();
                if (tv.group == t.getGroup()
                        && tv.element == t.getElement()) {

                    return tv.value;
                }
            }
        }

        return getRepComposite().getValue(t);
    }

    public void getValues(DMElement[] elements) {
        getRepComposite().getValues(elements);
    }

    public void setValues(DMElement[] elements) {
        // The read-only check runs first, so read-only media report that reason; writable media
        // still get UnsupportedOperationException.
        if (dicomdir.isReadOnly()) {
            throw new RuntimeException("Can't update: READ-ONLY Media");
        }
        throw new UnsupportedOperationException("Method setValues() is unsupported.");

    }

    public DMiComposite[] getComposites(DMQuery q) {
        // A fresh lookup is used instead of thisDR, so the search always starts from this object's
        // own record even after getRepComposite has replaced thisDR.
        DirectoryRecord thisDR = this.dicomdir.getDirectoryRecord(level, offset);
        DirectoryRecord[] drs = this.dicomdir.getAllCompositeDirectoryRecords(thisDR);

        List<DicomdirComposite> compList = new ArrayList<DicomdirComposite>(drs.length);

        for (int i = 0; i < drs.length; i++) {

            // A temporary object wraps each composite record so the query can be tested against
            // that record's tags.
            DicomdirObject obj = new DicomdirObject(drs[i].getLevel(), dicomdir, drs[i].getOffset(), drs[i].getTags());

            if (q == null || q.valid(obj)) {
                compList.add(new DicomdirComposite(drs[i].getType(), new File(drs[i].getRepCompositePath()), this.dicomdir));
            }
        }

        // The first accepted composite becomes the representative; an empty result leaves any
        // earlier representative in place.
        if (compList.size() > 0) {
            this.repComposite = compList.get(0);
        }

        return compList.toArray(new DMiComposite[compList.size()]);
    }

    public int getNumberOfComposites(DMQuery q) {
        // Counting builds the full composite array and, as a side effect, can replace
        // repComposite.
        return getComposites(q).length;
    }

    public DicomdirComposite getRepComposite() {
        // The cached composite is reused only while its file still exists on disk; otherwise it is
        // rebuilt.
        if (null != this.repComposite) {
            File fl = new File(this.repComposite.getFilePath());
            if (fl.exists()) {
                return this.repComposite;
            }
        }

        String compositePath = this.thisDR.getRepCompositePath();

        if (null != compositePath) {

            this.repComposite = new DicomdirComposite(new File(compositePath), this.dicomdir);

        } else {
            // A record without its own composite path takes its first composite descendant at
            // index 0, so at least one descendant must exist.
            this.thisDR = this.dicomdir.getAllCompositeDirectoryRecords(this.thisDR)[0];
            this.repComposite = new DicomdirComposite(new File(this.thisDR.getRepCompositePath()), this.dicomdir);
        }

        // Tags come from thisDR, which may now be the descendant record. They are copied into the
        // composite's elemCache keyed by DMTag, so the composite holds these values.
        Set<tagValue> tvs = this.thisDR.getTags();

        for (tagValue tv : tvs) {
            // group 0x0004 holds DICOMDIR-specific elements, not composite data
            if (tv.group == 4) {
                continue;
            } else {
                this.repComposite.elemCache.put(new DMTag(tv.group, tv.element), tv);
            }
        }

        return this.repComposite;
    }

    public DMTag[] getTags() {
        // Tags appear in the set's iteration order; a null tag set fails here.
        DMTag[] dmts = new DMTag[tags.size()];
        int i = 0;

        for (tagValue tv : tags) {
            dmts[i] = new DMTag(tv.group, tv.element);
            i++;
        }

        return dmts;
    }

    public BufferedImage[] getPixelData(DMTag[] tags) {
        // Images are gathered from every composite without a filter, composite by composite, in
        // the order getComposites returns them.
        DMiComposite[] comp = getComposites(null);
        List<BufferedImage> list = new ArrayList<BufferedImage>(comp.length);
        for (int i = 0; i < comp.length; i++) {
            BufferedImage[] imgs = comp[i].getPixelData(tags);
            for (int k = 0; k < imgs.length; k++) {
                list.add(imgs[k]);
            }
        }

        return list.toArray(new BufferedImage[list.size()]);
    }

    public DMiImage[] getImages(DMTag[] tags) {
        // File image loading stays paused while images are gathered and resumes afterwards, also
        // when an exception is thrown.
        fileImageManager.getInstance().setPause(true);
        try {
            DMiComposite[] comp = getComposites(null);
            List al = new ArrayList(comp.length);
            for (int i = 0; i < comp.length; i++) {
                DMiImage[] imgs = comp[i].getImages(tags);
                for (int k = 0; k < imgs.length; k++) {
                    al.add(imgs[k]);
                }
            }

            return (DMiImage[]) al.toArray(new DMiImage[al.size()]);
        } finally {
            fileImageManager.getInstance().setPause(false);
        }
    }

    /**
     * The receiver never stops the walk, so every match is collected.
     */
    public DMiObject[] getRelated(String deLevel, DMQuery q) {
        final List<DMiObject> list = new ArrayList<DMiObject>();
        DMiObjectReceiver rcvr = new DMiObjectReceiver() {
            public boolean gotOne(DMiObject ob) {
                list.add(ob);
                return true;
            }
        };

        getRelated(deLevel, q, rcvr);
        return list.toArray(new DMiObject[list.size()]);
    }

    public void getRelated(String deLevel, DMQuery q, DMiObjectReceiver cb) {
        // Levels are compared by index; a larger index is treated as a deeper level, since that
        // branch fetches child records.
        int myLevel = DirectoryEntityLevel.getIndex(this.level);
        String queryLevelName = deLevel.trim().toUpperCase(Locale.ENGLISH);
        int queryLevel = DirectoryEntityLevel.getIndex(queryLevelName);

        // At the same level, only this object itself can be reported.
        if (myLevel == queryLevel) {
            if (q == null || q.valid(this)) {
                if (!cb.gotOne(this)) {
                    return;
                }
            }
        } else {
            if (queryLevel > myLevel) {
                DirectoryRecord dr = this.dicomdir.getDirectoryRecord(this.level, offset);
                // Descendant records at the requested level, which may be more than one level
                // below this one.
                DirectoryRecord[] drs = this.dicomdir.getChildDirectoryRecords(dr, queryLevelName);

                for (int i = 0; i < drs.length; i++) {
                    DicomdirObject obj = new DicomdirObject(queryLevelName, dicomdir, drs[i].getOffset(), drs[i].getTags());

                    if (q == null || q.valid(obj)) {
                        if (!cb.gotOne(obj)) {
                            return;
                        }
                    }
                }
            } else {
                DirectoryRecord dr = this.dicomdir.getDirectoryRecord(this.level, offset);
                // Ancestor at the requested level; when there is none, the method returns without
                // calling the receiver.
                DirectoryRecord parentDR = this.dicomdir.getParentDirectoryRecord(dr, queryLevelName);

                if (null == parentDR) {
                    return;
                }

                DicomdirObject obj = new DicomdirObject(queryLevelName, dicomdir, parentDR.getOffset(), parentDR.getTags());

                if (q == null || q.valid(obj)) {
                    if (!cb.gotOne(obj)) {
                        return;
                    }
                }
            }
        }
    }

    public int getNumberOfRelated(String deLevel, DMQuery q) {
        // Builds the full list just to count it.
        return getRelated(deLevel, q).length;
    }

    public void delete() {
        if (this.dicomdir.isReadOnly()) {
            throw new RuntimeException("Can't Delete: READ-ONLY Media");
        }

        DirectoryRecord dr = this.dicomdir.getDirectoryRecord(this.level, this.offset);
        // Deleting a patient is handed to the dicomdir as a whole.
        if ("PATIENT".equalsIgnoreCase(this.level)) {
            this.dicomdir.deletePatient(dr);
        } else {
            DirectoryRecord parentDR = getParentDirectoryRecord(dr);

            // When a sibling follows, the predecessor is pointed past this record. For a chain
            // A(100) -> B(200) -> C(300), deleting B writes 300 into A. If no predecessor exists,
            // B is the first child, so the parent's first-child offset becomes 300.
            if (dr.getNextSiblingOffset() > 0L) {
                if (parentDR != null) {
                    DirectoryRecord[] childDRs = dicomdir.getChildDirectoryRecords(parentDR);

                    for (int i = 0; i < childDRs.length; i++) {
                        if (childDRs[i].getNextSiblingOffset() == offset) {
                            childDRs[i].writeNextSiblingOffsetToDICOMDIR(dr.getNextSiblingOffset());
                            this.dicomdir.deletePhysicalFiles(dr);
                            return;
                        }

                    }

                    if (parentDR.getFirstChildOffset() == offset) {
                        parentDR.writeChildOffsetToDICOMDIR(dr.getNextSiblingOffset());
                    }

                    this.dicomdir.deletePhysicalFiles(dr);
                }
            } else if (parentDR != null) {
                DirectoryRecord[] childDRs = dicomdir.getChildDirectoryRecords(parentDR);

                for (int i = 0; i < childDRs.length; i++) {
                    if ((childDRs[i].getOffset() == offset) || (childDRs[i].getNextSiblingOffset() == offset)) {
                        childDRs[i].writeNextSiblingOffsetToDICOMDIR(0L);
                        this.dicomdir.deletePhysicalFiles(dr);
                        break;
                    }

                }

                // A parent whose only child was this record is deleted in turn, which can climb as
                // far as the patient.
                if (childDRs.length == 1) {
                    new DicomdirObject(parentDR.getLevel(), dicomdir, parentDR.getOffset(), parentDR.getTags()).delete();
                }
            }
        }
    }

    /**
     * Maps IMAGE, SERIES and STUDY to the level above; PATIENT and any other level give null.
     */
    private DirectoryRecord getParentDirectoryRecord(DirectoryRecord child) {
        if ("PATIENT".equalsIgnoreCase(child.getLevel())) {
            return null;
        }

        if ("STUDY".equalsIgnoreCase(child.getLevel())) {
            return this.dicomdir.getParentDirectoryRecord(child, "PATIENT");
        }
        if ("SERIES".equalsIgnoreCase(child.getLevel())) {
            return this.dicomdir.getParentDirectoryRecord(child, "STUDY");
        }
        if ("IMAGE".equalsIgnoreCase(child.getLevel())) {
            return this.dicomdir.getParentDirectoryRecord(child, "SERIES");
        }
        return null;
    }

    /**
     * Attach and detach do nothing for DICOMDIR objects.
     */
    public void attach() {
    }

    public void detach() {
    }

    public void setLock(int lockType) {
        // a read-only DICOMDIR object needs no lock (as fileSession)
    }

    public int getLock() {
        throw new UnsupportedOperationException("Method getLock() not yet implemented.");
    }

    public String toString() {
        // For example, "[id=1234, type=STUDY]".
        String str = "[id=" + getID() + ", type=" + getType() + "]";

        return str;
    }
}
