/*
 * Copies the selected, replicable ROIs and user annotations of the current view to the system
 * clipboard, and for a cut also removes them. ROIs are collected first, then annotations, and each
 * collected object is cloned into an Object array wrapped by CvTransferableGO. Removals are queued
 * with SwingUtilities.invokeLater rather than done inside the loops, so the lists being indexed
 * are not changed while they are walked. When the action runs on the event dispatch thread, the
 * queued removals run after this method returns. Subclasses choose cut or copy through the
 * constructor, and getTID picks the matching log name.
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
 * An abstract base class for cutting and copying operation. If the client
 * of this implementation wishes to rely on the automatic cut and copy
 * operation, it is a better solution to register this class directly as
 * the related action to the corresponding menus and buttons, of course
 * when it is valid to do so.
 *
 */
public abstract class XpCutCopyKeyAction extends BaseAction {
	
    /**
     * Set once by the constructor; it decides whether removals are queued and which transaction
     * name is logged.
     */
    protected boolean isCutOperation = false;

    protected static TransactionLogName copytid = new TransactionLogName("XpROICopyAction");//$NON-NLS-1$
    protected static TransactionLogName cuttid = new TransactionLogName("XpROICutAction");//$NON-NLS-1$

	protected XpCutCopyKeyAction(boolean isCutOp) {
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
			// Only objects that are both selected and Replicable are taken; a selected object that
			// is not Replicable is neither copied nor removed.
			if (actor.isSelected() && actor instanceof Replicable) {
			    selGOs.add(actor);
			    if (this.isCutOperation) {
				// Each removal is queued on its own and, on failure, logs at SEVERE; a repaint
				// follows each removal.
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
			if (userAnnot.isSelected() && userAnnot instanceof Replicable) {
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
		// With nothing selected the clipboard is left unchanged.
		if (size > 0) {
		    Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
		    Object[] copy = new Object[size];
		    for (int i = 0;i < copy.length;++i) {
			// Clones are taken here, before any queued removal can run, so the clipboard holds
			// copies independent of the removed originals.
			copy[i] = ((Replicable) selGOs.get(i)).clone();
		    }
		    Transferable trans = CvTransferableGO.getInstance().setContents(copy);
		    // The null owner means no lostOwnership callback is registered.
		    clipBoard.setContents(trans, null);
		}

	    getLogger().log(Level.INFO, "{0} end XpCutCopyOperation ", getTID());
	}

    protected TransactionLogName getTID() {
        return this.isCutOperation ? cuttid : copytid;
    }

}
