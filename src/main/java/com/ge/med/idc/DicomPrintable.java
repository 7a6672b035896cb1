package com.ge.med.idc;

import java.awt.print.Printable;

/**
 * A view that prints as a DICOM film image.
 */
public interface DicomPrintable extends Printable {
}
