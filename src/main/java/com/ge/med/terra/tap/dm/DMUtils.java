package com.ge.med.terra.tap.dm;

/** Names shared by sessions: session properties, transfer syntaxes and session commands. */
public final class DMUtils {
  public static final String PROPERTY_SESSION_TYPE = "tap.dm.session.type";
  public static final String PROPERTY_SESSION_REP = "tap.dm.session.rep";
  public static final String PROPERTY_SESSION_ARGS = "tap.dm.session.args";

  /** Transfer syntax UIDs (the compressed ones match as prefixes). */
  public static final String TS_ILE = "1.2.840.10008.1.2";
  /**
   * TS_ILE is a prefix of every other syntax here, so compare the uncompressed ones exactly. A
   * prefix test on TS_ILE would match them all.
   */
  public static final String TS_ELE = "1.2.840.10008.1.2.1";
  public static final String TS_EBE = "1.2.840.10008.1.2.2";
  public static final String TS_JPEGBaseline = "1.2.840.10008.1.2.4.50";
  /** JPEG lossless, process 14, selection value 1 (decoded as codec 8197). */
  public static final String TS_JPEGLossless = "1.2.840.10008.1.2.4.70";
  public static final String TS_RLELossless = "1.2.840.10008.1.2.5";
  public static final String TS_UNKOWN = "UNKNOWN";

  /** Network session initialisation parameters (name=value arguments). */
  public static final String NW_INIT_CALLED_AE = "calledAE";
  /**
   * These names are the left side of name=value initialisation arguments.
   */
  public static final String NW_INIT_CALLED_HOST = "calledHost";
  public static final String NW_INIT_CALLED_PORT = "calledPort";
  public static final String NW_INIT_CALLING_AE = "callingAE";
  public static final String NW_INIT_IMPL_CLASS_UID = "implClassUID";

  /** Commands sent to network sessions. */
  public static final String MSG_REUSE_NETWORK_ASSOCIATION = "reuseNetworkAssociation";
  public static final String MSG_CLOSE_NETWORK_ASSOCIATION = "closeNetworkAssociation";
  public static final String MSG_CSTORE_DIR = "cstoreDir";
  public static final String MSG_SCP_PORT = "scpPort";
  public static final String MSG_NETWORK_ASSOCIATION_TYPE = "networkAssociationType";
  public static final String MSG_MAKE_NETWORK_ASSOCIATION = "makeNetworkAssociation";
  public static final String MSG_PING_REMOTE_SCP = "pingRemoteScp";
  public static final String MSG_NETWORK_STOP_SERVER = "networkStopServer";

  /**
   * Holds constants only and is never instantiated.
   */
  private DMUtils() {
  }
}
