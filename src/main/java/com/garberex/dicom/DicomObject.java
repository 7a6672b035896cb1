package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * The DicomObject is the main object holding our DICOM data.<br>
 * A DicomObject consists of one or more DICOM Data Elements (VR's).
 *
 */
public class DicomObject extends GroupList {

private static final long                serialVersionUID=1L;
/**
 * Length states for a sequence item. Every object starts in SEQITEM_NEW until setSeqItemLenState
 * changes it.
 */
static final int                         SEQITEM_NEW     =1;
static final int                         SEQITEM_UNDEFLEN=2;
static final int                         SEQITEM_DEFLEN  =3;
/**
 * Stays null until makeDICOMFileMetaInformation or setFileMetaInformation assigns it.
 */
DicomObject                              filemetainfo    =null;
/**
 * getOffset reads this field for sequence items. It stays 0 for an item whose offset was never
 * set.
 */
long                                     offset          =0;
long                                     length          =0;
private DicomObject                      parent          =null;
private int                              seqItemLenState =SEQITEM_NEW;
private byte[]                           preamble;
/**
 * Transient, so it is not serialized; readResolve rebuilds it after deserialization.
 */
protected transient JdtLogger            log             =Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);
/**
 * Shared by every instance and returned directly by dicomCharsets.
 */
private static final DicomCharset[]      defaultCharsets ={DicomCharset.DEFAULT};
static {
  // This block runs once, when the class is first loaded and before any DicomObject exists. If
  // checkKey throws, class initialization fails and DicomObject cannot be used at all.
  Sleutel sleutel=new Sleutel();
  sleutel.checkKey();
}

/**
 *  Create a new DicomObject.
 */
public DicomObject() {
  // A public construction yields a root object with no parent.
  this(null);
}

/**
 * for sequence items, a back reference to the parent DicomObject
 *
 * @param parent
 */
DicomObject(DicomObject parent) {
  // Sequence items pass the object that contains them, so dicomCharsets can climb to the root.
  this.parent=parent;
}

/**
 * Recreates the transient logger after deserialization.
 *
 * @return this object
 * @throws ObjectStreamException
 */
private Object readResolve() throws ObjectStreamException {
  // Without this, log is null after deserialization, and the first warn or debug call throws
  // NullPointerException.
  log=Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);
  return this;
}

/**
 * @return the parentobject of this sequence item, or null if this DicomObject is not part of a sequence
 */
public DicomObject getParent() {
  return parent;
}

/**
 * set the parent of this DicomObject
 *
 * @param parent
 */
void setParent(DicomObject parent) {
  this.parent=parent;
}

/**
 * Get the CharacterSet Array for the main DICOM object
 *
 * @return CharacterSet array
 */
public DicomCharset[] dicomCharsets() {
  // Character sets always come from the root object, so a sequence item is decoded with the sets
  // of the dataset that holds it.
  DicomObject dcm=this;
  while (dcm.getParent()!=null) {
    //just hope there are no infinite loops here :-)
    dcm=dcm.getParent();
  }
  // getSize returns -1 when the element is absent and 0 when it is empty. Both fall back to the
  // default.
  int n=dcm.getSize(57);
  if (n<=0) {
    // The shared static array is returned as is, so callers must not modify it.
    return defaultCharsets;
  }
  else {
    try {
      // There is one entry per value of constant 57, in order; two values give a two-entry array.
      DicomCharset[] dicomCharsets=new DicomCharset[n];
      for (int i=0; i<n; i++) {
        String charsetString=dcm.getString(57, i, true);
        dicomCharsets[i]=DicomCharset.lookup(charsetString);
        // A single unknown name throws away all entries and returns the default, never a partial
        // array.
        if (dicomCharsets[i]==null) {
          log.warn("specified character set '"+charsetString+"' unknown,using default.");
          return defaultCharsets;
        }
      }
      return dicomCharsets;
    }
    catch (DicomException ex) {
      log.error("Error while initializing character sets,reverting to default charset ", ex);
      return defaultCharsets;
    }
  }
}

/**
 * Set SequenceItem length state
 *
 * @param state	one of the states:SEQITEM_NEW, SEQITEM_UNDEFLEN, SEQITEM_DEFLEN
 */
public void setSeqItemLenState(int state) {
  this.seqItemLenState=state;
}

/**
 * Get SequenceItem length state
 *
 * @return	current state, one of:SEQITEM_NEW, SEQITEM_UNDEFLEN, SEQITEM_DEFLEN
 */
public int getSeqItemLenState() {
  return this.seqItemLenState;
}

/**
 * sets the preamble.
 *
 * @param preamble
 */
public void setPreamble(byte[] preamble) {
  // null is allowed and clears the preamble. Any other length than 128 throws.
  if ((preamble!=null) && (preamble.length!=128)) {
    throw new IllegalArgumentException("preamble must be exactly 128 bytes");
  }
  // The array is kept as given, not copied, so later changes to the caller's array show up here.
  this.preamble=preamble;
}

/**
 * get the preamble.
 *
 * @return the preamble, or null if no preamble present.
 */
public byte[] getPreamble() {
  return preamble;
}

/**
 * Create a new empty DataElement indicated by the DDict constant dname. If<br>
 * no DDict constant is available use newDataElement_ge().
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group /
 *          element number
 *
 * @return	the newly created DataElement
 */
public DataElement newDataElement(int dname) {
  // create=true, so a private creator slot may be written into this object as a side effect.
  return newDataElement_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true));
}

/**
 * Create a new empty DataElement indicated by the group element pair.
 *
 * @return	the newly created DataElement
 */
public DataElement newDataElement_ge(int group,int element) {
  int t=DDict.getTypeCode(group,element);
  VR vr=new VR(this,group,element,t);
  // A new VR is always created and pushed, without first looking for an element with the same tag.
  push(vr);
  return vr;
}

/**
 * Get the DataElement with specified group and element number.
 *
 * @param group
 * @param element
 * @param create	if set to <code>true</code> a new DataElement will be created when the element does not exist yet.
 * @return the DataElement with specified group and element
 */
private DataElement getDataElement(int group,int element,boolean create) {
  // The lookup runs first, and a new element is created only when create is set and nothing was
  // found.
  DataElement dataElement=getVR(group,element);
  if ((dataElement==null) && create) {
    dataElement=newDataElement_ge(group,element);
  }
  return dataElement;
}

