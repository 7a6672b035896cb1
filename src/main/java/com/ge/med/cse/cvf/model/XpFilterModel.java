package com.ge.med.cse.cvf.model;

import com.ge.med.cse.cvf.util.CvUtils;

import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * The filter names shown in the filter panel: edge/smoothing filters (ES) or grey scale
 * enhancement (GS). Each list starts with "NONE".
 */
public class XpFilterModel extends DefaultComboBoxModel<String> {

	private static final long serialVersionUID = 1L;

	public enum FILTER_TYPE {
		ES_FILTER, GS_FILTER
	}

	private static final String[] ES_KEYS = { "E1", "E2", "E21", "E22", "E23", "E3", "S1", "S11", "S2", "S21", "S3",
			"Lung" };
	private static final String[] GS_NAMES = { "G1", "G2", "G3" };

	public XpFilterModel(FILTER_TYPE type) {
		// Index 0 is always "NONE".
		addElement("NONE");
		if (type == FILTER_TYPE.ES_FILTER) {
			ResourceBundle res = CvUtils.getResourceBundle();
			for (String k : ES_KEYS) {
				String name;
				try {
					// The bundle key is "FilterPanel." plus the key; if it is missing, the key
					// itself is shown.
					name = res.getString("FilterPanel." + k);
				} catch (Exception e) {
					name = k;
				}
				addElement(name);
			}
		} else {
			// These names are not looked up in the bundle.
			for (String g : GS_NAMES) {
				addElement(g);
			}
		}
	}
}
