package com.garberex.dicom.charset;

import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;

/**
 * DicomCharsetCoder encodes and decodes charsets according to the
 * DICOM standard.
 */
public class DicomCharsetCoder {
    
    /**
     * escape character
     */
    public static final byte ESC = (byte)27;
    
    /**
     * control chars for which encoding switches back to the first charset
     */
    public static final char LF = '\n';
    public static final char CR = '\r';
    public static final char FF = '\f';
    
    protected JdtLogger log =
        Jdt.getJdtLoggerFactory().getJdtLogger(DicomCharsetCoder.class);

    /**
     * Constructor.
     */
    public DicomCharsetCoder() {
        super(); 
    }
    
    //encoding
    
    /**
     * Encodes the String into a byte-array.
     * Method encode.
     * @param str the string to encode
     * @return byte[] the encoded string
     * @exception DicomCharsetException when the string cannot be encoded
     */
    public byte[] encode(String str) throws DicomCharsetException {
        return encode(str, DicomCharset.DEFAULT);
    }
    /**
     * Encodes the String into a byte-array using the specified charset.
     * @param str the string to encode
     * @param dicomCharset the charset to use
     * @return byte[] the encoded string
     * @exception DicomCharsetException when the string cannot be encoded
     */
    public byte[] encode(String str, DicomCharset dicomCharset) {
        return encode(str,new DicomCharset[] {dicomCharset},false);
    }
    
    /**
     * Encodes the String into a byte-array, using the 
     * specified array of charsets.
     * @param str the string to encode
     * @param dicomCharsets array of possible DicomCharsets to use
     * @return byte[] the encoded string
     * @exception DicomCharsetException when the string cannot be encoded
     */
    public byte[] encode(String str, DicomCharset dicomCharsets[]) {
        return encode(str,dicomCharsets,false);
    }
    
    /**
     * Encodes the String into a byte-array using the specified charset.
     * @param str the string to encode
     * @param dicomCharset the charset to use
     * @param startWithEscape mandatory escape sequence is 
     *   necessary at the start of a new segment after control char
     * @return byte[] the encoded string
     * @exception DicomCharsetException when the string cannot be encoded
     */
    public byte[] encode(String str, DicomCharset dicomCharset, boolean startWithEscape) {
        return encode(str,new DicomCharset[] {dicomCharset},startWithEscape);
    }
    

    private byte[] createArrayFromBuffer(ByteBuffer bb) {
        // Sized by position(), the number of bytes written, rather than by capacity, so the unused
        // part of the six-bytes-per-character allocation is dropped. An empty string gives an
        // empty array.
        byte[] buffer = new byte[bb.position()];
        bb.rewind();
        bb.get(buffer);
        return buffer;
    }
    /**
     * Encodes the String into a byte-array, using the 
     * specified array of charsets.
     * @param str the string to encode
     * @param dicomCharsets array of DicomCharsets to use
     * @param startWithEscape mandatory escape sequence is 
     *   necessary at the start of a new segment after control char
     * @return byte[] the encoded string
     * @exception DicomCharsetException when the string cannot be encoded
     */
    public byte[] encode(String str, DicomCharset dicomCharsets[], boolean startWithEscape) {
        // Coders are parallel to dicomCharsets by index, and the order is a priority: each
        // character goes to the first charset that can encode it. getJavaCharset throws here if
        // any listed charset is unavailable, even one that would not be needed.
        CharsetEncoder[] coders = new CharsetEncoder[dicomCharsets.length];
        int idx;
        int tempIdx = 0;
        boolean encodable = false;
        // initialize the coders
        for (idx = 0; idx < dicomCharsets.length; idx++) {
            coders[idx] = dicomCharsets[idx].getJavaCharset().newEncoder();
        }
        
        // room for up to 6 bytes per character
        ByteBuffer byteBuffer = ByteBuffer.allocate(str.length() * 6);
        int activeCharsetIdx = 0;
        char c;
        
        encodeLoop: for (int strIdx = 0; strIdx < str.length(); strIdx++) {
            c = str.charAt(strIdx);
            // A control character resets the active charset to index 0. The next character outside
            // the first charset therefore gets a fresh escape, even if it uses the same charset as
            // before the line break.
            if (isDicomControlCharacter(c)) {
                activeCharsetIdx = 0; //switch back to the first charset
            }

            for (idx = 0; idx < coders.length; idx++) {
                // check if a CharEncoder is available for this character
                encodable = false; 
                if (coders[idx].canEncode(c)) { 
                    // Only the first character gets a leading escape, chosen by the charset and
                    // the G0 or G1 half that encodes it. Later switches come from encodeCharacter.
                    if (startWithEscape && (strIdx == 0)) {
                        byte[] esc = getEscapeSequence(dicomCharsets[idx],c);
                        byteBuffer.put(ESC);
                        byteBuffer.put(esc);
                    }
                    
                    // With a single charset the whole string goes to the encoder after only its
                    // first character passed canEncode.
                    if (dicomCharsets.length == 1) {
                        //only one option, we can use the whole string
                        CoderResult cr = coders[idx].encode( CharBuffer.wrap(str), byteBuffer, true);
                        if (cr.isError()) {
                            throw new DicomCharsetException("Unable to encode string with specified charsets", null);
                        }
                        break encodeLoop;
                    } else {
                        // tempIdx keeps the previous charset so that encodeCharacter emits an
                        // escape only on a change. With charsets {IR 6, IR 87}, the text 'a', a
                        // JIS X 0208 character, 'b' becomes: 'a', then ESC $ B and the two JIS
                        // bytes, then ESC ( B and 'b'.
                        tempIdx = (startWithEscape && (strIdx == 0)) ? idx : activeCharsetIdx;
                        activeCharsetIdx = idx;
                        encodeCharacter(c, dicomCharsets[activeCharsetIdx], dicomCharsets[tempIdx], coders[activeCharsetIdx],
                                 byteBuffer);
                    }
                    encodable = true;
                    break; // break out of encoder-loop
                }
            }
            // Reached when no listed charset can encode the character. The whole call fails and no
            // substitute is written.
            if (!encodable) {
                throw new DicomCharsetException("Unable to encode string with specified charsets", null);
            }
        }
        return createArrayFromBuffer(byteBuffer);
    }