/**
 * adjust the element number of a private DDict tag for its "private creator" ID.<br>
 * If the entry identified by dname is not a private tag, the method just returns the element number. If the Private
 * Creator ID is not set, or if it is not possible to determine the adjusted element tag, a warning is given and the
 * unmodified element number is returned.<br>
 * if the Private Creator ID does not exist in the DicomObjects and the create flag is set to true, the ID is added to
 * this object automatically.
 *
 * @param dname	DDict constant
 * @param create
 * @return the element number, adjusted for Private Creators if needed.
 */
private int adjustElementForPrivateTag(int dname,boolean create) {
  DDictEntry entry=DDict.getEntry(dname);
  // An unknown constant throws IllegalArgumentException, not DicomException, so callers that only
  // catch DicomException will not stop it.
  if (entry==null) {
    throw new IllegalArgumentException("unknown DDict constant: "+dname); //$NON-NLS-1$
  }
  int group=entry.getGroup();
  int element=entry.getElement();
  String creator=entry.getPrivateCreatorID();
  // Public tags pass through unchanged. Only private tags are remapped into a creator block.
  if (!DDictBase.isPrivateTag(group,element)) {
    return element;
  }
  // Without a creator in the dictionary entry there is no block to look up, so the raw dictionary
  // element is used.
  if (creator==null) {
    log.warn("Private Creator ID not set in DicomObject.Element number of private tag "
        +DumpUtils.tagString(group,element)+" will be unadjusted.");
    return element;
  }
  String cr=null;
  int free=-1;
  // Every creator slot from 0x0010 to 0x00FF is scanned rather than stopping at the first gap. A
  // creator stored after an empty slot is still found, and the first empty slot seen is kept in
  // free in case the creator turns out to be absent.
  for (int i=0x0010; i<=0x00FF; i++) {
    if (this.getSize_ge(group,i)>0) {
      try {
        cr=this.getString_ge(group,i,0);
      }
      catch (DicomException ex) {
        // A failure reading any slot ends the scan, and the unadjusted element is returned.
        log.warn("DicomException while getting private creator: "+ex);
        return element;
      }
    }
    else {
      cr=null;
    }
    // A matching creator in slot i puts the element into block i. For example, slot 0x11 with
    // dictionary element 0x05 gives (0x11<<8)|0x05 = 0x1105.
    if ((cr!=null) && creator.equals(cr)) {
      // found
      return (i<<8)|element;
    }
    // Only the first empty slot is remembered, so a new creator always takes the lowest gap.
    if ((cr==null) && (free==-1)) {
      free=i;
    }
  }
  // Private Creator ID not found in dicom object, free should now be an empty slot.
  if (!create) {
    // Lookup paths pass create=false, so reading a private tag never adds a creator to this
    // object. The dictionary element comes back unchanged and a warning is logged.
    log.warn("Private Creator ID "+creator+" not found in DicomObject.Element number of private tag "
        +DumpUtils.tagString(group,element)+" will be unadjusted.");
    return element;
  }
  // The creator is stored before the adjusted element is returned, so later calls with the same
  // creator find it and land in the same block.
  log.debug("adding new Private Creator ID "+creator+" at "+DumpUtils.tagString(group,free));
  try {
    setString_ge(group,free,creator,0);
  }
  catch (DicomException ex) {
    // If the creator cannot be stored, the unadjusted element is returned and the value goes to
    // the raw dictionary tag.
    log.warn("DicomException when setting private creator '"+creator+"', element unadjusted");
    return element;
  }
  return (free<<8)|element;
}

/**
 * returns the adjusted element tag if the specified Private Creator ID exists in this object.
 *
 * @param creator
 * @param group
 * @return element block within this object, correcting for a Private Creator, or -1 if not found
 * @throws DicomException
 */
private int checkPrivateCreatorExists(String creator,int group) throws DicomException {
  String cr=null;
  for (int i=0x0010; i<=0x00FF; i++) {
    cr=getString_ge(group,i,0);
    if ((cr!=null) && creator.equals(cr)) {
      // found
      return (i<<8);
    }
  }
  return -1;
}

/**
 * Stores the value o at index i of the data element (g,e), creating the element when needed.
 *
 * @param g
 * @param e
 * @param t
 * @param o
 * @param i
 * @throws DicomException
 */
