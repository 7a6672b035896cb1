/*
 * Models an association request PDU as header fields plus an application context item,
 * presentation context items and a user information item. When built from a Request, the
 * constructor turns each context, role selection, extended negotiation, async window and user
 * identity into items, and write emits the header followed by those items. When built empty, read
 * decodes bytes into items and then fillRequest turns them back into a Request for getRequest.
 * getLength must agree with write, because write derives the PDU length field from it.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.log.JdtLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * Represents an A_ASSOCIATE_RQ PDU defined in the DICOM standard PS 3.8.
 */
class AssociateRequestPdu
{
	/**
	 * Expected first byte; read rejects any other value.
	 */
	private int pdutype = 1;
	/**
	 * read overwrites this with the received version, but write always emits 1 regardless of it.
	 */
	private char protocolversion = 1;
	String calledtitle;
	String callingtitle;
	ApplicationContextItem acitem;
	/**
	 * Holds PresentationContextItem elements in wire order.
	 */
	Vector pcitems;
    UserInfoItem uiitem;
    
	// parsed representation of PDV:
	Request request;
	
    /**
     * Used by fillRequest to report role selections that the Request refuses.
     */
    protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(AssociateRequestPdu.class);

	/**
	 * Only pcitems is created here; read assigns uiitem when it meets a user information item, and
	 * the setters can assign either item field.
	 */
	public AssociateRequestPdu() {
		pcitems = new Vector();
	}

	/**
	 * Keeps the given Request, so getRequest returns that same object without a fillRequest pass.
	 */
	public AssociateRequestPdu(Request request) throws IllegalValueException {
		this.request = request;
		this.calledtitle = request.getCalledTitle();
		this.callingtitle = request.getCallingTitle();
		// make the Items
		pcitems = new Vector();
		acitem = new ApplicationContextItem();    		
		
		// One PresentationContextItem per context i, carrying its ID, its abstract syntax and each
		// of its transfer syntaxes in index order.
		for (int i=0; i<request.getPresentationContexts(); i++) {
			UIDEntry asentry = request.getAbstractSyntax(i);
			AbstractSyntaxItem absitem = new AbstractSyntaxItem(asentry);
			Vector traitems = new Vector();
			for (int j=0; j < request.getTransferSyntaxes(i); j++) {
				traitems.addElement(new TransferSyntaxItem(request.getTransferSyntax(i, j)));
			}
			PresentationContextItem pcitem = new PresentationContextItem(request.getID(i), absitem, traitems);
			pcitems.addElement(pcitem);	
		}
		// Sub-items go in this order: maximum length, implementation class UID, version name, then
		// role selections, per-context negotiations, stand-alone negotiations, async window and
		// user identity.
		uiitem = new UserInfoItem(true);
		MaximumLengthSubItem mlitem = new MaximumLengthSubItem(request.getMaxPduSize());
		ImplementationClassUIDSubItem icitem = new ImplementationClassUIDSubItem(request.getImplementationClassUID());
		ImplementationVersionNameSubItem ivitem = new ImplementationVersionNameSubItem(request.getImplementationVersionName());
		uiitem.addSubItem(mlitem);
		uiitem.addSubItem(icitem);
		uiitem.addSubItem(ivitem);
        for (int i=0; i< request.getRoles(); i++) {
            UIDEntry asentry = request.getAbstractSyntaxForRole(i);
            int scurole = request.getScuRole(asentry.getConstant());
            int scprole = request.getScpRole(asentry.getConstant());
            // A role pair is sent only when neither lookup returns -1; otherwise that abstract
            // syntax gets no role sub-item.
            if (scurole != -1 && scprole != -1) {
                ScuScpRoleSubItem roleitem = new ScuScpRoleSubItem(asentry, scurole, scprole);
                uiitem.addSubItem(roleitem);
            }
        }
        for (int i=0; i< request.getPresentationContexts(); i++) {
            // Per-context negotiation data is keyed by that context's abstract syntax; a context
            // with null data adds nothing.
            byte[] data = (byte[]) request.getExtendedNegotiationData(i);
            if (data != null) {
                UIDEntry entry = request.getAbstractSyntax(i);
                ExtendedNegotiationSubItem extnegitem = new ExtendedNegotiationSubItem(entry, data);
                uiitem.addSubItem(extnegitem);
            }
        }
        // Stand-alone negotiations are appended after the per-context ones, so one abstract syntax
        // set both ways yields two sub-items.
        ExtendedNegotiation[] extendedNegotiations = request.getExtendedNegotiations();
        if (extendedNegotiations != null) {
            for (int i=0; i< extendedNegotiations.length; i++) {
                ExtendedNegotiationSubItem extnegitem = new ExtendedNegotiationSubItem(extendedNegotiations[i].getAbstractSyntax(), extendedNegotiations[i].getData());
                uiitem.addSubItem(extnegitem);
            }
        }
        // Omitted when both limits are 1; for example, invoked 1 with performed 0 still sends the
        // item carrying both values.
        if (request.getMaxOperationsInvoked() != 1 || request.getMaxOperationsPerformed() != 1) {
            AsynchronousOperationsWindowSubItem asyncitem = new AsynchronousOperationsWindowSubItem();
            asyncitem.setMaxNumberInvoked(request.getMaxOperationsInvoked());
            asyncitem.setMaxNumberPerformed(request.getMaxOperationsPerformed());
            uiitem.addSubItem(asyncitem);
        }
        if (request.getUserIdentityNegotiationRequest() != null) {
            uiitem.addSubItem(new UserIdentityNegotiationRequestSubItem(request.getUserIdentityNegotiationRequest()));
        }
	}

