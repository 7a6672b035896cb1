/*
 * Lazily builds display images for single frames of DICOM data. getImages reads the needed header
 * tags from a composite, creates one fileImage per frame sharing geometry, pixel format, transfer
 * syntax and pixel data offset, and registers each with the fileImageManager singleton.
 * waitForImage marks an image as needed, starts the manager's loading and blocks on the imageBlock
 * monitor. loadImage calls buildImage and wakes those waiters, passing any failure back through
 * imageException. Raw frames are read at a computed offset by memory map, channel read or stream;
 * compressed frames are located by walking encapsulated items and decoded with
 * Compression.decompressFrame before dicomImageGen turns the samples into an image.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.garberex.dicom.codec.Compression;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMUtils;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.util.dicom.PersonName;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * Each instance stands for one frame of one composite; getImages fills the fields below when it
 * creates the instance.
 */
public class fileImage extends fileImageBase implements DMiImage {

    DMiComposite fc;
    int width;
    int height;
    int frame;
    String PName;
    String imgType;
    int planarConfig;
    /**
     * Set equal to littleEndian; when true, 16-bit raw samples are read little-endian.
     */
    boolean invert;
    /**
     * Decides whether the raw pixel data element header is 12 or 8 bytes.
     */
    boolean explicitVr;
    boolean compressed;
    int bitsPerPix;
    /**
     * Used only as a monitor: waitForImage waits on it and loadImage notifies on it after success
     * or failure, so a waiter wakes either way.
     */
    Object imageBlock = new Object();
    /**
     * Per-image copy of the shared property table, keyed by "group,element" strings; "0,1" holds
     * this frame's 1-based number. Each built image receives its own clone of it.
     */
    Hashtable prop;	
    /**
     * Offset of the pixel data element header as reported by the composite; the builders add the
     * header size and, for raw data, the frame's byte offset.
     */
    public long fileOffset;
    /**
     * Transfer syntax UID string, matched by substring against the DMUtils constants to pick a
     * decompressor.
     */
    String transferSyntax;
    /**
     * Also sets the byte order used for the offset table, item lengths and decompressed 16-bit
     * samples.
     */
    boolean littleEndian;
    /**
     * Volatile so a failure stored by the loading thread is seen by the waiting thread;
     * waitForImage clears it once it rethrows it.
     */
    public volatile Exception imageException;
    int state;
    int access;