private void addValue(int g,int e,int t,Object o,int i) throws DicomException {
  Object value=null;
  // The element is created before o is inspected. A null value or a skipped empty string therefore
  // still leaves an element with no values behind.
  VR vr=(VR)getDataElement(g,e,true);
  log.debug("DicomObject.addValue "+(vr==null?"<new>, index: ":"<old>, index: ")+i+", type: "
      +(o==null?"null":o.getClass().getName())+" "+DumpUtils.tagDescriptionString(g,e));
  if (vr==null) {
    vr=new VR(this,g,e,t);
    push(vr);
  }
  // The index may be at most the current size: equal appends, smaller replaces. With two values,
  // i=2 appends a third and i=3 throws. This check sits outside the try, so its message does not
  // carry the tag.
  if (i>vr.val.size()) {
    throw new DicomException("Index ("+i+") exceeds bounds of Data Element");
  }
  try {
    if (o==null) {
      return;
    }
    else if (o instanceof String) {
      // for these types an empty string as first value is not stored
      switch (t) {
        case DDict.tUL:
        case DDict.tUS:
        case DDict.tOB:
        case DDict.tSL:
        case DDict.tUS_SS:
        case DDict.tOB_OW:
        case DDict.tSS:
        case DDict.tOW:
        case DDict.tOF:
          // Only index 0 is skipped. An empty string at index 1 or later is stored, and an empty
          // string aimed at an existing index 0 leaves the old value in place.
          if (o.equals("") && (i==0)) {
            return;
          }
      }

      if (i==vr.size()) {
        vr.addString((String)o);
      }
      else {
        vr.setString((String)o,i);
      }
      return;
    }
    else if (o instanceof byte[]) {
      if (i==vr.size()) {
        vr.addBytes((byte[])o);
      }
      else {
        vr.setBytes((byte[])o,i);
      }
      return;
    }
    else if (o instanceof ByteArray) {
      if (i==vr.size()) {
        vr.addByteArray((ByteArray)o);
      }
      else {
        vr.setByteArray((ByteArray)o,i);
      }
      return;
    }
    else if (o instanceof Integer) {
      // An element whose type is still tUS_SS, the ambiguous type that setType_ge resolves to tUS or
      // tSS, becomes tUS when an Integer is stored. A Short at 412 makes it tSS instead. Once resolved,
      // later values no longer change the type.
      if (vr.dcm_type==DDict.tUS_SS) {
        vr.dcm_type=DDict.tUS;
      }
      if (i==vr.size()) {
        vr.addInteger((Integer)o);
      }
      else {
        vr.setInteger((Integer)o,i);
      }
      return;
    }
    else if (o instanceof Float) {
      if (i==vr.size()) {
        vr.addFloat((Float)o);
      }
      else {
        vr.setFloat((Float)o,i);
      }
      return;
    }
    else if (o instanceof Double) {
      if (i==vr.size()) {
        vr.addDouble((Double)o);
      }
      else {
        vr.setDouble((Double)o,i);
      }
      return;
    }
    else if (o instanceof Person) {
      if (i==vr.size()) {
        vr.addPersonName((Person)o);
      }
      else {
        vr.setPersonName((Person)o,i);
      }
      return;
    }
    else if (o instanceof DDate) {
      if (i==vr.size()) {
        vr.addString(((DDate)o).toDICOMString());
      }
      else {
        vr.setString(((DDate)o).toDICOMString(),i);
      }
      return;
    }
    else if (o instanceof DDateRange) {
      if (i==vr.size()) {
        vr.addString(((DDateRange)o).toDICOMString());
      }
      else {
        vr.setString(((DDateRange)o).toDICOMString(),i);
      }
      return;
    }
    else if (o instanceof Short) {
      if (vr.dcm_type==DDict.tUS_SS) {
        vr.dcm_type=DDict.tSS;
      }
      if (i==vr.size()) {
        vr.addShort((Short)o);
      }
      else {
        vr.setShort((Short)o,i);
      }
      return;
    }
    else if (o instanceof Long) {
      if (i==vr.size()) {
        vr.addLong((Long)o);
      }
      else {
        vr.setLong((Long)o,i);
      }
      return;
    }
    else if (o instanceof int[]) {
      int[] ar=(int[])o;
      // Only two-entry arrays are accepted, and ar[0] and ar[1] go to the ATValue in that order.
      if (ar.length!=2) {
        throw new DicomException("Only int[] of length 2 can be converted to ATValue");
      }
      if (i==vr.size()) {
        vr.addATValue(new ATValue(ar[0],ar[1]));
      }
      else {
        vr.setATValue(new ATValue(ar[0],ar[1]),i);
      }
      return;
    }
    else if (o instanceof float[]) {
      if (i==vr.size()) {
        vr.addFloats((float[])o);
      }
      else {
        vr.setFloats((float[])o,i);
      }
      return;
    }
    else if (o instanceof DicomObject) {
      if (i==vr.size()) {
        vr.addSequenceItem((DicomObject)o);
      }
      else {
        vr.setSequenceItem((DicomObject)o,i);
      }
      return;
    }
    else if (o instanceof SOPClassUID) {
      SOPClassUID sopClassUID=(SOPClassUID)o;
      if (i==vr.size()) {
        vr.addString(sopClassUID.getValue());
      }
      else {
        vr.setString(sopClassUID.getValue(),i);
      }
      return;
    }
    else if (o instanceof TransferSyntaxUID) {
      TransferSyntaxUID transferSyntaxUID=(TransferSyntaxUID)o;
      if (i==vr.size()) {
        vr.addString(transferSyntaxUID.getValue());
      }
      else {
        vr.setString(transferSyntaxUID.getValue(),i);
      }
      return;
    }
    else {
      throw new DicomException("Unsupported type in argument: "+o.getClass().getName()); //$NON-NLS-1$
    }
  }
  catch (DicomException ex) {
    // The exception is re-thrown with g and e so its message names the element that failed.
    throw new DicomException(g,e,ex.getMessage());
  }
}

/**
 * Set (overwrite all possible old value(s)) in a data element with a value.
 *
 * @param dname
 *          N.B. The data dictionary constant is used not the real group/element
 *          number
 * @param o
 *          The object to be set
 */
public void set(int dname,Object o) throws DicomException {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,true); //add a private creator if needed.
  // set_ge deletes the whole element and then writes at index 0. A rejected value, such as an
  // unsupported class or a bad int[], therefore still leaves the old values deleted.
  set_ge(g,e,o);
}

/**
 * Set (overwrite all possible old value(s)) in a data element with a value.
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param o
 *          the object to be set
 */
public void set_ge(int g,int e,Object o) throws DicomException {
  // Remove possible old value(s)
  deleteItem_ge(g,e);
  // Set
  set_ge(g,e,o,0);
}

/**
 * Append value to data element
 *
 * @param dname
 *          N.B. The data dictionary constant is used not the real group/element
 *          number
 * @param o
 *          The object to be append
 */
public void append(int dname,Object o) throws DicomException {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,true);
  append_ge(g,e,o);
}

/**
 * Append value to data element
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param o
 *          The object to be append
 */
public void append_ge(int g,int e,Object o) throws DicomException {
  // Unlike set, a null value returns before anything is created, so no empty element appears.
  if (o==null) {
    return;
  }
  // getSize_ge gives -1 for a missing element and 0 for an empty one. Both lead to index 0, and
  // with any other size the value goes one past the end, which addValue treats as an append.
  int i=getSize_ge(g,e);
  if (i==-1) {
    i=0; // Not found, start adding
  }
  // Add
  set_ge(g,e,o,i);
}

/**
 * Set value in the DataElement dname<br>
 * (specified by a DDict dcm constant) at index i<br>
 *<li> If the DataElement doesn't exist it will be added
 *<li> If the value doesn't exist yet it will appended
 *<li> If the VR type does not match the type of the object <code>o</code>, an exception will be thrown.
 *
 * @param dname
 *          DDict constant
 * @param o
 *          (value)Object to be set
 * @param i
 *          index
 * @throws DicomException
 */
public void set(int dname,Object o,int i) throws DicomException {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,true);
  set_ge(g,e,o,i);
}

/**
 * Set value in the DataElement g,e at index i<br>
 *<li> If the DataElement doesn't exist it will be added
 *<li> If the value doesn't exist yet it will appended
 *<li> If the VR type does not match the type of the object <code>o</code>, an exception will be thrown.
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param o
 *          (value)Object to be set
 * @param i
 *          index
 * @throws DicomException
 */
public void set_ge(int g,int e,Object o,int i) throws DicomException {
  // t comes from the dictionary, not from an existing element. The empty-string rule in addValue
  // therefore follows the dictionary type even after setType_ge has changed the element's type.
  int t=DDict.getTypeCode(g,e);
  addValue(g,e,t,o,i);
}

/**
 * Get the DICable type of datadictionary constant dname.
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group /
 *          element number
 *
 * @return type of this Data Element
 */
public int getType(int dname) throws DicomException {
  int g=DDict.getGroup(dname);
  // create=false, so asking for a type never writes a private creator. The other getters and
  // lookups below do the same, while setters and adders pass true.
  int e=adjustElementForPrivateTag(dname,false);
  return getType_ge(g,e);
}

