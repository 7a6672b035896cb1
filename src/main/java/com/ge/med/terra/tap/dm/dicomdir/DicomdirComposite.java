/*
 * Exposes one DICOM file listed in a DICOMDIR as a composite, serving tag values, tag lists, a raw
 * stream, pixel images and image objects, all read from the file at the stored path. Tag reads go
 * through one parser shared by every instance. Each method points that parser at this file with
 * setFile, reads, then releases it with clearFile. Parsed values are kept in a per-instance cache
 * keyed by group and element, so repeat requests skip the file; getValue caches only groups below
 * 200. Writing is not supported, and setValues only throws.
 */
package com.ge.med.terra.tap.dm.dicomdir;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.sessionFile.dicomImageGen;
import com.ge.med.terra.tap.dm.sessionFile.fileImage;
import com.ge.med.terra.tap.dm.sessionFile.fileImageManager;
import com.ge.med.terra.tap.dm.sessionFile.fileSequence;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

public class DicomdirComposite implements DMiComposite
{
    private String type;
    private File path;
    private Dicomdir dicomdir;
    /**
     * Static, so every instance shares one parser and its current file; each reader sets the file
     * before filling and clears it afterwards.
     */
    private static dicomParser parser = new dicomParser();
    protected HashMap<DMTag, tagValue> elemCache = new HashMap<DMTag, tagValue>();

    public DicomdirComposite(File path, Dicomdir dicomdir)
    {
        // The type defaults to "image".
        this("image", path, dicomdir);
    }

    public DicomdirComposite(String type, File path, Dicomdir dicomdir)
    {
        this.type = type;
        this.path = path;
        this.dicomdir = dicomdir;
    }

    public String getID()
    {
        // Uses the absolute form, while getFilePath returns the path as it was given; the parser
        // is always opened with the latter.
        return path.getAbsolutePath();
    }

    public String getType()
    {
        return type;
    }

    public String getFilePath()
    {
        return path.toString();
    }

    public InputStream getInputStream()
    {
        try {
            // The caller owns the returned stream and must close it; an open failure is rethrown
            // unchecked as DMException.
            return new FileInputStream(path);
        }
        catch (IOException e) {
            throw new DMException(e);
        }
    }

    public Object getValue(DMTag tag)
    {
        if (this.elemCache.containsKey(tag)) {
            return elemCache.get(tag).value;
        }
        try
        {
            parser.setFile(getFilePath());
            tagValue tv = new tagValue(tag.getGroup(), tag.getElement());
            parser.fill(new tagValue[] { tv });
            // When the parsed value representation equals 21329, the plain value is replaced by a
            // fileSequence built from the tagValue.
            if (tv.vrep == 21329) {
                tv.value = new fileSequence(tv);
            }

            // Only groups numbered below 200 are cached: a tag in group 0x0010 (16) is kept, while
            // one in group 0x7FE0 (32736) is parsed again on every call.
            if (tag.getGroup() < 200) {
                this.elemCache.put(new DMTag(tag.getGroup(), tag.getElement()), tv);
            }
            return tv.value;
        }
        catch (FileNotFoundException fnfe) {
            return null;
        }
        finally {
            // Runs on every path, so the shared parser is never left pointing at this file.
            parser.clearFile();
        }
    }

