package com.ge.med.terra.jami.capable;

/**
 * A visual component that is saved into the presentation state as text.
 */
public interface CPISerializable {
}
