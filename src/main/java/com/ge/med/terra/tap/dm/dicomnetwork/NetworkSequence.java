/*
 * Refers to one sequence tag inside a parent DicomObject instead of copying its items. Each call
 * fetches the item from the parent by zero-based index, so later changes to the parent are
 * visible. getItem wraps an item as a NetworkSeqItem, and getValue reads one tag from an item
 * through NetworkObject.getValueFromDicomObject.
 */
package com.ge.med.terra.tap.dm.dicomnetwork;

import com.garberex.dicom.DicomObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.dm.peer.DMiSequence;

/**
 * Represents a DICOM sequence attribute held in a DicomObject.
 */
public class NetworkSequence implements DMiSequence {

	private DicomObject seq;
	private DMTag tag;

    public NetworkSequence(DicomObject dcmObj, int group, int element) {
    	this.seq = dcmObj;
    	this.tag = new DMTag(group, element);
    }

    /**
     * itemNumber is zero-based, as in getItem, and t is looked up inside that item.
     */
    public Object getValue(int itemNumber, DMTag t) {
        // The cast expects a DicomObject at that index. A null item makes the shared reader return
        // null.
        DicomObject itm = (DicomObject)this.seq.get_ge(this.tag.getGroup(), this.tag.getElement(), itemNumber);
        return NetworkObject.getValueFromDicomObject(itm, t);
    }

	public int getNumberOfItems() {
        // The item count is the size of the sequence attribute, for example 3 for the tree built
        // in main.
        return this.seq.getSize_ge(this.tag.getGroup(), this.tag.getElement());
	}

    public DMiSeqItem getItem(int n) {
        DicomObject itm = (DicomObject)this.seq.get_ge(this.tag.getGroup(), this.tag.getElement(), n);
        return new NetworkSeqItem(itm);
    }

    /**
     * Self-test: builds a sequence of three items, where the third holds a nested sequence of the
     * first two. It then prints element counts and walks each item's tags and values.
     */
    public static void main(String[] args){
        DicomObject seq = new DicomObject();

        DicomObject itm1 = new DicomObject();
        DicomObject itm2 = new DicomObject();
        DicomObject itm3 = new DicomObject();

        try{
            itm1.set_ge(0x08, 0x1150, "DetachedStudyManagementSOPClass");
            itm1.set_ge(0x08, 0x1155, "1.113654.3.13.1079");

            itm2.set_ge(0x08, 0x1150, "DetachedStudyManagementSOPClass");
            itm2.set_ge(0x08, 0x1155, "1.113654.3.13.1081");

            // add itm1 and itm2 to itm3
            itm3.set_ge(0x08, 0x1110, itm1, 0);
            itm3.set_ge(0x08, 0x1110, itm2, 1);

            // add itm1, itm2 and itm3 to seq
            seq.set_ge(0x08, 0x1110, itm1, 0);
            seq.set_ge(0x08, 0x1110, itm2, 1);
            seq.set_ge(0x08, 0x1110, itm3, 2);


            // print element counts
            System.out.println("itm1 # of elems" + itm1.numberOfElements());
            System.out.println("itm2 # of elems" + itm2.numberOfElements());
            System.out.println("itm3 # of elems" + itm3.numberOfElements());
            // 8 and 4368 are the decimal forms of 0x08 and 0x1110, so these lines read the size of
            // the same sequence tag.
            System.out.println("itm3 # of elems" + itm3.getSize_ge(8,4368));
            System.out.println(" seq # of elems" + seq.getSize_ge(8,4368));


            seq.dumpVRs(System.out);
            NetworkSequence nseq = new NetworkSequence(seq, 0x08, 0x1110);
            int numOfItems = nseq.getNumberOfItems();
            System.out.println("# of items= " + numOfItems);
            for(int i=0; i<numOfItems; i++) {
                System.out.println("item#" + (i+1));
                NetworkSeqItem nit = (NetworkSeqItem)nseq.getItem(i);
                int numTags = nit.getNumberOfTags();
                DMTag[] tags = nit.getTags();
                // For the third item, its nested tag's value comes back as a NetworkSequence and
                // is printed through its toString.
                for(int j=0; j<numTags; j++) {
                    System.out.println("\t" + "(0x" + Integer.toHexString(tags[j].getGroup()) + ","
                            + "0x" + Integer.toHexString(tags[j].getElement()) + ")= "
                            + nit.getValue(tags[j])
                            );
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