    public void getValues(DMElement[] elements)
    {
        int size = elements.length;
        boolean[] isFilled = new boolean[size];

        ArrayList<DMElement> tagsToFill = new ArrayList<DMElement>();
        // Cached tags are copied straight into the caller's elements. The rest are collected and
        // filled in place by the parser, because tgs holds those same element objects.
        for (int i = 0; i < elements.length; i++) {
        	DMTag tag = new DMTag(elements[i].group, elements[i].element);
        	if (this.elemCache.containsKey(tag)) {
        		tagValue tv = this.elemCache.get(tag);
        		tagValue.copyFillData(tv, elements[i]);
        		isFilled[i] = true;
        	}
        	else {
        		isFilled[i] = false;
        		tagsToFill.add(elements[i]);
        	}
        }

        if (!tagsToFill.isEmpty()) {
            try {
                parser.setFile(getFilePath());
                DMElement[] tgs = tagsToFill.toArray(new DMElement[tagsToFill.size()]);
                // Hands the parser the tags in ascending DMElement order, which also places
                // duplicate requests next to each other.
                Arrays.sort(tgs);
                parser.fill(tgs);
                int oldg = -1; int olde = -1;
                
                for (int i = 0; i < tgs.length; i++) {
                	if (tgs[i].vrep == 21329) {
                        tgs[i].value = new fileSequence(tgs[i]);
                    }
                	
                	// Only the first of adjacent equal tags is cached; for example, two requests
                	// for (0010,0020) produce a single cache entry.
                	if ((oldg != tgs[i].group) || (olde != tgs[i].element))
                		{
                			DMTag tag = new DMTag(tgs[i].group, tgs[i].element);
                			this.elemCache.put(tag, new tagValue(tgs[i]));
                		}
                	oldg = tgs[i].group;
                	olde = tgs[i].element;
                }
            }
            catch (FileNotFoundException fnfe) {
            	// Unlike getValue, a missing file here surfaces as DMException.
            	throw new DMException(fnfe);
            } finally {
            	parser.clearFile();
            }
        }
    }

    public void setValues(DMElement[] tags)
    {
        // Read-only media is reported first; otherwise the call still fails, with
        // UnsupportedOperationException.
        if (this.dicomdir.isReadOnly()) {
            throw new RuntimeException("Can't update: READ-ONLY MEDIA");
        }
        throw new java.lang.UnsupportedOperationException("Method setValues() is not supported.");
    }

    public DMTag[] getTags()
    {
        try {
            parser.setFile(getFilePath());
        }
        catch (Exception e) {
            throw new DMException(e);
        }
        // Returns each tag with its group, element and value-representation string; no values are
        // read.
        tagValue[] tv = parser.getTags();
        parser.clearFile();
        DMTag[] dt = new DMTag[tv.length];
        for (int i = 0; i < tv.length; i++) {
            dt[i] = new DMTag(tv[i].group, tv[i].element, tv[i].vrString());
        }
        return dt;
    }

    public void delete()
    {
        // Removes the file at the stored path; entries already in elemCache remain.
        this.path.delete();
    }

    public BufferedImage[] getPixelData(DMTag[] tMarks)
    {
        BufferedImage[] pixelData;
        try {
          pixelData = dicomImageGen.getImages(getFilePath(), tMarks);
          // A null result and any exception both become an empty array, so callers never receive
          // null; failures are only logged.
          if (null == pixelData) {
              pixelData = new BufferedImage[0];
          }
        } catch (Exception ex) {
            Tap.log.log(Level.WARNING, this + ": Unable to get pixel data: ", ex);
            pixelData = new BufferedImage[0];
        }
        return pixelData;
    }

    public DMiImage[] getImages(DMTag[] tMarks)
    {
        try {
            // The image manager is paused while images load; on an exception the pause is
            // lifted in the catch.
            fileImageManager.getInstance().setPause(true);
            DMiImage[] imgs = fileImage.getImages(this, tMarks);
            fileImageManager.getInstance().setPause(false);
            // A null result from fileImage becomes an empty array.
            if (null != imgs) {
                return imgs;
            }
            return new DMiImage[0];
        } catch (Exception ex) {
            fileImageManager.getInstance().setPause(false);
            Tap.log.log(Level.WARNING, this + ": Unable to get images: ", ex);
        }
        return new DMiImage[0];
    }

    public String toString()
    {
        // Serves as the prefix of the warning messages logged above.
        return "[type=" + getType() + ", path=" + getFilePath() + "]";
    }
}