/**
 * Get the DICable type of the group,element pair.
 *
 * @param group
 *          The group of the Data Element
 * @param element
 *          The element of the Data Element
 *
 * @return type of this Data Element
 *
 */
public int getType_ge(int group,int element) throws DicomException {
  VR vr=(VR)getDataElement(group,element,false);
  if (vr==null) {
    throw new DicomException("no such tag in DicomObject");
  }
  return vr.dcm_type;
}

/**
 * Set the (DICable) type.
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group /
 *          element number
 * @param vrtype
 *          new VR-type
 */
public void setType(int dname,int vrtype) throws DicomException {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,false);
  setType_ge(g,e,vrtype);
}

/**
 * This methods redefines the ambigious VR types.<br>
 * An element of type tUS_US may become tUS or tSS, an element of type tOW_OB may become tOW or tOB.<br>
 * Elements that already are tUS or tSS are left unchanged.
 *
 * @param group
 *          The group of the Data Element
 * @param element
 *          The element of the Data Element
 * @param vrtype
 *          the new (DICable) VR type.
 */
public void setType_ge(int group,int element,int vrtype) throws DicomException {
  // check the new VR type
  DDict.getTypeName(vrtype);

  // getType_ge already throws for a missing element, so the later null check only repeats that
  // case.
  int currentVRType=getType_ge(group,element);

  // Types tUS and tSS return without any change, even when a different vrtype is requested, so a
  // resolved element cannot be switched back or across.
  switch (currentVRType) {
    case DDict.tUS:
    case DDict.tSS:
      return;
    // Type tUS_SS may only become tUS or tSS, and type tOB_OW only tOW or tOB. Any other current type is
    // rejected.
    case DDict.tUS_SS:
      if (vrtype==DDict.tUS || vrtype==DDict.tSS) {
        break;
      }
      else {
        throw new DicomException("Illegal new type: new VR type must be tUS or tSS");
      }
    case DDict.tOB_OW:
      if (vrtype==DDict.tOW || vrtype==DDict.tOB) {
        break;
      }
      else {
        throw new DicomException("Illegal new type: new VR type must be tOW or tOB");
      }
    default:
      throw new DicomException("current type must be tUS_US or tOW_OB");
  }

  VR vr=(VR)getDataElement(group,element,false);
  if (vr==null) {
    throw new DicomException("no such tag in DicomObject");
  }else
  vr.dcm_type=vrtype;

}

/**
 * Set the sequence length state of the data element (group,element)
 *
 * @param group
 * @param element
 * @param seqLenState
 *          the new sequence length state
 *
 * @exception DicomException
 *              if there is no such tag in the dicom object
 */
public void setSeqLenState_ge(int group,int element,int seqLenState) throws DicomException {
  VR vr=(VR)getDataElement(group,element,false);
  if (vr==null) {
    throw new DicomException("no such tag in DicomObject");
  }
  vr.seqLenState=seqLenState;
}
/**
 * Set the sequence length state of the datadictionary constant tag
 *
 * @param tag
 *          N.B. the data dictionary constant is used, not the real group /
 *          element number
 * @param seqLenState
 *          the new sequence length state
 *
 * @exception DicomException
 *              if there is no such tag in the dicom object
 */
public void setSeqLenState(int tag,int seqLenState) throws DicomException {
  int g=DDict.getGroup(tag);
  int e=adjustElementForPrivateTag(tag,true);
  setSeqLenState_ge(g,e,seqLenState);
}

/**
 * Get the sequence length state of the datadictionary constant tag
 *
 * @param tag
 *          N.B. the data dictionary constant is used, not the real group /
 *          element number
 *
 * @return the sequence length state
 * @exception DicomException
 *              if there is no such tag in the dicom object
 */
public int getSeqLenState(int tag) throws DicomException {
  int g=DDict.getGroup(tag);
  int e=adjustElementForPrivateTag(tag,false);
  return getSeqLenState_ge(g,e);
}

/**
 * Get the sequence length state of the data element (group,element)
 *
 * @param group
 * @param element
 *
 * @return the sequence length state
 * @exception DicomException
 *              if there is no such tag in the dicom object
 */
public int getSeqLenState_ge(int group,int element) throws DicomException {
  VR vr=(VR)getDataElement(group,element,false);
  if (vr==null) {
    throw new DicomException("no such tag in DicomObject");
  }
  return vr.seqLenState;
}

/**
 * Gets size of a DataElement
 *
 * @param dname
 *          N.B. The data dictionary constant is used not the real group/element
 *          number (use getSize_ge() to get this)
 *
 * @return The number of values in the DataElement, or -1 if it doesn't exist
 */
public int getSize(int dname) {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,false);
  return getSize_ge(g,e);
}

/**
 * Gets size of a DataElement
 *
 * @param g
 *          group
 * @param e
 *          element
 *
 * @return The number of values in the DataElement, or -1 if it doesn't exist
 */
public int getSize_ge(int g,int e) {
  VR vr=(VR)getDataElement(g,e,false);
  if (vr==null) {
    return -1;
  }
  return vr.val.size();
}

/**
 * Calculates the offset of a sequence item in the encoded stream - Used by DicomWriter<br>
 * The call to <code>calculateOffset</code> changes the internal state of the
 * object where getOffset returns the same values
 *
 * @param seq
 *          sequence DDict constant
 * @param index
 *          index of the sequence item
 * @param transfersyntax
 * @param undeflength
 * @param grouplens
 * @return the calculated offset
 * @see com.garberex.dicom.DicomObject#getOffset
 */
public long calculateOffset(int seq,int index,int transfersyntax,boolean undeflength,boolean grouplens) {
  return new Offsets(this).calculateOffset(seq,index,transfersyntax,undeflength,grouplens,true);
}

/**
 * Returns the offset of a sequence item in the DICOM stream.
 *
 * @param seq
 *          Sequence
 * @param i
 *          Index of the sequence item
 * @return offset of the sequence item in the DICOM stream, or 0 if not available
 */
public long getOffset(int seq,int i) {
  VR vr=(VR)getDataElement(DDict.getGroup(seq),adjustElementForPrivateTag(seq,false),false);
  if (vr==null) {
    return 0;
  }
  // An out-of-range index returns 0 rather than throwing.
  if (i>=vr.val.size()) {
    return 0;
  }
  // Any type code other than tSQ returns 0 before the cast to DicomObject.
  if (vr.dcm_type!=DDict.tSQ) {
    return 0;
  }
  // An item whose offset was never computed also yields 0, so 0 does not tell a missing item from
  // an unset offset.
  return ((DicomObject)vr.val.elementAt(i)).offset;
}

