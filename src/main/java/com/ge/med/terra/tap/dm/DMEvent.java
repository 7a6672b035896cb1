package com.ge.med.terra.tap.dm;

/**
 * An event of a session, e.g. type 1 when a composite was installed; the source is then the
 * installed file's path.
 */
public class DMEvent {
  private final int id;
  private final String message;
  private final Object source;

  /**
   * message and source may be null; toString then prints "null".
   */
  public DMEvent(int id, String message, Object source) {
    this.id = id;
    this.message = message;
    this.source = source;
  }

  public int getID() {
    return id;
  }

  public Object getSource() {
    return source;
  }

  public String toString() {
    return "DMEvent[id=" + id + ", message=" + message + ", source=" + source + "]";
  }
}