    /**
     * Only these three characters reset the charset; TAB and other controls do not.
     */
    private static final boolean isDicomControlCharacter(char c) {
        return ((c == LF) || (c == FF) || (c == CR));
    }
    
    private byte[] getEscapeSequence(DicomCharset chst, char c) {
        // Charset.encode replaces unmappable input instead of throwing. The caller has already
        // checked canEncode for this character.
        ByteBuffer temp = chst.getJavaCharset().encode(CharBuffer.wrap(new char[] {c}));
        temp.rewind();
        byte[] esc;
        // Java bytes are signed, so a first byte from 0x80 to 0xFF reads as negative and selects
        // the G1 escape, while 0x01 to 0x7F selects G0. A zero byte also falls to G1.
        if (temp.get() > 0) {
            //G0
            esc = chst.getEscapeSequenceG0();
            if (esc == null) {
                throw new DicomCharsetException("no G0 escape sequence found for " + chst.getDefinedTerm());
            }
        } else {
            //G1
            esc = chst.getEscapeSequenceG1();
            if (esc == null) {
                throw new DicomCharsetException("no G1 escape sequence found for " + chst.getDefinedTerm());
            }
        }
        return esc;
    }

    private void encodeCharacter(char c, DicomCharset currCharset, DicomCharset prevCharset,
                                 CharsetEncoder coder, ByteBuffer byteBuffer) {

        
        ByteBuffer temp = null;
        try {
            // CharsetEncoder.encode(CharBuffer) resets the encoder and reports unmappable input as
            // an exception, unlike Charset.encode.
            temp = coder.encode(CharBuffer.wrap(new char[] {c}));
            temp.rewind();
        } catch (CharacterCodingException ex) {
            throw new DicomCharsetException("Unable to encode character:" + ex,ex);
        }

        // Compared by identity. Two distinct objects for the same defined term still count as a
        // change and emit an escape.
        if (currCharset != prevCharset) {
            byte[] esc;
            if (temp.get() > 0) {
                //G0
                esc = currCharset.getEscapeSequenceG0();
                if (esc == null) {
                    throw new  DicomCharsetException("no G0 escape sequence found for " + currCharset.getDefinedTerm());
                }
            } else {
                //G1
                esc = currCharset.getEscapeSequenceG1();
                if (esc == null) {
                    throw new  DicomCharsetException("no G1 escape sequence found for " + currCharset.getDefinedTerm());
                }
            }
            // The rewind is required because temp.get() above consumed the first byte, which must
            // still be copied out.
            temp.rewind();
            byteBuffer.put(ESC);
            byteBuffer.put(esc);
        }
        byteBuffer.put(temp);
    }

    //decoding
    
    /**
     * Decode the bytearray using the default repertoire.
     * @param byteArray
     * @return the decoded string
     * @exception DicomCharsetException when the bytes cannot be decoded
     */
    public String decode(byte[] byteArray) throws DicomCharsetException {
        return decode(byteArray, 0, byteArray.length);
    }
    /**
     * Decode the bytearray using the default repertoire.
     * @param byteArray
     * @param offset offset in bytearray
     * @param len length to use
     * @return the decoded string
     * @exception DicomCharsetException when the bytes cannot be decoded
     */
    public String decode(byte[] byteArray, int offset, int len) throws DicomCharsetException {
        // Only the default repertoire (US-ASCII) is used here. Any byte above 0x7F makes the
        // strict decoder fail and sends the call to the fail-over.
        return decode(byteArray, offset, len, new DicomCharset[] {DicomCharset.DEFAULT});
    }

    /**
     * Decode the bytearray using the specified charsets.
     * @param byteArray
     * @param dicomCharsets
     * @return the decoded string
     * @exception DicomCharsetException when the bytes cannot be decoded
     */
    public String decode(byte[] byteArray, DicomCharset[] dicomCharsets) throws DicomCharsetException {
        return decode(byteArray, 0, byteArray.length,dicomCharsets);
    }
    
