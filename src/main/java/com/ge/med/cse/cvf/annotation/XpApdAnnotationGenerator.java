package com.ge.med.cse.cvf.annotation;

import com.ge.med.StdAnno.ApStyle;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.XjDicomObject;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationManager;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;
import com.ge.med.terra.jami.annotation.XpSimpleAnnotation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Annotation generator that creates and caches annotation models per image,
 * choosing the annotation style from the image type.
 *
 */
public class XpApdAnnotationGenerator implements XpAnnotationGenerator {
    /**
     * Cap on cached annotation models; once the cache holds more entries than this, the least
     * recently used one is evicted. Defaults to 150 when the property is unset, and a non-numeric
     * value fails class initialization.
     */
    private static final int MAX_ANNOTATION = Integer.parseInt(XpPropertiesManager.getProperty("jami.apd.maxannotation", "150"));
    private int language = 0;

    /**
     * Cache from image or DICOM object key to TimeStampValue; every value put here is a
     * TimeStampValue, which the casts in get and reset rely on.
     */
    private Map map = new HashMap(200);
    private Properties props = new Properties();

    private XpDicomElement imgType = new XpDicomElement(0x0008,0x0008);
    private XpDicomElement imageFrameNo = new XpDicomElement(0x0028, 0x0008);

    /**
     * Per image type key cache of needed tags, filled lazily by getNeededTags and never cleared,
     * not even by reset.
     */
    private Map tagMap = new HashMap();

    /**
     * Default image type key to ApStyle class mapping; setProperties can add to or override these
     * entries.
     */
    public XpApdAnnotationGenerator() {
        props.setProperty("MR",  "com.ge.med.StdAnno.MRApStyle");
        props.setProperty("CT_REGULAR", "com.ge.med.StdAnno.CTApStyle");
        props.setProperty("CT_SCOUT", "com.ge.med.StdAnno.SCApStyle");
        props.setProperty("PT",  "com.ge.med.StdAnno.PETApStyle");
    }

    @Override
    public void setProperties(Properties p) {
        // Merges rather than replaces, so the four built-in style mappings survive unless a key is
        // overridden.
        if (p != null)
            props.putAll(p);
    }

    /**
     * Gets the properties associated with this annotation generator
     *
     * @return Properties
     */


    public Properties getProperties() {
        return props;
    }

    /**
     * Gets the annotation style property
     *
     * @return String
     */

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * Sets the language
     *
     * @param lang String
     */
    public final void setLanguage(String lang) {
        // Prefix match on the language code; an unknown prefix leaves the current language
        // unchanged, and a null argument throws. The numeric codes are not in alphabetical order
        // and must match getLanguageAsString.
        if (lang.startsWith("en")) {
            setLanguage(0);
        } else if (lang.startsWith("es")) {
            setLanguage(1);
        } else if (lang.startsWith("fr")) {
            setLanguage(2);
        } else if (lang.startsWith("de")) {
            setLanguage(4);
        } else if (lang.startsWith("it")) {
            setLanguage(3);
        } else if (lang.startsWith("pt")) {
            setLanguage(5);
        } else if (lang.startsWith("ja")) {
            setLanguage(9);
        } else if (lang.startsWith("ko") || lang.startsWith("kr")) {
            setLanguage(8);
        } else if (lang.startsWith("ru")) {
            setLanguage(10);
        } else if (lang.startsWith("zh")) {
            setLanguage(7);
        } else if (lang.startsWith("nb")) {
            setLanguage(6);
        }
    }