	/**
	 * Returns the constructor's Request or the one built by read; on an empty instance before read
	 * it is null.
	 */
	public Request getRequest() throws IllegalValueException {		
        return request;
	}
	
	/**
	 * Rebuilds a Request from decoded items, adding presentation contexts first so extended
	 * negotiation sub-items can then be matched to them by abstract syntax UID value.
	 */
	private void fillRequest() {
		request = new Request();
		request.setCalledTitle(calledtitle);
		request.setCallingTitle(callingtitle);
		// Requires uiitem to have been set by read; the sub-items below are handled in whatever
		// order they arrived.
		Vector subitems = uiitem.getSubItems();
		for (int i=0;i<pcitems.size();i++) {
			PresentationContextItem pcitem = (PresentationContextItem)pcitems.elementAt(i);
			Vector transfersyntaxes = pcitem.getTransferSyntaxes();
			UIDEntry absentry = pcitem.getAbstractSyntaxItem().getAbstractSyntax();
			UIDEntry[] traentries = new UIDEntry[transfersyntaxes.size()];
			for (int j=0;j<transfersyntaxes.size();j++) {
				traentries[j] = ((TransferSyntaxItem)transfersyntaxes.elementAt(j)).getTransferSyntax();
			}
			request.addPresentationContext(pcitem.getID(), absentry, traentries);
		}
        Vector exnegs = new Vector();
		for (int i=0; i<subitems.size(); i++) {
			SubItem subitem = (SubItem)subitems.elementAt(i);
			if (subitem instanceof ImplementationClassUIDSubItem)
				request.setImplementationClassUID(((ImplementationClassUIDSubItem) subitem).getImplementationClassUID());
			else if (subitem instanceof ImplementationVersionNameSubItem)
				request.setImplementationVersionName(((ImplementationVersionNameSubItem) subitem).getImplementationVersionName());
			else if (subitem instanceof MaximumLengthSubItem)
				request.setMaxPduSize(((MaximumLengthSubItem) subitem).getMaxPduSize());
            else if (subitem instanceof ScuScpRoleSubItem) {
                ScuScpRoleSubItem roleitem = (ScuScpRoleSubItem)subitem;
                // A role selection the Request refuses is logged and skipped, so the remaining
                // sub-items are still applied.
                try {
                    request.setScuScpRoleSelection(roleitem.getAbstractSyntax().getConstant(),
                            roleitem.getScuRole(), roleitem.getScpRole());
                } catch (IllegalValueException ex) {
                    log.error("", ex);
                }
            }
            else if (subitem instanceof AsynchronousOperationsWindowSubItem)
			{
				AsynchronousOperationsWindowSubItem asyncitem = (AsynchronousOperationsWindowSubItem)subitem;
				request.setMaxOperationsInvoked(asyncitem.getMaxNumberInvoked());
				request.setMaxOperationsPerformed(asyncitem.getMaxNumberPerformed());
			}
            else if (subitem instanceof UserIdentityNegotiationRequestSubItem) {
                UserIdentityNegotiationRequestSubItem uidentity = (UserIdentityNegotiationRequestSubItem)subitem;
                request.setUserIdentityNegotiationRequest(uidentity.getUserIdentityNegotiationRequest());
            }
            else if (subitem instanceof ExtendedNegotiationSubItem) {
                ExtendedNegotiationSubItem enitem = (ExtendedNegotiationSubItem)subitem;
                UIDEntry uidentry = enitem.getUIDEntry();
                // Every context whose abstract syntax value matches receives the data, so two
                // contexts sharing a syntax both get it; the item is also kept as a stand-alone
                // ExtendedNegotiation below.
                for (int j=0; j<request.getPresentationContexts(); j++) {
                    if (request.getAbstractSyntax(j).getValue().equals(uidentry.getValue())) {
                        request.setExtendedNegotiationData(j, enitem.getApplicationInfo());
                    }
                }
                ExtendedNegotiation en = new ExtendedNegotiation();
                en.setAbstractSyntax(enitem.getUIDEntry());
                en.setData(enitem.getApplicationInfo());
                exnegs.add(en);
            }
		}
        // Sized exactly to what was collected, so a request without such sub-items gets an empty
        // array rather than null.
        ExtendedNegotiation[] extendedNegotiations = new ExtendedNegotiation[exnegs.size()];
        for (int i=0; i<exnegs.size(); i++) {
            extendedNegotiations[i] = (ExtendedNegotiation)exnegs.elementAt(i);
        }
        request.setExtendedNegotiations(extendedNegotiations);
	}
	
	public String getCalledTitle() {
		return calledtitle;
	}

