/*
 * Stores data elements in a two-level table, from group number to element number to VR, so finding
 * a tag takes two integer lookups. Listing with enumerateVRs first recalculates each element's
 * header and data lengths and rebuilds or drops each group's element 0 according to the
 * group-length option. It then returns a snapshot sorted by group and then by element. Groups can
 * be copied into a new DicomObject, moved out, or merged in from another object, where a group
 * already present is kept as it is.
 */
package com.garberex.dicom;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class GroupList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Outer table keyed by group number; each value is an IntHashtable from element number to VR.
     */
    private IntHashtable groups = new IntHashtable();

    void push(VR vr) {
        // A null VR is ignored, and a second VR with the same group and element replaces the
        // first.
        if (vr == null) return;
        IntHashtable ge = (IntHashtable) groups.get(vr.group);
        if (ge == null) {
            ge = new IntHashtable();
            groups.put(vr.group, ge);
        }
        ge.put(vr.element, vr);
    }

    public void clear() {
        // Inner tables are cleared as well, so an object that shares one of them through addGroup
        // also sees it emptied.
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            IntHashtable el = (IntHashtable) e.nextElement();
            el.clear();
        }
        groups.clear();
    }

    /**
     * Returns null when either the group or the element is absent.
     */
    VR getVR(int g, int e) {
        IntHashtable ge = (IntHashtable) groups.get(g);
        if (ge == null) return null;
        return (VR) ge.get(e);
    }

    VR removeVR(int g, int e) {
        IntHashtable ge = (IntHashtable) groups.get(g);
        if (ge == null) return null;
        return (VR) ge.remove(e);
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public Enumeration enumerateVRs(boolean grouplens) {
        return enumerateVRs(grouplens, 8193, true);
    }

    Enumeration enumerateVRs(boolean grouplens, int ts, boolean seq_undef) {
        // seq_undef true maps to SEQLEN_UNDEFINED and false to SEQLEN_DEFINED. Group lengths on maps
        // to GRPLEN_ALL, off to GRPLEN_NONE.
        return enumerateVRs(ts, seq_undef ? DicomWriter.SEQLEN_UNDEFINED : DicomWriter.SEQLEN_DEFINED, grouplens ? DicomWriter.GRPLEN_ALL : DicomWriter.GRPLEN_NONE);
    }

    public Enumeration enumerateVRs(int ts, int seqLengthOpt, int groupLengthOpt) {
        Vector<Integer> evec = new Vector<Integer>();
        Vector<Integer> gvec = new Vector<Integer>();
        Vector<VR> allvec = new Vector<VR>();
        // Lengths are refreshed before the keys are read because updateLengths may add or remove
        // element 0 in each group, so calling enumerateVRs changes the stored data.
        updateLengths(ts, seqLengthOpt, groupLengthOpt);
        Enumeration g = groups.keys();
        while (g.hasMoreElements())
            gvec.addElement((Integer) g.nextElement());
        // Groups, and then the elements within each group, are sorted; the result enumerates a new
        // Vector, so later pushes don't change it.
        gvec = DicomUtils.bubbleSort(gvec);
        for (int i = 0; i < gvec.size(); i++) {
            evec = new Vector<Integer>();
            int gkey = gvec.elementAt(i).intValue();
            IntHashtable elements = (IntHashtable) groups.get(gkey);
            Enumeration e = elements.keys();
            while (e.hasMoreElements())
                evec.addElement((Integer) e.nextElement());
            evec = DicomUtils.bubbleSort(evec);
            for (int j = 0; j < evec.size(); j++) {
                VR vr = (VR) elements.get(evec.elementAt(j));
                allvec.addElement(vr);
            }
        }
        return allvec.elements();
    }

    private void updateLengths(int ts, int seqLengthOpt, int groupLengthOpt) {
        Enumeration g = groups.keys();
        while (g.hasMoreElements()) {
            Integer gnr = (Integer) g.nextElement();
            Enumeration e = ((IntHashtable) groups.get(gnr)).elements();
            int transyn;
            // Group 2 is always sized with code 8194, whatever ts the caller passed.
            if (gnr.intValue() == 2) transyn = 8194;
            else transyn = ts;
            while (e.hasMoreElements()) {
                VR vr = (VR) e.nextElement();
                // Element 0 is skipped here and in the sum below, so an old group length never
                // counts towards the new one.
                if (vr.element == 0) continue;
                vr.dataLen = LengthUtils.calculateDataLength(vr, vr.dcm_type, transyn, seqLengthOpt, groupLengthOpt);
                vr.headerLen = LengthUtils.calculateHeaderLength(vr.dcm_type, transyn);
            }
        }
        Enumeration groupEnum = groups.keys();
        while (groupEnum.hasMoreElements()) {
            int gkey = ((Integer) groupEnum.nextElement()).intValue();
            IntHashtable elements = (IntHashtable) groups.get(gkey);
            VR glVR = (VR) elements.get(0);
            // GRPLEN_NONE deletes each group's element 0 from the stored data, not only from the
            // listing. GRPLEN_ALL always rebuilds it, and GRPLEN_KEEP rebuilds it only where one
            // already exists.
            if (groupLengthOpt == DicomWriter.GRPLEN_NONE) {
                elements.remove(0);
            } else if (groupLengthOpt == DicomWriter.GRPLEN_ALL || groupLengthOpt == DicomWriter.GRPLEN_KEEP && glVR != null) {
                // Calculate value and put VR in this group
                int glen = 0;
                // The sum runs after the first pass so it uses fresh lengths: elements with header
                // 8 and data 10, and with header 8 and data 4, give a group length of 30.
                Enumeration e = elements.elements();
                while (e.hasMoreElements()) {
                    VR vr = (VR) e.nextElement();
                    if (vr.element == 0) continue;
                    glen += vr.headerLen + vr.dataLen;
                }
                // The new element 0 replaces any old one and holds the total as a Long of type
                // tUL.
                elements.put(0, new VR((DicomObject) this, gkey, 0, DDict.tUL, new Long(glen), 4));
            }
        }
    }

    public DicomObject copyGroup(int groupnr) {
        // The new object receives each VR of the group, while the group stays in this list.
        DicomObject dcmObj = new DicomObject();
        IntHashtable ght = (IntHashtable) groups.get(groupnr);
        Enumeration e = ght.keys();
        VR vr;
        while (e.hasMoreElements()) {
            vr = (VR) ght.get((Integer) e.nextElement());
            dcmObj.push(vr);
        }
        return dcmObj;
    }

    public DicomObject removeGroup(int groupnr) {
        DicomObject dcmObj = new DicomObject();
        // Returns null when the group is absent; otherwise the group's VRs go into the new object
        // and the group is dropped from this list.
        if (groups == null) return null;
        IntHashtable ght = (IntHashtable) groups.get(groupnr);
        if (ght == null) return null;
        Enumeration e = ght.keys();
        VR vr;
        while (e.hasMoreElements()) {
            vr = (VR) ght.get((Integer) e.nextElement());
            dcmObj.push(vr);
        }
        groups.remove(groupnr);
        System.gc();
        return dcmObj;
    }

    public boolean containsGroup(int groupnr) {
        return groups.containsKey(groupnr);
    }

    void addGroup(DicomObject o) {
        // Only the first group key of o is read, so a one-group object such as copyGroup returns
        // is expected; a group already present here is left unchanged rather than merged, and an
        // absent one is stored as o's own inner table.
        Enumeration e = ((GroupList) o).groups.keys();
        int g = ((Integer) e.nextElement()).intValue();
        if (!containsGroup(g)) groups.put(g, ((GroupList) o).groups.get(g));
    }

    public void addGroups(DicomObject o) {
        Enumeration e = ((GroupList) o).groups.keys();
        while (e.hasMoreElements()) {
            int g = ((Integer) e.nextElement()).intValue();
            // Each group is passed through copyGroup so that addGroup is handed a one-group
            // object.
            addGroup(o.copyGroup(g));
        }
    }

    public int numberOfGroups() {
        return groups.size();
    }

    public int numberOfElements() {
        // Counts across all groups, including any element 0 group-length entries.
        int len = 0;
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            IntHashtable g = (IntHashtable) e.nextElement();
            len += g.size();
        }
        return len;
    }

}
