/*
 * Helpers for the VOI function: reading an image's DICOM VOI LUT Function attribute (0028,1056),
 * and building a sigmoid table on first use. Only SIGMOID maps to the sigmoid type; every other
 * value, including a missing attribute, yields LINEAR.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;

public class VoiUtils {
	private static int[] sigmoidTable_16bit = null;
	
	public static VoiType getVoiFunctionType(final XpDicomObject img) {
        XpDicomElement voiLutFunction = new XpDicomElement(0x0028, 0x1056);
        // The value is cleared first, so an element the image lacks is seen as null.
        voiLutFunction.value=null;
        img.getValue(voiLutFunction);
        if (null != voiLutFunction.value) {
        	if ("SIGMOID".equals(voiLutFunction.value)) {
        		return VoiType.VOI_SIGMOID;
        	} else if ("LINEAR".equals(voiLutFunction.value)) {
        		return VoiType.VOI_LINEAR;
        	}
        }
        return VoiType.VOI_LINEAR;
	}
	
	private static int[] computeSigmoidTable(int numBits) {
		int tableLength = 1 << numBits;
		int half = tableLength >> 1;
		int[] sigmoidTable = new int[tableLength];
        for (int i=0; i < tableLength; i++) {
            // Computes N/(1+exp(-4(i-N/2)/N)) for N = 2^numBits entries. For 16 bits, entry 32768
            // is 32768, entry 0 is about 7800 and the last entry is about 57700.
            sigmoidTable[i] = (int) (tableLength / (1 + Math.exp((-4d * (i - half) / (tableLength)))));
        }
        return sigmoidTable;
	}
	
	public static int[] getSigmoidTable() {
		// The table is built on the first call, and the same array is returned on later calls.
		if (sigmoidTable_16bit == null) {
			sigmoidTable_16bit = computeSigmoidTable(16);
		}
		return sigmoidTable_16bit;
	}
	
}
