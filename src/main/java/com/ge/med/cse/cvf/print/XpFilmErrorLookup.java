package com.ge.med.cse.cvf.print;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Text for the film printer's failure event types (201 to 207) and the standard failure (103).
 */
public final class XpFilmErrorLookup {

    private static final String BUNDLE = "com.ge.med.cse.cvf.print.FilmErrors";

    private XpFilmErrorLookup() {
    }

    /**
     * @param eventType print job event type
     * @return the error text, or a general film error text with the type for unknown types
     */
    public static String getErrorString(int eventType) {
        try {
            // The bundle is looked up on every call. When it is missing, the fixed English text in
            // the catch is returned.
            ResourceBundle rb = ResourceBundle.getBundle(BUNDLE);
            String key = "FILM_ERROR_" + eventType;
            if (rb.containsKey(key)) {
                return rb.getString(key);
            }
            // Unknown types keep their number, for example the FILM_ERROR text followed by 999. If
            // FILM_ERROR itself is missing, getString throws and the fallback text is used.
            return rb.getString("FILM_ERROR") + " " + eventType;
        } catch (MissingResourceException e) {
            return "Film error " + eventType;
        }
    }
}
