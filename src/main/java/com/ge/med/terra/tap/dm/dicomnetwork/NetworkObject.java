/*
 * Wraps one DICOM data set delivered by a network or worklist session as a data-model object. Its
 * level (patient, study/exam, series or image) comes from the type string. Reads go through the
 * static getValueFromDicomObject, which turns library values into sequences, DICOM strings or
 * backslash-joined multi-values; NetworkSeqItem and NetworkSequence reuse it for nested items.
 * getRelated builds a query from a session template plus this object's identifying fields and
 * sends it through the session. A wrapping receiver counts series-level results in numberOfImages,
 * which getNumberOfComposites falls back on.
 */
package com.ge.med.terra.tap.dm.dicomnetwork;

import com.garberex.dicom.DDate;
import com.garberex.dicom.DDateRange;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Person;
import com.garberex.dicom.TagValue;
import com.garberex.dicom.charset.DicomCharset;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.DicomQueryObject;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

public class NetworkObject implements DMiObject, DMTagValueInterface {

    /**
     * The level name is compared case-insensitively everywhere. Any value other than Patient,
     * Study, Exam, Series or Image gets the "UNKNOWN" ID and copies no query fields.
     */
    private final String type;
    private final NetworkSession session;
    private final DicomObject dicomObject;
    // number of images returned by a query; set by getRelated()
    private int numberOfImages = -1;
    /**
     * Changed only by attach and detach.
     */
    private int refCount = 0;

    public NetworkObject(String type, NetworkSession session, DicomObject dicomObject) {
        this.type = type;
        this.session = session;
        this.dicomObject = dicomObject;
    }

    public String getType() {
        return type;
    }

    public NetworkSession getSession() {
        return session;
    }

    /**
     * Builds a key from a level prefix and tag values joined with '|'. For example, a Series
     * object gives "S|" + value of 426 + "|" + value of 428. If get returns null, string
     * concatenation writes "null" into the key.
     */
    public String getID() {
        if (type.equalsIgnoreCase("Patient")) {
            //construct an ID that has PatientName, PatientId and BirthDate
            return "P|" + dicomObject.get(147) + "|"
                    + dicomObject.get(148) + "|"
                    + dicomObject.get(150);
        } else if (type.equalsIgnoreCase("Study") || type.equalsIgnoreCase("Exam")) {
            // Study and Exam share one prefix and key format.
            return "E|" + dicomObject.get(425) + "|"
                    + dicomObject.get(427);
        } else if (type.equalsIgnoreCase("Series")) {
            return "S|" + dicomObject.get(426) + "|"
                    + dicomObject.get(428);
        } else if (type.equalsIgnoreCase("Image")) {
            return "I|" + dicomObject.get(63) + "|"
                    + dicomObject.get(665);
        }

        return "UNKNOWN";
    }

    /**
     * Lists each tag present in the data set, in the order the library enumerates it, as
     * group/element pairs.
     */
    public DMTag[] getTags() {
        List<DMTag> al = new ArrayList<DMTag>();
        Enumeration vrs = dicomObject.enumerateVRs(false);
        while (vrs.hasMoreElements()) {
            TagValue tv = (TagValue) vrs.nextElement();
            al.add(new DMTag(tv.getGroup(), tv.getElement()));
        }
        return al.toArray(new DMTag[al.size()]);
    }

    public Object getValue(DMTag t) 
    {
        return NetworkObject.getValueFromDicomObject(this.dicomObject, t);
    }
    
