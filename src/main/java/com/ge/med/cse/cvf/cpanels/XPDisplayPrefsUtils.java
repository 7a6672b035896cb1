/*
 * Keeps image-display preferences (annotation levels, series binding, loop back, tick marks, grid,
 * tool lists, middle-image windowing) in static fields that are filled from the user preference
 * store when the class loads and refilled by reReadUserPrefs. Most settings follow one pattern:
 * getSystemX reads the store with a default, getX returns the cached value, updateX changes only
 * the cache (grid settings are also pushed to CvImageGrid), and saveX updates the cache and then
 * writes the store. Annotation groups are chosen by int bitmasks, where bit i selects the i-th
 * name in a '#'-separated list read from the annotation generator for an image type. setAnnotLevel
 * and setCustomAnnotItems apply a level or mask to a port. getLargeFontAnnotationKeys and
 * setLargeFontAnnotation turn selected large-font groups into annotation keys and install them on
 * a generator.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.annotation.XpCVAnnotationGenerator;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.roi.CvImageGrid;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.FrameOwner;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XPDisplayPrefsUtils {

	/***************************************/
	/* User preferences storage and exec keys and values */
	/***************************************/
	public static final String  SCREEN_ANNOTATION_LEVEL      = "screen_annotation_level";
	public static final String  SCREEN_CUSTOM_ANNOTATION_LEVEL      = "screen_custom_annotation_level";
	public static final String	SCREEN_LARGE_FONT_ANNOTATION_LEVEL = "screen_large_font_annotation_level";
	public static final String  FILM_ANNOTATION_LEVEL        = "film_annotation_level";
	public static final String  FILM_CUSTOM_ANNOTATION_LEVEL        = "film_custom_annotation_level";
	public static final String	FILM_LARGE_FONT_ANNOTATION_LEVEL = "film_large_font_annotation_level";
	/**
	 * Canonical level values; the update methods map any case of these words to these exact
	 * constants before caching or storing them.
	 */
	public static final String  ANNOTATION_LEVEL_FULL        = "all";
	public static final String  ANNOTATION_LEVEL_PARTIAL     = "partial";
	public static final String  ANNOTATION_LEVEL_NONE        = "none";
	/**KEYS For Annotation group levels **/
	public static final String  ANNOTATION_LEVEL_CUSTOM      = "custom";
	public static final String  ANNOTATION_LEVEL_LARGE_FONT  = "largeFont";


	/**
	 * Preference-store keys for the settings cached below; MIDDLE_IMAGE_WWWL_KEY is read from
	 * application properties instead of user preferences.
	 */
	public static final String	SB_KEY	= "Series_binding";
	public static final String MIDDLE_IMAGE_WWWL_KEY = "cvf.applymiddleimagewindowing";
	public static final String LB_KEY	= "Loop_back";
    public static final String HOR_TICK_MARK   = "horizontal_tick_mark";
    public static final String VER_TICK_MARK   = "vertical_tick_mark";
    public static final String REPORT_CURSOR   = "report_curser_info";
    public static final String GRID_SPACING    = "grid_spacing";
    public static final String TICK_SPACING    = "tick_spacing";
    public static final String LINE_STYLE      = "line_style";
    public static final String TICK_LENGTH     = "tick_length";
    public static final String DOTTEDLINE      = "DOTTED";
    public static final String SOLIDLINE       = "SOLID";
    public static final String GRID_LINES_ON   = "Grid_lines";
    public static final String MY_TOOLS 	   = "my_tools";
    public static final String MY_FAVORITE_HOVERMENU = "my_favorite_hovermenu";

    /**
     * Suffixes appended to an image type key to find the generator property that holds that type's
     * '#'-separated group names.
     */
    private static final String CUSTOM_ANNOT_KEY = ".CUSTOM_ANNOT_ITEMS";
    private static final String LARGEFONT_ANNOT_KEY = ".LARGEFONT_ANNOT_ITEMS";

	/**
	 * These static initializers run in textual order at class load, so the first use of the class
	 * reads the preference store once per field.
	 */
	private static int SCREEN_LARGE_FONT_MASK = getSystemScreenLargeFontAnnotationLevel();
	private static int FILM_LARGE_FONT_MASK = getSystemFilmLargeFontAnnotationLevel();
	private static String SCREEN_ANNOT_LEVEL = getSystemScreenAnnotationLevel();
	private static String FILM_ANNOT_LEVEL = getSystemFilmAnnotationLevel();



	/**Custom annotation masks **/
	private static int SCREEN_CUSTOM_MASK = getSystemScreenCustomAnnotationLevel();
	private static int FILM_CUSTOM_MASK = getSystemFilmCustomAnnotationLevel();

	private static boolean SERIES_BINDING_STATUS = getSystemSeriesBindingStatus();
	private static boolean LOOP_BACK_STATUS = getSystemLoopBackStatus();
	private static boolean HTICKS_STATUS = getSystemHorizontalTicksStatus();
	private static boolean VTICKS_STATUS = getSystemVerticalTicksStatus();
	private static boolean REPORT_CURSOR_STATUS = getSystemReportCursorStatus();
	private static double  GSPACING             = getSystemGridSpacing();
	private static double  TSPACING             = getSystemTickSpacing();
	private static double  TLENGTH             = getSystemTickLength();
	private static String  LSTYLE             = getSystemLineStyle();
	private static boolean GLINES_ON             = getSystemGridLinesOn();
	private static String  MYTOOLS               = getSystemMyTools();
	private static boolean MIDDLEIMAGE_WINDOWING_STATUS = getSystemMiddleImageWindowingStatus();


	/**
	 * Refreshes every cached value except the middle-image windowing flag from the store. An
	 * exception is logged and stops the sequence, so fields assigned before it keep their new
	 * values and later fields keep their old ones.
	 */
	public static void reReadUserPrefs(){
		  try {
				SCREEN_LARGE_FONT_MASK = getSystemScreenLargeFontAnnotationLevel();
				FILM_LARGE_FONT_MASK = getSystemFilmLargeFontAnnotationLevel();
				SCREEN_ANNOT_LEVEL = getSystemScreenAnnotationLevel();
				FILM_ANNOT_LEVEL = getSystemFilmAnnotationLevel();
				SCREEN_CUSTOM_MASK = getSystemScreenCustomAnnotationLevel();
				FILM_CUSTOM_MASK = getSystemFilmCustomAnnotationLevel();
				SERIES_BINDING_STATUS = getSystemSeriesBindingStatus();
				LOOP_BACK_STATUS = getSystemLoopBackStatus();
				HTICKS_STATUS = getSystemHorizontalTicksStatus();
				VTICKS_STATUS = getSystemVerticalTicksStatus();
				REPORT_CURSOR_STATUS = getSystemReportCursorStatus();
				GSPACING             = getSystemGridSpacing();
				TSPACING             = getSystemTickSpacing();
				TLENGTH             = getSystemTickLength();
				LSTYLE             = getSystemLineStyle();
				GLINES_ON             = getSystemGridLinesOn();
				MYTOOLS               = getSystemMyTools();
		    } catch(Exception  e) {
			    e.printStackTrace();
			   	Logger.getLogger(XPDisplayPrefsUtils.class.getName()).log(Level.SEVERE, "Exception during the prefs reread "+", {0}", new Object[]{e});
		     }
	   }

	/**
	 * Defaults to false when the store has no loop-back entry.
	 */
	private static synchronized  boolean getSystemLoopBackStatus() {
		return CvPropertiesManager.getUserPreferences().getBoolean(LB_KEY, false);
	}

	/*****
	 * Retrieves the Custom Annotation items information saved in the Prop file. if something is there
	 * and return the values as an array of strings.
	 * */
	public static synchronized String[] getCustomAnnotationGroups(AnnotCapable acap, String imgType){
		// Returns null for a null argument, for a generator that is not an
		// XpCVAnnotationGenerator, or when the property is absent. For imgType "CT" the key is
		// "CT.CUSTOM_ANNOT_ITEMS", and a value "A#B#C" yields {"A","B","C"}, whose indexes are the
		// bit positions used by the custom masks.
		if(imgType == null ||acap == null)return null;
		XpAnnotationGenerator ag = acap.getAnnotationGenerator();
		if(ag instanceof XpCVAnnotationGenerator){
			String citems = null;
			citems = ((XpCVAnnotationGenerator)ag).getProperty(imgType+CUSTOM_ANNOT_KEY);
			if(citems != null){
				return citems.split("#");
			}else{
				return null;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getCustomAnnotationGroups but with the large-font suffix, so a value "X#Y"
	 * for "CT.LARGEFONT_ANNOT_ITEMS" gives group 0 = "X" and group 1 = "Y".
	 */
	public static synchronized String[] getLargeFontAnnotationGroups(AnnotCapable acap, String imgType){
		if(imgType == null || acap == null)return null;
		XpAnnotationGenerator ag = acap.getAnnotationGenerator();
		if(ag instanceof XpCVAnnotationGenerator){
			String litems = ((XpCVAnnotationGenerator)ag).getProperty(imgType+LARGEFONT_ANNOT_KEY);
			if(litems != null){
				return litems.split("#");
			}else{
				return null;
			}
		}
		return null;
	}


	public static synchronized String getScreenAnnotationLevel() {
		return SCREEN_ANNOT_LEVEL;
	}

	/**
	 * Falls back to "all" when no screen level has been stored.
	 */
	public static synchronized String getSystemScreenAnnotationLevel() {
		return CvPropertiesManager.getUserPreferences().get(SCREEN_ANNOTATION_LEVEL, ANNOTATION_LEVEL_FULL);
	}

	/**
	 * Change the Screen annotation level from User Preference Dialog pull down menu
	 * @param val  Annotaton level may = all full, partial, none, custom
	 *
	 * */
	public static synchronized void updateScreenAnnotationLevel(String val) {
		// Matching ignores case but caches the canonical constant; any other value, including
		// "largeFont", leaves the cached level unchanged.
		if(val == null)return;
		if(val.equalsIgnoreCase(ANNOTATION_LEVEL_FULL)){
			SCREEN_ANNOT_LEVEL = ANNOTATION_LEVEL_FULL;
		}else if(val.equalsIgnoreCase(ANNOTATION_LEVEL_PARTIAL)){
			SCREEN_ANNOT_LEVEL = ANNOTATION_LEVEL_PARTIAL;
		}else if(val.equalsIgnoreCase(ANNOTATION_LEVEL_NONE)){
			SCREEN_ANNOT_LEVEL = ANNOTATION_LEVEL_NONE;
		}else if (val.equalsIgnoreCase(ANNOTATION_LEVEL_CUSTOM)){
			SCREEN_ANNOT_LEVEL = ANNOTATION_LEVEL_CUSTOM;
		}
	}

	/**
	 * Fill the persistent store and the internal value with the screen annotation level
	 * @param val  Annotaton level may = all full, partial, none, custom
	 * */
	public static synchronized void saveScreenAnnotationLevel(String val) {
		if(val == null)return;
		// The cached canonical value is what gets stored, so an unrecognized val writes the
		// previous level back rather than val itself.
		updateScreenAnnotationLevel(val);
		CvPropertiesManager.getUserPreferences().put(SCREEN_ANNOTATION_LEVEL,SCREEN_ANNOT_LEVEL);
	}


	public static synchronized int getCustomAnnotationGroupMask(int group) {
		// Bit for a group index: group 0 gives 1, group 3 gives 8. Java uses only the low five
		// bits of the shift count, so group 32 maps to the same bit as group 0.
		return (1 << group);
	}

	public static synchronized int getLargeFontAnnotationGroupMask(int group) {
		return (1 << group);
	}


	/**
	 * Tests the cached screen large-font mask, so an unsaved update is already visible here.
	 */
	public static synchronized boolean queryScreenLargeFontAnnotationGroup(int group) {
		int groupMask = getLargeFontAnnotationGroupMask(group);
		int custmMask = getScreenLargeFontAnnotationLevel();
		// With mask 5 (binary 101), group 2 gives 4 & 5 = 4, so true; group 1 gives 2 & 5 = 0, so
		// false.
		return ((groupMask&custmMask)!=0);
	}


	public static synchronized int getSystemScreenLargeFontAnnotationLevel() {
		// Default 0 leaves every large-font group unselected.
		return CvPropertiesManager.getUserPreferences().getInt(SCREEN_LARGE_FONT_ANNOTATION_LEVEL, 0x000);
	}


	/**Large Font Annotation  **/
	public static synchronized int getScreenLargeFontAnnotationLevel(){
		return SCREEN_LARGE_FONT_MASK;
	}

	/**
	 * Change the large font annotation level from User Preference Dialog with value from the checkbox
	 * group.
	 * @param mask  Annotaton level integer. Uses a masking scheme to get the check boxes selected by
	 * the user.
	 * */
	public static synchronized void updateScreenLargeFontAnnotationLevel(int mask) {
		// Changes only the in-memory mask; the store keeps its old value until a save.
		SCREEN_LARGE_FONT_MASK = mask;
	}


	/**use this method to update the user Prop with the values currently selected in the User Table dialog
	 *
	 */
	public static synchronized void saveScreenLargeFontAnnotationLevel(int mask) {
		// Caches first, then writes the same mask as an int under the screen large-font key.
		updateScreenLargeFontAnnotationLevel(mask);
		CvPropertiesManager.getUserPreferences().putInt(SCREEN_LARGE_FONT_ANNOTATION_LEVEL, mask);
	}



	/**Custom Annotation **/

	/**Check the custom item is selected or not from the user preference. This is a temp/buffer area to hold
	 * the values until the user presses save or apply*/
	public static synchronized boolean queryScreenCustomAnnotationGroup(int group) {
		// Reads the cached mask, which holds dialog changes made through update before they are
		// saved.
		int groupMask = getCustomAnnotationGroupMask(group);
		int custmMask = getScreenCustomAnnotationLevel();
		return ((groupMask&custmMask)!=0);
	}

	/**
	* Return the internal carrier of custom annotation items. This can be either default
	* or a user set copy,for this run..
	* */
	public static synchronized int getScreenCustomAnnotationLevel(){
		return SCREEN_CUSTOM_MASK;
	}


	public static synchronized int getSystemScreenCustomAnnotationLevel() {
		// Default 0x7ffff sets the low 19 bits, so groups 0 through 18 count as selected when
		// nothing is stored.
		return CvPropertiesManager.getUserPreferences().getInt(SCREEN_CUSTOM_ANNOTATION_LEVEL, 0x7ffff);
	}

	/**Change the custom annotation level from User Preference Dialog**/
	public static synchronized void updateScreenCustomAnnotationLevel(int mask) {
		// In-memory only; saveScreenCustomAnnotationLevel also persists it.
		SCREEN_CUSTOM_MASK = mask;
	}

	/**Use this method to update the user properties file with checks box selection
	 *
	 */
	public static synchronized void saveScreenCustomAnnotationLevel(int mask) {
		updateScreenCustomAnnotationLevel(mask);
		// Stored with putInt, while the film mask savers write decimal text through put.
		CvPropertiesManager.getUserPreferences().putInt(SCREEN_CUSTOM_ANNOTATION_LEVEL, mask);
	}

	public static synchronized String getSystemFilmAnnotationLevel() {
		// Falls back to "all", like the screen level.
		return CvPropertiesManager.getUserPreferences().get(FILM_ANNOTATION_LEVEL, ANNOTATION_LEVEL_FULL);
	}

	public static synchronized String getFilmAnnotationLevel() {
		return FILM_ANNOT_LEVEL;
	}

	public static synchronized int getFilmCustomAnnotationLevel(){
		return FILM_CUSTOM_MASK;
	}

	public static synchronized int getSystemFilmCustomAnnotationLevel(){
		// Same 0x7ffff default as the screen custom mask.
		return CvPropertiesManager.getUserPreferences().getInt(FILM_CUSTOM_ANNOTATION_LEVEL, 0x7ffff);
	}

	public static synchronized int getSystemFilmLargeFontAnnotationLevel() {
		// Default 0 means no film large-font groups.
		return CvPropertiesManager.getUserPreferences().getInt(FILM_LARGE_FONT_ANNOTATION_LEVEL, 0x000);
	}

	public static synchronized int getFilmLargeFontAnnotationLevel() {
		return FILM_LARGE_FONT_MASK;
	}

	public static synchronized void updateFilmAnnotatLevel(String val) {
		// Same case-insensitive mapping as the screen version; unrecognized text leaves the film
		// level as it was.
		if(val == null)return;
		if(val.equalsIgnoreCase(ANNOTATION_LEVEL_FULL)){
			FILM_ANNOT_LEVEL = ANNOTATION_LEVEL_FULL;
		}else if(val.equalsIgnoreCase(ANNOTATION_LEVEL_PARTIAL)){
			FILM_ANNOT_LEVEL = ANNOTATION_LEVEL_PARTIAL;
		}else if (val.equalsIgnoreCase(ANNOTATION_LEVEL_CUSTOM)){
			FILM_ANNOT_LEVEL = ANNOTATION_LEVEL_CUSTOM;
		}else if(val.equalsIgnoreCase(ANNOTATION_LEVEL_NONE)){
			FILM_ANNOT_LEVEL = ANNOTATION_LEVEL_NONE;
		}
	}


	public static synchronized void saveFilmAnnotatLevel(String val) {
		if(val == null)return;
		// Persists the cached canonical level, so invalid input re-saves the previous film level.
		updateFilmAnnotatLevel(val);
		CvPropertiesManager.getUserPreferences().put(FILM_ANNOTATION_LEVEL, FILM_ANNOT_LEVEL);
	}

	public static synchronized void updateFilmCustomAnnotationLevel(int mask) {
		FILM_CUSTOM_MASK = mask;
	}

	public static synchronized void saveFilmCustomAnnotationLevel(int mask) {
		updateFilmCustomAnnotationLevel(mask);
		// The mask is written as its decimal string, e.g. 5 becomes "5".
		CvPropertiesManager.getUserPreferences().put(FILM_CUSTOM_ANNOTATION_LEVEL, Integer.toString(mask));
	}

	/**
	 * Like the other update methods, affects only the cached film large-font mask.
	 */
	public static void updateFilmLargeFontAnnotationLevel(int mask) {
		FILM_LARGE_FONT_MASK =  mask;
	}

	public static synchronized void saveFilmLargeFontAnnotationLevel(int mask) {
		updateFilmLargeFontAnnotationLevel(mask);
		// Cache first, then the store, holding the mask as decimal text.
		CvPropertiesManager.getUserPreferences().put(FILM_LARGE_FONT_ANNOTATION_LEVEL, Integer.toString(mask));
	}

	/**Check the custom item is selected or not*/
	public static synchronized boolean queryFilmCustomAnnotationGroup(int group) {
		// Same bit test as the screen query but against the cached film custom mask.
		int groupMask = getCustomAnnotationGroupMask(group);
		int customMask = getFilmCustomAnnotationLevel();
		return ((groupMask&customMask)!=0);
	}

	public static synchronized boolean queryFilmLargeFontAnnotationGroup(int group) {
		int groupMask = getLargeFontAnnotationGroupMask(group);
		int customMask = getFilmLargeFontAnnotationLevel();
		return ((groupMask&customMask)!=0);
	}

	/**
	 * level must not be null, since equals is called on it. Any level other than "custom" is
	 * applied directly; "custom" applies the cached screen custom mask, and only for ports that
	 * are also FrameOwner, otherwise nothing changes.
	 */
	public static void setAnnotLevel(AnnotCapable port, String level) {
		if(!level.equals(ANNOTATION_LEVEL_CUSTOM)){
			
			setNonCustomAnnotLevel(port, level);
		}else if(port instanceof FrameOwner){
			// The image type key selects which generator property lists the custom groups for this
			// port.
			String imgType = CvUtils.getImageTypeKey(port);
			setCustomAnnotItems(port, imgType, XPDisplayPrefsUtils.getScreenCustomAnnotationLevel());
		}
	}

	private static void setNonCustomAnnotLevel(AnnotCapable port, String level){
		// Turns off the items the port reports without a level before turning on the items for the
		// requested level. When the level yields null or an empty list, the port is left with
		// those items off.
		String[] items = port.getAnnotationItems();
		if(items != null && items.length !=0){
			port.setAnnotationItems(items, false);
		}
		items = null;
		items = port.getAnnotationItems(level);
		if(items != null && items.length !=0){
			port.setAnnotationItems(items, true);
		}
	}
	
	public static void setCustomAnnotItems(AnnotCapable port, String imgType, int mask) {
		// With no group list for this image type the port is left unchanged and not repainted.
		String[] items = getCustomAnnotationGroups(port, imgType);
		int groupMask;
		boolean selected;
		if(items !=null){
			// to make the none without disturbing the preference.
			// eg. setting the level custom to none and back to custom while having different preferences
			setNonCustomAnnotLevel(port,ANNOTATION_LEVEL_NONE);
			// Each group name i is switched on or off by bit i: items {"A","B","C"} with mask 5
			// turn A on, B off and C on.
			for(int i = 0; i<items.length; i++){
				groupMask = getCustomAnnotationGroupMask(i);
				selected = ((groupMask&mask)!=0);
				port.setAnnotationItems(new String[]{items[i]}, selected);
			}
			// One repaint after all groups are set, rather than one per group.
			port.repaint();

		}
	}

	/**
	 * Finds the annotation model through the medical image vc of an XpSingularPort or the
	 * annotation vc of a J3DViewport, and continues only for an XpApdAnnotation model. Returns
	 * null when there is no such model, no large-font group list, or no key found; otherwise the
	 * keys in group order then segment order, duplicates kept.
	 */
	public static int[] getLargeFontAnnotationKeys(XpViewport vp, String imgType, int mask) {
		ArrayList keylist = new ArrayList();
		int [] intarr = null;
		int key = -1;
		XpAnnotationModel am;
		XpApdAnnotation apdm = null ;
		if(vp != null) {
			if(vp instanceof XpSingularPort) {
				XpMedicalImage2DVc vc = ((XpSingularPort)vp).getMedicalImageVc();
				if(vc != null) {
					am = vc.getAnnotationModel();
					if (am instanceof XpApdAnnotation) {
						apdm = (XpApdAnnotation)am ;
					}
				}else {
					System.out.println("XPDisplayPrefsUtils.getLargeFontAnnotationKeys():: Vc is null");
				}
			} else if(vp instanceof J3DViewport){
				XpAnnotationVc vc = ((J3DViewport)vp).getAnnotationVc();
				if(vc != null) {
					am = vc.getAnnotationModel();
					if (am instanceof XpApdAnnotation) {
						apdm = (XpApdAnnotation)am ;
					}
				}else {
					System.out.println("XPDisplayPrefsUtils.getLargeFontAnnotationKeys():: Vc is null");
				}
			}
		}


		if(apdm == null ){
			return null;
		}
		// The viewport is passed as the AnnotCapable whose generator holds the group list for
		// imgType.
		String [] items = getLargeFontAnnotationGroups(vp, imgType);
		int groupMask;
		boolean selected;
		int size;
		String [] segname;
		if(items !=null){
			for(int i = 0; i<items.length; i++){
				groupMask = getLargeFontAnnotationGroupMask(i);
				// Bit i of mask selects group i, matching the indexes produced by splitting the
				// '#' list.
				selected = ((groupMask&mask)!=0);
				if(selected){
					// -1 means the model does not know this group name, so it is skipped.
					int val = apdm.queryAnnoGroupNumber(items[i]);
					if(val !=-1){
						segname = apdm.getAnnotationSegmentItems(val);
						if(segname !=null){
							size = segname.length;
							for(int j = 0; j<size; j++){
								// Each segment item becomes an annotation key; items the model
								// cannot map return -1 and are left out.
								key = apdm.getAnnotationKey(segname[j]);
								if(key != -1){
									keylist.add(Integer.valueOf(key));
								}
							}
						}
					}
				}

			}
			// An empty key list yields null, not an empty array.
			if(keylist.size()>0){
				intarr = new int[keylist.size()];
				for(int i = 0; i< intarr.length; i++)
				{
					intarr[i] = Integer.valueOf(((Integer)keylist.get(i)).intValue());
				}
			}
		}
		return intarr;
	}

	/**
	 * Builds a comma list with a trailing comma, e.g. keys {3,7} give "3,7,", and null or empty
	 * keys give "". That list is set as "LargeFontKeys" on the generator. The generator's full
	 * properties are then read back and the port is given a new generator of the same class built
	 * from them. A non-null generator must be an XpApdAnnotationGenerator or the cast throws
	 * ClassCastException.
	 */
	public static void setLargeFontAnnotation(AnnotCapable cap, int[] keys) {
		String st = "";
		StringBuffer stb = new StringBuffer(st);
		Properties prop = new Properties();
		if(keys != null && keys.length >0){
			for(int i=0; i<keys.length; i++){
				stb.append(keys[i]);
				stb.append(",");
			}
			st = stb.toString();
			stb = null;
		}
		prop.setProperty("LargeFontKeys", st);
		XpAnnotationGenerator ag = cap.getAnnotationGenerator();
		if(ag!=null){
			ag.setProperties(prop);
			Properties p = ((XpApdAnnotationGenerator)ag).getProperties();
			// Reinstalling by class and properties makes the port use a generator carrying the new
			// key list.
			cap.setAnnotationGenerator(ag.getClass(), p );
		}

	}


	/**Series Bindings **/
	public static synchronized boolean getSystemSeriesBindingStatus() {
		// Series binding defaults to off.
		return CvPropertiesManager.getUserPreferences().getBoolean(SB_KEY, false);
	}

	public static synchronized boolean getSeriesBindingStatus() {
		return SERIES_BINDING_STATUS ;
	}

	public static synchronized void updateSeriesBindingStatus(boolean sb) {
		SERIES_BINDING_STATUS = sb;
	}

	/**
	 * Cache then store, the same order as the other save methods.
	 */
	public static synchronized void saveSeriesBindingStatus(boolean sb) {
		updateSeriesBindingStatus(sb);
		CvPropertiesManager.getUserPreferences().putBoolean(SB_KEY, sb);
	}
	/**Loop Back **/
	public static synchronized boolean getLoopBackStatus() {
		return LOOP_BACK_STATUS;
	}


	public static synchronized void updateLoopBackStatus(boolean lb) {
		LOOP_BACK_STATUS = lb;
	}

	/**
	 * Writes under LB_KEY, the key getSystemLoopBackStatus reads.
	 */
	public static synchronized void saveLoopBackStatus(boolean lb) {
		updateLoopBackStatus(lb);
		CvPropertiesManager.getUserPreferences().putBoolean(LB_KEY, lb);
	}

	/***************************************/
	/* Helper functions   Methods */
	/***************************************/

    /**
    * Return horizontal ticks status
    * */
   public static boolean getSystemHorizontalTicksStatus() {
        // Horizontal tick marks default to off when unset.
        return CvPropertiesManager.getUserPreferences().getBoolean(HOR_TICK_MARK, false);
   }

    /**
    *  function to return horizontal ticks status
    * */
   public static boolean getHorizontalTicksStatus() {
        return HTICKS_STATUS;
   }

    /**
	* Update horizontal ticks status
	* */
   public static synchronized void updateHorizontalTicksStatus(boolean ts) {
	 	HTICKS_STATUS = ts;
   }

    /**
	* Save horizontalticks status
	* */
   public static synchronized void saveHorizontalTicksStatus(boolean ts){
		// Caches the value before writing it under HOR_TICK_MARK.
		updateHorizontalTicksStatus(ts);
       CvPropertiesManager.getUserPreferences().putBoolean(HOR_TICK_MARK, ts);
   }

	/**
    * Return vertical ticks status
    * */
   public static boolean getSystemVerticalTicksStatus() {
        // Vertical tick marks default to off when unset.
        return CvPropertiesManager.getUserPreferences().getBoolean(VER_TICK_MARK, false);
   }

    /**
    * return vertical ticks status
    * */
   public static boolean getVerticalTicksStatus() {
       return VTICKS_STATUS;
   }

    /**
    * Update vertical ticks status
    * */
   public static synchronized void updateVerticalTicksStatus(boolean ts) {
        VTICKS_STATUS = ts;
   }

    /**
    * Save vertical ticks status
    * */
    public static synchronized void saveVerticalTicksStatus(boolean ts) {
        updateVerticalTicksStatus(ts);
        CvPropertiesManager.getUserPreferences().putBoolean(VER_TICK_MARK, ts);
   }

   /**
	* Return report cursor status
	* */
  public static boolean getSystemReportCursorStatus() {
       // Defaults to false when no report-cursor entry exists.
       return CvPropertiesManager.getUserPreferences().getBoolean(REPORT_CURSOR, false);
  }

   /**
   *  function to return report cursor status
   * */
  public static boolean getReportCursorStatus() {
       return REPORT_CURSOR_STATUS;
  }

  public static synchronized void updateReportCursorStatus(boolean rcs) {
	  REPORT_CURSOR_STATUS = rcs;
  }

   /**
	* Save report cursor status
	* */
  public static synchronized void saveReportCursorStatus(boolean rcs){
	   //update Status.
		 REPORT_CURSOR_STATUS = rcs;

      // The field was set directly above, with the same effect as updateReportCursorStatus, before
      // the store write.
      CvPropertiesManager.getUserPreferences().putBoolean(REPORT_CURSOR, rcs);
  }

   public static synchronized double getSystemGridSpacing()
   {
       // Defaults when unset: grid spacing 30.0, tick spacing 10.0, tick length 5.0, dotted line
       // style, grid lines off and an empty tool list.
       return CvPropertiesManager.getUserPreferences().getDouble(GRID_SPACING, 30.0);
   }

   public static synchronized double getSystemTickSpacing()
   {
       return CvPropertiesManager.getUserPreferences().getDouble(TICK_SPACING, 10.0);
   }

   public static synchronized double getSystemTickLength()
   {
       return CvPropertiesManager.getUserPreferences().getDouble(TICK_LENGTH, 5.0);
   }

   public static synchronized String getSystemLineStyle()
   {
       return CvPropertiesManager.getUserPreferences().get(LINE_STYLE, DOTTEDLINE);
   }

   public static synchronized boolean getSystemGridLinesOn()
   {
       return CvPropertiesManager.getUserPreferences().getBoolean(GRID_LINES_ON, false);
   }

   public static synchronized String getSystemMyTools()
   {
       return CvPropertiesManager.getUserPreferences().get(MY_TOOLS, "");
   }

   /**
    * Builds the key from the application name: "Viewer" gives "Viewer.my_favorite_hovermenu",
    * while null or blank gives the bare key. A missing or empty stored value falls back to the
    * "cvf.setup.default.actions" application property.
    */
   public static synchronized String getMyFavoriteHoverMenu(String AppName){
   		if  ((AppName != null) && (!(AppName.trim().equals("")))){
       	   	AppName += ".";
       }else if(AppName == null){
      		 AppName = "";
      	}
       String fav_menu = AppName.trim() + MY_FAVORITE_HOVERMENU;
       String fav_menu_items = CvPropertiesManager.getUserPreferences().get(fav_menu, "");
       if(("").equals(fav_menu_items)){
      	 return CvPropertiesManager.getProperty("cvf.setup.default.actions");
       }
       return fav_menu_items;
   }

   /**
    * The grid update methods also push the new value into CvImageGrid so it takes effect before
    * any save.
    */
   public static synchronized void updateGridSpacing(double gs)
   {
	   GSPACING = gs;
	   CvImageGrid.setGridSpacing(GSPACING);
   }

   public static synchronized void updateTickSpacing(double ts)
   {
	   TSPACING = ts;
	   CvImageGrid.setTickSpacing(TSPACING);
   }

	public static synchronized void updateTickLength(double tl) {
		TLENGTH = tl;
		CvImageGrid.setTickLength(TLENGTH);
	}

   public static synchronized void updateLineStyle(String style)
   {
	   LSTYLE = style;
	   CvImageGrid.setLineStyle(LSTYLE);
   }

   /**
    * Unlike the grid settings, the tool list is only cached here.
    */
   public static synchronized void updateMyTools(String mytools)
   {
	   MYTOOLS  = mytools;
   }

   public static synchronized void updateGridLinesOn(boolean on)
   {
	   GLINES_ON  = on;
	   CvImageGrid.setGridLinesOn(GLINES_ON);
   }

   /**
    * The grid save methods call the matching update, so CvImageGrid is changed as well as the
    * store.
    */
   public static synchronized void saveGridSpacing(double gs) {
	   updateGridSpacing(gs);
       CvPropertiesManager.getUserPreferences().putDouble(GRID_SPACING,gs);
   }

   public static synchronized void saveTickSpacing(double ts)
   {
	   updateTickSpacing(ts);
       CvPropertiesManager.getUserPreferences().putDouble(TICK_SPACING,ts);
   }

   public static synchronized void saveTickLength(double tl) {
		updateTickLength(tl);
	    CvPropertiesManager.getUserPreferences().putDouble(TICK_LENGTH,tl);
	}

   public static synchronized void saveLineStyle(String style)
   {
	   updateLineStyle(style);
       CvPropertiesManager.getUserPreferences().put(LINE_STYLE, style);
   }

   public static synchronized void saveGridLinesOn(boolean on)
   {
	   updateGridLinesOn(on);
       CvPropertiesManager.getUserPreferences().putBoolean(GRID_LINES_ON,on);
   }

   public static synchronized void saveMyTools(String mytools) {
	   updateMyTools(mytools);
       CvPropertiesManager.getUserPreferences().put(MY_TOOLS, mytools);
   }

   /**
    * Key built as in getMyFavoriteHoverMenu; storing an empty string makes later reads fall back
    * to the default actions property.
    */
   public static synchronized void saveMyfavoriteHovermenuPanels(String appname, String myfavoritehovermenu) {
	   if (  appname != null && (!(appname.trim().equals("")))  ) {
		   appname = appname.trim()+".";
	   } else {
		   appname = "";
	   }
	   String pstring = appname.trim()+MY_FAVORITE_HOVERMENU;
	   CvPropertiesManager.getUserPreferences().put(pstring, myfavoritehovermenu);

   }

   /**
    * Cached grid values reflect updates and saves made since load or the last reread.
    */
   public static synchronized double getGridSpacing()
   {
	   return GSPACING;
   }

	public static synchronized double getTickSpacing() {
		return TSPACING;
	}

	public static synchronized double getTickLength()
    {
    return TLENGTH;
	}

	public static synchronized String getLineStyle()
	{
		return LSTYLE;
	}

   public static synchronized boolean getGridLinesOn()
   {
	   return GLINES_ON;
   }

    /**
     * Read from application properties through CvPropertiesManager.getBoolean, not from the user
     * preference store; false when unset.
     */
    public static synchronized boolean getSystemMiddleImageWindowingStatus() {
        return CvPropertiesManager.getBoolean(MIDDLE_IMAGE_WWWL_KEY, false);
    }

    public static synchronized boolean getMiddleImageWindowingStatus() {
        return MIDDLEIMAGE_WINDOWING_STATUS;
    }

    public static synchronized void updateWindowingToMiddleImage(boolean middleImageWindowing) {
      	MIDDLEIMAGE_WINDOWING_STATUS =  middleImageWindowing;
    }

    /**
     * Only the cached flag changes; nothing is written to any store here.
     */
    public static synchronized void saveMiddleImageWindowingStatus(boolean middleImageWindowingEnabled) {
        MIDDLEIMAGE_WINDOWING_STATUS = middleImageWindowingEnabled;
    }
}
