package com.ge.med.terra.jami.remote.session;

import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.tap.util.clientServer.XmBasicService;
import com.ge.med.terra.tap.util.clientServer.XmSession;

/**
 * Client of the remote "terminate" service: asks the process at the other end of a session to
 * end.
 */
public class TermService extends XmBasicService {

    /**
     * This index must match the position of "terminate" in the setMethods array.
     */
    private static final byte TERMINATE = 0;

    public TermService(XmSession xms) {
        setMethods(new String[] { "terminate" });
        installInto(xms);
    }

    // the server end's instance: it has no terminate(byte[]), so the session answers the call and
    // ends the process
    public TermService() {
    }

    /** Asks the remote process to terminate. */
    public void terminate() {
        // Failures are only logged, so the caller never learns whether the remote end stopped.
        try {
            callSync(TERMINATE, null);
        } catch (Exception e) {
            XpLog.warning("terminate failed: " + e);
        }
    }
}
