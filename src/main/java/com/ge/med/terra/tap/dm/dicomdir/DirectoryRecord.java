package com.ge.med.terra.tap.dm.dicomdir;

import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides access to internal DICOMDIR directory records
 *
 */
public class DirectoryRecord {
    private long myOffset = -1;
    private ByteBuffer mb;

    private String dirMountPath; // mount path used to resolve referenced files
    private DirectoryRecord parentDR = null;
    public Set<tagValue> tvs; // tag values kept sorted by the tagValue ordering
    private String id;
    private String level;
    private String type;
    private long nextSibling = -1;
    private long firstChild = -1;

    private int index = 0;

    private boolean hasComposite = false;

    // only valid for records referencing a composite file; resolved lazily
    // by getRepCompositePath()
    private String repCompPath = null; // only for Composite level

    DirectoryRecord(final long offset, final ByteBuffer buffer, final String mountPath) {
        myOffset = offset;
        this.mb = buffer;
        dirMountPath = mountPath;
    }

    DirectoryRecord(final long offset, final ByteBuffer buffer, final String mountPath,
            final Set<DicomdirTagValue> tags, final DirectoryRecord parent) {
        this(offset, buffer, mountPath);
        parentDR = parent;
        // Tags comparing equal under tagValue ordering are kept only once.
        tvs = new TreeSet<tagValue>(); // order by implementation of tagValue compareTo
        int grp;
        int elm;
        for (DicomdirTagValue dtv : tags) {
            grp = dtv.group;
            elm = dtv.element;
            // (0004,1430) is the record type; the level comes from it, or for an unknown type from
            // the parent's first child level, so parent must then be non-null.
            if (grp == 0x0004 && elm == 0x1430) {
                // assigned here, those are required data to be passed on
                // to directory record itself
                type = (String) dtv.value;
                level = DirectoryRecordType.getLevel(type);
                if (null == level) {
                    // look in parent level to determine the next possible child level records
                    level = DirectoryEntityLevel.getChildLevels(parent.level).get(0);
                }
            } else if (grp == 0x0004 && elm == 0x1400) {
                nextSibling = ((Long) dtv.value).longValue();
            } else if (grp == 0x0004 && elm == 0x1420) {
                firstChild = ((Long) dtv.value).longValue();
            }
            tvs.add(dtv);
        }
        // Needs the type tag to have been present, since makeDirectoryRecordID dereferences type.
        id = makeDirectoryRecordID(type, tvs);
    }

    /**
     * @return this Directory Record's ID
     */
    public String getId() {
        return id;
    }

    /**
     * @return offset of this Directory Record in DICOMDIR mapped file
     */
    public long getOffset() {
        return myOffset;
    }

    /**
     * returns the tag values inside this DR in a set.
     */
    public Set<tagValue> getTags() {
        return tvs;
    }

    /**
     * returns the level at which this DR belongs to.
     */
    public String getLevel() {
        return level;
    }

    /**
     * returns type of this Directory Record
     */
    public String getType() {
        return type;
    }

    /**
     * returns index of this directory record
     */
    public int getIndex() {
        return index;
    }

    public long getParentOffset() {
        // Throws NullPointerException for records without a parent.
        return parentDR.myOffset;
    }

    public long getFirstChildOffset() {
        return firstChild;
    }

    public long getNextSiblingOffset() {
        return nextSibling;
    }

    public DirectoryRecord getParentDR() {
        return parentDR;
    }

    public boolean hasFilePathTag() {
        if (!hasComposite && null != tvs) {
            for (tagValue tv : tvs) {
                if (tv.group == (short) 0x0004 && tv.element == (short) 0x1500) {
                    hasComposite = true;
                    break;
                }
            }
        }
        return hasComposite;
    }

    /**
     * @return absolute path to reference composite ID file on mounted filesystem
     */
    public String getRefFileIDPath() {
        return getRepCompositePath();
    }

    public String getRepCompositePath() {

        // all it does is to traverse this directory records
        // all the values and get the correct composite file path

        if (repCompPath != null) {
            return repCompPath;
        }

        if (null != tvs) {
            for (tagValue tv : tvs) {
                if (tv.group == (short) 0x0004 && tv.element == (short) 0x1500) {
                    // Referenced File ID tag
                    hasComposite = true;
                    // make absolute path of this composite reference path here
                    String fileName = (String) tv.value;
                    if(System.getProperty("os.name").startsWith("Windows")) {
                        fileName = fileName.replace('/', File.separatorChar);
                    } else {
                    	fileName = fileName.replace('\\', File.separatorChar);
                    }
                    // now get the absolute DICOMDIR Composite FILE ID path
                    String path = dirMountPath + File.separator + fileName;
                    // Canonical paths resolve ".." segments, so a Referenced File ID escaping the
                    // mount directory is rejected rather than cached.
                    if (!isInsideMountPath(path)) {
                        throw new IllegalStateException("Referenced File ID points outside the mount path: "
                                + fileName);
                    }
                    repCompPath = path;
                    return repCompPath;
                }
            }
        }
        // if reached here means this is not a directory record with composite file, return null
        return null;
    }