/*
 * **********************************************
 */
/* specific conversion/retrieval methods */
/*
 * *********************************************
 */

/**
 * Gets the String at index i of DataElement d
 *
 * @param dname
 *          N.B. The data dictionary constant is used not the real group/element
 *          number
 * @param i
 *          index
 * @return The String at index i
 * @throws DicomException
 */
public String getString(int dname,int i) throws DicomException {
  return getString(dname,i,true);
}
/**
 * Gets the String at index i of DataElement d
 *
 * @param dname
 *          N.B. The data dictionary constant is used not the real group/element
 *          number
 * @param i
 *          index
 * @param trim
 *          not used by this implementation
 * @return The String at index i
 * @throws DicomException
 */
public String getString(int dname,int i,boolean trim) throws DicomException {
  return getString_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i,trim);
}

/**
 * Gets the String at index i of DataElement d
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param i
 *          index
 * @return The String at index i
 * @throws DicomException
 */
public String getString_ge(int g,int e,int i) throws DicomException {
  return getString_ge(g,e,i,true);
}
/**
 * Gets the String at index i of DataElement d
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param i
 *          index
 * @param trim
 *          not used by this implementation
 * @return The String at index i
 * @throws DicomException
 */
public String getString_ge(int g,int e,int i,boolean trim) throws DicomException {
  // Every typed getter below returns null for a missing element and leaves index checks to the
  // DataElement.
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getString(i);
}

/**
 * SetString at index i in a data element with a value.
 *
 * @param dname
 *          N.B. The data dictionary constant is used not the real group/element
 *          number
 * @param s
 *          The String to be set
 */
public void setString(int dname,String s,int i) throws DicomException {
  setString_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),s,i);
}

/**
 * Set a String  at index i in a data element with a value.
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param s
 *          The String to be set
 */
public void setString_ge(int g,int e,String s,int i) throws DicomException {
  // Every typed setter and adder below creates the element when it is missing. The dname forms may
  // also add a private creator.
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setString(s,i);
}

/**
 * Adds a String to the data element<br>
 * The String supplied is appended to the end of the current StringArray
 *
 * @param dname
 *          N.B. The data dictionary constant is used not the real group/element
 *          number
 * @param s
 *          The String to be added
 */
public void addString(int dname,String s) throws DicomException {
  addString_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),s);
}

/**
 * Adds a String to the data element<br>
 * The String supplied is appended to the end of the current StringArray
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param s
 *          The String to be added
 */
public void addString_ge(int g,int e,String s) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addString(s);
}

// BigDecimal

public BigDecimal getBigDecimal(int dname,int i) throws DicomException {
  return getBigDecimal_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public BigDecimal getBigDecimal_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getBigDecimal(i);
}

public void setBigDecimal(int dname,BigDecimal bd,int i) throws DicomException {
  setBigDecimal_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),bd,i);
}

public void setBigDecimal_ge(int g,int e,BigDecimal bd,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setBigDecimal(bd,i);
}

public void addBigDecimal(int dname,BigDecimal bd) throws DicomException {
  addBigDecimal_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),bd);
}

public void addBigDecimal_ge(int g,int e,BigDecimal bd) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addBigDecimal(bd);
}

// Short

public Short getShort(int dname,int i) throws DicomException {
  return getShort_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public Short getShort_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getShort(i);
}

public void setShort(int dname,Short sh,int i) throws DicomException {
  setShort_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),sh,i);
}

public void setShort_ge(int g,int e,Short sh,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setShort(sh,i);
}

public void addShort(int dname,Short sh) throws DicomException {
  addShort_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),sh);
}

public void addShort_ge(int g,int e,Short sh) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addShort(sh);
}

// Integer

public Integer getInteger(int dname,int i) throws DicomException {
  return getInteger_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public Integer getInteger_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getInteger(i);
}

public void setInteger(int dname,Integer i,int index) throws DicomException {
  setInteger_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),i,index);
}

public void setInteger_ge(int g,int e,Integer i,int index) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setInteger(i,index);
}

public void addInteger(int dname,Integer i) throws DicomException {
  addInteger_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),i);
}

public void addInteger_ge(int g,int e,Integer i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addInteger(i);
}


// Long

public Long getLong(int dname,int i) throws DicomException {
  return getLong_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public Long getLong_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getLong(i);
}

public void setLong(int dname,Long l,int i) throws DicomException {
  setLong_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),l,i);
}

public void setLong_ge(int g,int e,Long l,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setLong(l,i);
}

public void addLong(int dname,Long l) throws DicomException {
  addLong_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),l);
}

public void addLong_ge(int g,int e,Long l) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addLong(l);
}

// Float

public Float getFloat(int dname,int i) throws DicomException {
  return getFloat_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public Float getFloat_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getFloat(i);
}

public void setFloat(int dname,Float f,int i) throws DicomException {
  setFloat_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),f,i);
}

public void setFloat_ge(int g,int e,Float f,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setFloat(f,i);
}

public void addFloat(int dname,Float f) throws DicomException {
  addFloat_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),f);
}

public void addFloat_ge(int g,int e,Float f) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addFloat(f);
}

// Double

public Double getDouble(int dname,int i) throws DicomException {
  return getDouble_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public Double getDouble_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getDouble(i);
}

public void setDouble(int dname,Double d,int i) throws DicomException {
  setDouble_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),d,i);
}

public void setDouble_ge(int g,int e,Double d,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setDouble(d,i);
}

public void addDouble(int dname,Double d) throws DicomException {
  addDouble_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),d);
}

public void addDouble_ge(int g,int e,Double d) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addDouble(d);
}

// FloatArray (float[])

public float[] getFloats(int dname,int i) throws DicomException {
  return getFloats_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public float[] getFloats_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getFloats(i);
}

public void setFloats(int dname,float[] floats,int i) throws DicomException {
  setFloats_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),floats,i);
}

public void setFloats_ge(int g,int e,float[] floats,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setFloats(floats,i);
}

public void addFloats(int dname,float[] floats) throws DicomException {
  addFloats_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),floats);
}

public void addFloats_ge(int g,int e,float[] floats) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addFloats(floats);
}

// ATValue

public ATValue getATValue(int dname,int i) throws DicomException {
  return getATValue_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public ATValue getATValue_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getATValue(i);
}

public void setATValue(int dname,ATValue atValue,int i) throws DicomException {
  setATValue_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),atValue,i);
}

