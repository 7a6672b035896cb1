package com.garberex.dicom.iioplugin.input;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

/**
 * An InputStream reading from an ImageInputStream, so that a DicomReader can parse the input
 * handed to the image reader.
 */
public class ImageInputStreamWrapper extends InputStream {

    private final ImageInputStream in;

    public ImageInputStreamWrapper(ImageInputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        // skipBytes may skip fewer bytes than asked, as InputStream.skip allows, so callers
        // needing an exact skip must loop.
        return in.skipBytes(n);
    }
}
