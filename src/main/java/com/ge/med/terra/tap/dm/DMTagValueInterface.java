package com.ge.med.terra.tap.dm;

/** Anything a DMQuery can test: it answers the value of a tag. */
public interface DMTagValueInterface {
  /**
   * Looked up by DMTag, whose equality uses only group and element.
   */
  Object getValue(DMTag t);
}