public void setATValue_ge(int g,int e,ATValue atValue,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setATValue(atValue,i);
}

public void addATValue(int dname,ATValue atValue) throws DicomException {
  addATValue_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),atValue);
}

public void addATValue_ge(int g,int e,ATValue atValue) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addATValue(atValue);
}

// sequence items

public DicomObject getSequenceItem(int dname,int i) throws DicomException {
  return getSequenceItem_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public DicomObject getSequenceItem_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getSequenceItem(i);
}

public void setSequenceItem(int dname,DicomObject dicomObject,int i) throws DicomException {
  setSequenceItem_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),dicomObject,i);
}

public void setSequenceItem_ge(int g,int e,DicomObject dicomObject,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setSequenceItem(dicomObject,i);
}

public void addSequenceItem(int dname,DicomObject dicomObject) throws DicomException {
  addSequenceItem_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),dicomObject);
}

public void addSequenceItem_ge(int g,int e,DicomObject dicomObject) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addSequenceItem(dicomObject);
}

// PersonName

public Person getPersonName(int dname,int i) throws DicomException {
  return getPersonName_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public Person getPersonName_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getPersonName(i);
}

public void setPersonName(int dname,Person person,int i) throws DicomException {
  setPersonName_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),person,i);
}

/**
 * Set a person name using CharacterSet METADATA.
 *
 * @param dname
 * @param person
 * @param i
 * @param singleByteCS
 * @param ideographicCS
 * @param phoneticCS
 * @throws DicomException
 */
public void setPersonName(int dname,Person person,int i,DicomCharset singleByteCS,DicomCharset ideographicCS,DicomCharset phoneticCS)
    throws DicomException {
  setPersonName_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),person,i,singleByteCS,ideographicCS,
      phoneticCS);
}

public void setPersonName_ge(int g,int e,Person o,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setPersonName(o,i);
}

/**
 * Set a person name using CharacterSet METADATA.
 *
 * @param g
 * @param e
 * @param person
 * @param i
 * @param singleByteCS
 * @param ideographicCS
 * @param phoneticCS
 * @throws DicomException
 */
public void setPersonName_ge(int g,int e,Person person,int i,DicomCharset singleByteCS,DicomCharset ideographicCS,
    DicomCharset phoneticCS) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setPersonName(person,i,singleByteCS,ideographicCS,phoneticCS);
}

public void addPersonName(int dname,Person person) throws DicomException {
  addPersonName_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),person);
}

/**
 * Add a person name using CharacterSet METADATA.
 *
 * @param dname
 * @param person
 * @param singleByteCS
 * @param ideographicCS
 * @param phoneticCS
 * @throws DicomException
 */
public void addPersonName(int dname,Person person,DicomCharset singleByteCS,DicomCharset ideographicCS,
    DicomCharset phoneticCS) throws DicomException {
  addPersonName_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),person,singleByteCS,ideographicCS,
      phoneticCS);
}

public void addPersonName_ge(int g,int e,Person person) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addPersonName(person);
}

/**
 * Add a person name using CharacterSet METADATA.
 *
 * @param g
 * @param e
 * @param person
 * @param singleByteCS
 * @param ideographicCS
 * @param phoneticCS
 * @throws DicomException
 */
public void addPersonName_ge(int g,int e,Person person,DicomCharset singleByteCS,DicomCharset ideographicCS,
    DicomCharset phoneticCS) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addPersonName(person,singleByteCS,ideographicCS,phoneticCS);
}

// byte[]

public byte[] getBytes(int dname,int i) throws DicomException {
  return getBytes_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public byte[] getBytes_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getBytes(i);
}

public void setBytes(int dname,byte[] bytes,int i) throws DicomException {
  setBytes_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),bytes,i);
}

public void setBytes_ge(int g,int e,byte[] bytes,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setBytes(bytes,i);
}

public void addBytes(int dname,byte[] bytes) throws DicomException {
  addBytes_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),bytes);
}

public void addBytes_ge(int g,int e,byte[] bytes) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addBytes(bytes);
}

// ByteArray

public ByteArray getByteArray(int dname,int i) throws DicomException {
  return getByteArray_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false),i);
}

public ByteArray getByteArray_ge(int g,int e,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,false);
  if (dataElement==null) {
    return null;
  }
  return dataElement.getByteArray(i);
}

public void setByteArray(int dname,ByteArray byteArray,int i) throws DicomException {
  setByteArray_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),byteArray,i);
}

public void setByteArray_ge(int g,int e,ByteArray byteArray,int i) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.setByteArray(byteArray,i);
}

public void addByteArray(int dname,ByteArray byteArray) throws DicomException {
  addByteArray_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,true),byteArray);
}

public void addByteArray_ge(int g,int e,ByteArray byteArray) throws DicomException {
  DataElement dataElement=getDataElement(g,e,true);
  dataElement.addByteArray(byteArray);
}

// DataElement

/**
 * Get the DataElement indicated by the DDict constant dname.
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @return the DataElement, or null if it doesn't exist
 */
public DataElement getDataElement(int dname) {
  int group=DDict.getGroup(dname);
  int element=adjustElementForPrivateTag(dname,false);
  return getDataElement(group,element);
}

/**
 * Get the DataElement with specified group and element number.
 *
 * @param group
 * @param element
 * @return the DataElement, or null if it doesn't exist
 */
public DataElement getDataElement(int group,int element) {
  return getDataElement(group,element,false);
}


/*
 * ********************************************************
 */
/* generic retrieval methods */
/*
 * ********************************************************
 */

/**
 * Gets the Object at index 0 of DataElement d
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @return The Object at index 0<br>
 *         (a dataElement d can contain only Objects)
 */
public Object get(int dname) {
  return (get(dname,0));
}

/**
 * Gets the Object at index 0
 *
 * @param g
 *          group
 * @param e
 *          element
 * @return the Object at index 0<br>
 */
public Object get_ge(int g,int e) {
  return (get_ge(g,e,0));
}

/**
 * Gets the Object at index i of DataElement dname
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @param i
 *          index
 * @return the Object at index i
 */
public Object get(int dname,int i) {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,false);
  return get_ge(g,e,i);
}

/**
 * Gets the Object at index i
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param i
 *          index
 * @return the Object at index i
 */
public Object get_ge(int g,int e,int i) {
  VR vr=(VR)getDataElement(g,e,false);
  // Returns null for a missing element, an empty one, or an index past the end. A negative i
  // reaches Vector.elementAt and throws ArrayIndexOutOfBoundsException.
  if ((vr==null) || (vr.size()==0)) {
    return null;
  }
  if (i>=vr.val.size()) {
    return null;
  }
  // Each call walks up to the root through dicomCharsets to find the character sets for the
  // conversion.
  return ConvertUtils.objectToExternalObject(vr.val.elementAt(i),vr.dcm_type,dicomCharsets(),true);
}

