/*
 * Builds and reads the command part of a DICOM network message as a DicomObject whose values are
 * kept under small integer tag keys. Public static factories create request commands from plain
 * arguments and response commands from a received request. The private helpers newReqCommand and
 * newResCommand fill in the fields every message shares, and each factory then adds its own
 * fields. Getters read values back through parseAsInt, parseAsString and parseAsSOPClass, which
 * turn a missing mandatory value into a DicomException with a message built by errorString.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;

/**
 * A command message whose fields live in the inherited DicomObject storage rather than in Java
 * fields, so the getters and setters only read and write tag keys.
 */
public class Command extends DicomObject {

    /**
     * Each response code equals its request code with bit 0x8000 set, for example N_GET_REQUEST
     * 0x0110 and N_GET_RESPONSE 0x8110.
     */
    public static final int N_EVENT_REPORT_REQUEST = 0x0100;

    public static final int N_EVENT_REPORT_RESPONSE = 0x8100;

    public static final int N_GET_REQUEST = 0x0110;

    public static final int N_GET_RESPONSE = 0x8110;

    public static final int N_SET_REQUEST = 0x0120;

    public static final int N_SET_RESPONSE = 0x8120;

    public static final int N_ACTION_REQUEST = 0x0130;

    public static final int N_ACTION_RESPONSE = 0x8130;

    public static final int N_CREATE_REQUEST = 0x0140;

    public static final int N_CREATE_RESPONSE = 0x8140;

    public static final int N_DELETE_REQUEST = 0x0150;

    public static final int N_DELETE_RESPONSE = 0x8150;

    /**
     * The C codes follow the same rule as the N codes: C_STORE_REQUEST 0x0001 pairs with
     * C_STORE_RESPONSE 0x8001.
     */
    public static final int C_STORE_REQUEST = 0x0001;

    public static final int C_STORE_RESPONSE = 0x8001;

    public static final int C_GET_REQUEST = 0x0010;

    public static final int C_GET_RESPONSE = 0x8010;

    public static final int C_FIND_REQUEST = 0x0020;

    public static final int C_FIND_RESPONSE = 0x8020;

    public static final int C_MOVE_REQUEST = 0x0021;

    public static final int C_MOVE_RESPONSE = 0x8021;

    public static final int C_ECHO_REQUEST = 0x0030;

    public static final int C_ECHO_RESPONSE = 0x8030;

    /**
     * C_CANCEL_REQUEST has no response constant, and createCCancel builds a command that carries
     * no SOP class.
     */
    public static final int C_CANCEL_REQUEST = 0x0FFF;

    /**
     * The priority values do not rise with urgency: medium is 0, high is 1 and low is 2.
     * setPriority stores any int without checking it against these.
     */
    public static final int MEDIUM_PRIORITY = 0;

    public static final int HIGH_PRIORITY = 1;

    public static final int LOW_PRIORITY = 2;

    /**
     * The constructor is package-private, so code outside this package gets instances only from
     * the static factories.
     */
    Command() {
    }

    /**
     * This value is mandatory. A command without it throws here, and getCommandName fails through
     * this call.
     */
    public int getCommandType() throws DicomException {
        return parseAsInt(3);
    }

    public void setCommandType(int commandType) throws DicomException {
        set(3, new Integer(commandType));
    }

    public int getMessageID() throws DicomException {
        return parseAsInt(4);
    }

    public void setMessageID(int messageID) throws DicomException {
        set(4, new Integer(messageID));
    }

    public int getResponseMessageID() throws DicomException {
        return parseAsInt(5);
    }

    public void setResponseMessageID(int messageID) throws DicomException {
        set(5, new Integer(messageID));
    }

    public int getStatus() throws DicomException {
        return parseAsInt(9);
    }

    public void setStatus(int status) throws DicomException {
        set(9, new Integer(status));
    }

    public int getAffectedSOPClass() throws DicomException {
        return parseAsSOPClass(1);
    }

