/*
 * Keeps a static registry of character sets. Each entry pairs a defined term and a description
 * with optional G1 and G0 escape-sequence bytes and a Java charset name. Every public constant is
 * built through create, which stores it in a shared map keyed by its defined term. create also
 * logs a warning when the platform cannot resolve the Java charset name. Callers find an entry by
 * defined term or by escape bytes, then call getJavaCharset to get the platform charset.
 */
package com.garberex.dicom.charset;

import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class DicomCharset {
    
    /**
     * Static and initialized before the constants below, because create may log while those
     * constants are being built.
     */
    protected static JdtLogger log =
        Jdt.getJdtLoggerFactory().getJdtLogger(DicomCharset.class);
        
    /**
     * Must be declared above the constants. Static initializers run in textual order, so create
     * would hit a null map if this field came later. Keys are defined terms and values are the
     * registered instances.
     */
    private static final HashMap map = new HashMap();
    
    /**
     * Each constant is built from a defined term, a description, G1 escape bytes, G0 escape bytes
     * and a Java charset name. The escape arrays hold the bytes that follow the escape character.
     * Entries that pass null for both arrays are found by the byte lookup only when it is given
     * null.
     */
    public static final DicomCharset DEFAULT = create("","Default repertoire",null,null,"US-ASCII");
    public static final DicomCharset ISO_IR_100 = create("ISO_IR 100","Latin alphabet No. 1",null,null,"ISO-8859-1");
    public static final DicomCharset ISO_IR_101 = create("ISO_IR 101","Latin alphabet No. 2",null,null,"ISO-8859-2");
    public static final DicomCharset ISO_IR_109 = create("ISO_IR 109","Latin alphabet No. 3",null,null,"ISO-8859-3");
    public static final DicomCharset ISO_IR_110 = create("ISO_IR 110","Latin alphabet No. 4",null,null,"ISO-8859-4");
    public static final DicomCharset ISO_IR_144 = create("ISO_IR 144","Cyrillic",null,null,"ISO-8859-5");
    public static final DicomCharset ISO_IR_127 = create("ISO_IR 127","Arabic",null,null,"ISO-8859-6");
    public static final DicomCharset ISO_IR_126 = create("ISO_IR 126","Greek",null,null,"ISO-8859-7");
    public static final DicomCharset ISO_IR_138 = create("ISO_IR 138","Hebrew",null,null,"ISO-8859-8");
    public static final DicomCharset ISO_IR_148 = create("ISO_IR 148","Latin alphabet No. 5",null,null,"ISO-8859-9");
    public static final DicomCharset ISO_IR_13 = create("ISO_IR 13","Japanese",null,null,"JIS_X0201");
    public static final DicomCharset ISO_IR_166 = create("ISO_IR 166","Thai",null,null,"TIS-620");
    /**
     * From here on, entries carry two- or three-byte sequences. Some have only a G0 sequence, and
     * ISO_2022_IR_149 has only a G1 sequence.
     */
    public static final DicomCharset ISO_2022_IR_6 = create("ISO 2022 IR 6","Default repertoire (Code Extensions)",null,new byte[] {(byte)'(',(byte)'B'},"US-ASCII");
    public static final DicomCharset ISO_2022_IR_100 = create("ISO 2022 IR 100","Latin alphabet No. 1 (Code Extensions)",new byte[] {(byte)'-',(byte)'A'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-1");
    public static final DicomCharset ISO_2022_IR_101 = create("ISO 2022 IR 101","Latin alphabet No. 2 (Code Extensions)",new byte[] {(byte)'-',(byte)'B'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-2");
    public static final DicomCharset ISO_2022_IR_109 = create("ISO 2022 IR 109","Latin alphabet No. 3 (Code Extensions)",new byte[] {(byte)'-',(byte)'C'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-3");
    public static final DicomCharset ISO_2022_IR_110 = create("ISO 2022 IR 110","Latin alphabet No. 4 (Code Extensions)",new byte[] {(byte)'-',(byte)'D'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-4");
    public static final DicomCharset ISO_2022_IR_144 = create("ISO 2022 IR 144","Cyrillic (Code Extensions)",new byte[] {(byte)'-',(byte)'L'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-5");
    public static final DicomCharset ISO_2022_IR_127 = create("ISO 2022 IR 127","Arabic (Code Extensions)",new byte[] {(byte)'-',(byte)'G'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-6");
    public static final DicomCharset ISO_2022_IR_126 = create("ISO 2022 IR 126","Greek (Code Extensions)",new byte[] {(byte)'-',(byte)'F'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-7");
    public static final DicomCharset ISO_2022_IR_138 = create("ISO 2022 IR 138","Hebrew (Code Extensions)",new byte[] {(byte)'-',(byte)'H'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-8");
    public static final DicomCharset ISO_2022_IR_148 = create("ISO 2022 IR 148","Latin alphabet No. 5 (Code Extensions)",new byte[] {(byte)'-',(byte)'M'},new byte[] {(byte)'(',(byte)'B'},"ISO-8859-9");
    public static final DicomCharset ISO_2022_IR_13 = create("ISO 2022 IR 13","Japanese (Code Extensions)",new byte[] {(byte)')',(byte)'I'},new byte[] {(byte)'(',(byte)'J'},"JIS_X0201");
    public static final DicomCharset ISO_2022_IR_166 = create("ISO 2022 IR 166","Thai (Code Extensions)",new byte[] {(byte)'-',(byte)'T'},new byte[] {(byte)'(',(byte)'B'},"TIS-620");
    public static final DicomCharset ISO_2022_IR_87 = create("ISO 2022 IR 87","Japanese (JIS X 0208)",null,new byte[] {(byte)'$',(byte)'B'},"x-JIS0208");
    public static final DicomCharset ISO_2022_IR_159 = create("ISO 2022 IR 159","Japanese (JIS X 0212)",null,new byte[] {(byte)'$',(byte)'(',(byte)'D'},"JIS_X0212-1990");
    public static final DicomCharset ISO_2022_IR_149 = create("ISO 2022 IR 149","Korean (KS X 1001)",new byte[] {(byte)'$',(byte)')',(byte)'C'},null,"EUC-KR");
    public static final DicomCharset ISO_IR_192 = create("ISO_IR 192", "Unicode in UTF-8", null, null, "UTF-8");
    public static final DicomCharset GB18030 = create("GB18030", "GB18030", null, null, "GB18030");
    
    private String description;
    private String definedTerm;
    /**
     * Both escape arrays are kept as passed, not copied, and the getters return these same arrays.
     * Null means the set has no sequence for that register.
     */
    private byte[] escapeSequence1;
    private byte[] escapeSequence2;
    /**
     * Only the name is stored; the Charset itself is resolved again on each call to
     * getJavaCharset.
     */
    private String jCharsetName;
    
    /**
     * Class constructor.
     * @param definedTerm defined term
     * @param description textual description
     * @param escapeSequence1 escape sequence for G1 (may be null)
     * @param escapeSequence2 escape sequence for G0 (may be null)
     * @param jCharsetName name (JCharset)
     */
    public DicomCharset(String definedTerm, String description, byte[] escapeSequence1, byte[] escapeSequence2, 
                                String jCharsetName ) {
        // Instances built directly with this constructor are not put in the map, so neither lookup
        // finds them; only create registers.
        this.description = description;
        this.definedTerm = definedTerm;
        this.escapeSequence1 = escapeSequence1;
        this.escapeSequence2 = escapeSequence2;
        this.jCharsetName = jCharsetName;
    }
    
    /**
     * Factory method for this class, registers the created charset for lookup.
     * @param defTerm defined term
     * @param description textual description
     * @param esc1 escape sequence for G1 (may be null)
     * @param esc2 escape sequence for G0 (may be null)
     * @param jcharset name (JCharset)
     */
    private static DicomCharset create(String defTerm, String description, byte[] esc1, 
                                       byte[] esc2, String jcharset ) {
        
        DicomCharset dcs = new DicomCharset(defTerm, description, esc1, esc2, jcharset);
        // Registers before checking availability, so a charset missing on this platform is still
        // found by lookup and only fails later, when getJavaCharset is called. A repeated defined
        // term would replace the earlier map entry.
        map.put(defTerm,dcs);
        // Charset.forName is called only as a probe; its result is discarded.
        try {
            // see if charset is available on this platform 
            Charset.forName(jcharset);
        }
        catch (IllegalCharsetNameException ex) {
            // Both catch blocks build the same warning, for example "charset ISO_IR 166 (TIS-620)
            // not available, ..." followed by the exception text. Creation continues in either
            // case.
            StringBuffer msg = new StringBuffer();
            msg.append("charset ");
            msg.append(defTerm);
            msg.append(" (");
            msg.append(jcharset);
            msg.append(") not available, no decoding/encoding in this charset possible. ");
            msg.append(ex);
            log.warn(msg.toString());
        } catch (UnsupportedCharsetException ex) {
            StringBuffer msg = new StringBuffer();
            msg.append("charset ");
            msg.append(defTerm);
            msg.append(" (");
            msg.append(jcharset);
            msg.append(") not available, no decoding/encoding in this charset possible. ");
            msg.append(ex);
            log.warn(msg.toString());
        }
        // Returned even when the charset could not be resolved.
        return dcs;
    }
    
    //acces methods:
    
    /**
     * Retrieve a DicomCharset based on its defined term.
     * @param definedTerm
     * @return the charset, null if not found
     */
    public static DicomCharset lookup(String definedTerm) {
        // Exact string match on the defined term. Returns null for unknown terms and for instances
        // never registered through create.
        return (DicomCharset) map.get(definedTerm);
    }
    
    /**
     * Retrieve a DicomCharset based on its escape-sequence.
     * @param escapeSequence
     * @return the charset, null if not found
     */
    public static DicomCharset lookup(byte[] escapeSequence) {
        DicomCharset dc = null;
        // Linear scan over all registered entries in HashMap iteration order. The first entry
        // whose G1 or G0 sequence equals the argument wins, with G1 checked before G0 on each
        // entry.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            dc = (DicomCharset) map.get(it.next());
            // Arrays.equals compares length and content, so a two-byte argument never matches a
            // three-byte sequence. A null argument matches any entry whose sequence is null.
            if (Arrays.equals(escapeSequence,dc.escapeSequence1)) {
                return dc;
            }
            if (Arrays.equals(escapeSequence,dc.escapeSequence2)) {
                return dc;
            }
        }
        // Reached when no entry matches.
        return null;
    }
    
    /**
     * Get the JCharset associated with this DicomCharset.
     * @return the JCharset
     * @exception UnsupportedCharsetException if the given charset-name is not supported.
     * @exception IllegalCharsetNameException if the given charset-name is illegal.
     */
    public Charset getJavaCharset() throws UnsupportedCharsetException, IllegalCharsetNameException {
        // Throws UnsupportedCharsetException or IllegalCharsetNameException when the name cannot
        // be resolved here, the same condition that create only logs.
        return Charset.forName(jCharsetName);
    }
    
    /**
     * @return the defined term
     */
    public String getDefinedTerm() {
        // The key under which create registered this instance.
        return definedTerm;
    }

    /**
     * Method getEscapeSequenceG1.
     * @return byte[]
     */
    public byte[] getEscapeSequenceG1() {
        // Returns the stored array, or null when the set has no G1 sequence.
        return escapeSequence1;
    }

    /**
     * Method getEscapeSequenceG0.
     * @return byte[]
     */
    public byte[] getEscapeSequenceG0() {
        // Returns the stored array, or null when the set has no G0 sequence.
        return escapeSequence2;
    }

}
