package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharsetCoder;
import com.garberex.log.DefaultJdtLoggerFactory;
import com.garberex.log.JdtLoggerFactory;

import java.util.Date;

/**
 * Contains some constants that are valid throughout a single JVM session.
 */
public final class Jdt {

    private Jdt() {}

    /**
     * These are filled by method calls, so they are not compile-time constants. Other classes read
     * them at run time instead of inlining them.
     */
    public static final String MAJOR_VERSION = JdtBuild.getMajorVersion();

    public static final String MINOR_VERSION = JdtBuild.getMinorVersion();

    public static final int BUILD = JdtBuild.getBuild();

    public static final long BUILDTIME = JdtBuild.getBuildTime();

    public static final String DEFAULT_IMPLEMENTATION_CLASS_UID = "1.2.826.0.1.3680043.2.60.0.1";

    /**
     * With the current build values this is "jdt260_35", 9 characters, within the 16-character
     * limit that the setter enforces.
     */
    public static final String DEFAULT_IMPLEMENTATION_VERSION_NAME = "jdt" + MAJOR_VERSION + MINOR_VERSION + "_" + BUILD;

    private static boolean dsAsString = true;

    private static boolean fixDA = false;

    private static boolean noSeqDelim = false;

    private static boolean keepPN = true;

    private static boolean lookupDDict = false;

    private static boolean throwCodingException = false;

    private static boolean usePlatformCharset = false;

    private static boolean readFileMetaImplicit = false;

    private static boolean pnAsByteArray = false;

    private static boolean undefLengthSeq = true;

    private static boolean grouplengths = true;

    /**
     * No system property sets this flag; only setReadIncompleteTag changes it.
     */
    private static boolean readincompletetag = false;

    private static String IMPLEMENTATION_CLASS_UID = DEFAULT_IMPLEMENTATION_CLASS_UID;

    private static String IMPLEMENTATION_VERSION_NAME = DEFAULT_IMPLEMENTATION_VERSION_NAME;

    private static JdtLoggerFactory jdtLoggerFactory = new DefaultJdtLoggerFactory();

    /**
     * A single coder instance is shared by every caller in the JVM.
     */
    private static DicomCharsetCoder dicomCharsetCoder = new DicomCharsetCoder();

    static {
        dsAsString    = getSystemProperty("jdt.types.dsstring",          "true",  "true");
        fixDA         = getSystemProperty("jdt.types.fixda",             "false", "true");
        noSeqDelim    = getSystemProperty("jdt.types.noseqdelim",        "false", "true");
        keepPN        = getSystemProperty("jdt.types.keeppn",            "true",  "true");
        lookupDDict   = getSystemProperty("jdt.types.lookupddict",       "false", "true");
        throwCodingException
                      = getSystemProperty("jdt.charsets.throwcodingexception",
                                                                         "false", "true");
        usePlatformCharset
                      = getSystemProperty("jdt.charsets.useplatformcharset",
                                                                         "false", "true");

        readFileMetaImplicit
                      = getSystemProperty("jdt.types.readfilemetaimplicit",
                                                                         "false", "true");
        pnAsByteArray = getSystemProperty("jdt.types.pnasbytearray",     "false", "true");

        undefLengthSeq = getSystemProperty("jdt.io.undeflengthseq",      "true",  "true");
        grouplengths   = getSystemProperty("jdt.io.grouplengths",        "true",  "true");
    }

    /**
     * Only the text "true", in any case, yields true. Any other value, such as "yes", yields false
     * even where the default is true. If the security manager denies access, the default is used.
     */
    private static final boolean getSystemProperty(String property, String defVal, String shouldEqual) {
        SecurityManager secMgr = System.getSecurityManager();
        if (secMgr != null) {
            try {
                secMgr.checkPropertyAccess(property);
            } catch (SecurityException ex) {
                return defVal.equalsIgnoreCase(shouldEqual);
            }
        }
        return System.getProperty(property, defVal).equalsIgnoreCase(shouldEqual);
    }

    /**
     * Returns Version of JDT, e.g. "JDT 2.20"
     */
    public static String getVersion() {
        // With the current build values this gives "JDT 2.60".
        return "JDT " + MAJOR_VERSION + "." + MINOR_VERSION;
    }

    /**
     * Current build number of JDT.
     */
    public static int getBuild() {
        return BUILD;
    }

    /**
     * Time of build
     */
    public static long getBuildTime() {
        return BUILDTIME;
    }

    /**
     * Info about JDT: version and information of the producer.
     */
    public static String getAboutInfo() {
        return getVersion() + " (c) 1999 - 2005 Example Vendor (www.vendor.example)";
    }

    /** Returns the value of the property "jdt.types.dsstring" (default is
     * true)
     *
     * @return whether DS values are handled as strings */
    public static boolean isDSAsString() {
        return dsAsString;
    }

    /** Sets whether DS values are handled as strings
     *
     * @param b
     *            value that shall be set */
    public static void setDSAsString(boolean b) {
        // All setters in this class change state for the whole JVM and affect every later read.
        dsAsString = b;
    }

    /**
     * Whether dates are fixed; property "jdt.types.fixda". Default false
     */
    public static boolean isFixDA() {
        return fixDA;
    }

    /**
     * Sets whether dates are fixed. Default false
     */
    public static void setFixDA(boolean b) {
        fixDA = b;
    }

    /**
     * Whether the Sequence Delimitation Tag is left unchecked; property
     * "jdt.types.noseqdelim". Default false.
     */
    public static boolean isNoSeqDelim() {
        return noSeqDelim;
    }

