package com.ge.med.StdAnno;

/**
 * One annotation text of a style: where and how it is drawn, the group that switches it on and
 * off, and its key.
 */
public class ApSeg {

    /**
     * A null location makes draw() skip the text; a null appearance draws it white at size 1.
     */
    public ApLocation location;
    public ApAppearance appearance;
    /** Number of the annotation, unique in its style. */
    public int annotationKey;
    /** Higher priorities are drawn first when space is short. */
    public int priority;
    public String name;
    /** Number of the group (see ApGroup) the text belongs to. */
    public int groupNumber;
}
