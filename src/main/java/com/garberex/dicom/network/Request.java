/*
 * Collects what an association requester proposes: it is filled through setters and read back by
 * index or by abstract syntax. Presentation contexts are kept in the order added, each with its
 * ID, abstract syntax, transfer syntaxes and optional extended negotiation bytes. Role selections
 * are keyed by abstract syntax constant in two parallel maps. User information starts with
 * defaults: a 16384 byte maximum PDU size, one operation invoked and one performed, and the
 * implementation class UID and version name from Jdt.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An A-ASSOCIATE request (PS 3.8 7.1.1): the AE titles, the proposed presentation contexts and
 * the user information (maximum PDU size, implementation, roles, extended negotiation,
 * asynchronous operations window, user identity).
 */
public class Request implements Pdu, ULServiceMessage {

    private String calledTitle = "";

    private String callingTitle = "";

    /**
     * The index i of the per-context getters is the position in this list, not the presentation
     * context ID.
     */
    private final List<Context> contexts = new ArrayList<Context>();

    /**
     * Role pairs keyed by abstract syntax constant, with index 0 the SCU role and index 1 the SCP
     * role; roleSyntaxes holds the same keys in the same insertion order, so
     * getAbstractSyntaxForRole can index it.
     */
    private final Map<Integer, int[]> roles = new LinkedHashMap<Integer, int[]>();

    private final Map<Integer, UIDEntry> roleSyntaxes = new LinkedHashMap<Integer, UIDEntry>();

    private ExtendedNegotiation[] extendedNegotiations;

    private int maxPduSize = 16384;

    private String implementationClassUID = Jdt.getImplementationClassUID();

    private String implementationVersionName = Jdt.getImplementationVersionName();

    private int maxOperationsInvoked = 1;

    private int maxOperationsPerformed = 1;

    /**
     * Null means no user identity value was given.
     */
    private byte[] userIdentityNegotiationRequest;

    /**
     * One proposed presentation context; extendedNegotiationData stays null unless it is set by
     * index.
     */
    private static final class Context {
        int id;
        UIDEntry abstractSyntax;
        UIDEntry[] transferSyntaxes;
        byte[] extendedNegotiationData;
    }

    public Request() {
    }

    public int getType() {
        return 1;
    }

    public int getMessageType() {
        return 1001;
    }

    public String getCalledTitle() {
        return calledTitle;
    }

    public void setCalledTitle(String calledTitle) {
        this.calledTitle = calledTitle;
    }

    public String getCallingTitle() {
        return callingTitle;
    }

    public void setCallingTitle(String callingTitle) {
        this.callingTitle = callingTitle;
    }

    /** Proposes a presentation context by UID constants; IllegalValueException for an unknown constant. */
    public void addPresentationContext(int id, int abstractSyntax, int[] transferSyntaxes)
            throws IllegalValueException {
        // Every constant is resolved before anything is stored, so if resolving throws, no context
        // has been added.
        UIDEntry[] ts = new UIDEntry[transferSyntaxes.length];
        for (int i = 0; i < ts.length; i++)
            ts[i] = UID.getUIDEntry(transferSyntaxes[i]);
        addPresentationContext(id, UID.getUIDEntry(abstractSyntax), ts);
    }

    public void addPresentationContext(int id, UIDEntry abstractSyntax, UIDEntry[] transferSyntaxes) {
        // No check is made for a repeated ID; two contexts with the same ID are both kept.
        Context c = new Context();
        c.id = id;
        c.abstractSyntax = abstractSyntax;
        c.transferSyntaxes = transferSyntaxes;
        contexts.add(c);
    }

    /** the number of presentation contexts */
    public int getPresentationContexts() {
        return contexts.size();
    }

    /** the ID of the i-th presentation context */
    public int getID(int i) {
        return contexts.get(i).id;
    }

    public UIDEntry getAbstractSyntax(int i) {
        return contexts.get(i).abstractSyntax;
    }

    /** the number of transfer syntaxes of the i-th presentation context */
    public int getTransferSyntaxes(int i) {
        return contexts.get(i).transferSyntaxes.length;
    }

    public UIDEntry getTransferSyntax(int i, int j) {
        return contexts.get(i).transferSyntaxes[j];
    }

    public Object getExtendedNegotiationData(int i) {
        return contexts.get(i).extendedNegotiationData;
    }

