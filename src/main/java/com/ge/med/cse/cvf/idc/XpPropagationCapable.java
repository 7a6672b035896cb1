package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.PropagationCapable;

/**
 * ROI propagation of the viewer's ports.
 */
public interface XpPropagationCapable extends PropagationCapable {
}