    /**
     * Looks up this frame's property table; a missing key returns null.
     */
    @Override
    public Object getProperty(Object key) {
        return prop.get(key);
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setAccess(int access) {
        this.access = access;
    }

    @Override
    public int getAccess() {
        return access;
    }

    /**
     * Returns the pixel width in columns, not a scaled icon size.
     */
    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    /**
     * Only hands this image to the manager; no pixels are read here.
     */
    @Override
    public void preLoad() {
        fileImageManager.getInstance().setPreLoad(this);
    }

    @Override
    public void preUnload() {
        fileImageManager.getInstance().setPreUnload(this);
    }

    /**
     * Reads tags from the source composite, not from prop.
     */
    @Override
    public Object getValue(DMTag tag) {
        return fc.getValue(tag);
    }

    /**
     * Both outcomes notify the monitor; without the notify in the catch branch a waiter would
     * block forever, since image stays null. A Throwable that is not an Exception is wrapped so
     * the field can hold it.
     */
    @Override
    public void loadImage() {
        try {
            buildImage();
            synchronized (imageBlock) {
                imageBlock.notifyAll();
            }
        } catch (Throwable ex) {
            imageException = ex instanceof Exception ? (Exception) ex : new RuntimeException(ex);
            synchronized (imageBlock) {
                imageBlock.notifyAll();
            }
        }
    }

    @Override
    public void unloadImage() {
        image = null;
    }

    /**
     * Clears the image and rebuilds it synchronously on the calling thread.
     */
    @Override
    public void refresh() {
        image = null;
        loadImage();
    }

    /**
     * Returns at once when an image exists. Otherwise it registers this image as required, starts
     * loading and waits until loadImage sets image or imageException. The while loop re-checks
     * after spurious wakeups. A stored failure is cleared before being rethrown wrapped, so the
     * next call tries to load again.
     */
    @Override
    protected void waitForImage() {
        if (image != null) {
            return;
        }

        try {
            State.setMustLoad(this);
            fileImageManager.getInstance().startLoading();
            synchronized (imageBlock) {
                while (image == null && imageException == null) {
                    imageBlock.wait();
                }
            }
        } catch (Exception ex) {
            Tap.log.log(Level.WARNING, "Caught exception in waitForImage(): ", ex);
        }
        if (imageException != null) {
            Exception e = imageException;
            imageException = null;
            Tap.log.log(Level.WARNING, "Returning from waitForImage exception case", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Assembles four bytes in the file's byte order: bytes 10 00 00 00 give 16 when little-endian
     * and 0x10000000 when big-endian. An IOException, such as end of stream, yields 0.
     */
    private int read32(DataInputStream is) {
        long acc;
        try {
            int t1 = is.readByte() & 0xff;
            int t2 = is.readByte() & 0xff;
            int t3 = is.readByte() & 0xff;
            int t4 = is.readByte() & 0xff;
            acc = 0;
            if (littleEndian) {
                acc = (t1) | (t2 << 8) | (t3 << 16) | (t4 << 24);
            } else {
                acc = (t1 << 24) | (t2 << 16) | (t3 << 8) | (t4);
            }
        } catch (IOException ex) {
            return 0;
        }
        return (int) ((acc) & 0xFFFFFFFF);
    }

    /**
     * Stream version of the compressed path for http URLs. A URL stream cannot seek, so it skips
     * forward to the frame and reads only that frame's item; each item is treated as one whole
     * frame.
     */
    private void buildImageCompressedHtml(String path) {

        DataInputStream dis = null;
        try {
            boolean JPEGLossless = false;
            boolean JPEGBaseline = false;
            boolean RLELossless = false;

            // Tests run in this order; a syntax matching none of them is rejected before any I/O.
            if (transferSyntax.indexOf(DMUtils.TS_JPEGLossless) != -1) {
                JPEGLossless = true;
            } else if (transferSyntax.indexOf(DMUtils.TS_JPEGBaseline) != -1) {
                JPEGBaseline = true;
            } else if (transferSyntax.indexOf(DMUtils.TS_RLELossless) != -1) {
                RLELossless = true;
            } else {
                System.out.println("Unsupported compressedImage " + transferSyntax);
                throw new RuntimeException("Unsupported compressedImage " + transferSyntax);
            }


            // Skip the pixel data element header
            int sizeOfGroupElemVrLen = 12;
            long offset = fileOffset + sizeOfGroupElemVrLen;

            dis = new DataInputStream((new URL(path)).openStream());
            // The extra 4 bytes skip the offset table item's tag so read32 lands on its length.
            skip(dis, offset + 4);

            // basic offset table length - zero means there is no table
            int tableLength = read32(dis);

            byte[] pixels;
            // read frame and decompress
            if (tableLength == 0) {
                // With an empty table, items are walked one by one: a 4-byte tag, a 4-byte length,
                // then that many bytes. For frame 2 with items of 1000 and 1200 bytes this skips
                // 8+1000+8+1200 = 2216 bytes.
                for (int i = 0; i!=frame; i++) {
                    skip(dis, 4);
                    int frameLength = read32(dis);
                    skip(dis, frameLength);
                }

                int frameLength;
                skip(dis, 4);
                frameLength = read32(dis);
                pixels = readLength(dis, frameLength);

            } else {
                // Table entries are 32-bit offsets of each frame's item, measured from the first
                // item after the table, which is where the stream now stands.
                byte[] bbuff = readLength(dis, tableLength);
                ByteBuffer bf = ByteBuffer.wrap(bbuff);
                if (littleEndian) {
                    bf.order(ByteOrder.LITTLE_ENDIAN);
                } else {
                    bf.order(ByteOrder.BIG_ENDIAN);
                }
                // The mask reads the entry as unsigned, so offsets above 2^31-1 stay positive.
                skip(dis, bf.getInt(frame * 4) & 0xFFFFFFFFL);
                skip(dis, 4);
                int frameLength = 0;
                frameLength = read32(dis);
                pixels = readLength(dis, frameLength);

            }

            byte[] uncompressedFrame;
            // The codec id passed to decompressFrame depends only on these flags; RLELossless
            // takes the last branch.
            if (JPEGLossless) {
                uncompressedFrame = Compression.decompressFrame(8197, pixels, width, height);
            } else if (JPEGBaseline) {
                uncompressedFrame = Compression.decompressFrame(8196, pixels, width, height);
            } else {
                uncompressedFrame = Compression.decompressFrame(8198, pixels, width, height);
            }



            // use this frame for display
            switch (bitsPerPix) {
                // 8 and 24 share this branch because decompressed colour data arrives as bytes;
                // the photometric type picks the builder, and YBR_FULL_422 goes to the RGB
                // builder.
                case 8:
                case 24:
                    if (imgType.equals("YBR_FULL")) {
                        image = dicomImageGen.build8bitYBRFullImage(width, height, uncompressedFrame, 0, (Hashtable) prop.clone());
                    } else if (imgType.equals("YBR_FULL_422")) {
                        image = dicomImageGen.buildRGBImage(width, height, uncompressedFrame, 0, (Hashtable) prop.clone());
                    } else {
                        image = dicomImageGen.build8bitImage(width, height, uncompressedFrame, 0, (Hashtable) prop.clone());
                    }
                    break;
                case 16:
                    // Decompressed 16-bit samples are read in the file's byte order; the frame
                    // must hold at least width*height*2 bytes, or the get throws.
                    ByteBuffer bb = ByteBuffer.wrap(uncompressedFrame);
                    if (littleEndian) {
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                    } else {
                        bb.order(ByteOrder.BIG_ENDIAN);
                    }
                    short[] sdata = new short[width * height];
                    bb.asShortBuffer().get(sdata);
                    image = dicomImageGen.build16bitImage(width, height, sdata, 0, 0, (Hashtable) prop.clone());
                    break;
                default:
                    System.out.println("Unsupported image " + bitsPerPix
                            + " type-\"" + imgType + "\"");
                    throw new RuntimeException("Unsupported image " + bitsPerPix
                            + " type-\"" + imgType + "\"");
            }

        } catch (Exception ex) {
            // Any failure, including the unsupported cases above, reaches loadImage as a
            // RuntimeException.
            throw new RuntimeException(ex);
        } finally {
            if (null != dis) {
                try {
                    dis.close();
                } catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * Local-file compressed path. It maps the whole file read-only and positions the buffer
     * directly, checking item tags and lengths against the mapped size. http paths are handed to
     * the stream version first.
     */
    private void buildImageCompressed() {
        FileInputStream fis = null;
        try {

            String path = getFilePath();
            if (path.startsWith("http://")) {
                buildImageCompressedHtml(path);
                return;
            }


            boolean JPEGLossless = false;
            boolean JPEGBaseline = false;
            boolean RLELossless = false;

            if (transferSyntax.indexOf(DMUtils.TS_JPEGLossless) != -1) {
                JPEGLossless = true;
            } else if (transferSyntax.indexOf(DMUtils.TS_JPEGBaseline) != -1) {
                JPEGBaseline = true;
            } else if (transferSyntax.indexOf(DMUtils.TS_RLELossless) != -1) {
                RLELossless = true;
            } else {
                System.out.println("Unsupported compressedImage " + transferSyntax);
                throw new RuntimeException("Unsupported compressedImage " + transferSyntax);
            }

            // Skip the pixel data element header
            int sizeOfGroupElemVrLen = 12;
            long offset = fileOffset + sizeOfGroupElemVrLen;

            fis = new FileInputStream(new File(path));
            // This local fc is the file channel and hides the composite field of the same name for
            // the rest of the method.
            FileChannel fc = fis.getChannel();

            // Create a read-only memory-mapped file
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            // Byte order must be set before any getShort or getInt, because a mapped buffer starts
            // big-endian.
            if (littleEndian) {
                mbb.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                mbb.order(ByteOrder.BIG_ENDIAN);
            }

            // Jump to the first item (the basic offset table)
            mbb.position((int) offset);
            // Group and element are masked to unsigned values so they compare correctly with
            // 0xFFFE and 0xE000.
            int group = mbb.getShort() & 0xFFFF;
            int elem = mbb.getShort() & 0xFFFF;

            if (group != 0xFFFE || elem != 0xE000) {
                throw new IOException("Invalid item tag");
            }
            int len = mbb.getInt();
            // Checking against the bytes left makes a corrupt length fail with an IOException
            // instead of reading past the mapping.
            if (len < 0 || len > mbb.remaining()) {
                throw new IOException("Invalid offset table length " + len);
            }

            // A table of len bytes holds len/4 offsets, one per frame; len 0 gives an empty array.
            int[] tableValues = new int[len / 4];
            for (int i = 0; i < tableValues.length; i++) {
                tableValues[i] = mbb.getInt();
            }

            // With an empty offset table, walk the items to reach the frame.

            int startingPosition = mbb.position();

            // With a table, the frame's item starts at its entry plus the position just after the
            // table. For entries 0, 5000 and 9800, frame 2 starts 9800 bytes past that point.
            if (tableValues.length > 0) {
                mbb.position(startingPosition + tableValues[frame]);
            } else {
                // Without a table, each skipped item costs 8 header bytes plus its length.
                for (int i = 0; i < frame; i++) {
                    group = mbb.getShort() & 0xFFFF;
                    elem = mbb.getShort() & 0xFFFF;
                    if (group == 0xFFFE && elem == 0xE000) {
                        int framLen = mbb.getInt();
                        mbb.position(mbb.position() + framLen);
                    }
                }
            }


            // Reads the target frame's item header; only an item tag leads to decoding.
            group = mbb.getShort() & 0xFFFF;
            elem = mbb.getShort() & 0xFFFF;
            if (group == 0xFFFE && elem == 0xE000) {
                len = mbb.getInt();
                if (len < 0 || len > mbb.remaining()) {
                    throw new IOException("Invalid frame length " + len);
                }

                byte[] data = new byte[len];
                mbb.get(data);

                byte[] uncompressedFrame;
                if (JPEGLossless) {
                    uncompressedFrame = Compression.decompressFrame(8197, data, width, height);
                } else if (JPEGBaseline) {
                    uncompressedFrame = Compression.decompressFrame(8196, data, width, height);
                } else {
                    uncompressedFrame = Compression.decompressFrame(8198, data, width, height);
                }

                // use this frame for display
                switch (bitsPerPix) {
                    case 8:
                    case 24:
                        if (imgType.equals("YBR_FULL")) {
                            image = dicomImageGen.build8bitYBRFullImage(width, height, uncompressedFrame, 0, (Hashtable) prop.clone());
                        } else if (imgType.equals("YBR_FULL_422")) {
                            image = dicomImageGen.buildRGBImage(width, height, uncompressedFrame, 0, (Hashtable) prop.clone());
                        } else {
                            image = dicomImageGen.build8bitImage(width, height, uncompressedFrame, 0, (Hashtable) prop.clone());
                        }
                        break;
                    case 16:
                        // As in the stream version, 16-bit output is reinterpreted in the file's
                        // byte order and must hold width*height samples.
                        ByteBuffer bb = ByteBuffer.wrap(uncompressedFrame);
                        if (littleEndian) {
                            bb.order(ByteOrder.LITTLE_ENDIAN);
                        } else {
                            bb.order(ByteOrder.BIG_ENDIAN);
                        }

                        short[] sdata = new short[width * height];
                        bb.asShortBuffer().get(sdata);
                        image = dicomImageGen.build16bitImage(width, height, sdata, 0, 0, (Hashtable) prop.clone());
                        break;
                    default:
                        System.out.println("2Unsupported image " + bitsPerPix
                                + " type-\"" + imgType + "\"");
                        throw new RuntimeException("2Unsupported image " + bitsPerPix
                                + " type-\"" + imgType + "\"");
                }
            }
        } catch (Exception ex) {
            // Wraps every failure for loadImage, which stores it for the waiting thread.
            throw new RuntimeException(ex);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * Compressed data goes to buildImageCompressed. Otherwise frames are stored back to back, so
     * frame n starts n frame sizes past the pixel data header.
     */
    private void buildImage() {
        // The system property tap.fileImage.avoidMMap turns off memory mapping for local files;
        // http data is never mapped.
        boolean avoidMMap = Boolean.getBoolean("tap.fileImage.avoidMMap");

        if (compressed) {
            buildImageCompressed();
            return;
        }

        InputStream is = null;
        try {
            String path = getFilePath();


            // Size of the pixel data element header: 12 bytes for explicit VR, 8 for implicit.
            int sizeOfGroupElemVrLen = explicitVr ? 12 : 8;
            switch (bitsPerPix) {
                case 8: {
                    byte[] data = new byte[width * height];
                    int len = width * height;
                    // For an 8-bit 256x256 frame 2 with explicit VR, offset = fileOffset + 12 +
                    // 65536*2 = fileOffset + 131084. The long cast keeps len*frame from
                    // overflowing int.
                    long offset = fileOffset + sizeOfGroupElemVrLen + (long) len * frame;

                    if (path.startsWith("http://")) {
                        is = (new URL(path)).openStream();
                        readByteArray(is, offset, len, false, data);
                    } else {
                        is = new FileInputStream(path);
                        readByteArray(is, offset, len, !avoidMMap, data);
                    }

                    // Palette images also receive the open stream, which stays open until the
                    // finally block.
                    if (imgType.equals("PALETTE COLOR")) {
                        image = dicomImageGen.build8bitPaletteColorImage(is, width, height, data, 0, (Hashtable) prop.clone());
                    } else {
                        image = dicomImageGen.build8bitImage(width, height, data, 0, (Hashtable) prop.clone());
                    }
                    break;
                }
                case 16: {
                    short[] data = new short[width * height];

                    // Two bytes per sample, so a 512x512 frame is 524288 bytes, and frame 3 begins
                    // 1572864 bytes past the header.
                    int len = width * height * 2;
                    long offset = fileOffset + sizeOfGroupElemVrLen + (long) len * frame;

                    if (path.startsWith("http://")) {
                        is = (new URL(path)).openStream();
                        readShortArray(is, offset, len, invert, false, data);
                    } else {
                        is = new FileInputStream(path);
                        readShortArray(is, offset, len, invert, !avoidMMap, data);
                    }

                    if (imgType.equals("PALETTE COLOR")) {
                        image = dicomImageGen.build16bitPaletteColorImage(is, width, height, data, 0, 0, (Hashtable) prop.clone());
                    } else {
                        image = dicomImageGen.build16bitImage(width, height, data, 0, 0, (Hashtable) prop.clone());
                    }
                    break;
                }
                case 24: {
                    // Three bytes per pixel. planarConfig 1 means all red, then all green, then
                    // all blue; 0 means interleaved triplets.
                    byte[] data = new byte[width * height * 3];
                    int len = width * height * 3;
                    long offset = fileOffset + sizeOfGroupElemVrLen + (long) len * frame;
                    if (path.startsWith("http://")) {
                        is = (new URL(path)).openStream();
                        readByteArray(is, offset, len, false, data);
                    } else {
                        is = new FileInputStream(path);
                        readByteArray(is, offset, len, !avoidMMap, data);
                    }

                    if (planarConfig == 1) {
                        image = dicomImageGen.buildPlanarRGBImage(width, height, data, 0, (Hashtable) prop.clone());
                    } else {
                        image = dicomImageGen.buildRGBImage(width, height, data, 0, (Hashtable) prop.clone());
                    }
                    break;
                }
                // Also reached for bitsPerPix 0, which getBitsPerPix returns for unrecognised
                // photometric types.
                default:

                    System.out.println("1Unsupported image " + bitsPerPix
                            + " type-\"" + imgType + "\"");
                    throw new RuntimeException("1Unsupported image " + bitsPerPix
                            + " type-\"" + imgType + "\"");
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            // Closes whichever stream was opened, on both success and failure.
            closeStream(is);
        }
    }

    /**
     * Close failures are ignored so they cannot replace the outcome of the build.
     */
    private static void closeStream(InputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (IOException ioex) {
            }
        }
    }

    /**
     * InputStream.skip may skip fewer bytes, or none, without being at the end. When it skips
     * none, one byte is read to tell a stall from end of stream; end of stream throws an Error.
     * Skipping 10 bytes as 4, then 0 (one byte read), then 5 totals 10.
     */
    private static void skip(InputStream s, long length) throws IOException {
        long total = 0;
        while (total < length) {
            long skipped = s.skip(length - total);
            if (skipped <= 0) {
                if (s.read() == -1) {
                    throw new java.lang.Error("read to much on");
                }
                skipped = 1;
            }
            total += skipped;
        }
    }

    /**
     * Reads exactly length bytes in 8 KiB chunks. The output's starting capacity is capped at 64
     * KiB, so a large declared length does not allocate before data arrives. Negative or over-int
     * lengths are rejected, and an early end of stream throws an Error.
     */
    private static byte[] readLength(InputStream s, long length) throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid item length " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(length, 65536));
        byte[] buf = new byte[8192];
        long remaining = length;
        while (remaining > 0) {
            int read = s.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (read == -1) {
                throw new java.lang.Error("read to much on");
            }
            out.write(buf, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Fills data completely, looping because read may return fewer bytes; reaching end of stream
     * first throws an Error.
     */
    private static void readfull(InputStream s, byte[] data) throws IOException {
        int total = 0;
        while (total < data.length) {
            int read = s.read(data, total, data.length - total);
            if (read == -1) {
                throw new java.lang.Error("read to much on");
            }
            total += read;
        }
    }

    @Override
    public DMiComposite getComposite() {
        return fc;
    }

    /**
     * Delegates to the composite, so http and local sources are told apart by the returned
     * string's prefix.
     */
    public String getFilePath() {
        return fc.getFilePath();
    }

    /**
     * Builds the list of elements to fetch: a fixed set of header tags plus any caller tags.
     * Caller tags are appended, then the whole array is sorted. The fixed list is written in
     * ascending group/element order and is used as is when no caller tags are given.
     */
    public static DMElement[] buildNeededTag(DMTag[] dmtags) {


        // Transfer syntax, patient name, then geometry and pixel description (rows 0028,0010,
        // columns 0028,0011, frames 0028,0008, photometric type 0028,0004, bits allocated
        // 0028,0100, planar configuration 0028,0006), with pixel data last.
        int[][] tags = {{0x0002, 0x0010}, {0x0010, 0x0010},
            {0x0018, 0x0050},
            {0x0020, 0x0032}, {0x0020, 0x0037},
            {0x0028, 0x0002}, {0x0028, 0x0004},
            {0x0028, 0x0006}, {0x0028, 0x0008},
            {0x0028, 0x0010}, {0x0028, 0x0011},
            {0x0028, 0x0012}, {0x0028, 0x0030},
            {0x0028, 0x0100},
            {0x0028, 0x0101}, {0x0028, 0x0102},
            {0x7FE0, 0x0010}};


        int extra = dmtags != null ? dmtags.length : 0;


        DMElement[] tget = new DMElement[tags.length + extra];

        for (int i = 0; i < tags.length; i++) {
            tget[i] = new DMElement(tags[i][0], tags[i][1]);
            // Pixel data is the one entry marked setFillValue(false); getImages uses only its
            // offset, byte order and VR flag.
            if (tags[i][0] == 0x7FE0 && tags[i][1] == 0x10) {
                tget[i].setFillValue(false);
            }
        }

        if (dmtags != null) {
            for (int i = 0; i < dmtags.length; i++) {
                tget[tags.length + i] = new DMElement(dmtags[i].getGroup(), dmtags[i].getElement());
            }
            Arrays.sort(tget);
        }

        return tget;
    }

    /**
     * Returns the same array after the composite has filled it in place.
     */
    public static DMElement[] getImageTags(DMiComposite fc, DMTag[] dmtags) {
        DMElement[] tget = buildNeededTag(dmtags);
        fc.getValues(tget);
        return tget;
    }

    /**
     * Maps photometric type and bits allocated to 8, 16 or 24. MONOCHROME2 with 16 bits gives 16,
     * with 12 or 8 bits gives 8, and RGB gives 24 whatever bits allocated says. Unknown types log
     * a warning and give 0. The photometric tag must be present, since trim would fail on null.
     */
    public static int getBitsPerPix(DMElement[] tget) {
        int bitsPerPix = 0;
        String imgType = ((String) dicomImageGen.get(tget, 0x0028, 0x0004)).trim();
        if (imgType.equals("MONOCHROME2")
                || imgType.equals("MONOCHROME1")
                || imgType.equals("PALETTE COLOR")
                || imgType.equals("YBR_FULL")
                || imgType.equals("YBR_FULL_422")) {
            if (((Integer) dicomImageGen.get(tget, 0x0028, 0x0100)).intValue() == 16) {
                bitsPerPix = 16;
            } else {
                bitsPerPix = 8;
            }
        } else if (imgType.equals("RGB")) {
            bitsPerPix = 24;
        } else {
            Tap.log.log(Level.WARNING, "Unable to parse \"{0}\"", imgType);
        }
        return bitsPerPix;
    }
    /**
     * A missing planar configuration counts as 0.
     */
    private static int getPlanarConfig(DMElement[] tget) {

        Object planarConf = dicomImageGen.get(tget, 0x0028, 0x0006);
        if (planarConf == null) {
            return 0;
        } else {
            return ((Integer) planarConf).intValue();
        }
    }

    /**
     * -1 asks for every frame.
     */
    public static fileImage[] getImages(DMiComposite fc, DMTag[] dmtags) {
        return getImages(fc, dmtags, -1);
    }

    /**
     * With getFrame -1, one image is made per frame; otherwise a single image is made for that
     * frame number. Returns an empty array when the photometric type is absent.
     */
    public static fileImage[] getImages(DMiComposite fc, DMTag[] dmtags, int getFrame) {
        DMElement[] tget = getImageTags(fc, dmtags);

        int extra = dmtags != null ? dmtags.length : 0;

        if (dicomImageGen.get(tget, 0x0028, 0x0004) == null) {
            return new fileImage[0];
        }

        String imgType = ((String) dicomImageGen.get(tget, 0x0028, 0x0004)).trim();
        int dimy = ((Integer) dicomImageGen.get(tget, 0x0028, 0x0010)).intValue();
        int dimx = ((Integer) dicomImageGen.get(tget, 0x0028, 0x0011)).intValue();
        // The number of frames is stored as a string and parsed; if absent, the data has one
        // frame.
        int frames = (dicomImageGen.get(tget, 0x0028, 0x0008)) != null
                ? Integer.parseInt((String) dicomImageGen.get(tget, 0x0028, 0x0008)) : 1;

        String name = null;
        // A missing or unparsable patient name leaves name null, and it is stored below as an
        // empty string.
        try {
            name = PersonName.toFormattedString(((String) dicomImageGen.get(tget, 0x0010, 0x0010)).trim());
        } catch (Exception e) {
            System.out.println("Patient Name (0x0010,0x0010) not found!");
        }

        // Relies on pixel data being the last entry of tget, which is where the fixed list puts
        // it.
        int pixeldataIndex = tget.length - 1;
        long offset = tget[pixeldataIndex].getOffset();
        boolean littleEndian = tget[pixeldataIndex].isLittleEndian();
        // Little-endian data sets invert, which makes readShortArray read 16-bit samples
        // little-endian.
        boolean invert = littleEndian;
        boolean explicitVr = tget[pixeldataIndex].explicitVR;
        boolean compressed = false;
        // Any of the three supported compressed syntaxes, matched as substrings, marks the frames
        // compressed; any other syntax, or none, is read as raw.
        String ts = (String) dicomImageGen.get(tget, 0x0002, 0x0010);
        if (ts != null && ts.indexOf(DMUtils.TS_JPEGLossless) != -1) {
            compressed = true;
        }
        if (ts != null && (ts.indexOf(DMUtils.TS_JPEGBaseline) != -1)) {
            compressed = true;
        }
        if (ts != null && (ts.indexOf(DMUtils.TS_RLELossless) != -1)) {
            compressed = true;
        }


        int bitsPerPix = getBitsPerPix(tget);

        // Planar configuration matters only for 24-bit RGB; other types keep 0.
        int planarConfig = 0;
        if (bitsPerPix == 24) {
            planarConfig = getPlanarConfig(tget);
        }

        // Hashtable rejects null values, hence the empty-string default and the null check on each
        // extra tag. Keys are "group,element" strings as built below, with patient name under
        // "16,16".
        Hashtable base = new Hashtable(1 + extra);
        base.put("16,16", null != name ? name : "");
        for (int i = 0; i < extra; i++) {

            Object value = dicomImageGen.get(tget, dmtags[i].getGroup(), dmtags[i].getElement());
            if (value != null) {
                // Sequence values are wrapped in DMSequence before being stored.
                if (value instanceof DMiSequence) {
                    base.put(dmtags[i].getGroup() + "," + dmtags[i].getElement(),
                            new DMSequence((DMiSequence) value));
                } else {
                    base.put(dmtags[i].getGroup() + "," + dmtags[i].getElement(),
                            value);
                }
            }
        }


        // Frame indices run from 0 to frames-1 when all frames are requested.
        fileImage[] dmimage = getFrame == -1 ? new fileImage[frames] : new fileImage[1];
        for (int i = 0; i < dmimage.length; i++) {
            dmimage[i] = new fileImage();
            dmimage[i].fc = fc;
            dmimage[i].width = dimx;
            dmimage[i].height = dimy;
            dmimage[i].frame = getFrame == -1 ? i : getFrame;

            dmimage[i].PName = name;
            dmimage[i].bitsPerPix = bitsPerPix;
            dmimage[i].imgType = imgType;
            dmimage[i].planarConfig = planarConfig;
 
            dmimage[i].fileOffset = offset;

            // Each image gets its own table copy so its frame number entry does not leak into the
            // others; the stored values themselves are shared.
            dmimage[i].prop = (Hashtable) base.clone();

            // Stored 1-based, so frame 0 appears as 1.
            dmimage[i].prop.put("0,1", new Integer(1 + dmimage[i].frame));

            dmimage[i].invert = invert;
            dmimage[i].explicitVr = explicitVr;
            dmimage[i].compressed = compressed;
            dmimage[i].transferSyntax = ts;
            dmimage[i].littleEndian = littleEndian;

            // Every created image is registered with the manager singleton before the array is
            // returned.
            fileImageManager.getInstance().addImage(dmimage[i]);
        }

        return dmimage;
    }

    private static void byteSwap(short[] b) {
        int len = b.length;
        for (int i = 0; i < len; i++) {
            b[i] = (short) (((b[i] & 0xff) << 8) | ((b[i] & 0xff00) >> 8));
        }
    }

    @Override
    public int getFrameNumber() {
        return frame;
    }

    /**
     * Reports this image's use to the manager singleton.
     */
    @Override
    protected void fileImageManagerAccess() {
        fileImageManager.getInstance().access(this);
    }

    /**
     * True unless the system property tap.fileImage.useStreamIO is set; when false, file streams
     * use the skip-and-read path like http streams.
     */
    private static boolean useNio = !Boolean.getBoolean("tap.fileImage.useStreamIO");

    /**
     * Loads len bytes at offset into data as shorts. File streams with NIO enabled either map the
     * region or read it into a heap buffer; other streams skip to offset and read fully. Buffers
     * start big-endian, and invert switches them to little-endian, so bytes 34 12 give 0x1234
     * little-endian and 0x3412 otherwise.
     */
    private static void readShortArray(InputStream is, long offset, int len, boolean invert, boolean useMemoryMap, short[] data) throws IOException {
        ByteBuffer bb = null;
        if (is instanceof FileInputStream && useNio) {
            FileChannel fc = ((FileInputStream) is).getChannel();
            if (useMemoryMap) {
                bb = fc.map(FileChannel.MapMode.READ_ONLY, offset, len);
            } else {
                bb = ByteBuffer.allocate(len);
                int total = fc.read(bb, offset);
                if (total == -1) {
                    throw new java.lang.Error("read to much on");
                }

                while (total < len) {
                    int read = fc.read(bb);
                    if (read == -1) {
                        throw new java.lang.Error("read to much on");
                    }
                    total += read;
                }
                // Rewinds so the shorts are taken from the start of the filled buffer.
                bb.rewind();
            }
        } else {
            byte[] bbuf = new byte[len];
            skip(is, offset);
            readfull(is, bbuf);
            bb = ByteBuffer.wrap(bbuf);
        }

        boolean localinvert = invert;
        // Setting the system property TAP_BYTE_SWAP to "1" flips the byte order chosen from the
        // data.
        if (System.getProperty("TAP_BYTE_SWAP", "0").equals("1")) {
            localinvert = !localinvert;
        }

        if (localinvert) {
            bb.order(ByteOrder.LITTLE_ENDIAN);
        }



        // data must not hold more than len/2 shorts, or the get throws.
        bb.asShortBuffer().get(data);
    }

    /**
     * Uses the same read strategies as readShortArray but copies bytes with no byte-order step;
     * data must not be longer than len.
     */
    private static void readByteArray(InputStream is, long offset, int len, boolean useMemoryMap, byte[] data) throws IOException {
        if (is instanceof FileInputStream && useNio) {
            FileChannel fc = ((FileInputStream) is).getChannel();
            ByteBuffer bb = null;
            if (useMemoryMap) {
                bb = fc.map(FileChannel.MapMode.READ_ONLY, offset, len);
            } else {
                bb = ByteBuffer.allocate(len);
                int total = fc.read(bb, offset);
                if (total == -1) {
                    throw new java.lang.Error("read to much on");
                }

                while (total < len) {
                    int read = fc.read(bb);
                    if (read == -1) {
                        throw new java.lang.Error("read to much on");
                    }
                    total += read;
                }
                bb.rewind();
            }
            // Copies from the buffer's current position, which is 0 for both the mapped and the
            // rewound buffer.
            bb.get(data);
        } else {
            skip(is, offset);
            readfull(is, data);
        }
    }
}
