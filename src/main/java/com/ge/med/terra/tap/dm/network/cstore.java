package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.ge.med.terra.tap.Tap;

import java.util.Properties;

/**
 * Storage service user (C-STORE, PS 3.7 9.1.1). makeAssociation proposes the SOP class of the
 * first object and, after it, the other storage classes of the dictionary, so one association
 * can carry a batch of mixed objects.
 */
public class cstore extends nwUser {

  /** The transfer syntax accepted for the SOP class of makeAssociation, -1 without association. */
  public int associationTransferSyntax = -1;

  public cstore(String calledAE, String calledHost, int calledPort, String callingAE,
          Properties props) {
    super(calledAE, calledHost, calledPort, callingAE, props);
  }

  /** Opens a new association; OK (0) when the SOP class was accepted. */
  public int makeAssociation(String sopClassUid) throws Exception {
    // An unknown UID throws from this lookup before any connection is made.
    int sopClass = SOPClass.getUIDEntry(sopClassUid).getConstant();
    // open judges the association on element 0 only. A batch is refused only when this object's
    // own class is refused.
    int[] syntaxes = NWUtils.storageClasses(sopClass);
    int result = open(syntaxes);
    associationTransferSyntax = result == OK ? assoc.transferSyntax(sopClass) : -1;
    return result;
  }

  /**
   * Stores the object over the open association; OK (0) on success or warning, else the
   * status (-1 when its SOP class has no accepted context).
   */
  public int doStore(DicomObject dataSet) throws Exception {
    if (assoc == null || !assoc.isOpen()) {
      throw new DicomException("C-STORE without association");
    }
    int sopClass;
    try {
      // Each object is matched to its own context, so mixed batches work as long as each class was
      // proposed and accepted.
      sopClass = SOPClass.getUIDEntry(dataSet.getS(62)).getConstant();
    } catch (UnknownUIDException ex) {
      Tap.log.warning("C-STORE: unknown SOP class " + dataSet.get(62));
      return -1;
    }
    int pcId = assoc.presentationContext(sopClass);
    if (pcId < 0) {
      Tap.log.warning("C-STORE: SOP class " + sopClass + " not accepted by " + calledAE);
      return -1;
    }
    int id = NWUtils.nextMessageID();
    assoc.send(pcId, Command.createCStoreReq(id, sopClass, Command.MEDIUM_PRIORITY, dataSet.getS(63)),
            dataSet);
    Dimse rsp = assoc.readResponse(id);
    int status = rsp.getCommand().getStatus();
    // Warnings count as OK. A failure status is returned, not thrown, so the caller decides
    // whether the batch goes on.
    return isSuccess(status) ? OK : status;
  }

  /**
   * Resets associationTransferSyntax so it never describes a closed association.
   */
  public void releaseAssociation() {
    super.releaseAssociation();
    associationTransferSyntax = -1;
  }

  public void abortAssociation() {
    super.abortAssociation();
    associationTransferSyntax = -1;
  }
}