/**
 * Gets the String at index 0 of DataElement dname
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @return the String at index 0 the DataElement<br>
 */
public String getS(int dname) throws DicomException {
  return getS(dname,0);
}

/**
 * Gets the String at index 0 of DataElement (g,e)
 *
 * @param g
 *          group
 * @param e
 *          element
 * @return the String at index 0 the DataElement<br>
 */
public String getS_ge(int g,int e) throws DicomException {
  return getS_ge(g,e,0);
}

/**
 * Gets the String at index i of DataElement dname
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @param i
 *          index
 * @return the String at index i from the DataElement dname
 * @throws DicomException
 */
public String getS(int dname,int i) throws DicomException {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,false);
  return getS_ge(g,e,i);
}

/**
 * Gets the String at index i of DataElement d
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param i
 *          index
 * @return String of type s
 */
public String getS_ge(int g,int e,int i) throws DicomException {
  VR vr=(VR)getDataElement(g,e,false);
  if ((vr==null) || (vr.size()==0)) {
    return null;
  }
  if (i>=vr.val.size()) {
    return null;
  }
  // The same null rules as get_ge apply, and the conversion uses the root's character sets.
  return ConvertUtils.objectToString(vr.val.elementAt(i),vr.dcm_type,dicomCharsets(),true);
}

/**
 * Gets the int at index 0 of DataElement d
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @return int at index 0<br>
 */
public int getI(int dname) throws DicomException {
  return getI(dname,0);
}

/**
 * Gets the int at index 0 of DataElement dname
 *
 * @param g
 *          group
 * @param e
 *          element
 * @return The int at index 0
 */
public int getI_ge(int g,int e) throws DicomException {
  return getI_ge(g,e,0);
}

/**
 * Gets the int at index i of DataElement d
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @param i
 *          index
 * @return int at index i
 */
public int getI(int dname,int i) throws DicomException {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,false);
  return getI_ge(g,e,i);
}

/**
 * Gets the int at index i of DataElement d
 *
 * @param g
 *          group
 * @param e
 *          element
 * @param i
 *          index
 * @return int at index i, or Integer.MAX_VALUE if there is no value
 */
public int getI_ge(int g,int e,int i) throws DicomException {
  Object o=get_ge(g,e,i);
  if (o!=null) {
    // o is non-null only when the element exists, so this second lookup cannot return null.
    int dcm_type=getDataElement(g,e,false).dcm_type;
    return ConvertUtils.objectToInt(o,dcm_type);
  }
  // Integer.MAX_VALUE marks "no value", so a stored value equal to it cannot be told apart from a
  // missing one.
  return Integer.MAX_VALUE;
}

/*
 * ********************************************************
 */
/* related remove methods */
/*
 * ********************************************************
 */

/**
 * Remove (group,element)
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real
 *          group/element number
 */
public void remove(int dname) {
  remove_ge(DDict.getGroup(dname),adjustElementForPrivateTag(dname,false));
}

/**
 * Remove (group,element)
 *
 * @param group
 *          The group of the Data Element to remove
 * @param element
 *          The element of the Data Element to remove
 */
public void remove_ge(int group,int element) {
  // Removes the whole element. Unlike deleteItem_ge, it does not return the removed values.
  removeVR(group,element);
}

/**
 * Removes all values from DataElement d<br>
 * delete all objects in (group,element)
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @return Vector with all the deleted item(s)
 */
public Vector deleteItem(int dname) {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,false);
  return deleteItem_ge(g,e);
}

/**
 * Removes all values from DataElement d<br>
 * delete all objects in (group,element)
 *
 * @param g
 *          The group of the Data Element to remove
 * @param e
 *          The element of the Data Element to remove
 * @return Vector with all the deleted item(s). Returns null when the DataElement
 *         doesn't exist
 */
public Vector deleteItem_ge(int g,int e) {
  // Returns the value vector of the removed element, or null when there was none.
  VR vr=removeVR(g,e);
  if (vr==null) {
    return null;
  }
  return vr.val;
}
/**
 * delete i'th object of (group,element)
 *
 * @param dname
 *          N.B. the data dictionary constant is used, not the real group/element
 *          number
 * @return Object that was deleted
 */
public Object deleteItem(int dname,int i) {
  int g=DDict.getGroup(dname);
  int e=adjustElementForPrivateTag(dname,false);
  return deleteItem_ge(g,e,i);
}

/**
 * delete i'th object of (group,element)
 *
 * @param g
 *          The group of the Data Element to remove
 * @param e
 *          The element of the Data Element to remove
 *
 * @return Object that was deleted, or null if there was none
 */
public Object deleteItem_ge(int g,int e,int i) {
  VR vr=(VR)getDataElement(g,e,false);
  if (vr==null) {
    return null;
  }
  // The element stays even when its last value is removed. Later values shift down by one, so
  // removing index 0 of [a,b,c] leaves [b,c].
  if (i>=vr.val.size()) {
    return null;
  }
  Object o=vr.val.elementAt(i);
  vr.val.removeElementAt(i);
  return o;
}

/*
 * **************************************
 */
/* reading and writing methods */
/*
 * **************************************
 */
/**
 * Read a DicomObject from a stream. Pixel Data elements will
 * be read too.
 *
 * @param in
 *          InputStream
 * @exception IOException
 * @see #read(InputStream, boolean)
 */
public void read(InputStream in) throws IOException, DicomException {
  read(in,true);
}

/**
 * Read a DicomObject from a stream.
 *
 * @param in
 *          InputStream
 * @param readpixels
 * 		whether pixel data should be read
 * @exception IOException
 */
public void read(InputStream in,boolean readpixels) throws IOException, DicomException {
  DicomReader dicomReader=new DicomReader();
  dicomReader.read(this,in,readpixels);
}

/**
 * Read a DICOM stream encoded with the given transfer syntax.
 *
 * @param i
 *          InputStream
 * @param transfersyntax
 * 		the transfersyntax to use.
 * @param readpixels
 * 		whether pixel data should be read
 * @throws IOException
 * @throws DicomException
 */
public void read(InputStream i,int transfersyntax,boolean readpixels) throws IOException, DicomException {
  DicomReader dicomReader=new DicomReader();
  // The caller's transfer syntax is used for the whole stream, and the input is wrapped in a
  // MultiVRInputStream before reading.
  dicomReader.readDICOMStream(this,new MultiVRInputStream(i),transfersyntax,readpixels);
}

