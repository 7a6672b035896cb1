/*
 * Static helpers for an imaging viewer: resource bundle and logger access, reflective creation of
 * classes named in properties, parsing of tag and delimited strings, rendering a Swing component
 * to an image and saving it, a tolerance comparison, an annotation checkbox panel, file-extension
 * filters, a simple timer, color table loading and application property loading. The helpers share
 * only the logger, the once-only stack trace flag and the timer's last timestamp.
 */
package com.ge.med.terra.xpv.util;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.util.tport.color.ColorTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class XPutil {
	
	/**
	 * Static and shared by all callers, so only the first failed bundle lookup prints a stack
	 * trace.
	 */
	static boolean firstRequest = true;
    public static ResourceBundle getLocalResourceBundle(String prefix)
    {
    	// Any exception from the default-locale lookup falls back to the English bundle; if that
    	// also fails, its exception reaches the caller.
    	try{
    		ResourceBundle res = ResourceBundle.getBundle(prefix, Locale.getDefault());
    		if(res == null){
    			res = ResourceBundle.getBundle(prefix, new Locale("en"));
    		}
    		return res;
    	}catch(Exception ex){
    		if(firstRequest){
    			ex.printStackTrace();
    			firstRequest = false;
    		}
    		return ResourceBundle.getBundle(prefix, new Locale("en"));
    	}

    }
    
    
    
  public static Logger xpvLogger = Logger.getLogger("com.ge.med.terra.xpv");

  static 
  {
      // Passing -DLogLevel=finest (any case) raises the shared logger to FINEST; any other value
      // keeps its inherited level.
      String logLevel = System.getProperty("LogLevel");
      if (logLevel != null && logLevel.equalsIgnoreCase("finest") )
      	 xpvLogger.setLevel(Level.FINEST);
  }
  
  private XPutil(){} //cannot be instantiated;
  
  public static Logger getLogger(){
      return xpvLogger;
  }

  public static void log(Level level, String message, Throwable ex){
    xpvLogger.log(level, message, ex);
  }

  
  
   /**
     * returns the Object for the class name specified in the properties file which is needed to
     * be  instantiated
     */
   public static Object getClassFor(Properties prop, String className, Class classType){
    
   	 // The property value is a fully qualified class name created with its no-argument
   	 // constructor; a missing key or any load or instantiation failure gives null, and failures
   	 // are logged as warnings.
   	 try{
    	 	String name = prop.getProperty(className);
     		if(name == null) return null;
            Class cls = Class.forName(name);
            return cls.newInstance();
    	}catch(Exception ex){
			getLogger().log(Level.WARNING, "could not load"+className, ex);
            return null;
    	}
      
  } 
  /**
   * parses a dicom tag sequence  to array of DMTag objets
   *  "(0040,0805),(0040,0806)"
   */
   public static DMTag[] parseTags(String tagStr){
        // Parentheses, commas and spaces are all delimiters, so "(0040,0805),(0040,0806)" yields
        // four tokens, taken in pairs as group and element to make two tags.
        StringTokenizer st = new StringTokenizer(tagStr, "(), ");
        DMTag[] tagList = new DMTag[st.countTokens()/2];
        int count =0;
        while(st.hasMoreTokens()){
            int g = Integer.decode(st.nextToken()).intValue();
            int e = Integer.decode(st.nextToken()).intValue();
            tagList[count++]= new DMTag(g, e);

        }
        return tagList;
   }
   

   /**
     *@param source the string to be tokenized 
     *@param token  the delimiter that seperates each substring
     *@return array of tokens excluding the delmim
     */
    public static String[] parseStrings(String source, String token){
        // Adjacent delimiters produce no empty entries, so "a,,b" with "," gives two strings.
        StringTokenizer st = new StringTokenizer(source, token);
        String[] strs = new String[st.countTokens()];
        int count =0;
        while(st.hasMoreTokens()){
            strs[count++] = st.nextToken();
        }
        return strs;
    }

    /**
     * This method produces an image ( java.awt.image.BufferedImage) of this component.
     * @param  port component that is to be rendered.
     * @return BufferedImage of the component.
     */ 
   public static BufferedImage getScreenImage(final JComponent port){

        // The image takes the component's current size and has no alpha channel, so transparent
        // areas come out as the image's default black.
        Dimension d = port.getSize();
        int w = (int)d.getWidth();
        int h = (int)d.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = bi.getGraphics();
        port.paint(g);
        return bi;
    }


    public static void imageSave(BufferedImage image, final String imageFormat, final String fileName) {

        try {
            File f = new File(fileName);
            // An existing file is removed before writing, so the new image replaces it instead of
            // adding to it.
            if(f.exists()) {
                System.err.println("deleting"+f.getAbsolutePath());
                f.delete();
            }
            ImageIO.write(image,imageFormat, f);
            System.err.println("in imageSave....fileName to save==="+fileName);
        }
        catch(IOException ex) {
           ex.printStackTrace();
           getLogger().log(Level.WARNING, "Could not save image into " +fileName, ex);
        }
    }

    /**
     * Returns false when the values are within 0.1 of each other and true otherwise: 5.05 against
     * 5.0 gives false, 5.2 against 5.0 gives true.
     */
    public static boolean compareCallBack(final double myValue, final double callBackValue)
    {
		final double delta = 0.1d;
		if (myValue >= callBackValue-delta &&
            myValue <= callBackValue+delta)
			return false;
		else
			return true;
	}
	
     
    /**
     * Panel with one checkbox whose state is mirrored in the anno field for callers to poll
     * through getAnno.
     */
    public static class AnnoChooser extends JPanel
    {
        JCheckBox jCheckBox1 = new JCheckBox();
        BorderLayout borderLayout1 = new BorderLayout();
		/**
		 * Starts true to match the checkbox, which is selected in the constructor.
		 */
		boolean anno = true;
        static final String annoStatus = "Annot";
		public boolean getAnno()
		{
			return anno;
		}

        public AnnoChooser()
        {
            try {
                jCheckBox1.setRolloverEnabled(false);
                jCheckBox1.setSelected(true);
                jCheckBox1.setText("Annotation");
                jCheckBox1.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        jCheckBox1_itemStateChanged(e);
                    }
                });
                this.setLayout(borderLayout1);
                this.setRequestFocusEnabled(false);
                this.add(jCheckBox1, java.awt.BorderLayout.CENTER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        void  jCheckBox1_itemStateChanged(ItemEvent e)
        {
            // Any state change other than DESELECTED counts as selected.
            if (e.getStateChange() == ItemEvent.DESELECTED)
	        {
				anno = false;
			}
			else
			{
				anno = true;
			}
        }
    }// end AnnoChooser class

    /**
     * This and the filters below match only a lowercase suffix on the name, so "IMG.JPG" and
     * directories without that suffix are rejected.
     */
    public static class jpegFilter  extends FileFilter
    {
		public boolean accept(File file)
		{
			String filename = file.getName();
			return filename.endsWith(".jpg");
		}
		public String getDescription()
		{
			return "*.jpg";
		}

	}

    public static class pngFilter  extends FileFilter
    {
		public boolean accept(File file)
		{
			String filename = file.getName();
			return filename.endsWith(".png");
		}
		public String getDescription()
		{
			return "*.png";
		}

	}

    public static class aviFilter  extends FileFilter
    {
		public boolean accept(File file)
		{
			String filename = file.getName();
			return filename.endsWith(".avi");
		}
		public String getDescription()
		{
			return "*.avi";
		}

	}


    public static class dcmFilter  extends FileFilter
    {
		public boolean accept(File file)
		{
			String filename = file.getName();
			return filename.endsWith(".dcm");
		}
		public String getDescription()
		{
			return "*.dcm";
		}

	}

    public static class movFilter  extends FileFilter
    {
		public boolean accept(File file)
		{
			String filename = file.getName();
			return filename.endsWith(".mov");
		}
		public String getDescription()
		{
			return "*.mov";
		}

	}

	/**
	 * Shared by all calls to time; zero means time has not been called yet.
	 */
	static long lasttime = 0L;
	public static void time(String label)
	{
		// On the first call the printed interval is measured from zero rather than from an earlier
		// label.
		if(lasttime == 0)System.out.print("start ");
		// Prints the seconds since the previous call, e.g. calls 1500 ms apart print "label:
		// 1.5".
		System.out.println(label + ":  " + (float)(System.currentTimeMillis()-lasttime)/1000.0f);
		lasttime = System.currentTimeMillis();
	}

    /*
    * Reads a color table from a .txt or .rgb file, otherwise
    * looks for a color table with that name
    */
   public static int[] getColorTable(String name){
	   	LineNumberReader lr = null;
   		DataInputStream dis = null;
		FileReader fr = null;
		FileInputStream fs = null;
	   try{
		// Both file formats fill exactly 256 entries; another name is looked up as a named table
		// instead.
		int[] rgb = new int[256];
		if(name.endsWith(".txt") ){
			fr = new FileReader(name);
			lr = new LineNumberReader(fr);
			for (int i = 0; i < rgb.length; i++) {
				String line = lr.readLine();
				StringTokenizer st = new StringTokenizer(line);
				// Each text line holds three numbers; the first goes in the low byte and the third
				// in bits 16 to 23, so "255 0 0" gives 0x0000FF. Lines without three tokens leave
				// that entry at zero.
				if (st.countTokens() == 3) {
					rgb[i] =  Integer.parseInt(st.nextToken()) |
									(Integer.parseInt(st.nextToken()) << 8) |
									(Integer.parseInt(st.nextToken()) << 16);
				}
			}

		}else if(name.endsWith(".rgb")){
			fs = new FileInputStream(name);
			dis = new DataInputStream(fs);
			int first, second, third;
			for (int i=0; i<rgb.length; i++)
			{
				// Each entry is three big-endian ints, packed the opposite way round from the text
				// format: the first goes to bits 16 to 23 and the third to the low byte.
				first=dis.readInt();
				second=dis.readInt();
				third=dis.readInt();
				rgb[i] = rgb[i] = third | (second << 8) | (first << 16);
			}
		}else{
			return ColorTable.getColorTable(name);
		}
		return rgb;
	   }catch(Exception ex){
		   return null;
	   }finally{
		   try{
			   if(lr != null) {
				   lr.close();
			   }
			   if(fr != null) {
				   fr.close();
			   }
			   if(dis != null) {
				   dis.close();
			   }
			   if(fs != null) {
				   fs.close();
			   }
		   }catch(IOException e){ e.printStackTrace ();}
	   }
	}
        /**
         * Loads the application properties; copies them to the XPVCONFIG
         * file if it does not exist yet, otherwise also loads that file.
         */
	public static Properties loadXPVAppProperties(InputStream propertyFile){
		Properties prop = new Properties();
		FileOutputStream fos = null;
		try{
		
			// The stream is read fully into memory so the same bytes can be both parsed and copied
			// to the config file.
			byte[] content = propertyFile.readAllBytes();
			prop.load(new ByteArrayInputStream(content));
			String config = System.getProperties().getProperty("XPVCONFIG");
			// When XPVCONFIG names a missing file, the supplied properties are copied there; when
			// it exists, it is loaded on top, so its values override matching keys.
			if(config != null && !new File(config).exists()){
				fos = new FileOutputStream(config);
				fos.write(content);
			}else if(config != null){
				prop.load(new FileInputStream(config));
			}
			
		}catch(Exception ex){
		    ex.printStackTrace();
			XPutil.getLogger().log(Level.INFO,"loading " + propertyFile, ex);
		}finally{
			try{
				if(fos != null)fos.close();
			}catch(IOException ie){ie.printStackTrace();}
		}
		return prop;
	}
}
