package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.ResponsePolicy;
import com.garberex.dicom.network.ULServiceMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * One association requested by this side (PS 3.8): the socket, the upper layer reader/writer and
 * the negotiated presentation contexts. Each abstract syntax is proposed in its own presentation
 * context (ids 1, 3, 5, ...) offering all the given transfer syntaxes.
 */
public class association {

  private final Socket socket;
  private final AssociationIO io;
  private final Request request;
  private final Acknowledge ack;
  private boolean open = true;

  private association(Socket socket, AssociationIO io, Request request, Acknowledge ack) {
    this.socket = socket;
    this.io = io;
    this.request = request;
    this.ack = ack;
  }

  /**
   * Connects and negotiates. Throws IOException when the peer cannot be reached, rejects or
   * aborts; an accepted association may still have refused some contexts (see
   * presentationContext).
   */
  public static association open(String callingAE, String calledAE, String host, int port,
          int[] abstractSyntaxes, int[] transferSyntaxes, SocketFactory factory)
          throws IOException, DicomException {
    Request request = new Request();
    request.setCalledTitle(calledAE);
    request.setCallingTitle(callingAE);
    request.setImplementationClassUID(NWUtils.getImplementationClassUID());
    request.setMaxPduSize(NWUtils.MAX_PDU_SIZE);
    for (int i = 0; i < abstractSyntaxes.length; i++) {
      try {
        // Presentation context ids must be odd, so the i-th abstract syntax gets id 2*i+1; the
        // third gets 5. An empty array proposes no context at all.
        request.addPresentationContext(2 * i + 1, abstractSyntaxes[i], transferSyntaxes);
      } catch (IllegalValueException ex) {
        throw new DicomException("cannot propose abstract syntax " + abstractSyntaxes[i] + ": " + ex.getMessage());
      }
    }
    // A null factory falls back to the platform default socket factory.
    Socket socket = (factory != null ? factory : SocketFactory.getDefault()).createSocket();
    try {
      // The same timeout bounds the connect and, through setSoTimeout, every later read. A silent
      // peer therefore ends in a timeout rather than a hang.
      socket.connect(new InetSocketAddress(host, port), NWUtils.getTimeout());
      socket.setSoTimeout(NWUtils.getTimeout());
      AssociationIO io = new AssociationIO(socket.getInputStream(), socket.getOutputStream());
      io.write(request);
      ULServiceMessage answer = io.read();
      // Any answer of another type counts as refused. The cast below relies on messages of type
      // 1002 being Acknowledge objects.
      if (answer.getMessageType() != 1002) {
        throw new IOException("association with " + calledAE + "@" + host + ":" + port
                + " refused: " + answer);
      }
      return new association(socket, io, request, (Acknowledge) answer);
    } catch (IOException ex) {
      // Each failure closes the socket before rethrowing, so a failed negotiation leaves no
      // connection open.
      socket.close();
      throw ex;
    } catch (DicomException ex) {
      socket.close();
      throw ex;
    } catch (RuntimeException ex) {
      socket.close();
      throw ex;
    }
  }

  /** The id of the accepted presentation context of the abstract syntax, -1 if none. */
  public int presentationContext(int abstractSyntax) {
    try {
      // The overall result is checked first. The loop then returns the first context of that
      // syntax whose own result is 0.
      if (ResponsePolicy.getResultForAbstractSyntax(request, ack, abstractSyntax) != 0) {
        return -1;
      }
    } catch (IllegalValueException ex) {
      return -1;
    }
    for (int i = 0; i < request.getPresentationContexts(); i++) {
      if (request.getAbstractSyntax(i).getConstant() == abstractSyntax
              && ack.getResult(request.getID(i)) == 0) {
        return request.getID(i);
      }
    }
    return -1;
  }

  /** The transfer syntax accepted for the abstract syntax, -1 if it was not accepted. */
  public int transferSyntax(int abstractSyntax) {
    int pcId = presentationContext(abstractSyntax);
    if (pcId < 0) {
      return -1;
    }
    UIDEntry ts = ack.getTransferSyntax(pcId);
    return ts == null ? 8193 : ts.getConstant();
  }

  public boolean isOpen() {
    return open;
  }

  /** Sends a command with its optional data set on a presentation context. */
  public void send(int pcId, Command cmd, DicomObject dataSet) throws IOException, DicomException {
    io.write(new Dimse(pcId, cmd, dataSet));
  }

  /** Reads DIMSE messages until the response to messageID arrives; aborts end with IOException. */
  public Dimse readResponse(int messageID) throws IOException, DicomException {
    while (true) {
      ULServiceMessage m = io.read();
      if (m instanceof Dimse) {
        Dimse d = (Dimse) m;
        Command c = d.getCommand();
        // Only responses to this message ID are returned; responses have bit 0x8000 set in the
        // command field. Other DIMSE messages are dropped and reading goes on.
        if ((c.getCommandType() & 0x8000) != 0 && c.getResponseMessageID() == messageID) {
          return d;
        }
      } else {
        // A non-DIMSE message mid-operation leaves the association unusable. Clearing open first
        // makes later release and abort calls do nothing.
        open = false;
        close();
        throw new IOException("DIMSE response expected, received " + m);
      }
    }
  }

  /** A-RELEASE; the socket is closed whatever the peer answers. */
  public void release() {
    if (!open) {
      return;
    }
    // Cleared before the release request, so a second release or abort does nothing even if
    // io.release throws.
    open = false;
    try {
      io.release();
    } catch (Exception ex) {
      // the peer may close without answering
    }
    close();
  }

  /** A-ABORT from the service user, then the socket is closed. */
  public void abort() {
    if (!open) {
      return;
    }
    open = false;
    try {
      NWUtils.writeAbort(socket.getOutputStream(), 0, 0);
    } catch (IOException ex) {
      // closing anyway
    }
    close();
  }

  private void close() {
    try {
      socket.close();
    } catch (IOException ex) {
      // nothing left to do
    }
  }
}