/**
 * Write the DicomObject to a stream<br>
 *
 * @param outs
 *          The output stream
 * @param dicomfile
 *          If the stream is a DICOM File then this is set to true
 * @see DicomObject#write(OutputStream, boolean, int, boolean, boolean)
 */
public void write(OutputStream outs,boolean dicomfile) throws DicomException, IOException {
  DicomWriter dicomWriter=new DicomWriter();
  dicomWriter.write(this,outs,dicomfile);
}

/**
 * Write the DicomObject to a stream
 *
 * @param outs
 *          The output stream
 * @param dicomfile
 *          If the stream is a DICOM File then this is set to true
 * @param transfersyntax
 *          the transfer syntax to encode with
 * @param undeflength
 *          If set UNDEFINED LENGTH is encoded
 * @see DicomObject#write(OutputStream, boolean, int, boolean, boolean)
 */
public void write(OutputStream outs,boolean dicomfile,int transfersyntax,boolean undeflength)
    throws DicomException, IOException {
  DicomWriter dicomWriter=new DicomWriter();
  dicomWriter.write(this,outs,dicomfile,transfersyntax,undeflength);
}


/**
 * Write the DicomObject to a stream
 *
 * @param outs
 *          The output stream
 * @param dicomfile
 *          If the stream is a DICOM File then this is set to true
 * @param transfersyntax
 *          the transfer syntax to encode with
 * @param undeflength
 *          If set UNDEFINED LENGTH is encoded
 * @param grouplens
 *          group length option passed to the writer
 */
public void write(OutputStream outs,boolean dicomfile,int transfersyntax,boolean undeflength,boolean grouplens)
  throws DicomException, IOException {
  DicomWriter dicomWriter=new DicomWriter();
  dicomWriter.write(this,outs,dicomfile,transfersyntax,undeflength,grouplens);
}

/*
 * ********************************************************
 */
/* file meta information */
/*
 * ********************************************************
 */
/**
 * change preexisting DICOM file meta information
 *
 * @param transfersyntax
 */
void changeDICOMFileMetaInformation(int transfersyntax) throws DicomException {
  // With existing meta information, only the transfer syntax is replaced and every other entry is
  // kept. Without it, a complete set is built.
  filemetainfo=getFileMetaInformation();
  if (filemetainfo==null) {
    makeDICOMFileMetaInformation(transfersyntax);
  }
  else {
    try {
      filemetainfo.set(31,UID.getUIDEntry(transfersyntax).getValue(),0);
    }
    catch (IllegalValueException e) {
      // The exception is only logged, so the meta information keeps its previous transfer syntax.
      log.error("IllegalValueException when setting transfer syntax in file meta information",e);
    }
  }
}

/**
 * This method adds (or replaces) the meta-information attribute.
 *
 * @param transfersyntax
 */
private void makeDICOMFileMetaInformation(int transfersyntax) throws DicomException {
  filemetainfo=getFileMetaInformation();
  log.debug("DicomObject.makeDICOMFileMetaInformation. transfer syntax: "+transfersyntax); //$NON-NLS-1$
  // An existing object is reused, so entries this method does not touch survive.
  if (filemetainfo==null) {
    filemetainfo=new DicomObject();
  }
  // Both elements must hold exactly one value. A missing or multi-valued element ends in the
  // DicomException at 1937.
  if (getSize(62)==1 && getSize(63)==1) {
    byte[] metainfo={0x00,0x01};
    filemetainfo.set(28,metainfo,0);
    // Values are copied from index 0 of this object into the meta information.
    filemetainfo.set(29,get(62),0);
    filemetainfo.set(30,get(63),0);
    // an existing transfer syntax must be known and uncompressed to be replaced
    String transyn=filemetainfo.getS(31);
    // The existing transfer syntax is checked before it is overwritten, and an unknown UID is
    // rejected rather than replaced.
    if (transyn!=null) {
      int orig_ts=0;
      try {
        orig_ts=UID.getUIDEntry(transyn).getConstant();
      }
      catch (UnknownUIDException e) {
        throw new DicomException("Cannot change unknown transfersyntax into new one");
      }
      // allow only to change TS between uncompressed files
      if ((orig_ts!=8193) && (orig_ts!=8194)
          && (orig_ts!=8195)) {
        throw new DicomException("Cannot change encapsulated transfersyntax, use Compression.decompress().");
      }
    }
    try {
      // The transfer syntax constant is turned into its UID string before it is stored.
      filemetainfo.set(31,UID.getUIDEntry(transfersyntax).getValue(),0);
    }
    catch (IllegalValueException e) {
      log.error("IllegalValueException while setting transfer syntax in file meta information: + e",e);
    }
    if (filemetainfo.getSize(32)<=0) {
       filemetainfo.set(32,Jdt.DEFAULT_IMPLEMENTATION_CLASS_UID);
    }
    if (filemetainfo.getSize(33)<=0) {
      filemetainfo.set(33,Jdt.DEFAULT_IMPLEMENTATION_VERSION_NAME);
    }
  }
  else {
    throw new DicomException("This DicomObject can't be written to a Dicom File: Unable to find SOP Common Info");
  }
}

/**
 * @return the file meta information, or <code>null</code> if there is not file meta information.
 */
public DicomObject getFileMetaInformation() {
  return filemetainfo;
}

/**
 * set the file meta information.<br>
 * This method should only be called in very exceptional cases!!!!<br>
 * file meta information can always be extracted via the {@code getFileMetaInformation()} method.
 *
 * @param fmi	the new file meta information
 * @return	the previous file meta information
 */
public DicomObject setFileMetaInformation(DicomObject fmi) {
  // No checks are made, and the previous value is returned so the caller can put it back.
  DicomObject temp=this.filemetainfo;
  this.filemetainfo=fmi;
  return temp;
}

/*
 * ******************************************************************
 */
/* (DEBUGGING) OUTPUT */
/*
 * ******************************************************************
 */

/**
 * debugging method which dumps the contents of the DicomObject to the given stream.
 *
 * @param os	the outputstream to write to.
 */
public void dumpVRs(OutputStream os) throws IOException {
  this.dumpVRs(os,false);
}

/**
 * Debugging routine which dumps the contents of the DicomObject.
 *
 * @param os	the outputstream to write to.
 * @param file_meta_info
 *          if true the file meta information is also dumped
 */
public void dumpVRs(OutputStream os,boolean file_meta_info) throws IOException {
  DumpUtils du=new DumpUtils(file_meta_info,false);
  du.dump(this,os);
}
}
