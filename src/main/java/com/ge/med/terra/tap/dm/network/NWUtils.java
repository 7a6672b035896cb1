package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.network.Request;
import com.ge.med.terra.tap.Tap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared settings and helpers of the network classes: the implementation class UID sent in
 * association requests, the socket timeout, message IDs, the proposed transfer syntaxes and the
 * upper layer PDUs the toolkit's AssociationIO does not write (A-ASSOCIATE-AC, A-RELEASE-RP,
 * A-ABORT; PS 3.8 9.3).
 */
public class NWUtils {

  /** The largest PDU this side receives. */
  public static final int MAX_PDU_SIZE = 32768;

  /**
   * Null means the toolkit's default is used.
   */
  private static String implementationClassUID = null;
  /**
   * Atomic, so concurrent associations get distinct IDs until the 16-bit wrap.
   */
  private static final AtomicInteger messageID = new AtomicInteger(0);

  private NWUtils() {
  }

  /** Replaces the implementation class UID of all later association requests and accepts. */
  public static synchronized void setImplementationClassUID(String uid) {
    // Null restores the toolkit default.
    implementationClassUID = uid == null ? null : uid.trim();
  }

  public static synchronized String getImplementationClassUID() {
    return implementationClassUID != null ? implementationClassUID : Jdt.getImplementationClassUID();
  }

  /** Connect and read timeout in milliseconds (tap.dm.nw.timeout, default 30000). */
  public static int getTimeout() {
    try {
      // The property is read on every call; a non-numeric value falls back to 30000.
      return Integer.parseInt(Tap.getProperty("tap.dm.nw.timeout", "30000").trim());
    } catch (NumberFormatException ex) {
      return 30000;
    }
  }

  /** A new message ID (1..65535, then wraps). */
  public static int nextMessageID() {
    int id;
    do {
      // Masked to 16 bits, and 0 is skipped. Example: after 65535 the counter gives 0, which is
      // skipped, then 1. The mask also keeps IDs in range once the int counter turns negative.
      id = messageID.incrementAndGet() & 0xffff;
    } while (id == 0);
    return id;
  }

  /**
   * The transfer syntaxes proposed: those named by the TransferParams property (see
   * networkSession.TRANSFER_PARAMS), else Implicit and Explicit VR Little Endian.
   */
  static int[] transferSyntaxes(Properties props) {
    String tp = props == null ? null : props.getProperty(networkSession.TRANSFER_PARAMS);
    // A blank property is treated as absent.
    if (tp != null && tp.trim().length() > 0) {
      return networkSession.parseTransferParams(tp);
    }
    return new int[] {8193, 8194};
  }

  /** True for the storage SOP classes of the UID dictionary. */
  public static boolean isStorageClass(UIDEntry entry) {
    // Names containing "Commitment" are excluded, so storage commitment classes are not proposed.
    return entry instanceof SOPClassUID && entry.getName() != null
            && entry.getName().indexOf("Storage") >= 0
            && entry.getName().indexOf("Commitment") < 0;
  }

  /**
   * The SOP class given (0 for none) followed by all other storage classes of the UID
   * dictionary, to propose for C-STORE.
   */
  public static int[] storageClasses(int first) {
    List<Integer> classes = new ArrayList<Integer>();
    // The given class is placed first, so it gets the first presentation context.
    if (first != 0) {
      classes.add(first);
    }
    for (int c = 4097; c < 4200; c++) {
      try {
        // Skipping first avoids proposing it twice; constants missing from the dictionary are
        // skipped by the catch.
        if (c != first && isStorageClass(UID.getUIDEntry(c))) {
          classes.add(c);
        }
      } catch (IllegalValueException ex) {
        // not in the dictionary
      }
    }
    int[] r = new int[classes.size()];
    for (int i = 0; i < r.length; i++) {
      r[i] = classes.get(i);
    }
    return r;
  }