    /**
     * i is a list position; an out-of-range i throws IndexOutOfBoundsException from the list.
     */
    public void setExtendedNegotiationData(int i, byte[] data) {
        contexts.get(i).extendedNegotiationData = data;
    }

    public ExtendedNegotiation[] getExtendedNegotiations() {
        return extendedNegotiations;
    }

    public void setExtendedNegotiations(ExtendedNegotiation[] extendedNegotiations) {
        this.extendedNegotiations = extendedNegotiations;
    }

    /** Proposes the roles for an abstract syntax: scuRole and scpRole 1 (taken) or 0 (not taken). */
    public void setScuScpRoleSelection(int abstractSyntax, int scuRole, int scpRole) throws IllegalValueException {
        // The check runs before either map is touched, so a rejected call leaves earlier
        // selections in place.
        if ((scuRole != 0 && scuRole != 1) || (scpRole != 0 && scpRole != 1))
            throw new IllegalValueException("roles must be 0 or 1: " + scuRole + ", " + scpRole);
        // Putting an abstract syntax again replaces its pair and entry but keeps its first
        // position in both maps, so the indexes used by getAbstractSyntaxForRole do not shift.
        roleSyntaxes.put(abstractSyntax, UID.getUIDEntry(abstractSyntax));
        roles.put(abstractSyntax, new int[] { scuRole, scpRole });
    }

    /** the number of abstract syntaxes with a role selection */
    public int getRoles() {
        return roles.size();
    }

    public UIDEntry getAbstractSyntaxForRole(int i) {
        // Builds a list from the map values on each call; for example, roles set for constants 5
        // and then 3 give index 0 to 5 and index 1 to 3.
        return new ArrayList<UIDEntry>(roleSyntaxes.values()).get(i);
    }

    /** the SCU role proposed for the abstract syntax, -1 if none */
    public int getScuRole(int abstractSyntax) {
        // -1 tells the caller that no selection was made, because a stored role is only ever 0 or
        // 1.
        int[] r = roles.get(abstractSyntax);
        return r == null ? -1 : r[0];
    }

    /** the SCP role proposed for the abstract syntax, -1 if none */
    public int getScpRole(int abstractSyntax) {
        int[] r = roles.get(abstractSyntax);
        return r == null ? -1 : r[1];
    }

    public int getMaxPduSize() {
        return maxPduSize;
    }

    public void setMaxPduSize(int maxPduSize) {
        this.maxPduSize = maxPduSize;
    }

    public String getImplementationClassUID() {
        return implementationClassUID;
    }

    public void setImplementationClassUID(String implementationClassUID) {
        this.implementationClassUID = implementationClassUID;
    }

    public String getImplementationVersionName() {
        return implementationVersionName;
    }

    public void setImplementationVersionName(String implementationVersionName) {
        this.implementationVersionName = implementationVersionName;
    }

    public int getMaxOperationsInvoked() {
        return maxOperationsInvoked;
    }

    public void setMaxOperationsInvoked(int maxOperationsInvoked) {
        this.maxOperationsInvoked = maxOperationsInvoked;
    }

    public int getMaxOperationsPerformed() {
        return maxOperationsPerformed;
    }

    public void setMaxOperationsPerformed(int maxOperationsPerformed) {
        this.maxOperationsPerformed = maxOperationsPerformed;
    }

    /** the user identity negotiation sub-item's value (PS 3.7 D.3.3.7.1), null if none */
    public byte[] getUserIdentityNegotiationRequest() {
        return userIdentityNegotiationRequest;
    }

    public void setUserIdentityNegotiationRequest(byte[] userIdentityNegotiationRequest) {
        this.userIdentityNegotiationRequest = userIdentityNegotiationRequest;
    }

    public String toString() {
        // Lists only the titles, the maximum PDU size and the contexts; roles and the other user
        // information are left out.
        StringBuilder sb = new StringBuilder("A-ASSOCIATE-RQ called=").append(calledTitle).append(" calling=")
                .append(callingTitle).append(" maxPdu=").append(maxPduSize);
        for (Context c : contexts) {
            sb.append("\n  pc ").append(c.id).append(": ").append(c.abstractSyntax.getName());
            for (UIDEntry ts : c.transferSyntaxes)
                sb.append("\n    ").append(ts.getName());
        }
        return sb.toString();
    }
}