    /**
     * The int constant is mapped through UID.getUIDEntry and the resulting value is stored.
     * getAffectedSOPClass maps it back through SOPClass, so a value that SOPClass does not know
     * fails later when it is read.
     */
    public void setAffectedSOPClass(int affectedSOPClassUID) throws DicomException {
        try {
            set(1, UID.getUIDEntry(affectedSOPClassUID).getValue());
        } catch (IllegalValueException ex) {
            // The IllegalValueException is rewrapped so that callers see only DicomException, and
            // the original is kept as the cause.
            DicomException dcmex = new DicomException(ex + "");
            dcmex.initCause(ex);
            throw dcmex;
        }
    }

    /**
     * This reads the requested SOP class key, which newReqCommand fills only for N-GET, N-SET,
     * N-ACTION and N-DELETE requests. On any other command this throws because the value is
     * missing.
     */
    public int getRequestedSOPClass() throws DicomException {
        return parseAsSOPClass(2);
    }

    public void setRequestedSOPClass(int requestedSOPClassUID) throws DicomException {
        try {
            set(2, UID.getUIDEntry(requestedSOPClassUID).getValue());
        } catch (IllegalValueException ex) {
            DicomException dcmex = new DicomException(ex + "");
            dcmex.initCause(ex);
            throw dcmex;
        }
    }

    /**
     * Mandatory string read. It throws if no affected instance was set, so createCStoreRes and
     * createNCreateRes need a request that carries one.
     */
    public String getAffectedSOPInstance() throws DicomException {
        return parseAsString(13);
    }

    public void setRequestedSOPInstance(String sopInstanceUID) throws DicomException {
        set(14, sopInstanceUID);
    }

    public String getRequestedSOPInstance() throws DicomException {
        return parseAsString(14);
    }

    public void setAffectedSOPInstance(String sopInstanceUID) throws DicomException {
        set(13, sopInstanceUID);
    }

    /**
     * The flag is stored inverted as an integer: false writes 0x0101 and true writes 0.
     */
    public void hasData(boolean b) throws DicomException {
        if (!b) {
            set(8, new Integer(0x0101));
        } else
        {
            set(8, new Integer(0));
        }
    }

    /**
     * Any stored integer other than 0x0101 counts as having data, so 0 and every other value
     * return true. A missing value throws, and a non-Integer value fails the cast.
     */
    public boolean hasData() throws DicomException {
        Object o = get(8);
        if (o == null) {
            throw new DicomException(errorString(8, "tag value missing"));
        }
        return (((Integer) o).intValue() != 0x0101);
    }

    public int getPriority() throws DicomException {
        return parseAsInt(7);
    }

    public void setPriority(int priority) throws DicomException {
        set(7, new Integer(priority));
    }

    public String getMoveOriginatorAE() throws DicomException {
        return parseAsString(23);
    }

    public void setMoveOriginatorAE(String moveAE) throws DicomException {
        set(23, moveAE);
    }

    /**
     * Sub-operation counts are optional reads and return -1 when absent. A stored -1 therefore
     * cannot be told apart from a missing count.
     */
    public int getRemainingSuboperations() throws DicomException {
        return parseAsInt(19, false);
    }

    public void setRemainingSuboperations(int remainingSubops) throws DicomException {
        set(19, new Integer(remainingSubops));
    }

    public int getCompletedSuboperations() throws DicomException {
        return parseAsInt(20, false);
    }

    public void setCompletedSuboperations(int completedSubops) throws DicomException {
        set(20, new Integer(completedSubops));
    }

    public int getFailedSuboperations() throws DicomException {
        return parseAsInt(21, false);
    }

    public void setFailedSuboperations(int failedSubops) throws DicomException {
        set(21, new Integer(failedSubops));
    }

    public int getWarningSuboperations() throws DicomException {
        return parseAsInt(22, false);
    }

    public void setWarningSuboperations(int warningSubops) throws DicomException {
        set(22, new Integer(warningSubops));
    }

    /**
     * This reads the same key that setMoveOriginatorMessageID writes. Unlike the sub-operation
     * counts it is mandatory, so it throws when absent.
     */
    public int getMoveOriginatorID() throws DicomException {
        return parseAsInt(24);
    }