  /**
   * Writes an A-ASSOCIATE-AC answering the request: per presentation context of the request its
   * result (0 acceptance) and the transfer syntax accepted (constant, ignored unless accepted).
   */
  public static void writeAccept(OutputStream out, Request rq, int[] results, String[] ts)
          throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream b = new DataOutputStream(body);
    // Body layout: protocol version, two reserved bytes, called and calling titles of 16 bytes
    // each, 32 reserved bytes, then items.
    b.writeShort(1); // protocol version
    b.writeShort(0);
    b.write(aeTitle(rq.getCalledTitle()));
    b.write(aeTitle(rq.getCallingTitle()));
    b.write(new byte[32]);
    // Application context item (type 0x10) with the standard DICOM application context name.
    item(b, 0x10, ascii("1.2.840.10008.3.1.1.1"));
    for (int i = 0; i < results.length; i++) {
      ByteArrayOutputStream pc = new ByteArrayOutputStream();
      DataOutputStream p = new DataOutputStream(pc);
      p.write(rq.getID(i));
      // Presentation context: ID, reserved, result, reserved, then the transfer syntax sub-item.
      p.write(0);
      p.write(results[i]);
      p.write(0);
      // A context without a syntax still needs one; Implicit VR Little Endian fills it.
      item(p, 0x40, ascii(ts[i] != null ? ts[i] : "1.2.840.10008.1.2"));
      item(b, 0x21, pc.toByteArray());
    }
    ByteArrayOutputStream ui = new ByteArrayOutputStream();
    DataOutputStream u = new DataOutputStream(ui);
    // Maximum length sub-item (0x51) with its 4-byte value, written inline, followed by the
    // implementation class UID (0x52).
    u.write(0x51);
    u.write(0);
    u.writeShort(4);
    u.writeInt(MAX_PDU_SIZE);
    item(u, 0x52, ascii(getImplementationClassUID()));
    item(b, 0x50, ui.toByteArray());
    pdu(out, 2, body.toByteArray());
  }

  /** A-ASSOCIATE-RJ with result, source and reason (e.g. 1, 1, 7: called AE title not recognized). */
  public static void writeReject(OutputStream out, int result, int source, int reason)
          throws IOException {
    // The first byte is reserved.
    pdu(out, 3, new byte[] {0, (byte) result, (byte) source, (byte) reason});
  }

  /** A-RELEASE-RP. */
  public static void writeReleaseResponse(OutputStream out) throws IOException {
    pdu(out, 6, new byte[4]);
  }

  /** A-ABORT with source (0 service user, 2 service provider) and reason. */
  public static void writeAbort(OutputStream out, int source, int reason) throws IOException {
    // Two reserved bytes come before source and reason.
    pdu(out, 7, new byte[] {0, 0, (byte) source, (byte) reason});
  }

  /**
   * PDU header: type, one reserved byte and a 4-byte big-endian length of the body.
   */
  private static void pdu(OutputStream out, int type, byte[] body) throws IOException {
    DataOutputStream d = new DataOutputStream(out);
    d.write(type);
    d.write(0);
    d.writeInt(body.length);
    d.write(body);
    d.flush();
  }

  /**
   * Item header: type, one reserved byte and a 2-byte length; values longer than 65535 bytes do
   * not fit.
   */
  private static void item(DataOutputStream d, int type, byte[] value) throws IOException {
    d.write(type);
    d.write(0);
    d.writeShort(value.length);
    d.write(value);
  }

  private static byte[] ascii(String s) throws IOException {
    return s.getBytes("ISO-8859-1");
  }

  private static byte[] aeTitle(String title) throws IOException {
    // AE titles are exactly 16 bytes, padded with spaces and cut at 16. Example: "TAPSCP" is
    // followed by 10 spaces.
    byte[] t = new byte[16];
    java.util.Arrays.fill(t, (byte) ' ');
    byte[] s = ascii(title == null ? "" : title);
    System.arraycopy(s, 0, t, 0, Math.min(16, s.length));
    return t;
  }
}
