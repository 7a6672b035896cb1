package com.garberex.dicom;

import java.util.Vector;

/**
 * A collection of functional routines that are usefull throughout the dicom
 * libraries, yet do not really fit into the structure of the other classes.
 * <p>
 * These routines are all static.
 */

class DicomUtils {

    /**
     * Swap all bytes in a byteArray
     */
    static void swapBytes(ByteArray byteArray) {
        // Each array is swapped on its own, so each one must have an even length.
        for (int i = 0; i < byteArray.arrays(); i++) {
            swapBytes(byteArray.getArray(i));
        }
    }

    /**
     * Swap all bytes in an array
     */
    static void swapBytes(byte[] b) {
        // Swaps adjacent pairs in place: {1,2,3,4} becomes {2,1,4,3}. With an odd length the last
        // index throws ArrayIndexOutOfBoundsException after the earlier pairs were swapped.
        for (int i = 0; i < b.length; i += 2) {
            byte t = b[i];
            b[i] = b[i+1];
            b[i+1] = t;
        }
    }

    /**
     * @param v
     *            is a Vector of Integer to be sorted. Sorting algorithm is
     *            BubbleSort
     * @return v
     */
    public static Vector bubbleSort(Vector v) {
        // Sorts ascending in place and returns the same Vector. Every element must be an Integer.
        int len = v.size();
        for (int j = 0; j < len; j++) {
            boolean sorted = true;
            for (int i = 0; i < len - 1; i++) {
                if (((Integer) v.elementAt(i)).intValue() > ((Integer) v
                        .elementAt(i + 1)).intValue()) {
                    Integer temp = (Integer) v.elementAt(i + 1);
                    v.setElementAt(v.elementAt(i), i + 1);
                    v.setElementAt(temp, i);
                    sorted &= false;
                }
            }
            // A pass without swaps means the Vector is sorted; setting j to len ends the outer
            // loop.
            if (sorted)
                j = len;
        }
        return v;
    }
}
