/*
 * Stand-in for the optional remote ("jrl") batch renderer, a server-side renderer that can't be
 * had. It renders locally like the reformatter and has a single view.
 */
package com.ge.med.cse.cvf.j3d.vav.jrl;

import com.ge.med.terra.jami.j3d.T3DReformatter;

public class JRL3DRenderer extends T3DReformatter {

    /** The view the renderer shows; always the first. */
    public int getViewIndex() {
        return 0;
    }
}
