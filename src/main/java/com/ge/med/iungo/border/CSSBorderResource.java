package com.ge.med.iungo.border;

import javax.swing.plaf.UIResource;

/**
 * Just like ColorUIResource, but for CSSBorder.
 */
public class CSSBorderResource extends CSSBorder implements UIResource
{
    /**
     * Default blank constructor.
     */
    public CSSBorderResource()
    {
    }
}
