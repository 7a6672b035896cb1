/*
 * Presents a NetworkObject as a read-only composite. getID, getTags, getType, getValue and
 * getValues forward to that object, and delete does nothing. Writing, file, stream, image and
 * pixel access throw UnsupportedOperationException.
 */
package com.ge.med.terra.tap.dm.dicomnetwork;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Provide access to the DICOM information contained in a "virtual" DICOM Composite Object (SOP).
 */
public class NetworkComposite implements DMiComposite 
{
	private NetworkSession session = null;
	private NetworkObject nobj = null;

	/**
	 * nobj must not be null, because every forwarding method dereferences it.
	 */
	public NetworkComposite(NetworkObject nobj, NetworkSession session)
	{
		this.nobj = nobj;
		this.session = session;
	}


	/**
	 * This has no effect, so callers that delete composites do not fail on network-backed ones.
	 */
	public void delete() {
		
	}

	public String getID() {
		return this.nobj.getID();
	}

	public DMiImage[] getImages(DMTag[] tags) 
	{
        throw new UnsupportedOperationException("Method getImages() not supported for Network composites.");	
	}



	public DMTag[] getTags() {
        return this.nobj.getTags();
	}

	public String getType() {
        return this.nobj.getType();
	}

	public Object getValue(DMTag t) {
        return this.nobj.getValue(t);
	}

	public void getValues(DMElement[] elements) {
		this.nobj.getValues(elements);
	}

	/**
	 * Writes are refused here even though the wrapped NetworkObject's setValues would accept them.
	 */
	public void setValues(DMElement[] elements) 
	{
        throw new UnsupportedOperationException("Method setValues() not supportd for Network Composite");
	}

	public String getFilePath() {
        throw new UnsupportedOperationException("Method getFilePath() not supported for Network Composite.");
		}

	public InputStream getInputStream() {
        throw new UnsupportedOperationException("Method getInputStream() not supported for Network Composite.");
	}

public BufferedImage[] getPixelData(DMTag[] tags) {
        throw new UnsupportedOperationException("Method getInputStream() not supported for Network Composite.");
		}
}