    public void setMoveOriginatorMessageID(int moveOriginatorMessageID) throws DicomException {
        set(24, new Integer(moveOriginatorMessageID));
    }

    public void setMoveDestination(String moveDestinationAE) throws DicomException {
        set(6, moveDestinationAE);
    }

    /**
     * Event and action type IDs are optional reads that return -1 when absent.
     */
    public int getEventTypeID() throws DicomException {
        return parseAsInt(15, false);
    }

    public void setEventTypeID(int eventTypeID) throws DicomException {
        set(15, new Integer(eventTypeID));
    }

    public int getActionTypeID() throws DicomException {
        return parseAsInt(18, false);
    }

    public void setActionTypeID(int actionTypeID) throws DicomException {
        set(18, new Integer(actionTypeID));
    }

    /**
     * Maps the stored command code to its hyphenated name. A missing type throws from
     * getCommandType before the switch is reached.
     */
    public String getCommandName() throws DicomException {
        int commandType = getCommandType();
        switch (commandType) {
            case N_EVENT_REPORT_REQUEST:
                return "N-EVENT-REPORT-REQUEST";
            case N_EVENT_REPORT_RESPONSE:
                return "N-EVENT-REPORT-RESPONSE";
            case N_GET_REQUEST:
                return "N-GET-REQUEST";
            case N_GET_RESPONSE:
                return "N-GET-RESPONSE";
            case N_SET_REQUEST:
                return "N-SET-REQUEST";
            case N_SET_RESPONSE:
                return "N-SET-RESPONSE";
            case N_ACTION_REQUEST:
                return "N-ACTION-REQUEST";
            case N_ACTION_RESPONSE:
                return "N-ACTION-RESPONSE";
            case N_CREATE_REQUEST:
                return "N-CREATE-REQUEST";
            case N_CREATE_RESPONSE:
                return "N-CREATE-RESPONSE";
            case N_DELETE_REQUEST:
                return "N-DELETE-REQUEST";
            case N_DELETE_RESPONSE:
                return "N-DELETE-RESPONSE";
            case C_STORE_REQUEST:
                return "C-STORE-REQUEST";
            case C_STORE_RESPONSE:
                return "C-STORE-RESPONSE";
            case C_GET_REQUEST:
                return "C-GET-REQUEST";
            case C_GET_RESPONSE:
                return "C-GET-RESPONSE";
            case C_FIND_REQUEST:
                return "C-FIND-REQUEST";
            case C_FIND_RESPONSE:
                return "C-FIND-RESPONSE";
            case C_MOVE_REQUEST:
                return "C-MOVE-REQUEST";
            case C_MOVE_RESPONSE:
                return "C-MOVE-RESPONSE";
            case C_ECHO_REQUEST:
                return "C-ECHO-REQUEST";
            case C_ECHO_RESPONSE:
                return "C-ECHO-RESPONSE";
            case C_CANCEL_REQUEST:
                return "C-CANCEL-REQUEST";
            // Any code not listed here throws instead of returning a generic name. For example,
            // 0x8FFF throws, since C_CANCEL_REQUEST has no response code.
            default:
                throw new DicomException("Unknown command field: " + commandType);
        }
    }

    /**
     * Sets the type, data flag and message ID, then the SOP class. A failure in the SOP class
     * setter propagates, so no half-built command is returned.
     */
    private static Command newReqCommand(int commandType, int messageID,
            boolean hasData, int sopClassUID) throws DicomException {
        Command cmd = new Command();
        cmd.setCommandType(commandType);
        cmd.hasData(hasData);
        cmd.setMessageID(messageID);
        // Only these four N requests address a specific requested object, so their class goes
        // under the requested SOP class key.
        switch (commandType) {
            case N_GET_REQUEST:
            case N_SET_REQUEST:
            case N_ACTION_REQUEST:
            case N_DELETE_REQUEST:
                cmd.setRequestedSOPClass(sopClassUID);
                break;

            // All other requests, including N-EVENT-REPORT, N-CREATE and every C request, store
            // the class as the affected SOP class.
            default:
                cmd.setAffectedSOPClass(sopClassUID);
                break;
        }
        return cmd;
    }

