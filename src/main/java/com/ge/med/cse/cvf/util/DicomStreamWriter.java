package com.ge.med.cse.cvf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a DICOM file (explicit VR little endian) element by element, in tag order as the
 * caller gives them. Used for the secondary capture and presentation state objects the viewer
 * makes.
 */
final class DicomStreamWriter {

	static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	/** A new unique identifier under the 2.25 (UUID) root. */
	static String newUid() {
		UUID u = UUID.randomUUID();
		BigInteger n = new BigInteger(1, ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
				.putLong(u.getLeastSignificantBits()).array());
		return "2.25." + n.toString();
	}

	/** A text element; padded to even length (UI with 0, others with a space). */
	DicomStreamWriter str(int g, int e, String vr, String v) {
		byte[] b = ((v == null) ? "" : v).getBytes(StandardCharsets.ISO_8859_1);
		header(body, g, e, vr, b.length + (b.length % 2));
		body.write(b, 0, b.length);
		if (b.length % 2 != 0) {
			body.write("UI".equals(vr) ? 0 : ' ');
		}
		return this;
	}

	DicomStreamWriter us(int g, int e, int v) {
		header(body, g, e, "US", 2);
		int16(body, v);
		return this;
	}

	DicomStreamWriter ob(int g, int e, byte[] v) {
		longHeader(body, g, e, "OB", v.length + (v.length % 2));
		body.write(v, 0, v.length);
		if (v.length % 2 != 0) {
			body.write(0);
		}
		return this;
	}

	/** Opens a sequence of undefined length. */
	DicomStreamWriter beginSequence(int g, int e) {
		longHeader(body, g, e, "SQ", 0xffffffff);
		return this;
	}

	/** Opens an item of undefined length. */
	DicomStreamWriter beginItem() {
		int16(body, 0xfffe);
		int16(body, 0xe000);
		int32(body, 0xffffffff);
		return this;
	}

	DicomStreamWriter endItem() {
		int16(body, 0xfffe);
		int16(body, 0xe00d);
		int32(body, 0);
		return this;
	}

	DicomStreamWriter endSequence() {
		int16(body, 0xfffe);
		int16(body, 0xe0dd);
		int32(body, 0);
		return this;
	}

	/** The file: preamble, meta group with the SOP class and instance, then the elements. */
	InputStream toStream(String sopClass, String sopInstance) {
		DicomStreamWriter meta = new DicomStreamWriter();
		meta.ob(0x02, 0x01, new byte[] { 0, 1 });
		meta.str(0x02, 0x02, "UI", sopClass);
		meta.str(0x02, 0x03, "UI", sopInstance);
		meta.str(0x02, 0x10, "UI", EXPLICIT_LE);
		meta.str(0x02, 0x12, "UI", "2.25.1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128], 0, 128);
		byte[] dicm = { 'D', 'I', 'C', 'M' };
		out.write(dicm, 0, 4);
		header(out, 0x02, 0x00, "UL", 4);
		int32(out, meta.body.size());
		byte[] m = meta.body.toByteArray();
		out.write(m, 0, m.length);
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static void header(ByteArrayOutputStream o, int g, int e, String vr, int len) {
		int16(o, g);
		int16(o, e);
		o.write(vr.charAt(0));
		o.write(vr.charAt(1));
		int16(o, len);
	}

	private static void longHeader(ByteArrayOutputStream o, int g, int e, String vr, int len) {
		int16(o, g);
		int16(o, e);
		o.write(vr.charAt(0));
		o.write(vr.charAt(1));
		o.write(0);
		o.write(0);
		int32(o, len);
	}

	private static void int16(ByteArrayOutputStream o, int v) {
		o.write(v & 0xff);
		o.write((v >> 8) & 0xff);
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		int16(o, v & 0xffff);
		int16(o, (v >>> 16) & 0xffff);
	}
}
