/*
 * Turns DICOM element values and a few runtime variables into the text of 24 annotation segments,
 * each one placed, styled, grouped and tooltipped by tables. The constructor fills month-name and
 * orientation lookup tables, the group tree, the runtime-variable assigners and the list of
 * element tags, then lays out the segments. build reads every element on each call, but recomputes
 * a derived string only when its iC_ flag is false, then marks it computed and writes displayed
 * results with setSegStringAt. Assigners and reset clear those flags, so the next build refreshes
 * the strings that depend on what changed.
 */
package com.ge.med.cse.cvf.annotation;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApDicomElement;
import com.ge.med.StdAnno.ApGroup;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStringHash;
import com.ge.med.StdAnno.ApStyle;

/**
 * nbGroups, groupOn, groupName, assigners, dicomElements and valueAccessor are used here without
 * being declared in this class, so they are inherited from ApStyle.
 */
public class SecondaryCaptureApStyle extends ApStyle {

/**
 * Most values below come with two flags. iV_ is set from the element's isValued in build. iC_
 * marks the value as computed since it was last invalidated, and build skips a derived value while
 * its iC_ flag is true.
 */
boolean iV_manufacturer;
boolean iC_manufacturer;
String manufacturer;
boolean iV_p_bmon;
boolean iC_p_bmon;
int p_bmon;
boolean iV_acq_date;
boolean iC_acq_date;
int acq_date;
boolean iV_AAcqTime;
boolean iC_AAcqTime;
String AAcqTime;
boolean iV_MonthOfBirth;
boolean iC_MonthOfBirth;
String MonthOfBirth;
    /**
     * Setter registered under "frameIndex". Besides storing the value, it clears iC_AFrameIndex so
     * the next build rewrites the frame segment.
     */
    class varframeIndex extends intAssigner {
        public void setValue(int v) {
            frameIndex=v;
            iV_frameIndex=true;
            iC_frameIndex=true;
            iC_AFrameIndex=false;
        }
        public int getIntValue() {return frameIndex;}
   }

boolean iV_frameIndex;
boolean iC_frameIndex;
/**
 * Starts at 1, so before any assignment a multi-frame image reports frame 1, e.g. "Frame: 1/10"
 * when ten frames are present.
 */
int frameIndex=1;
boolean iV_AModality;
boolean iC_AModality;
String AModality;
    /**
     * Storing a language clears only iC_MonthOfBirth. build then recomputes the month name, and
     * because that step clears iC_ABirthDate the birth-date text follows. No other segment is
     * re-localised by this setter.
     */
    class varlang extends StringAssigner {
        public void setValue(String v) {
            lang=v;
            iV_lang=true;
            iC_lang=true;
            iC_MonthOfBirth=false;
        }
        public String getStringValue() {return lang;}
   }

boolean iV_lang;
boolean iC_lang;
/**
 * Used as the key into the I18n_month tables; the default is one of the thirteen keys that each
 * table holds.
 */
String lang="en_US";
boolean iV_AShortPatientName;
boolean iC_AShortPatientName;
String AShortPatientName;
boolean iV_APatientName;
boolean iC_APatientName;
String APatientName;
boolean iV_AAcqDate;
boolean iC_AAcqDate;
String AAcqDate;
boolean iV_ASuffixName;
boolean iC_ASuffixName;
String ASuffixName;
boolean iV_APrefixName;
boolean iC_APrefixName;
String APrefixName;
boolean iV_ABirthDate;
boolean iC_ABirthDate;
String ABirthDate;
boolean iV_stationName;
boolean iC_stationName;
String stationName;
boolean iV_ASe;
boolean iC_ASe;
String ASe;
    /**
     * Changing the format code invalidates the three strings whose layout depends on it:
     * acquisition date, acquisition time and birth date.
     */
    class vartimedateFormat extends StringAssigner {
        public void setValue(String v) {
            timedateFormat=v;
            iV_timedateFormat=true;
            iC_timedateFormat=true;
            iC_AAcqDate=false;
            iC_AAcqTime=false;
            iC_ABirthDate=false;
        }
        public String getStringValue() {return timedateFormat;}
   }

boolean iV_patsex;
boolean iC_patsex;
String patsex;
boolean iV_AzoomFactor;
boolean iC_AzoomFactor;
String AzoomFactor;
boolean iV_AManufacturer;
boolean iC_AManufacturer;
String AManufacturer;
boolean iV_AStationName;
boolean iC_AStationName;
String AStationName;
boolean iV_p_bdate;
boolean iC_p_bdate;
String p_bdate;
boolean iV_AcurrentFL;
boolean iC_AcurrentFL;
String AcurrentFL;
boolean iV_patid;
boolean iC_patid;
String patid;
boolean iV_birthDate;
boolean iC_birthDate;
String birthDate;
boolean iV_AGivenName;
boolean iC_AGivenName;
String AGivenName;
boolean iV_AWeight;
boolean iC_AWeight;
String AWeight;
boolean iV_AMiddleName;
boolean iC_AMiddleName;
String AMiddleName;
boolean iV_AHospName;
boolean iC_AHospName;
String AHospName;
boolean iV_AAge;
boolean iC_AAge;
String AAge;
boolean iV_AcurrentROT;
boolean iC_AcurrentROT;
String AcurrentROT;
boolean iV_AIm;
boolean iC_AIm;
String AIm;
boolean iV_timedateFormat;
boolean iC_timedateFormat;
/**
 * Compared as a string in build. "1"/"4" put the month first, "2"/"5" put the day first, and any
 * other code puts the year first; "1", "2" and "3" also select the 12-hour time pattern. The
 * default "1" therefore gives month-first dates and 12-hour time.
 */
String timedateFormat="1";
    /**
     * Setter for image_dim_key. Its text passes through clean() into the AImageDim segment, so
     * clearing iC_AImageDim is enough for the next build to show it.
     */
    class varimage_dim_key extends StringAssigner {
        public void setValue(String v) {
            image_dim_key=v;
            iV_image_dim_key=true;
            iC_image_dim_key=true;
            iC_AImageDim=false;
        }
        public String getStringValue() {return image_dim_key;}
   }

boolean iV_image_dim_key;
boolean iC_image_dim_key;
/**
 * Starts empty, as do single_op_key and wwwl_key, so until an assigner sets it the matching
 * segment takes its blank branch.
 */
String image_dim_key="";
boolean iV_AWindowInfo;
boolean iC_AWindowInfo;
String AWindowInfo;
boolean iV_p_byear;
boolean iC_p_byear;
int p_byear;
    /**
     * One orientation code drives two segments, flip and rotation, so both of their flags are
     * cleared.
     */
    class varcurrentOrientation extends StringAssigner {
        public void setValue(String v) {
            currentOrientation=v;
            iV_currentOrientation=true;
            iC_currentOrientation=true;
            iC_AcurrentROT=false;
            iC_AcurrentFL=false;
        }
        public String getStringValue() {return currentOrientation;}
   }

boolean iV_currentOrientation;
boolean iC_currentOrientation;
/**
 * Three spaces is not a key in FlipPossibilities or in RotatePossibilities.
 */
String currentOrientation="   ";
boolean iV_ALongPatientName;
boolean iC_ALongPatientName;
String ALongPatientName;
boolean iV_AEx;
boolean iC_AEx;
String AEx;
boolean iV_AImageDim;
boolean iC_AImageDim;
String AImageDim;
boolean iV_AShortPatID;
boolean iC_AShortPatID;
String AShortPatID;
boolean iV_BurnedInAnnotation;
boolean iC_BurnedInAnnotation;
String BurnedInAnnotation;
    /**
     * Setter for single_op_key. It feeds the ASingleOpKey segment, which shows the cleaned text
     * unless annotation is reported as burnt in.
     */
    class varsingle_op_key extends StringAssigner {
        public void setValue(String v) {
            single_op_key=v;
            iV_single_op_key=true;
            iC_single_op_key=true;
            iC_ASingleOpKey=false;
        }
        public String getStringValue() {return single_op_key;}
   }

boolean iV_single_op_key;
boolean iC_single_op_key;
String single_op_key="";
/**
 * build only ever stores "true" or "false" here, and every display test compares it with "false",
 * so any other content would count as burnt in.
 */
boolean iV_isBurntAnnotInImage;
boolean iC_isBurntAnnotInImage;
String isBurntAnnotInImage;
boolean iV_weight;
boolean iC_weight;
String weight;
boolean iV_AFamilyName;
boolean iC_AFamilyName;
String AFamilyName;
boolean iV_ASingleOpKey;
boolean iC_ASingleOpKey;
String ASingleOpKey;
    /**
     * Setter for wwwl_key. Its segment, AWindowInfo, is the one displayed value that build does
     * not blank when annotation is burnt into the image.
     */
    class varwwwl_key extends StringAssigner {
        public void setValue(String v) {
            wwwl_key=v;
            iV_wwwl_key=true;
            iC_wwwl_key=true;
            iC_AWindowInfo=false;
        }
        public String getStringValue() {return wwwl_key;}
   }

boolean iV_wwwl_key;
boolean iC_wwwl_key;
String wwwl_key="";
boolean iV_ASex;
boolean iC_ASex;
String ASex;
boolean iV_AFrameIndex;
boolean iC_AFrameIndex;
String AFrameIndex;
boolean iV_mf_model;
boolean iC_mf_model;
String mf_model;
    /**
     * Setter for the clip length. Invalidating APatientName also reaches AShortPatientName,
     * because recomputing the clipped name clears that flag.
     */
    class varClipPatientName extends intAssigner {
        public void setValue(int v) {
            ClipPatientName=v;
            iV_ClipPatientName=true;
            iC_ClipPatientName=true;
            iC_APatientName=false;
        }
        public int getIntValue() {return ClipPatientName;}
   }

boolean iV_ClipPatientName;
boolean iC_ClipPatientName;
/**
 * Maximum kept length of the long patient name; the clipping step in build shows how 24 is
 * applied.
 */
int ClipPatientName=24;
boolean iV_AStudyDescription;
boolean iC_AStudyDescription;
String AStudyDescription;
boolean iV_patname;
boolean iC_patname;
String patname;
boolean iV_study_no;
boolean iC_study_no;
String study_no;
boolean iV_modality;
boolean iC_modality;
String modality;
boolean iV_se_no;
boolean iC_se_no;
String se_no;
boolean iV_study_desc;
boolean iC_study_desc;
String study_desc;
boolean iV_im_no;
boolean iC_im_no;
String im_no;
    /**
     * Setter for the zoom runtime variable, the only double-valued one; it invalidates the
     * magnification segment.
     */
    class varzoomFactor extends doubleAssigner {
        public void setValue(double v) {
            zoomFactor=v;
            iV_zoomFactor=true;
            iC_zoomFactor=true;
            iC_AzoomFactor=false;
        }
        public double getDoubleValue() {return zoomFactor;}
   }

boolean iV_zoomFactor;
boolean iC_zoomFactor;
/**
 * 1 lies inside the band that build treats as unmagnified, so by default no "Mag:" text appears.
 */
double zoomFactor=1;
boolean iV_totalFrameNumber;
boolean iC_totalFrameNumber;
int totalFrameNumber;
boolean iV_institution;
boolean iC_institution;
String institution;
boolean iV_patage;
boolean iC_patage;
int patage;
boolean iV_AModelName;
boolean iC_AModelName;
String AModelName;
boolean iV_acq_time;
boolean iC_acq_time;
int acq_time;
// Lookup tables for month translations and orientation labels
ApStringHash I18n_month2 = new ApStringHash(); 
/**
 * Maps an orientation code to the axis text placed after "Flip:". Only the four codes ending in F
 * are keys, so plain rotations produce no flip text.
 */
ApStringHash FlipPossibilities = new ApStringHash(); 
ApStringHash I18n_month1 = new ApStringHash(); 
ApStringHash I18n_month12 = new ApStringHash(); 
ApStringHash I18n_month11 = new ApStringHash(); 
ApStringHash I18n_month10 = new ApStringHash(); 
/**
 * Maps an orientation code to the angle placed after "Rotate:". "90F" and "270F" both map to "90",
 * and "0F" is absent, so that code shows a flip but no rotation.
 */
ApStringHash RotatePossibilities = new ApStringHash(); 
ApStringHash I18n_month9 = new ApStringHash(); 
ApStringHash I18n_month8 = new ApStringHash(); 
ApStringHash I18n_month7 = new ApStringHash(); 
ApStringHash I18n_month6 = new ApStringHash(); 
ApStringHash I18n_month5 = new ApStringHash(); 
ApStringHash I18n_month4 = new ApStringHash(); 
ApStringHash I18n_month3 = new ApStringHash(); 

/**
 * Builds each per-instance table in turn and ends with initLayout, so the segments exist once
 * construction returns.
 */
public SecondaryCaptureApStyle() {
    // Each I18n_monthN table maps a locale key to the label for month N. build picks the table
    // from the numeric birth month and the entry from lang. Entries differ in length and padding
    // between locales and are inserted as they are.
    I18n_month2.putValue("de_DE",new String(" Feb"));
    I18n_month2.putValue("en_US",new String(" Feb"));
    I18n_month2.putValue("es_MX",new String(" feb"));
    I18n_month2.putValue("fr_FR",new String(" fÃ©v"));
    I18n_month2.putValue("it_IT",new String(" feb"));
    I18n_month2.putValue("pt_BR",new String(" fev"));
    I18n_month2.putValue("sv_SE",new String("Feb"));
    I18n_month2.putValue("pt_PT",new String("Fev"));
    I18n_month2.putValue("da_DK",new String("Feb"));
    I18n_month2.putValue("fi_FI",new String("Hel"));
    I18n_month2.putValue("nb_NO",new String("Feb"));
    I18n_month2.putValue("nl_NL",new String("Feb"));
    I18n_month2.putValue("ru_RU",new String("Фев."));
    
    // Example: "270F" gives "Flip:TB" here and "Rotate:90" from the rotation table, while "180F"
    // gives "Flip:TB" and no rotation, because "180F" is not a rotation key.
    FlipPossibilities.putValue("0F",new String("LR"));
    FlipPossibilities.putValue("90F",new String("LR"));
    FlipPossibilities.putValue("180F",new String("TB"));
    FlipPossibilities.putValue("270F",new String("TB"));
    
    I18n_month1.putValue("de_DE",new String(" Jan"));
    I18n_month1.putValue("en_US",new String(" Jan"));
    I18n_month1.putValue("es_MX",new String(" ene"));
    I18n_month1.putValue("fr_FR",new String(" jan"));
    I18n_month1.putValue("it_IT",new String(" gen"));
    I18n_month1.putValue("pt_BR",new String(" jan"));
    I18n_month1.putValue("sv_SE",new String("Jan"));
    I18n_month1.putValue("pt_PT",new String("Jan"));
    I18n_month1.putValue("da_DK",new String("Jan"));
    I18n_month1.putValue("fi_FI",new String("Tam"));
    I18n_month1.putValue("nb_NO",new String("Jan"));
    I18n_month1.putValue("nl_NL",new String("Jan"));
    I18n_month1.putValue("ru_RU",new String("Янв."));
    
    I18n_month12.putValue("de_DE",new String(" Dez"));
    I18n_month12.putValue("en_US",new String(" Dec"));
    I18n_month12.putValue("es_MX",new String(" dic"));
    I18n_month12.putValue("fr_FR",new String(" déc"));
    I18n_month12.putValue("it_IT",new String(" dic"));
    I18n_month12.putValue("pt_BR",new String(" dez"));
    I18n_month12.putValue("sv_SE",new String("Dec"));
    I18n_month12.putValue("pt_PT",new String("Dez"));
    I18n_month12.putValue("da_DK",new String("Dec"));
    I18n_month12.putValue("fi_FI",new String("Jou"));
    I18n_month12.putValue("nb_NO",new String("Des"));
    I18n_month12.putValue("nl_NL",new String("Dec"));
    I18n_month12.putValue("ru_RU",new String("Дек."));
    
    I18n_month11.putValue("de_DE",new String(" Nov"));
    I18n_month11.putValue("en_US",new String(" Nov"));
    I18n_month11.putValue("es_MX",new String(" nov"));
    I18n_month11.putValue("fr_FR",new String(" nov"));
    I18n_month11.putValue("it_IT",new String(" nov"));
    I18n_month11.putValue("pt_BR",new String(" nov"));
    I18n_month11.putValue("sv_SE",new String("Nov"));
    I18n_month11.putValue("pt_PT",new String("Nov"));
    I18n_month11.putValue("da_DK",new String("Nov"));
    I18n_month11.putValue("fi_FI",new String("Mar"));
    I18n_month11.putValue("nb_NO",new String("Nov"));
    I18n_month11.putValue("nl_NL",new String("Nov"));
    I18n_month11.putValue("ru_RU",new String("Нояб."));
    
    I18n_month10.putValue("de_DE",new String(" Okt"));
    I18n_month10.putValue("en_US",new String(" Oct"));
    I18n_month10.putValue("es_MX",new String(" oct"));
    I18n_month10.putValue("fr_FR",new String(" oct"));
    I18n_month10.putValue("it_IT",new String(" ott"));
    I18n_month10.putValue("pt_BR",new String(" out"));
    I18n_month10.putValue("sv_SE",new String("Okt"));
    I18n_month10.putValue("pt_PT",new String("Out"));
    I18n_month10.putValue("da_DK",new String("Okt"));
    I18n_month10.putValue("fi_FI",new String("Lok"));
    I18n_month10.putValue("nb_NO",new String("Okt"));
    I18n_month10.putValue("nl_NL",new String("Okt"));
    I18n_month10.putValue("ru_RU",new String("Окт."));
    
    // The plain codes "90", "180" and "270" map to themselves and have no flip entry, so they
    // produce rotation text only.
    RotatePossibilities.putValue("90",new String("90"));
    RotatePossibilities.putValue("180",new String("180"));
    RotatePossibilities.putValue("270",new String("270"));
    RotatePossibilities.putValue("90F",new String("90"));
    RotatePossibilities.putValue("270F",new String("90"));
    
    I18n_month9.putValue("de_DE",new String(" Sep"));
    I18n_month9.putValue("en_US",new String(" Sep"));
    I18n_month9.putValue("es_MX",new String("sept"));
    I18n_month9.putValue("fr_FR",new String("sept"));
    I18n_month9.putValue("it_IT",new String("sett"));
    I18n_month9.putValue("pt_BR",new String(" set"));
    I18n_month9.putValue("sv_SE",new String("Sep"));
    I18n_month9.putValue("pt_PT",new String("Set"));
    I18n_month9.putValue("da_DK",new String("Sep"));
    I18n_month9.putValue("fi_FI",new String("Syy"));
    I18n_month9.putValue("nb_NO",new String("Sep"));
    I18n_month9.putValue("nl_NL",new String("Sep"));
    I18n_month9.putValue("ru_RU",new String("Сент."));
    
    I18n_month8.putValue("de_DE",new String(" Aug"));
    I18n_month8.putValue("en_US",new String(" Aug"));
    I18n_month8.putValue("es_MX",new String(" ago"));
    I18n_month8.putValue("fr_FR",new String("aoÃ»t"));
    I18n_month8.putValue("it_IT",new String(" ago"));
    I18n_month8.putValue("pt_BR",new String(" ago"));
    I18n_month8.putValue("sv_SE",new String("Aug"));
    I18n_month8.putValue("pt_PT",new String("Ago"));
    I18n_month8.putValue("da_DK",new String("Aug"));
    I18n_month8.putValue("fi_FI",new String("Elo"));
    I18n_month8.putValue("nb_NO",new String("Aug"));
    I18n_month8.putValue("nl_NL",new String("Aug"));
    I18n_month8.putValue("ru_RU",new String("Авг."));
    
    I18n_month7.putValue("de_DE",new String("Juli"));
    I18n_month7.putValue("en_US",new String(" Jul"));
    I18n_month7.putValue("es_MX",new String(" jul"));
    I18n_month7.putValue("fr_FR",new String("juil"));
    I18n_month7.putValue("it_IT",new String(" lug"));
    I18n_month7.putValue("pt_BR",new String(" jul"));
    I18n_month7.putValue("sv_SE",new String("Jul"));
    I18n_month7.putValue("pt_PT",new String("Jul"));
    I18n_month7.putValue("da_DK",new String("Jul"));
    I18n_month7.putValue("fi_FI",new String("Hei"));
    I18n_month7.putValue("nb_NO",new String("Jul"));
    I18n_month7.putValue("nl_NL",new String("Jul"));
    I18n_month7.putValue("ru_RU",new String("Июль"));
    
    I18n_month6.putValue("de_DE",new String("Juni"));
    I18n_month6.putValue("en_US",new String(" Jun"));
    I18n_month6.putValue("es_MX",new String(" jun"));
    I18n_month6.putValue("fr_FR",new String("juin"));
    I18n_month6.putValue("it_IT",new String(" giu"));
    I18n_month6.putValue("pt_BR",new String(" jun"));
    I18n_month6.putValue("sv_SE",new String("Jun"));
    I18n_month6.putValue("pt_PT",new String("Jun"));
    I18n_month6.putValue("da_DK",new String("Jun"));
    I18n_month6.putValue("fi_FI",new String("Kes"));
    I18n_month6.putValue("nb_NO",new String("Jun"));
    I18n_month6.putValue("nl_NL",new String("Jun"));
    I18n_month6.putValue("ru_RU",new String("Июнь"));
    
    I18n_month5.putValue("de_DE",new String(" Mai"));
    I18n_month5.putValue("en_US",new String(" May"));
    I18n_month5.putValue("es_MX",new String("mayo"));
    I18n_month5.putValue("fr_FR",new String(" mai"));
    I18n_month5.putValue("it_IT",new String(" mag"));
    I18n_month5.putValue("pt_BR",new String(" mai"));
    I18n_month5.putValue("sv_SE",new String("Maj"));
    I18n_month5.putValue("pt_PT",new String("Mai"));
    I18n_month5.putValue("da_DK",new String("Maj"));
    I18n_month5.putValue("fi_FI",new String("Tou"));
    I18n_month5.putValue("nb_NO",new String("Mai"));
    I18n_month5.putValue("nl_NL",new String("Mei"));
    I18n_month5.putValue("ru_RU",new String("Май"));
    
    I18n_month4.putValue("de_DE",new String(" Apr"));
    I18n_month4.putValue("en_US",new String(" Apr"));
    I18n_month4.putValue("es_MX",new String(" abr"));
    I18n_month4.putValue("fr_FR",new String(" avr"));
    I18n_month4.putValue("it_IT",new String(" apr"));
    I18n_month4.putValue("pt_BR",new String(" abr"));
    I18n_month4.putValue("sv_SE",new String("Apr"));
    I18n_month4.putValue("pt_PT",new String("Abr"));
    I18n_month4.putValue("da_DK",new String("Apr"));
    I18n_month4.putValue("fi_FI",new String("Huh"));
    I18n_month4.putValue("nb_NO",new String("Apr"));
    I18n_month4.putValue("nl_NL",new String("Apr"));
    I18n_month4.putValue("ru_RU",new String("Апр."));
    
    I18n_month3.putValue("de_DE",new String("MÃ¤rz"));
    I18n_month3.putValue("en_US",new String(" Mar"));
    I18n_month3.putValue("es_MX",new String(" mar"));
    I18n_month3.putValue("fr_FR",new String(" mar"));
    I18n_month3.putValue("it_IT",new String(" mar"));
    I18n_month3.putValue("pt_BR",new String(" mar"));
    I18n_month3.putValue("sv_SE",new String("Mar"));
    I18n_month3.putValue("pt_PT",new String("Mar"));
    I18n_month3.putValue("da_DK",new String("Mar"));
    I18n_month3.putValue("fi_FI",new String("Maa"));
    I18n_month3.putValue("nb_NO",new String("Mar"));
    I18n_month3.putValue("nl_NL",new String("Mrt"));
    I18n_month3.putValue("ru_RU",new String("Март"));
    
    // 66 group slots. The slot index is the number passed to each ApGroup and stored as
    // seg.groupNumber in initLayout. groupOn starts all false, as Java initialises boolean arrays.
    nbGroups=66;
    groupOn = new boolean[nbGroups];
    groupName = new String[nbGroups];
    // Named slots are 0 to 11, 22 and 65. Every other slot gets an empty name, so no element of
    // groupName is left null.
    groupName[10]="Scan_Parameters";
    groupName[8]="Date_Of_Birth";
    groupName[11]="View_Parameters";
    groupName[4]="ESI_Information";
    groupName[9]="Windowing";
    groupName[5]="System_Name";
    groupName[1]="Hospital_Name";
    groupName[22]="partial";
    groupName[65]="none";
    groupName[2]="Patient_Name";
    groupName[0]="all";
    groupName[3]="Patient_Id";
    groupName[7]="Scan_Time";
    groupName[6]="Scan_Date";
    groupName[12]="";
    groupName[13]="";
    groupName[14]="";
    groupName[15]="";
    groupName[16]="";
    groupName[17]="";
    groupName[18]="";
    groupName[19]="";
    groupName[20]="";
    groupName[21]="";
    groupName[23]="";
    groupName[24]="";
    groupName[25]="";
    groupName[26]="";
    groupName[27]="";
    groupName[28]="";
    groupName[29]="";
    groupName[30]="";
    groupName[31]="";
    groupName[32]="";
    groupName[33]="";
    groupName[34]="";
    groupName[35]="";
    groupName[36]="";
    groupName[37]="";
    groupName[38]="";
    groupName[39]="";
    groupName[40]="";
    groupName[41]="";
    groupName[42]="";
    groupName[43]="";
    groupName[44]="";
    groupName[45]="";
    groupName[46]="";
    groupName[47]="";
    groupName[48]="";
    groupName[49]="";
    groupName[50]="";
    groupName[51]="";
    groupName[52]="";
    groupName[53]="";
    groupName[54]="";
    groupName[55]="";
    groupName[56]="";
    groupName[57]="";
    groupName[58]="";
    groupName[59]="";
    groupName[60]="";
    groupName[61]="";
    groupName[62]="";
    groupName[63]="";
    groupName[64]="";
    
    ApGroup g=null;
    // Three top-level groups are registered: partial, none and all. Children are attached by name,
    // sometimes before the named group is constructed, as with Date_Of_Birth here.
    ApGroup partial = new ApGroup(this,"partial",22);
    addTopGroup(partial); addGroup(partial);
    partial.addChild("Date_Of_Birth");
    
    g = new ApGroup(this,"Date_Of_Birth",8);
    // setI18n takes a language index and a label. The indices used, 0 to 5 and 10, are the rows
    // that the static descriptions table fills for most keys.
    g.setI18n(0,"Date_Of_Birth");
    g.setI18n(2,"date de naissance du patient");
    g.setI18n(1,"fecha de nac. del paciente");
    g.setI18n(4,"Geb.datum des Patienten");
    g.setI18n(3,"Data di nascita paziente");
    g.setI18n(5,"data de nascimento do paciente");
    g.setI18n(10,"Дата_рождения");
    addGroup(g);
    
    partial.addChild("ESI_Information");
    g = new ApGroup(this,"ESI_Information",4);
    g.setI18n(0,"ESI_Information");
    g.setI18n(2,"esi");
    g.setI18n(1,"esi");
    g.setI18n(4,"esi");
    g.setI18n(3,"esi");
    g.setI18n(5,"esi");
    g.setI18n(10,"esi");
    addGroup(g);
    
    partial.addChild("Scan_Date");
    g = new ApGroup(this,"Scan_Date",6);
    g.setI18n(0,"date");
    g.setI18n(2,"date");
    g.setI18n(1,"fecha");
    g.setI18n(4,"Datum");
    g.setI18n(3,"data");
    g.setI18n(5,"data");
    g.setI18n(10,"дата");
    addGroup(g);
    
    partial.addChild("View_Parameters");
    g = new ApGroup(this,"View_Parameters",11);
    g.setI18n(0,"View_Parameters");
    g.setI18n(2,"");
    g.setI18n(1,"");
    g.setI18n(4,"");
    g.setI18n(3,"");
    g.setI18n(5,"");
    g.setI18n(10,"Параметры_просмотра");
    addGroup(g);
    
    partial.addChild("Patient_Name");
    g = new ApGroup(this,"Patient_Name",2);
    g.setI18n(0,"Patient_Name");
    g.setI18n(2,"Nom_du_patient");
    g.setI18n(1,"Nombre_del_paciente");
    g.setI18n(4,"Patientenname");
    g.setI18n(3,"nome_paziente");
    g.setI18n(5,"here");
    g.setI18n(10,"имя_пациента");
    addGroup(g);
    
    partial.addChild("Patient_Id");
    g = new ApGroup(this,"Patient_Id",3);
    g.setI18n(0,"Patient_Id");
    g.setI18n(2,"ID_de_paciente");
    g.setI18n(1,"ID_de_paciente");
    g.setI18n(4,"Patienten-ID");
    g.setI18n(3,"ID_paziente");
    g.setI18n(5,"nome_do_paciente");
    g.setI18n(10,"Идентификатор_пациента");
    addGroup(g);
    
    // Windowing is the only child group given no localised labels, and it belongs to all three
    // top-level groups.
    partial.addChild("Windowing");
    g = new ApGroup(this,"Windowing",9);
    addGroup(g);
    
    partial.addChild("Scan_Parameters");
    g = new ApGroup(this,"Scan_Parameters",10);
    g.setI18n(0,"scan");
    g.setI18n(2,"acquisition");
    g.setI18n(1,"exploraciC3n");
    g.setI18n(4,"Scan");
    g.setI18n(3,"scansione");
    g.setI18n(5,"corte");
    g.setI18n(10,"сканирование");
    addGroup(g);
    
    // none lists Windowing as its single child.
    g = new ApGroup(this,"none",65);
    addTopGroup(g); addGroup(g);
    g.addChild("Windowing");
    
    // all lists everything partial does plus System_Name, Hospital_Name and Scan_Time, the three
    // groups that partial leaves out.
    ApGroup all = new ApGroup(this,"all",0);
    addTopGroup(all); addGroup(all);
    all.addChild("Scan_Parameters");
    all.addChild("Date_Of_Birth");
    all.addChild("View_Parameters");
    all.addChild("ESI_Information");
    all.addChild("Windowing");
    all.addChild("System_Name");
    
    g = new ApGroup(this,"System_Name",5);
    g.setI18n(0,"system");
    g.setI18n(2,"systÃ¨me");
    g.setI18n(1,"sistema");
    g.setI18n(4,"System");
    g.setI18n(3,"sistema");
    g.setI18n(5,"sistema");
    g.setI18n(10,"система");
    addGroup(g);
    
    all.addChild("Hospital_Name");
    g = new ApGroup(this,"Hospital_Name",1);
    g.setI18n(0,"hospital");
    g.setI18n(2,"hospital");
    g.setI18n(1,"hospital");
    g.setI18n(4,"Krankenhaus");
    g.setI18n(3,"ospedale");
    g.setI18n(5,"hospital");
    g.setI18n(10,"медицинское учреждение");
    addGroup(g);
    
    all.addChild("Patient_Name");
    all.addChild("Patient_Id");
    all.addChild("Scan_Time");
    g = new ApGroup(this,"Scan_Time",7);
    g.setI18n(0,"time");
    g.setI18n(2,"heure");
    g.setI18n(1,"hora");
    g.setI18n(4,"Zeit");
    g.setI18n(3,"ora");
    g.setI18n(5,"hora");
    g.setI18n(10,"время");
    addGroup(g);
    
    all.addChild("Scan_Date");
    // Each map key is the name of the field its assigner writes, e.g. "zoomFactor" reaches
    // varzoomFactor.
    intAssigner i_varframeIndex=new varframeIndex(); 
    assigners.put("frameIndex", i_varframeIndex);
        StringAssigner i_varlang=new varlang(); 
    assigners.put("lang", i_varlang);
        StringAssigner i_vartimedateFormat=new vartimedateFormat(); 
    assigners.put("timedateFormat", i_vartimedateFormat);
        StringAssigner i_varimage_dim_key=new varimage_dim_key(); 
    assigners.put("image_dim_key", i_varimage_dim_key);
        StringAssigner i_varcurrentOrientation=new varcurrentOrientation(); 
    assigners.put("currentOrientation", i_varcurrentOrientation);
        StringAssigner i_varsingle_op_key=new varsingle_op_key(); 
    assigners.put("single_op_key", i_varsingle_op_key);
        StringAssigner i_varwwwl_key=new varwwwl_key(); 
    assigners.put("wwwl_key", i_varwwwl_key);
    intAssigner i_varClipPatientName = new varClipPatientName();
    assigners.put("ClipPatientName",i_varClipPatientName);
        doubleAssigner i_varzoomFactor=new varzoomFactor(); 
    assigners.put("zoomFactor", i_varzoomFactor);
    
    // The 19 "group,element" pairs match, as decimal numbers, the first two arguments of the 19
    // valueAccessor.getValue calls in build, one entry per call.
    dicomElements = new String[19];
    dicomElements[0]="8,112";
    dicomElements[1]="8,34";
    dicomElements[2]="8,4112";
    dicomElements[3]="16,64";
    dicomElements[4]="16,32";
    dicomElements[5]="16,48";
    dicomElements[6]="40,769";
    dicomElements[7]="16,4144";
    dicomElements[8]="8,4240";
    dicomElements[9]="16,16";
    dicomElements[10]="32,16";
    dicomElements[11]="8,96";
    dicomElements[12]="32,17";
    dicomElements[13]="8,4144";
    dicomElements[14]="32,19";
    dicomElements[15]="40,8";
    dicomElements[16]="8,128";
    dicomElements[17]="16,4112";
    dicomElements[18]="8,50";
    initLayout();
}
/**
 * Creates one ApSeg per annotationKey from 0 to 23. The key is also the column of the static
 * descriptions table, e.g. key 5 is "zoom factor". build writes each segment with setSegStringAt
 * using the location's first two coordinates swapped, so the segment at ApLocation(0,1,0) is
 * written by setSegStringAt(1,0,0,...). groupNumber ties each segment to a groupName slot, e.g. 5
 * for System_Name.
 */
void initLayout() { ApSeg seg=null;
    seg = new ApSeg(); 
    seg.location = new ApLocation(0,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 0; seg.priority = 9; seg.name = "AManufacturer"; seg.groupNumber = 5;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(1,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 1; seg.priority = 9; seg.name = "AModality"; seg.groupNumber = 4;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(2,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 2; seg.priority = 9; seg.name = "AModelName"; seg.groupNumber = 5;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(3,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 3; seg.priority = 9; seg.name = "AStationName"; seg.groupNumber = 5;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(4,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 4; seg.priority = 9; seg.name = "AStudyDescription"; seg.groupNumber = 4;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(8,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 5; seg.priority = 9; seg.name = "AzoomFactor"; seg.groupNumber = 11;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(9,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 6; seg.priority = 9; seg.name = "AcurrentFL"; seg.groupNumber = 11;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(10,1,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 7; seg.priority = 9; seg.name = "AcurrentROT"; seg.groupNumber = 11;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(0,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 8; seg.priority = 9; seg.name = "AShortPatientName"; seg.groupNumber = 2;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(1,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 9; seg.priority = 9; seg.name = "AEx"; seg.groupNumber = 4;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(2,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 10; seg.priority = 9; seg.name = "ASe"; seg.groupNumber = 4;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(3,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 11; seg.priority = 9; seg.name = "AIm"; seg.groupNumber = 4;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(4,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    // AAge is the only segment with priority 7; every other segment uses 9 and the same white
    // appearance.
    seg.annotationKey = 12; seg.priority = 7; seg.name = "AAge"; seg.groupNumber = 3;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(5,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 13; seg.priority = 9; seg.name = "ASex"; seg.groupNumber = 3;
    setSeg(seg);

    seg = new ApSeg(); 
    // Shares its first two coordinates with ASex and differs only in the third, 1 instead of 0.
    seg.location = new ApLocation(5,3,1); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 14; seg.priority = 9; seg.name = "AShortPatID"; seg.groupNumber = 3;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(6,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 15; seg.priority = 9; seg.name = "ABirthDate"; seg.groupNumber = 8;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(7,3,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 16; seg.priority = 9; seg.name = "AWeight"; seg.groupNumber = 3;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(-3,5,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 17; seg.priority = 9; seg.name = "AFrameIndex"; seg.groupNumber = 4;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(-2,5,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 18; seg.priority = 9; seg.name = "AHospName"; seg.groupNumber = 1;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(-1,5,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 19; seg.priority = 9; seg.name = "AAcqDate"; seg.groupNumber = 6;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(0,5,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 20; seg.priority = 9; seg.name = "AAcqTime"; seg.groupNumber = 7;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(-2,7,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 21; seg.priority = 9; seg.name = "ASingleOpKey"; seg.groupNumber = 10;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(-1,7,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 22; seg.priority = 9; seg.name = "AImageDim"; seg.groupNumber = 10;
    setSeg(seg);

    seg = new ApSeg(); 
    seg.location = new ApLocation(0,7,0); 
    seg.appearance = new ApAppearance(1,0,0,"#ffffff");
    seg.annotationKey = 23; seg.priority = 9; seg.name = "AWindowInfo"; seg.groupNumber = 9;
    setSeg(seg);

}

    /**
     * Clears the iV_ and iC_ flags but leaves the stored values alone, including runtime variables
     * such as lang, zoomFactor and ClipPatientName. The next build therefore recomputes the
     * derived strings from fresh element values and those kept variables.
     */
    public void reset() {
        iC_manufacturer=false;
    iV_manufacturer=false;
    iC_p_bmon=false;
    iV_p_bmon=false;
    iC_acq_date=false;
    iV_acq_date=false;
    iC_AAcqTime=false;
    iV_AAcqTime=false;
    iC_MonthOfBirth=false;
    iV_MonthOfBirth=false;
    iC_frameIndex=false;
    iV_frameIndex=false;
    iC_AModality=false;
    iV_AModality=false;
    iC_lang=false;
    iV_lang=false;
    iC_AShortPatientName=false;
    iV_AShortPatientName=false;
    iC_APatientName=false;
    iV_APatientName=false;
    iC_AAcqDate=false;
    iV_AAcqDate=false;
    iC_ASuffixName=false;
    iV_ASuffixName=false;
    iC_APrefixName=false;
    iV_APrefixName=false;
    iC_ABirthDate=false;
    iV_ABirthDate=false;
    iC_stationName=false;
    iV_stationName=false;
    iC_ASe=false;
    iV_ASe=false;
    iC_patsex=false;
    iV_patsex=false;
    iC_AzoomFactor=false;
    iV_AzoomFactor=false;
    iC_AManufacturer=false;
    iV_AManufacturer=false;
    iC_AStationName=false;
    iV_AStationName=false;
    iC_p_bdate=false;
    iV_p_bdate=false;
    iC_AcurrentFL=false;
    iV_AcurrentFL=false;
    iC_patid=false;
    iV_patid=false;
    iC_birthDate=false;
    iV_birthDate=false;
    iC_AGivenName=false;
    iV_AGivenName=false;
    iC_AWeight=false;
    iV_AWeight=false;
    iC_AMiddleName=false;
    iV_AMiddleName=false;
    iC_AHospName=false;
    iV_AHospName=false;
    iC_AAge=false;
    iV_AAge=false;
    iC_AcurrentROT=false;
    iV_AcurrentROT=false;
    iC_AIm=false;
    iV_AIm=false;
    iC_timedateFormat=false;
    iV_timedateFormat=false;
    iC_image_dim_key=false;
    iV_image_dim_key=false;
    iC_AWindowInfo=false;
    iV_AWindowInfo=false;
    iC_p_byear=false;
    iV_p_byear=false;
    iC_currentOrientation=false;
    iV_currentOrientation=false;
    iC_ALongPatientName=false;
    iV_ALongPatientName=false;
    iC_AEx=false;
    iV_AEx=false;
    iC_AImageDim=false;
    iV_AImageDim=false;
    iC_AShortPatID=false;
    iV_AShortPatID=false;
    iC_BurnedInAnnotation=false;
    iV_BurnedInAnnotation=false;
    iC_single_op_key=false;
    iV_single_op_key=false;
    iC_isBurntAnnotInImage=false;
    iV_isBurntAnnotInImage=false;
    iC_weight=false;
    iV_weight=false;
    iC_AFamilyName=false;
    iV_AFamilyName=false;
    iC_ASingleOpKey=false;
    iV_ASingleOpKey=false;
    iC_wwwl_key=false;
    iV_wwwl_key=false;
    iC_ASex=false;
    iV_ASex=false;
    iC_AFrameIndex=false;
    iV_AFrameIndex=false;
    iC_mf_model=false;
    iV_mf_model=false;
    iC_ClipPatientName=false;
    iV_ClipPatientName=false;
    iC_AStudyDescription=false;
    iV_AStudyDescription=false;
    iC_patname=false;
    iV_patname=false;
    iC_study_no=false;
    iV_study_no=false;
    iC_modality=false;
    iV_modality=false;
    iC_se_no=false;
    iV_se_no=false;
    iC_study_desc=false;
    iV_study_desc=false;
    iC_im_no=false;
    iV_im_no=false;
    iC_zoomFactor=false;
    iV_zoomFactor=false;
    iC_totalFrameNumber=false;
    iV_totalFrameNumber=false;
    iC_institution=false;
    iV_institution=false;
    iC_patage=false;
    iV_patage=false;
    iC_AModelName=false;
    iV_AModelName=false;
    iC_acq_time=false;
    iV_acq_time=false;
    }

    /**
     * The three overloads forward to ApStyle unchanged, one per value type.
     */
    public void setRTVar(String name,String value) { 
    super.setRTVar(name, value); 
    } 
    public void setRTVar(String name,int value) { 
    super.setRTVar(name,value); 
    } 
    public void setRTVar(String name,double value) { 
    super.setRTVar(name,value); 
    } 

/**
 * Shared by all instances: 24 tooltip columns, one per annotationKey, and 11 language rows.
 */
private static int nbLocations=0;
private static String[][] descriptions=null;

static {
// Rows 7 to 9 receive no assignments and stay null. Row 6 holds only key 20, and rows 1 and 5 have
// no key 20, so some in-range pairs still hold null.
nbLocations = 24 ;
descriptions = new String[11][nbLocations];
descriptions[0][0] = "manufacturer";
descriptions[2][0] = "constructeur";
descriptions[1][0] = "fabricante";
descriptions[4][0] = "Hersteller";
descriptions[3][0] = "Fabbricante";
descriptions[5][0] = "fabricante";
descriptions[10][0] = "производитель";
descriptions[0][1] = "modality";
descriptions[2][1] = "modality";
descriptions[1][1] = "modality";
descriptions[4][1] = "modality";
descriptions[3][1] = "modality";
descriptions[5][1] = "modality";
descriptions[10][1] = "modality";
descriptions[0][2] = "manufacturer modael";
descriptions[2][2] = "manufacturer modael";
descriptions[1][2] = "manufacturer modael";
descriptions[4][2] = "manufacturer modael";
descriptions[3][2] = "manufacturer modael";
descriptions[5][2] = "manufacturer modael";
descriptions[10][2] = "manufacturer modael";
descriptions[0][3] = "station name";
descriptions[2][3] = "nom de systÃ¨me";
descriptions[1][3] = "nÃºmero de estaciÃ³n";
descriptions[4][3] = "Name der Station";
descriptions[3][3] = "Nome stazione di lavoro";
descriptions[5][3] = "nome do sistema";
descriptions[10][3] = "имя станции";
descriptions[0][4] = "study description";
descriptions[2][4] = "study description";
descriptions[1][4] = "study description";
descriptions[4][4] = "study description";
descriptions[3][4] = "study description";
descriptions[5][4] = "study description";
descriptions[10][4] = "study description";
descriptions[0][5] = "zoom factor";
descriptions[2][5] = "facteur de zoom";
descriptions[1][5] = "factor de zoom";
descriptions[4][5] = "Zoomfaktor";
descriptions[3][5] = "Fattore di zoom";
descriptions[5][5] = "fator de zoom";
descriptions[10][5] = "коэффициент масштабирования";
descriptions[0][6] = "current flip";
descriptions[2][6] = "orientation courante";
descriptions[1][6] = "girado actual";
descriptions[4][6] = "Aktuelle Kippung";
descriptions[3][6] = "Ribaltamento attuale";
descriptions[5][6] = "orientaÃ§Ã£o atual";
descriptions[10][6] = "текущий переворот";
descriptions[0][7] = "current rotation";
descriptions[2][7] = "rotation courante";
descriptions[1][7] = "rotaciÃ³n actual";
descriptions[4][7] = "Aktuelle Drehung";
descriptions[3][7] = "Rotazione attuale";
descriptions[5][7] = "rotaÃ§Ã£o atual";
descriptions[10][7] = "текущий поворот";
descriptions[0][8] = "patient name";
descriptions[2][8] = "nom du patient";
descriptions[1][8] = "nombre del paciente";
descriptions[4][8] = "Patientenname";
descriptions[3][8] = "Nome paziente";
descriptions[5][8] = "nome do paciente";
descriptions[10][8] = "имя пациента";
descriptions[0][9] = "exam number";
descriptions[2][9] = "numÃ©ro d'examen";
descriptions[1][9] = "nÃºmero de examen";
descriptions[4][9] = "Examnummer";
descriptions[3][9] = "Numero esame";
descriptions[5][9] = "nÃºmero do exame";
descriptions[10][9] = "номер исследования";
descriptions[0][10] = "series number";
descriptions[2][10] = "numÃ©ro de sÃ©rie";
descriptions[1][10] = "nÃºmero de serie";
descriptions[4][10] = "Seriennummer";
descriptions[3][10] = "Numero serie";
descriptions[5][10] = "nÃºmero da sÃ©rie";
descriptions[10][10] = "номер серии";
descriptions[0][11] = "image number";
descriptions[2][11] = "numÃ©ro d'image";
descriptions[1][11] = "nÃºmero de imagen";
descriptions[4][11] = "Bildnummer";
descriptions[3][11] = "Numero immagine";
descriptions[5][11] = "nÃºmero da imagem";
descriptions[10][11] = "номер изображения";
descriptions[0][12] = "patient age";
descriptions[2][12] = "Ã¢ge du patient";
descriptions[1][12] = "edad del paciente";
descriptions[4][12] = "Alter des Patienten";
descriptions[3][12] = "Et\u00c3\u00a0 paziente";
descriptions[5][12] = "idade do paciente";
descriptions[10][12] = "возраст пациента";
descriptions[0][13] = "patient sex";
descriptions[2][13] = "sexe du patient";
descriptions[1][13] = "sexo del paciente";
descriptions[4][13] = "Geschl. des Patienten";
descriptions[3][13] = "Sesso paziente";
descriptions[5][13] = "sexo do paciente";
descriptions[10][13] = "пол пациента";
descriptions[0][14] = "patient ID";
descriptions[2][14] = "ID du patient";
descriptions[1][14] = "ID del paciente";
descriptions[4][14] = "Patienten-ID";
descriptions[3][14] = "ID paziente";
descriptions[5][14] = "ID do paciente";
descriptions[10][14] = "идентификатор пациента";
descriptions[0][15] = "patient birth date ";
descriptions[2][15] = "date de naissance du patient";
descriptions[1][15] = "fecha de nac. del paciente";
descriptions[4][15] = "Geb.datum des Patienten";
descriptions[3][15] = "Data di nascita paziente";
descriptions[5][15] = "data de nascimento do paciente";
descriptions[10][15] = "дата рождения пациента ";
descriptions[0][16] = "weight";
descriptions[2][16] = "weight";
descriptions[1][16] = "weight";
descriptions[4][16] = "weight";
descriptions[3][16] = "weight";
descriptions[5][16] = "weight";
descriptions[10][16] = "weight";
descriptions[0][17] = "Frame Index";
descriptions[2][17] = "Frame Index";
descriptions[1][17] = "Frame Index";
descriptions[4][17] = "Frame Index";
descriptions[3][17] = "Frame Index";
descriptions[5][17] = "Frame Index";
descriptions[10][17] = "Frame Index";
descriptions[0][18] = "hospital name";
descriptions[2][18] = "nom de l'hÃ´pital";
descriptions[1][18] = "hospital";
descriptions[4][18] = "Krankenhausname";
descriptions[3][18] = "Nome ospedale";
descriptions[5][18] = "nome do hospital";
descriptions[10][18] = "название медицинского учреждения";
descriptions[0][19] = "acquisition date";
descriptions[2][19] = "date d'acquisition";
descriptions[1][19] = "fecha de adquisiciÃ³n";
descriptions[4][19] = "Datum der Akquisition";
descriptions[3][19] = "Data di acquisizione";
descriptions[5][19] = "data da aquisiÃ§Ã£o";
descriptions[10][19] = "дата получения";
descriptions[0][20] = "Scan Time Of Day";
descriptions[2][20] = "Heure de l'acquisition";
descriptions[4][20] = "Scan-Uhrzeit";
descriptions[3][20] = "Ora scansione";
descriptions[6][20] = "Skanningstidspunkt";
descriptions[10][20] = "Время суток сканирования";
descriptions[0][21] = "Filters";
descriptions[2][21] = "Filters";
descriptions[1][21] = "Filters";
descriptions[4][21] = "Filters";
descriptions[3][21] = "Filters";
descriptions[5][21] = "Filters";
descriptions[10][21] = "Filters";
descriptions[0][22] = "Image dimensions (row X col)";
descriptions[2][22] = "Image dimensions (row X col)";
descriptions[1][22] = "Image dimensions (row X col)";
descriptions[4][22] = "Image dimensions (row X col)";
descriptions[3][22] = "Image dimensions (row X col)";
descriptions[5][22] = "Image dimensions (row X col)";
descriptions[10][22] = "Image dimensions (row X col)";
descriptions[0][23] = "Window width/Window Level";
descriptions[2][23] = "Window width/Window Level";
descriptions[1][23] = "Window width/Window Level";
descriptions[4][23] = "Window width/Window Level";
descriptions[3][23] = "Window width/Window Level";
descriptions[5][23] = "Window width/Window Level";
descriptions[10][23] = "Window width/Window Level";
}
/**
 * 24 once the static block has run, matching the 24 segments made in initLayout.
 */
public int getNumberOfLocations() {return nbLocations;}
/**
 * Returns null for a language outside 0 to 10 or a key outside 0 to 23, and otherwise whatever the
 * table holds, which may itself be null. For example, getTooltip(0,5) gives "zoom factor" and
 * getTooltip(11,0) gives null.
 */
public String getTooltip(int language,int key) {
    if (language<0 || language>=descriptions.length) return null;
    if (key<0 || key>=descriptions[language].length) return null;
    return descriptions[language][key];
}
/**
 * Order matters. The burnt-in flag comes first because almost every display string tests it. The
 * name parts precede the long name, which precedes the clipped and short names, and the year,
 * month and day precede the birth-date text. Element reads run on every call; only the derived
 * strings are guarded by flags.
 */
public void build(ApStyle overrider) {
// Calls whose last argument is 2 are read through apdString, and those ending in 0 through
// apdInteger.
ApDicomElement DEBurnedInAnnotation=valueAccessor.getValue(40,769,0,2);
BurnedInAnnotation=DEBurnedInAnnotation.apdString; 
iV_BurnedInAnnotation=DEBurnedInAnnotation.isValued; 
if (iC_isBurntAnnotInImage==false) {
// A blank value counts as burnt in ("true"). Exactly "NO", "No" or "no" gives "false". Any other
// text, e.g. "YES" or "nO", gives "true".
isBurntAnnotInImage=isBlank(BurnedInAnnotation)?"true":(BurnedInAnnotation.equals("NO")||BurnedInAnnotation.equals("No")||BurnedInAnnotation.equals("no"))?"false":"true";
iC_isBurntAnnotInImage=true;
// Recomputing the burnt-in flag invalidates the 23 display strings that test it, so a change in it
// reaches all of them on this same pass.
iC_ASe=false;iC_AFrameIndex=false;iC_AShortPatientName=false;iC_AcurrentROT=false;iC_AAcqDate=false;iC_AModelName=false;iC_AStudyDescription=false;iC_ASex=false;iC_ASingleOpKey=false;iC_AIm=false;iC_AShortPatID=false;iC_AAge=false;iC_AzoomFactor=false;iC_AAcqTime=false;iC_AImageDim=false;iC_AModality=false;iC_AManufacturer=false;iC_AWeight=false;iC_AcurrentFL=false;iC_AEx=false;iC_ABirthDate=false;iC_AStationName=false;iC_AHospName=false;}
ApDicomElement DEmanufacturer=valueAccessor.getValue(8,112,0,2);
manufacturer=DEmanufacturer.apdString; 
iV_manufacturer=DEmanufacturer.isValued; 
if (iC_AManufacturer==false) {
// Pattern for the plain text segments: empty when burnt in, empty when the element is blank,
// otherwise the result of clean(). The same shape repeats for modality, model, station, study
// description and institution.
AManufacturer=isBurntAnnotInImage.equals("false")?(isBlank(manufacturer)?"":clean(manufacturer)):"";
iC_AManufacturer=true;
setSegStringAt(1,0,0,AManufacturer);}
ApDicomElement DEmodality=valueAccessor.getValue(8,96,0,2);
modality=DEmodality.apdString; 
iV_modality=DEmodality.isValued; 
if (iC_AModality==false) {
AModality=isBurntAnnotInImage.equals("false")?(isBlank(modality)?"":clean(modality)):"";
iC_AModality=true;
setSegStringAt(1,1,0,AModality);}
ApDicomElement DEmf_model=valueAccessor.getValue(8,4240,0,2);
mf_model=DEmf_model.apdString; 
iV_mf_model=DEmf_model.isValued; 
if (iC_AModelName==false) {
AModelName=isBurntAnnotInImage.equals("false")?(isBlank(mf_model)?"":clean(mf_model)):"";
iC_AModelName=true;
setSegStringAt(1,2,0,AModelName);}
ApDicomElement DEstationName=valueAccessor.getValue(8,4112,0,2);
stationName=DEstationName.apdString; 
iV_stationName=DEstationName.isValued; 
if (iC_AStationName==false) {
AStationName=isBurntAnnotInImage.equals("false")?(isBlank(stationName)?"":clean(stationName)):"";
iC_AStationName=true;
setSegStringAt(1,3,0,AStationName);}
ApDicomElement DEstudy_desc=valueAccessor.getValue(8,4144,0,2);
study_desc=DEstudy_desc.apdString; 
iV_study_desc=DEstudy_desc.isValued; 
if (iC_AStudyDescription==false) {
AStudyDescription=isBurntAnnotInImage.equals("false")?(isBlank(study_desc)?"":clean(study_desc)):"";
iC_AStudyDescription=true;
setSegStringAt(1,4,0,AStudyDescription);}
if (iC_AzoomFactor==false) {
// A zoom inside the open band from 0.95 to 1.05 shows nothing, so 0.96 or 1.04 count as
// unmagnified. 1.05 and 2 get "Mag:" plus the value formatted with the pattern "###0.0".
AzoomFactor=isBurntAnnotInImage.equals("false")?((zoomFactor>0.95&&zoomFactor<1.05)?"":"Mag:"+decimalFormat("###0.0",zoomFactor)):"";
iC_AzoomFactor=true;
setSegStringAt(1,8,0,AzoomFactor);}
if (iC_AcurrentFL==false) {
// The axis text is looked up twice, once for the blank test and once for the output; e.g. "90F"
// yields "Flip:LR".
AcurrentFL=isBurntAnnotInImage.equals("false")?(isBlank(FlipPossibilities.getValue(currentOrientation))?"":"Flip:"+FlipPossibilities.getValue(currentOrientation)):"";
iC_AcurrentFL=true;
setSegStringAt(1,9,0,AcurrentFL);}
if (iC_AcurrentROT==false) {
// For example, "270" yields "Rotate:270", and "0F", having no entry, yields nothing.
AcurrentROT=isBurntAnnotInImage.equals("false")?(isBlank(RotatePossibilities.getValue(currentOrientation))?"":"Rotate:"+RotatePossibilities.getValue(currentOrientation)):"";
iC_AcurrentROT=true;
setSegStringAt(1,10,0,AcurrentROT);}
ApDicomElement DEpatname=valueAccessor.getValue(16,16,0,2);
patname=DEpatname.apdString; 
iV_patname=DEpatname.isValued; 
// Name parts come from splitting the caret-separated name field by position: 0 family, 1 given, 2
// middle, 3 prefix, 4 suffix. Each part that is recomputed invalidates the long name assembled
// further down.
if (iC_AGivenName==false) {
AGivenName=split(patname,"^",1);
iC_AGivenName=true;
iC_ALongPatientName=false;
}
if (iC_APrefixName==false) {
APrefixName=split(patname,"^",3);
iC_APrefixName=true;
iC_ALongPatientName=false;
}
if (iC_ASuffixName==false) {
ASuffixName=split(patname,"^",4);
iC_ASuffixName=true;
iC_ALongPatientName=false;
}
if (iC_AFamilyName==false) {
AFamilyName=split(patname,"^",0);
iC_AFamilyName=true;
iC_ALongPatientName=false;
}
// Read here because the long name falls back to it when the patient name is blank.
ApDicomElement DEstudy_no=valueAccessor.getValue(32,16,0,2);
study_no=DEstudy_no.apdString; 
iV_study_no=DEstudy_no.isValued; 
if (iC_AMiddleName==false) {
AMiddleName=split(patname,"^",2);
iC_AMiddleName=true;
iC_ALongPatientName=false;
}
// Parts are joined with spaces in the order family, given, middle, prefix, suffix, with a comma
// after the family part only when another part is non-blank. For example, "F^G^M^P^S" gives "F, G
// M P S", "F^G" gives "F, G" and "F" gives "F". A blank name gives "no_name_" followed by the
// study number if that element is present, e.g. "no_name_42".
if (iC_ALongPatientName==false) {
// construct from dicom fields
ALongPatientName=(isBlank(patname)          ?("no_name_"+(iV_study_no?study_no:""))          :(((!isBlank(AFamilyName))            ? (AFamilyName+((isBlank(APrefixName)&&isBlank(AGivenName)&&isBlank(AMiddleName)&&isBlank(ASuffixName))?"":",")):"")            +((!isBlank(AGivenName))?(" "+AGivenName):"")            +((!isBlank(AMiddleName))?(" "+AMiddleName):"")            +((!isBlank(APrefixName))?(" "+APrefixName):"")            +((!isBlank(ASuffixName))?(" "+ASuffixName):""))           );
iC_ALongPatientName=true;
iC_APatientName=false;}
if (iC_APatientName==false) {
// Clips only when the long name is longer than ClipPatientName + 1. With 24, a 25-character name
// is kept whole and a 26-character one becomes its first 24 characters plus "*", so the result is
// at most 25 characters either way.
APatientName=(strlen(ALongPatientName)>(ClipPatientName+1)         ?midstr(ALongPatientName,0,ClipPatientName)+"*"         :ALongPatientName);
iC_APatientName=true;
iC_AShortPatientName=false;}
if (iC_AShortPatientName==false) {
// The burnt-in test is applied only at this last stage, so ALongPatientName and APatientName hold
// the full text even when the segment is blanked.
AShortPatientName=isBurntAnnotInImage.equals("false")?APatientName:"";
iC_AShortPatientName=true;
setSegStringAt(3,0,0,AShortPatientName);}
if (iC_AEx==false) {
// Unlike the plain text segments, there is no blank check here, as with Se and Im below. When
// annotation is not burnt in, a missing study number still shows the "Ex: " prefix.
AEx=isBurntAnnotInImage.equals("false")?("Ex: "+clean(study_no)):"";
iC_AEx=true;
setSegStringAt(3,1,0,AEx);}
ApDicomElement DEse_no=valueAccessor.getValue(32,17,0,2);
se_no=DEse_no.apdString; 
iV_se_no=DEse_no.isValued; 
if (iC_ASe==false) {
ASe=isBurntAnnotInImage.equals("false")?("Se: "+clean(se_no)):"";
iC_ASe=true;
setSegStringAt(3,2,0,ASe);}
ApDicomElement DEim_no=valueAccessor.getValue(32,19,0,2);
im_no=DEim_no.apdString; 
iV_im_no=DEim_no.isValued; 
if (iC_AIm==false) {
AIm=isBurntAnnotInImage.equals("false")?("Im: "+clean(im_no)):"";
iC_AIm=true;
setSegStringAt(3,3,0,AIm);}
ApDicomElement DEpatage=valueAccessor.getValue(16,4112,0,0);
patage=DEpatage.apdInteger; 
iV_patage=DEpatage.isValued; 
if (iC_AAge==false) {
// An age of 0 or less shows nothing; 45 shows "45".
AAge=isBurntAnnotInImage.equals("false")?(patage>0?(patage+""):""):"";
iC_AAge=true;
setSegStringAt(3,4,0,AAge);}
ApDicomElement DEpatsex=valueAccessor.getValue(16,64,0,2);
patsex=DEpatsex.apdString; 
iV_patsex=DEpatsex.isValued; 
if (iC_ASex==false) {
ASex=isBurntAnnotInImage.equals("false")?(!isBlank(patsex)?patsex:""):"";
iC_ASex=true;
setSegStringAt(3,5,0,ASex);}
ApDicomElement DEpatid=valueAccessor.getValue(16,32,0,2);
patid=DEpatid.apdString; 
iV_patid=DEpatid.isValued; 
if (iC_AShortPatID==false) {
// IDs longer than 16 characters keep their first 16 and gain "*", so a 20-character ID becomes a
// space, 16 characters and "*". Shorter IDs are shown whole after a single leading space.
AShortPatID=isBurntAnnotInImage.equals("false")?(isBlank(patid)?(""):(strlen(patid)>16?(" "+midstr(patid,0,16)+"*"):(" "+patid))):"";
iC_AShortPatID=true;
setSegStringAt(3,5,1,AShortPatID);}
ApDicomElement DEbirthDate=valueAccessor.getValue(16,48,0,2);
birthDate=DEbirthDate.apdString; 
iV_birthDate=DEbirthDate.isValued; 
if (iC_p_byear==false) {
// The birth date is sliced by position: characters 0 to 3 give the year, 4 and 5 the month number,
// and 6 and 7 the day text. A blank date gives year 0, month 0 and an empty day.
p_byear=(!isBlank(birthDate)?toInt(midstr(birthDate,0,4)):0);
iC_p_byear=true;
iC_ABirthDate=false;
}
// Recomputing the month clears iC_MonthOfBirth, and the month-name step in turn clears
// iC_ABirthDate, so a new month reaches the displayed date on the same pass.
if (iC_p_bmon==false) {
p_bmon=(!isBlank(birthDate)?toInt(midstr(birthDate,4,2)):0);
iC_p_bmon=true;
iC_MonthOfBirth=false;
}
if (iC_MonthOfBirth==false) {
// Month numbers 1 to 12 pick the matching I18n_month table and lang picks the entry. Any other
// number, e.g. 0 from a blank date or 13, gives "".
MonthOfBirth=p_bmon==1?I18n_month1.getValue(lang):p_bmon==2?I18n_month2.getValue(lang):p_bmon==3?I18n_month3.getValue(lang):p_bmon==4?I18n_month4.getValue(lang):p_bmon==5?I18n_month5.getValue(lang):p_bmon==6?I18n_month6.getValue(lang):p_bmon==7?I18n_month7.getValue(lang):p_bmon==8?I18n_month8.getValue(lang):p_bmon==9?I18n_month9.getValue(lang):p_bmon==10?I18n_month10.getValue(lang):p_bmon==11?I18n_month11.getValue(lang):p_bmon==12?I18n_month12.getValue(lang):"";
iC_MonthOfBirth=true;
iC_ABirthDate=false;
}
if (iC_p_bdate==false) {
p_bdate=(!isBlank(birthDate)?midstr(birthDate,6,2):"");
iC_p_bdate=true;
iC_ABirthDate=false;
}
if (iC_ABirthDate==false) {
// For a non-blank date, codes "1"/"4" give month, day, year; "2"/"5" give a leading space, then
// day, month, year; any other code gives a leading space, then year, month, day. Parts are joined
// by single spaces, and the month keeps its table padding, so with en_US and month 3 under "1" the
// text starts " Mar".
ABirthDate=isBurntAnnotInImage.equals("false")?(isBlank(birthDate)?"":timedateFormat.equals("1")||timedateFormat.equals("4")?MonthOfBirth+" "+p_bdate+" "+p_byear:timedateFormat.equals("2")||timedateFormat.equals("5")?" "+p_bdate+" "+MonthOfBirth+" "+p_byear:" "+p_byear+" "+MonthOfBirth+" "+p_bdate):"";
iC_ABirthDate=true;
setSegStringAt(3,6,0,ABirthDate);}
ApDicomElement DEweight=valueAccessor.getValue(16,4144,0,2);
weight=DEweight.apdString; 
iV_weight=DEweight.isValued; 
if (iC_AWeight==false) {
// A weight that is blank or parses to zero, such as "0" or "0.00", shows nothing. Any other value
// is shown cleaned, with no unit added.
AWeight=isBurntAnnotInImage.equals("false")?((isBlank(weight)||toFloat(weight)==0)?"":clean(weight)):"";
iC_AWeight=true;
setSegStringAt(3,7,0,AWeight);}
ApDicomElement DEtotalFrameNumber=valueAccessor.getValue(40,8,0,0);
totalFrameNumber=DEtotalFrameNumber.apdInteger; 
iV_totalFrameNumber=DEtotalFrameNumber.isValued; 
if (iC_AFrameIndex==false) {
// Shown only when the frame-count element is present and positive. The current frame comes from
// the frameIndex variable, so frame 3 of 12 reads "Frame: 3/12".
AFrameIndex=isBurntAnnotInImage.equals("false")?((iV_totalFrameNumber&&totalFrameNumber>0)?"Frame: "+frameIndex+"/"+totalFrameNumber:""):"";
iC_AFrameIndex=true;
setSegStringAt(5,-3,0,AFrameIndex);}
ApDicomElement DEinstitution=valueAccessor.getValue(8,128,0,2);
institution=DEinstitution.apdString; 
iV_institution=DEinstitution.isValued; 
if (iC_AHospName==false) {
AHospName=isBurntAnnotInImage.equals("false")?(isBlank(institution)?"":clean(institution)):"";
iC_AHospName=true;
setSegStringAt(5,-2,0,AHospName);}
ApDicomElement DEacq_date=valueAccessor.getValue(8,34,0,0);
acq_date=DEacq_date.apdInteger; 
iV_acq_date=DEacq_date.isValued; 
if (iC_AAcqDate==false) {
// The date pattern follows the same format-code groups as the birth date: "1"/"4" use "MMM dd
// yyyy", "2"/"5" use "dd MMM yyyy", and others use "yyyy MMM dd". Nothing is shown when the
// element is absent.
AAcqDate=isBurntAnnotInImage.equals("false")?(iV_acq_date?(timedateFormat.equals("1")||timedateFormat.equals("4")?dateFormat("MMM dd yyyy",acq_date):(timedateFormat.equals("2")||timedateFormat.equals("5")?dateFormat("dd MMM yyyy",acq_date):dateFormat("yyyy MMM dd",acq_date))):""):"";
iC_AAcqDate=true;
setSegStringAt(5,-1,0,AAcqDate);}
ApDicomElement DEacq_time=valueAccessor.getValue(8,50,0,0);
acq_time=DEacq_time.apdInteger; 
iV_acq_time=DEacq_time.isValued; 
if (iC_AAcqTime==false) {
// Codes "1", "2" and "3" select the 12-hour pattern "hh:mm:ss aa", and every other code selects
// "HH:mm:ss"; both results pass through clean().
AAcqTime=isBurntAnnotInImage.equals("false")?(iV_acq_time?(timedateFormat.equals("1")||timedateFormat.equals("2")||timedateFormat.equals("3")?clean(timeFormat("hh:mm:ss aa",acq_time)):clean(timeFormat("HH:mm:ss",acq_time))):""):"";
iC_AAcqTime=true;
setSegStringAt(5,0,0,AAcqTime);}
// This segment and the two after it take their text from runtime variables set through the
// assigners, not from an element read.
if (iC_ASingleOpKey==false) {
ASingleOpKey=isBurntAnnotInImage.equals("false")?(isBlank(single_op_key)?"":clean(single_op_key)):"";
iC_ASingleOpKey=true;
setSegStringAt(7,-2,0,ASingleOpKey);}
if (iC_AImageDim==false) {
AImageDim=isBurntAnnotInImage.equals("false")?(isBlank(image_dim_key)?"":clean(image_dim_key)):"";
iC_AImageDim=true;
setSegStringAt(7,-1,0,AImageDim);}
if (iC_AWindowInfo==false) {
// The only displayed string that ignores isBurntAnnotInImage, so the window width and level text
// stays when every other segment is blanked.
AWindowInfo=isBlank(wwwl_key)?"":clean(wwwl_key);
iC_AWindowInfo=true;
setSegStringAt(7,0,0,AWindowInfo);}
}// build
}
