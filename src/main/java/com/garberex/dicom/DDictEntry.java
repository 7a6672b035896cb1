package com.garberex.dicom;

/**
 * One entry of the data dictionary.
 */
public class DDictEntry {

    private final int dname;
    private final int group;
    private final int element;
    private final int type;
    private final boolean repeatingGroup;
    private final String description;
    private final String privateCreatorID;

    /**
     * Entries are created only inside this package. All fields are final, so an entry never
     * changes after construction.
     */
    DDictEntry(int dname, int group, int element, int type, boolean repeatingGroup, String description,
            String privateCreatorID) {
        this.dname = dname;
        this.group = group;
        this.element = element;
        this.type = type;
        this.repeatingGroup = repeatingGroup;
        this.description = description;
        this.privateCreatorID = privateCreatorID;
    }

    int getDName() {
        return dname;
    }

    public int getGroup() {
        return group;
    }

    public int getElement() {
        return element;
    }

    int getType() {
        return type;
    }

    /** true for the curve and overlay entries that stand for all groups 50xx or 60xx */
    boolean isRepeatingGroup() {
        return repeatingGroup;
    }

    public String getDescription() {
        return description;
    }

    /** the private creator that reserves the block of a private entry, null for public tags */
    public String getPrivateCreatorID() {
        return privateCreatorID;
    }
}
