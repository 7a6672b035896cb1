/*
 * Fills a combo box with one VVBatchProtocol per file in the protocol file list.
 * loadBatchProtocolList rebuilds the items and restores the earlier choice by its display name.
 */
package com.ge.med.cse.cvf.j3d.ui;

import com.ge.med.cse.cvf.j3d.vav.VVBatchProtocol;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

/**
 * The list of batch protocols to choose from, read from the protocol folder.
 */
public class VavProtocolSelectionUI extends JComboBox<VVBatchProtocol> {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(VavProtocolSelectionUI.class.getName());

    private String appIdentifier = null;

    public void setAppIdentifier(String id) {
        appIdentifier = id;
    }

    /** Reloads the protocols; the selection is kept when its name is still there. */
    public void loadBatchProtocolList() {
        // The old choice is remembered by its toString text, because items are matched by name,
        // not by identity.
        Object sel = getSelectedItem();
        String selName = (sel != null) ? sel.toString() : null;
        removeAllItems();
        String[] files = VVBatchProtocol.getBatchProtocolFileList();
        int keep = -1;
        for (int i = 0; i < files.length; i++) {
            try {
                VVBatchProtocol p = VVBatchProtocol.getBatchProtocol(files[i]);
                addItem(p);
                if (selName != null && selName.equals(p.toString())) {
                    keep = getItemCount() - 1;
                }
            } catch (Exception e) {
                // A file that fails to load is logged and skipped, and the remaining files still
                // load.
                logger.log(Level.WARNING, "Cannot read batch protocol " + files[i] + ": " + e);
            }
        }
        // Index -1 leaves nothing selected when the old name is gone or nothing was selected
        // before.
        setSelectedIndex(keep);
    }
}
