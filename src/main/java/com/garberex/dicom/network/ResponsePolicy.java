package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

/**
 * How the answer to an association request is judged.
 */
public final class ResponsePolicy {

    private ResponsePolicy() {
    }

    /**
     * Returns the result (0 acceptance) the peer gave for an abstract syntax: acceptance if any
     * presentation context proposed for it was accepted, else the result of the first one.
     * IllegalValueException if the request proposes no context for the abstract syntax.
     */
    public static int getResultForAbstractSyntax(Request request, Acknowledge acknowledge, int abstractSyntax)
            throws IllegalValueException {
        // MIN_VALUE marks that no matching context has been seen yet.
        int first = Integer.MIN_VALUE;
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            if (request.getAbstractSyntax(i).getConstant() != abstractSyntax)
                continue;
            int result = acknowledge.getResult(request.getID(i));
            // One accepted context is enough; the contexts after it are not looked at.
            if (result == 0)
                return 0;
            // Keeps the earliest non-zero result in request order: results 2 then 3 give 2 when
            // none is 0.
            if (first == Integer.MIN_VALUE)
                first = result;
        }
        if (first == Integer.MIN_VALUE)
            throw new IllegalValueException("no presentation context proposed for abstract syntax " + abstractSyntax);
        return first;
    }
}
