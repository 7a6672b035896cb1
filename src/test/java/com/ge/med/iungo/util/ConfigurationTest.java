/*
 * Sets system properties and checks that Configuration reads them, returning the caller's default
 * when a key is missing or, for getInt, not a number.
 */
package com.ge.med.iungo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void settingsComeFromSystemPropertiesWithTheCallersDefault() {
        System.setProperty("iungo.test.size", "7");
        // yes counts as true: getBoolean returns true here even though the default is false.
        System.setProperty("iungo.test.flag", "yes");
        System.setProperty("iungo.test.bad", "x");
        assertEquals(7, Configuration.getInt("iungo.test.size", 3));
        // x does not parse as an integer, so the default 3 comes back.
        assertEquals(3, Configuration.getInt("iungo.test.bad", 3));
        assertEquals(3, Configuration.getInt("iungo.test.none", 3));
        assertTrue(Configuration.getBoolean("iungo.test.flag", false));
        assertFalse(Configuration.getBoolean("iungo.test.none", false));
        assertEquals("d", Configuration.get("iungo.test.none", "d"));
        assertEquals("7", Configuration.get("iungo.test.size", "d"));
    }
}
