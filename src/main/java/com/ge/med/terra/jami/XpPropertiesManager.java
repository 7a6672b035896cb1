package com.ge.med.terra.jami;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Property manager -- loads "jami.properties" and find properties
 */
public class XpPropertiesManager 
{
	private static Properties prop = null;

	/**
	 * Load order sets precedence: classpath jami.properties first, then system properties
	 * overwrite matching keys, then the file named by jami.properties overwrites both.
	 */
	static 
	{
		prop = new Properties();
		loadPropertyValues();
		try
		{
			Properties sprop = System.getProperties();
			Set s = sprop.entrySet();
			Iterator it = s.iterator();
			while(it.hasNext())
			{
				Map.Entry pe = (Map.Entry) it.next();
				String key = (String) pe.getKey();
				String  value = (String) pe.getValue();
				prop.setProperty(key,value);
			}
		}
		catch (Exception ex)
		{
			// system properties may not be accessible; ignored
		}
		// This key may come from the classpath file or a -D system property; a relative path
		// resolves against the working directory.
		String upropname = getProperty("jami.properties");
		if (upropname != null)
		{
			FileInputStream fis = null;

			// property filename was supplied from application, if any
			try  
			{ 
				fis = new FileInputStream(upropname);
				try
				{
					// Keys in this user file replace any already loaded, so it has the last word
					// over the classpath file and system properties.
					prop.load(fis);
				}
				catch (IOException ex)
				{
					XpLog.warning("Cannot read user property file: " + upropname);
				}
			}
			catch (FileNotFoundException ex)
			{
				XpLog.warning("Cannot find user property file: " + upropname);
			}
			finally
			{
				if (null != fis)
				{
					try
					{
						fis.close();
					}
					catch (IOException ioex)
					{
						XpLog.warning("Cannot close user property file: " + upropname);
					}
				}
			}
		}
		
		// print the property table if this value is set to true
		String printprops = getProperty("jami.printproperties");
		// Only the word true, in any letter case, prints the table; the print goes to standard
		// output and write errors are dropped.
		if (printprops != null && printprops.toUpperCase().equals("TRUE"))
		{
			try
			{
				prop.store(System.out, "JAMI System Properties");
			}
			catch (IOException ex)
			{
			}
		}		
	}

	private XpPropertiesManager() 
	{
		// no instantiation allowed, cannot be instantiated
	}

	/**
	 * Loads the property file with the given name from the classpath.
	 */
	public static void loadPropertyValues(String propertyFile) 
	{
		// If the resource is absent the stream is null and the load below fails into its warning,
		// leaving existing keys untouched.
		InputStream is = XpPropertiesManager.class.getResourceAsStream(propertyFile);
		loadPropertyValues(is);
	}
	/**
	 * Loads properties from the given stream.
	 */
	public static void loadPropertyValues(InputStream is) 
	{
		try 
		{
			// Any failure, including a null stream, is logged and swallowed, so callers never see
			// an exception and earlier keys stay loaded.
			prop.load(is);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			XpLog.logger().warning("Cannot load property file...");
		}
	}
	/**
	 * Loads the default property file named "jami.properties" 
	 * from the <CLASSPATH> directory .
	 */
	private static void loadPropertyValues() 
	{
		loadPropertyValues("jami.properties");
	}
	/**
	 * Returns the value of a property in the default resource bundle.
	 */
	public static String getProperty(String propName) 
	{
		return getProperty(propName, null);
	}

	/**
	 * Pads on the right with spaces up to len and never truncates, e.g. "ab" with len 4 gives "ab
	 * ".
	 */
	private static String pad(String content, int len)
	{
		int clen = content.length();
		if (clen < len)
		{
			int dlen = len - clen;
			char[] spaces = new char[dlen];
			Arrays.fill(spaces, ' ');
			String space = new String(spaces);
			return content + space;
		}
		return content;
	}
	
