/*
 * Runs Jdt.main with standard output sent to a buffer, and checks that the printed text holds the
 * version and build lines.
 */
package com.garberex.dicom;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JdtTest {

    @Test
    public void mainPrintsVersionLines() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Jdt.main(new String[0]);
        } finally {
            // The old stream is restored in finally, so a throwing main does not leave later
            // output going into the buffer.
            System.setOut(old);
        }
        String s = out.toString();
        assertTrue(s, s.contains("Version: 2.60"));
        assertTrue(s, s.contains("Build: 35"));
    }
}