    /**
     * The request's message ID goes into the response message ID, which is how a response is tied
     * to its request. Responses always use the affected SOP class key.
     */
    private static Command newResCommand(int commandType, int messageID,
            boolean hasData, int affectedSOPClassUID) throws DicomException {
        Command cmd = new Command();
        cmd.setCommandType(commandType);
        cmd.hasData(hasData);
        // Responses never set their own message ID, so getMessageID on a response throws.
        cmd.setResponseMessageID(messageID);
        cmd.setAffectedSOPClass(affectedSOPClassUID);
        return cmd;
    }

    public static Command createCEchoReq(int messageID, int affectedSOPClassUID) throws DicomException {
        return newReqCommand(C_ECHO_REQUEST, messageID, false, affectedSOPClassUID);
    }

    /**
     * The request must carry an affected SOP class. A request of the wrong kind makes
     * getAffectedSOPClass throw.
     */
    public static Command createCEchoRes(Command cechoreqcmd, int status) throws DicomException {
        Command cmd = newResCommand(C_ECHO_RESPONSE, cechoreqcmd.getMessageID(), false,
            cechoreqcmd.getAffectedSOPClass());
        cmd.setStatus(status);
        return cmd;
    }

    public static Command createCStoreReq(int messageID, int affectedSOPClassUID, int priority,
            String affectedSOPInstanceUID) throws DicomException {
        Command cmd = newReqCommand(C_STORE_REQUEST, messageID, true, affectedSOPClassUID);
        cmd.setAffectedSOPInstance(affectedSOPInstanceUID);
        cmd.setPriority(priority);
        return cmd;
    }

    /**
     * The response's data flag is fixed at false regardless of the request.
     */
    public static Command createCStoreRes(Command cStoreReq, int status) throws DicomException {
        Command cmd = newResCommand(C_STORE_RESPONSE, cStoreReq.getMessageID(), false,
            cStoreReq.getAffectedSOPClass());
        // The affected instance is copied from the request, so a C-STORE request built without an
        // instance UID makes this throw.
        cmd.setAffectedSOPInstance(cStoreReq.getAffectedSOPInstance());
        cmd.setStatus(status);
        return cmd;
    }

    public static Command createCFindReq(int messageID, int affectedSOPClassUID, int priority)
            throws DicomException {
        Command cmd = newReqCommand(C_FIND_REQUEST, messageID, true, affectedSOPClassUID);
        cmd.setPriority(priority);
        return cmd;
    }

    /**
     * The identifier flag becomes the data flag, telling the receiver whether a data set follows
     * this response.
     */
    public static Command createCFindRes(Command cFindReq, int status, boolean identifier)
            throws DicomException {
        Command cmd = newResCommand(C_FIND_RESPONSE, cFindReq.getMessageID(), identifier,
            cFindReq.getAffectedSOPClass());
        cmd.setStatus(status);
        return cmd;
    }

    /**
     * Only the type, a false data flag and the response message ID are set. getAffectedSOPClass
     * and getRequestedSOPClass on the result throw.
     */
    public static Command createCCancel(Command cReq) throws DicomException {
        Command cmd = new Command();
        cmd.setCommandType(C_CANCEL_REQUEST);
        cmd.hasData(false);
        // The request's message ID is the one being cancelled. The request itself must have a
        // message ID, or this throws.
        cmd.setResponseMessageID(cReq.getMessageID());
        return cmd;
    }

    public static Command createCGetReq(int messageID, int affectedSOPClassUID, int priority)
            throws DicomException {
        Command cmd = newReqCommand(C_GET_REQUEST, messageID, true, affectedSOPClassUID);
        cmd.setPriority(priority);
        return cmd;
    }

    public static Command createCGetRes(Command cGetReq, int status, boolean identifier)
            throws DicomException {
        Command cmd = newResCommand(C_GET_RESPONSE, cGetReq.getMessageID(), identifier,
            cGetReq.getAffectedSOPClass());
        cmd.setStatus(status);
        return cmd;
    }

