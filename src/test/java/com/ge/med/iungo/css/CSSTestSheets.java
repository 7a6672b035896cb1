/*
 * Writes CSS text to a temporary UTF-8 file and hands it to CSS.loadStyleSheet as a one-element
 * list; the file is removed when the JVM exits.
 */
package com.ge.med.iungo.css;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Loads a style sheet given as text into the CSS engine (through a temporary file).
 */
final class CSSTestSheets {

    private CSSTestSheets() {
    }

    static void load(String css) throws Exception {
        File f = File.createTempFile("iungo-test", ".css");
        f.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write(css);
        }
        // The file URL is built with the engine's own stream handler, so the sheet is opened the
        // same way the engine opens its URLs.
        URL url = new URL("file", "", 0, f.getAbsolutePath(), CSS.getURLStreamHandler());
        CSS.loadStyleSheet(Collections.singletonList(new CSS.StyleSheetURL(url)));
    }
}
