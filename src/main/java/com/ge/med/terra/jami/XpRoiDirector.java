package com.ge.med.terra.jami;

/**
 * Upon creation of a visual component, listening events
 * can be routed to the created visual object (so that it can be manipulated
 * by the mouse).
 */
public class XpRoiDirector extends XpVcCreationDirector
{
}
