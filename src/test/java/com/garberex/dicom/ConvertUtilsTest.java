package com.garberex.dicom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilsTest {

    @Test
    public void binaryValueReadsAsHexText() {
        // OB values are held as ByteArray, as DicomObject stores them
        ByteArray value = new ByteArray(new byte[][] { { 0x00, 0x01 } });
        assertEquals("00\\01", ConvertUtils.objectToString(value, DDict.tOB, null, true));
    }
}