    /**
     * Fills each DMElement in place, mirroring getValueFromDicomObject but also storing raw bytes
     * in valueAsBytes. A null data set leaves every element untouched.
     */
    public void getValues(DMElement[] elements) 
    {
    	if(this.dicomObject != null)
    	{
	        DicomCharset[] charSets = this.dicomObject.dicomCharsets();
	        // When the first character set slot is empty, the default is put into that slot of the
	        // returned array. Tag 57 is also rewritten before any value is read: "ISO_IR100"
	        // becomes "ISO_IR 100" and anything else becomes "US-ASCII".
	        if(charSets.length > 0 && charSets[0] == null)
	        {
	        	charSets[0] = DicomCharset.DEFAULT;
        		try {
        			String o = this.dicomObject.getString(57,0,true);
					if("ISO_IR100".equals(o))
					{
						Tap.log.warning("Fixing invalid ISO_IR100 character set to use ISO_IR 100");
						this.dicomObject.setString(57, "ISO_IR 100", 0);
					}
					else
					{
						Tap.log.warning("Unsupported CharacterSet = "+ o + ". Using US-ASCII.");
						this.dicomObject.setString(57, "US-ASCII", 0);
					}
				} catch (DicomException e) {
					// A failure is printed and reading goes on with tag 57 unchanged.
					e.printStackTrace();
				}
	        }
	        for(int i=0; i< elements.length; i++)
	        {
	            Object obj = this.dicomObject.get_ge(elements[i].group, elements[i].element);
	            if (obj != null)
	            {
	                try 
	                {
						// Reads the raw bytes of the first value. If the library throws,
						// valueAsBytes keeps whatever it held before.
						byte[] nativeBytes = this.dicomObject.getBytes_ge(elements[i].group, elements[i].element, 0);
						elements[i].valueAsBytes = nativeBytes;
					} 
	                catch (Exception e) 
					{
					}

	                // The type checks run in this order and only the first match applies. A nested
	                // DicomObject is wrapped as a NetworkSequence, not converted.
	                if (obj instanceof DicomObject)
	                {
	                    elements[i].value = new NetworkSequence(this.dicomObject,elements[i].group, elements[i].element);
	                }
	                else if (obj instanceof Person)
	                {
	                    elements[i].value = (((Person)obj).toDICOMString());
	                }
	                else if (obj instanceof DDate)
	                {
	                    elements[i].value = (((DDate)obj).toDICOMString());
	                }
	                else if (obj instanceof DDateRange)
	                {
	                    elements[i].value = (((DDateRange)obj).toDICOMString());
	                }
	                else
	                {
		                int multiplicity = this.dicomObject.getSize_ge(elements[i].group, elements[i].element);
		                // On a DicomException the failure is logged and the element's value is
		                // left as it was before the call.
		                try 
		                {
							if ( multiplicity > 1)
							{
								elements[i].value = constructMultiValuedString(this.dicomObject, multiplicity, elements[i].group, elements[i].element);						
							}
							else
							{
								int vr = this.dicomObject.getType_ge(elements[i].group, elements[i].element); 

								// integer values of this type are returned as strings
								if( vr == 15)
								{
									elements[i].value = ((Integer)obj).toString().trim();
								}
								else
								{
									elements[i].value = obj;
								}
							}
						} 
		                catch (DicomException e) 
						{
		                	Tap.log.log(Level.SEVERE, "Failed to get the tag value for: " + tagValue.atToString(elements[i].group, elements[i].element));
						}
	                }
	            }
	            else
	            {
	            	// An absent tag resets the value to null, so a reused element does not keep an
	            	// earlier value.
	            	elements[i].value = null;
	            }
	        }
    	}
    }

    /**
     * Shared reader for this class and the sequence classes. It returns null for a null data set,
     * an absent tag, or a DicomException, which is logged. For example, a tag holding the two
     * values 1 and 2 comes back as "1\2".
     */
    public static Object getValueFromDicomObject(DicomObject dcmObj, DMTag t) 
    {
    	if(dcmObj != null)
    	{
            Object obj = dcmObj.get_ge(t.getGroup(), t.getElement());
            if (obj != null)
            {
                if (obj instanceof DicomObject)
                {
                    return new NetworkSequence(dcmObj, t.getGroup(), t.getElement());
                }
                if (obj instanceof Person)
                {
                    return ((Person) obj).toDICOMString();
                }
                if (obj instanceof DDate)
                {
                    return ((DDate) obj).toDICOMString();
                }
                if (obj instanceof DDateRange)
                {
                    return ((DDateRange) obj).toDICOMString();
                }

                int multiplicity = dcmObj.getSize_ge(t.getGroup(), t.getElement());
                try 
                {
                    if (multiplicity > 1)
                    {
                        return constructMultiValuedString(dcmObj, multiplicity, t.getGroup(), t.getElement());
                    }
                    else
                    {
                        int vr = dcmObj.getType_ge(t.getGroup(), t.getElement()); 

                        // integer values of this type are returned as strings
                        if( vr == 15)
                        {
                            return ((Integer)obj).toString().trim();
                        }
                        else
                        {
                            return obj;
                        }
                    }
                } 
                catch (DicomException e) 
                {
                    Tap.log.log(Level.SEVERE, "Failed to get the tag value for: " + tagValue.atToString(t.getGroup(), t.getElement()));
                }
            }
    	}
        return null;
    }
    
