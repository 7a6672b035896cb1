/*
 * Wraps one sequence item as a DicomObject. It reads values through
 * NetworkObject.getValueFromDicomObject, lists the item's tags, and reports no type.
 */
package com.ge.med.terra.tap.dm.dicomnetwork;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TagValue;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSeqItem;

import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkSeqItem implements DMiSeqItem {

	private DicomObject item;
	
    public NetworkSeqItem(DicomObject dcmObj) {
    	this.item = dcmObj;
    }

    public Object getValue(DMTag tag) {
    	return NetworkObject.getValueFromDicomObject(this.item, tag);
    }

    /**
     * NetworkSequence.main indexes the getTags array with this count, so it relies on the two
     * agreeing.
     */
    public int getNumberOfTags() {
    	return this.item.numberOfElements();
    }

    public DMTag[] getTags() {
    	Enumeration en = this.item.enumerateVRs(false);
    	ArrayList list = new ArrayList(10);
    	while (en.hasMoreElements()){
    		TagValue tv = (TagValue)en.nextElement();
    		list.add(new DMTag(tv.getGroup(), tv.getElement()));
    	}
    	return (DMTag[])list.toArray(new DMTag[list.size()]);
    }

	public String getType() {
		return null;
	}
}
