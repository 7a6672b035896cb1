package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

import javax.swing.event.MouseInputListener;

/**
 * Capableness for selecting mouse mode.
 */
public interface MouseModeCapable extends Capable{
      // -------------------
      // MOUSE MODE CONSTANTS
      // -------------------
      public static final int SELECT_MODE  = 0;
	  public static final int PAGE_MODE    = 1;
      public static final int PAN_MODE     = 2;
      public static final int ZOOM_MODE    = 3;
      public static final int WL_MODE      = 4;
      public static final int ROTATE_MODE  = 5;
      public static final int ROTATE_PAGE_MODE = 6;
      public static final int MAGNIFY_MODE = 7;
      public static final int SHIFT_3DCURSOR_MODE = 8;
      public static final int CUBETRACKBALL_SHOWHIDE_MODE = 9;
      public static final int ORIENTATION_CUBE_SHOWHIDE_MODE = 10;

      /**
       * Marks a button with no active mode; the other modes run 0 to 10.
       */
      public static final int DISABLED_MODE = -1;

      // These are property constants for the cursor property of the displaymouselistener
      public static final String CURSOR_PROPERTY = "cursor_property";

      // These are property constants for the icon property of the displaymouselistener
      public static final String ICON_PROPERTY = "icon_property";

      // These are property constants for the selected icon property of the displaymouselistener
      public static final String SELECTED_ICON_PROPERTY = "selected_icon_property";

      // These are property constants for the name property of the displaymouselistener
      public static final String NAME_PROPERTY = "name_property";

      // These are property constants for the short description property of the displaymouselistener
      public static final String SHORT_DESCRIPTION_PROPERTY = "short_description_property";

      // KEY VALUE FOR EVENT  
      public static final String MOUSEMODE = "MOUSEMODE";
      
	  public int[] getSupportedModes();
	  /**
	   * Modes are bound per mouse button; getModeBinding looks up the reverse direction.
	   */
	  public void setMouseMode(int button, int mode);
	  public int getMouseMode(int button);
	  public int getModeBinding(int mode);
	  public void installMouseListener(int modeType, MouseInputListener mode); 
	  public void setModeEnabled(int modeType, boolean enabled);
	  public boolean isModeEnabled(int modeType); 
	  public Object getModeProperty(int modeType, String property); 
	  public void putModeProperty(int modeType, String property, Object obj);
	  public void setVisible(int modeType, boolean visible);
	  public boolean isVisible(int modeType);
}
