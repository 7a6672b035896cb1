/*
 * Represents one entity of a RAMSession, identified by id and type, whose attributes are a fixed
 * array of XjTagValue given at construction. Tag reads scan that array. Images and related objects
 * are fetched by passing this object's type and id, or the object itself, to the session. Most
 * other DMiObject operations throw UnsupportedOperationException, and attach does nothing.
 */
package com.ge.med.terra.tap.dm.ram;

import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Logger;

public class RAMObject implements DMiObject, DMTagValueInterface {

    private final static Logger LOGGER = Logger.getLogger(RAMObject.class.getName());
    protected RAMSession session;
    private String type = "";
    /**
     * The array passed in is kept as is, and getXjTags returns that same array.
     */
    private final XjTagValue[] tagValues;
    private String id = "";

    public RAMObject(RAMSession session, String id, String ieType, XjTagValue[] tagValues) {
        this.session = session;
        this.type = ieType;
        this.tagValues = tagValues;
        this.id = id;
    }

    public BufferedImage[] getPixelData(DMTag[] tags) {
        throw new UnsupportedOperationException("Not supported");
    }

    public DMiComposite[] getComposites(DMQuery query) {
        throw new UnsupportedOperationException("Not supported");
    }

    public String getID() {
        return this.id;
    }

    public DMiImage[] getImages(DMTag[] tags) {
        return session.getImages(type, id, tags);
    }

    public int getNumberOfComposites(DMQuery query) {
        throw new UnsupportedOperationException("Not supported");
    }

    public int getNumberOfRelated(String ieType, DMQuery query) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Gathers results by handing the session a receiver that adds each object to the list and
     * returns true. The list is then copied into an array in the order received.
     */
    public DMiObject[] getRelated(String ieType, DMQuery query) {
        final ArrayList<DMiObject> list = new ArrayList<DMiObject>();
        DMiObjectReceiver rcvr = new DMiObjectReceiver() {
            public boolean gotOne(DMiObject ob) {
                list.add(ob);
                return true;
            }
        };
        getRelated(ieType, query, rcvr);
        return list.toArray(new DMiObject[0]);
    }

    public void getRelated(String ieType, DMQuery query, DMiObjectReceiver rcvr) {
        session.getRelated(this, ieType, query, rcvr);
    }

    /**
     * @returns the DMTags from this object
     */
    public DMTag[] getTags() {
        DMTag[] tags = new DMTag[tagValues.length];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = new DMTag(tagValues[i].group, tagValues[i].element);
        }
        return tags;

    }
    
    public XjTagValue[] getXjTags() {
        return tagValues;
    }

    public String getType() {
        return type;
    }

    /**
     * Scans linearly and the first matching entry wins; null comes back both for an absent tag and
     * for an entry whose value is null.
     */
    public Object getValue(DMTag tag) {
        for (int i = 0; i < tagValues.length; i++) {
            if (tagValues[i].group == tag.getGroup() && tagValues[i].element == tag.getElement()) {
                return tagValues[i].value;
            }
        }
        return null;
    }

    /**
     * Overwrites each element's value, leaving null where the tag is absent; no other field of the
     * element is set here.
     */
    public void getValues(DMElement[] dmElms) {
        for (int i = 0; i < dmElms.length; i++) {
            dmElms[i].value = getValue(new DMTag(dmElms[i].group, dmElms[i].element));
        }
    }

    public void attach() {
    }

    public void delete() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void detach() {
        throw new UnsupportedOperationException("Not supported");
    }

    public int getLock() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void setLock(int lock) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void setValues(DMElement[] elements) {
        throw new UnsupportedOperationException("Not supported");
    }
}