    /**
     * Writes each element independently. A failing tag is logged and the loop moves on, so the
     * other elements are still applied.
     */
    public void setValues(DMElement[] elements) 
    {
		for (int i=0; i<elements.length; i++)
		{
			try
			{
			   	this.dicomObject.set_ge(elements[i].group, elements[i].element, elements[i].value);
			}
			catch (DicomException de)
			{
				Tap.log.log(Level.SEVERE, "Failed to set value for the Tag: " + tagValue.atToString(elements[i].group, elements[i].element));
			}
		}
    }

    /**
     * Ignores q. Study and series read a count stored in the data set, and image gives 1. If the
     * read throws, or the type is Patient or unknown, it returns numberOfImages instead. That
     * field is -1 until a getRelated call, then the number of objects delivered to a series-level
     * query. Example: a series whose count read throws, and whose last query delivered 12 accepted
     * objects, returns 12.
     */
    public int getNumberOfComposites(DMQuery q) 
    {
        //The q should be read and return the number of images for that query
        Tap.log.log(Level.INFO, "Query will be ignored. Total number of composites under this level will be returned");
        // MAX_VALUE marks that no count was read. A stored count equal to MAX_VALUE is therefore
        // also treated as missing.
        int imageCount = Integer.MAX_VALUE;
        try {
            if (this.type.equalsIgnoreCase("STUDY")) {
                imageCount = this.dicomObject.getI(457);
            } else if (this.type.equalsIgnoreCase("SERIES")) {

                imageCount = this.dicomObject.getI(458);
                
            } else if (this.type.equalsIgnoreCase("IMAGE")) {
                return 1;
            }
        } catch (Exception n) {
            imageCount = Integer.MAX_VALUE;
        }

        if (imageCount != Integer.MAX_VALUE) {
            return imageCount;
        }
        return this.numberOfImages;
    }

    /**
     * The receiver always returns true, so delivery is never stopped from here, and objects with a
     * null type are dropped. The list is turned into an array right after the call returns, so
     * only objects delivered by then are included.
     */
    public DMiObject[] getRelated(String ieType, DMQuery q) 
    {
    	final ArrayList list=new ArrayList();
    	DMiObjectReceiver rcvr= new DMiObjectReceiver(){
    			public boolean gotOne(final DMiObject ob) {
    				if(ob.getType()!=null)
    					list.add(ob);					
    				return true;	    					
    			}    			
    	};
    	this.getRelated(ieType,q,rcvr);
    	    	    	
        DMiObject[] obj = (DMiObject[])list.toArray(new DMiObject[]{});
        return (DMiObject[])list.toArray(new DMiObject[]{});    	
    }

