/*
 * Reads tag values from one DICOM-style file on disk through the inherited parser field and keeps
 * them in a per-object cache, so repeated lookups skip reparsing. getValue and getValues share
 * that cache and wrap "SQ" values in fileSequence objects. When a session is attached, they also
 * record the hash of the SOP Instance UID (0008,0018) against the file's path relative to the
 * session root. Each parse opens the file with parser.setFile and ends with parser.clearFile, and
 * image requests pause fileImageManager while images are built.
 */
package com.ge.med.terra.tap.dm.pesi;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.sessionFile.fileImage;
import com.ge.med.terra.tap.dm.sessionFile.fileImageManager;
import com.ge.med.terra.tap.dm.sessionFile.fileSequence;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PesiComposite extends PesiCompositeBase implements DMiComposite, DMTagValueInterface {

   protected File path;
   private PesiSession session = null;
   /**
    * Maps a tag, rebuilt from group and element only, to the tagValue parsed for it; entries stay
    * until clearCache or removeTagFromCache drops them.
    */
   private HashMap<DMTag, tagValue> elemCache = new HashMap();

   public PesiComposite(File path, PesiSession ses) {
      this.path = path;
      this.session = ses;
   }

   /**
    * Leaves session null, so lookups never add anything to a session SOP cache.
    */
   public PesiComposite(File path) {
      this.path = path;
      this.session = null;
   }

   /**
    * Answers from the cache when it can; otherwise it parses just this one tag, and the finally
    * block clears the parser file whether parsing succeeded or threw. Any failure is rethrown as
    * DMException carrying the path.
    */
   @Override
   public Object getValue(DMTag tag) {

      if (elemCache.containsKey(tag)) {
         return elemCache.get(tag).value;
      }
      else {
         try {
            try {
               parser.setFile(getFilePath());
               tagValue tv = new tagValue(tag.getGroup(), tag.getElement());
               parser.fill(new tagValue[]{tv});
               // The VR code packs two ASCII characters high byte first, so this matches "SQ" and
               // replaces the raw value with a fileSequence.
               if (tv.vrep == ((int)'S' << 8) + (int)'Q')//"SQ"
                  tv.value = new fileSequence(tv);
                 
               // Only groups below 0xC8 are cached here; a tag in group 0x00C8 or above is parsed
               // again on every call.
               if (tag.getGroup() < 0xC8)
                  elemCache.put(new DMTag(tag.getGroup(), tag.getElement()), tv);

               /* Add to session cache if this is a DICOM SOP Instance UID*/
               Object output = tv.value;
               if (this.session != null && output != null && tag.getGroup() == 0x0008 && tag.getElement() == 0x0018) {
                  // The key is the UID value's hashCode, and the stored path drops the root
                  // directory plus one separator, e.g. root /data and file /data/a/b.dcm give
                  // "a/b.dcm"; this assumes the file lies under session.rootDir.
                  session.SOPcache.put(new Integer(output.hashCode()), this.getFilePath().substring(session.rootDir.getAbsolutePath().length() + 1));
               }

               return output;
            }
            catch (Exception ex) {
                throw new DMException("Error parsing: " + getFilePath(), ex);
            }
         }
         finally {
            parser.clearFile();
         }
      }
   }

   /**
    * Fills each element in place: cache hits are copied in with copyFillData, and all misses are
    * parsed in one pass. Because tgs holds the same DMElement references as the caller's array,
    * parser.fill writes straight into the caller's elements.
    */
   @Override
   public void getValues(DMElement[] elements) {

      int size = elements.length;
      boolean[] isFilled = new boolean[size];
      ArrayList<DMElement> tagsToFill = new ArrayList();
      
      /*check to see if the element is in the element cache*/
      for (int i = 0; i < elements.length; i++) {
      	DMTag tag = new DMTag(elements[i].group,elements[i].element);
         if (elemCache.containsKey(tag)) {
            tagValue tv = elemCache.get(tag);
            tagValue.copyFillData(tv, elements[i]);
            isFilled[i] = true;
         }
         else {
            isFilled[i] = false;
            tagsToFill.add(elements[i]);
         }
      }

      /*check tagsToFill ArrayList to see if there are any tagValues to fill*/
      if (!tagsToFill.isEmpty()) {
         try {
            parser.setFile(getFilePath());

            //transform arraylist of tagValues to fill into array
            DMElement[] tgs = tagsToFill.toArray(new DMElement[tagsToFill.size()]);
            // Sorting puts equal group/element pairs next to each other, which the duplicate check
            // below depends on.
            Arrays.sort(tgs);
            parser.fill(tgs);

            // Starting at -1 makes the first element always get cached; later ones are cached only
            // when their pair differs from the previous one, so two requests for (0010,0010) give
            // one cache entry.
            int oldg = -1;
            int olde = -1;
            for (int i = 0; i < tgs.length; i++) {

               if (tgs[i].vrep == ((int)'S' << 8) + (int)'Q')
                  tgs[i].value = new fileSequence(tgs[i]);

               if (!(oldg == tgs[i].group && olde == tgs[i].element)) {
                  //put in cache
                  DMTag tag = new DMTag(tgs[i].group, tgs[i].element);
                  elemCache.put(tag, new tagValue(tgs[i]));
               }
               oldg = tgs[i].group;
               olde = tgs[i].element;
            }

         }
         catch (FileNotFoundException ex) {
            throw new DMException("Error parsing: " + getFilePath(), ex);
         }
         finally {
            parser.clearFile();
         }
      }

      /* Add to session cache if the array contains a DICOM SOP Instance UID */
      if (this.session != null) {
         for (int i = 0; i < elements.length; i++) {
            DMElement ele = elements[i];
            if (ele.group == 0x0008 && ele.element == 0x0018 && ele.value != null) {
               session.SOPcache.put(new Integer(ele.value.hashCode()), this.getFilePath().substring(session.rootDir.getAbsolutePath().length() + 1));
               break;
            }
         }
      }
   }

   @Override
   public void setValues(DMElement[] elements) {
      throw new UnsupportedOperationException("Method setValues() not yet implemented.");
   }

   @Override
   public String getType() {
      return "composite";
   }

   @Override
   public DMTag[] getTags() {
      try {
         parser.setFile(getFilePath());
      }
      catch (Exception ex) {
          throw new DMException("Error parsing: " + getFilePath(), ex);
      }
      tagValue[] tv = parser.getTags();
      parser.clearFile();
      DMTag[] dt = new DMTag[tv.length];
      for (int i = 0; i < tv.length; i++)
         dt[i] = new DMTag(tv[i].group, tv[i].element, tv[i].vrString());
      return dt;
   }

   @Override
   public void delete() {
      path.delete();
   }

   @Override
   public String getID() {
      return path.getAbsolutePath();
   }

   @Override
   public InputStream getInputStream() {
       try {
         return new FileInputStream(path);
       } catch (IOException ex) {
           throw new DMException("Error getting input stream: " + getFilePath(), ex);
       }
   }

   @Override
   public DMiImage[] getImages(DMTag[] tags) {
      // Background image management is paused while images are built and resumed afterwards,
      // also when an exception is thrown.
      fileImageManager.getInstance().setPause(true);
      try {
         return fileImage.getImages(this, tags);
      } finally {
         fileImageManager.getInstance().setPause(false);
      }
   }

   //v-- PESI-only convenience method:
   public DMiImage getImage(DMTag[] tags, int frame) {
      fileImageManager.getInstance().setPause(true);
      DMiImage[] imgs;
      try {
         imgs = fileImage.getImages(this, tags, frame);
      } finally {
         fileImageManager.getInstance().setPause(false);
      }
      return imgs[0];
   }

   @Override
   public String getFilePath() {
      return path.getAbsolutePath();
   }

   /**
    * Package code can call this or removeTagFromCache to force the next lookup to reread the file.
    */
   void clearCache() {
      elemCache.clear();

   }

   void removeTagFromCache(DMTag tag) {
      elemCache.remove(tag);

   }

   public void printCacheForDebugging() {
      //create an exception so we can print the caller from its stackTrace
      Exception e = new RuntimeException();
      StackTraceElement[] ste = e.getStackTrace();
      // Index 0 of the trace is this method and index 1 its direct caller, so ste[2] is the frame
      // one level above the direct caller.
      System.out.println(ste[2]);
      Set<DMTag> keys = elemCache.keySet();
      Iterator<DMTag> it = keys.iterator();
      System.out.println("=========================");
      System.out.println("this.hashCode= " + this.hashCode());
      while (it.hasNext()) {
         System.out.println(elemCache.get(it.next()));
      }
      System.out.println("=========================");

   }
}
