/*
 * Prints the CoreViewer version read from a version.properties resource in this class's package;
 * when the resource is absent nothing is printed.
 */
package com.ge.med.cse.cvf.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class version {

	public static void main(String args[]) {
		Properties prop = new Properties();
		InputStream inStream = version.class.getResourceAsStream("version.properties");
		try {
			if (inStream != null) {
				prop.load(inStream);
				System.out.println("CoreViewer version =" + prop.getProperty("CV_Version"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing runs after both a successful and a failed load; a close failure is only
			// printed.
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