    private boolean isInsideMountPath(final String path) {
        try {
            String base = new File(dirMountPath + File.separator).getCanonicalPath();
            // The trailing separator stops a sibling such as "/mnt/cd2" matching base "/mnt/cd".
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isOffsetMatch(final DirectoryRecord other) {
        if (this.myOffset == other.myOffset) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {

        String str = "[offset=" + myOffset + ", id=" + id + ", level=" + level + ", type=" + type + ", index=" + index
                + ", nextSibling=" + nextSibling + ", firstChild=" + firstChild + "]";
        return str;
    }

    protected void setId(String id) {
        this.id = id;
    }

    protected void setTags(Set<tagValue> tvs) {
        this.tvs = tvs;
    }

    protected void setType(String type) {
        this.type = type;
    }

    protected void setLevel(String level) {
        this.level = level;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    protected void setRepCompositePath(String repCompPath) {
        this.repCompPath = repCompPath;
    }

    protected void setParentDR(DirectoryRecord parentDR) {
        this.parentDR = parentDR;
    }

    protected void setNextSiblingOffset(long nextSibling) {
        this.nextSibling = nextSibling;
    }

    protected void setFirstChildOffset(long firstChild) {
        this.firstChild = firstChild;
    }

    protected void writeNextSiblingOffsetToDICOMDIR(long siblingOffset) {
        nextSibling = siblingOffset;
        int curPos = mb.position();
        // 0x10 is the 8-byte item header plus the 8-byte header of (0004,1400), assuming explicit
        // VR little endian; the buffer position is restored so other readers are unaffected.
        mb.position((int) myOffset + 0x10);
        mb.putInt((int) siblingOffset);
        mb.position(curPos);
    }

    protected void writeChildOffsetToDICOMDIR(long firstChildOffset) {
        firstChild = firstChildOffset;
        int curPos = mb.position();
        // 0x26 follows the 4-byte sibling offset and the 10-byte (0004,1410) element at 0x14;
        // offsets must fit in an int.
        mb.position((int) myOffset + 0x26);
        mb.putInt((int) firstChildOffset);
        mb.position(curPos);
    }

    public static String makeDirectoryRecordID(final String type, final Set<tagValue> tvs) {
        if (type.equalsIgnoreCase("PATIENT")) {
            String namePat = null;
            String idPat = null;
            String dobPat = null;

            for (tagValue tag : tvs) {
                if (tag.group == 0x0010 && tag.element == 0x0010) {
                    namePat = (String) tag.value;
                } else if (tag.group == 0x0010 && tag.element == 0x0020) {
                    idPat = (String) tag.value;
                } else if (tag.group == 0x0010 && tag.element == 0x0030) {
                    dobPat = (String) tag.value;
                }
            }
            // Missing parts appear as the text "null"; name "A", ID "12" and birth date "19700101"
            // give "A1219700101".
            return namePat + idPat + dobPat;

        } else if (type.equalsIgnoreCase("STUDY")) {
            for (tagValue tag : tvs) {
                if (tag.group == 0x0020 && tag.element == 0x000D) {
                    return (String) tag.value;
                }
            }
        } else if (type.equalsIgnoreCase("SERIES")) {
            for (tagValue tag : tvs) {
                if (tag.group == 0x0020 && tag.element == 0x000E) {
                    return (String) tag.value;
                }
            }
        } else { // IMAGE level
            for (tagValue tag : tvs) {
                if ((tag.group == 0x0004 && tag.element == 0x1511) || (tag.group == 0x0008 && tag.element == 0x0018)) {
                    return (String) tag.value;
                }
            }
        }
        return null;
    }

    protected void clear() {
        myOffset = -1;
        mb = null;
        dirMountPath = null;
        parentDR = null;
        // Clearing empties the same set earlier handed out by getTags.
        tvs.clear();
        tvs = null;
        id = null;
        level = null;
        type = null;
        nextSibling = -1;
        firstChild = -1;
        index = 0;
    }

}
