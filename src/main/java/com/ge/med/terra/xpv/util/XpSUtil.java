/*
 * Checks a DSA signature (SHA digest) over the bytes of one file, using a public key stored as a
 * serialized Java object and a signature read from a third file. Any exception is printed and
 * gives false.
 */
package com.ge.med.terra.xpv.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.PublicKey;
import java.security.Signature;

public class XpSUtil {	
	
	private XpSUtil(){}
			
	public  static boolean verify(String DICOMDIR, String publicKey, String keyFile){
		
		System.currentTimeMillis();

	    boolean verifies = false;
		FileInputStream fis = null;
	    try{
	
			 Signature dsa = Signature.getInstance("SHA/DSA");
			 dsa.initVerify((PublicKey)(new ObjectInputStream(new FileInputStream(publicKey)).readObject()));
			 
			 fis = new FileInputStream(DICOMDIR);
			 // Each read's byte count is passed to update, so a short final chunk is digested
			 // without padding.
			 byte[] chunk = new byte[32*1024];  // verify in 32K chunks
			 while(fis.available() != 0){
				dsa.update(chunk, 0, fis.read(chunk));
			 }
			 fis.close ();
		 
			 fis = new FileInputStream(keyFile);
			 // The signature buffer is sized from what the stream reports as available.
			 byte[] sig = new byte[fis.available()];
			 fis.read(sig);
			 fis.close ();
	 
			 verifies = dsa.verify(sig);
			 fis.close();
			 
		  }catch(Exception ex){
			 ex.printStackTrace();
		  }finally{
			    try{
			    	if(fis != null) {
			    		fis.close();
			    	}
			    }catch(IOException e){
			       e.printStackTrace();
			    }
		    }
		  return verifies;   
	}
}
