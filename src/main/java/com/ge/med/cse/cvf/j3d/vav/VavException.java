package com.ge.med.cse.cvf.j3d.vav;

/**
 * A failure of the batch (volume and view) processing; the message is the error code's message and,
 * where the volume check gave one, the check's result text.
 */
public class VavException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** The batch errors and their messages. */
    public static enum VavErrorCodes {
        /**
         * Each constant's text is the start of the exception message.
         */
        VAV_INVALID_BATCH_PROTOCOL("Invalid batch protocol"),
        VAV_INVALID_VOLUME("Invalid volume"),
        VAV_UNSUPPORTED_DATA_TYPE("Unsupported data type"),
        VAV_VOLUME_SIZE_TOO_BIG("Volume size too big"),
        VAV_LOADED_INCORRECT_VOLUME("Loaded volume does not belong to the requested series"),
        VAV_LOAD_VOLUME_FAILED("Loading the volume failed"),
        VAV_RESERVE_SPACE_FAILED("Reserving disk space failed"),
        VAV_BATCH_IMAGE_SAVE_FAILED("Saving a batch image failed");

        private final String message;

        private VavErrorCodes(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public VavException(VavErrorCodes errorCode) {
        // Without a check result, the message is only the code's text.
        this(null, errorCode);
    }

    /**
     * @param status the volume check's result text, or null
     * @param errorCode the error
     */
    public VavException(String status, VavErrorCodes errorCode) {
        // For example "Invalid volume: " followed by the check's text.
        super((status == null) ? errorCode.getMessage() : errorCode.getMessage() + ": " + status);
    }
}