    public static Command createCMoveReq(int messageID, int affectedSOPClassUID, int priority,
            String moveDestinationAE) throws DicomException {
        Command cmd = newReqCommand(C_MOVE_REQUEST, messageID, true, affectedSOPClassUID);
        cmd.setPriority(priority);
        cmd.setMoveDestination(moveDestinationAE);
        return cmd;
    }

    public static Command createCMoveRes(Command cMoveReq, int status, boolean identifier)
            throws DicomException {
        Command cmd = newResCommand(C_MOVE_RESPONSE, cMoveReq.getMessageID(), identifier,
            cMoveReq.getAffectedSOPClass());
        cmd.setStatus(status);
        return cmd;
    }

    /**
     * N-EVENT-REPORT takes the default branch of newReqCommand, so its class is stored as affected
     * and its instance is set as affected to match.
     */
    public static Command createNEventReportReq(int messageID, int affectedSOPClassUID,
            String affectedSOPInstanceUID, int eventTypeID, boolean identifier) throws DicomException {
        Command cmd = newReqCommand(N_EVENT_REPORT_REQUEST, messageID, identifier, affectedSOPClassUID);
        cmd.setAffectedSOPInstance(affectedSOPInstanceUID);
        cmd.setEventTypeID(eventTypeID);
        return cmd;
    }

    public static Command createNEventReportRes(Command nEventReportReq, int status,
            boolean identifier) throws DicomException {
        Command cmd = newResCommand(N_EVENT_REPORT_RESPONSE, nEventReportReq.getMessageID(),
            identifier, nEventReportReq.getAffectedSOPClass());
        cmd.setStatus(status);
        // This repeats the data flag already set by newResCommand with the same value, so the
        // stored result does not change.
        cmd.hasData(identifier);
        return cmd;
    }

    public static Command createNGetReq(int messageID, int requestedSOPClassUID,
            String requestedSOPInstanceUID) throws DicomException {
        Command cmd = newReqCommand(N_GET_REQUEST, messageID, false, requestedSOPClassUID);
        cmd.setRequestedSOPInstance(requestedSOPInstanceUID);
        return cmd;
    }

    /**
     * The N-GET, N-SET, N-ACTION and N-DELETE responses read the request's requested class and
     * instance and write them as affected. A request built by another factory, such as
     * createCStoreReq, lacks these keys and throws.
     */
    public static Command createNGetRes(Command nGetReq, int status, boolean identifier)
            throws DicomException {
        Command cmd = newResCommand(N_GET_RESPONSE, nGetReq.getMessageID(), identifier,
            nGetReq.getRequestedSOPClass());
        // The requested instance of the request becomes the affected instance of the response.
        cmd.setAffectedSOPInstance(nGetReq.getRequestedSOPInstance());
        cmd.setStatus(status);
        return cmd;
    }

    public static Command createNSetReq(int messageID, int requestedSOPClassUID,
            String requestedSOPInstanceUID) throws DicomException {
        Command cmd = newReqCommand(N_SET_REQUEST, messageID, true, requestedSOPClassUID);
        cmd.setRequestedSOPInstance(requestedSOPInstanceUID);
        return cmd;
    }

    public static Command createNSetRes(Command nSetReq, int status, boolean identifier)
            throws DicomException {
        Command cmd = newResCommand(N_SET_RESPONSE, nSetReq.getMessageID(), identifier,
            nSetReq.getRequestedSOPClass());
        cmd.setAffectedSOPInstance(nSetReq.getRequestedSOPInstance());
        cmd.setStatus(status);
        return cmd;
    }

    public static Command createNActionReq(int messageID, int requestedSOPClassUID,
            String requestedSOPInstanceUID, int actionTypeID, boolean identifier) throws DicomException {
        Command cmd = newReqCommand(N_ACTION_REQUEST, messageID, identifier, requestedSOPClassUID);
        cmd.setRequestedSOPInstance(requestedSOPInstanceUID);
        cmd.setActionTypeID(actionTypeID);
        return cmd;
    }

