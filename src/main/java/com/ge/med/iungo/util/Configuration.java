package com.ge.med.iungo.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Look and feel settings, read from the system properties. Each getter returns the caller's
 * default when the setting is absent or does not parse.
 */
public final class Configuration {

    private static final Logger logger_ = Logger.getLogger(Configuration.class.getName());

    /**
     * Only static methods; this class is not instantiated.
     */
    private Configuration() {}

    /**
     * @return the setting named key, or defaultValue when it is not set.
     */
    public static String get(String key, String defaultValue) {
        String value = null;
        // Reading a property may throw SecurityException. That is logged at FINE only, and the
        // default is used.
        try {
            value = System.getProperty(key);
        }
        catch (SecurityException ex) {
            logger_.log(Level.FINE, "Setting " + key + " not readable.", ex);
        }
        return (value != null) ? value : defaultValue;
    }

    /**
     * @return the setting named key as an int, or defaultValue when it is not set or not a number.
     */
    public static int getInt(String key, int defaultValue) {
        String value = get(key, null);
        if (value == null) return defaultValue;
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ex) {
            logger_.log(Level.WARNING, "Setting " + key + "=" + value + " is not an integer; using " + defaultValue + ".");
            return defaultValue;
        }
    }

    /**
     * @return the setting named key as a boolean ("true", "yes", "on" or "1"), or defaultValue when it is not set.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key, null);
        if (value == null) return defaultValue;
        value = value.trim();
        // The words are case-insensitive, and "1" and "0" are also accepted. Any other value gives
        // defaultValue, with no warning, unlike getInt.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1")) return true;
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off") || value.equals("0")) return false;
        return defaultValue;
    }
}
