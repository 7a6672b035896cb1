/*
 * Sends text commands to MVDMSystem. Reserving 1000 returns a handle and releasing that handle
 * returns null, while reserving Long.MAX_VALUE is refused with null.
 */
package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MVDMSystemTest {

    @Test
    public void spaceIsReservedWhileTheLocalDatabaseFolderHasIt() {
        MVDMSystem dm = new MVDMSystem();
        String handle = dm.send("RESERVE_SPACE|DMPR|1000|B|T");
        assertNotNull(handle);
        assertNull(dm.send("RELEASE_SPACE|" + handle + "|DMPR"));
        assertNull(dm.send("RESERVE_SPACE|DMPR|" + Long.MAX_VALUE + "|B|T"));
    }
}