    public static Command createNActionRes(Command nActionReq, int status, boolean identifier)
            throws DicomException {
        Command cmd = newResCommand(N_ACTION_RESPONSE, nActionReq.getMessageID(), identifier,
            nActionReq.getRequestedSOPClass());
        cmd.setAffectedSOPInstance(nActionReq.getRequestedSOPInstance());
        cmd.setStatus(status);
        return cmd;
    }

    public static Command createNCreateReq(int messageID, int affectedSOPClassUID,
            String affectedSOPInstanceUID, boolean identifier) throws DicomException {
        Command cmd = newReqCommand(N_CREATE_REQUEST, messageID, identifier, affectedSOPClassUID);
        cmd.setAffectedSOPInstance(affectedSOPInstanceUID);
        return cmd;
    }

    public static Command createNCreateRes(Command nCreateReq, int status, boolean identifier)
            throws DicomException {
        Command cmd = newResCommand(N_CREATE_RESPONSE, nCreateReq.getMessageID(), identifier,
            nCreateReq.getAffectedSOPClass());
        cmd.setAffectedSOPInstance(nCreateReq.getAffectedSOPInstance());
        cmd.setStatus(status);
        return cmd;
    }

    public static Command createNDeleteReq(int messageID, int requestedSOPClassUID,
            String requestedSOPInstanceUID) throws DicomException {
        Command cmd = newReqCommand(N_DELETE_REQUEST, messageID, false, requestedSOPClassUID);
        cmd.setRequestedSOPInstance(requestedSOPInstanceUID);
        return cmd;
    }

    /**
     * The data flag is always false here, as in createCEchoRes and createCStoreRes.
     */
    public static Command createNDeleteRes(Command nDeleteReq, int status) throws DicomException {
        Command cmd = newResCommand(N_DELETE_RESPONSE, nDeleteReq.getMessageID(), false,
            nDeleteReq.getRequestedSOPClass());
        cmd.setAffectedSOPInstance(nDeleteReq.getRequestedSOPInstance());
        cmd.setStatus(status);
        return cmd;
    }

    /**
     * Shorthand that treats the value as mandatory.
     */
    private int parseAsInt(int tag) throws DicomException {
        return parseAsInt(tag, true);
    }

    /**
     * Returns the stored Integer's value. When the value is missing it throws if mandatory is true
     * and otherwise returns -1.
     */
    private int parseAsInt(int tag, boolean mandatory) throws DicomException {
        Object o = get(tag);
        if (o == null) {
            if (mandatory) {
                throw new DicomException(errorString(tag, "tag value missing"));
            } else
            {
                // This -1 is also what the optional getters return, so callers must treat -1 as
                // "not present".
                return -1; // optional tag absent
            }
        }
        return ((Integer) o).intValue();
    }

    /**
     * A missing value throws. A stored value that is not a String fails the cast with a
     * ClassCastException instead of a DicomException.
     */
    private String parseAsString(int tag) throws DicomException {
        Object o = get(tag);
        if (o == null) {
            throw new DicomException(errorString(tag, "tag value missing"));
        }

        return (String) o;
    }

    /**
     * Converts the stored UID string back to its SOPClass int constant. It throws if the value is
     * missing or unknown to SOPClass.
     */
    private int parseAsSOPClass(int tag) throws DicomException {
        Object o = get(tag);
        if (o == null) {
            throw new DicomException(errorString(tag, "tag value missing"));
        }

        try {
            // The unknown-UID error is replaced with a DicomException that names the offending
            // value, and the original exception is not attached as a cause.
            return SOPClass.getUIDEntry((String) o).getConstant();
        } catch (UnknownUIDException ex) {
            throw new DicomException("SOP Class/Meta SOP Class '" + o + "' not found in dictionary");
        }
    }

    /**
     * Builds messages such as "unable to extract <description of tag> tag value from command: tag
     * value missing", where the description comes from DDict.getDescription.
     */
    private String errorString(int tag, String error) {
        StringBuffer sb = new StringBuffer();
        sb.append("unable to extract ");
        sb.append(DDict.getDescription(tag));
        sb.append(" tag value from command");
        // With a null error the ": " separator is left out, so the message ends at "from command".
        if (error != null) {
            sb.append(": ");
            sb.append(error);
        }

        return sb.toString();
    }
}