    /**
     * Decode the bytearray using the specified charsets, 
     * existing escapesequences are processed.
     * 
     * @param byteArray
     * @param offset start pos
     * @param len length to use
     * @param dicomCharsets the first one is used to begin with
     * @return the decoded string
     * @exception DicomCharsetException when the bytes cannot be decoded
     */
    public String decode(byte[] byteArray, int offset, int len, DicomCharset[] dicomCharsets) throws DicomCharsetException {
        ByteBuffer bb = ByteBuffer.wrap(byteArray,offset,len);
        // A single charset is decoded in one pass and escape bytes are not interpreted. Decoding
        // failures go to decodeFailOver, while the multi-charset path below throws instead.
        if (dicomCharsets.length == 1) {
            try {
                // newDecoder reports malformed and unmappable input as CharacterCodingException by
                // default, which is what triggers the fail-over.
                CharsetDecoder decoder = dicomCharsets[0].getJavaCharset().newDecoder();
                return decoder.decode(bb).toString();
            } catch (CharacterCodingException ex) {
                log.warn("decoding using specified characterset failed,using fail-over: " + ex);
                log.debug("",ex);
                return decodeFailOver(byteArray,offset,len,ex);
            } catch (UnsupportedCharsetException ex) {
                log.warn("decoding using specified characterset failed,using fail-over: " + ex);
                log.debug("",ex);
                return decodeFailOver(byteArray,offset,len,ex);
            }
        } else {
            //decode in parts, when escape sequence found in bytearray
            StringBuffer sb = new StringBuffer();
            byte[] esc2 = new byte[2];
            byte[] esc3 = new byte[3];
            // The position starts at offset, and bb.array() is the whole backing array, so
            // startpos and the wraps below use absolute indices.
            int startpos = bb.position();
            byte b;
            Charset currentCharset = dicomCharsets[0].getJavaCharset();
            DicomCharset dc;
            while (bb.hasRemaining()) {
                b = bb.get();

                // The segment before the escape excludes the ESC just read. With startpos 10 and
                // ESC at index 15, the position is 16 and the length is 16-10-1 = 5.
                if (b == ESC) {//a charset-escape sequence encountered

                    //1 decode previous segment
                    ByteBuffer bb2 = ByteBuffer.wrap(bb.array(),startpos,bb.position()-startpos-1);
                    try {
                        sb.append(currentCharset.newDecoder().decode(bb2).toString());
                    } catch (CharacterCodingException ex) {
                        throw new DicomCharsetException("unable to decode bytes into String",ex);
                    }
                    //2 parse new escape
                    esc2[0] = bb.get();
                    esc2[1] = bb.get();
                    dc = DicomCharset.lookup(esc2);
                    if (dc == null) {
                        esc3[0] = esc2[0];
                        esc3[1] = esc2[1];
                        esc3[2] = bb.get();
                        dc = DicomCharset.lookup(esc3);
                        if (dc == null) {
                            throw new DicomCharsetException("unknown escape sequence encountered",null);
                        }
                    }
                    //3 switch char
                    currentCharset = dc.getJavaCharset();

                    //4 begin at next startpos
                    startpos = bb.position();
                }
            }
            // When the data ends right after an escape sequence, startpos equals the limit and
            // nothing more is appended. Otherwise the loop has consumed every byte, so the
            // position is moved back to the segment start.
            if (startpos < bb.limit()) {
                // decode final bytes
                bb.position(startpos);
                try {
                    sb.append(currentCharset.newDecoder().decode(bb).toString());
                } catch (CharacterCodingException ex) {
                    throw new DicomCharsetException("unable to decode bytes into String",ex);
                }
            }
            return sb.toString();
        }
    }
    
    
    /**
     * fail-over in case the dont throw exception propery is set
     */
    private String decodeFailOver(byte[] byteArray, int offset, int len, Exception ex) {
        // The throw setting is checked first and wins over the platform-charset setting.
        if (Jdt.isThrowCodingException()) {
            throw new DicomCharsetException("unable to decode bytes into String: " + ex,ex);
        } 
        if (Jdt.isUsePlatformCharset()) {
            // Decodes with the JVM's default charset, so the result depends on platform settings.
            return new String(byteArray,offset,len);
        }
        //use ISO_IR 100 (ISO-8859-1), some characters might be wrongly decoded.
        CharsetDecoder decoder = DicomCharset.lookup("ISO_IR 100").getJavaCharset().newDecoder();
        //replace malformed characters
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        // ISO-8859-1 maps each of the 256 byte values to a character, so this path yields one
        // character per byte.
        try {
            ByteBuffer bb = ByteBuffer.wrap(byteArray,offset,len);
            bb.position(offset);
            return decoder.decode(bb).toString();
        } catch (CharacterCodingException failOverEx) {
            throw new DicomCharsetException("unable to decode bytes into String with ISO_IR 100 charset: " + failOverEx,failOverEx); 
        }
    }
    
}
