/*
 * Each call returns a new RAMSession, and init must be called on it before use.
 */
package com.ge.med.terra.tap.dm.ram;

import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.dm.peer.DMiSessionFactory;

public class RAMSessionFactory implements DMiSessionFactory {

    public DMiSession createSession() {
        return new RAMSession();
    }
}
