/*
 * An unchecked exception for data manager failures; callers need not declare or catch it, and each
 * constructor forwards to RuntimeException.
 */
package com.ge.med.terra.tap.dm;

/** Failure of a data manager operation. */
public class DMException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DMException() {
    super();
  }

  public DMException(String msg) {
    super(msg);
  }

  public DMException(Throwable cause) {
    super(cause);
  }

  public DMException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
