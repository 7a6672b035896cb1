/*
 * Checks the DICOM reader provider alongside ImageIO. A PNG made in memory must still read through
 * ImageIO. canDecodeInput must answer false for that PNG and for a two-byte stream, and true for
 * the sample DICOM file. Reading that file through ImageIO must end in an IllegalArgumentException
 * naming the unavailable toolkit.
 */
package com.garberex.dicom.iioplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/**
 * The registered DICOM reader recognises DICOM streams, leaves other formats to their readers,
 * and its reading stops at the licence check.
 */
public class DicomImageReaderSpiTest {

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
        // One pixel of the 5 by 4 image gets a known colour so the read-back has something to
        // compare; the other pixels stay black.
        image.setRGB(2, 1, 0x123456);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void otherFormatsStillRead() throws IOException {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(png()));
        assertNotNull(read);
        // The mask drops the top eight bits that getRGB fills with alpha.
        assertEquals(0x123456, read.getRGB(2, 1) & 0xffffff);
    }

    @Test
    public void canDecodeInputTellsDicomFromOtherInput() throws IOException {
        DicomImageReaderSpi spi = new DicomImageReaderSpi();
        try (ImageInputStream png = ImageIO.createImageInputStream(new ByteArrayInputStream(png()))) {
            assertFalse(spi.canDecodeInput(png));
            // Probing must leave the stream at position 0, so the next provider can look at the
            // same bytes from the start.
            assertEquals(0, png.getStreamPosition());
        }
        try (ImageInputStream tiny = ImageIO.createImageInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }))) {
            // A stream of only two bytes must get false, not an exception.
            assertFalse(spi.canDecodeInput(tiny));
        }
        try (ImageInputStream dcm = ImageIO.createImageInputStream(new ByteArrayInputStream(dicomFile()))) {
            assertTrue(spi.canDecodeInput(dcm));
        }
    }

    @Test
    public void readingDicomStopsAtTheLicenceCheck() throws IOException {
        try {
            ImageIO.read(new ByteArrayInputStream(dicomFile()));
            fail("DICOM read without licence");
        } catch (IllegalArgumentException expected) {
            // Any other exception type, or a message without this text, fails the test.
            assertTrue(expected.getMessage(), expected.getMessage().contains("DICOM toolkit unavailable"));
        }
    }

    private static byte[] dicomFile() throws IOException {
        // A missing resource gives a null stream, and readAllBytes then throws
        // NullPointerException.
        try (InputStream in = DicomImageReaderSpiTest.class.getResourceAsStream("/com/garberex/dicom/codec/gray8.dcm")) {
            return in.readAllBytes();
        }
    }
}