	/**
	 * Prints all "jami." properties to standard error.
	 */
	public static void printProperties() 
	{
		Set s = prop.entrySet();
		Iterator i = s.iterator();
		while (i.hasNext())
		{
			Object o = i.next();
			Map.Entry oe = (Map.Entry) o;
			
			String key = "" + oe.getKey();
			String val = "" + oe.getValue();
			if (key.startsWith("jami."))
			{
				// Keys are padded to 34 columns so the colons line up; entry order follows the
				// hash table and is not sorted.
				System.err.println(pad(key, 34) + ": " + val);
			}
		}
	}
	/**
	 * Add a property to the default resource bundle.
	 */
	public static void setProperty(String propName, String value) 
	{
		prop.setProperty(propName, value);
		XpLog.logger().finer("Setting Key=" +
			propName + "  Value=" + value);
	}

	/**
	 * Returns the value of a property in the default resource bundle.
	 */
	public static String getProperty(String propName, String defaultValue) 
	{
		// The table lookup returns the default when the key is missing, so the system property
		// fallback below runs only when no default was given.
		String value = prop.getProperty(propName, defaultValue);
		if (value == null)
		{
			// if value is not found, check for System Property
			try {
				value = System.getProperty(propName, defaultValue);
			}
			catch (Exception ex)
			{
				// system properties may not be accessible; ignored
			}
		}
		XpLog.logger().finer("Key=" +
			propName + "  Value=" + value);
		return value;

	}

	/**
	 * Needs a public no-argument constructor; every failure is printed and yields null rather than
	 * an exception.
	 */
	public static Object create(String typeName)
	{
		Object obj = null;
		Class cl = getClass(typeName);
		if (cl != null)
		{

			try
			{
				// The param types in an array.
				Class[] paramType = null;

				//Get the constructor.
				Constructor c = cl.getConstructor(paramType);
				if(c != null)
				{
					//Constructor's arguments are set here.
					Object[] args = null;
					//Create and initialize the object.
					obj = c.newInstance(args);
				}
			}
			catch (NoSuchMethodException nsme)
			{
				nsme.printStackTrace();
			}
			catch (InvocationTargetException ite)
			{
				ite.printStackTrace();
			}
			catch (IllegalAccessException iae)
			{
				iae.printStackTrace();
			}
			catch (InstantiationException ie)
			{
				ie.printStackTrace();
			}
		}

		else
		{
			XpLog.logger().warning("JAMI: Error looking implementation " + typeName);
		}

		return obj;
	}
	/**
	 * Any failure, including a missing class, is logged as severe and returns null.
	 */
	public static Class getClass(String className)
	{
		Class c = null;

		try
		{
			c = Class.forName(className);
			if(c == null)
				return null;

			XpLog.logger().config( "Created object of type: [" + className + "].");
			return c;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			XpLog.logger().severe("Class not found: " + className);
			XpLog.logger().severe(e.getMessage());
			return null;
		}
	}
	/**
	 * Empty tokens are skipped, e.g. "1,,2" with "," gives {1, 2}; a non-numeric token throws
	 * NumberFormatException and a null value throws as well.
	 */
	public static int[] parseIntList(String value, String delims)
	{
		List l = new ArrayList();
		StringTokenizer st = new StringTokenizer(value, delims);
		while (st.hasMoreTokens()) 
		{
			String val = st.nextToken();
			l.add(val);
		}
		int[] ivals = new int[l.size()];
		for (int i = 0; i < l.size(); ++i)
		{
			String val = (String) l.get(i);
			ivals[i] = Integer.parseInt(val);
		}
		return ivals;				
	}
	/**
	 * Same tokenizing rules as parseIntList; a bad token throws NumberFormatException.
	 */
	public static double[] parseDoubleList(String value, String delims)
	{
		List l = new ArrayList();
		StringTokenizer st = new StringTokenizer(value, delims);
		while (st.hasMoreTokens()) 
		{
			String val = st.nextToken();
			l.add(val);
		}
		double[] dvals = new double[l.size()];
		for (int i = 0; i < l.size(); ++i)
		{
			String val = (String) l.get(i);
			dvals[i] = Double.parseDouble(val);
		}
		return dvals;				
	}

}