	public String getCallingTitle() {
		return callingtitle;
	}

	public ApplicationContextItem getApplicationContextItem() {
		return acitem;
	}

	public Vector getPresentationContextItems() {
		return pcitems;
	}

	public UserInfoItem getUserInfoItem() {
		return uiitem;
	}

	public void setApplicationContextItem(ApplicationContextItem acitem) {
		this.acitem = acitem;
	}

	public void setUserInfoItem(UserInfoItem uiitem) {
		this.uiitem = uiitem;
	}

	public void addPresentationContextItem(PresentationContextItem pcitem) {
		pcitems.addElement(pcitem);
	}
		
	/**
	 * Counts the whole PDU, including its first 6 bytes: 74 = 1 type + 1 reserved + 4 length + 2
	 * version + 2 reserved + 16 + 16 titles + 32 reserved, plus each item's own length.
	 */
	public int getLength() {
		int length = 0;
		length += 74;
		length += acitem.getLength();
		for (int i=0; i<pcitems.size(); i++)
			length += ((PresentationContextItem) pcitems.elementAt(i)).getLength();
		length += uiitem.getLength();
		return length;
	}
    
	
	public void write(OutputStream out) throws IOException {
        // DataOutputStream adds no buffering, so raw writes to out and writes through dout land in
        // the order issued.
        DataOutputStream dout = new DataOutputStream(out);
        // The length written excludes the first 6 bytes, so a getLength of 200 is sent as 194.
        out.write(pdutype);
        out.write(0);
        // write the PDU length
        dout.writeInt(getLength()-6);
        // Protocol version 1 followed by two reserved zero bytes.
        dout.writeChar(1);
        dout.writeChar(0);
		
		// Each title is followed by spaces up to 16 bytes, the fixed width read consumes.
		out.write(calledtitle.getBytes());
        // fill out to maximum of 16 characters
        for (int i=0; i<16-calledtitle.length(); i++)
            out.write(' ');
		
		out.write(callingtitle.getBytes());
        // fill out to maximum of 16 characters
        for (int i=0; i<16-callingtitle.length(); i++)
            out.write(' ');
        // These 32 reserved zero bytes complete the 74-byte fixed part ahead of the items.
        out.write(new byte[32]);
        acitem.write(dout);
        for (int i=0; i<pcitems.size(); i++)
            ((PresentationContextItem) pcitems.elementAt(i)).write(dout);
        uiitem.write(dout);				
	}		

    public void read(InputStream in) throws IOException, IllegalValueException, UnknownUIDException {
        // Pushback lets the item loop consume a type byte, then return it so each item's own read
        // starts at its type byte.
        PushbackInputStream pbin = new PushbackInputStream(in);
        DataInputStream din = new DataInputStream(pbin);
        int b = din.read();
		if (b != pdutype)
			throw new IllegalValueException("PDU-type field of Associate Request PDU not " + pdutype);
		din.read();	// skip reserved
		// Counts bytes after the 6-byte header and is reduced as parts are consumed; the item loop
		// stops once it reaches zero or below.
		int length = din.readInt();
        // read the protocol version:
        protocolversion = din.readChar();
        // The version takes 2 bytes; the later 66 covers 2 reserved bytes, two 16-byte titles and
        // 32 reserved bytes.
        length -= 2;
        din.readChar(); // skip the two reserved bytes
        byte[] buf = new byte[16];
        din.readFully(buf);
        calledtitle = new String(buf);
        // trim strips the space padding together with any other leading or trailing whitespace.
        calledtitle = calledtitle.trim();
        din.readFully(buf);
        callingtitle = new String(buf);
        callingtitle = callingtitle.trim();
        din.readFully(new byte[32]);
        
        length -= 66;
        
        ApplicationContextItem acitem = new ApplicationContextItem();
        // Each item's read result is subtracted from the remaining length.
        int r = acitem.read(din);
        length -= r;
        
        // item type 0x20: presentation context, 0x50: user information
        while (length > 0) {
            // The type byte is read directly so unknown items can be skipped; known types are
            // pushed back.
            b = din.read();
            if (b == -1) {
                throw new EOFException("unexpected end of Associate Request PDU");
            }
            if (b == 32) {
                pbin.unread(32);
                PresentationContextItem pcitem = new PresentationContextItem();
                r = pcitem.read(din);
                pcitems.addElement(pcitem);
                length -= r;
            }
            else if (b == 80) {
                pbin.unread(80);
                uiitem = new UserInfoItem(true);
                // Reads from pbin rather than din; both draw from the same pushback stream, so the
                // position stays shared.
                r = uiitem.read(pbin);
                length -= r;
            }
            else {
                // skip an item of unknown type: reserved byte, item length, item data
                din.read();
                // Unknown items are skipped using their 2-byte length; the extra 4 covers the
                // type, reserved and length bytes, so an item length of 10 consumes 14.
                int itemlength = din.readUnsignedShort();
                din.readFully(new byte[itemlength]);
                length -= 4 + itemlength;
            }
        }
        // Runs only after every item is read, because it needs the presentation contexts and
        // sub-items together.
        fillRequest();
    }
}
