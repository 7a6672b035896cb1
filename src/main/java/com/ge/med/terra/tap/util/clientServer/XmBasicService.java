package com.ge.med.terra.tap.util.clientServer;

import java.io.IOException;

/**
 * A service reached through an XmSession. Both ends use the same class: the client calls method
 * number n with callSync, and the server end runs the public method of that name taking and
 * returning byte[] on its own instance of the class (made with the no-argument constructor).
 */
public class XmBasicService {
  private String[] methods = new String[0];
  private XmSession session;

  /** Names of the remote methods, indexed by method number. */
  protected void setMethods(String[] names) {
    // The array is copied, so later changes by the caller do not renumber the methods.
    methods = names == null ? new String[0] : names.clone();
  }

  String getMethodName(int id) {
    // Out-of-range numbers give null, which callSync reports as an unknown method.
    return id >= 0 && id < methods.length ? methods[id] : null;
  }

  /** Binds this service to a session; calls go to its other end. */
  public void installInto(XmSession xms) {
    session = xms;
    xms.install(this);
  }

  /** Calls method number id at the other end and waits for its result. */
  protected byte[] callSync(int id, byte[] data) throws IOException {
    if (session == null) {
      throw new IOException("Service not installed into a session");
    }
    String name = getMethodName(id);
    if (name == null) {
      throw new IOException("Unknown method number " + id);
    }
    // The class name is sent so the server end can make an instance of this same class.
    return session.call(getClass().getName(), name, data);
  }

  /** Called when the session's connection ends; the service can no longer be used. */
  public void connectionLost() {
    // From now on callSync throws until the service is installed again.
    session = null;
  }
}
