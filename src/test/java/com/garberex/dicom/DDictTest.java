package com.garberex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The dictionary's numbers are the ones the code uses as literals (get(147) is the Patient's
 * Name, get(1184) the pixel data), and the type codes are those of the VR switches.
 */
public class DDictTest {

    @Test
    public void dnamesMatchTheNumbersUsedInTheCode() {
        assertEquals(31, DDict.lookupDDict(0x0002, 0x0010));
        assertEquals(62, DDict.lookupDDict(0x0008, 0x0016));
        assertEquals(147, DDict.lookupDDict(0x0010, 0x0010));
        assertEquals(466, DDict.lookupDDict(0x0028, 0x0010));
        assertEquals(1184, DDict.lookupDDict(0x7fe0, 0x0010));
        // getGroup and getElement are the inverse of lookupDDict.
        assertEquals(147, DDict.lookupDDict(DDict.getGroup(147), DDict.getElement(147)));
        assertEquals(0x0054, DDict.getGroup(665));
        assertEquals(0x0400, DDict.getElement(665));
    }

    @Test
    public void unknownTagsAndRepeatingGroups() {
        // A tag not in the dictionary maps to Integer.MAX_VALUE. That number has no entry and is
        // described as "Unknown".
        assertEquals(Integer.MAX_VALUE, DDict.lookupDDict(0x0009, 0x1001));
        assertNull(DDict.getEntry(Integer.MAX_VALUE));
        assertEquals("Unknown", DDict.getDescription(Integer.MAX_VALUE));
        // overlay data of group 6002 is the 60xx entry
        assertEquals(DDict.lookupDDict(0x6000, 0x3000), DDict.lookupDDict(0x6002, 0x3000));
        // Only even groups repeat as 60xx, so the odd group 6001 matches nothing.
        assertEquals(Integer.MAX_VALUE, DDict.lookupDDict(0x6001, 0x3000));
    }

    @Test
    public void typeCodes() throws DicomException {
        assertEquals(14, DDict.getTypeCode(0x0010, 0x0010)); // PN
        assertEquals(22, DDict.getTypeCode(0x7fe0, 0x0010)); // OB or OW
        // Group length (element 0000) and private creator (element 0010 of an odd group) take
        // their codes from the shape of the tag, not from an entry.
        assertEquals(1, DDict.getTypeCode(0x0011, 0x0000)); // group length
        assertEquals(6, DDict.getTypeCode(0x0011, 0x0010)); // private creator
        assertEquals(8, DDict.getTypeCode("OB"));
        assertEquals(29, DDict.getTypeCode("OF"));
        // Only the first two letters are compared, since the name can hold more than the VR.
        assertEquals("US", DDict.getTypeName(21).substring(0, 2));
        assertEquals(8, DDict.getTypeFixed(20)); // FD
        assertEquals("Patient Name", DDict.getDescription(147));
    }
}