    /**
     * Builds the query template (worklist or per level) and fills in this object's identifying
     * fields. Then q writes its own criteria into the same data through writeDicom before the
     * query goes to the session. A DicomException while forming the query becomes a DMException,
     * which is unchecked since this method declares nothing.
     */
    @SuppressWarnings("unchecked")
    public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) 
    {
        try 
        {
            DicomObject dataSet;
            if(session.isSessionTypeMwl()) 
            {
                dataSet = DicomQueryObject.formMWLQuery();
            }
            else 
            {
                dataSet = DicomQueryObject.formNetworkQuery(ieType);
            }        

            // Must run before the template is wrapped, so that the sent query carries this
            // object's keys.
            setQueryFields(dataSet);
            
            DicomData dataSetToMatch = new DicomData(dataSet);
            if ( q != null ) {
				q.writeDicom(dataSetToMatch);
			}
        	DMQuery dmq = new DMQuery(dataSetToMatch);

            // The wrapper resets numberOfImages to 0 when it is created, so every call replaces
            // the previous count, even when this object is not a series.
            this.session.getRelated(ieType, dmq, new NetworkObjectReceiverWrapper(cb));

        } catch (DicomException e) {
        	throw new DMException("could not form the query for related objects of type: " + ieType, e);
        }
    }

    // Dumps the underlying DICOM object to standard output.
    public void dump() {
        try {
            this.dicomObject.dumpVRs(System.out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Worklist sessions yield an empty array. Otherwise each image-level related object is wrapped
     * as a NetworkComposite; the cast expects the session to deliver NetworkObject instances.
     */
    public DMiComposite[] getComposites(DMQuery q) {
    	
    	DMiComposite[] results = new DMiComposite[0];
    	if ( !session.isSessionTypeMwl() )
    	{
    		DMiObject[] objects = getRelated("IMAGE", q);
    		results = new DMiComposite[objects.length];
    		for (int i=0; i<results.length; i++)
    		{
    			results[i] = new NetworkComposite((NetworkObject)objects[i], session);
    		}
    	}
        return results;
    }

    /**
     * Runs a full getRelated query only to count its results.
     */
    public int getNumberOfRelated(String ieType, DMQuery q) {
        return getRelated(ieType, q).length;
    }

    public void delete() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public BufferedImage[] getPixelData(DMTag[] tags) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public DMiImage[] getImages(DMTag[] tags) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void setLock(int lockType) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public int getLock() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void attach() 
    {
        this.refCount++;
    }

    public void detach() 
    {
        this.refCount--;
    }
		
    

	/**
	 * Joins the values with a single backslash and leaves none at the end. For example,
	 * multiplicity 3 with values A, B, C gives "A\B\C".
	 */
	private static String constructMultiValuedString(DicomObject dcmObject, int multiplicity, int group, int element) throws DicomException
	{
		StringBuffer sb = new StringBuffer(50);
		
		for (int i=0;i<multiplicity;i++)
		{
			sb.append(dcmObject.getS_ge(group, element, i));
			 
		    if ((i+1) < multiplicity) 
		    {
		    	sb.append("\\");
		    }
		}

		return sb.toString();
	}

	/**
	 * Hands each object to the caller's receiver and, when the outer object is a series, counts
	 * the deliveries in the outer numberOfImages.
	 */
	private class NetworkObjectReceiverWrapper implements DMiObjectReceiver
	{
		private DMiObjectReceiver callback = null;

		NetworkObjectReceiverWrapper (DMiObjectReceiver callback)
		{
			numberOfImages = 0;
			
			this.callback = callback;
		}
		
        public boolean gotOne(DMiObject o) 
        {
        	boolean status = callback.gotOne(o);

        	// getType here is the outer object's level, not o's. A false status from the caller
        	// sets the count to -1, the same value as never queried.
        	if ( getType().equalsIgnoreCase("SERIES"))
        	{
        		numberOfImages++;
        		if ( !status )
        		{
        			numberOfImages = -1;
        		}
        	}
        	
        	return status;
        }
        
	}
	
	/**
	 * Copies this object's keys into the query. Patient copies tag 57 as a raw value plus 147, 148
	 * and 150 as strings. Each lower level adds its own key and its parents' keys. Types not
	 * listed copy nothing.
	 */
	private void setQueryFields(DicomObject dataSet) throws DicomException 
	{
		if (type.equalsIgnoreCase("Patient")) 
		{
			dataSet.set(57, dicomObject.get(57));
			dataSet.set(147, dicomObject.getS(147));
			dataSet.set(148, dicomObject.getS(148));
			dataSet.set(150, dicomObject.getS(150));
		} 
		else if (type.equalsIgnoreCase("Study") || type.equalsIgnoreCase("Exam")) 
		{
			dataSet.set(425, dicomObject.getS(425));
			dataSet.set(147, dicomObject.getS(147));
			dataSet.set(148, dicomObject.getS(148));
			dataSet.set(150, dicomObject.getS(150));
		} 
		else if (type.equalsIgnoreCase("Series")) 
		{
			dataSet.set(426, dicomObject.getS(426));
			dataSet.set(425, dicomObject.getS(425));
			dataSet.set(147, dicomObject.getS(147));
			dataSet.set(148, dicomObject.getS(148));
			dataSet.set(150, dicomObject.getS(150));
		} 
		else if (type.equalsIgnoreCase("Image")) 
		{
			dataSet.set(426, dicomObject.getS(426));
			dataSet.set(425, dicomObject.getS(425));
			dataSet.set(63, dicomObject.getS(63));
			dataSet.set(147, dicomObject.getS(147));
			dataSet.set(148, dicomObject.getS(148));
			dataSet.set(150, dicomObject.getS(150));
		}
	}
    /**
     * Diagnostic entry point: reads a DICOM file from a fixed local path, prints each character
     * set's defined term and dumps the contents. Any failure is printed.
     */
    public static void main(String[] args) 
    {
        System.out.println("NetworkObject.main");
        try 
        {
            FileInputStream fin = new FileInputStream("/Users/jdoe/tmp/CJK-PATIENT-4.dcm");
            DicomReader dcmReader = new DicomReader();
            DicomObject dcm = dcmReader.read(fin);
            DicomCharset[] charSets = dcm.dicomCharsets();
            for (DicomCharset charSet : charSets) 
            {
                System.out.println("NetworkObject.main char set: " + charSet.getDefinedTerm());
            }
            dcm.dumpVRs(System.out, true);
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }

}