    /**
     * Sets the language
     *
     * @param language int
     */
    public void setLanguage(int language) {
        // Returns early when nothing changed, so cached models are not walked for nothing.
        if (language == this.language)
            return;

        this.language = language;
        Collection c = map.entrySet();
        Iterator i = c.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            Object o = me.getValue();
            // Cache values are TimeStampValue wrappers, so each one is unwrapped before its model
            // is checked.
            if (o instanceof TimeStampValue) {
                TimeStampValue tsv = (TimeStampValue) o;
                o = tsv.getAnnotationModel();
            }

            // Only APD models carry a language; XpSimpleAnnotation entries are skipped.
            if (o instanceof XpApdAnnotation) {
                XpApdAnnotation aa = (XpApdAnnotation) o;
                aa.setLanguage(language);
                aa.setProperty("lang", getLanguageAsString(language));
            }
        }
    }

    /**
     * Inverse of the setLanguage(String) codes; any unmapped code falls back to en_US.
     */
    private String getLanguageAsString(int language){
        String lang = "en_US";
        switch(language){
        case 0:
            lang = "en_US";
            break;
        case 1:
            lang = "es_MX";
            break;
        case 2:
            lang = "fr_FR";
            break;
        case 3:
            lang = "it_IT";
            break;
        case 4:
            lang = "de_DE";
            break;
        case 5:
            lang = "pt_BR";
            break;
        case 6:
            lang = "nb_NO";
            break;
        case 7:
            lang = "zh";
            break;
        case 8:
            lang = "kr";
            break;
        case 9:
            lang = "ja";
            break;
        case 10:
            lang = "ru_RU";
            break;
        }
        return lang;

    }

    /**
     * Gets the language
     *
     * @return int
     */
    public int getLanguage() {
        return language;
    }

    /**
     * For the key, gets the appropriate annotation model
     *
     * @param key Object
     * @param dobj XpDicomObject
     * @return XpAnnotationModel
     */
    protected XpAnnotationModel get(Object key, XpDicomObject dobj) {
        // A cache hit refreshes the entry's timestamp, so frequently viewed images survive
        // eviction.
        TimeStampValue tsv = (TimeStampValue) map.get(key);

        if (tsv != null) {
            tsv.updateTimeStamp();
            return tsv.getAnnotationModel();
        }

        // With no DICOM object there is nothing to build from, so a cache miss returns null and
        // nothing is cached.
        if (dobj != null) {
            ApStyle aps = null;
            String typeKey = getImageTypeKey(dobj);
            if (typeKey != null) {
                String annotClass = props.getProperty(typeKey);
		if (annotClass != null)
                    aps = XpApdAnnotation.createApStyle(annotClass);
            }

            XpAnnotationModel newAnnotationModel = null;
            // No type key, or no style class configured for it, falls back to a plain
            // XpSimpleAnnotation.
            if (aps != null) {
                aps.reset();
                XpApdAnnotation apdAnnot = createApdAnnotation(dobj, aps);
                apdAnnot.setLanguage(language);
                apdAnnot.setProperty("lang",
                                     getLanguageAsString(language));
                newAnnotationModel = apdAnnot;
            } else {

                newAnnotationModel = new XpSimpleAnnotation(dobj);
            }

            TimeStampValue new_tsv = new TimeStampValue(newAnnotationModel);
            map.put(key, new_tsv);

            // remove oldest annotation
            int len = map.size();
            // Eviction scans the whole map. The search starts at the new entry's timestamp, so
            // only entries strictly older than it are removed. If every timestamp shares the same
            // millisecond, nothing is removed and the map can exceed the cap by one.
            if (len > MAX_ANNOTATION) {
                Object todelete = null;
                long min_time = new_tsv.getTimeStamp();
                Iterator i = map.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry me = (Map.Entry) i.next();
                    TimeStampValue tv = (TimeStampValue) me.getValue();
                    if (tv.getTimeStamp() < min_time) {
                        min_time = tv.getTimeStamp();
                        todelete = me.getKey();
                    }
                }

                if (todelete != null)
                    map.remove(todelete);
            }

            return newAnnotationModel;

        } else {
            return null;
        }
    }

    /**
     * Required method
     *
     * @param dobj XpDicomObject
     * @return XpAnnotationModel
     */
    public XpAnnotationModel getAnnotation(XpDicomObject dobj) {
        // Uses the DICOM object itself as the cache key, so equal objects share one model.
        return get((Object) dobj, dobj);
    }

    /**
     * Required method
     *
     * @param mi XpImage
     * @param dobj XpDicomObject
     * @return XpAnnotationModel
     */
    @Override
    public XpAnnotationModel getAnnotation(XpImage mi, XpDicomObject dobj) {
        // Caches by image, so two images that share a DICOM object still get separate models.
        return get((Object) mi, dobj);
    }

    /**
    * Create an XpApdAnnotation from the given dicom image and apStyle.
    * Note that the dicom image should not be too large, since the annotation
    * may reside in memory for a while.
    *
    * @param dobj XpDicomObject
    * @param aps ApStyle
    * @return XpApdAnnotation
    */
    protected XpApdAnnotation createApdAnnotation(XpDicomObject dobj, ApStyle aps) {
        return new XpApdAnnotation(dobj, aps);
    }

    /**
     * Required method
     *
     * This method allows differentiation of MR, CT, PT, or other image types considering laterality information
     * This is a helper method for retrieving needed tag information and returning the appropriate image type key
     *
     * @param dobj XpDicomObject
     * @return String
     */
    public String getImageTypeKey(XpDicomObject dobj) {
        // Check whether the image is a secondary capture, by examining (0008, 0060) and (0028, 0301).
        // If it is a secondary capture and is derived from one of the supported modalities,
        // it uses the annotation style depending on that modality appropriately.
        String modalityFromConfig = DicomUtils.getModality(dobj);
        // Modality tag (0008,0060).
        XpDicomElement modalityFrmTag = new XpDicomElement(0x0008,0x0060);
        dobj.getValue(modalityFrmTag);
        String modalityFromTag = modalityFrmTag.getStringValue();
        // Burned-in annotation tag (0028,0301).
        XpDicomElement burntInAnnot = new XpDicomElement(0x0028,0x0301);
        dobj.getValue(burntInAnnot);
        String isBurntInAnno = burntInAnnot.getStringValue();
        String modality = null;
        boolean supported = false;
        // Secondary captures without burned-in text take the style of their source modality, when
        // it is supported and not "OT"; otherwise the configured modality is used.
        if ("SC".equalsIgnoreCase(modalityFromConfig) && "NO".equalsIgnoreCase(isBurntInAnno)) {
            supported = CvUtils.checkForSupportedModality(modalityFromTag);
            if (supported && !modalityFromTag.equalsIgnoreCase("ot"))
                modality = modalityFromTag;
            else
                modality = modalityFromConfig;
        } else
            modality = modalityFromConfig;

        if (modality != null) {
            modality = modality.trim().toUpperCase();
            // Reads into the shared imgType field, so concurrent calls on one generator interfere.
            dobj.getValue(imgType);
            String imType = "" + imgType.value;

            if ("MG".equalsIgnoreCase(modality)) {
                dobj.getValue(imageFrameNo);
                int imgFrameNo = 0;
                // A missing frame count counts as 0, i.e. not multi-frame. A non-numeric value
                // throws NumberFormatException.
                if (imageFrameNo.value != null)
                    imgFrameNo = Integer.parseInt("" + imageFrameNo.value);
                String imgLaterality = DicomUtils.getLaterality(dobj);
                return getImageTypeKey(modality, imgLaterality, imgFrameNo);
            } else {
                return getImageTypeKey(modality, imType);
            }
        } else {
            return null;
        }
    }

    /**
     * Required method
     *
     * This method allows differentiation of MR, CT, PT, or other image types considering laterality information
     * This is a helper method for retrieving needed tag information and returning the appropriate image type key
     *
     * @param dobj XjDicomObject
     * @return String
     */
    public String getImageTypeKey(XjDicomObject dobj) {
        // Check whether the image is a secondary capture, by examining (0008, 0060) and (0028, 0301).
        // If it is a secondary capture and is derived from one of the supported modalities,
        // it uses the annotation style depending on that modality appropriately.
        String modalityFromConfig = DicomUtils.getModality(dobj);
        // String concatenation turns a missing value into the string "null", never a Java null.
        String modalityFromTag = "" + dobj.getValue(0x0008, 0x0060);
        String isBurntInAnno = "" + dobj.getValue(0x0028, 0x0301);
        String modality = null;
        boolean supported = false;
        if ("SC".equalsIgnoreCase(modalityFromConfig) && "NO".equalsIgnoreCase(isBurntInAnno)) {
            supported = CvUtils.checkForSupportedModality(modalityFromTag);
            if (supported && !modalityFromTag.equalsIgnoreCase("ot"))
                modality = modalityFromTag;
            else
                modality = modalityFromConfig;
        } else
            modality = modalityFromConfig;

        if (modality != null) {
            modality = modality.trim().toUpperCase();
            String imType = "" + dobj.getValue(imgType.group, imgType.element);

            if ("MG".equalsIgnoreCase(modality)) {
                Object frameValue = dobj.getValue(imageFrameNo.group, imageFrameNo.element);
                // Unlike the XpDicomObject variant, a missing frame count is unboxed directly and
                // throws.
                int imgFrameNo = (Integer) frameValue;
                String imgLaterality = DicomUtils.getLaterality(dobj);
                return getImageTypeKey(modality, imgLaterality, imgFrameNo);
            } else {
                return getImageTypeKey(modality, imType);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the image type key from an image type string and modality
     *
     * @param modality String
     * @param imgType String
     * @return String
     */
    private String getImageTypeKey(String modality, String imgType) {
        // Frame number 0 never selects DBT.
        return getImageTypeKey(modality, imgType, 0);
    }

    /**
     * Returns the image type key from an image type string and modality
     *
     * @param modality String
     * @param imgType String
     * @param frameNo int
     * @return String
     */
    private String getImageTypeKey(String modality, String imgType, int frameNo) {
        // Example keys: CT with LOCALIZER in its image type gives CT_SCOUT, and otherwise
        // CT_REGULAR, matching the defaults set in the constructor. A null imgType here throws.
        if (modality.equals("CT")) {
            if (imgType.indexOf("LOCALIZER") >= 0)
                modality += "_SCOUT";
            else
                modality += "_REGULAR";
        } else if (modality.equals("MG") && imgType != null) {
            // More than one frame makes the key DBT, for example DBT_LEFT; a single frame keeps
            // MG.
            if (frameNo > 1) {
                modality = "DBT";
            }
            // For MG the laterality is passed as imgType. Note the mapping as coded: L gives
            // _RIGHT and R gives _LEFT. An empty string throws on charAt.
            if (imgType.charAt(0) == 'L')
		modality += "_RIGHT";
            else if (imgType.charAt(0) == 'R')
                modality += "_LEFT";
        }
        // Secondary captures still marked SC map to the SSAVE key.
        if ("SC".equalsIgnoreCase(modality)) {
            modality = "SSAVE";
        }
        return modality;


    }

    /**
     * Returns the needed tags
     *
     * @param modality String
     * @param imgType String
     * @return String[]
     */
    @Override
    public String[] getNeededTags(String modality, String imgType) {
        // Converts the raw modality into the same key used by props and tagMap, such as CT_SCOUT.
        modality = getImageTypeKey(modality, imgType); // must call this to reconstruct the SCOUT or REGULAR string

        String[] modTags = (String[]) tagMap.get(modality);

        if (modTags != null)
            return modTags;

        int nTags = 0;
        String[] annotTags = null;
        ApStyle as = null;
        String className = props.getProperty(modality);
        if (className != null)
            as = XpApdAnnotation.createApStyle(className);

        String[] defaultTags = XpAnnotationManager.getDefaultTags();

        if (as != null) {
            as.reset();
            annotTags = as.getDicomTags();
            nTags = annotTags.length;
            int nDef = defaultTags.length;
            // Style-specific tags come first, followed by the default tags.
            modTags = new String[nTags + nDef];
            for (int i = 0; i < nTags; i++)
                modTags[i] = annotTags[i];
            for (int i = 0; i < nDef; i++)
                modTags[nTags + i] = defaultTags[i];
        } else {
            // Shares the array returned by XpAnnotationManager rather than copying it.
            modTags = defaultTags;
        }

        tagMap.put(modality, modTags);
        return modTags;
    }

    /**
     * Resets and reinitializes any internal attributes of this annotation generator.
     */
    @Override
    public void reset() {
        // Disposes every cached model before clearing, so released models do not linger.
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            TimeStampValue tsv = (TimeStampValue) me.getValue();
            if (tsv != null && tsv.am != null)
                tsv.am.dispose();
        }
        map.clear();
    }

    /**
     * Pairs a cached model with its last access time in milliseconds, for LRU eviction.
     */
    private static class TimeStampValue {
		private long timeStamp = 0;
		private XpAnnotationModel am = null;

        public TimeStampValue(XpAnnotationModel am) {
            this.am = am;
            updateTimeStamp();
        }

        public void updateTimeStamp() {
            timeStamp = System.currentTimeMillis();
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public XpAnnotationModel getAnnotationModel() {
            return am;
        }
    }
}
