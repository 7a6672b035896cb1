package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.appframework.DataContext;

/**
 * The viewer's data context: the four dataset slots (two 2D, single and fused volume).
 */
public class MVDataContext extends DataContext {
}