    /**
     * Sets whether the Sequence Delimitation Tag is left unchecked. Default
     * false
     */
    public static void setNoSeqDelim(boolean b) {
        noSeqDelim = b;
    }

    /**
     * Whether ^ characters in PN values are kept; property "jdt.types.keeppn".
     * Default true
     */
    public static boolean isKeepPN() {
        return keepPN;
    }

    /**
     * Sets whether ^ characters in PN values are kept. Default true
     */
    public static void setKeepPN(boolean b) {
        keepPN = b;
    }

    /**
     * <code>isLookupDDict</code> should be set to true when looking in the
     * integrated data dictionary on first instance before reading data.
     */
    public static boolean isLookupDDict() {
        return lookupDDict;
    }

    /**
     * When true look in the integrated data dictionary on first instance before
     * reading data.
     */
    public static void setLookupDDict(boolean b) {
        lookupDDict = b;
    }

    /**
     * <code>isReadFileMetaImplicit</code> should be set to true if the
     * transfersyntax after reading the filemetainformation has to be implicit.
     * Default false
     */
    public static boolean isReadFileMetaImplicit() {
        return readFileMetaImplicit;
    }

    /**
     * When true read the transfersyntax after reading the filemetainformation
     * implicit rather than explicit.
     */
    public static void setReadFileMetaImplicit(boolean b) {
        readFileMetaImplicit = b;
    }

    /**
     * <code>isPNAsByteArray</code> should be set to true if VR with type PN
     * should be read/write as array of bytes, not as array of strings. Default
     * false
     */
    public static boolean isPNAsByteArray() {
        return pnAsByteArray;
    }

    /**
     * When true VR with type PN should be read/write as array of bytes, not as
     * array of strings. Default false
     */
    public static void setPNAsByteArray(boolean b) {
        pnAsByteArray = b;
    }

    /**
     * Sequences will get fixed length if this is false instead of default
     * undefined length when using default writing options. Default true
     * 
     * @see #setWriteDefaultGroupLengths
     */
    public static boolean isWriteDefaultUndefLenSequences() {
        return Jdt.undefLengthSeq;
    }

    /**
     * Sequences will get fixed length if this is false instead of default
     * undefined length when using default writing options
     * 
     * @see #isWriteDefaultUndefLenSequences
     * @see #setWriteDefaultGroupLengths
     */
    public static void setWriteDefaultUndefLenSequences(boolean b) {
        Jdt.undefLengthSeq = b;
    }

    /**
     * Whether group lengths (0xgggg0000) are written when using default
     * writing options. Default true
     * 
     * @see #isWriteDefaultUndefLenSequences
     * @see #setWriteDefaultGroupLengths
     */
    public static boolean isWriteDefaultGroupLengths() {
        return Jdt.grouplengths;
    }

    /**
     * Sets whether group lengths (0xgggg0000) are written when using default
     * writing options.
     * 
     * @see #isWriteDefaultUndefLenSequences
     * @see #setWriteDefaultUndefLenSequences
     */
    public static void setWriteDefaultGroupLengths(boolean b) {
        Jdt.grouplengths = b;
    }

    /**
     * Whether tags whose header or value cannot be read completely are still
     * read. Default false
     */
    public static boolean isReadIncompleteTag() {
        return Jdt.readincompletetag;
    }

    /**
     * Sets whether tags whose header or value cannot be read completely are
     * still read.
     */
    public static void setReadIncompleteTag(boolean b) {
        Jdt.readincompletetag = b;
    }

    /**
     * Sets the {@link com.garberex.log.JdtLoggerFactory JdtLoggerFactory}, so
     * you can choose custom logging
     */
    public static void setJdtLoggerFactory(JdtLoggerFactory jdtLoggerFactory) {
        // This replaces the factory for all later callers, and a null argument is stored as given.
        Jdt.jdtLoggerFactory = jdtLoggerFactory;
    }

    /**
     * Get the jdt logger factory
     * 
     * @see com.garberex.log.JdtLoggerFactory JdtLoggerFactory
     */
    public static JdtLoggerFactory getJdtLoggerFactory() {
        return Jdt.jdtLoggerFactory;
    }

    /**
     * Returns the shared DICOM charset coder.
     */
    public static DicomCharsetCoder getCharsetCoder() {
        return dicomCharsetCoder;
    }

    public static void main(String[] args) {
        System.out.println("Example Vendor JDT");
        System.out.println("Version: " + MAJOR_VERSION + "." + MINOR_VERSION);
        System.out.println("Build: " + BUILD);
        // BUILDTIME holds milliseconds since the epoch.
        System.out.println("Buildtime: " + new Date(BUILDTIME));
    }

    public static boolean isThrowCodingException() {
        return throwCodingException;
    }

    public static void setThrowCodingException(boolean b) {
        throwCodingException = b;
    }

    public static boolean isUsePlatformCharset() {
        return usePlatformCharset;
    }

    public static void setUsePlatformCharset(boolean b) {
        usePlatformCharset = b;
    }

    /**
     * The UID is stored without any format check.
     */
    public static void setImplementationClassUID(String uid) {
        IMPLEMENTATION_CLASS_UID = uid;
    }

    public static String getImplementationClassUID() {
        return IMPLEMENTATION_CLASS_UID;
    }

    public static void setImplementationVersionName(String name) {
        // At most 16 characters are allowed, and a null name throws NullPointerException here.
        if (name.length() > 16)
            throw new IllegalArgumentException("Implementation Version Name cannot exceed 16 characters");
        IMPLEMENTATION_VERSION_NAME = name;
    }

    public static String getImplementationVersionName() {
        return IMPLEMENTATION_VERSION_NAME;
    }
}
