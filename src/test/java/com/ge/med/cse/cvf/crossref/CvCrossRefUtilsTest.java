package com.ge.med.cse.cvf.crossref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Which series can show the slices of an image as cross-reference lines: planes, exams, frames
 * of reference, on the sample CD (axial CT 1, 3 and PT 2, SR 4, coronal CT 5; MR in another exam).
 */
public class CvCrossRefUtilsTest {

    private static DMSession session;
    private static DMImage axial;

    @BeforeClass
    public static void open() {
        // The sample CD is read from stubs/cd under the working directory; without its DICOMDIR
        // the whole class is skipped.
        File cd = new File(System.getProperty("user.dir"), "stubs/cd");
        Assume.assumeTrue(new File(cd, "DICOMDIR").isFile());
        session = new DMSession(new String[] { "dicomdir", cd.getPath() });
        // The first image of series 1 CT is the image every status below is judged against.
        axial = series("1", "CT").getRelated("image")[0].getImages()[0];
    }

    @AfterClass
    public static void close() {
        if (session != null) {
            session.close();
        }
    }

    private static DMObject series(String number, String modality) {
        // Matches series number (0020,0011) and modality (0008,0060); the [0] throws if no series
        // matches.
        return session.getRelated("series",
            new DMQuery("(0x0020,0x0011) = " + number + " AND (0x0008,0x0060) = " + modality))[0];
    }

    private static int status(DMObject series) {
        return CvCrossRefUtils.isSeriesValidForCrossReference(series, axial).status;
    }

    @Test
    public void planes() {
        // Row and column direction cosines as in DICOM image orientation; this pair is the axial
        // plane.
        double[] axialIop = { 1, 0, 0, 0, 1, 0 };
        assertTrue(CvCrossRefUtils.isSamePlane(axialIop, new double[] { 1, 0, 0, 0, 1, 0 }));
        // flipped and tilted by 5 degrees: the same plane; coronal and tilted by 20: not
        double c = Math.cos(Math.toRadians(5)), s = Math.sin(Math.toRadians(5));
        // This orientation's normal is (0, sin 5°, -cos 5°), 5° from the axial normal but pointing
        // the other way, so the sign of the normal is ignored. The test places the tolerance
        // somewhere between 5° and 20°.
        assertTrue(CvCrossRefUtils.isSamePlane(axialIop, new double[] { -1, 0, 0, 0, c, s }));
        assertFalse(CvCrossRefUtils.isSamePlane(axialIop, new double[] { 1, 0, 0, 0, 0, -1 }));
        c = Math.cos(Math.toRadians(20));
        s = Math.sin(Math.toRadians(20));
        assertFalse(CvCrossRefUtils.isSamePlane(axialIop, new double[] { 1, 0, 0, 0, c, s }));
    }

    @Test
    public void seriesOfTheSampleCd() {
        // The statuses pinned here are: -1 usable, 6 the same plane, 2 the image's own series or
        // no geometry, and 1 another exam.
        assertEquals(-1, status(series("5", "CT")));  // coronal, same exam and frame of reference
        assertEquals(6, status(series("3", "CT")));   // axial as well
        assertEquals(6, status(series("2", "PT")));
        assertEquals(2, status(series("1", "CT")));   // the image's own series
        assertEquals(2, status(series("4", "SR")));   // no position or orientation
        assertEquals(1, status(series("1", "MR")));   // another exam
        // Series 5 is the only one with status -1, so it is the one chosen.
        CvCrossRefUtils.CrossRefResult r = CvCrossRefUtils.fetchValidReferenceSeries(session, axial);
        assertEquals(-1, r.status);
        // The value is trimmed because it may carry padding.
        assertEquals("5", String.valueOf(r.refSeries.getValue(0x0020, 0x0011)).trim());
    }
}
