/*
 * Copies every replicable ROI and user annotation of the current view to the system clipboard, and
 * for a cut also removes them. Unlike the key action, it does not check whether an object is
 * selected. Each collected object is cloned into an Object array that CvTransferableGO wraps for
 * the clipboard. Removals are queued with SwingUtilities.invokeLater so the lists being indexed
 * are not changed during the loops. Subclasses choose cut or copy through the constructor, and
 * getTID returns the matching transaction name.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.util.CvTransferableGO;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * An abstract base class for cutting and copying ROIs and related annotations.
 * If the client of this implementation wishes to rely on the automatic cut and
 * copy operation, it is a better solution to register this class directly as
 * the related action to the corresponding menus and buttons, of course when it
 * is valid to do so.
 *
 */
public abstract class XpCutCopyMouseMenuAction extends BaseAction {
	
    /**
     * Fixed by the constructor; true makes each collected object be queued for removal.
     */
    protected boolean isCutOperation = false;

    protected static TransactionLogName copytid = new TransactionLogName("XpROICopyAction");//$NON-NLS-1$
    protected static TransactionLogName cuttid = new TransactionLogName("XpROICutAction");//$NON-NLS-1$

	protected XpCutCopyMouseMenuAction(boolean isCutOp) {
		this.isCutOperation = isCutOp;
    }

	@Override
    public void actionPerformed(final ActionEvent evt) {
	
		getLogger().log(Level.INFO, "{0} begin XpCutCopyOperation ", getTID());

		ROICapable roiCap = getROICapable();
		UserAnnoCapable uaCap = getUserAnnotationCapable();

		ArrayList<Selectable> selGOs = new ArrayList<Selectable>();

		if (roiCap != null) {
		    List<RoiActor> rois = roiCap.getRois();
		    for (int i = 0;i < rois.size();++i) {
			final RoiActor actor = rois.get(i);
			// Selection state is not consulted: with three Replicable ROIs, all three are copied
			// and, for a cut, all three are removed.
			if (actor instanceof Replicable) {
			    selGOs.add(actor);
			    if (this.isCutOperation) {
					// Each queued removal that fails logs at SEVERE; every removal is followed by
					// a repaint.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
	                    public void run() {
						if (!roiCap.remove(actor)) {
						    getLogger().log(Level.SEVERE,"Failed to remove ROI " + getTID());
						}
						roiCap.repaint();
					    }
					});
			    }
			}
		    }
		}

		if (uaCap != null) {
		    List<XpUserAnnotationModel> uas = uaCap.getUserAnnos();
		    for (int i = 0;i < uas.size();++i) {
			final XpUserAnnotationModel userAnnot = uas.get(i);
			if (userAnnot instanceof Replicable) {
			    selGOs.add(userAnnot);
			    if (this.isCutOperation) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
	                    public void run() {
						if (!uaCap.remove(userAnnot)) {
						    getLogger().log(Level.SEVERE,"Failed to remove UserAnnot" + getTID());
						}
						uaCap.repaint();
					    }
					});
			    }
			}
		    }
		}

		int size = selGOs.size();
		// An empty view leaves the clipboard untouched.
		if (size > 0) {
		    Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
		    Object[] copy = new Object[size];
		    for (int i = 0;i < copy.length;++i) {
			// Cloning happens synchronously, ahead of the queued removals, so the clipboard keeps
			// copies of what is being cut.
			copy[i] = ((Replicable) selGOs.get(i)).clone();
		    }
		    Transferable trans = CvTransferableGO.getInstance().setContents(copy);
		    // No clipboard owner is registered, so there is no lostOwnership notification.
		    clipBoard.setContents(trans, null);
		}

	    getLogger().log(Level.INFO, "{0} end XpCutCopyOperation ", getTID());
	}

    protected TransactionLogName getTID() {
        return this.isCutOperation ? cuttid : copytid;
    }

}
